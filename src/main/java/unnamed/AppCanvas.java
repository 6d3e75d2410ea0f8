package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import launcher.Launcher;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The one Canvas of the application and the static UI controller around it. It shows the current
 * BaseScreen, routes keys and pointer events to it, holds the app-wide popup/dialog, and offers the
 * text, image and protocol helpers the screens share.
 */
public class AppCanvas extends Canvas implements SelectionListener, ServiceCallback {

	// device key codes (the emoticon grid's Back is the right soft key); Launcher may change them before the first BaseScreen is loaded
	public static int leftSoftKeyCode = -6;
	public static int rightSoftKeyCode = -7;
	/**
	 * Defaults to the right soft key's code. Launcher changes only the two soft-key codes, not
	 * this one.
	 */
	public static int backKeyCode = -7;

	// title bar connection icon
	public static boolean showConnection;
	public static boolean connectionActive;

	// blink state driven by BlinkingTimerTask: one count per list type 0-7 (1 inbox ... 7 voice mail)
	public static boolean blinking;
	public static boolean blinkVisible;
	public static int blinkIndex = -1;
	public static int[] blinkCounts = new int[8];

	public static boolean loginInProgress;
	// the connection item of the connecting screen, disabled when the connection fails (none is set up yet)
	public static ImageGrid connection;
	public static boolean logoutRequested;
	public static boolean offline;
	public static boolean groupPictureEnabled;
	// pending notifications per list type 0-7 (the slots that blink), and the type shown (-1 none; blinkIndex while blinking)
	public static int[] notificationCounts = blinkCounts;
	public static int notificationType = -1;
	// language file to fetch instead of the chosen one's (InitialScreen state 19)
	public static boolean languageOverride;
	public static String languageFileName;
	// the room's names before an affiliation edit (ChatRoomManager)
	public static Vector currentNames;

	// the one running upload (avatar or file): progress panel, kind, and the listener registered with the transfer service
	public static BoxItem progressDialog;
	public static boolean avatarUpload;
	public static Object transferListener;
	public int chunkTotal;
	public long transferSize;
	private Vector chunkQueue;
	private String recipient;
	private String transferId;
	private Object transferFile;
	private boolean readComplete;
	private int chunksSent;
	private FileTransferTask transferTask;

	// media type of the message being opened ("voicemessage" ...), bare jid of the open chat
	public String mediaType;
	public String activeJid;
	public boolean showAdvanced;
	public boolean chatPictureEnabled;

	/**
	 * Typed as the last subclass. AppCanvas's own instance fields are reached through a cast, as
	 * sendChunk does.
	 */
	private static MainCanvas instance;
	private static BaseScreen current;
	private static GraphicsPainter painter;
	// screens shown before the current one, for goBack
	private static final Stack history = new Stack();
	/**
	 * Read in the constructor and kept current by sizeChanged and updateScreenSize.
	 */
	private static int canvasWidth;
	private static int canvasHeight;

	/**
	 * Created on first use by getStatusScreen.
	 */
	private static ErrorLogger statusScreen;

	private MenuPanel popup;
	private BaseScreen returnScreen;
	// capture type for voice notes ("audio/amr" or "audio"), set by ImageLoader's probe
	private String audioCaptureType;
	private DialogListener popupListener;
	private Timer scrollTimer;

	AppCanvas() {
		// Full-screen mode is set first, so the sizes read next are the full-screen ones.
		this.setFullScreenMode(true);
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
	}

	// ===== singleton, display, current screen =====

	// the one instance; its class is the last of AppCanvas <- AppController <- MainCanvas
	public static MainCanvas getInstance() {
		// The first call creates the canvas. Launcher reaches it only after setting the soft-key
		// codes.
		if (instance == null) {
			instance = new MainCanvas();
		}
		return instance;
	}

	/**
	 * Start of the application (Launcher.startApp, first call): resources, the splash screen on the
	 * display, the start-up thread (settings, then setup or the main screen) and the blink timer.
	 */
	public final void startApplication() {
		// The shared resources are made before the splash screen opens and before the start-up
		// thread runs.
		resources = new ImageLoader();
		// the chat's and the group menu's Send picture need the camera
		groupPictureEnabled = this.chatPictureEnabled = ImageLoader.isCameraSupported();
		this.openScreen((short) 0);
		new StartupThread().start();
		// On the shared AppState timer: the first blink tick comes after 500 ms, then one every
		// 500 ms.
		AppState.getTimer().schedule(new BlinkingTimerTask(this), 500, 500);
	}

	public static Display getDisplay() {
		return Display.getDisplay(Launcher.getInstance());
	}

	public static BaseScreen getCurrentScreen() {
		return current;
	}

	/**
	 * Makes the screen the current one: it (re)builds its items, the canvas goes on the display and
	 * is repainted.
	 */
	public final void setScreen(BaseScreen screen) {
		this.show(screen, true);
	}

	private void show(BaseScreen screen, boolean reload) {
		// A null screen is ignored.
		if (screen == null) {
			return;
		}
		synchronized (history) {
			// Showing the current screen again leaves the history alone. Otherwise the new screen
			// is taken out of the history before the old one is pushed, so no screen appears
			// twice.
			if (current != null && current != screen) {
				history.removeElement(screen);
				history.push(current);
				// At most 10 screens are kept; the oldest, at index 0, is dropped first.
				if (history.size() > 10) {
					history.removeElementAt(0);
				}
			}
		}
		current = screen;
		// The screen builds its items before the canvas goes on the display and is repainted.
		screen.onShow(reload);
		Display display = getDisplay();
		// The display is switched only when another Displayable, such as a TextBox, is shown.
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		requestRepaint();
	}

	// Puts the canvas back on the display after a TextBox or Form and repaints it.
	public static void restoreDisplay() {
		getDisplay().setCurrent(getInstance());
		requestRepaint();
	}

	public static void requestRepaint() {
		if (instance != null) {
			instance.repaint();
		}
	}

	public static void flushDisplay() {
		if (instance != null) {
			instance.serviceRepaints();
		}
	}

	public static int getCanvasWidth() {
		return canvasWidth;
	}

	public static int getCanvasHeight() {
		return canvasHeight;
	}

	public static void updateScreenSize() {
		AppCanvas canvas = getInstance();
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		BaseScreen.setScreenSize(canvasWidth, canvasHeight);
	}

