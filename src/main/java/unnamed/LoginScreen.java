/*
 * Runs one shared screen object whose content is rebuilt for each mode: mode 2 is a registration
 * form sent with ErrorLogger.registerAccount, mode 3 signs in with a chosen status, modes 4 to 7
 * ask for a phone number to request a password SMS, mode 8 offers sign-in, create or back, and
 * mode 9 picks the connection type. getInstance(mode) sets currentMode, then onLoad builds that
 * mode's items and onReload sets the soft-key labels. The left, right and middle actions then
 * branch on currentMode. Static fields carry form text, errors and the captcha image across
 * rebuilds. pendingAction links an onStatus captcha request to the screen that onAvatar opens when
 * the image arrives.
 */
package unnamed;

import launcher.Launcher;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Login/auth screen — handles sign-in, registration, and account management flows.
public final class LoginScreen extends BaseScreen implements DialogListener, ServiceCallback {

    // State
    private static int currentMode;
    /**
     * Last image passed to onAvatar. Mode 2 adds the captcha image and answer field only while
     * this is non-null, and no shown code clears it again.
     */
    private static Image logo;
    /**
     * Set through setErrorText. It is shown in red on mode 2, where errorType picks its place, and
     * under the username on mode 3. onProgress, requestNewCaptcha, the mode 2 right action and the
     * constructor clear it.
     */
    private static String errorText;
    /**
     * Only 0 and 1 are read: 0 shows the mode 2 error under the username hint, and 1 shows it
     * under the captcha field and focuses that field. Any other value hides it on mode 2, while
     * mode 3 ignores the type.
     */
    private static short errorType;
    /**
     * One-shot flag: the next mode 2 build empties every saved field and then clears the flag.
     */
    public static boolean resetRequested;
    /** True once the single instance has been created. */
    public static boolean initialized;
    /** Mode 9 opened from the settings (AppCanvas.showForm(5)): its Ok and Back return there. */
    static boolean fromSettings;

    // Form items
    private InputField usernameField;
    private InputField passwordField;
    private InputField confirmField;
    private InputField emailField;
    /**
     * Reassigned only by a mode 2 build that has a logo, so otherwise it keeps whatever instance
     * an earlier build created, or null.
     */
    private InputField captchaField = null;
    private InputField phoneField;
    private TextItem hintLabel;

    // Buttons
    private IconTextRow signInButton;
    private IconTextRow createButton;
    private CheckItem backButton;

    // Options
    private CheckItem optionItem     = null;
    private CheckItem handlerMenuItem;
    /**
     * The four status choices of mode 3. onMidAction clears the other three when one is picked,
     * and onLeftAction maps them to loginMode 0, 2, 4 and 5.
     */
    private CheckItem onlineCheck;
    private CheckItem awayCheck;
    private CheckItem busyCheck;
    private CheckItem invisibleCheck;
    private CheckItem rememberCheck;
    /**
     * Connection-type choices of mode 9, made mutually exclusive in onMidAction.
     */
    private CheckItem automaticRadio;
    private CheckItem socketRadio;
    private CheckItem httpRadio;

    // Extra
    private ReloadItem captchaImage  = null;
    /**
     * Set when the captcha image is chosen in mode 2, so the rebuilt form shows the blank item and
     * focuses the captcha field. Creating an account, submitting the form and the next mode 3
     * build clear it.
     */
    private boolean retryLogin  = false;
    /**
     * Makes the next mode 3 build overwrite both fields with the pending values even when a saved
     * account filled them. That build resets it.
     */
    private boolean forceFill   = false;
    /**
     * Records which onStatus branch started the current captcha request, with 0 for none. It is
     * static so it lasts until onAvatar reads and clears it.
     */
    private static int pendingAction;
    private Account currentAccount;
    /**
     * Taken from AppState on the first mode 9 build and kept after that, so onLeftAction writes
     * retryCount into this same object before setSettings.
     */
    private Settings settings;

    // Pre-fill values
    private String pendingUsername = null;
    private String pendingPassword = null;

    // Saved form state
    private static String savedUsername;
    private static String savedPassword;
    private static String savedConfirm;
    private static String savedEmail;
    private static String savedCaptcha;

    // Singleton
    private static LoginScreen instance;

