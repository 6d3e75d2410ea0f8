package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The update check against the version the stand-in is set to, and a new account: the stand-in
 * draws the captcha (and notes its text in captchas.txt), refuses a wrong answer and creates the
 * account for a right one, which the program then signs in with.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        // its Ok label comes once the list is built (a key before that is lost)
        RunningProgram.installLanguage();
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen);
    }

    @Test
    public void a_aNewerVersionIsOffered() throws Exception {
        assertEquals(9, checkForUpdate("1.9.6").actionId);
        // latestVersion is set from the answer whether or not it is newer (compare test b).
        assertEquals("1.9.6", ErrorLogger.latestVersion);
        assertEquals("http://services.chatapp.example/download/", ErrorLogger.updateUrl);
    }

    @Test
    public void b_theSameVersionIsUpToDate() throws Exception {
        assertEquals(4, checkForUpdate("1.9.5").actionId);
        assertEquals("1.9.5", ErrorLogger.latestVersion);
    }

    @Test
    public void bb_aServiceWithNoVersionFailsTheCheck() throws Exception {
        MenuPanel dialog = checkForUpdate(null);
        // Gives the same action, 4, as the up-to-date case. Only the label, string 317, tells them
        // apart.
        assertEquals(4, dialog.actionId);
        assertEquals(AppState.getString((short) 317), dialog.label);
    }

    @Test
    public void c_aWrongCaptchaGetsANewOne() throws Exception {
        // the welcome screen: "create a new account" is the second row
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.DOWN));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // Five input fields means the registration form is built.
        RunningProgram.waitFor(() -> form().size() == 5);
        String[] captcha = lastCaptcha();
        Vector fields = form();
        // The answer is always different from the real captcha text, so it is wrong: "00000"
        // unless the text is "00000" itself. The e-mail is left empty.
        String[] typed = {"erin", "secret1", "secret1", "", captcha[1].equals("00000") ? "11111" : "00000"};
        for (int i = 0; i < typed.length; i++) {
            String text = typed[i];
            InputField field = (InputField) fields.elementAt(i);
            RunningProgram.onDisplay(() -> field.onTextEntered(text));
        }
        RunningProgram.press(AppCanvas.leftSoftKeyCode);

        // the form is built again with the error, then its fields are filled in again
        RunningProgram.waitFor(() -> !lastCaptcha()[0].equals(captcha[0]) && form().size() == 5 && errorShown() && !RunningProgram.busy("LoginScreen.onLoad"));
        assertEquals("erin", ((InputField) form().elementAt(0)).text);
        // The user name is kept, but the captcha field is cleared.
        assertEquals("", ((InputField) form().elementAt(4)).text);
        // accounts.txt holds one "user;password" line per account.
        assertFalse(Files.readAllLines(RunningProgram.data.resolve("accounts.txt")).contains("erin;secret1"));
    }

    @Test
    public void d_theRightCaptchaCreatesTheAccountAndSignsIn() throws Exception {
        // The last line is the captcha issued after the wrong answer. The other fields are still
        // filled from test c.
        String code = lastCaptcha()[1];
        RunningProgram.onDisplay(() -> ((InputField) form().elementAt(4)).onTextEntered(code));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);

        RunningProgram.waitFor(() -> Files.readAllLines(RunningProgram.data.resolve("accounts.txt")).contains("erin;secret1"));
        RunningProgram.waitFor(() -> AppState.getAccount() != null && "erin".equals(AppState.getAccount().username));
        // The path is relative to the working directory.
        Path log = Paths.get("target/chatserver.log");
        RunningProgram.waitFor(() -> new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("signed in: erin@"));
    }

    @Test
    public void e_theNewAccountsFirstGroupIsMade() throws Exception {
        // the contact list header's group list opens with no group yet; New group's name makes the group and opens its members
        RunningProgram.waitFor(RunningProgram::signedIn);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().selectTab(2));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        GroupListScreen groups = (GroupListScreen) AppCanvas.getCurrentScreen();
        // pendingState is set directly so the next text entered is taken as the new group's name.
        java.lang.reflect.Field pending = BaseScreen.class.getDeclaredField("pendingState");
        pending.setAccessible(true);
        pending.setInt(groups, 2);
        RunningProgram.onDisplay(() -> groups.onTextEntered("Work"));
        // The members screen is also a GroupListScreen, so the check is that it is a different
        // screen.
        RunningProgram.waitFor(() -> AppState.findGroup("Work") != null && AppCanvas.getCurrentScreen() instanceof GroupListScreen
                && AppCanvas.getCurrentScreen() != groups);
    }

    @Test
    public void f_afterASignOutTheSignInFormShowsNoErrorOfTheRegistration() throws Exception {
        // the own menu's Sign out, then the welcome screen's Sign in: the wrong code's error (test c) is not on the form
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(110, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
        RunningProgram.openSignInForm();
        ImageGrid[] items = AppCanvas.getCurrentScreen().items;
        for (int i = 0; i < items.length; i++) {
            // Red text (0xff0000) is how the form marks an error, as in errorShown.
            assertFalse(items[i] instanceof TextItem && ((TextItem) items[i]).textColor == 0xff0000);
        }
    }

    /** Sets the stand-in's version (none: null), runs the program's check and returns the dialog it shows, closed. */
    private static MenuPanel checkForUpdate(String version) throws Exception {
        // Deleted first so a version from an earlier test is not answered. With null no file is
        // written.
        Files.deleteIfExists(RunningProgram.data.resolve("version.txt"));
        if (version != null) {
            Files.write(RunningProgram.data.resolve("version.txt"),
                    (version + ";http://services.chatapp.example/download/\n").getBytes(StandardCharsets.UTF_8));
        }
        ErrorLogger.checkForUpdate();
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null);
        MenuPanel dialog = AppCanvas.getInstance().getPopup();
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        // Waits until the dialog is closed, so the next test starts with no popup.
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() == null);
        return dialog;
    }

    /** The registration form's text fields: user name, password, confirmation, e-mail, captcha. */
    private static Vector form() {
        Vector fields = new Vector();
        BaseScreen screen = AppCanvas.getCurrentScreen();
        // Empty unless the current screen is the login screen in mode 2, so the size() == 5 waits
        // hold only on that form.
        if (screen instanceof LoginScreen && LoginScreen.getMode() == 2 && screen.items != null) {
            for (int i = 0; i < screen.items.length; i++) {
                if (screen.items[i] instanceof InputField) {
                    fields.addElement(screen.items[i]);
                }
            }
        }
        return fields;
    }

    /** Whether the form shows an error (a red row) under the captcha field. */
    private static boolean errorShown() {
        ImageGrid[] items = AppCanvas.getCurrentScreen().items;
        boolean afterCaptcha = false;
        for (int i = 0; i < items.length; i++) {
            // Compares by identity with the fifth field, so red rows above the captcha field are
            // ignored. It needs five fields: callers check form().size() == 5 first.
            afterCaptcha |= items[i] == form().elementAt(4);
            if (afterCaptcha && items[i] instanceof TextItem && ((TextItem) items[i]).textColor == 0xff0000) {
                return true;
            }
        }
        return false;
    }

    /** {session id, text} of the captcha the stand-in issued last. */
    private static String[] lastCaptcha() throws Exception {
        List<String> lines = Files.readAllLines(RunningProgram.data.resolve("captchas.txt"));
        // Fails if no captcha has been issued yet. The line splits on ';' into session id and
        // text.
        assertNotEquals(0, lines.size());
        return lines.get(lines.size() - 1).split(";");
    }
}
