package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera settings screen: shows the camera through a Player and its VideoControl and takes a test
 * snapshot (TestSnapshotThread) in the chosen encoding, which Ok keeps.
 */
public final class VideoScreen extends BaseScreen
{
	private String encoding;
	private VideoControl videoControl;
	private Player player;
	// the camera's snapshot encodings (ImageLoader.getCameraSettingsOptions): index 0 is the default slot, one row for each after it
	private String[] options;
	private CheckItem[] rows;

	/** The screen's controller (display). */
	static AppCanvas getDisplay(VideoScreen screen)
	{
		return screen.display;
	}

	static void setPlayer(VideoScreen screen, Player player)
	{
		screen.player = player;
	}

	static void setVideoControl(VideoScreen screen, VideoControl control)
	{
		screen.videoControl = control;
	}

	static Player getPlayer(VideoScreen screen)
	{
		return screen.player;
	}

	static VideoControl getVideoControl(VideoScreen screen)
	{
		return screen.videoControl;
	}

	/** The snapshot encoding chosen on this screen ("" = platform default). */
	static String getEncoding(VideoScreen screen)
	{
		return screen.encoding;
	}

	public final boolean onContentPressed(int x, int y)
	{
		return false;
	}

	public final boolean onContentReleased(int x, int y)
	{
		return false;
	}

	public final boolean handleSelectKey(int keyCode, int gameAction)
	{
		return false;
	}

	public final boolean onContentDragged(int x, int y)
	{
		return false;
	}

	public final void onLeftAction()
	{
		// Ok: the checked encoding is what pictures are taken in (Jsr75Proxy), kept; back to the settings
		AppState.getSettings().snapshotEncoding = this.encoding;
		// The choice is saved before the screen is left, so the next start reads it.
		AppState.saveSettings();
		new AsyncCommandThread(this).start();
	}

	public final void onRightAction()
	{
		new AsyncCommandThread(this).start();
	}

	public final void onMidAction()
	{
		// a row checked: the others unchecked, and a test picture in its encoding tells its size (TestSnapshotThread)
		for (int i = 0; i < this.rows.length; i++) {
			if (this.rows[i] == this.getSelectedItem()) {
				// Row i stands for options[i + 1], because options[0] is the default slot and has
				// no row.
				this.encoding = this.options[i + 1];
			} else {
				// Only the other rows are unchecked; the chosen row's own check state is left as
				// it is.
				this.rows[i].setChecked(false);
			}
		}
		try {
			try {
				// The image capture locator is tried first, and the video one only when creating
				// the image player throws.
				this.player = Manager.createPlayer("capture://image");
			} catch (Exception e) {
				this.player = Manager.createPlayer("capture://video");
			}
			this.player.realize();
			this.videoControl = (VideoControl) this.player.getControl("VideoControl");
			this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.display);
			// The control is set up for direct video on the display but kept hidden; only the test
			// snapshot uses it.
			this.videoControl.setVisible(false);
			new TestSnapshotThread(this, this).start();
		} catch (Exception e) {
			// Any failure here, including a player without a VideoControl, shows dialog 40.
			// Because that id is not 4, closing it stays on this screen.
			this.display.showMessage(40, null, AppState.getString((short)230), this);
		}
	}

	public final void onLoad()
	{
		this.setTitle(AppCanvas.truncate(this.smallFont, screenWidth, AppState.getString((short)315)));
		this.options = ImageLoader.getCameraSettingsOptions((AppController) this.display);
		// no encoding the app can choose (none listed with its size, or none up to 640x480): the camera cannot be used; Ok goes back
		if (this.options == null || this.options.length < 2) {
			this.display.showMessage(4, null, AppState.getString((short)230), this);
			return;
		}
		// the kept encoding is checked; none kept yet: the default slot's
		String kept = AppState.getSettings().snapshotEncoding;
		// A kept encoding that no row lists is still used, and then no row is shown checked.
		this.encoding = kept != null && !kept.equals("") ? kept : this.options[0] != null ? this.options[0] : "";
		this.rows = new CheckItem[this.options.length - 1];
		for (int i = 0; i < this.rows.length; i++) {
			this.rows[i] = new CheckItem(0, 20, 4, 0, 2, 2, this, this.font, 2, this.options[i + 1]);
			this.rows[i].checked = this.options[i + 1].equals(this.encoding);
			this.addItem(this.rows[i]);
		}
		// the settings' note while the camera is checked
		this.display.closeDialog();
		this.onReload();
	}

	public final void onReload()
	{
		this.setLeftLabel(AppState.getString((short)42));
		this.setRightLabel(AppState.getString((short)6));
	}

	public final void onMenuItemChosen(MenuPanel item)
	{
	}

	public final void onPaint(GraphicsPainter g)
	{
	}

	public final void onDialogConfirmed(int id)
	{
		// Confirming and cancelling do the same thing: only dialog 4 leaves the screen.
		this.onDialogCancelled(id);
	}

	// the Ok of "cannot be used": back to the settings
	public final void onDialogCancelled(int id)
	{
		if (id == 4) {
			new AsyncCommandThread(this).start();
		}
	}
}