    /**
     * Only the first call runs the constructor. Later calls just switch currentMode on the
     * existing instance, and its item fields keep their old objects until the next onLoad.
     */
    public static LoginScreen getInstance(int mode) {
        if (instance == null) {
            instance = new LoginScreen(mode);
        } else {
            currentMode = mode;
        }
        return instance;
    }

    public static int getMode() {
        return currentMode;
    }

    public final boolean onContentDragged(int key, int event) { return false; }

    public final boolean onContentPressed(int key, int event) { return false; }

    /**
     * Every branch except 7 requests a new 120x50 captcha image, and pendingAction records which
     * branch ran so onAvatar can open the matching screen once the image arrives.
     */
    public final void onStatus(int key) {
        // Fixed 120 by 50 size passed to every requestCaptcha call below.
        int[] dims = { 120, 50 };
        switch (key) {
        // This is the only branch that requests no image. It saves the form and opens state 2 with
        // string 387 at once, which is the screen onAvatar would pick for pending action 7.
        case 7:
            savedUsername  = usernameField.text;
            savedPassword  = passwordField.text;
            savedConfirm   = confirmField.text;
            savedEmail     = emailField.text;
            savedCaptcha   = captchaField.text;
            pendingAction  = 7;
            // Dismisses the busy screen before opening the next one, as onAvatar does.
            InitialScreen.dismissBusy(InitialScreen.create(display));
            display.openScreen(2, AppState.getString((short) 387), (short) 0);
            break;
        // Branches 1 and 10 leave the saved form text untouched and pass true when opening state
        // 10, while 9 and 8 save the fields first.
        case 1:
            display.openScreen((short) 10, true);
            display.requestRepaint();
            ErrorLogger.requestCaptcha(dims[0], dims[1], this);
            pendingAction = 1;
            break;
        case 9:
            display.openScreen((short) 10);
            display.requestRepaint();
            ErrorLogger.requestCaptcha(dims[0], dims[1], this);
            savedUsername  = usernameField.text;
            savedPassword  = passwordField.text;
            savedConfirm   = confirmField.text;
            savedEmail     = emailField.text;
            savedCaptcha   = captchaField.text;
            pendingAction  = 9;
            break;
        case 8:
            display.openScreen((short) 10);
            display.requestRepaint();
            savedUsername  = usernameField.text;
            savedPassword  = passwordField.text;
            savedConfirm   = confirmField.text;
            savedEmail     = emailField.text;
            // Branch 8 drops the saved captcha answer so the fresh image comes with an empty
            // field, while 9 and 7 keep it.
            savedCaptcha   = null;
            ErrorLogger.requestCaptcha(dims[0], dims[1], this);
            pendingAction  = 8;
            break;
        case 10:
            display.openScreen((short) 10, true);
            display.requestRepaint();
            ErrorLogger.requestCaptcha(dims[0], dims[1], this);
            pendingAction = 10;
            break;
        }
    }

    public final boolean handleSelectKey(int key, int event) { return false; }

    public final boolean onContentReleased(int key, int event) { return false; }

    public final void onDialogCancelled(int key) {
        display.closeDialog();
    }

    public final void onDialogDismissed(int key) {
        display.closeDialog();
    }

    /**
     * Only dialog 76, the prompt that mode 3 sign-in shows for loginMode 5, continues to screen 3
     * and clears the history. Every other key just closes the dialog.
     */
    public final void onDialogConfirmed(int key) {
        display.closeDialog();
        if (key == 76) {
            display.openScreen((short) 3);
            clearHistory();
        }
    }

    public final void onMenuItemChosen(MenuPanel panel) {
    }

    /**
     * Only command 6 is handled. It builds an account from the form fields with the username
     * lower-cased, an empty domain and the remember flag true, makes it current, clears stored
     * data and opens screen 3.
     */
    public final void onProgress(int cmd) {
        switch (cmd) {
        case 6:
            Account acct = new Account(usernameField.text.toLowerCase(), passwordField.text, "", true);
            AppState.addAccount(acct);
            AppState.setCurrentAccount(acct);
            errorText = null;
            AppState.getSettings().confirmMessages = false;
            AppCanvas.setBusy(true);
            AppState.getSettings().confirmMessages = false;
            clearSession();
            AppCanvas.getInstance().openScreen((short) 3);
            clearHistory();
            break;
        }
    }

