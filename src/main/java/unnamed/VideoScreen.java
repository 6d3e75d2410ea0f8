package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera settings screen: shows the camera through a Player and its VideoControl and takes a test
 * snapshot (SnapshotThread2) in the chosen encoding. Only the members other classes use are here;
 * the screen itself (items, keys, paint) is not written yet.
 */
public final class VideoScreen extends BaseScreen
{
	private String encoding;
	private VideoControl videoControl;
	private Player player;

	/** The screen's controller (display). */
	static AppCanvas a(VideoScreen screen)
	{
		return screen.display;
	}

	static void a(VideoScreen screen, Player player)
	{
		screen.player = player;
	}

	static void a(VideoScreen screen, VideoControl control)
	{
		screen.videoControl = control;
	}

	static Player e(VideoScreen screen)
	{
		return screen.player;
	}

	static VideoControl f(VideoScreen screen)
	{
		return screen.videoControl;
	}

	/** The snapshot encoding chosen on this screen ("" = platform default). */
	static String g(VideoScreen screen)
	{
		return screen.encoding;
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
