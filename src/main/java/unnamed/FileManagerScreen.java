package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The file manager that sends a file to a contact: it lists the file system's roots and folders
 * (Jsr75Proxy), opens the chosen folder or file, and a file opened is uploaded to the contact
 * (AppCanvas.startTransfer) with the progress shown here. A picture taken (its snapshot, scaled by
 * SnapshotThread) or a voice note recorded through the proxy is sent the same way. With no contact
 * it sets the own avatar: it lists folders and pictures only, and the picture chosen is uploaded
 * as the avatar.
 */
public final class FileManagerScreen extends BaseScreen implements ProxyListener
{
	private Image snapshot;
	private boolean busy;
	/** The FileEntry rows shown. */
	private Vector entries;
	/** Bare jid of the contact the file goes to; null: the picture becomes the own avatar. */
	private final String recipient;
	private final Jsr75Proxy proxy;
	private ChoiceGroup list;
	/** Name of the file being sent; null while browsing. */
	private String sending;
	/** The file opened (or the picture, the voice note in openedData), sent with the left key. */
	private FileEntry opened;
	private byte[] openedData;
	/** The camera taking the picture; true while a voice note is recorded (the left key ends it). */
	private Player camera;
	private boolean recording;
	/** The longest voice note: the recorder stops by itself after this. */
	private static final int VOICE_NOTE_MS = 60000;

	/**
	 * The file roots (FileEntry, from Jsr75Proxy.requestRootListing; null: this screen asks for
	 * them) for the first of the contacts; no contacts (null): the own avatar.
	 */
	public FileManagerScreen(Vector roots, RosterItem[] recipients)
	{
		this.entries = roots;
		// Only the first contact is used. A non-null array must hold at least one contact.
		this.recipient = recipients != null ? Contact2.toBareJid(recipients[0].jid) : null;
		this.proxy = new Jsr75Proxy(this);
		// A static flag, so it governs every Jsr75Proxy listing until another screen sets it.
		Jsr75Proxy.imageFilesOnly = recipients == null;
		if (roots == null)
		{
			this.entries = new Vector();
			// The roots arrive later through onFileList, which replaces this empty Vector.
			this.proxy.requestRootListing();
		}
	}

	/** Height left for the picture on this screen. */
	static int getAvailableHeight()
	{
		return AppCanvas.getCurrentScreen().getContentHeight();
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

	/** Opens the highlighted row (a folder is listed, a file is opened), or sends the file opened. */
	public final void onLeftAction()
	{
		// While recording, the left key only ends the note. The proxy is woken and onAudioCaptured
		// then opens the result.
		if (this.recording)
		{
			this.recording = false;
			this.proxy.wake();
			return;
		}
		// Once a file or capture is opened, the left key sends it instead of browsing.
		if (this.sending == null && this.opened != null)
		{
			this.send(this.opened, this.openedData);
			return;
		}
		// After a send starts, or with no row to open, the left key does nothing.
		if (this.sending != null || this.list == null || this.list.getSelectedIndex() < 0)
		{
			return;
		}
		FileEntry entry = (FileEntry) this.entries.elementAt(this.list.getSelectedIndex());
		// a root's url is the root itself; a row of a listing carries the folder listed
		this.proxy.setPath(entry.url.endsWith(entry.name) ? entry.url : entry.url + entry.name);
		this.proxy.requestFileOpen();
	}

	public final void onRightAction()
	{
		this.proxy.closeConnections();
		this.display.goBack();
	}

	public final void onMidAction()
	{
	}

	public final void onLoad()
	{
		// The title differs between sending to a contact and setting the avatar, and is cut to the
		// screen width in the small font.
		setTitle(AppController.truncate(smallFont, screenWidth, AppState.getString(this.recipient != null ? (short) 532 : (short) 573)));
		// The progress view is shown only once a transfer has started and its dialog exists.
		if (this.sending != null && AppCanvas.progressDialog != null)
		{
			addItem(AppCanvas.progressDialog);
		}
		else if (this.opened != null)
		{
			addItem(new TextItem(getScreenWidth() / 2, 65, font.getHeight() << 1, 0, 0, 0, this,
					this.opened.name + " (" + AppCanvas.formatSize((int) this.opened.size) + ")", font));
		}
		else
		{
			// A new list on every load, so the selection goes back to the first row.
			this.list = new ChoiceGroup(screenWidth, contentHeight, 4, this, 0, font);
			this.list.setHeader(this.recipient != null ? AppState.getString((short) 179) + " " + this.recipient : AppState.getString((short) 573), font);
			addItem(this.list);
			String[] names = new String[this.entries.size()];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = ((FileEntry) this.entries.elementAt(i)).name;
			}
			this.list.setItems(names);
			// An empty listing leaves no selection, so onLeftAction returns early.
			if (names.length > 0)
			{
				this.list.setSelectedIndex(0);
			}
		}
		onReload();
	}