	/**
	 * Keys that have a meaning of their own (digits, '*', '#' and the arrows of this device) and so
	 * are never taken for a soft key by the screens' isSoftKey guess, which also accepts codes such
	 * as -1 and -4 that are arrows on many phones. Fire is none of them: InitialScreen's hint
	 * toggles on these keys and opens on fire.
	 */
	public static boolean isReservedKey(int keyCode) {
		// Digits, '*' and '#' are always reserved. The soft-key codes never are, even on devices
		// that also map them to a game action.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR
				|| keyCode == Canvas.KEY_POUND) {
			return true;
		}
		if (keyCode == leftSoftKeyCode || keyCode == rightSoftKeyCode) {
			return false;
		}
		try {
			// MIDP's getGameAction throws IllegalArgumentException for a code that is not a valid
			// key; such a code counts as not reserved.
			int action = getInstance().getGameAction(keyCode);
			return action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static void handleOutOfMemory() {
		// Only asks for a garbage collection; the event that ran out of memory is dropped.
		System.gc();
	}

	// ===== Canvas =====

	protected final void paint(Graphics g) {
		// Read once, since another thread may change current between the null check and the
		// render.
		BaseScreen screen = current;
		if (screen == null) {
			return;
		}
		// One painter is reused and its Graphics is swapped each time, as a MIDP Graphics is only
		// valid during this paint call.
		if (painter == null) {
			painter = new GraphicsPainter(g);
		} else {
			painter.setGraphics(g);
		}
		screen.render(painter);
	}

	protected final void keyPressed(int keyCode) {
		try {
			// Both calls go to the screen read here, even when the first one shows another screen.
			BaseScreen screen = current;
			if (screen != null) {
				// the browser takes the press too (BrowserScreen.handleCustomKey), before the key's action
				screen.onKeyEvent(keyCode, this.getGameAction(keyCode));
				screen.onKey(keyCode, this.getGameAction(keyCode));
			}
		} catch (OutOfMemoryError e) {
			// Caught before Throwable: running out of memory only triggers a collection and is not
			// logged. Any other failure is logged and the key is lost.
			handleOutOfMemory();
		} catch (Throwable t) {
			ErrorLogger.log(t, "AppCanvas.keyPressed()");
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Held keys repeat as presses, so movement goes on while a key is down.
		this.keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		try {
			if (current != null) {
				current.handlePointerPressed(x, y);
			}
		} catch (Throwable t) {
			ErrorLogger.log(t, "AppCanvas.pointerPressed()");
		}
	}

	protected final void pointerReleased(int x, int y) {
		try {
			if (current != null) {
				current.handlePointerReleased(x, y);
			}
		} catch (Throwable t) {
			ErrorLogger.log(t, "AppCanvas.pointerReleased()");
		}
	}

	protected final void pointerDragged(int x, int y) {
		try {
			if (current != null) {
				current.handlePointerDragged(x, y);
			}
		} catch (Throwable t) {
			ErrorLogger.log(t, "AppCanvas.pointerDragged()");
		}
	}

	protected final void sizeChanged(int w, int h) {
		// The new size replaces the cached one and reaches the screens before the repaint.
		canvasWidth = w;
		canvasHeight = h;
		BaseScreen.setScreenSize(w, h);
		requestRepaint();
	}

	// ===== blinking, flick scrolling =====

	// number of blink slots that have something to blink
	public static int getBlinkCount() {
		// Counts slots, not notifications: counts of 3, 0 and 1 give 2.
		int count = 0;
		for (int i = 0; i < blinkCounts.length; i++) {
			if (blinkCounts[i] > 0) {
				count++;
			}
		}
		return count;
	}

	// BlinkingTimerTask tick in which nothing changed: repaint only while a flick is running
	public final void onIdleTick() {
		// Otherwise the tick draws nothing; during a flick the scroll timer repaints as well.
		if (this.scrollTimer != null) {
			requestRepaint();
		}
	}

	// keeps repainting on a timer between onScrollStarted and onScrollStopped
	public final synchronized void onScrollStarted() {
		// There is only one timer at a time. It repaints every 40 ms, about 25 frames a second,
		// from its own thread.
		if (this.scrollTimer == null) {
			this.scrollTimer = new Timer();
			this.scrollTimer.schedule(new TimerTask() {
				public void run() {
					requestRepaint();
				}
			}, 0, 40);
		}
	}

	// the input state (getInputState()): true while a flick animation runs
	public final synchronized boolean isActive() {
		return this.scrollTimer != null;
	}

	public final synchronized void onScrollStopped() {
		if (this.scrollTimer != null) {
			// Timer.cancel ends the timer's thread, so the next start makes a new Timer.
			this.scrollTimer.cancel();
			this.scrollTimer = null;
		}
		// One last repaint shows where the scroll stopped.
		requestRepaint();
	}

	// ===== popup and dialogs =====

	public final MenuPanel getPopup() {
		return this.popup;
	}

	// shows a panel over every screen (BrowserScreen's dialog)
	public final void showPanel(MenuPanel panel) {
		// A panel shown this way has no listener, so closing it notifies nobody.
		this.popup = panel;
		this.popupListener = null;
		requestRepaint();
	}

	/**
	 * Shows dialog id over the current screen. Its left soft key reaches listener.onDialogConfirmed(id),
	 * its right soft key listener.onDialogCancelled(id); closing it otherwise onDialogDismissed(id).
	 */
	public final void showMessage(int id, String label, String text, DialogListener listener) {
		BaseScreen screen = current;
		// The dialog is built for the screen that is current now.
		this.popup = MenuPanel.createDialog(id, this, screen, label, text);
		this.popupListener = listener;
		requestRepaint();
	}

	// the same with a title line; no caller passes one
	public final void showMessage(int id, String title, String label, String text, DialogListener listener) {
		if (title != null) {
			throw new RuntimeException("unwritten");
		}
		this.showMessage(id, label, text, listener);
	}

	// closes the open popup/dialog; its listener hears onDialogDismissed
	public final void closeDialog() {
		// The fields are cleared before the listener runs, so a dialog the listener opens stays
		// open.
		MenuPanel panel = this.popup;
		DialogListener listener = this.popupListener;
		this.popup = null;
		this.popupListener = null;
		if (panel != null && listener != null) {
			// Nobody is called when the popup had no listener, such as a panel from showPanel.
			listener.onDialogDismissed(panel.actionId);
		}
		requestRepaint();
	}

	// dialog left soft key
	public final void onItemSelected(int id) {
		// Cleared before the call, as in closeDialog. The id passed is the one the dialog reports.
		DialogListener listener = this.popupListener;
		this.popup = null;
		this.popupListener = null;
		if (listener != null) {
			listener.onDialogConfirmed(id);
		}
		requestRepaint();
	}

	// dialog right soft key
	public final void onCancelled(int id) {
		// Cleared before the call, so a dialog opened by onDialogCancelled stays.
		DialogListener listener = this.popupListener;
		this.popup = null;
		this.popupListener = null;
		if (listener != null) {
			listener.onDialogCancelled(id);
		}
		requestRepaint();
	}

	public final void onRowChosen(MenuPanel item) {
		requestRepaint();
	}

	/**
	 * Opens a system text editor; its result reaches listener.onTextEntered (null when cancelled).
	 */
	public final void showTextInput(String label, ActionListener listener, String title, String text, int maxSize,
			int constraints, boolean hasExtra, String firstCaption, String secondCaption, boolean hasInfo) {
		TextEntryBox box = new TextEntryBox(title, text, maxSize, constraints, getInstance(), listener, hasExtra, firstCaption,
				secondCaption, hasInfo);
		// the chat's typing watch reads this editor's caret
		getChatScreen().getView().setTextBox(box);
		// The editor becomes the text target, where a picked emoticon or quick text goes, until
		// another editor opens.
		textTarget = box;
		// The canvas leaves the display; restoreDisplay brings it back.
		getDisplay().setCurrent(box);
	}

	// ===== screen navigation =====

	// InitialScreen in the given state (login progress, captcha, language list, errors...); 7 is the settings menu, 8 the same after a settings screen (its note closed)
	public final void openScreen(short state, boolean reload) {
		// States 7 and 8 are not InitialScreen states; they open the settings form instead.
		if (state == 7 || state == 8) {
			this.setScreen(AccountSetupForm.open(state, null));
			return;
		}
		InitialScreen screen = InitialScreen.create(this);
		screen.setScreen(state);
		this.show(screen, reload);
		if (state == 3) {
			// state 3 is "connecting": the sign-in starts here; a refused sign-in reaches the screen
			AppState.getConnection().setListener(screen);
			AppState.getConnection().startConnecting();
		}
	}

	public final void openScreen(short state) {
		// The short type picks this overload and InitialScreen. An int picks LoginScreen.
		this.openScreen(state, false);
	}

	// LoginScreen in the given mode (2 registration, 3 sign-in, 4-7 phone, 8 welcome)
	public final void openScreen(int mode) {
		// 9: the settings' camera row (ShutdownThread): the camera settings
		if (mode == 9) {
			this.setScreen(new VideoScreen());
			return;
		}
		this.setScreen(LoginScreen.getInstance(mode));
	}

	// a language picked from the list is downloaded, not the default one
	public final void showLanguageSelection(int mode) {
		languageOverride = false;
		this.setScreen(new LanguageScreen(mode));
	}

	// the home screen: the contact list; the back history starts again from it
	public final void showMainScreen() {
		// the contact list builds its list when shown with false (RosterScreen.onShow)
		this.show(RosterScreen.getInstance(), false);
		synchronized (history) {
			history.removeAllElements();
		}
	}

	/**
	 * Start-up once a language is installed: an account in login mode 1 signs in at once, another
	 * account gets the sign-in form, and without an account the welcome screen shows.
	 */
	public final void continueStartup() {
		Account account = AppState.getAccount();
		if (account == null) {
			this.openScreen(8);
		} else if (account.rememberPassword && AppState.getSettings().autoLogin) {
			// The casts matter here. (short) 3 is InitialScreen's connecting state, which signs in
			// at once; a plain 3 is LoginScreen's sign-in form.
			this.openScreen((short) 3);
		} else {
			this.openScreen(3);
		}
	}

	// after the splash: the language list on a first start (no language pack yet), else on with the start
	public final void proceed() {
		AppState.statusText = null;
		if (!AppState.hasLanguage()) {
			// A short 16 is InitialScreen's language list, not a LoginScreen mode.
			this.openScreen((short) 16);
			return;
		}
		this.continueStartup();
	}

	// the language list or the chosen pack didn't come: download the default language's pack instead
	public final void forceDefaultLanguage() {
		languageOverride = true;
		// State 19 fetches the default language's file in place of the chosen one.
		languageFileName = ImageLoader.languageCode;
		this.openScreen((short) 19);
	}

	// Retry on the login-failed states: sign in again
	public static void retryLogin() {
		getInstance().openScreen((short) 3);
	}

	// Retry on the connection-failed screen
	public static void reconnect() {
		AppState.getConnection().requestReconnect();
	}

	// back to the screen shown before the current one (the home screen when none is left)
	public final void goBack() {
		// an open dialog is what goes back first (the callers' dialogs were screens of their own)
		if (this.popup != null) {
			this.popup = null;
			this.popupListener = null;
			requestRepaint();
			return;
		}
		BaseScreen screen = null;
		synchronized (history) {
			if (!history.isEmpty()) {
				screen = (BaseScreen) history.pop();
			}
		}
		if (screen == null) {
			// With an empty history the contact list shows, which also clears the history.
			this.showMainScreen();
		} else {
			// The screen left is not pushed, so going back never leads forward again.
			// onShow(false) keeps the items already built.
			current = screen;
			screen.onShow(false);
			getDisplay().setCurrent(this);
			requestRepaint();
		}
	}

	// the sign-in form starts the sign-in of a new account (ServerConnectionController.disconnect clears the flag)
	public static void setBusy(boolean busy) {
		loginInProgress = busy;
	}

	// ===== device =====

	public final String getPlatformName() {
		return System.getProperty("microedition.platform");
	}

	public static boolean isUtf8Enabled() {
		return true;
	}

	// how long the connecting and downloading states wait, in ms; descriptor "Connection-Timeout" in seconds, default 60
	public static long getConnectionTimeout() {
		// The descriptor gives seconds: "30" yields 30000 ms. A value that is not a number is
		// logged and the default is used.
		String seconds = Launcher.getInstance() != null ? Launcher.getInstance().getAppProperty("Connection-Timeout") : null;
		try {
			if (seconds != null) {
				return Long.parseLong(seconds.trim()) * 1000L;
			}
		} catch (NumberFormatException e) {
			ErrorLogger.log(e, "AppCanvas.getConnectionTimeout()");
		}
		return 60000L;
	}

	// ===== text helpers =====

	public static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	// the text cut to fit width, ending in ".." when cut
	public static String truncate(Font font, int width, String text) {
		if (text == null) {
			return null;
		}
		// The whole text is returned when it fits. Otherwise characters are dropped from the end
		// until the rest plus ".." fits.
		if (font.stringWidth(text) <= width) {
			return text;
		}
		int dots = font.stringWidth("..");
		int end = text.length();
		// The loop can reach 0, so a width narrower than ".." gives just "..".
		while (end > 0 && font.substringWidth(text, 0, end) + dots > width) {
			end--;
		}
		return text.substring(0, end) + "..";
	}

	/**
	 * Breaks text into lines: the first at most firstWidth wide, the others lineWidth. With
	 * wordWrap lines break after a space where they can; '\n' always breaks.
	 */
	public static String[] wrapText(String text, Font font, int firstWidth, int lineWidth, boolean wordWrap) {
		// Null text gives an empty array.
		Vector lines = new Vector();
		if (text != null) {
			int start = 0;
			int length = text.length();
			while (start < length) {
				// Only the first line uses firstWidth.
				int width = lines.size() == 0 ? firstWidth : lineWidth;
				int end = start;
				int lastSpace = -1;
				// end grows while the characters from start to end still fit and no '\n' is met.
				while (end < length && text.charAt(end) != '\n'
						&& font.substringWidth(text, start, end - start + 1) <= width) {
					if (text.charAt(end) == ' ') {
						lastSpace = end;
					}
					end++;
				}
				// A '\n' ends the line as it stands, untrimmed, and is dropped. "\n\n" gives two
				// empty lines; a final '\n' adds no empty line.
				if (end < length && text.charAt(end) == '\n') {
					lines.addElement(text.substring(start, end));
					start = end + 1;
					continue;
				}
				// A character wider than the line still goes on a line of its own, so the loop
				// always moves on.
				if (end == start) {
					end = start + 1;
				} else if (end < length && wordWrap && lastSpace > start) {
					end = lastSpace + 1;
				}
				// Lines broken by width are trimmed, so spaces at the break vanish.
				lines.addElement(text.substring(start, end).trim());
				start = end;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isValidEmail(String s) {
		if (s == null) {
			return false;
		}
		int at = s.indexOf('@');
		int dot = s.lastIndexOf('.');
		return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1 && s.indexOf(' ') == -1;
	}

	public static boolean isPhoneNumber(String s) {
		if (isEmptyString(s)) {
			return false;
		}
		s = s.trim();
		// After trimming: an optional leading '+', then at least one digit. "+" alone and "12-34"
		// fail.
		int i = s.charAt(0) == '+' ? 1 : 0;
		if (i == s.length()) {
			return false;
		}
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	// day, month and year as typed; true when they name a real date
	public static boolean isValidDate(String day, String month, String year) {
		try {
			int d = Integer.parseInt(day.trim());
			int m = Integer.parseInt(month.trim());
			int y = Integer.parseInt(year.trim());
			if (m < 1 || m > 12 || d < 1 || y < 1) {
				return false;
			}
			int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
			int max = days[m - 1];
			// Gregorian leap years: February 2000 has 29 days, February 1900 has 28.
			if (m == 2 && (y % 4 == 0 && y % 100 != 0 || y % 400 == 0)) {
				max = 29;
			}
			return d <= max;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static String formatTime(long time) {
		// In the device's default time zone, 24-hour and zero-padded: 9:05 becomes "09:05".
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
	}

	// a random number below range, as text
	public static String randomSuffix(int range, long seed) {
		// The same seed always gives the same result. range must be positive, or nextInt throws
		// IllegalArgumentException.
		return String.valueOf(new Random(seed).nextInt(range));
	}

	// ===== image helpers =====

	// a grey copy of the image (disabled arrows, offline icons)
	public static Image getDisabledImage(Image src) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Luma weights of 30, 59 and 11 percent; alpha is kept. Pure red (255, 0, 0) becomes
			// grey 76.
			int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
			pixels[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
		// true: the alpha channel of the pixels is used.
		return Image.createRGBImage(pixels, w, h, true);
	}

	// the image scaled to the given height, keeping its aspect ratio
	public static Image scaleImage(Image src, int height) {
		int w = src.getWidth();
		int h = src.getHeight();
		// A height of zero or less, or the same height, returns the image itself, not a copy.
		if (height <= 0 || height == h) {
			return src;
		}
		// The width keeps the ratio and is at least 1: 40×20 scaled to height 10 gives 20×10.
		int width = Math.max(1, w * height / h);
		int[] in = new int[w * h];
		src.getRGB(in, 0, w, 0, 0, w, h);
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Nearest neighbour: each output pixel takes the source pixel at the same relative
			// position.
			int row = y * h / height * w;
			for (int x = 0; x < width; x++) {
				out[y * width + x] = in[row + x * w / width];
			}
		}
		return Image.createRGBImage(out, width, height, true);
	}

	/**
	 * Title bar in the soft-key bar's frame: the icons at the left (leftIcon, then icon), the title
	 * in white centred on the line, and the connection icon at the right while a connection is
	 * shown as active.
	 */
	public static void drawTitleBar(GraphicsPainter g, int width, int height, int lineHeight, String title, Font font,
			Image leftIcon, Image icon, Image connectionIcon) {
		ImageLoader.drawOrangeFrame(g, 0, 0, width, height);
		int left = 2;
		if (leftIcon != null) {
			g.drawImage(leftIcon, left, height / 2, Graphics.LEFT | Graphics.VCENTER);
			left += leftIcon.getWidth() + 2;
		}
		if (icon != null) {
			g.drawImage(icon, left, height / 2, Graphics.LEFT | Graphics.VCENTER);
			left += icon.getWidth() + 2;
		}
		int right = width - 2;
		// The icon shows only while both flags are set.
		if (connectionIcon != null && showConnection && connectionActive) {
			g.drawImage(connectionIcon, right, height / 2, Graphics.RIGHT | Graphics.VCENTER);
			right -= connectionIcon.getWidth() + 2;
		}
		if (title != null && font != null) {
			// The title is centred on the whole bar. Its room is therefore the smaller of the
			// width between mirrored left margins and the space before the right icon: width 176
			// with left 40 gives at most 96.
			int room = Math.min(width - 2 * left, right - left);
			String text = truncate(font, room, title);
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString(text, width / 2, (height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// ===== screen openers and UI state =====

	// the browser is left ("Back to contacts"): the screen it was opened from
	public final void closeScreen() {
		this.goBack();
	}

	public final void closeInput(BaseScreen screen) {
		this.show(screen, false);
	}

	public final void discardChanges() {
		throw new RuntimeException("unwritten");
	}

	public final void leaveSetup() {
		throw new RuntimeException("unwritten");
	}

	public static void activateMainForm() {
		throw new RuntimeException("unwritten");
	}

	// the sign-in has started: Back no longer returns to the forms before it
	public static void clearState() {
		synchronized (history) {
			history.removeAllElements();
		}
	}

	// a new session or page: the screens kept for going back are dropped
	public static void resetState() {
		clearState();
	}

	// another account: the previous one's avatars and open chats are dropped
	public static void resetCaches() {
		AvatarCache.getInstance().clear();
		resetChats();
	}

	// the networks of other services (the items of the brand's node, XEP-0030): handleIq gives them to ImageLoader
	public static void refreshAccounts() {
		IqStanza iq = buildQuery("get", "services", "query", NS_DISCO_ITEMS);
		// Goes to the chat domain with the brand as node. handleIq matches the answer by its id
		// "services".
		iq.setAttribute("to", AppState.getDomain());
		iq.getChild("query").setAttribute("node", Launcher.getBrand());
		send(iq);
	}

	// the settings' Support: the start page in the browser, as the contact list's Help; its own "Opening the page..." and its end close the settings' "Opening support..."
	public static void prepareSupport() {
		// Runs on a thread of its own, so the caller returns before the browser opens.
		new Thread() {
			public void run() {
				getInstance().openBrowser();
			}
		}.start();
	}

	// a settings form by its row; 1 sounds and 2 vibration (Notifications) and 4 Privacy (delivery receipts to contacts, acknowledge)
	// are switches: Yes/No (dialog 7), kept in the record store
	public final void showForm(int form) {
		if (form == 1 || form == 2 || form == 4) {
			final int row = form;
			// Dialog 7's left key turns the switch on and its right key off. Closing it otherwise
			// leaves the switch as it was.
			this.showMessage(7, null, AppState.getString((short) (form == 1 ? 474 : form == 2 ? 462 : 831)), new DialogListener() {
				public void onDialogConfirmed(int id) {
					setSwitch(row, true);
				}

				public void onDialogDismissed(int id) {
				}

				public void onDialogCancelled(int id) {
					setSwitch(row, false);
				}
			});
			return;
		}
		// 5: the settings' connection type, the sign-in form's choice (LoginScreen mode 9), back to the settings after it
		if (form == 5) {
			LoginScreen.fromSettings = true;
			this.setScreen(LoginScreen.getInstance(9));
			return;
		}
		// 8: Display pictures: the own display picture (the avatar), chosen among the phone's pictures (FileManagerScreen with no recipient)
		if (form == 8) {
			this.setScreen(new FileManagerScreen(null, null));
			return;
		}
		// 6: Display and fonts: a menu of the three fonts, then one of their sizes (fontMenu)
		if (form == 6) {
			// The font menu is pushed onto the current screen's dialog stack, not shown through
			// showMessage.
			current.pushDialog(fontMenu(0));
			requestRepaint();
			return;
		}
		throw new RuntimeException("unwritten");
	}

	private static void setSwitch(int row, boolean on) {
		Settings settings = AppState.getSettings();
		// Any row other than 1 and 4 is the vibration switch.
		if (row == 1) {
			settings.playSound = on;
		} else if (row == 4) {
			settings.sendReceipts = on;
		} else {
			settings.vibrate = on;
		}
		// Each change is saved at once.
		AppState.saveSettings();
	}

	// the Display and fonts menus: row 0 lists the screen font (screenFontSize, read once at start), the menu font (menuFontSize,
	// read as each menu is built) and the chat font (fontSize, read as the chat list is built); rows 1-3 list that
	// font's sizes, 1 small, 2 medium, 3 large (FontUtil.getFontByStyle), the kept one selected; a size is saved at once
	private static MenuPanel fontMenu(final int row) {
		Settings settings = AppState.getSettings();
		// kept matters only for rows 1 to 3.
		int kept = row == 1 ? settings.screenFontSize : row == 2 ? settings.menuFontSize : settings.fontSize;
		MenuPanel[] items = new MenuPanel[3];
		for (int i = 0; i < 3; i++) {
			// Row 0 takes its three labels from string ids 800 on, the size menus theirs from 803
			// on.
			items[i] = new MenuPanel(i + 1, AppState.getString((short) ((row == 0 ? 800 : 803) + i)), null, true, false);
		}
		MenuPanel menu = MenuPanel.createMenu(items, new SelectionListener() {
			public void onItemSelected(int index) {
			}

			public void onCancelled(int position) {
			}

			public void onRowChosen(MenuPanel item) {
				if (row == 0) {
					// A font chosen in row 0 opens that font's size menu on top of this one.
					current.pushDialog(fontMenu(item.top));
				} else {
					Settings settings = AppState.getSettings();
					if (row == 1) {
						settings.screenFontSize = item.top;
					} else if (row == 2) {
						settings.menuFontSize = item.top;
					} else {
						settings.fontSize = item.top;
					}
					AppState.saveSettings();
					// Dropping the dialog stack closes both menus at once after a size is saved.
					current.dialogStack = null;
				}
				requestRepaint();
			}
		}, current, AppState.getString((short) (row == 0 ? 327 : 799 + row)));
		// Size 1 is the first item, already selected. A kept 2 or 3 moves the selection; any other
		// value leaves the first item selected.
		if (row > 0 && kept > 1 && kept <= 3) {
			items[0].selected = false;
			menu.selectedIndex = kept - 1;
			items[kept - 1].selected = true;
		}
		return menu;
	}

	// back to the main menu: the contact list
	public final void showMenu() {
		this.showMainScreen();
	}

	public final void showAccountSettings() {
		throw new RuntimeException("unwritten");
	}

	public final void showRequestList() {
		throw new RuntimeException("unwritten");
	}

	public final void showSearchResults() {
		throw new RuntimeException("unwritten");
	}

	// back from a contact's profile: to the screen that asked for it (setReturnScreen), else the contact list
	public final void showContactList() {
		this.returnToScreen(false);
	}

	// the contacts chosen to invite (AccountWizard 19): into the group chat
	public final void showSelection(RosterItem[] items) {
		this.addContacts(items);
	}

	public final void showPicker(int type, Vector items, boolean checkStatus, RosterItem[] selected, int resultCode) {
		// 0: the file roots (AccountWizard 17, send a file): the file manager sends the chosen file to the contact
		if (type == 0) {
			this.setScreen(new FileManagerScreen(items, selected));
			return;
		}
		// 30, 32: a picture (the contact menu's, the chat's Send picture): the camera takes it, the file manager sends it
		if (type == 30 || type == 32) {
			FileManagerScreen camera = new FileManagerScreen(new Vector(), selected);
			this.setScreen(camera);
			camera.takePicture();
			return;
		}
		throw new RuntimeException("unwritten");
	}

	// 1: the emoticons, the picked one goes to the text target (the open editor)
	public final void showItemList(int type) {
		this.setScreen(new ItemListScreen(type));
	}

	public final void showBack() {
		this.closeDialog();
	}

	public final void goToScreen(int index) {
		this.navigateTo(index, null, true);
	}

	// a contact request's View profile (3): the requester's profile, its Back to the request
	public final void openProfile(String jid, int type) {
		// The current screen is kept, so the profile's Back returns to it.
		this.setReturnScreen(current);
		this.showContactInfo(jid, type);
	}

	// the chat screen with the conversation of item (a Contact2, ChatRoom or ContactGroup) in front
	public final void openChat(Object item) {
		ChatRoomManager chat = getChatScreen();
		chat.selectItem(item);
		this.setScreen(chat);
	}

	// the chat with the contact of that jid (a viewed profile's Chat key)
	public final void openChat(String jid) {
		Contact2 contact = AppState.findContact(jid);
		// A jid not on the roster gets a new Contact2 holding only the jid, so the chat still
		// opens.
		this.openChat(contact != null ? contact : new Contact2(jid, null, null, null, 0, null));
	}

	public final void openItem(Object item) {
		this.openChat(item);
	}

	public final void selectTab(int tab) {
		if (tab != 2) {
			throw new RuntimeException("unwritten");
		}
		// a picker opened from the group list (AccountWizard's Cancel): back to that group list
		if (current instanceof AccountWizard) {
			this.goBack();
			return;
		}
		// the contact list's group header: the group list, to pick the group it shows
		this.setScreen(new GroupListScreen(2));
	}

	// a key in the contact list: the idle time starts again
	public final void resetInactivity() {
		AppState.resetIdle();
	}

	// the in-app browser on the url
	public final void openBrowser(String url, int source) {
		if (url == null) {
			// the settings' My profile when no profile page is known: the profile form, back to the settings
			this.setScreen(new EntryEditScreen(10, AppState.profile != null ? AppState.profile : new UserProfile()));
			return;
		}
		BrowserScreen browser = new BrowserScreen();
		this.setScreen(browser);
		// The screen is shown before the page is fetched.
		browser.startBrowser(url);
	}

	// an address to open (the settings' My profile page): the browser on it
	public final void openUrl(int source, String url, int flags) {
		this.openBrowser(url, source);
	}

	// the browser's dialog item 17: the page shown is loaded again
	public final void reloadPage() {
		if (current instanceof BrowserScreen) {
			BrowserScreen browser = (BrowserScreen) current;
			browser.startBrowser(browser.currentPage);
		}
	}

	// the browser's "Go to chats": the chat screen
	public final void showChats() {
		this.setScreen(getChatScreen());
	}

	public final void promptRegistration() {
		throw new RuntimeException("unwritten");
	}

	// the settings' Connection > Advanced: the chat server's address (host:port) in a text box, kept in the record store
	// (Settings.lastServer) and taken by the next connection (ServerConnectionController.connect); empty for the default
	public final void openConnectionSettings(int mode, int source) {
		this.showTextInput(null, new ActionListener() {
			public void onTextEntered(String entered) {
				if (entered != null) {
					AppState.getSettings().lastServer = entered.trim();
					AppState.saveSettings();
				}
				restoreDisplay();
			}
		}, AppState.getString((short) 832), AppState.getSettings().lastServer, 100, TextField.ANY, false, null, null, false);
	}

	public final void openRoster(int mode, RosterItem item) {
		throw new RuntimeException("unwritten");
	}

	// the quick texts: 1 to add, rename and delete them, 2 to pick one for listener
	public final void openTemplates(int mode, ItemSelectionListener listener) {
		this.setScreen(new TemplateListScreen(mode, listener));
	}

	public final void openScreenWith(int mode, String[] values) {
		throw new RuntimeException("unwritten");
	}

	/**
	 * Screen by id with its argument: 1 inbox, 2 sent, 5 contact requests, 6 files, 7 voice mail,
	 * 8 all are the history lists (argument: the HistoryEntry to select, or null).
	 */
	public final void navigateTo(int screen, Object arg) {
		this.navigateTo(screen, arg, false);
	}

	public final void navigateTo(int screen, boolean reload) {
		this.navigateTo(screen, null, reload);
	}

	public final void navigateTo(int screen, Object arg, boolean reload) {
		// 30: the own menu's Switch account: signed out first (the logout it asks), then the sign-in form for the other account
		if (screen == 30 && logoutRequested) {
			logoutRequested = false;
			AppState.logout();
			this.popup = null;
			this.openScreen(3);
			return;
		}
		// a message's Back and Delete (AccountSelectScreen): the list it was opened from, under it, is in front again and the
		// message leaves the history; after a delete (no entry to select) the list loads again
		if (screen >= 1 && screen <= 8 && current instanceof AccountSelectScreen && !history.isEmpty() && history.peek() instanceof AccountListScreen) {
			// current is cleared first, so show does not push the message onto the history; the
			// message leaves for good.
			current = null;
			// With no entry given, as after a delete, the list loads again.
			this.show((BaseScreen) history.pop(), arg == null);
			return;
		}
		// a contact's screens (1 request, 2 add, 4 details, 5 link); "add contact" passes no contact and no reload
		if (arg instanceof RosterItem || screen == 2 && arg == null && !reload) {
			this.setScreen(new AccountWizard(screen, (RosterItem) arg, null, screen == 1));
			return;
		}
		// 3 and 4 are not lists here.
		if (screen >= 1 && screen <= 8 && screen != 3 && screen != 4 && (arg == null || arg instanceof HistoryEntry)) {
			this.setScreen(new AccountListScreen(screen, (HistoryEntry) arg, false));
			return;
		}
		// 51: the messages menu's Voice message, to the contact highlighted in the contact list: the recorder takes it, the file manager sends it
		if (screen == 51) {
			Object row = RosterScreen.rosterList.getSelectedObject();
			if (row instanceof RosterItem) {
				new FileManagerScreen(new Vector(), new RosterItem[] {(RosterItem) row}).recordVoice();
			} else {
				this.showError(AppState.getString((short) 202), false, false);
			}
			return;
		}
		// 20: the contact list's invitations row (the pending RoomInvites, oldest first), one at a time: its room was joined as it
		// came (showInvite), so Yes opens the room's chat and No leaves the room; either way the invitation is answered
		if (screen == 20) {
			final Vector invites = (Vector) arg;
			// The first invitation is the oldest. After No the next one is asked; after Yes the
			// rest wait for the next visit.
			final RoomInvite invite = (RoomInvite) invites.firstElement();
			final ChatRoom room = (ChatRoom) ChatRoomManager.findById(invite.roomJid);
			this.showMessage(7, room.name, AppState.getString((short) 119, invite.inviterName), new DialogListener() {
				public void onDialogConfirmed(int id) {
					invites.removeElement(invite);
					RosterScreen.getInstance().refreshRoster();
					openChat(room);
				}

				public void onDialogDismissed(int id) {
				}

				public void onDialogCancelled(int id) {
					invites.removeElement(invite);
					// the chat screen's own leave (its command 2): out of the room and off the chats
					getChatScreen().selectItem(room);
					getChatScreen().removeSelected(false);
					RosterScreen.getInstance().refreshRoster();
					if (!invites.isEmpty()) {
						navigateTo(20, invites, false);
					}
				}
			});
			return;
		}
		// 12, 15: the contact list's notice of a received file or voice note; its text ends in the address the server keeps it at
		// (ServerConnectionController logs the file message's body): the browser's fetch takes it, and as it is no page its
		// downloader saves it on the phone and says where in a dialog
		if ((screen == 12 || screen == 15) && arg instanceof MediaNotice) {
			// The address is everything after the last space; a text with no space is taken whole.
			final String address = ((MediaNotice) arg).text.substring(((MediaNotice) arg).text.lastIndexOf(' ') + 1);
			// Without "://" the text holds no address, and the files (6) or voice mail (7) list
			// opens instead.
			if (address.indexOf("://") != -1) {
				// The fetch does network I/O, so it runs on its own thread.
				new Thread() {
					public void run() {
						try {
							new Browser(false).fetchPage(address, null, null, null);
						} catch (Exception e) {
							ErrorLogger.log(e, "AppCanvas.navigateTo()");
						}
					}
				}.start();
			} else {
				this.navigateTo(screen == 12 ? 6 : 7, null, true);
			}
			return;
		}
		throw new RuntimeException("unwritten");
	}

	public final void showGroupScreen(int mode, ContactGroup group) {
		this.setScreen(new GroupListScreen(mode, group));
	}

	// the contacts a file goes to (a chat's "Send file"): the file manager opens on the phone's roots; null: none chosen yet
	public final void setSelectedContacts(RosterItem[] recipients) {
		// Acts only while the chat screen is current; elsewhere nothing happens.
		if (recipients != null && current instanceof ChatRoomManager) {
			this.setScreen(new FileManagerScreen(null, recipients));
		}
	}

	// a roster group's "Invite to group chat": its contacts into the open group chat
	public final void startGroupMessage(RosterItem[] recipients) {
		this.addContacts(recipients);
	}

	// a group chat's participants (10) or the contacts to invite to it (11): the contact lists of AccountWizard
	public final void showBuddyDialog(int type, String title, RosterItem[] buddies) {
		this.setScreen(new AccountWizard(type, null, buddies, null));
	}

	public final void showList(int type, Vector items, boolean broadcast, RosterItem[] recipients, String text, long stamp) {
		// 30, 32: Send picture, as showPicker takes it
		if (type == 30 || type == 32) {
			this.showPicker(type, items, broadcast, recipients, 0);
			return;
		}
		throw new RuntimeException("unwritten");
	}

	// a contact's profile, asked from the server: onProfile shows it (its Back returns to the contact list, or to the return screen set)
	public final void showContactInfo(String jid, int source) {
		IqStanza iq = buildQuery("get", "profileview", "query", NS_PROFILE);
		// The profile is asked for by bare jid. onProfile shows it when the reply with id
		// "profileview" comes.
		iq.setAttribute("to", Contact2.toBareJid(jid));
		send(iq);
	}

	// the home screen (the contact list), e.g. as a screen's way back
	public static BaseScreen getHomeScreen() {
		return RosterScreen.getInstance();
	}

	// the screen returnToScreen goes back to (the home screen when none was set)
	public final void setReturnScreen(BaseScreen screen) {
		this.returnScreen = screen;
	}

	public final void returnToScreen(boolean reload) {
		BaseScreen screen = this.returnScreen;
		this.returnScreen = null;
		// With no return screen set, the contact list shows and the history is cleared.
		if (screen == null) {
			this.showMainScreen();
		} else {
			// back to it as goBack goes: the screen left does not stay in the history
			synchronized (history) {
				// The screen is moved to the top of the history so that goBack pops it. Removing
				// it first keeps a single copy, and the screen left is not pushed.
				history.removeElement(screen);
				history.push(screen);
			}
			this.goBack();
		}
	}

	// type 2: the quick texts (templates) to pick one for the chat screen
	public final void setCommandTarget(int type, Listener listener) {
		this.openTemplates(type, (ItemSelectionListener) listener);
	}

	public final boolean checkMessaging(boolean enable) {
		return this.canAdd(enable);
	}

	public final boolean isMessagingAvailable() {
		return this.hasGroupChat();
	}

	/**
	 * The own profile to the server (its fields as the children of a profile query), the status
	 * message with the presence; then back where the editor came from: 5 the contact list, 6 the
	 * settings list.
	 */
	public final void saveProfile(UserProfile profile, int flags) {
		IqStanza iq = buildQuery("set", "profileset", "query", NS_PROFILE);
		// The order must match PROFILE_FIELDS: the i-th value goes under the i-th name.
		String[] values = { profile.nickname, profile.status, profile.birthDay, profile.birthMonth, profile.birthYear,
				profile.gender, profile.country, profile.region, profile.locality };
		for (int i = 0; i < values.length; i++) {
			addText(iq.getChild("query"), PROFILE_FIELDS[i], values[i]);
		}
		send(iq);
		// Applies the current status again so the presence goes out with the status message.
		AppState.setStatus(AppState.getStatus());
		if (flags == 6) {
			this.openScreen((short) 7);
		} else if (flags == 5) {
			this.showMainScreen();
		} else {
			throw new RuntimeException("unwritten");
		}
	}

	// the own profile read (the editor's fields), a contact's profile to show, or the answer to a save
	private void onProfile(IqStanza iq, int type) {
		String id = iq.getAttribute("id");
		UserProfile profile = new UserProfile();
		Vector fields = iq.getChild("query").getChildren();
		// Fields are read only from a result (type 3). Any other reply shows an error and nothing
		// is stored.
		for (int i = 0; type == 3 && fields != null && i < fields.size(); i++) {
			XmlElement field = (XmlElement) fields.elementAt(i);
			profile.setField(field.name, field.getText() == null ? "" : field.getText());
		}
		if (type != 3) {
			this.showError(AppState.getString((short) 369), true, false);
		} else if ("profileget".equals(id)) {
			AppState.profile = profile;
		} else if ("profileview".equals(id)) {
			String jid = Contact2.toBareJid(iq.getAttribute("from"));
			profile.contact = AppState.findContact(jid);
			// A sender not on the roster gets a bare Contact2, so the profile screen has a
			// contact.
			if (profile.contact == null) {
				profile.contact = new Contact2(jid, null, null, null, 0, null);
			}
			this.setScreen(new EntryEditScreen(6, profile));
		}
	}

	// the notice before going invisible (76); its Ok goes on through the owner's onDialogConfirmed(76)
	public final void showPrompt(int type, BaseScreen owner) {
		if (type != 76) {
			throw new RuntimeException("unwritten");
		}
		this.showMessage(type, null, AppState.getString((short) 312), owner);
	}

	// a "Loading..." dialog over the current screen (LocationScreen's download); closeDialog ends it
	public final void showLoading() {
		// Dialog 0 with no listener: closing it tells nobody.
		this.showMessage(0, null, AppState.getString((short) 285), null);
	}

	// the screens' Back (LocationScreen, AccountListScreen)
	public final void showError() {
		this.goBack();
	}

	// the chat in front was closed (ChatLog.removeItem): the chat screen's menu follows its selection
	public final void updateMenu(boolean visible) {
		getChatScreen().onReload();
	}

	public final void dispatchMessage(int type, String jid, int mode) {
		if (type != 1) {
			throw new RuntimeException("unwritten");
		}
		// a contact request's row: the request, to accept or deny; a sent request's row (none pending from that contact): its details
		RosterItem request = null;
		// The last matching pending request wins. With none, the roster item or else a new
		// RosterItem opens in the details (4).
		for (int i = 0; i < AppState.getPendingRequests().size(); i++) {
			if (((RosterItem) AppState.getPendingRequests().elementAt(i)).matchesJid(jid)) {
				request = (RosterItem) AppState.getPendingRequests().elementAt(i);
			}
		}
		RosterItem contact = AppState.findRosterItem(jid);
		this.navigateTo(request != null ? 1 : 4, request != null ? request : contact != null ? contact : new RosterItem(jid, null, null), false);
	}

	// an inbox or sent message's row: the message with its menu (reply in its chat, send a message); Back returns to list mode
	public final void openMessage(int type, HistoryEntry entry, int mode) {
		this.setScreen(new AccountSelectScreen(type, entry, mode));
	}

	// a received file's (11) or voice note's (14) row in the messages: its notice, as the contact list opens it (12, 15)
	public final void openMediaNotice(int type, MediaNotice notice, HistoryEntry entry, int mode) {
		// A file's notice (11) becomes 12, and a voice note's (14) becomes 15.
		this.navigateTo(type + 1, notice, false);
	}

	// a message with OK (dialog 4) over the current screen; back: OK also goes back to the screen before
	public final void showError(String text, boolean error, boolean back) {
		// Without back the dialog has no listener. With it, only OK goes back; a dismissal does
		// not.
		this.showMessage(4, null, text, !back ? null : new DialogListener() {
			public void onDialogConfirmed(int id) {
				goBack();
			}

			public void onDialogDismissed(int id) {
			}

			public void onDialogCancelled(int id) {
			}
		});
	}

	public static void refreshRoster() {
		RosterScreen.getInstance().refreshRoster();
	}

	public static void refreshTheme() {
		requestRepaint();
	}

	public static void setLocked(boolean locked) {
		throw new RuntimeException("unwritten");
	}

	// the menu's Reconnect: the open chats are emptied, as the menu's Clear history does
	public static void resetChats() {
		// Nothing happens while there is no chat screen.
		if (getChatScreen() != null) {
			ChatRoomManager.resetLists();
		}
	}

	// the contact menu's ask (RosterScreen 97): a chat message to that contact asking for the position; the answer, a chat
	// message from that full jid with a position (XEP-0080 geoloc), reaches RosterScreen.onMessage and then addMessage
	public static void askForLocation(String jid) {
		sendMessage(jid, AppState.getString((short) 830));
	}

	public static void setAutoLogin(boolean autoLogin) {
		throw new RuntimeException("unwritten");
	}

	public static void showConnecting(boolean connecting) {
		throw new RuntimeException("unwritten");
	}

	public static void showRetryNotice() {
		throw new RuntimeException("unwritten");
	}

	public static void resetScreens() {
		throw new RuntimeException("unwritten");
	}

	// a chat row's close icon in the contact list: the chat leaves the open chats, and the list and its menu (Go to chats) follow
	public static void closeChat(Object chat) {
		ChatRoomManager.removeItem(chat);
		RosterScreen.getInstance().onReload();
		RosterScreen.getInstance().refreshRoster();
	}

	// the sign-in's throbber, each tick while not connected: the retries are the connection's own (MenuPanel's
	// rounds, ReconnectionManager, the screen's timeout); a start from here would run a second attempt beside the
	// one waiting out its pause before it connects
	public static void retryConnect() {
	}

	// the phone book's form: its number field takes its own input constraints (PHONENUMBER), nothing to switch here
	public static void updateInputMode() {
	}

	// input constraints of a phone-number field
	public static int getPhoneInputMode() {
		return TextField.PHONENUMBER;
	}

	// the unread inbox entries (the contact list's "Messages (n)", as RosterScreen's notification menu counts them)
	public static int getUnreadCount() {
		return AppState.getCount(1);
	}

	// the number of list types with pending notifications
	public static int getActiveCount() {
		int count = 0;
		// notificationCounts is blinkCounts, so this count equals getBlinkCount.
		for (int i = 0; i < notificationCounts.length; i++) {
			if (notificationCounts[i] > 0) {
				count++;
			}
		}
		return count;
	}

	// a service notice is pending: list type 4, the slot the contact list's notification choice opens with openCurrentChat
	public static boolean hasSystemNotice() {
		return notificationCounts[4] > 0;
	}

	// the chat rooms menu: 1 all rooms, 2 new room, 3 new room with a password, 5 search, 9 my rooms
	public final void navigate(int screen, int arg) {
		if (screen == 1 || screen == 2 || screen == 3 || screen == 5 || screen == 9) {
			ChatRoomScreen rooms = new ChatRoomScreen(screen);
			// The rooms screen becomes the connection's listener before it is shown, so replies to
			// its queries reach it.
			AppState.getConnection().setListener(rooms);
			this.setScreen(rooms);
			return;
		}
		// 19: the contacts to invite to the group chat (AccountWizard), then showSelection; 17: Send file (a group's or the
		// messages menu's): the contacts to send to (AccountWizard), then the phone's roots (showPicker 0); 18: Send picture:
		// the contacts to send to, then the camera (showPicker 30)
		if (screen == 19 || screen == 17 || screen == 18) {
			this.setScreen(new AccountWizard(screen, arg));
			return;
		}
		throw new RuntimeException("unwritten");
	}

	public final void showView(int view) {
		this.navigateTo(view, null, true);
	}

	public final void showAlert(String text, int kind) {
		// the own menu's status message (5) and nickname (9): a text box; the text goes out with the own presence
		if (kind != 5 && kind != 9) {
			throw new RuntimeException("unwritten");
		}
		final boolean status = kind == 5;
		this.showTextInput(null, new ActionListener() {
			public void onTextEntered(String entered) {
				// A cancelled editor (null) changes nothing.
				if (entered != null && status) {
					// The text is set first, then the status is applied again so the presence
					// carries it.
					AppState.setStatus(entered.trim());
					AppState.setStatus(AppState.getStatus());
				} else if (entered != null) {
					AppState.setNickname(entered.trim());
				}
				restoreDisplay();
			}
		}, AppState.getString((short) (status ? 351 : 328)), status ? AppState.getStatusText() : AppState.getNickname(), 160,
				TextField.ANY, false, null, null, false);
	}

	// a chat item (after an emoticon or quick text was picked for it): its chat in front again
	public final void addMessage(Object message) {
		// the asked contact's answer (askForLocation) with a position: the asking dialog closes, which ends the ask
		// (RosterScreen.onDialogCancelled), and the map of the position opens; its place name (text) or else the contact's names it
		if (message instanceof XmlElement) {
			XmlElement geoloc = ((XmlElement) message).getChild("geoloc");
			// onCancelled(1) closes the asking dialog and tells its listener before the map opens.
			this.onCancelled(1);
			if (geoloc != null) {
				XmlElement place = geoloc.getChild("text");
				XmlElement accuracy = geoloc.getChild("accuracy");
				// lat and lon must be present. accuracy is optional and is empty when absent.
				this.setScreen(new LocationScreen(place != null ? place.getText() : Contact2.getNameFromJid(((XmlElement) message).getAttribute("from")),
						geoloc.getChild("lat").getText(), geoloc.getChild("lon").getText(), accuracy != null ? accuracy.getText() : ""));
			}
			return;
		}
		this.openChat(message);
	}

	// contacts can be invited while a group chat is open
	public final boolean canAdd(boolean check) {
		return this.hasGroupChat();
	}

	// the contacts are invited to the group chat in front, else to the first open one, which is shown
	public final void addContacts(RosterItem[] contacts) {
		Object group = ChatRoomManager.getCurrentItem();
		// Needs a ContactGroup among the open chats (hasGroupChat); the search from index 0 stops
		// at the first one.
		for (int i = 0; !(group instanceof ContactGroup); i++) {
			group = ChatRoomManager.getItems().elementAt(i);
		}
		String[] jids = new String[contacts.length];
		for (int i = 0; i < jids.length; i++) {
			jids[i] = contacts[i].jid;
		}
		AppController.inviteToGroupChat(((ContactGroup) group).jid, jids);
		this.showGroup((ContactGroup) group);
	}

	public final boolean hasGroupChat() {
		// a group chat (a ContactGroup among the open chats) takes invitations
		Vector open = ChatRoomManager.getItems();
		for (int i = 0; i < open.size(); i++) {
			if (open.elementAt(i) instanceof ContactGroup) {
				return true;
			}
		}
		return false;
	}

	// the main menu's "Go to chats" (and the service notice's row): the chat screen on the chat in front, else the first open one
	public final void openCurrentChat() {
		Object chat = ChatRoomManager.getCurrentItem();
		// With no chat in front the first open one opens, so at least one chat must be open.
		this.openChat(chat != null ? chat : ChatRoomManager.getItems().elementAt(0));
	}

	// the contact list's menu item Phone book (2): the phone book with its kept entries
	public final void showPhoneBook(int type) {
		this.setScreen(new PhoneListScreen(9, AppState.getPhoneEntries()));
	}

	// the contact list starts over (RosterScreen.resetState): the notification blink stops and its scan restarts
	public final void stopBlinking() {
		blinking = false;
	}

	public final void resetBlinkScan() {
		blinkIndex = -1;
	}

	// the contact list with pending notices (RosterScreen.resetState): refreshed after delay ms, while the blink timer restarts its scan
	public final void scheduleRefresh(long delay) {
		AppState.getTimer().schedule(new TimerTask() {
			public void run() {
				// Refreshes only if the contact list is still the current screen when the time
				// comes.
				if (current == RosterScreen.getInstance()) {
					current.refresh();
				}
			}
		}, delay);
	}

	// ===== the running upload (FileTransferTask, Jsr75Proxy) =====

	public static Vector getChunkQueue(AppCanvas c) {
		// Static accessors for the upload thread, taking the canvas that holds the upload's state.
		return c.chunkQueue;
	}

	public static String getRecipient(AppCanvas c) {
		return c.recipient;
	}

	public static String getTransferId(AppCanvas c) {
		return c.transferId;
	}

	public static Object getTransferFile(AppCanvas c) {
		return c.transferFile;
	}

	public static boolean isReadComplete(AppCanvas c) {
		return c.readComplete;
	}

	public static void onChunkSent(AppCanvas c) {
		c.chunksSent++;
	}

	// a chunk of the upload to the server: <iq type='set' id='T.n'><chunk type='saf|avatar' sid='T' to='jid'>Base64</chunk></iq>
	public static void sendChunk(String fileType, String chunk, String recipient, String transferId) {
		// The id is the transfer id plus the number of chunks sent so far: the fifth chunk of
		// "t123" is "t123.4". chunksSent rises only through onChunkSent, so the ids stay distinct
		// only if that is called once per chunk.
		IqStanza iq = buildQuery("set", transferId + "." + ((AppCanvas) getInstance()).chunksSent, "chunk", null);
		XmlElement part = iq.getChild("chunk");
		part.setAttribute("type", fileType);
		part.setAttribute("sid", transferId);
		part.setAttribute("to", recipient);
		part.setText(chunk);
		// storeStanza puts the chunk straight on the connection, not through send's queue.
		storeStanza(iq);
	}

	// the upload's end, with the file's name: the server keeps the file for the recipient (or the avatar)
	public static void finishTransfer(String fileType, String transferId) {
		IqStanza iq = buildQuery("set", transferId + ".end", "finish", null);
		XmlElement end = iq.getChild("finish");
		end.setAttribute("type", fileType);
		end.setAttribute("sid", transferId);
		Object file = ((AppCanvas) getInstance()).transferFile;
		// A name goes out only with a FileEntry.
		if (file instanceof FileEntry) {
			end.setAttribute("name", ((FileEntry) file).name);
		}
		storeStanza(iq);
	}

	// the upload is over (done or given up): its thread stops, its state goes, its progress panel closes
	public final void endTransfer() {
		// The upload thread is stopped before its state goes.
		if (this.transferTask != null) {
			this.transferTask.stopTransfer();
			this.transferTask = null;
		}
		Vector q = this.chunkQueue;
		// The queue is cleared before the notify, so the woken upload thread finds no upload
		// running; enqueueData then returns false.
		this.chunkQueue = null;
		this.transferFile = null;
		this.readComplete = false;
		if (q != null) {
			synchronized (q) {
				q.notify();
			}
		}
		// the progress panel's screen (the file manager) is done with: back to the screen it was opened from
		if (progressDialog != null && current instanceof FileManagerScreen) {
			progressDialog = null;
			this.goBack();
		}
	}

	public final void onTransferStarted() {
		requestRepaint();
	}

	/**
	 * Uploads what proxy streams to recipient (null: the own avatar): file is the opened file or,
	 * for bytes (a picture, a voice note), data with file naming them. The progress panel is built
	 * on screen (its message over the bar); the upload thread takes the chunks as the proxy reads them.
	 */
	public final void startTransfer(Jsr75Proxy proxy, String recipient, FileEntry file, byte[] data, BaseScreen screen) {
		avatarUpload = recipient == null;
		this.recipient = recipient;
		this.transferFile = file;
		// With data the size is its length, otherwise file.size. file must not be null either way,
		// since its name labels the panel.
		this.transferSize = data != null ? data.length : file.size;
		// "t" plus the current milliseconds names this upload in every chunk and in its end.
		this.transferId = "t" + System.currentTimeMillis();
		this.chunksSent = 0;
		this.readComplete = false;
		// All state is set before the thread starts and before the proxy reads, so the first chunk
		// finds its queue.
		this.chunkQueue = new Vector();
		progressDialog = new BoxItem(screen, BaseScreen.getScreenWidth(), screen.getContentHeight(), ImageLoader.getDefaultFont(),
				new SegmentedBar(0, 0, 0, 0, 0, 0, screen, null, null, 8), false, file.name, AppState.getString((short) 148));
		this.transferTask = new FileTransferTask(this);
		this.transferTask.start();
		proxy.setController(getInstance());
		if (data != null) {
			proxy.requestStream(data);
		} else {
			proxy.requestStreamRestart();
		}
	}

	// the proxy has read all of it (ProxyListener.onStreamFinished): the upload thread ends it once the queue is sent
	public final void onReadComplete() {
		Vector q = this.chunkQueue;
		if (q != null) {
			// Set under the queue's lock with a notify, so a thread waiting on the queue under
			// that lock wakes and sees it.
			synchronized (q) {
				this.readComplete = true;
				q.notify();
			}
		}
	}

	// a chunk read from the file for the upload thread; false when no upload is running
	public final boolean enqueueData(String chunk) {
		// Read once, since endTransfer may clear the field meanwhile.
		Vector q = this.chunkQueue;
		if (q == null) {
			return false;
		}
		synchronized (q) {
			q.addElement(chunk);
			q.notify();
		}
		return true;
	}

	// the contact list's "Web browser" and "Help": the browser on its start page
	public final void openBrowser() {
		this.openBrowser("http://www." + AppData.getDomain() + "/", 0);
	}

	// ===== connection events from ServerConnectionController =====

	// a reply to one of the sign-in's queries (bind, session, roster) goes on with the sign-in; the networks of other services and profiles are taken here too
	public final boolean handleIq(IqStanza iq, int type) {
		// The order is the service list by its id, then profile replies, then the sign-in, then
		// the avatar cache. The first that takes the reply ends the search.
		if (hasQuery(iq, NS_DISCO_ITEMS) && "services".equals(iq.getAttribute("id"))) {
			// A failed reply passes null rather than an empty list.
			Vector items = type == 3 ? iq.getChild("query").getChildrenNamed("item") : null;
			Vector services = new Vector();
			for (int i = 0; items != null && i < items.size(); i++) {
				services.addElement(((XmlElement) items.elementAt(i)).getAttribute("node"));
			}
			ImageLoader.updateAvailableServices(type == 3 ? services : null);
			return true;
		}
		if (hasQuery(iq, NS_PROFILE)) {
			this.onProfile(iq, type);
			return true;
		}
		return AppState.onSignInReply(iq, type) || AvatarCache.getInstance().onReply(iq);
	}

	// 6: the contacts that contact suggests (roster item exchange): the checklist of AccountWizard 6 adds the checked ones
	public final void rosterAction(int action, RosterItem contact, RosterItem[] items) {
		this.setScreen(new AccountWizard(action, contact, items, null));
	}

	public final void resetPhonebookState() {
		throw new RuntimeException("unwritten");
	}

	// an invitation, whose room is joined already: kept for the contact list, and the room is among the chats with the invitation's line
	public final void showInvite(RoomInvite invite, Contact2 inviter) {
		AppState.getInvites().addElement(invite);
		ChatRoom room = new ChatRoom();
		// The room's name and jid are both set to what getNameFromJid gives for the invitation's
		// room.
		room.name = room.jid = Contact2.getNameFromJid(invite.roomJid);
		room.joined = true;
		AppState.addJoinedRoom(room);
		getChatScreen();
		ChatRoomManager.addItem(room);
		ChatRoomManager.addInvitationNotice(room, inviter.getDisplayName());
		RosterScreen.getInstance().refreshRoster();
	}

	// a message from the server itself (its sender has no '@'): its text in a dialog over the current screen
	public final void showServerNotice(MessageStanza message) {
		this.showError(AppState.getString((short) 225, message.getChildText("body")), false, false);
	}

	// a message to many: an entry of the inbox from its sender, noticed as a normal message is
	public final void showBroadcast(MessageStanza message) {
		String from = Contact2.toBareJid(message.getAttribute("from"));
		RosterItem sender = AppState.findRosterItem(from);
		String stamp = message.getDelayStamp();
		// Logged in the inbox (1). A delay stamp, when present, gives the entry's time.
		AppState.logMessage(1, new HistoryEntry(0, from, sender != null ? sender.getDisplayName() : Contact2.getNameFromJid(from), stamp == null ? null : AppData.formatStamp(parseStamp(stamp)), false), message.getChildText("body"));
		RosterScreen.getInstance().onIncomingMessage(2);
		this.playAlert(3);
	}

	// a chat message or chat state from contact: the typing line follows the state, the text goes into its chat, unread unless in front
	public final void showChatMessage(Contact2 contact, String body, String stamp, int chatState) {
		// -1 means the message carried no chat state.
		if (chatState != -1) {
			ChatRoomManager.showChatState(contact, chatState);
		}
		// A bare chat state with no body updates only the typing line.
		if (body != null && body.length() > 0) {
			ChatRoomManager.addEntry(contact, contact.getDisplayName(), body, stamp);
			// Unread unless the chat screen is shown with this contact in front.
			if (current != getChatScreen() || ChatRoomManager.getCurrentItem() != contact) {
				contact.setUnread(true);
			}
			// its chat row is built again in place, so that a paint before the list's rebuild still finds it
			if (contact.getBounds() != null) {
				RosterScreen.rosterList.refreshRow(contact);
			}
			RosterScreen.getInstance().refreshRoster();
		}
	}

	// a room's or group chat's message from an occupant
	public final void showRoomMessage(Object room, Contact2 contact, String body, String stamp) {
		if (body != null && body.length() > 0) {
			ChatRoomManager.addEntry(room, contact.getDisplayName(), body, stamp);
			// Unread unless the chat screen is shown with this room in front.
			if (current != getChatScreen() || ChatRoomManager.getCurrentItem() != room) {
				if (room instanceof ChatRoom) {
					((ChatRoom) room).unread = true;
				} else {
					((ContactGroup) room).unread = true;
				}
			}
			RosterScreen.getInstance().refreshRoster();
		}
	}

	// the room's own message (no occupant sent it)
	public static void showRoomNotice(Object room, String body) {
		ChatRoomManager.addLine(room, "GROUP", body);
	}

	// an incoming message (2 chat or room, 3 normal): its sound through ImageLoader's player unless muted, and the vibration if set
	public final void playAlert(int type) {
		// Vibrates 300 ms, and never in silent mode.
		if (AppState.getSettings().vibrate && !AppState.getSettings().silent) {
			getDisplay().vibrate(300);
		}
		if (!this.isSoundMuted()) {
			resources.playSoundWithVolume("message", 100);
		}
	}

	// the resources made at start (fonts, images, the alert sound's player)
	private static ImageLoader resources;

	// ===== sub-objects =====

	// the chat screen (chats and rooms)
	public static ChatRoomManager getChatScreen() {
		return ChatRoomManager.getInstance();
	}

	// the avatar cache
	public static AvatarCache getAvatarManager() {
		return AvatarCache.getInstance();
	}

	// RosterScreen's messenger (open a contact's chat, send to the current target): the canvas
	public static AppCanvas getMessenger() {
		return getInstance();
	}

	// the contact menu's View profile (1) for a contact at a conference service: its profile, asked as a contact's is
	public final void open(String jid, int type) {
		if (type != 1) {
			throw new RuntimeException("unwritten");
		}
		this.showContactInfo(jid, 4);
	}

	public final void send(int type, Object target, int flags) {
		throw new RuntimeException("unwritten");
	}

	public static ErrorLogger getStatusScreen() {
		if (statusScreen == null) {
			statusScreen = new ErrorLogger(false, false, false);
		}
		return statusScreen;
	}

	public static CommandTarget getTextTarget() {
		return textTarget;
	}

	// the last editor opened (showTextInput): it takes the text picked from a list
	private static CommandTarget textTarget;

	// the canvas: isActive() while a flick animation is running
	public static AppCanvas getInputState() {
		return getInstance();
	}

	// the connection's retry counter, reset between retry rounds: the ServerConnectionController's ReconnectionManager
	public static ReconnectionManager getNetController() {
		return AppState.getConnection().getReconnectionManager();
	}

	// the connection the controller sends on, as storeStanza picks it: HTTP polling in connection state 2, else the socket
	public static Object getActiveConnection() {
		if (connectionController == null) {
			return null;
		}
		// State 2 is HTTP polling, any other the socket. The result is null before bind.
		return connectionController.getConnectionState() == 2 ? boshConnection : socketConnection;
	}

	// the one that reloads the user's own profile: the canvas
	public static AppCanvas getProfileManager() {
		return getInstance();
	}

	// reload the profile of that jid after the server says it changed
	public final void refreshProfile(String jid) {
		IqStanza iq = buildQuery("get", "profileget", "query", NS_PROFILE);
		iq.setAttribute("to", jid);
		send(iq);
	}

	// the phone book as the server's sync sees it (PhonebookSync): the kept phone list's entries, with the ids (guid) the server gave them
	private static ContactEntry[] phonebook;

	public static ContactEntry[] getPhonebookEntries() {
		if (phonebook == null) {
			reloadPhonebook();
		}
		return phonebook;
	}

	// builds the entries again from the kept phone list (AppState.getPhoneEntries); the server gives them their ids again
	public static void reloadPhonebook() {
		EmptyItem[] items = AppState.getPhoneEntries();
		// Built anew on each call; the ids come from the server again.
		ContactEntry[] entries = new ContactEntry[items.length];
		for (int i = 0; i < items.length; i++) {
			entries[i] = new ContactEntry(items[i].prefix, items[i].name);
			entries[i].numbers = items[i].args;
			entries[i].numberAttributes = items[i].argOffsets;
		}
		phonebook = entries;
	}

	// ===== media settings =====

	// file extension of the alert sounds (descriptor "Sound-Format", e.g. amr, mid, wav); null: none shipped, the platform's alert sound plays
	public final String getSoundExtension() {
		String format = Launcher.getInstance() != null ? Launcher.getInstance().getAppProperty("Sound-Format") : null;
		// A blank value counts as none.
		return format == null || format.trim().length() == 0 ? null : format.trim();
	}

	// content type for Manager.createPlayer of those sounds
	public final String getSoundContentType() {
		String ext = this.getSoundExtension();
		if (ext == null) {
			return null;
		}
		if (ext.equals("mid")) {
			return "audio/midi";
		}
		if (ext.equals("wav")) {
			return "audio/x-wav";
		}
		if (ext.equals("mp3")) {
			return "audio/mpeg";
		}
		// Other extensions map to "audio/" plus the extension: "amr" gives "audio/amr".
		return "audio/" + ext;
	}

	// offline mode (silent) or sounds switched off in the settings
	public final boolean isSoundMuted() {
		Settings settings = AppState.getSettings();
		return settings.silent || !settings.playSound;
	}

	public final void setAudioCaptureType(String type) {
		this.audioCaptureType = type;
	}

	public final String getAudioCaptureType() {
		return this.audioCaptureType;
	}

	// the voice note being recorded (Jsr75Proxy): its start, and its length once stopped
	private long recordingStart;
	private long recordingDuration;

	public final void startRecordingTimer() {
		this.recordingStart = System.currentTimeMillis();
	}

	public final void stopRecordingTimer() {
		this.recordingDuration = System.currentTimeMillis() - this.recordingStart;
	}

	public final long getRecordingDuration() {
		return this.recordingDuration;
	}

	// ===== protocol: stream and connection =====

	public static String getStreamHeader() {
		// The stream is addressed to the chat domain.
		return "<?xml version='1.0'?><stream:stream to='" + AppState.getDomain()
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
	}

	public static void bind(ServerConnectionController controller, ErrorLogger socket, BoshConnection bosh) {
		connectionController = controller;
		socketConnection = socket;
		boshConnection = bosh;
	}

	// a stanza out on the connection in use, now
	public static void storeStanza(XmlElement stanza) {
		// Sent at once on the current connection, bypassing the controller's queue; bind must have
		// run first.
		if (connectionController.getConnectionState() == 2) {
			boshConnection.send(stanza);
		} else {
			socketConnection.enqueue(stanza);
		}
	}

	// SASL PLAIN (RFC 4616), or DIGEST-MD5 when the server's features offered it
	public static XmlElement buildAuth(String user, String password) {
		XmlElement auth = new XmlElement("auth");
		auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		// In digest mode no credentials go here; buildDigestResponse carries them.
		if (AppState.isDigestAuthEnabled()) {
			// the server offered DIGEST-MD5: its challenge comes next (buildDigestResponse)
			auth.setAttribute("mechanism", "DIGEST-MD5");
			return auth;
		}
		auth.setAttribute("mechanism", "PLAIN");
		try {
			// The PLAIN message is an empty authorization id, then the user and the password, each
			// after a NUL byte.
			auth.setText(ByteStrings.fromBytes(("\0" + user + "\0" + password).getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding if UTF-8 is unsupported.
			auth.setText(ByteStrings.fromBytes(("\0" + user + "\0" + password).getBytes()));
		}
		return auth;
	}

	/**
	 * SASL DIGEST-MD5 (RFC 2831): the answer to the server's challenge, with qop auth; the second
	 * challenge (the server's rspauth, no nonce) gets an empty response.
	 */
	public static XmlElement buildDigestResponse(String challenge, String user, String password) {
		XmlElement response = new XmlElement("response");
		response.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		try {
			String text = new String(Base64.decode(challenge == null ? "" : challenge.trim()), "UTF-8");
			String nonce = getDigestValue(text, "nonce");
			// No nonce means the server's second challenge (rspauth); the empty response completes
			// the exchange.
			if (nonce == null) {
				return response;
			}
			String realm = getDigestValue(text, "realm");
			// Without a realm in the challenge, the chat domain is used.
			if (realm == null) {
				realm = AppState.getDomain();
			}
			byte[] random = new byte[8];
			new Random().nextBytes(random);
			// 8 random bytes give a 16-digit hex cnonce.
			String cnonce = Hex.toHexString(random);
			String uri = "xmpp/" + AppState.getDomain();
			// A1 starts with the raw 16-byte MD5 of user:realm:password, not its hex text, hence
			// the byte arrays joined by hand.
			byte[] secret = md5((user + ":" + realm + ":" + password).getBytes("UTF-8"));
			byte[] rest = (":" + nonce + ":" + cnonce).getBytes("UTF-8");
			byte[] a1 = new byte[secret.length + rest.length];
			System.arraycopy(secret, 0, a1, 0, secret.length);
			System.arraycopy(rest, 0, a1, secret.length, rest.length);
			String ha1 = Hex.toHexString(md5(a1));
			// For qop auth, A2 is "AUTHENTICATE:" followed by the digest-uri.
			String ha2 = Hex.toHexString(md5(("AUTHENTICATE:" + uri).getBytes("UTF-8")));
			// The response is the hex MD5 of HA1:nonce:nc:cnonce:qop:HA2. nc is always 00000001,
			// since each nonce is answered once.
			String digest = Hex.toHexString(md5((ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2).getBytes("UTF-8")));
			String answer = "username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",cnonce=\"" + cnonce
					+ "\",nc=00000001,qop=auth,digest-uri=\"" + uri + "\",response=" + digest + ",charset=utf-8";
			response.setText(ByteStrings.fromBytes(answer.getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			// Without UTF-8 support the error is logged and the empty response goes out.
			ErrorLogger.log(e, "AppCanvas.buildDigestResponse()");
		}
		return response;
	}

	private static byte[] md5(byte[] data) {
		MD5Digest md5 = new MD5Digest();
		md5.update(data, 0, data.length);
		byte[] out = new byte[md5.getDigestSize()];
		md5.doFinal(out, 0);
		return out;
	}

	// the value of key in a challenge's list key=value,key="value",...
	private static String getDigestValue(String text, String key) {
		int pos = 0;
		while (pos < text.length()) {
			int eq = text.indexOf('=', pos);
			if (eq == -1) {
				return null;
			}
			// The name is trimmed, so spaces after the commas are allowed.
			String name = text.substring(pos, eq).trim();
			int end;
			String value;
			// A quoted value runs to the next quote and may contain commas: in realm="a,b",nonce=x
			// the nonce is "x".
			if (eq + 1 < text.length() && text.charAt(eq + 1) == '"') {
				end = text.indexOf('"', eq + 2);
				if (end == -1) {
					// An unterminated quote ends the search with null.
					return null;
				}
				value = text.substring(eq + 2, end);
				end = text.indexOf(',', end);
			} else {
				// An unquoted value runs to the next comma and is trimmed.
				end = text.indexOf(',', eq);
				value = text.substring(eq + 1, end == -1 ? text.length() : end).trim();
			}
			if (name.equals(key)) {
				return value;
			}
			// When no comma is left, the search ends.
			pos = end == -1 ? text.length() : end + 1;
		}
		return null;
	}

	// a sign-in query: <iq type='' id=''><name xmlns=''>...</name></iq>
	public static IqStanza buildQuery(String type, String id, String name, String namespace) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", type);
		iq.setAttribute("id", id);
		XmlElement query = new XmlElement(name);
		query.setAttribute("xmlns", namespace);
		iq.addChild(query);
		return iq;
	}

	// the own presence with the status chosen (AppState.getStatus(): 0 online, 2 away, 4 busy, 5 invisible)
	public static XmlElement buildPresence(String jid) {
		ScreenEvent presence = new ScreenEvent();
		int status = AppState.getStatus();
		// Status 5 sends type "invisible", and 2 and 4 a show of "away" and "dnd". Other statuses
		// send neither.
		if (status == 5) {
			presence.setAttribute("type", "invisible");
		} else if (status == 2 || status == 4) {
			addText(presence, "show", status == 2 ? "away" : "dnd");
		}
		// An empty status text sends no status element.
		if (AppState.getStatusText().length() > 0) {
			addText(presence, "status", AppState.getStatusText());
		}
		// the features of this client (caps ext), by which the contacts offer it group chats
		XmlElement caps = new XmlElement("c");
		caps.setAttribute("xmlns", "http://jabber.org/protocol/caps");
		String[] features = ServerConnectionController.supportedFeatures;
		// The first three entries of supportedFeatures are joined with spaces, so the array needs
		// at least three.
		caps.setAttribute("ext", features[0] + " " + features[1] + " " + features[2]);
		presence.addChild(caps);
		return presence;
	}

	public static boolean isStreamFeatures(XmlElement stanza) {
		return "stream:features".equals(stanza.name);
	}

	public static String[] getMechanisms(XmlElement stanza) {
		XmlElement mechanisms = stanza.getChild("mechanisms");
		Vector list = mechanisms != null ? mechanisms.getChildrenNamed("mechanism") : null;
		if (list == null) {
			return null;
		}
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((XmlElement) list.elementAt(i)).getText();
		}
		return names;
	}

	public static boolean isSessionEstablished(XmlElement stanza) {
		return "success".equals(stanza.name);
	}

	// the server's ping (XEP-0199): <iq type='get'><ping xmlns='urn:xmpp:ping'/></iq>
	public static boolean isPing(XmlElement stanza) {
		XmlElement ping = stanza.getChild("ping");
		// The type must be "get" and the ping child must be in that namespace.
		return "get".equals(stanza.getAttribute("type")) && ping != null && "urn:xmpp:ping".equals(ping.getAttribute("xmlns"));
	}

	public static XmlElement buildPong(XmlElement ping) {
		// The reply goes back to the ping's sender under its id.
		return buildReply(ping.getAttribute("from"), ping.getAttribute("id"));
	}

	// ===== protocol: iq =====

	// a reply (result or error) to a query of ours: handleIq sees it first
	public static boolean isUiQuery(IqStanza iq) {
		// 3 and 4 are the reply types.
		return iq.getIqType() == 3 || iq.getIqType() == 4;
	}

	public static boolean isVersionRequest(IqStanza iq) {
		return iq.getIqType() == 1 && hasQuery(iq, "jabber:iq:version");
	}

	public static void replyVersion(String to, String id) {
		IqStanza reply = buildReply(to, id);
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "jabber:iq:version");
		addText(query, "name", Launcher.getBrand());
		addText(query, "version", Launcher.getVersion());
		addText(query, "os", System.getProperty("microedition.platform"));
		reply.addChild(query);
		send(reply);
	}

	public static boolean isTimeRequest(IqStanza iq) {
		return iq.getIqType() == 1 && hasQuery(iq, "jabber:iq:time");
	}

	public static void replyTime(String to, String id) {
		IqStanza reply = buildReply(to, id);
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "jabber:iq:time");
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		utc.setTime(new Date());
		// Calendar months are 0-based, hence the +1. Every part is padded to two digits, giving
		// the form parseStamp reads.
		addText(query, "utc", utc.get(Calendar.YEAR) + two(utc.get(Calendar.MONTH) + 1) + two(utc.get(Calendar.DAY_OF_MONTH))
				+ "T" + two(utc.get(Calendar.HOUR_OF_DAY)) + ":" + two(utc.get(Calendar.MINUTE)) + ":"
				+ two(utc.get(Calendar.SECOND)));
		// tz is the id of the device's zone.
		addText(query, "tz", TimeZone.getDefault().getID());
		reply.addChild(query);
		send(reply);
	}

	// a delay stamp (jabber:x:delay, CCYYMMDDThh:mm:ss in UTC, the form replyTime writes) as a time
	public static long parseStamp(String stamp) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Fixed offsets: year 0-3, month 4-5, day 6-7, 'T' at 8, hour 9-10, minute 12-13, second
		// 15-16. A shorter stamp throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		utc.set(Calendar.YEAR, Integer.parseInt(stamp.substring(0, 4)));
		// Calendar months are 0-based.
		utc.set(Calendar.MONTH, Integer.parseInt(stamp.substring(4, 6)) - 1);
		utc.set(Calendar.DAY_OF_MONTH, Integer.parseInt(stamp.substring(6, 8)));
		utc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stamp.substring(9, 11)));
		utc.set(Calendar.MINUTE, Integer.parseInt(stamp.substring(12, 14)));
		utc.set(Calendar.SECOND, Integer.parseInt(stamp.substring(15, 17)));
		return utc.getTime().getTime();
	}

	public static boolean isRosterQuery(IqStanza iq) {
		return hasQuery(iq, "jabber:iq:roster");
	}

	public static RosterItem[] parseRosterItems(IqStanza iq) {
		XmlElement query = iq.getChild("query");
		Vector items = query != null ? query.getChildrenNamed("item") : null;
		if (items == null) {
			// No query or no items gives an empty array, not null.
			return new RosterItem[0];
		}
		RosterItem[] result = new RosterItem[items.size()];
		for (int i = 0; i < result.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			Vector groupElements = item.getChildrenNamed("group");
			String[] groups = null;
			// An item without groups gets null, not an empty array.
			if (groupElements != null) {
				groups = new String[groupElements.size()];
				for (int g = 0; g < groups.length; g++) {
					groups[g] = ((XmlElement) groupElements.elementAt(g)).getText();
				}
			}
			result[i] = new RosterItem(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("subscription"),
					item.getAttribute("ask"), groups, null);
			if ("remove".equals(item.getAttribute("subscription"))) {
				result[i].status = -1; // a push that removes the item (AppState.setRosterItems)
			}
		}
		return result;
	}

	public static XmlElement buildIqResult(String id) {
		IqStanza result = new IqStanza();
		result.setAttribute("type", "result");
		result.setAttribute("id", id);
		return result;
	}

	// roster items that a service pushes in an iq set (XEP-0144: <x xmlns='http://jabber.org/protocol/rosterx'><item action='' jid='' name=''><group/></item></x>)
	public static boolean isRosterPush(IqStanza iq) {
		XmlElement x = iq.getChild("x");
		return x != null && "http://jabber.org/protocol/rosterx".equals(x.getAttribute("xmlns"));
	}

	public static Vector getRosterPushItems(IqStanza iq) {
		return iq.getChild("x").getChildrenNamed("item");
	}

	// the exchanged items with that action ("add" when an item names none) as roster items; null when there are none
	public static RosterItem[] filterRosterItems(Vector items, String action) {
		Vector found = new Vector();
		for (int i = 0; i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String itemAction = item.getAttribute("action");
			// An item without an action counts as "add".
			if (action.equals(itemAction == null ? "add" : itemAction)) {
				Vector groupElements = item.getChildrenNamed("group");
				String[] groups = groupElements == null ? null : new String[groupElements.size()];
				for (int g = 0; groups != null && g < groups.length; g++) {
					groups[g] = ((XmlElement) groupElements.elementAt(g)).getText();
				}
				found.addElement(new RosterItem(item.getAttribute("jid"), item.getAttribute("name"), groups));
			}
		}
		if (found.size() == 0) {
			// None found gives null, not an empty array.
			return null;
		}
		RosterItem[] result = new RosterItem[found.size()];
		found.copyInto(result);
		return result;
	}

	public static boolean isSearchResult(IqStanza iq) {
		return hasQuery(iq, "jabber:iq:search");
	}

	public static void handleSearchResult(IqStanza iq, int type) {
		throw new RuntimeException("unwritten");
	}

	// a result carrying <pb><e l='local id' g='guid'/></pb>
	public static boolean isPhonebookSync(IqStanza iq) {
		return iq.getChild("pb") != null;
	}

	// a result carrying <phonebookroster><contact guid=''><entry><jid/></entry></contact></phonebookroster>
	public static boolean isPhonebookRoster(IqStanza iq) {
		return iq.getChild("phonebookroster") != null;
	}

	public static boolean isSuccess(XmlElement stanza) {
		return "result".equals(stanza.getAttribute("type"));
	}

	public static boolean isError(XmlElement stanza) {
		return "error".equals(stanza.getAttribute("type"));
	}

	public static int getErrorCode(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");
		String code = error != null ? error.getAttribute("code") : null;
		// -1 when there is no code or it is not a number.
		if (code == null) {
			return -1;
		}
		try {
			return Integer.parseInt(code.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// the error's type, numbered as getErrorCategory numbers it (3 modify)
	public static int getErrorType(XmlElement stanza) {
		return getErrorCategory(stanza);
	}

	// the error's type: 1 cancel, 2 continue, 3 modify, 4 auth, 5 wait; 0 none
	public static int getErrorCategory(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");
		String[] types = {"cancel", "continue", "modify", "auth", "wait"};
		// Numbered by position in the list plus one: "cancel" is 1, "wait" is 5.
		for (int i = 0; error != null && i < types.length; i++) {
			if (types[i].equals(error.getAttribute("type"))) {
				return i + 1;
			}
		}
		return 0;
	}

	// the error's condition: 1 bad-request, 2 conflict, 3 forbidden, 4 item-not-found, 5 not-acceptable, 6 not-allowed,
	// 7 not-authorized, 8 recipient-unavailable, 9 remote-server-not-found, 10 service-unavailable; 0 none or another
	public static int getErrorCondition(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");
		String[] conditions = {"bad-request", "conflict", "forbidden", "item-not-found", "not-acceptable", "not-allowed",
				"not-authorized", "recipient-unavailable", "remote-server-not-found", "service-unavailable"};
		for (int i = 0; error != null && i < conditions.length; i++) {
			// The first condition found in the list's order wins.
			if (error.getChild(conditions[i]) != null) {
				return i + 1;
			}
		}
		return 0;
	}

	public static String getErrorText(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");
		if (error == null) {
			return null;
		}
		XmlElement text = error.getChild("text");
		// A <text> child is preferred over the error's own text.
		if (text != null) {
			return text.getText();
		}
		return error.getText();
	}

	// a refused sign-in: SASL <failure/>, or an error of type auth
	public static boolean isAuthError(XmlElement stanza) {
		XmlElement error = stanza.getChild("error");
		return "failure".equals(stanza.name) || error != null && "auth".equals(error.getAttribute("type"));
	}

	// ===== protocol: messages =====

	// a nickname change (<nick/>, XEP-0172) with no text to show
	public static boolean isNicknameUpdate(MessageStanza message) {
		// A nick that comes with a body is handled as a normal message.
		return message.getChild("nick") != null && message.getChild("body") == null;
	}

	// the nick's text; null when it has none
	public static String getNickname(MessageStanza message) {
		return message.getChild("nick").getText();
	}

	// the own profile changed: a vCard update mark
	public static boolean isProfileUpdate(MessageStanza message) {
		XmlElement x = message.getChild("x");
		return x != null && "vcard-temp:x:update".equals(x.getAttribute("xmlns"));
	}

	// roster items sent in a message (XEP-0144)
	public static boolean isRosterPushMessage(MessageStanza message) {
		XmlElement x = message.getChild("x");
		return x != null && "http://jabber.org/protocol/rosterx".equals(x.getAttribute("xmlns"));
	}

	// the <item/>s of the message's roster item exchange
	public static Vector getRosterItems(MessageStanza message) {
		return message.getChild("x").getChildrenNamed("item");
	}

	// a room invitation: <x xmlns='http://jabber.org/protocol/muc#user'><invite from=''/></x>
	public static boolean isGroupChatInvite(MessageStanza message) {
		return getMucInvite(message) != null;
	}

	public static String getInviterJid(MessageStanza message) {
		XmlElement invite = getMucInvite(message);
		return invite != null ? invite.getAttribute("from") : null;
	}

	// the room a room message or invitation comes from: the bare jid of its sender
	public static String getRoomJid(MessageStanza message) {
		String from = message.getAttribute("from");
		if (from == null) {
			return null;
		}
		int slash = from.indexOf('/');
		// Drops the resource: "room@service/nick" gives "room@service".
		return slash != -1 ? from.substring(0, slash) : from;
	}

	// a notice from the server itself (its sender has no user part)
	public static boolean isServerNotice(MessageStanza message) {
		String from = message.getAttribute("from");
		// Also requires a message type other than 5.
		return from != null && from.indexOf('@') == -1 && message.getMessageType() != 5;
	}

	// one message to many (extended addressing, XEP-0033)
	public static boolean isBroadcast(MessageStanza message) {
		return message.getChild("addresses") != null;
	}

	// headlines are not shown
	public static boolean isIgnored(MessageStanza message) {
		return message.getMessageType() == 4;
	}

	// an error from the server itself (its sender has no user part), not one bounced from a contact
	public static boolean isNoticeError(MessageStanza message) {
		// Anything not from a contact counts, including a message with no sender.
		return !isChatStanza(message);
	}

	// the peer's delivery mark for message id: <received/> back under the same id
	public static void acknowledge(Contact2 contact, String id) {
		// the settings' Privacy may turn them off
		if (!AppState.getSettings().sendReceipts) {
			return;
		}
		// Goes to the full jid, so the resource that sent the message gets the receipt.
		MessageStanza receipt = new MessageStanza(contact.getFullJid());
		receipt.setAttribute("id", id);
		receipt.addChild(new XmlElement("received"));
		send(receipt);
	}

	// the stanza's body text; null when it has none
	public static String getMessageBody(XmlElement message) {
		XmlElement body = message.getChild("body");
		return body != null ? body.getText() : null;
	}

	public static String getChatBody(XmlElement message) {
		return getMessageBody(message);
	}

	public static boolean isErrorStanza(XmlElement message) {
		return isError(message);
	}

	// from a contact (its sender has a user part), unlike a server notice
	public static boolean isChatStanza(XmlElement message) {
		String from = message.getAttribute("from");
		return from != null && from.indexOf('@') != -1;
	}

	public static boolean isPresenceStanza(XmlElement message) {
		return message instanceof ScreenEvent;
	}

	public static Vector getMessageItems(XmlElement message) {
		throw new RuntimeException("unwritten");
	}

	public static String getStatusText(XmlElement message) {
		throw new RuntimeException("unwritten");
	}

	// ===== protocol: sending =====

	public static void sendRequest(int type, String jid, String status, int priority) {
		// presence subscriptions (RFC 6121 3): 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed
		ScreenEvent presence = new ScreenEvent();
		// Subscriptions go to the bare jid.
		presence.setAttribute("to", Contact2.toBareJid(jid));
		// Any type other than 5, 6 or 7 gives "unsubscribed".
		presence.setAttribute("type", type == 5 ? "subscribe" : type == 6 ? "unsubscribe" : type == 7 ? "subscribed" : "unsubscribed");
		if (type == 7 || type == 8) {
			// Answering (7 or 8) drops the pending request locally before sending.
			AppState.removeRequest(jid);
		}
		send(presence);
	}

	public static void updateRosterItem(String jid, String name, int action, String[] groups) {
		// one roster item to the server (RFC 6121 2.3/2.5): 0 added or changed with that name and groups, 4 removed
		IqStanza iq = buildQuery("set", "roster" + System.currentTimeMillis(), "query", "jabber:iq:roster");
		XmlElement item = new XmlElement("item");
		item.setAttribute("jid", Contact2.toBareJid(jid));
		// A removal carries no name and no groups.
		if (action == 4) {
			item.setAttribute("subscription", "remove");
		} else if (name != null) {
			item.setAttribute("name", name);
		}
		for (int i = 0; action != 4 && groups != null && i < groups.length; i++) {
			// Null entries in groups are skipped.
			if (groups[i] != null) {
				addText(item, "group", groups[i]);
			}
		}
		iq.getChild("query").addChild(item);
		send(iq);
	}

	// a chat state (11 active, 12 composing, 13 paused, 14 inactive, 15 gone) to the contact, with a body if one is given
	public static void sendChatState(Contact2 contact, String body, int chatState, boolean flag) {
		sendTo(contact, body, chatState, flag, null);
	}

	// a chat message (text may be null: a bare chat state) with its chat state and id
	public static void sendTo(Contact2 contact, String text, int chatState, boolean flag, String id) {
		if (flag) {
			throw new RuntimeException("unwritten");
		}
		MessageStanza message = new MessageStanza(contact.getFullJid(), text);
		message.setType(2);
		if (id != null) {
			message.setAttribute("id", id);
		}
		// Only 11 to 15 add a chat state, CHAT_STATES[chatState - 11]: 12 gives "composing".
		if (chatState >= 11 && chatState <= 15) {
			XmlElement state = new XmlElement(CHAT_STATES[chatState - 11]);
			state.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
			message.addChild(state);
		}
		send(message);
	}

	public static void sendMessage(String to, String text) {
		MessageStanza message = new MessageStanza(to, text);
		// Addresses containing "@conference." go as type 3, others as type 2.
		message.setType(to != null && to.indexOf("@conference.") != -1 ? 3 : 2);
		send(message);
	}

	// a message to all of a group (the one-shot message): the text to each recipient as a chat message of its own
	public static void sendToAll(String[] recipients, String text) {
		for (int i = 0; i < recipients.length; i++) {
			// Each recipient gets a message of their own, not one addressed to many.
			sendMessage(recipients[i], text);
		}
	}

	public static void updateContacts(String[] jids, String[] nicks, String[][] groups) {
		for (int i = 0; i < jids.length; i++) {
			// The three arrays are read together by index, so nicks and groups need at least as
			// many entries as jids.
			updateRosterItem(jids[i], nicks[i], 0, groups[i]);
		}
	}

	// the contacts chosen in a group chat's invite list (AccountWizard 11) are invited to it
	public static void setGroupMembers(String group, String[] names) {
		AppController.inviteToGroupChat(((ContactGroup) ChatRoomManager.findByName(group)).jid, names);
	}

	// the phone book's contacts checked to add (AccountWizard 20): each on the roster by its phone-book name, and asked to share presence
	public static void addPhoneContacts(Vector checked) {
		for (int i = 0; i < checked.size(); i++) {
			Contact2 contact = (Contact2) checked.elementAt(i);
			updateRosterItem(contact.getJid(), contact.getDisplayName(), 0, null);
			// Each contact goes onto the roster first, then is asked to subscribe (5).
			sendRequest(5, contact.getJid(), "0", 0);
		}
	}

	// the contacts linked with target as one person's accounts: metacontacts (XEP-0209) in the server's private storage
	// (XEP-0049), tagged with target's jid, target first; the stored set is replaced by it
	public static void linkAccounts(RosterItem[] accounts, RosterItem target) {
		IqStanza iq = buildQuery("set", "link", "query", "jabber:iq:private");
		XmlElement storage = new XmlElement("storage");
		storage.setAttribute("xmlns", "storage:metacontacts");
		// Starting at -1 puts target first: target gets order 1, accounts[0] order 2, and so on.
		for (int i = -1; i < accounts.length; i++) {
			XmlElement meta = new XmlElement("meta");
			meta.setAttribute("jid", (i == -1 ? target : accounts[i]).jid);
			// Every entry shares target's jid as its tag.
			meta.setAttribute("tag", target.jid);
			meta.setAttribute("order", String.valueOf(i + 2));
			storage.addChild(meta);
		}
		iq.getChild("query").addChild(storage);
		send(iq);
	}

	// a message forwarded (the message screen's Forward): its text to the contact
	public static void forwardMessage(String jid, String label) {
		sendMessage(jid, label);
	}

	public static void leaveChatRoom(String jid) {
		leaveRoom(jid);
	}

	// ===== protocol: rooms =====

	// joins the public room of that name with the user's name as nick
	public static void joinRoom(String roomName) {
		// The account's user name is the nick, and past messages are asked for.
		joinRoom(getRoomJidFor(roomName), AppState.getAccount().username, true, null);
	}

	public static void joinRoom(String roomJid, String nick, boolean history, String password) {
		ScreenEvent presence = new ScreenEvent();
		// getRoomJidFor leaves a jid containing '@' as it is, so a room name and a full room jid
		// both work.
		presence.setAttribute("to", getRoomJidFor(roomJid) + "/" + nick);
		XmlElement x = new XmlElement("x");
		x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
		if (password != null) {
			addText(x, "password", password);
		}
		if (!history) {
			XmlElement limit = new XmlElement("history");
			// maxstanzas 0 asks the room for no past messages.
			limit.setAttribute("maxstanzas", "0");
			x.addChild(limit);
		}
		presence.addChild(x);
		send(presence);
	}

	public static void leaveRoom(String roomName) {
		ScreenEvent presence = new ScreenEvent();
		presence.setAttribute("to", getRoomJidFor(roomName) + "/" + AppState.getAccount().username);
		presence.setAttribute("type", "unavailable");
		send(presence);
	}

	// a room is created by joining it; the server's reply tells whether it is new
	public static void createRoom(String name, String password) {
		// Joining with the password given; a room that does not exist yet is made by this join.
		joinRoom(getRoomJidFor(name), AppState.getAccount().username, true, password);
	}

	// destroys the room (owner only)
	public static void dropRoom(String name) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", getRoomJidFor(name));
		iq.setAttribute("id", "drop" + System.currentTimeMillis());
		XmlElement query = new XmlElement("query");
		query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
		// An empty destroy element, with no reason and no other room named.
		query.addChild(new XmlElement("destroy"));
		iq.addChild(query);
		send(iq);
	}

	// ===== protocol: account services =====

	/**
	 * The phone number and country on the server: get reads them, set keeps the ones given (an
	 * empty number clears it); code is the confirmation code of an SMS, when there is one.
	 */
	public static void sendPhoneRequest(String type, String number, String code, String country) {
		IqStanza iq = buildQuery(type, "phone", "query", NS_PHONE);
		// Each null part is left out.
		if (number != null) {
			addText(iq.getChild("query"), "number", number);
		}
		if (code != null) {
			addText(iq.getChild("query"), "code", code);
		}
		if (country != null) {
			addText(iq.getChild("query"), "country", country);
		}
		send(iq);
	}

	public static void requestEmail() {
		send(buildQuery("get", "email", "query", NS_EMAIL));
	}

	public static void sendEmail(String email) {
		IqStanza iq = buildQuery("set", "email", "query", NS_EMAIL);
		addText(iq.getChild("query"), "email", email);
		send(iq);
	}

	// the phone number with its country code
	public static void sendPhoneNumber(String country, String number) {
		sendPhoneRequest("set", number, null, country);
	}

	// the countries to choose from (ALL, or the first letters of their names)
	public static void requestCountries(String filter) {
		IqStanza iq = buildQuery("get", "countries", "query", NS_COUNTRIES);
		iq.getChild("query").setAttribute("filter", filter);
		send(iq);
	}

	// an account of another network: registration (XEP-0077) with that network's gateway, <network>.<domain>
	public static void requestAccountStatus(String account) {
		// The gateway is the network name under the chat domain: "net" gives "net." followed by
		// the domain.
		send(buildRegistration("get", account + "." + AppState.getDomain()));
	}

	public static void addAccount(String account, String user, String password) {
		IqStanza iq = buildRegistration("set", account + "." + AppState.getDomain());
		addText(iq.getChild("query"), "username", user);
		addText(iq.getChild("query"), "password", password);
		send(iq);
	}

	// account: the gateway's jid
	public static void removeAccount(String account) {
		// Here account is already the gateway's jid, unlike in the two methods above.
		IqStanza iq = buildRegistration("set", account);
		iq.getChild("query").addChild(new XmlElement("remove"));
		send(iq);
	}

	private static IqStanza buildRegistration(String type, String gateway) {
		IqStanza iq = buildQuery(type, "register", "query", "jabber:iq:register");
		iq.setAttribute("to", gateway);
		return iq;
	}

	public static boolean isCountryList(XmlElement result) {
		return hasQuery(result, NS_COUNTRIES);
	}

	// the countries' names as labels and their codes as values
	public static void parseCountries(XmlElement result, Vector labels, Vector values, String filter) {
		Vector countries = result.getChild("query").getChildrenNamed("country");
		// labels and values grow together, so their indexes match.
		for (int i = 0; countries != null && i < countries.size(); i++) {
			XmlElement country = (XmlElement) countries.elementAt(i);
			labels.addElement(country.getText());
			values.addElement(country.getAttribute("code"));
		}
	}

	public static boolean isAccountStatusResponse(XmlElement result) {
		return hasQuery(result, "jabber:iq:register");
	}

	public static boolean isAccountRegistered(XmlElement result) {
		return result.getChild("query").getChild("registered") != null;
	}

	// the text of a field of the reply's query; null when it has none
	public static String getField(XmlElement result, String name) {
		XmlElement field = result.getChild("query").getChild(name);
		return field != null ? field.getText() : null;
	}

	// the e-mail read (the query carries the address) or saved (an empty query)
	public static boolean isEmailResponse(XmlElement result) {
		// A read and a save are told apart only by whether the query holds an email child.
		return hasQuery(result, NS_EMAIL) && result.getChild("query").getChild("email") != null;
	}

	public static boolean isEmailSaved(XmlElement result) {
		return hasQuery(result, NS_EMAIL) && result.getChild("query").getChild("email") == null;
	}

	public static String getEmail(XmlElement result) {
		return getField(result, "email");
	}

	public static boolean needsErrorHandler(XmlElement result) {
		throw new RuntimeException("unwritten");
	}

	public static void handleOtherResponse(XmlElement result) {
		throw new RuntimeException("unwritten");
	}

	// the items (roster items or live contacts) online, when asked, and announcing every feature given; every caller passes flag true
	public static Vector filterByFeatures(Vector items, boolean online, String[] features, boolean flag) {
		if (!flag) {
			throw new RuntimeException("unwritten");
		}
		Vector found = new Vector();
		for (int i = 0; items != null && i < items.size(); i++) {
			Object item = items.elementAt(i);
			// A RosterItem is judged by its live session; one without a session never matches.
			Contact2 contact = item instanceof RosterItem ? ((RosterItem) item).session : (Contact2) item;
			boolean match = contact != null && (!online || contact.isOnline());
			// Every feature given must be announced. With null features only the online check
			// applies.
			for (int k = 0; match && features != null && k < features.length; k++) {
				match = contact.hasFeature(features[k]);
			}
			if (match) {
				found.addElement(item);
			}
		}
		return found;
	}

	// the text copied from the chat's selected link (dialog 92, a HitBox's text): as it stands in the message body; the
	// sender and time are in the header line of their own, so nothing of the log's layout is in it
	public static String extractText(String line) {
		return line;
	}

	// a byte count for people: "512 B", "12 KB", "3 MB"
	public static String formatSize(int bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			// Rounded to the nearest KB: 1535 bytes give 1 KB and 1536 give 2 KB; 1048575 bytes
			// still give 1024 KB.
			return (bytes + 512) / 1024 + " KB";
		}
		// Rounded to the nearest MB the same way.
		return (bytes + 512 * 1024) / (1024 * 1024) + " MB";
	}

	// ===== more screen openers =====
	// LoginScreen in the given mode with an error: focus 0 shows it under the user name, 1 under the captcha
	public final void openScreen(int mode, String message, short focus) {
		// The error text and its place are set before the screen opens.
		LoginScreen.setErrorText(message);
		LoginScreen.setErrorType(focus);
		this.openScreen(mode);
	}

	// the contact list's own menu's Sign out (logoutRequested set) signs out; otherwise the contact menu's Send file: the
	// phone's files from their roots, for the contact chosen in the contact list
	public final void showHome() {
		if (logoutRequested) {
			// The request is used once and cleared.
			logoutRequested = false;
			this.signOut();
			return;
		}
		this.setScreen(new FileManagerScreen(null, RosterScreen.getInstance().getSelectedContacts()));
	}

	// closes the stream and returns to the welcome screen
	public final void signOut() {
		AppState.logout();
		// The popup is dropped without telling its listener.
		this.popup = null;
		this.openScreen(8);
	}

	// a group chat's conversation in front
	public final void showGroup(ContactGroup group) {
		this.openChat(group);
	}

	// the group list's "Contact all": the contacts to choose for a message to all (7) or a group chat (8) (AccountWizard)
	public final void showContactPicker(int type, int mode) {
		this.setScreen(new AccountWizard(type, mode));
	}

	// the update check found a newer version: a Yes/Cancel dialog (9) names it; Yes opens its page
	public final void offerUpdate(String version, final String url) {
		this.showMessage(9, version, AppState.getString((short) 798, version), new DialogListener() {
			public void onDialogConfirmed(int id) {
				try {
					// platformRequest can throw; the failure is logged and the check ends anyway.
					// Every way of closing the dialog ends the check.
					Launcher.getInstance().platformRequest(url);
				} catch (Exception e) {
					ErrorLogger.log(e, "AppCanvas.offerUpdate()");
				}
				InitialScreen.leaveUpdateCheck();
			}

			public void onDialogDismissed(int id) {
				InitialScreen.leaveUpdateCheck();
			}

			public void onDialogCancelled(int id) {
				InitialScreen.leaveUpdateCheck();
			}
		});
	}

	// the update check found no newer version: an OK dialog (4)
	public final void notifyUpToDate() {
		this.showMessage(4, Launcher.getVersion(), AppState.getString((short) 799, Launcher.getVersion()), updateAnswered);
	}

	// the OK dialogs of the update check's answers: closed, the help hint's check leads back
	private static final DialogListener updateAnswered = new DialogListener() {
		public void onDialogConfirmed(int id) {
			InitialScreen.leaveUpdateCheck();
		}

		public void onDialogDismissed(int id) {
			InitialScreen.leaveUpdateCheck();
		}

		public void onDialogCancelled(int id) {
			InitialScreen.leaveUpdateCheck();
		}
	};

	// user names, and the new account's password: letters, digits, '.', '_' and '-'
	public static boolean isValidUsername(String name) {
		if (isEmptyString(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// ASCII letters only; accented letters fail.
			if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && "._-".indexOf(c) == -1) {
				return false;
			}
		}
		return true;
	}

	// ===== HTTP replies (update check, session) =====
	// 14: the update check had no answer it could read (not 200): an OK dialog (4) says so
	public final void onStatus(int status) {
		if (status == 14) {
			this.showMessage(4, AppState.getString((short) 317), AppState.getString((short) 369), updateAnswered);
			return;
		}
		throw new RuntimeException("unwritten");
	}

	public final void onProgress(int progress) {
		throw new RuntimeException("unwritten");
	}

	public final void onRosterUpdate(Vector status) {
		throw new RuntimeException("unwritten");
	}

	// a splash ad's answer (ErrorLogger.requestTextAd/requestImageAd): its text on the splash's text line
	public final void onSession(ErrorLogger session) {
		// Null or the placeholder "-ad unavailable-" leaves the splash text as it is.
		if (session.httpMethod != null && !session.httpMethod.equals("-ad unavailable-")) {
			AppState.statusText = session.httpMethod;
			requestRepaint();
		}
	}

	public final void onData(byte[] data) {
		throw new RuntimeException("unwritten");
	}

	public final void onAvatar(Image avatar) {
		throw new RuntimeException("unwritten");
	}

	// XML/HTML character references: &amp; &lt; &gt; &quot; &apos; and &#N; / &#xN;
	public static String decodeEntities(String text) {
		// Text without '&' comes back as the same object.
		if (text == null || text.indexOf('&') == -1) {
			return text;
		}
		StringBuffer out = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			// A '&' with no later ';' stays as it is.
			if (end == -1) {
				out.append(c);
				i++;
				continue;
			}
			// The scan goes on after the ';', so "&amp;lt;" gives "&lt;", not "<".
			String name = text.substring(i + 1, end);
			String value = null;
			if (name.equals("amp")) {
				value = "&";
			} else if (name.equals("lt")) {
				value = "<";
			} else if (name.equals("gt")) {
				value = ">";
			} else if (name.equals("quot")) {
				value = "\"";
			} else if (name.equals("apos")) {
				value = "'";
			} else if (name.startsWith("#")) {
				try {
					int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16)
							: Integer.parseInt(name.substring(1));
					// "&#65;" and "&#x41;" both give "A"; the number is cast to a char.
					value = String.valueOf((char) code);
				} catch (NumberFormatException e) {
					value = null;
				}
			}
			// An unknown or malformed reference keeps its '&' and the scan resumes at the next
			// character, so "&nbsp;" stays as written.
			if (value == null) {
				out.append(c);
				i++;
			} else {
				out.append(value);
				i = end + 1;
			}
		}
		return out.toString();
	}

	public final void advance(long elapsed) {
		throw new RuntimeException("unwritten");
	}

	public static void onContactsAccessDenied() {
		throw new RuntimeException("unwritten");
	}

	// whether a dialog may be shown now: a screen is up and no dialog is open
	public static boolean canShowAlert() {
		// The canvas must exist, a screen must be shown, and no popup may be open.
		return current != null && instance != null && instance.getPopup() == null;
	}

	// ===== stanza plumbing =====

	private static final String[] CHAT_STATES = { "active", "composing", "paused", "inactive", "gone" };
	private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	private static final String NS_PHONE = "urn:xmpp:chatapp:phone";
	private static final String NS_EMAIL = "urn:xmpp:chatapp:email";
	private static final String NS_COUNTRIES = "urn:xmpp:chatapp:countries";
	private static final String NS_PROFILE = "urn:xmpp:chatapp:profile";
	// the profile query's fields, in the order saveProfile sends them (UserProfile.setField's keys)
	private static final String[] PROFILE_FIELDS = { "nickname", "status", "birth_dayofmonth", "birth_month", "birth_year",
			"gender", "country", "region", "locality" };
	private static ServerConnectionController connectionController;
	private static ErrorLogger socketConnection;
	private static BoshConnection boshConnection;

	// a stanza out through the connection controller's queue (sent now, or after it reconnects)
	// (the queue waits while the session is not up; with no connection at all, a reconnection starts)
	private static void send(XmlElement stanza) {
		// Queued before the checks, so a stanza sent while signed out is kept for later.
		connectionController.enqueueStanza(stanza);
		if (AppState.isSignedIn()) {
			connectionController.flushSendQueue();
		} else if (!connectionController.isActive()) {
			connectionController.requestReconnect();
		}
	}

	private static boolean hasQuery(XmlElement stanza, String namespace) {
		XmlElement query = stanza.getChild("query");
		return query != null && namespace.equals(query.getAttribute("xmlns"));
	}

	private static IqStanza buildReply(String to, String id) {
		IqStanza reply = new IqStanza();
		reply.setAttribute("type", "result");
		reply.setAttribute("to", to);
		reply.setAttribute("id", id);
		return reply;
	}

	private static void addText(XmlElement parent, String name, String text) {
		XmlElement child = new XmlElement(name);
		child.setText(text);
		parent.addChild(child);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// rooms live on the conference service of the chat domain
	private static String getRoomJidFor(String name) {
		// "lobby" becomes "lobby@conference." followed by the domain; a name that already has '@'
		// is kept.
		return name.indexOf('@') != -1 ? name : name + "@conference." + AppState.getDomain();
	}

	private static XmlElement getMucInvite(XmlElement message) {
		Vector xs = message.getChildrenNamed("x");
		// Only the first x in the muc#user namespace is looked at; its invite child may be absent,
		// which gives null.
		for (int i = 0; xs != null && i < xs.size(); i++) {
			XmlElement x = (XmlElement) xs.elementAt(i);
			if ("http://jabber.org/protocol/muc#user".equals(x.getAttribute("xmlns"))) {
				return x.getChild("invite");
			}
		}
		return null;
	}
}
