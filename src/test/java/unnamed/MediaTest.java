package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/**
 * Media against the stand-in, the program signed in as alice: an incoming message's alert sound
 * played through MMAPI (and none with sounds off), the location map asked for a position and zoom.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    private static Peer peer;
    private static int sent;
    /**
     * Appended to and scanned under the same lock, so a count never sees a line half written.
     */
    private static final StringBuffer logged = new StringBuffer();
    /**
     * The exact line ImageLoader logs when Manager.createPlayer finds no sound device.
     */
    private static final String NO_DEVICE = "Resources.loadSound(): java.lang.IllegalArgumentException: No line matching interface Clip";

    @BeforeClass
    public static void start() throws Exception {
        // what the program logs is kept too: without a sound device Manager.createPlayer fails and ImageLoader logs it
        PrintStream err = System.err;
        // Each byte is copied as one char. That is enough, since the line searched for is plain
        // ASCII.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (logged) {
                    logged.append((char) b);
                }
            }
        }, true));
        RunningProgram.start();
        // the alert sounds ship as WAV (descriptor "Sound-Format"); set here if the descriptor lacks it
        Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        JadProperties jad = (JadProperties) jadField.get(MIDletBridge.getMicroEmulator());
        // Only added when missing, so a descriptor's own value stands.
        if (jad.getProperty("Sound-Format") == null) {
            jad.getMainAttributes().put(new Attributes.Name("Sound-Format"), "wav");
        }
        RunningProgram.signInAlice();
        peer = new Peer("bob", "bob123");
    }





    private static void sendFromBob(String body) throws Exception {
        // Each message gets its own id: m1, m2 and so on.
        peer.send("<message to='alice@chatapp.example' type='chat' id='m" + (++sent) + "'><body>" + body + "</body></message>");
    }

    private static int noDeviceCount() {
        synchronized (logged) {
            int n = 0;
            // Each search starts one character past the last match, so every occurrence is counted
            // once.
            for (int at = logged.indexOf(NO_DEVICE); at != -1; at = logged.indexOf(NO_DEVICE, at + 1)) {
                n++;
            }
            return n;
        }
    }

    /**
     * The alert's player (ImageLoader's, made by Manager.createPlayer for the WAV), watched until it
     * has started once or the time is up; on a machine with no sound device, Manager.createPlayer
     * reached and failed for want of one (ImageLoader logs it) counts too.
     */
    private static boolean watchForStartedPlayer(long millis) throws Exception {
        // Failures logged before this watch began don't count.
        int failedBefore = noDeviceCount();
        Field player = ImageLoader.class.getDeclaredField("player");
        player.setAccessible(true);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object p = player.get(null);
            // && binds tighter than ||: a player that is set and started, or a new no-device
            // failure.
            if (p != null && ImageLoader.isSoundStarted() || noDeviceCount() > failedBefore) {
                return true;
            }
            Thread.sleep(2);
        }
        return false;
    }

    @Test
    public void a_anIncomingMessagePlaysTheAlertSound() throws Exception {
        AppState.getSettings().playSound = true;
        AppState.getSettings().silent = false;
        sendFromBob("hello with a sound");
        assertTrue("the alert's player was created and started", watchForStartedPlayer(10000));
    }

    @Test
    public void b_withSoundsOffNoPlayerStarts() throws Exception {
        // The first test's sound must have stopped, or the watch below would see it still started.
        RunningProgram.waitFor(() -> !ImageLoader.isSoundStarted());
        AppState.getSettings().playSound = false;
        sendFromBob("hello in silence");
        assertTrue(!watchForStartedPlayer(3000));
        // Sounds back on for the later tests.
        AppState.getSettings().playSound = true;
    }

    @Test
    public void c_theMapIsAskedForThePositionAndZoomStaysWithinBounds() throws Exception {
        LocationScreen[] screen = new LocationScreen[1];
        RunningProgram.onDisplay(() -> {
            screen[0] = new LocationScreen("Home", "52.52", "13.405", "37.2");
            AppCanvas.getInstance().setScreen(screen[0]);
        });
        // One request for the map at the position and screen size, and no more.
        RunningProgram.waitFor(() -> requests("/map/?lt=52.52&lg=13.405&a=37.2&w=") == 1);
        String line = lastRequest("/map/?lt=52.52");
        assertTrue(line, line.contains("http://services.chatapp.example/map/?lt=52.52&lg=13.405&a=37.2&w=" + BaseScreen.getScreenWidth() + "&h="));
        // The space after z=10 ends the address in the log line. It is needed so that "&z=1 "
        // below doesn't also match z=10.
        assertTrue(line, line.contains("&z=10 "));
        // zoom out to the bottom: nine more requests (9..1), then no more; each zoom once the last download's thread has
        // ended (the server logs the request before that thread has read the map and closed its loading dialog)
        for (int i = 0; i < 12; i++) {
            int before = requests("/map/?lt=52.52");
            RunningProgram.waitFor(() -> !RunningProgram.busy("LocationScreen.run"));
            RunningProgram.onDisplay(() -> screen[0].onMenuItemChosen(new MenuPanel(2, "out", null, true, false)));
            if (i < 9) {
                RunningProgram.waitFor(() -> requests("/map/?lt=52.52") == before + 1);
            }
        }
        // Gives any extra request time to reach the log before the final count.
        Thread.sleep(500);
        assertEquals(10, requests("/map/?lt=52.52"));
        assertTrue(lastRequest("/map/?lt=52.52").contains("&z=1 "));
    }

    @Test
    public void d_atAStartWithALanguageTheTextAdThenTheImageAdComeOntoTheSplash() throws Exception {
        // Cleared so that the wait sees the values of this start, not of an earlier one.
        AppState.statusText = null;
        AppState.logoImage = null;
        // the splash's start job (AppStartTask), now that a language is installed
        AppState.init(AppCanvas.getCurrentScreen());
        RunningProgram.waitFor(() -> AppState.logoImage != null);
        // the text goes to the splash's text line, the picture (192 x 192) in place of the logo
        assertEquals("Invite your friends: chat for free!", AppState.statusText);
        assertEquals(192, AppState.logoImage.getWidth());
        // The splash asks for an image the logo's size, 192 by 192.
        assertTrue(lastRequest("/splash.html").contains("&w=192&h=192&t=0&pos=MIDP%20splash%20screen_img"));
        assertEquals(1, requests("&t=1&pos=MIDP%20splash%20screen_txt"));
        AppState.statusText = null;
        // Cleared again so that later starts paint no ad from this test.
        AppState.logoImage = null;
    }

    @Test
    public void e_anErrorStateOffersTheHelpHintAndItOpensScreen22() throws Exception {
        // the language list timed out (state 18): the hint "Check for updates" (string 317) is painted as a link
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openScreen((short) 18));
        Field area = InitialScreen.class.getDeclaredField("hintArea");
        area.setAccessible(true);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof InitialScreen
                && area.get(AppCanvas.getCurrentScreen()) != null);
        ItemBounds hint = (ItemBounds) area.get(AppCanvas.getCurrentScreen());
        // Released at the centre of the hint's bounds, as a tap on the link.
        RunningProgram.onDisplay(() -> ((InitialScreen) AppCanvas.getCurrentScreen()).pointerReleased(hint.x + hint.width / 2, hint.y + hint.height / 2));
        // the check's answer (up to date) in its dialog, closed before the next test
        RunningProgram.waitFor(() -> InitialScreen.getState() == 22 && AppCanvas.getInstance().getPopup() != null);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().closeDialog());
    }

    @Test
    public void f_askingBobForHisLocationOpensTheMapOfThePositionHeAnswersWith() throws Exception {
        // the contact menu's Ask for location: a chat message to bob; his answer carries a position (XEP-0080)
        Contact2 bob = AppState.findContact("bob@chatapp.example");
        // Waited on so that the Ask for location menu entry sends a chat message.
        RunningProgram.waitFor(() -> bob.canChat());
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().showMainScreen();
            RosterScreen.getInstance().setSelectedItem(bob);
            RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(97, "", false, false));
        });
        peer.waitFor("send me your location", 1);
        peer.send("<message to='alice@chatapp.example' type='chat' id='loc1'><body>Here I am</body>"
                + "<geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>48.8584</lat><lon>2.2945</lon>"
                + "<accuracy>12</accuracy><text>Eiffel Tower</text></geoloc></message>");
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LocationScreen
                && requests("/map/?lt=48.8584&lg=2.2945&a=12&w=") == 1);
        Field name = LocationScreen.class.getDeclaredField("locationName");
        name.setAccessible(true);
        assertEquals("Eiffel Tower", name.get(AppCanvas.getCurrentScreen()));
        // the ask is over: the asking dialog is closed
        assertEquals(null, AppCanvas.getInstance().activeJid);
    }

    private static int requests(String part) throws Exception {
        int n = 0;
        // The whole log is read again on each call and holds every earlier test's requests too.
        // This is why the parts searched for carry coordinates used by one test only.
        for (String line : Files.readAllLines(Paths.get("target/chatserver.log"))) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private static String lastRequest(String part) throws Exception {
        String last = null;
        for (String line : Files.readAllLines(Paths.get("target/chatserver.log"))) {
            if (line.contains(part)) {
                last = line;
            }
        }
        return last;
    }
}