    /**
     * Clears stored mail, contacts, lists and credentials, then saves everything last so the
     * cleared state is what persists. Resetting groupCounter restarts the group-chat room names.
     */
    private void clearSession() {
        AppState.setContacts(null);
        AppState.clearStore("NInbx");
        AppState.clearStore("NSnt");
        // Stored credentials in settings are blanked as well, so the saveAll at the end writes
        // them empty.
        AppState.getSettings().username      = "";
        AppState.getSettings().password      = "";
        AppState.getSettings().lastServer    = "";
        AppState.getSettings().showPresence  = false;
        AppState.getSettings().keepAlive     = false;
        AppState.resetAccount();
        AppState.clearStore("NPhnLst");
        AppState.clearStore("NBtCnt");
        AppState.clearStore("NSubscReq");
        AppState.clearStore("NVisitCRooms");
        AppState.clearStore("NIncomingFile");
        AppState.clearStore("NVcclps");
        display.resetState();
        AppCanvas.resetCaches();
        ErrorLogger.groupCounter = 0;
        AppState.saveAll();
    }

    public final void onSession(ErrorLogger result) {
    }

    public final void onRosterUpdate(Vector list) {
    }

    public static void setErrorText(String text) {
        errorText = text;
    }

    public static void setErrorType(short type) {
        errorType = type;
    }

    /**
     * Sets the two soft-key labels for each mode. Modes 4 to 7 share one pair, and any mode
     * without a case keeps its current labels.
     */
    public final void onReload() {
        switch (currentMode) {
        case 3:
            setLeftLabel(AppState.getString((short) 57));
            setRightLabel(AppState.getString((short) 6));
            break;
        case 2:
            setLeftLabel(AppState.getString((short) 14));
            setRightLabel(AppState.getString((short) 8));
            break;
        case 8:
            setLeftLabel(AppState.getString((short) 49));
            setRightLabel(AppState.getString((short) 22));
            break;
        case 9:
            setRightLabel(AppState.getString((short) 6));
            setLeftLabel(AppState.getString((short) 42));
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            setLeftLabel(AppState.getString((short) 51));
            setRightLabel(AppState.getString((short) 6));
            break;
        default:
            break;
        }
    }

    private void clearHistory() {
        AppCanvas.clearState();
    }

    /**
     * Right soft key. Modes 3 to 7 go to choice screen 8, mode 8 exits the launcher, mode 2 first
     * drops its error and saved text, and mode 9 returns to the settings or to mode 3.
     */
    public final void onRightAction() {
        switch (currentMode) {
        case 3:
            if (usernameField != null && usernameField.text != null) {
                pendingUsername = usernameField.text;
            }
            if (passwordField != null && passwordField.text != null) {
                pendingPassword = passwordField.text;
            }
            // forceFill lets the next mode 3 build put these exact values back over any saved
            // account.
            forceFill = true;
            // falls through
        case 4:
        case 5:
        case 6:
        case 7:
            display.openScreen(8);
            break;
        case 8:
            Launcher.exit();
            break;
        case 2:
            errorText     = null;
            savedUsername = null;
            savedPassword = null;
            savedConfirm  = null;
            savedEmail    = null;
            savedCaptcha  = null;
            display.openScreen(8);
            break;
        case 9:
            // The flag is cleared before going back, so a mode 9 opened another way later returns
            // to mode 3 instead.
            if (fromSettings) {
                fromSettings = false;
                display.goBack();
                break;
            }
            // Rebuilds the sign-in form on the same instance. The credentials saved by the mode 3
            // option item fill it again.
            currentMode = 3;
            refresh();
            break;
        }
    }

    /**
     * Shared by the left and middle actions in mode 8. Sign-in opens 3, back opens 5, and create
     * requests a new captcha, after which onAvatar's default branch opens state 2.
     */
    private void openSelectedChoice() {
        ImageGrid sel = getSelectedItem();
        if (sel == signInButton) {
            display.openScreen(3);
        } else if (sel == createButton) {
            // Cleared so the registration form built after the image arrives does not jump to the
            // captcha field.
            retryLogin = false;
            requestNewCaptcha();
        } else if (sel == backButton) {
            display.openScreen(5);
        }
    }

