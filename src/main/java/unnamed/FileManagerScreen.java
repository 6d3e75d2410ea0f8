package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen that shows a picture taken with the camera before it is sent; SnapshotThread scales the
 * snapshot to the space left on screen. Only the members other classes use are here; the screen
 * itself (items, keys, paint) is not written yet.
 */
public final class FileManagerScreen extends BaseScreen
{
	private Image snapshot;
	private boolean busy;

	/** Height left for the picture on this screen. */
	static int getAvailableHeight()
	{
		throw new RuntimeException("unwritten");
	}

	static Image getSnapshot(FileManagerScreen screen)
	{
		return screen.snapshot;
	}

	static void setSnapshot(FileManagerScreen screen, Image image)
	{
		screen.snapshot = image;
	}

	static void setBusy(FileManagerScreen screen, boolean busy)
	{
		screen.busy = busy;
	}

	static AppCanvas getDisplay(FileManagerScreen screen)
	{
		return screen.display;
	}

	public final boolean handleLeftKey(int x, int y)
	{
		throw new RuntimeException("unwritten");
	}

	public final boolean handleRightKey(int x, int y)
	{
		throw new RuntimeException("unwritten");
	}

	public final boolean handleSelectKey(int keyCode, int gameAction)
	{
		throw new RuntimeException("unwritten");
	}

	public final boolean handlePointerKey(int x, int y)
	{
		throw new RuntimeException("unwritten");
	}

	public final void onLeftAction()
	{
		throw new RuntimeException("unwritten");
	}

	public final void onRightAction()
	{
		throw new RuntimeException("unwritten");
	}

	public final void onMidAction()
	{
		throw new RuntimeException("unwritten");
	}

	public final void onLoad()
	{
		throw new RuntimeException("unwritten");
	}

	public final void onReload()
	{
		throw new RuntimeException("unwritten");
	}

	public final void onDialogClosed(MenuPanel item)
	{
		throw new RuntimeException("unwritten");
	}

	public final void onPaint(GraphicsPainter g)
	{
		throw new RuntimeException("unwritten");
	}
}
