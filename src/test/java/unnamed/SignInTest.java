package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sign-in from the welcome screen against the stand-in: a wrong password, the socket (and a dropped one), the next start's own sign-in; the help hint, the password by SMS; sign-out, another account, switch account, the connection type, the server's own message, a language switch, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        RunningProgram.installLanguage();
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen);
    }

    /** Signed in on that connection type, with alice's roster from the stand-in, on the contact list. */
    static void assertRosterFromServer(int connectionType) throws Exception {
        RunningProgram.waitFor(() -> AppState.isSignedIn());
        assertEquals(connectionType, AppState.getConnection().getConnectionState());
        RosterItem bob = AppState.findRosterItem("bob@chatapp.example");
        assertEquals("Bob", bob.name);
        assertEquals("Friends", bob.groups[0]);
        assertEquals(1, AppState.getContactCount());
        RunningProgram.waitFor(RunningProgram::signedIn);
    }

    @Test
    public void a_aWrongPasswordShowsTheSignInFailure() throws Exception {
        RunningProgram.signIn("alice", "wrong");
        waitForTheFailure();
        assertFalse(AppState.isSignedIn());
        assertFalse(AppState.getConnection().isActive());
        // Back: the sign-in form again, and the welcome screen
        backToTheWelcomeScreen();
    }

    @Test
    public void b_signsInOverTheSocket() throws Exception {
        AppState.getSettings().retryCount = 1;
        RunningProgram.signIn("alice", "alice123");
        assertRosterFromServer(1);
        // the stand-in offers DIGEST-MD5 beside PLAIN: the client took it
        assertTrue(AppState.isDigestAuthEnabled());
    }

    @Test
    public void c_aDroppedSocketReconnectsAndSendsWhatWasQueued() throws Exception {
        JabberStream stream = ErrorLogger.getConnection(ErrorLogger.getConnectionInstance(null));
        stream.socket.close();
        // the reconnection is under way (a message sent before it starts would start a second one)
        RunningProgram.waitFor(() -> !AppState.isSignedIn() && AppState.getConnection().isActive());
        AppCanvas.sendMessage("bob@chatapp.example", "sent while offline");
        RunningProgram.waitFor(() -> AppState.isSignedIn());
        // bob is offline: the server keeps the message for him
        RunningProgram.waitFor(() -> Files.exists(RunningProgram.data.resolve("offline.json"))
                && new String(Files.readAllBytes(RunningProgram.data.resolve("offline.json")), "UTF-8").contains("sent while offline"));
    }

    @Test
    public void d_signsOut() throws Exception {
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().signOut());
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
        assertFalse(AppState.getConnection().isActive());
    }

    @Test
    public void e_theNextStartSignsInByItselfWithTheRememberedPassword() throws Exception {
        // the form shows Remember password ticked again (the wrong password had cleared it)
        AppState.getAccount().rememberPassword = true;
        RunningProgram.signIn("alice", "alice123");
        assertRosterFromServer(1);
        // the program ends without signing out (its exit stops its timer, the blink's) and starts again: its settings come back from the record store
        AppState.getConnection().disconnect();
        AppState.shutdown();
        AppCanvas.getInstance().startApplication();
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof InitialScreen && InitialScreen.getState() == 3);
        // the throbber turns while it connects (a frame each 250 ms)
        InitialScreen screen = (InitialScreen) AppCanvas.getCurrentScreen();
        int frame = InitialScreen.getThrobberFrame(screen);
        RunningProgram.waitFor(() -> InitialScreen.getThrobberFrame(screen) == (frame + 2) % 6);
        assertRosterFromServer(1);
    }

    @Test
    public void f_reconnectFromTheMenuSignsInAgain() throws Exception {
        // the menu's Reconnect takes the account's name stored at sign-in
        assertEquals("alice", AppState.getSettings().username);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // Reconnect: item 53
        RunningProgram.chooseMenuRow(AppCanvas.getCurrentScreen(), 53);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof InitialScreen && InitialScreen.getState() == 3);
        assertRosterFromServer(1);
    }

    /** From the sign-in failure, Back twice: the sign-in form, then the welcome screen. */
    private static void backToTheWelcomeScreen() throws Exception {
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 3);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
    }

    /** Waits for the sign-in failure, set up whole (InitialScreen.onStanza resets its hint's focus after the state). */
    private static void waitForTheFailure() throws Exception {
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof InitialScreen && InitialScreen.getState() == 7 && !RunningProgram.busy("InitialScreen.onStanza"));
    }

    /** A key press by its game action. */
    private static void press(int gameAction) throws Exception {
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(gameAction));
    }

    /** The text of the language pack's line id in the stand-in's data. */
    private static String packText(String lang, int id) throws Exception {
        return Files.readAllLines(RunningProgram.data.resolve("lang/" + lang + ".txt")).stream()
                .filter(l -> l.startsWith(id + "=")).findFirst().get().substring(String.valueOf(id).length() + 1);
    }

    @Test
    public void a_bTheSignInFailuresHintOpensOnFireAndItsUpdateCheckLeadsBack() throws Exception {
        RunningProgram.signIn("alice", "wrong");
        waitForTheFailure();
        // Down focuses "Check for updates", fire opens it: the check, then its answer (up to date) in a dialog
        press(javax.microedition.lcdui.Canvas.DOWN);
        press(javax.microedition.lcdui.Canvas.FIRE);
        RunningProgram.waitFor(() -> InitialScreen.getState() == 22 && AppCanvas.getInstance().getPopup() != null);
        // its OK: the sign-in failure again, whose Back leads on to the form and the welcome screen
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> InitialScreen.getState() == 7 && AppCanvas.getInstance().getPopup() == null);
        backToTheWelcomeScreen();
    }

    @Test
    public void a_cThePasswordBySmsSaysWhatHappened() throws Exception {
        // alice's number (phones.txt): the SMS goes out and text 94 says so; an unknown number: text 96
        for (String[] asked : new String[][] {{"+15550100", "94"}, {"+15559999", "96"}}) {
            // the welcome screen's third row, "Forgot your password?"
            press(javax.microedition.lcdui.Canvas.DOWN);
            press(javax.microedition.lcdui.Canvas.DOWN);
            press(javax.microedition.lcdui.Canvas.FIRE);
            RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 5);
            java.lang.reflect.Field f = LoginScreen.class.getDeclaredField("phoneField");
            f.setAccessible(true);
            RunningProgram.onDisplay(() -> ((InputField) f.get(AppCanvas.getCurrentScreen())).setText(asked[0]));
            RunningProgram.press(AppCanvas.leftSoftKeyCode);
            RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null);
            assertEquals(packText("en", Integer.parseInt(asked[1])), String.join(" ", AppCanvas.getInstance().getPopup().lines));
            // the dialog closed, the screen goes back (Back on the form: the welcome screen)
            RunningProgram.press(AppCanvas.rightSoftKeyCode);
            RunningProgram.press(AppCanvas.rightSoftKeyCode);
            RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
        }
        assertTrue(Files.readAllLines(RunningProgram.data.resolve("sms.txt")).contains("+15550100;Your user name: alice, your password: alice123"));
    }

    @Test
    public void i_theOwnMenusSignOutSignsOutToTheWelcomeScreen() throws Exception {
        // an open chat, a status and an unanswered contact request's notice of alice's, which the next account must not get (j_)
        Peer carol = new Peer("carol", "carol123");
        carol.send("<presence to='alice@chatapp.example' type='subscribe'/>");
        RunningProgram.waitFor(() -> AppCanvas.notificationType == 4);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat("bob@chatapp.example"));
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().size() == 1);
        AppState.setStatus(2);
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(110, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
        assertFalse(AppState.getConnection().isActive());
        // carol takes the request back, so that alice's next sign-in (l_) gets none
        carol.send("<presence to='alice@chatapp.example' type='unsubscribe'/>");
        RunningProgram.waitFor(() -> !RunningProgram.rosters().contains("\"carol@chatapp.example\""));
        carol.close();
    }

    @Test
    public void j_anotherAccountGetsNoneOfThePreviousOnesChatsStatusAndRequestNotice() throws Exception {
        RunningProgram.signIn("carol", "carol123");
        RunningProgram.waitFor(RunningProgram::signedIn);
        assertEquals(0, ChatRoomManager.getItems().size());
        assertEquals(0, AppState.getStatus());
        RunningProgram.waitFor(() -> AppCanvas.notificationType == -1);
    }

    @Test
    public void k_switchAccountSignsOutToTheSignInForm() throws Exception {
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(111, "", false, false)));
        RunningProgram.settle();
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 3);
        assertFalse(AppState.getConnection().isActive());
        // Back: the welcome screen
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
    }

    @Test
    public void l_theConnectionTypeChosenInTheSessionIsTakenByReconnect() throws Exception {
        RunningProgram.signIn("alice", "alice123");
        assertRosterFromServer(1);
        // the settings' connection type: HTTP, with the form's OK
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showForm(5));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 9);
        for (String radio : new String[] {"automaticRadio", "socketRadio", "httpRadio"}) {
            java.lang.reflect.Field f = LoginScreen.class.getDeclaredField(radio);
            f.setAccessible(true);
            RunningProgram.waitFor(() -> f.get(AppCanvas.getCurrentScreen()) != null);
            RunningProgram.onDisplay(() -> ((CheckItem) f.get(AppCanvas.getCurrentScreen())).setChecked(radio.equals("httpRadio")));
        }
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> !(AppCanvas.getCurrentScreen() instanceof LoginScreen));
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(53, "", false, false)));
        RunningProgram.waitFor(() -> !AppState.isSignedIn());
        assertRosterFromServer(2);
    }

    @Test
    public void g_theServersOwnMessageAtSignInIsShown() throws Exception {
        // the stand-in sends the text of its notice.txt from its domain (no '@') at each sign-in
        Files.write(RunningProgram.data.resolve("notice.txt"), "Maintenance at two".getBytes("UTF-8"));
        AppState.clearSession();
        AppState.restart(true, true);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null
                && String.join("", AppCanvas.getInstance().getPopup().lines).replace(" ", "").equals("Messagefromtheserver:Maintenanceattwo"));
        // its OK: the dialog closes
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() == null);
        Files.delete(RunningProgram.data.resolve("notice.txt"));
    }

    @Test
    public void h_aLanguageSwitchRenamesTheContactListsGroup() throws Exception {
        // Settings, Language: German (the second row) with its Ok
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showLanguageSelection(2));
        RunningProgram.waitForLanguageList();
        press(javax.microedition.lcdui.Canvas.DOWN);
        press(javax.microedition.lcdui.Canvas.FIRE);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        String contacts = packText("de", 257);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen
                && AppState.getDefaultGroup().header != null && AppState.getDefaultGroup().header.text.startsWith(contacts + " ("));
    }

    @Test
    public void m_exitEndsTheSessionOnceAndNothingSignsInAgain() throws Exception {
        Peer bob = new Peer("bob", "bob123");
        bob.waitFor("<presence from=\"alice@chatapp.example/", 1);
        java.lang.reflect.Method destroy = launcher.Launcher.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(launcher.Launcher.getInstance(), true);
        bob.waitFor("<presence type=\"unavailable\" from=\"alice@chatapp.example/", 1);
        Thread.sleep(3000);
        assertEquals(1, bob.count("<presence from=\"alice@chatapp.example/"));
        bob.close();
    }
}