    /**
     * A middle action on the focused handler menu item exits the launcher before mode handling
     * runs.
     */
    public final void onMidAction() {
        if (handlerMenuItem != null && getSelectedItem() == handlerMenuItem) {
            Launcher.exit();
            return;
        }

        switch (currentMode) {
        case 2:
            // Choosing the captcha image saves the form without the captcha answer and fetches a
            // new image. retryLogin then makes the rebuilt form focus the captcha field.
            if (captchaImage != null && getSelectedItem() == captchaImage) {
                retryLogin = true;
                savedUsername = usernameField.text;
                savedPassword = passwordField.text;
                savedConfirm  = confirmField.text;
                savedEmail    = emailField.text;
                requestNewCaptcha();
            }
            if (backButton != null && getSelectedItem() == backButton) {
                display.openScreen(7);
            }
            break;
        case 8:
            openSelectedChoice();
            break;
        case 3:
            ImageGrid sel = getSelectedItem();
            // Picking any status clears the other three, so at most one of them stays checked.
            if (sel == onlineCheck) {
                awayCheck.setChecked(false);
                busyCheck.setChecked(false);
                invisibleCheck.setChecked(false);
            } else if (sel == awayCheck) {
                onlineCheck.setChecked(false);
                busyCheck.setChecked(false);
                invisibleCheck.setChecked(false);
            } else if (sel == busyCheck) {
                onlineCheck.setChecked(false);
                awayCheck.setChecked(false);
                invisibleCheck.setChecked(false);
            } else {
                if (sel == invisibleCheck) {
                    onlineCheck.setChecked(false);
                    awayCheck.setChecked(false);
                    busyCheck.setChecked(false);
                } else if (sel == optionItem) {
                    pendingUsername = usernameField.text;
                    pendingPassword = passwordField.text;
                    forceFill = true;
                    currentMode = 9;
                    refresh();
                }
            }
            break;
        case 9:
            // Same exclusivity for the three connection choices.
            if (getSelectedItem() == automaticRadio) {
                socketRadio.setChecked(false);
                httpRadio.setChecked(false);
            } else if (getSelectedItem() == socketRadio) {
                automaticRadio.setChecked(false);
                httpRadio.setChecked(false);
            } else if (getSelectedItem() == httpRadio) {
                automaticRadio.setChecked(false);
                socketRadio.setChecked(false);
            }
            break;
        }
    }

    /**
     * Clears the error and pendingAction before requesting a new captcha, so onAvatar falls to
     * its default branch and returns to step 2, the registration form.
     */
    private void requestNewCaptcha() {
        errorText     = null;
        pendingAction = 0;
        display.openScreen((short) 10);
        display.requestRepaint();
        int[] dims = { 120, 50 };
        ErrorLogger.requestCaptcha(dims[0], dims[1], this);
    }

