/*
 * Drives the app's start-up and connection screen as one shared state machine: a static state code
 * picks the title, message and soft-key labels that setScreen installs, and whether a timeout
 * timer and the throbber run. Connection and download callbacks (onIq, onStanza, onProgress,
 * onStatus, onRosterUpdate, onData) move the state on or hand control to other screens through the
 * AppCanvas controller. Pointer and key input ends in handleLeftAction and handleRightAction,
 * which switch on the same state. paint rebuilds the whole picture on every call, and the single
 * instance comes from create, which the static helpers reach through instance.
 */
package unnamed;

import launcher.Launcher;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InitialScreen extends BaseScreen implements Listener, ServiceCallback {

	/**
	 * The state setScreen last left, starting at -1. handleRightAction in state 9 reads it to
	 * choose where to go, and leaveUpdateCheck reads it to return.
	 */
	private static short previousState = -1;
	/**
	 * Static, so it survives create and reset. setScreen changes it on each transition except
	 * onIq's, which writes 23 directly and leaves previousState, the labels and the timer as they
	 * were.
	 */
	private static short state = 0;
	/**
	 * Loaded once by initLayout while null. reset drops it so the next initLayout reloads it, and
	 * paint uses it only when AppState.logoImage is null.
	 */
	private static Image splashImage = null;
	private static Timer timer = null;
	private static TimerTask timerTask = null;
	/**
	 * The one screen create hands out; the static helpers reach the live screen through it.
	 */
	private static InitialScreen instance;
	/**
	 * The soft-key hit boxes are rebuilt by each initLayout. hintArea is built lazily by paint and
	 * cleared by setScreen, so it follows the current message's position.
	 */
	private ItemBounds rightButton;
	private ItemBounds leftButton;
	private ItemBounds hintArea;
	/**
	 * -1 is no button, -3 the left one and -2 the right one. pointerReleased acts only when the
	 * release lands on the same button that was pressed.
	 */
	private short pressedArea;
	/**
	 * Toggled by direction keys in onKey in the hint states; paint highlights the hint when it is
	 * set, and FIRE then opens screen 22.
	 */
	private boolean hintFocused;
	// The canvas (the same object as display) and the screen size that initLayout last read.
	private AppCanvas controller;
	private int width;
	private int height;

	static short getStateCode() {
		return state;
	}

	public static short getState() {
		return state;
	}

	// the help hint's update check (state 22) is answered and its dialog closed: the screen it was
	// opened from is back
	static void leaveUpdateCheck() {
		if (state == 22 && AppCanvas.getCurrentScreen() == instance) {
			// setScreen runs the restored state's full setup again (labels, timer, throbber) and
			// records 22 as the new previous state.
			instance.setScreen(previousState);
			instance.controller.setScreen(instance);
		}
	}

	/**
	 * Reuses the singleton, taking the current controller and re-reading screen size and layout
	 * each time; the state itself is left as it was.
	 */
	public static InitialScreen create(AppCanvas controller) {
		if (instance == null) {
			instance = new InitialScreen(controller);
		}
		instance.controller = controller;
		instance.initLayout();
		// Cleared after initLayout so a stale message from an earlier state is not drawn until
		// setScreen sets one.
		instance.message = null;

		return instance;
	}

	/**
	 * Always cancels any running timer first. It then picks a delay by state: 1000 ms for the
	 * splash state 0, the connection timeout for the busy states (1, 3–6, 10, 12, 14, 16, 19), and
	 * zero for every other state.
	 */
	public final void startTimer() {
		long delay = 0L;
		cancelTimer();
		timer = null;
		switch (state) {
		case 0:
			delay = 1000L;
			break;

		case 1:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 3:
		case 4:
		case 5:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 6:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 10:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 12:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 14:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 16:
			delay = AppCanvas.getConnectionTimeout();
			break;

		case 19:
			delay = AppCanvas.getConnectionTimeout();
			break;

		default:
			break;
		}
		// A zero delay schedules no task. The stale timerTask reference is kept, though, and
		// onStatus can still run it.
		if (delay > 0L) {
			// A new Timer is needed each time because java.util.Timer cannot schedule after
			// cancel(), and cancelTimer cancels the old one.
			timer = new Timer();
			timerTask = new StateTimeoutTask(this);
			timer.schedule(timerTask, delay);
		}
	}

	/**
	 * Leaves both static references set; cancelling an already cancelled Timer has no effect, so
	 * repeated calls are harmless.
	 */
	private static void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	// Stops the throbber and the pending timeout (StateTimeoutTask).
	static void dismissBusy(InitialScreen screen) {
		screen.setAnimating(false);
		cancelTimer();
	}

	// AnimationTaskController: while a connection is active each throbber tick updates the status.
	static void updateStatus(InitialScreen screen) {
		// the status shown is the state's title, which the sign-in moves on (AppState.showSignInState)
	}

	// AnimationTaskController: the connection is not in status 2, so it is retried.
	static void resetStatus(InitialScreen screen) {
		// the screen stays in its state, the throbber turning, until the session is up or the sign-in fails
	}

	// AnimationTaskController's access to the throbber frame and the repaint.
	static int getThrobberFrame(InitialScreen screen) {
		return screen.throbberFrame;
	}

	static void setThrobberFrame(InitialScreen screen, int frame) {
		screen.throbberFrame = frame;
	}

	static void repaintScreen(InitialScreen screen) {
		AppCanvas.requestRepaint();
	}

	// AnimationTaskController: the active connection's status: 2 connected (the session is up),
	// 1 connecting or signing in, 0 neither (as while MenuPanel waits before an attempt).
	static int getConnectStatus() {
		// Example: once AppState.isSignedIn() is true the result is 2, whatever isActive()
		// reports.
		return AppState.isSignedIn() ? 2 : AppState.getConnection().isActive() ? 1 : 0;
	}

	/**
	 * Drops the splash so the next initLayout loads it again, and stops the timeout and the
	 * throbber thread.
	 */
	public final void reset() {
		splashImage = null;
		cancelTimer();
		setAnimating(false);
	}

	/**
	 * Only states 14 and 23 react. In state 14, command 3 opens screen 3 and command 40 opens
	 * screen 5; state 23, entered by onIq, sends any command back to the main screen.
	 */
	public final void handleCommand(int command) {
		switch (state) {
		case 14: {
			switch (command) {
			case 3:
				controller.openScreen(3);
				return;

			case 40:
				controller.openScreen(5);
				return;
			}
			return;
		}

		case 23:
			controller.showMainScreen();
			return;

		default:
			return;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void onKeyRepeated(int keyCode) {
	}

	// BaseScreen's hooks as this screen answers them: a dialog result goes to handleCommand, the
	// canvas's press (handlePointerPressed) and lift (handlePointerReleased) to pointerPressed and
	// pointerReleased, rendering to paint (the whole screen), the soft keys to the actions.
	public final void onDialogConfirmed(int command) {
		handleCommand(command);
	}

	public final void handlePointerPressed(int x, int y) {
		pointerPressed(x, y);
	}

	public final void handlePointerReleased(int x, int y) {
		pointerReleased(x, y);
	}

	public final void render(GraphicsPainter g) {
		paint(g);
	}

	public final void onLeftAction() {
		handleLeftAction();
	}

	public final void onRightAction() {
		handleRightAction();
	}

	// The item, menu and content hooks have nothing to do here.
	public final boolean onContentPressed(int x, int y) {
		return false;
	}

	public final boolean onContentReleased(int x, int y) {
		return false;
	}

	public final boolean handleSelectKey(int keyCode, int gameAction) {
		return false;
	}

	public final boolean onContentDragged(int x, int y) {
		return false;
	}

	public final void onMidAction() {
	}

	public final void onLoad() {
	}

	public final void onReload() {
	}

	public final void onMenuItemChosen(MenuPanel item) {
	}

	public final void onPaint(GraphicsPainter g) {
	}

	public final void onAvatar(Image image) {
	}

	/**
	 * Only an error reply (type 4) whose code is 400 and that AppCanvas.isAuthError accepts is
	 * handled. It switches to state 23 so that confirming the dialog 40 shown here reaches
	 * handleCommand and returns to the main screen.
	 */
	public final void onIq(IqStanza message, int type) {
		switch (type) {
		case 4:
			switch (AppCanvas.getErrorCode(message)) {
			case 400:
				if (AppCanvas.isAuthError(message)) {
					state = 23;
					controller.showMessage(40, null, AppState.getString((short) 736),
							this);
				}
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/** The server refused the sign-in (SASL failure): the stream is closed and the failure shows. */
	public final void onStanza(XmlElement stanza) {
		// setScreen(7) installs the failure text with retry on the left and the account screen on
		// the right. controller.setScreen then brings this screen to the front.
		if (AppCanvas.isAuthError(stanza)) {
			AppState.cancelLogin();
			setScreen((short) 7);
			controller.setScreen(this);
		}
	}

	public final void onSession(ErrorLogger session) {
	}

	/**
	 * Only progress 5 is handled: the busy display stops before the dialog 3 is shown over the
	 * screen.
	 */
	public final void onProgress(int progress) {
		switch (progress) {
		case 5:
			setAnimating(false);
			cancelTimer();
			controller.showMessage(3, null,
					AppState.getString((short) 94),
					this);
			break;

		default:
			break;
		}
	}

	/**
	 * Action 3 ends the wait with dialog 40. Actions 11 and 12 open the language-list and
	 * language-download failure screens (17 and 20) without going through this screen's setScreen.
	 */
	public final void onStatus(int action) {
		switch (action) {
		case 3:
			setAnimating(false);
			cancelTimer();
			controller.showMessage(40, null,
					AppState.getString((short) 96), this);
			break;

		case 11:
			AppCanvas.getInstance().openScreen((short) 17, false);
			break;

		case 12:
			AppCanvas.getInstance().openScreen((short) 20, false);
			break;

		default:
			// Any other action fires the pending timeout action at once, on the calling thread,
			// instead of waiting for its delay.
			if (timerTask != null) {
				cancelTimer();
				timerTask.run();

				return;
			}
			break;
		}
	}

	/**
	 * A null list keeps the previously stored ImageLoader.installedLanguages. Selection mode 2 is
	 * used when a language is already installed and 1 otherwise, the same choice as
	 * handleRightAction makes in states 19–21.
	 */
	public final void onRosterUpdate(Vector languages) {
		setAnimating(false);
		cancelTimer();
		if (languages != null)
			ImageLoader.installedLanguages = languages;

		if (AppState.hasLanguage()) {
			controller.showLanguageSelection(2);
		} else {
			controller.showLanguageSelection(1);
		}
	}

	/**
	 * firstStart is true on a first start, when there is neither an installed language nor a change. In
	 * that case options and list labels are left alone and startup continues. Otherwise the stored
	 * option values are reapplied, then the language is loaded and the relabelled home screen is
	 * shown.
	 */
	public final void onData(byte data[]) {
		// Example: with no installed language and languageChanged false, firstStart is true and
		// only the load, save and continueStartup path runs.
		boolean firstStart = !AppState.hasLanguage() && !ImageLoader.languageChanged;
		ListItem chatsSection = null;
		ListItem allContacts = null;

		if (!firstStart) {
			// Stored templates equal to a default option are deleted here. Defaults are created
			// and saved again after loadLanguage, so the old copies do not remain beside the new
			// ones.
			Vector templates = AppState.getTemplates();
			if (templates != null && templates.size() != 0) {
				Option defaults[] = Option.createDefaults();
				for (int i = 0; i < defaults.length; i++) {
					int idx = templates.indexOf(defaults[i]);
					if (idx != -1) {
						AppState.deleteTemplate((Option) templates.elementAt(idx));
					}
				}
			}
		}

		// The language must be loaded before any of the getString calls below, which then return
		// texts in the new language.
		AppState.loadLanguage(data);
		AppState.setDeviceProfile(Launcher.getDeviceProfile());
		ImageLoader.applySelectedLanguage();
		if (!firstStart) {
			// Fetched only on a non-first start, and used only under the same condition, so they
			// stay null on a first start without harm.
			allContacts = AppState.getDefaultGroup();
			chatsSection = AppState.getChatsSection();
		}
		AppState.saveLanguage(data);
		// Ends the download state's throbber and timeout, since the data has arrived.
		setAnimating(false);
		cancelTimer();
		if (!firstStart) {
			AppState.saveTemplates(Option.createDefaults());
			allContacts.name = AppState.getString((short) 257);
			chatsSection.name = AppState.getString((short) 593);
			// renamed: the contact list builds their headers again (ChatListCanvas.rebuildItems)
			allContacts.header = chatsSection.header = null;
			Jsr75Proxy.resetRoots();
			controller.showMainScreen();

			// The chat screen is activated after the main screen is shown.
			AppCanvas.getChatScreen().setActive(true);

			// Login mode 1 registers this screen for messages before auto-login starts, so an auth
			// failure reaches onIq.
			if (AppState.getAccount() != null && AppState.getAccount().loginMode == 1) {
				AppState.getConnection().setListener(this);
				AppCanvas.setAutoLogin(true);
			}
		} else {
			controller.continueStartup();
		}

		// Runs on both paths, after the new language is in place.
		FontUtil.initServiceLabels();
	}

	/**
	 * Starts true so the first paint creates and starts the throbber thread.
	 */
	private boolean animating = true;

	/**
	 * Passing false stops and drops the thread. Passing true only sets the flag; paint starts a
	 * new thread when it sees the flag set and no thread running.
	 */
	public final void setAnimating(boolean animating) {
		this.animating = animating;
		if (!animating && throbberThread != null) {
			throbberThread.stopAnimation();
			throbberThread = null;
		}
	}

	/**
	 * Private: instances come only from create. The constructor builds the layout so the button
	 * bounds exist before any input arrives.
	 */
	private InitialScreen(AppCanvas controller) {
		super();
		rightButton = null;
		leftButton = null;
		hintArea = null;
		pressedArea = -1;
		hintFocused = false;
		backgroundColor = 0x000000;
		textColor = COLOR_FG;
		initLayout();
	}

	/**
	 * The left button is tested first, so if the two boxes overlapped, a press there would count
	 * as left. Any exception is logged rather than thrown to the canvas.
	 */
	public final void pointerPressed(int x, int y) {
		try {
			pressedArea = -1;

			if (leftButton.contains(x, y)) {
				pressedArea = -3;
			} else if (rightButton.contains(x, y)) {
				pressedArea = -2;
			}
		} catch (Exception exception) {
			ErrorLogger.log(exception,
					"InitialScreen.pointerPressed()");
		}
	}

	/**
	 * pressedArea is not cleared here; the next pointerPressed resets it. A tap elsewhere is
	 * tested against the hint box only when paint has built one.
	 */
	public final void pointerReleased(int x, int y) {
		try {
			if (leftButton.contains(x, y) && pressedArea == -3) {
				handleLeftAction();
			} else if (rightButton.contains(x, y) && pressedArea == -2) {
				handleRightAction();
			} else if (hintArea != null) {
				if (hintArea.contains(x, y)) {
					controller.openScreen((short) 22, true);

					ErrorLogger.trackHint();
				}
			}
		} catch (Exception exception) {
			ErrorLogger.log(exception,
					"InitialScreen.pointerReleased()");
		}
	}

	/**
	 * Soft keys are matched first, by exact code or through isSoftKey for keys that AppCanvas does
	 * not reserve. Hint navigation follows only in standalone mode and only in the same error
	 * states in which paint draws the hint.
	 */
	public final void onKey(int keyCode, int action) {
		// an open dialog takes the keys
		if (display.getPopup() != null) {
			super.onKey(keyCode, action);
			return;
		}
		try {
			int gameAction = 0;
			// Keys without a game action leave gameAction at 0, so only the soft-key tests below can match
			// them.
			try {
				gameAction = action;
			} catch (IllegalArgumentException e) {
				ErrorLogger.log(e,
						"InitialScreen.keyPressed()");
			}

			if (keyCode == leftSoftKey
					|| (!AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, true))) {
				handleLeftAction();
			} else if (keyCode == rightSoftKey
					|| (!AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false))) {
				handleRightAction();
			} else if (Launcher.isStandalone()) {
				switch (state) {
				case 2:
				case 7:
				case 8:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
				case 18:
				case 21:
					break;

				default:

					return;
				}

				// Non-reserved keys other than the four directions end here, and only FIRE with
				// the hint focused acts. Directions and reserved keys fall through and toggle the
				// focus, so pressing DOWN twice focuses the hint and then unfocuses it.
				if (!AppCanvas.isReservedKey(keyCode) && gameAction != Canvas.UP && gameAction != Canvas.DOWN
						&& gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
					if (Canvas.FIRE == gameAction && hintFocused) {
						controller.openScreen((short) 22, true);

						ErrorLogger.trackHint();
					}

					return;
				}
				hintFocused = !hintFocused;
				AppCanvas.requestRepaint();
			}
		} catch (Exception exception) {
			ErrorLogger.log(exception,
					"InitialScreen.keyPressed()");
		}
	}

	/**
	 * State 2 resets the throbber flag and frame before reconnecting, so the next paint starts the
	 * animation again. States 17 and 20 force the default language, and state 18 opens screen 16,
	 * which requests the language list again.
	 */
	private void handleLeftAction() {
		switch (state) {
		case 2: {
			animating = true;
			throbberFrame = 0;
			AppCanvas.reconnect();
			break;

		}

		case 7:
		case 8:
			AppCanvas.retryLogin();
			break;

		case 17:
		case 20:
			AppCanvas.getInstance()
					.forceDefaultLanguage();
			break;

		case 18:
			controller.openScreen((short) 16);
			break;

		default:
			break;
		}
	}

	/**
	 * Stops the throbber and timeout for every state, then arms the flag and rewinds the frame, so
	 * the animation restarts from frame 0 if this screen is painted busy again.
	 */
	public final void handleRightAction() {
		setAnimating(false);
		cancelTimer();
		animating = true;
		throbberFrame = 0;
		switch (state) {
		case 1:
		case 2:
			Launcher.exit();
			break;

		case 3:
		case 4:
		case 5:
		case 6: {
			AppState.cancelLogin();
			controller.openScreen(3);
			break;
		}

		case 7:
		// Before returning to screen 3, the stored password is cleared and no longer remembered,
		// and the account is saved.
		case 8: {
			Account account = AppState.getAccount();
			if (account != null) {
				account.rememberPassword = false;
				account.password = "";
				AppState.saveAccount(account);
			}
			controller.openScreen(3);
			break;
		}

		// The failed attempt's origin decides the target. In standalone mode,
		// ErrorLogger.exitAllowed turns the usual screen change into an exit; without an installed
		// language, state 16's origin exits and state 19's shows language selection.
		case 9:
			switch (previousState) {
			case 12:
				controller.openScreen(2);
				break;

			case 14:
				if (!Launcher.isStandalone()) {
					controller.openScreen(3);
				} else {
					if (!ErrorLogger.exitAllowed) {
						controller.openScreen(3);
					} else {
						Launcher.exit();
					}
				}
				break;

			case 16:
				if (AppState.hasLanguage()) {
					controller.openScreen((short) 7);
				} else {
					Launcher.exit();
				}
				break;

			case 19:
				if (!AppState.hasLanguage()) {
					controller.showLanguageSelection(1);
				} else {
					controller.showLanguageSelection(2);
				}
				break;

			default:
				if (!Launcher.isStandalone()) {
					controller.openScreen(8);
				} else {
					if (!ErrorLogger.exitAllowed) {
						controller.openScreen(8);
					} else {
						Launcher.exit();
					}
				}
				break;
			}
			break;

		// States 10, 14, 15, 16 and 19–21 drop the ErrorLogger callback before leaving, so a late
		// reply does not reach this screen.
		case 10: {
			ErrorLogger.setCallback(null);
			controller.openScreen(8);
			break;

		}

		case 11: {
			controller.openScreen(8);
			break;

		}

		case 13:
			controller.openScreen(2);
			break;

		case 14:
		case 15:
			ErrorLogger.setCallback(null);
			controller.openScreen(8);
			break;

		case 16: {
			setAnimating(false);
			cancelTimer();
			ErrorLogger.setCallback(null);
			if (!AppState.hasLanguage()) {
				Launcher.exit();
			} else {
				controller.openScreen((short) 7);
			}
			break;

		}

		case 17:
		case 18:
			Launcher.exit();
			Launcher.exit();
			break;

		case 19:
		case 20:
		case 21:
			setAnimating(false);
			cancelTimer();
			ErrorLogger.setCallback(null);
			if (!AppState.hasLanguage()) {
				controller.showLanguageSelection(1);
			} else {
				controller.showLanguageSelection(2);
			}
			break;

		case 24:
			Launcher.exit();
			break;

		default:
			break;
		}
	}

	private static final int COLOR_FG = 0xffffff;
	private String title = null;
	private String message = null;
	private String rightLabel = null;
	private Font font = null;
	private Font hintFont = null;
	private String leftLabel = null;
	private int fontSize = 0;
	private int buttonHeight = 0;
	private Image throbberFrames[] = new Image[6];
	private int throbberFrame = 0;
	private int throbberHeight = 0;
	private AnimationTaskController throbberThread;
	private int backgroundColor;
	private int throbberY = 0;
	private int textY = 0;
	private int textColor;

	/**
	 * Records the state being left and clears the message, hint focus and hint box for every
	 * state. Busy states then call startTimer, and result states stop the throbber and the
	 * timeout.
	 */
	public final void setScreen(short newState) {
		previousState = state;
		state = newState;
		message = null;
		hintFocused = false;
		hintArea = null;
		switch (newState) {
		case 0:
			leftLabel = null;
			rightLabel = null;
			// The splash's 1-second timeout runs alongside the AppStartTask thread started next.
			startTimer();
			(new Thread(new AppStartTask(this))).start();
			break;

		case 1:
			startTimer();
			title = AppState.getString((short) 300);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 2:
			setAnimating(false);
			cancelTimer();
			title = AppState.getString((short) 103);
			message = AppState.getString((short) 104);
			leftLabel = AppState.getString((short) 47);
			rightLabel = AppState.getString((short) 22);
			break;

		case 3:
			// connecting: the throbber runs again (the splash's timeout stopped it) until the session is up
			animating = true;
			startTimer();
			title = AppState.getString((short) 539);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 4:
			startTimer();
			title = AppState.getString((short) 545);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 5:
			startTimer();
			title = AppState.getString((short) 550);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 6:
			startTimer();
			title = AppState.getString((short) 538);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 7:
			setAnimating(false);
			cancelTimer();
			title = AppState.getString((short) 103);
			message = AppState.getString((short) 97);
			leftLabel = AppState.getString((short) 47);
			rightLabel = AppState.getString((short) 6);
			break;

		case 8:
			setAnimating(false);
			cancelTimer();
			title = AppState.getString((short) 103);
			message = AppState.getString((short) 303);
			leftLabel = AppState.getString((short) 47);
			rightLabel = AppState.getString((short) 6);
			break;

		case 9: {
			// Disables the shared connection, if there is one, before showing the failure.
			if (AppCanvas.connection != null) {
				AppCanvas.connection.setEnabled(false);
			}
			setAnimating(false);
			cancelTimer();
			// With no language installed, getString is not used and fixed English texts are shown
			// instead; states 16 to 21 do the same.
			if (!AppState.hasLanguage()) {
				title = "Connection failed!";
				message = "Urgh, the connection attempt to the ExampleChat server failed.";
				rightLabel = "Back";
			} else {
				title = AppState.getString((short) 103);
				message = AppState.getString((short) 97);

				// Standalone builds that may exit label the right key with string 22, which
				// handleRightAction turns into Launcher.exit.
				if (Launcher.isStandalone()) {
					if (!ErrorLogger.exitAllowed) {
						rightLabel = AppState
								.getString((short) 6);
					} else {
						rightLabel = AppState
								.getString((short) 22);
					}
				} else {
					rightLabel = AppState
							.getString((short) 6);
				}
			}
			leftLabel = null;
			break;
		}

		case 10:
			startTimer();
			title = AppState.getString((short) 285);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 11:
		case 13: {
			setAnimating(false);
			cancelTimer();
			title = AppState.getString((short) 103);
			message = AppState.getString((short) 303);
			leftLabel = null;
			rightLabel = AppState.getString((short) 6);
			break;

		}

		case 12:
			startTimer();
			title = AppState.getString((short) 308);
			leftLabel = null;
			rightLabel = null;
			break;

		case 14:
			startTimer();
			title = AppState.getString((short) 539);
			message = AppState.getString((short) 193);
			leftLabel = null;
			rightLabel = AppState.getString((short) 8);
			break;

		case 15:
			setAnimating(false);
			cancelTimer();
			title = AppState.getString((short) 103);
			message = AppState.getString((short) 303);
			leftLabel = null;
			rightLabel = AppState.getString((short) 6);
			break;

		case 16: {
			startTimer();
			// Starts the language-list request with this screen as the callback; the reply arrives
			// in onRosterUpdate, or in onStatus 11 on failure.
			ErrorLogger.requestLanguages(this);
			if (AppState.hasLanguage()) {
				title = AppState.getString((short) 296);
				rightLabel = AppState
						.getString((short) 8);
			} else {
				title = "Retrieving available languages...";
				rightLabel = "Cancel";
			}
			leftLabel = null;
			break;
		}

		case 17:
			setAnimating(false);
			cancelTimer();
			if (!AppState.hasLanguage()) {
				title = "Connection failed!";
				message = AppState
						.replace("The language list couldn't be retrieved. Do you want to force the application to use the default language ({0})?",
								"{0}", FontUtil.languageName);
				leftLabel = "Ok";
				rightLabel = "Exit";
			} else {
				title = AppState.getString((short) 103);
				message = AppState.getString((short) 677,
						FontUtil.languageName);
				leftLabel = AppState.getString((short) 42);
				rightLabel = AppState.getString((short) 6);
			}
			break;

		case 18:
			setAnimating(false);
			cancelTimer();
			if (!AppState.hasLanguage()) {
				title = "Connection failed!";
				message = "Connection attempt to the ExampleChat server timed out. Please try again.";
				leftLabel = "Retry";
				rightLabel = "Exit";
			} else {
				title = AppState.getString((short) 103);
				message = AppState.getString((short) 303);
				leftLabel = AppState.getString((short) 47);
				rightLabel = AppState.getString((short) 6);
			}
			break;

		case 19:
			startTimer();
			// The file name comes from AppCanvas.languageFileName with ".gz" appended when the
			// override is set, and from the selected language's tag otherwise. The data arrives in
			// onData.
			if (AppCanvas.languageOverride) {
				ErrorLogger.download(AppCanvas.languageFileName
						+ ".gz", this);
			} else {
				ErrorLogger.download(ImageLoader.getSelectedLanguageTag(), this);
			}
			if (AppState.hasLanguage()) {
				title = AppState.getString((short) 618);
				rightLabel = AppState
						.getString((short) 8);
			} else {
				title = "Downloading Language...";
				rightLabel = "Cancel";
			}
			leftLabel = null;
			break;

		case 20:
			setAnimating(false);
			cancelTimer();
			if (!AppState.hasLanguage()) {
				title = "Connection failed!";
				message = AppState
						.replace("The selected language couldn't be retrieved. Do you want to force the application to use the default language ({0})?",
								"{0}", FontUtil.languageName);
				leftLabel = "Ok";
				rightLabel = "Back";
			} else {
				title = AppState.getString((short) 103);
				message = AppState.getString((short) 678,
						FontUtil.languageName);
				leftLabel = AppState.getString((short) 42);
				rightLabel = AppState.getString((short) 6);
			}
			break;

		case 21:
			setAnimating(false);
			cancelTimer();
			if (!AppState.hasLanguage()) {
				title = "Connection failed!";
				message = "Connection attempt to the ExampleChat server timed out. Please try again.";
				rightLabel = "Back";
			} else {
				title = AppState.getString((short) 103);
				message = AppState.getString((short) 303);
				rightLabel = AppState.getString((short) 6);
			}
			leftLabel = null;
			break;

		case 22:
			cancelTimer();
			title = AppState.getString((short) 285);
			message = AppState.getString((short) 265);
			leftLabel = null;
			rightLabel = null;
			break;

		case 24:
			cancelTimer();
			title = AppState.getString((short) 541);
			message = AppState.getString((short) 288);
			leftLabel = null;
			rightLabel = AppState.getString((short) 22);
			break;

		default:
			break;
		}
		// Refreshes the font from the cached mode and wraps with width minus 12 pixels. Example: a
		// width of 240 gives i = 234 and a wrap width of 228.
		if (message != null) {
			int i = width - 5 - 1;
			fontSize = ImageLoader.getCachedMode();
			font = FontUtil.getFontByStyle(fontSize);
			AppCanvas.wrapText(message, font, i - 6,
					i - 6, true);
		}
	}

	/**
	 * Reads the current screen size and derives every layout value from it and the font. Example:
	 * a font height of 16 gives buttonHeight = 16 * 3 / 2 = 24.
	 */
	private void initLayout() {
		width = screenWidth;
		height = screenHeight;

		font = ImageLoader.getFontForSize(ImageLoader.getCachedMode());
		fontSize = ImageLoader.getCachedMode();
		font = FontUtil.getFontByStyle(fontSize);

		buttonHeight = font.getHeight() * 3 / 2;

		FontUtil.getBaselineForFont(font);

		try {
			if (throbberFrames != null) {
				throbberFrames[0] = (FontUtil.loadImage("throbber-1"));
				throbberFrames[1] = (FontUtil.loadImage("throbber-2"));
				throbberFrames[2] = (FontUtil.loadImage("throbber-3"));
				throbberFrames[3] = (FontUtil.loadImage("throbber-4"));
				throbberFrames[4] = (FontUtil.loadImage("throbber-5"));
				throbberFrames[5] = (FontUtil.loadImage("throbber-6"));
			}
			if (throbberFrames != null && throbberFrames[0] != null) {

				throbberHeight = throbberFrames[0].getHeight();

				// vertically align the throbber and the title text
				textY = 2;
				throbberY = 2;
				if (font.getHeight() > throbberHeight) {
					throbberY += (font.getHeight() - throbberHeight) / 2;
				} else {
					textY += (throbberHeight - font.getHeight()) / 2;
				}
			}
		} catch (Exception e) {
		}

		try {
			if (splashImage == null) {
				splashImage = FontUtil.loadImage("splash-default");
			}
		} catch (Exception e) {
		}

		// The midhint image's width plus 20 pixels is left free between the two soft keys.
		Image frame = (FontUtil.loadImage("midhint"));
		// Example: width 240 and a 20-pixel midhint give (240 - 4 - 40) / 2 = 98 pixels per
		// button.
		int buttonWidth = (width - 4 - (frame.getWidth() + 20)) / 2;

		leftButton = new ItemBounds();
		leftButton.x = 0;
		leftButton.y = (short) (height - buttonHeight);
		leftButton.width = (short) buttonWidth;
		leftButton.height = (short) buttonHeight;

		rightButton = new ItemBounds();
		// Starts the right button the midhint width plus 23 pixels past the left button's right
		// edge as getRight reports it.
		rightButton.x = (short) (leftButton.getRight() + frame.getWidth() + 2 + 20 + 1);
		rightButton.y = (short) (height - buttonHeight);
		rightButton.width = (short) buttonWidth;
		rightButton.height = (short) buttonHeight;
	}

	/**
	 * Repaints the whole screen on every call. Any exception is logged, so a failed paint leaves
	 * the screen as drawn so far.
	 */
	public final void paint(GraphicsPainter g) {
		try {
			fontSize = ImageLoader.getCachedMode();
			font = FontUtil.getFontByStyle(fontSize);
			this.backgroundColor = 0xff6600;
			int middleX = AppCanvas.getCanvasWidth() / 2;

			Image logo = AppState.logoImage != null ? AppState.logoImage
					: splashImage;

			// the top-left pixel of the logo is used as background colour
			int[] sampleBuffer = new int[logo.getWidth() * logo.getHeight()];
			// Reads only the single pixel at (0, 0) of the logo into the buffer.
			logo.getRGB(sampleBuffer, 0, 1, 0, 0, 1, 1);
			this.backgroundColor = sampleBuffer[0];
			// The logo is centred horizontally at 40 percent of the canvas height.
			int logoY = AppCanvas.getCanvasHeight() * 40 / 100;

			// dark text on bright backgrounds, white text otherwise
			int luminance = ((backgroundColor >> 16 & 0xff) * 299
					+ (backgroundColor >> 8 & 0xff) * 587 + (backgroundColor & 0xff) * 114) / 1000;
			textColor = luminance < 128 ? COLOR_FG : 0;

			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, width, BaseScreen.getScreenHeight());

			g.drawImage(logo, middleX, logoY, Graphics.HCENTER | Graphics.VCENTER);

			// The throbber thread is started lazily here, because setAnimating(true) alone does
			// not start it.
			if (animating && throbberThread == null) {
				throbberThread = new AnimationTaskController(this);
				throbberThread.start();
			}

			if (title != null) {
				// Example: canvas 240, a 16-pixel throbber and a 100-pixel title give tx = (240 -
				// 117) / 2 = 61. The throbber is drawn at 61 and the text at 61 + 16 + 4 = 81.
				final int throbberInsets = throbberFrames[throbberFrame] != null ? throbberFrames[throbberFrame].getWidth() : 0;
				int maxTextWidth = AppCanvas.getCanvasWidth();
				if (throbberFrames[throbberFrame] != null && animating) {
					maxTextWidth -= throbberFrames[throbberFrame].getWidth()
							+ 6;
				}
				String line = AppCanvas.truncate(font, maxTextWidth, title);
				int textWidth = font.stringWidth(line);

				int tx;
				if (throbberFrames[throbberFrame] != null && animating) {
					tx = (AppCanvas.getCanvasWidth() - (textWidth + throbberInsets + 1)) / 2;
					g.drawImage(throbberFrames[throbberFrame], tx, throbberY,
							Graphics.TOP | Graphics.LEFT);
					tx += throbberInsets + 4;
				} else {
					tx = (AppCanvas.getCanvasWidth() - textWidth) / 2;
				}

				g.setColor(textColor);
				g.setFont(font);
				g.drawString(line, tx, textY, Graphics.TOP | Graphics.LEFT);
			}
			int lineY = 0;

			int center = AppCanvas.getCanvasWidth() / 2;
			// vertical position of the text block in percent of the screen height
			int messagePercent = 85;

			final int textWidth = width - 4;
			final int lineHeight = font.getHeight();

			String errorText;

			// errorText is never null: it falls back to an empty string. A screen message replaces
			// the status text and moves the block up from 85 to 65 percent.
			if (AppState.statusText != null) {
				errorText = AppState.statusText;
			} else {
				errorText = "";
			}

			if (message != null) {
				errorText = message;
				messagePercent = 65;
			}
			if (errorText != null) {
				String[] lines = AppCanvas.wrapText(errorText, font,
						textWidth, textWidth, true);
				int len = lines.length;
				// Centres the block on that height. Example: canvas 320, three lines and a
				// 16-pixel font give 208 - 24 = 184; each line then advances lineHeight + 2.
				lineY = messagePercent * AppCanvas.getCanvasHeight() / 100 - len * lineHeight / 2;

				g.setFont(FontUtil.getFontByStyle(Font.STYLE_BOLD));
				for (int i = 0; i < len; i++) {
					g.drawString(lines[i], center, lineY, Graphics.TOP
							| Graphics.HCENTER);
					lineY += lineHeight + 2;
				}
				g.setFont(font);
			}

			// The hint is drawn just below the last text line, at the lineY the loop left, in the
			// same states that onKey lets navigate it.
			if (Launcher.isStandalone()) {
				boolean writeHint = false;
				switch (state) {
				case 2:
				case 7:
				case 8:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
				case 18:
				case 21:
					writeHint = true;
					break;

				default:
					break;
				}

				if (writeHint) {
					// The underlined font is created once. If creation fails it stays null, no
					// hint is drawn, and the next paint tries again.
					if (hintFont == null) {
						try {
							hintFont = FontUtil.createFont(font.getFace(),
									Font.STYLE_UNDERLINED, font.getSize());
						} catch (Exception e) {
							hintFont = null;
						}
					}
					String hintText = AppState.getString((short) 317);

					if (hintFont != null && hintText != null
							&& hintText.length() > 0) {
						int hintWidth = hintFont.stringWidth(hintText);
						int hx = AppCanvas.getCanvasWidth() / 2 - hintWidth / 2;

						if (hintFocused) {
							g.setColor(0x0099ff);
							g.fillRect(hx, lineY, hintWidth, hintFont.getHeight());
							g.setColor(COLOR_FG);
						} else {
							g.setColor(0x0099ff);
						}

						// The hit box is fixed on the first paint after setScreen and extends 3
						// pixels above and below the text, so it is 6 pixels taller than the font.
						if (hintArea == null) {
							hintArea = new ItemBounds();
							hintArea.x = (short) (AppCanvas.getCanvasWidth()
									/ 2 - hintWidth / 2);
							hintArea.y = (short) (lineY - 3);
							hintArea.width = (short) hintWidth;
							hintArea.height = (short) (hintFont.getHeight() + 6);
						}

						g.setFont(hintFont);

						g.drawString(hintText, AppCanvas.getCanvasWidth() / 2, lineY, Graphics.TOP
								| Graphics.HCENTER);
						g.setFont(font);
					}
				}
			}

			// a dialog shown over this screen (the password-by-SMS replies, dialog 40), under the soft keys
			paintMenus(g);

			// soft-keys
			// (a dialog over this screen, the update check's answer, shows its own)
			FontUtil.drawOrangeFrame(g, 0, height - buttonHeight, width, buttonHeight);
			// The screen's own labels are saved because a popup's labels replace them while
			// drawing and truncation shortens them. Both are restored after the soft keys are
			// drawn.
			String screenLeft = leftLabel, screenRight = rightLabel;
			if (display.getPopup() != null) {
				leftLabel = display.getPopup().leftText;
				rightLabel = display.getPopup().rightText;
			}

			if (rightLabel != null) {
				g.setColor(0xcd3400);
				g.drawLine(rightButton.x - 1, height - (buttonHeight - 1),
						rightButton.x - 1, height);
				g.setColor(0xff9900);
				g.drawLine(rightButton.x, height - (buttonHeight - 1), rightButton.x,
						height);

				if (font.stringWidth(rightLabel) > rightButton.width) {
					rightLabel = AppCanvas.truncate(font, rightButton.width,
							rightLabel);
				}
				// Right-anchored, so the label is centred in the right button ending at the screen
				// edge. Example: width 240, button 98 and label 40 give tx = 240 - 29 = 211.
				int tx = width - (rightButton.width - font
						.stringWidth(rightLabel)) / 2;

				// Bottom-anchored, so the label is centred vertically in the bar. Example: height
				// 320, bar 24 and font 16 give ty = 316.
				int ty = (height - (buttonHeight - font.getHeight()) / 2);
				g.setColor(textColor);
				g.drawString(rightLabel, tx, ty, Graphics.BOTTOM
						| Graphics.RIGHT);
			}

			if (leftLabel != null) {
				g.setColor(0xcd3400);
				g.drawLine(leftButton.getRight() - 1, height
						- (buttonHeight - 1), leftButton.getRight() - 1, height);
				g.setColor(0xff9900);
				g.drawLine(leftButton.getRight(), height - (buttonHeight - 1),
						leftButton.getRight(), height);

				if (font.stringWidth(leftLabel) > leftButton.width) {
					leftLabel = AppCanvas.truncate(font, leftButton.width,
							leftLabel);
				}
				// Left-anchored at the button's own inset. Example: button 98 and label 40 give tx
				// = 29.
				int tx = ((leftButton.width - font
						.stringWidth(leftLabel)) / 2);
				int ty = (height - (buttonHeight - font.getHeight()) / 2);
				g.setColor(textColor);
				g.drawString(leftLabel, tx, ty, Graphics.BOTTOM
						| Graphics.LEFT);
			}
			leftLabel = screenLeft;
			rightLabel = screenRight;

		} catch (Exception exception) {
			ErrorLogger.log(exception,
					"InitialScreen.paint()");
		}
	}

}
