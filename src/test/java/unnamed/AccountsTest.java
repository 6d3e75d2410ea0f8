package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings against the stand-in, signed in as alice: an account of another network added and removed; the profile saved and read back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {

    /**
     * One program start and one sign-in serve every test. State carries from one test to the next,
     * so the a_, b_ name prefixes fix their order.
     */
    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        RunningProgram.signInAlice();
    }

    /** Sets the text of an input field of the current screen, once the screen shows it. */
    private static void fill(String name, String text) throws Exception {
        // The field is looked up on the class of the screen shown at the time of the call.
        Field field = AppCanvas.getCurrentScreen().getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The value is read again after the wait, so the text goes into the field of the rebuilt
        // form and not into a replaced one.
        RunningProgram.waitFor(() -> built(name));
        RunningProgram.onDisplay(() -> ((InputField) field.get(AppCanvas.getCurrentScreen())).setText(text));
    }

    /** Whether the current screen shows that field of its own (a form is rebuilt after its state is set). */
    private static boolean built(String name) throws Exception {
        Field field = AppCanvas.getCurrentScreen().getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object item = field.get(AppCanvas.getCurrentScreen());
        ImageGrid[] items = AppCanvas.getCurrentScreen().items;
        // A non-null field alone is not enough: only once the field is in the screen's items does
        // the screen show it.
        return item != null && items != null && java.util.Arrays.asList(items).contains(item);
    }

    private static void key(int gameAction) throws Exception {
        // Key codes come from the canvas's own game-action mapping, not from fixed device codes.
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(gameAction));
    }

    private static String kept() throws Exception {
        java.nio.file.Path file = RunningProgram.data.resolve("accounts.json");
        // A missing file reads as "", so the contains checks give false instead of throwing.
        return Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "";
    }

    /** The settings list, as the contact list menu's Settings opens it. */
    private static void openSettings() throws Exception {
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openScreen((short) 7));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSetupForm && AccountSetupForm.getState() == 7);
    }

    /** Fire on the selected row, then the row at index of the menu it opens, with fire. */
    private static void chooseInRowsMenu(int index) throws Exception {
        key(Canvas.FIRE);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen().dialogStack != null && !AppCanvas.getCurrentScreen().dialogStack.empty());
        MenuPanel menu = (MenuPanel) AppCanvas.getCurrentScreen().dialogStack.peek();
        // Presses go on until the menu reports that index, so index must be a row of the menu.
        while (menu.selectedIndex != index) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    /** The settings list with the row of that key selected. */
    private static void openRow(String key) throws Exception {
        openSettings();
        Field keys = AccountSetupForm.class.getDeclaredField("settingsKeys");
        keys.setAccessible(true);
        // key must be in settingsKeys: with -1 the loop below never ends.
        int row = ((java.util.Vector) keys.get(AppCanvas.getCurrentScreen())).indexOf(key);
        while (AppCanvas.getCurrentScreen().selectedItem != row) {
            key(AppCanvas.getCurrentScreen().selectedItem < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    private static void waitForDialog(int id) throws Exception {
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppCanvas.getInstance().getPopup().actionId == id);
    }

    @Test
    public void a_addsAndRemovesAnAccountOfAnotherNetwork() throws Exception {
        // the networks come from the server after the sign-in
        RunningProgram.waitFor(() -> ImageLoader.getAvailableServices() != null && ImageLoader.getAvailableServices().contains("yahoo"));
        openSettings();
        // The second row of the settings list opens the network list (state 4).
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 4);
        // The network list's rows are taken to follow the order of getAvailableServices().
        int row = ImageLoader.getAvailableServices().indexOf("yahoo");
        for (int i = 0; i < row; i++) {
            key(Canvas.DOWN);
        }
        // not registered: the user name and password form adds it
        key(Canvas.FIRE);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 10 && built("secondaryField"));
        fill("primaryField", "alice.y");
        fill("secondaryField", "secret1");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        waitForDialog(3);
        assertTrue(kept().contains("\"yahoo\"") && kept().contains("alice.y"));
        assertTrue(AppState.getConnectedAccounts().containsKey("yahoo"));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // The popup must be gone before the next FIRE, or the key goes to the popup instead of the
        // list.
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 4 && AppCanvas.getInstance().getPopup() == null);
        // registered: the status names the account, and confirming removes it
        key(Canvas.FIRE);
        waitForDialog(47);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // The file is updated before the dialog shows, so the wait comes first.
        RunningProgram.waitFor(() -> !kept().contains("\"yahoo\""));
        waitForDialog(3);
        assertFalse(AppState.getConnectedAccounts().containsKey("yahoo"));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 4);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 7);
    }

    @Test
    public void b_theProfileIsSavedAndReadBack() throws Exception {
        openSettings();
        // My account (the third row), then its My profile
        while (AppCanvas.getCurrentScreen().selectedItem != 2) {
            key(AppCanvas.getCurrentScreen().selectedItem < 2 ? Canvas.DOWN : Canvas.UP);
        }
        // The third item of the row's menu is My profile.
        chooseInRowsMenu(2);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof EntryEditScreen);
        fill("statusField", "Out for lunch");
        fill("nicknameField", "Ali");
        fill("dayField", "7");
        fill("monthField", "3");
        fill("yearField", "1990");
        fill("countryField", "Brazil");
        fill("localityField", "Campinas");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 7 && AppCanvas.getCurrentScreen() instanceof AccountSetupForm);
        RunningProgram.waitFor(() -> kept().contains("Campinas"));
        // read back: the own profile as the program asks for it, and as a contact's profile is shown
        AppState.profile = null;
        AppCanvas.getProfileManager().refreshProfile(AppState.getOwnJid());
        RunningProgram.waitFor(() -> AppState.profile != null);
        assertEquals("Ali", AppState.profile.nickname);
        assertEquals("Out for lunch", AppState.profile.status);
        assertEquals("1990", AppState.profile.birthYear);
        assertEquals("Campinas", AppState.profile.locality);
        // A field never filled in comes back as "", not null.
        assertEquals("", AppState.profile.region);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showContactInfo(AppState.getOwnJid(), 4));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof EntryEditScreen);
        Field data = EntryEditScreen.class.getDeclaredField("data");
        data.setAccessible(true);
        UserProfile shown = (UserProfile) data.get(AppCanvas.getCurrentScreen());
        assertEquals("Brazil", shown.country);
        assertEquals("alice@chatapp.example", shown.contact.getJid());
        // a contact's profile, and its Chat key
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showContactInfo("bob@chatapp.example", 4));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof EntryEditScreen
                && ((UserProfile) data.get(AppCanvas.getCurrentScreen())).contact.getJid().equals("bob@chatapp.example") && !RunningProgram.busy("AppCanvas.show"));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
    }

    @Test
    public void c_aSettingChangedInItsRowIsKeptInTheRecordStore() throws Exception {
        openRow("8");
        // Notifications, then its Sounds: No switches the alert sound off
        key(Canvas.FIRE);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen().dialogStack != null && !AppCanvas.getCurrentScreen().dialogStack.empty());
        key(Canvas.FIRE);
        waitForDialog(7);
        // The right soft key answers No.
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() == null);
        assertTrue(AppCanvas.getInstance().isSoundMuted());
        // as the next start reads it
        assertFalse(AppState.loadSettings().playSound);
    }

    @Test
    public void d_aFontSizeChosenInDisplayAndFontsIsKept() throws Exception {
        openRow("3");
        // Display and fonts: its fonts, Chat font's sizes, Large, each third row tapped
        key(Canvas.FIRE);
        // Two menus open one over the other: the stack holds 1, then 2. The third row of each is
        // chosen through its listener, not by keys.
        for (int i = 1; i <= 2; i++) {
            final int menus = i;
            RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen().dialogStack != null && AppCanvas.getCurrentScreen().dialogStack.size() == menus);
            MenuPanel menu = (MenuPanel) AppCanvas.getCurrentScreen().dialogStack.peek();
            RunningProgram.onDisplay(() -> menu.listener.onRowChosen(menu.items[2]));
        }
        // Once both menus close, the stack is null rather than empty.
        assertEquals(null, AppCanvas.getCurrentScreen().dialogStack);
        // as the chat list reads it when it is built
        assertEquals(3, AppState.loadSettings().fontSize);
    }

    @Test
    public void e_theEncodingChosenInTheCameraRowIsKept() throws Exception {
        // a phone whose camera lists two sizes: the row shows, its screen lists both; the second tried, then Ok
        System.setProperty("video.snapshot.encodings", "encoding=png&width=160&height=120 encoding=png&width=320&height=240");
        openRow("5");
        key(Canvas.FIRE);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof VideoScreen && AppCanvas.getCurrentScreen().items != null
                && AppCanvas.getInstance().getPopup() == null);
        // Row 1 is the second encoding, 320x240.
        while (AppCanvas.getCurrentScreen().selectedItem != 1) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        waitForDialog(4);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSetupForm && AccountSetupForm.getState() == 7);
        // The whole encoding string is kept, not just its size.
        assertEquals("encoding=png&width=320&height=240", AppState.loadSettings().snapshotEncoding);
        System.clearProperty("video.snapshot.encodings");
    }

    @Test
    public void f_privacySetToNoSendsNoDeliveryReceipts() throws Exception {
        Peer bob = new Peer("bob", "bob123");
        openRow("9");
        key(Canvas.FIRE);
        waitForDialog(7);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        assertFalse(AppState.loadSettings().sendReceipts);
        bob.send("<message to='alice@chatapp.example' type='chat' id='quiet1'><body>no receipt</body></message>");
        // The message has been handled while receipts were off once bob shows as unread.
        RunningProgram.waitFor(() -> AppState.findContact("bob@chatapp.example") != null && AppState.findContact("bob@chatapp.example").hasUnread());
        // Yes again: the next message is acknowledged, the one before it was not
        key(Canvas.FIRE);
        waitForDialog(7);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        assertTrue(AppState.loadSettings().sendReceipts);
        bob.send("<message to='alice@chatapp.example' type='chat' id='loud1'><body>receipt</body></message>");
        // Waits for exactly one receipt.
        bob.waitFor("<received/>", 1);
        // Only loud1 is acknowledged; quiet1, sent while receipts were off, is not.
        assertTrue(bob.text(), bob.text().contains("<message id=\"loud1\" to=\"bob@chatapp.example")
                && !bob.text().contains("<message id=\"quiet1\" to=\"bob@chatapp.example"));
        bob.close();
    }

    @Test
    public void g_theServerSetInConnectionAdvancedIsTheOneTheNextConnectionGoesTo() throws Exception {
        // Port 0 takes any free port.
        java.net.ServerSocket own = new java.net.ServerSocket(0);
        openRow("4");
        chooseInRowsMenu(1);
        RunningProgram.typeAndSend("127.0.0.1:" + own.getLocalPort());
        assertEquals("127.0.0.1:" + own.getLocalPort(), AppState.loadSettings().lastServer);
        // the connection drops: the program connects again, to that server
        ErrorLogger.getConnection(ErrorLogger.getConnectionInstance(null)).socket.close();
        own.setSoTimeout(30000);
        // accept throws after the 30-second timeout if the program never connects to this server.
        own.accept().close();
        own.close();
    }

    @Test
    public void h_aMistypedPortInConnectionAdvancedLetsTheSignInGoOnOverHttpPolling() throws Exception {
        RunningProgram.waitFor(() -> AppState.isSignedIn());
        openRow("4");
        chooseInRowsMenu(1);
        // "52o2" holds a letter o, so the port is not a number.
        RunningProgram.typeAndSend("127.0.0.1:52o2");
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().signOut());
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen && LoginScreen.getMode() == 8);
        // the socket cannot be opened on that server: the sign-in takes the other connection type
        RunningProgram.signIn("alice", "alice123");
        RunningProgram.waitFor(RunningProgram::signedIn);
        // 2 is the connection state this test expects when the sign-in goes on over HTTP polling.
        assertEquals(2, AppState.getConnection().getConnectionState());
    }

    @Test
    public void i_aPhoneNumberIsSavedWithACountryTypedAndNoneChosen() throws Exception {
        // My account, its first item: the phone form, read from the server (alice has no number and no country yet)
        openRow("2");
        chooseInRowsMenu(0);
        RunningProgram.waitFor(() -> AccountSetupForm.getState() == 2 && built("numberField"));
        fill("countryField", "Brazil");
        fill("numberField", "5550123");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // Dialog 78 follows the save, and only then is the number in the file.
        waitForDialog(78);
        assertTrue(kept().contains("5550123"));
    }
}