    /**
     * Left soft key: validates and submits the form of the current mode.
     */
    public final void onLeftAction() {
        switch (currentMode) {
        case 2:
            try {
                // Checks run in order and the first failure throws with its message, so only one
                // problem is reported at a time. Example: username "ab" passes the empty check,
                // then trims to length 2, fails the minimum of 3 and reports string 591.
                if (usernameField.text.length() == 0) {
                    throw new Exception(AppState.getString((short) 107, AppState.getString((short) 115)));
                }
                if (usernameField.text.trim().length() < 3 || !AppCanvas.isValidUsername(usernameField.text.trim())) {
                    String msg = AppState.getString((short) 591);
                    throw new Exception(msg);
                }
                if (passwordField.text.trim().length() == 0) {
                    throw new Exception(AppState.getString((short) 107, AppState.getString((short) 108)));
                }
                if (passwordField.text.trim().length() < 5 || !AppCanvas.isValidUsername(passwordField.text.trim())) {
                    throw new Exception(AppState.getString((short) 111));
                }
                if (confirmField.text.length() == 0) {
                    throw new Exception(AppState.getString((short) 107, AppState.getString((short) 110)));
                }
                if (!passwordField.text.equals(confirmField.text)) {
                    throw new Exception(AppState.getString((short) 109));
                }
                // Email is optional: an empty value passes, and any other value must pass
                // isValidEmail.
                if (!emailField.text.equals("") && !AppCanvas.isValidEmail(emailField.text)) {
                    throw new Exception(AppState.getString((short) 100));
                }
                // The answer is required only when a captcha field exists.
                if (captchaField != null && captchaField.text.trim().length() == 0) {
                    throw new Exception(AppState.getString((short) 590));
                }
            } catch (Exception e) {
                // On failure the typed text is kept, the selection moves to the first item and the
                // message appears in dialog 74.
                savedUsername = usernameField.text;
                focusItemRef(usernameField);
                savedPassword = passwordField.text;
                savedConfirm  = confirmField.text;
                savedEmail    = emailField.text;
                savedCaptcha  = captchaField.text;
                resetSelection();
                selectedItem  = 0;
                AppCanvas.getInstance().closeDialog();
                String msg = e.getMessage();
                display.showMessage(74, null, msg, this);
                return;
            }
            // Saved before sending so a rebuild after the reply keeps the form. State 12 is shown
            // while registerAccount runs with this screen as its callback.
            savedUsername = usernameField.text;
            savedPassword = passwordField.text;
            savedConfirm  = confirmField.text;
            savedEmail    = emailField.text;
            savedCaptcha  = captchaField.text;
            retryLogin    = false;
            display.openScreen((short) 12);
            ErrorLogger.registerAccount(usernameField.text, passwordField.text, emailField.text, captchaField.text, this);
            break;
        case 3:
            if (passwordField != null) {
                String user     = usernameField.text;
                String password = passwordField.text;
                // With no current account the busy flag is set before the checks, which may still
                // return early.
                currentAccount  = AppState.getAccount();
                if (currentAccount == null) {
                    AppCanvas.setBusy(true);
                }
                if (user == null || user.length() == 0) {
                    display.showMessage(3, null, AppState.getString((short) 102), this);
                    return;
                }
                // Only an empty password is rejected here; a null one goes through.
                if (password != null && password.length() == 0) {
                    display.showMessage(3, null, AppState.getString((short) 101), this);
                    return;
                }

                // The new account keeps the domain of the current account, or null if there is
                // none.
                String domain = null;
                if (currentAccount != null) {
                    domain = currentAccount.domain;
                }

                // Status code from the checks: online 0, away 2, busy 4, invisible 5. It stays 0
                // when none is checked.
                int loginMode = 0;
                if (currentMode == 3) {
                    if (onlineCheck != null && onlineCheck.checked) {
                        loginMode = 0;
                    } else if (awayCheck != null && awayCheck.checked) {
                        loginMode = 2;
                    } else if (busyCheck != null && busyCheck.checked) {
                        loginMode = 4;
                    } else if (invisibleCheck != null && invisibleCheck.checked) {
                        loginMode = 5;
                    }
                }

                // The username is lower-cased, so "User1" and "user1" count as the same user in
                // the comparison below.
                Account account = new Account(user.toLowerCase(), password, domain, rememberCheck.checked);
                account.loginMode = loginMode;
                AppState.addAccount(account);
                // Signing in as a different user clears the previous user's stored data first. The
                // same user keeps it.
                if (currentAccount != null && !currentAccount.username.equals(account.username)) {
                    clearSession();
                    AppCanvas.setBusy(true);
                }
                AppState.setCurrentAccount(account);

                // The first clause makes the rest redundant: the prompt shows only when loginMode
                // is 5, and the second disjunct reduces to "settings is null or hideInvisiblePrompt is
                // false". Any other mode, or mode 5 with hideInvisiblePrompt set, opens screen 3 directly.
                if (account.loginMode == 5
                        && (account.loginMode != 5 || AppState.getSettings() == null
                                || !AppState.getSettings().hideInvisiblePrompt)) {
                    display.showPrompt(76, this);
                } else {
                    display.openScreen((short) 3);
                    clearHistory();
                }
            }
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            // An empty number reports string 112, one failing isPhoneNumber reports 113, and only
            // a valid number opens state 14 and requests the SMS.
            String phone = phoneField.text.trim();
            if (!AppCanvas.isEmptyString(phone)) {
                if (AppCanvas.isPhoneNumber(phone)) {
                    display.openScreen((short) 14);
                    ErrorLogger.requestPasswordSms(phone, InitialScreen.create(display));
                } else {
                    display.showError(AppState.getString((short) 113), true, false);
                }
            } else {
                display.showError(AppState.getString((short) 112), true, false);
            }
            break;
        case 8:
            openSelectedChoice();
            break;
        case 9:
            // Radio choices map to settings.retryCount 1, 2 and 4, but onLoad's mode 9 switch only
            // recognises 1 and 2 and treats every other value, including 4, as automaticRadio, so the
            // round trip holds for these three values.
            // a session that is up keeps its connection: the type chosen is for the next one
            int inUse = AppState.getConnection().isActive() ? AppState.getConnection().getConnectionState() : -1;
            // Reset to 0 first, so with no radio checked the saved value is 0, which onLoad shows
            // as automatic.
            settings.retryCount = 0;
            if (socketRadio.checked) {
                settings.retryCount = 1;
                AppState.getConnection().setConnectionState(1);
            } else if (httpRadio.checked) {
                settings.retryCount = 2;
                AppState.getConnection().setConnectionState(2);
            } else if (automaticRadio.checked) {
                settings.retryCount = 4;
                // Automatic stores 4 but sets connection state 1, the same state as socket.
                AppState.getConnection().setConnectionState(1);
            }
            AppState.setSettings(settings);
            AppState.saveSettings();
            // Example: a session active in state 2 and socket chosen gives retryCount 1 and state
            // 1, and then this line puts state 2 back.
            if (inUse != -1) {
                AppState.getConnection().setConnectionState(inUse);
            }
            if (fromSettings) {
                fromSettings = false;
                display.goBack();
                break;
            }
            display.openScreen(3);
            break;
        }
    }