	public final void onReload()
	{
		if (this.sending == null && this.opened != null)
		{
			setLeftLabel(AppState.getString((short) 51));
		}
		else if (this.recording)
		{
			setLeftLabel(AppState.getString((short) 20));
		}
		else
		{
			// No left label while sending or when there is nothing to open.
			setLeftLabel(this.sending == null && this.entries.size() > 0 ? AppState.getString((short) 42) : null);
		}
		setRightLabel(AppState.getString((short) 6));
	}

	public final void onMenuItemChosen(MenuPanel item)
	{
	}

	public final void onPaint(GraphicsPainter g)
	{
	}

	// ---- ProxyListener

	public final void onFileList(int kind, Vector list)
	{
		// The rows are rebuilt from this list when the screen is loaded again.
		this.entries = list;
		this.display.setScreen(this);
	}

	// the proxy's own thread calls these: the sending (another proxy command) waits for the left key

	public final void onFileOpened(FileEntry entry)
	{
		this.open(entry, null);
	}

	public final void onPictureTaken(byte[] data)
	{
		// The camera is no longer needed once the bytes are in hand. The raw bytes are what gets
		// sent, and the decoded image is only for display.
		this.camera.close();
		this.snapshot = Image.createImage(data, 0, data.length);
		new SnapshotThread(this).start();
		// A null url marks a capture rather than a listed file. The size is the byte count.
		this.open(new FileEntry("picture.png", false, null, data.length, null), data);
	}

	public final void onAudioCaptured(byte[] data, long durationMs)
	{
		this.recording = false;
		// With no known extension for the capture type, the name has none.
		String extension = ImageLoader.getAudioExtension(this.display.getAudioCaptureType());
		this.open(new FileEntry(extension != null ? "voicemessage." + extension : "voicemessage", false, null, data.length, null), data);
	}

	public final void onStreamFinished()
	{
		this.display.onReadComplete();
	}

	public final void onError(Exception e)
	{
		// Names the file being sent, or a generic string while browsing.
		this.display.showError(AppState.getString((short) 286, this.sending != null ? this.sending : AppState.getString((short) 244)), true, false);
	}

	public final void onCaptureError(Exception e, boolean duringCapture)
	{
		this.display.showError(AppState.getString((short) 286, AppState.getString((short) 566)), true, false);
	}

	public final void onContactsRead(ContactEntry[] contacts)
	{
	}

	public final void onContactsWritten()
	{
	}

	/** Takes a picture with the phone's camera (capture://image, else capture://video): onPictureTaken has it. */
	final void takePicture()
	{
		try
		{
			try
			{
				// If the image locator fails, the video locator is tried. Any later failure goes
				// to onCaptureError with duringCapture false.
				this.camera = Manager.createPlayer("capture://image");
			}
			catch (Exception e)
			{
				this.camera = Manager.createPlayer("capture://video");
			}
			this.camera.realize();
			VideoControl control = (VideoControl) this.camera.getControl("VideoControl");
			// The view stays hidden. The proxy takes the picture through this control.
			control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.display);
			control.setVisible(false);
			this.proxy.requestTakePicture(control);
		}
		catch (Exception e)
		{
			this.onCaptureError(e, false);
		}
	}

	/** Records a voice note on this screen once the recorder's capture type is known: onAudioCaptured has it. */
	final void recordVoice()
	{
		// Without AMR capture support, nothing is recorded and an error is shown.
		if (!ImageLoader.isAmrCaptureSupported())
		{
			this.onCaptureError(null, false);
			return;
		}
		// Set before the screen is shown, so onReload gives the left key its stop label.
		this.recording = true;
		this.display.setScreen(this);
		// The recorder stops by itself after VOICE_NOTE_MS.
		this.proxy.startAudioCapture(VOICE_NOTE_MS);
	}

	private void open(FileEntry entry, byte[] data)
	{
		// Set before the screen is shown again, so it shows the file line and the send label.
		this.opened = entry;
		this.openedData = data;
		this.display.setScreen(this);
	}

	/** Uploads the opened file, or the bytes named by entry, to the contact; the progress shows here. */
	private void send(FileEntry entry, byte[] data)
	{
		// Set first, so the reload shows progress and the left key is ignored from now on.
		this.sending = entry.name;
		this.display.startTransfer(this.proxy, this.recipient, entry, data, this);
		this.display.setScreen(this);
	}
}