    // Private constructor
    private LoginScreen(int mode) {
        // A new instance starts with no error message and with hasHint set.
        initialized = true;
        currentMode = mode;
        errorText = null;
        this.hasHint = true;
    }

    public final void onPaint(GraphicsPainter g) {
    }

    public final void onData(byte[] data) {
    }

    /**
     * Maps a stored loginMode back to the status checks: 2 is away, 4 busy, 5 invisible, and any
     * other value online. All four are cleared first, so exactly one ends up checked.
     */
    private void updateOptions(int mode) {
        onlineCheck.setChecked(false);
        awayCheck.setChecked(false);
        busyCheck.setChecked(false);
        invisibleCheck.setChecked(false);
        switch (mode) {
        case 2:
            awayCheck.setChecked(true);
            break;
        case 4:
            busyCheck.setChecked(true);
            break;
        case 5:
            invisibleCheck.setChecked(true);
            break;
        default:
            onlineCheck.setChecked(true);
            break;
        }
    }

    /**
     * Callback for requestCaptcha. It keeps the image in logo for the next mode 2 build, then
     * opens state 2 with a title chosen by pendingAction. Example: onStatus(8) leaves 8, so string
     * 589 opens with argument 1; after requestNewCaptcha the value is 0 and plain openScreen(2)
     * runs.
     */
    public final void onAvatar(Image img) {
        logo = img;
        // the busy screen's timeout (captcha request, state 10) must not replace the form later
        InitialScreen.dismissBusy(InitialScreen.create(display));
        switch (pendingAction) {
        case 9:
            display.openScreen(2, AppState.getString((short) 303), (short) 0);
            break;
        case 7:
            display.openScreen(2, AppState.getString((short) 387), (short) 0);
            break;
        case 1:
            display.openScreen(2, AppState.getString((short) 226), (short) 0);
            break;
        case 10:
            display.openScreen(2, AppState.getString((short) 226), (short) 0);
            break;
        case 8:
            display.openScreen(2, AppState.getString((short) 589), (short) 1);
            break;
        default:
            display.openScreen(2);
            break;
        }
        // Reset so that an image arriving with no new onStatus call takes the default branch.
        pendingAction = 0;
    }

    /**
     * Builds fresh items for currentMode. The soft-key labels come from onReload.
     */
    public final void onLoad() {
        switch (currentMode) {
        case 2:
            if (resetRequested) {
                savedUsername = "";
                savedPassword = "";
                savedConfirm  = "";
                savedEmail    = "";
                savedCaptcha  = "";
                resetRequested = false;
            }
            setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 98)));
            // This field allows 64 characters, while the sign-in username field allows 32.
            usernameField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 64, AppState.getString((short) 115));
            addItem(usernameField);
            // String 95 is filled with 3, the minimum username length onLeftAction enforces. The
            // password hint below uses its minimum of 5.
            TextItem hint1 = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 95, "3"), font);
            // 10066329 is 0x999999, a grey in RGB; 16711680 below is 0xFF0000, red.
            hint1.textColor = 10066329;
            addItem(hint1);
            if (errorText != null && errorType == 0) {
                TextItem err1 = new TextItem(0, 20, 2, 0, 2, 2, this, errorText, font);
                err1.textColor = 16711680;
                addItem(err1);
            }
            passwordField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.PASSWORD, 32, AppState.getString((short) 108));
            addItem(passwordField);
            TextItem hint2 = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 95, "5"), font);
            hint2.textColor = 10066329;
            addItem(hint2);
            confirmField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.PASSWORD, 32, AppState.getString((short) 110));
            addItem(confirmField);
            emailField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.ANY, 32, AppState.getString((short) 99));
            addItem(emailField);
            // Captcha items exist only after an image has arrived. Without them, onLeftAction
            // skips the answer check when captchaField is null.
            if (logo != null) {
                captchaImage = new ReloadItem(0, 20, 10, 0, 2, 2, this, logo);
                addItem(captchaImage);
                // The answer field takes at most 5 characters.
                captchaField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 5, AppState.getString((short) 592));
                addItem(captchaField);
                if (errorText != null && errorType == 1) {
                    TextItem err2 = new TextItem(0, 20, 2, 0, 2, 2, this, errorText, font);
                    err2.textColor = 16711680;
                    addItem(err2);
                    showItem(err2);
                    focusItemRef(captchaField);
                }
                // A blank item added every time. On a retry it is scrolled into view and the
                // captcha field gets focus.
                TextItem dots = new TextItem(0, 20, 2, 0, 2, 2, this, "", font);
                addItem(dots);
                if (retryLogin) {
                    showItem(dots);
                    focusItemRef(captchaField);
                }
            }
            // Restored after all items exist, so setText reaches the new fields.
            if (!AppCanvas.isEmptyString(savedUsername)) {
                usernameField.setText(savedUsername);
            }
            if (!AppCanvas.isEmptyString(savedPassword)) {
                passwordField.setText(savedPassword);
            }
            if (!AppCanvas.isEmptyString(savedConfirm)) {
                confirmField.setText(savedConfirm);
            }
            if (!AppCanvas.isEmptyString(savedEmail)) {
                emailField.setText(savedEmail);
            }
            if (!AppCanvas.isEmptyString(savedCaptcha)) {
                captchaField.setText(savedCaptcha);
            }
            break;
        case 3:
            // A retry flag lasts through one mode 3 build only. Without it, the saved captcha
            // answer is dropped.
            if (retryLogin) {
                retryLogin = false;
            } else {
                savedCaptcha = "";
            }
            setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 507)));
            usernameField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 32, AppState.getString((short) 115));
            addItem(usernameField);
            if (errorText != null) {
                TextItem loginErr = new TextItem(0, 20, 2, 0, 2, 2, this, errorText, font);
                loginErr.textColor = 16711680;
                addItem(loginErr);
            }
            passwordField = new InputField(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 32, AppState.getString((short) 108));
            addItem(passwordField);
            // Checked by default. A saved account overrides this below.
            rememberCheck = new CheckItem(0, 20, 8, 0, 2, 2, this, font, 1, AppState.getString((short) 114));
            rememberCheck.setChecked(true);
            addItem(rememberCheck);
            optionItem = new CheckItem(0, 20, 1, 0, 4, 2, this, FontUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, AppState.getString((short) 559));
            optionItem.highlighted = true;
            addItem(optionItem);
            // Literal label, not taken from the string table. onMidAction exits the launcher when
            // this item is selected.
            handlerMenuItem = new CheckItem(0, 20, 1, 0, 4, 2, this, FontUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, "Handler Menu");
            handlerMenuItem.setChecked(true);
            addItem(handlerMenuItem);
            addItem(new TextItem(0, 20, 10, 0, 2, 2, this, AppState.getString((short) 106), font));
            onlineCheck = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, AppState.getString((short) 349));
            addItem(onlineCheck);
            awayCheck = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, AppState.getString((short) 313));
            addItem(awayCheck);
            busyCheck = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, AppState.getString((short) 329));
            addItem(busyCheck);
            invisibleCheck = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, AppState.getString((short) 312));
            addItem(invisibleCheck);
            // A saved account fills the username, fills the password only when rememberPassword is
            // set, and its loginMode picks the status.
            Account saved = AppState.getAccount();
            if (saved != null) {
                if (saved.username != null) {
                    usernameField.setText(saved.username);
                }
                if (saved.rememberPassword) {
                    rememberCheck.setChecked(true);
                    if (saved.password != null) {
                        passwordField.setText(saved.password);
                    }
                } else {
                    rememberCheck.setChecked(false);
                }
                updateOptions(saved.loginMode);
            } else {
                rememberCheck.setChecked(true);
                updateOptions(0);
            }
            // Pending values fill a field that came up empty, or any field when forceFill is set.
            // Example: saved user "user1", pending "user2" and forceFill true gives "user2";
            // without forceFill the field keeps "user1".
            if ((usernameField.text.equals("") && pendingUsername != null) || forceFill) {
                usernameField.setText(pendingUsername);
            }
            if ((passwordField.text.equals("") && pendingPassword != null) || forceFill) {
                passwordField.setText(pendingPassword);
            }
            // Cleared so the pending values apply to one build only.
            pendingUsername = null;
            pendingPassword = null;
            forceFill       = false;
            onReload();
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            String phoneTitle = AppState.getString((short) 659);
            setTitle(AppCanvas.truncate(smallFont, screenWidth, phoneTitle));
            String phoneHint = AppState.getString((short) 660);
            hintLabel = new TextItem(0, 20, 2, 0, 2, 2, this, phoneHint, font);
            addItem(hintLabel);
            phoneField = new InputField(0, 20, 6, 0, 2, 2, this, font, AppCanvas.getPhoneInputMode(), 32, AppState.getString((short) 582));
            // The number field starts with "+" already typed.
            phoneField.setText("+");
            addItem(phoneField);
            TextItem phoneHint2 = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 457), font);
            phoneHint2.textColor = 10066329;
            addItem(phoneHint2);
            break;
        case 8:
            setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 0)));
            signInButton = new IconTextRow(0, 0, 0, 0, 0, 20, this, FontUtil.loadImage("icon_sign_in"),
                    AppState.getString((short) 57), AppState.getString((short) 342), smallFont, font, (short) 5);
            addItem(signInButton);
            createButton = new IconTextRow(0, 0, 0, 0, 0, 20, this, FontUtil.loadImage("icon_create_new"),
                    AppState.getString((short) 98), AppState.getString((short) 354), smallFont, font, (short) 5);
            addItem(createButton);
            backButton = new CheckItem(0, 20, 1, 0, 4, 2, this, FontUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, AppState.getString((short) 105));
            backButton.highlighted = true;
            addItem(backButton);
            onReload();
            break;
        case 9:
            // Loaded once and reused, so later builds show and edit the same settings object.
            if (settings == null) {
                settings = AppState.getSettings();
            }
            setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 576)));
            TextItem syncLabel = new TextItem(0, 20, 4, 0, 2, 2, this, AppState.getString((short) 442), font);
            addItem(syncLabel);
            automaticRadio = new CheckItem(0, 20, 4, 0, 2, 2, this, font, 2, AppState.getString((short) 755));
            addItem(automaticRadio);
            socketRadio = new CheckItem(0, 20, 4, 0, 2, 2, this, font, 2, AppState.getString((short) 476));
            addItem(socketRadio);
            httpRadio = new CheckItem(0, 20, 2, 0, 2, 2, this, font, 2, AppState.getString((short) 455));
            addItem(httpRadio);
            // Inverse of the retryCount mapping in onLeftAction; any value other than 1 or 2
            // selects automaticRadio.
            switch (AppState.getSettings().retryCount) {
            case 1:
                socketRadio.setChecked(true);
                break;
            case 2:
                httpRadio.setChecked(true);
                break;
            default:
                automaticRadio.setChecked(true);
                break;
            }
            onReload();
            // Returns so the shared onReload after the switch is skipped.
            return;
        }
        // Modes 2 and 4 to 7 get their soft-key labels only from this call.
        onReload();
    }
}
