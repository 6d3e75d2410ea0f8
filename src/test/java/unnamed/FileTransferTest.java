package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Files and avatars between the program (signed in as alice) and a second account, bob, signed in
 * from here with a raw socket client: a file from the phone's memory (MicroEmulator's file system
 * under a home of the test's own) sent to bob in chunks through the stand-in, which bob fetches
 * whole from the address he is told; alice's avatar set from a picture, and bob's fetched.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTransferTest {
    /**
     * Bob's client is shared by every test. The tests run in name order and build on each other: d
     * receives a file, e saves it, and f deletes it and saves it again.
     */
    private static Peer peer;
    private static Path memory;


    @BeforeClass
    public static void start() throws Exception {
        // the phone's memory: MicroEmulator's file system lives under the home, root c/
        Path home = Files.createTempDirectory("home");
        // This must be set before the program starts so that MicroEmulator's file system root
        // resolves under the temporary home rather than the real one.
        System.setProperty("user.home", home.toString());
        memory = Files.createDirectories(home.resolve(".microemulator/filesystem/c"));
        RunningProgram.start();
        RunningProgram.signInAlice();
        peer = new Peer("bob", "bob123");
    }


    /** The rows the file manager shows. */
    private static String[] rows() throws Exception {
        // The screen's private row list, read by reflection: a raw Vector of FileEntry, in the
        // order shown.
        Field field = FileManagerScreen.class.getDeclaredField("entries");
        field.setAccessible(true);
        Vector entries = (Vector) field.get(AppCanvas.getCurrentScreen());
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((FileEntry) entries.elementAt(i)).name;
        }
        return names;
    }

    /** On the file manager: the folder c/ opened, then the file named, then Send (all with the left key); the folder's rows. */
    private static String[] pick(String name) throws Exception {
        select("c/");
        String[] listed = select(name);
        sendOpened();
        return listed;
    }

    /** Waits until the upload's thread has ended: its end goes back from the file manager, even from one opened after it. */
    private static void uploaded() throws Exception {
        // Tests call this before opening another file manager, since an upload ending later would
        // close that one.
        RunningProgram.waitFor(() -> !RunningProgram.busy("FileTransferTask.run"));
    }

    /**
     * Whether no proxy thread runs (Jsr75Proxy.run). The file manager's left key starts its next command on the display's
     * event thread, which waits there until the last one has ended; and the last one, building the screen, waits for that
     * thread to repaint it (ChoiceGroup.setItems): the program would hang.
     */
    private static boolean proxyDone() {
        return !RunningProgram.busy("Jsr75Proxy.run");
    }

    /** The list the last row was chosen in: the next listing is built in a list of its own. */
    private static Object chosenIn;

    private static String[] select(String name) throws Exception {
        Field field = FileManagerScreen.class.getDeclaredField("list");
        field.setAccessible(true);
        // the proxy's thread lists the rows and builds the screen again: they are shown once a new list is there with its left key
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof FileManagerScreen && field.get(AppCanvas.getCurrentScreen()) != null
                && field.get(AppCanvas.getCurrentScreen()) != chosenIn && AppCanvas.getCurrentScreen().leftLabel != null
                && java.util.Arrays.asList(rows()).contains(name) && proxyDone());
        // Kept before the press, so the next select waits for the list built after it.
        chosenIn = field.get(AppCanvas.getCurrentScreen());
        String[] listed = rows();
        // The wait above guarantees the name is listed, so indexOf is never -1 here.
        RunningProgram.onDisplay(() -> ((ChoiceGroup) field.get(AppCanvas.getCurrentScreen())).setSelectedIndex(java.util.Arrays.asList(listed).indexOf(name)));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        return listed;
    }

    /**
     * Any status but 200 fails the test before the body is read. The body is read to the end of
     * the stream and returned whole.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        }
    }

    @Test
    public void a_aFileGoesToTheContactInChunksAndArrivesWhole() throws Exception {
        // 20000 bytes: chunks of 8192, 8192 and 3616
        byte[] file = new byte[20000];
        for (int i = 0; i < file.length; i++) {
            // Bytes i*31 + i/7, cut to 8 bits: byte 256 is 36 where byte 0 is 0. Because of the
            // i/7 term, a chunk shifted by 256 bytes doesn't match, so the final comparison
            // catches misordered chunks.
            file[i] = (byte) (i * 31 + i / 7);
        }
        Files.write(memory.resolve("notes.bin"), file);
        // send a file to bob: the phone's roots first (as the contact menus ask for them), then the file manager
        Vector[] roots = new Vector[1];
        new Jsr75Proxy(new ProxyListenerAdapter() {
            public void onFileList(int kind, Vector entries) {
                roots[0] = entries;
            }
        }).requestRootListing();
        RunningProgram.waitFor(() -> roots[0] != null);
        // Bob's roster item as the only recipient of the picked file.
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showPicker(0, roots[0], true, new RosterItem[] {AppState.findRosterItem("bob@chatapp.example")}, 1));
        pick("notes.bin");
        peer.waitFor("</message>", 1);
        Matcher m = Pattern.compile("<file [^>]*url=\"([^\"]+)\"").matcher(peer.text());
        assertTrue(peer.text(), m.find());
        assertTrue(peer.text().contains("from=\"alice@chatapp.example/"));
        assertTrue(peer.text().contains("name=\"notes.bin\" size=\"20000\""));
        // Equal to the written 20000 bytes only if all three chunks arrived, in order.
        assertArrayEquals(file, fetch(m.group(1)));
        // the upload over, its progress panel closes: the screen it was opened from is back
        RunningProgram.waitFor(() -> !(AppCanvas.getCurrentScreen() instanceof FileManagerScreen));
    }

    @Test
    public void b_theOwnAvatarIsSetFromAPictureAndBobsIsFetched() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        byte[] picture = Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/displaypictures.png"));
        Files.write(memory.resolve("me.png"), picture);
        // This file is not a picture. The assertion below requires that the listing the picture is
        // picked from does not show it.
        Files.write(memory.resolve("readme.txt"), "not a picture".getBytes("UTF-8"));
        // the settings' Display pictures row
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showForm(8));
        assertTrue(!java.util.Arrays.asList(pick("me.png")).contains("readme.txt"));
        // bob asks for alice's vCard: its photo is the picture
        RunningProgram.waitFor(() -> Files.exists(RunningProgram.data.resolve("avatars/alice"))
                && Files.size(RunningProgram.data.resolve("avatars/alice")) == picture.length);
        // Bob's request waits until the upload's thread has ended, and so does the next test.
        uploaded();
        peer.send("<iq type='get' id='v1' to='alice@chatapp.example'><vCard xmlns='vcard-temp'/></iq>");
        peer.waitFor("</vCard>", 1);
        // The basic Base64 decoder rejects line breaks, so the photo must come as one unbroken
        // line.
        Matcher m = Pattern.compile("<BINVAL>([^<]+)</BINVAL>").matcher(peer.text());
        assertTrue(peer.text(), m.find());
        assertArrayEquals(picture, Base64.getDecoder().decode(m.group(1)));

        // bob uploads his own, then the program fetches it
        String data = Base64.getEncoder().encodeToString(picture);
        // The whole picture goes in one chunk. The finish carries the same sid, and bob waits for
        // its reply before the program fetches.
        peer.send("<iq type='set' id='a.0'><chunk type='avatar' sid='a'>" + data + "</chunk></iq>");
        peer.send("<iq type='set' id='a.end'><finish type='avatar' sid='a'/></iq>");
        peer.waitFor("id=\"a.end\"", 1);
        // Fetched under the full address. Both the bare and the full address must then find the
        // avatar.
        AppCanvas.getAvatarManager().fetch("bob@chatapp.example/raw");
        RunningProgram.waitFor(() -> AppCanvas.getAvatarManager().getAvatar("bob@chatapp.example") != null);
        assertNotNull(AppCanvas.getAvatarManager().getAvatar("bob@chatapp.example/raw"));
        assertTrue(!AppCanvas.getAvatarManager().isFetching());
    }

    /** On the file manager: the file opened (one picked, or the picture or voice note captured), then Send. */
    private static void sendOpened() throws Exception {
        // Send is recognised by the left key's label, string 51 of the installed language.
        String send = AppState.getString((short) 51);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof FileManagerScreen
                && send.equals(AppCanvas.getCurrentScreen().leftLabel) && proxyDone());
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
    }

    @Test
    public void c_aPictureFromTheChatAndAVoiceNoteFromTheMessagesMenuGoToTheContact() throws Exception {
        RosterItem bob = AppState.findRosterItem("bob@chatapp.example");
        // Bob's text keeps the earlier tests' files, so the waits below count on from this number:
        // before + 1 for the picture, before + 2 for the voice note.
        int before = peer.count("<file ");
        // the chat's Send picture: the camera stand-in's snapshot, a PNG
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showList(32, null, false, new RosterItem[] {bob}, null, 0L));
        sendOpened();
        peer.waitFor("<file ", before + 1);
        uploaded();
        assertTrue(peer.text(), peer.text().contains("name=\"picture.png\""));
        // the messages menu's Voice message to the contact highlighted: recorded until Done, a WAV
        RunningProgram.onDisplay(() -> {
            RosterScreen.rosterList.setSelectedObject(bob);
            AppCanvas.getInstance().navigateTo(51, null, false);
        });
        String done = AppState.getString((short) 20);
        RunningProgram.waitFor(() -> done.equals(AppCanvas.getCurrentScreen().leftLabel));
        // The recording lasts about a second before Done, enough for the WAV to pass the 8000-byte
        // check below.
        Thread.sleep(1000);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        sendOpened();
        peer.waitFor("<file ", before + 2);
        // The attributes must come in this order, next to each other.
        Matcher m = Pattern.compile("name=\"voicemessage\" size=\"(\\d+)\" url=\"([^\"]+)\"").matcher(peer.text());
        assertTrue(peer.text(), m.find());
        byte[] wav = fetch(m.group(2));
        // A WAV file starts with the four ASCII bytes RIFF.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertTrue(wav.length > 8000);
        uploaded();
    }

    @Test
    public void d_aFileFromBobIsListedWithTheReceivedFilesNotInTheInbox() throws Exception {
        // Count 6 must grow by one and count 1 stay as it was: the file is not counted with the
        // inbox.
        int files = AppState.getCount(6);
        int inbox = AppState.getCount(1);
        String data = Base64.getEncoder().encodeToString("hello alice".getBytes("UTF-8"));
        peer.send("<iq type='set' id='f.0'><chunk type='saf' sid='f' to='alice@chatapp.example'>" + data + "</chunk></iq>");
        // The finish gives the file its name. The chunk before it, under the same sid, holds the
        // 11 bytes of "hello alice".
        peer.send("<iq type='set' id='f.end'><finish type='saf' sid='f' name='hi.txt'/></iq>");
        RunningProgram.waitFor(() -> AppState.getCount(6) == files + 1);
        assertEquals(inbox, AppState.getCount(1));
    }

    @Test
    public void e_theReceivedFilesNoticeSavesBobsFileOnThePhone() throws Exception {
        // the notices' Files (1) row: bob's hi.txt fetched from the address in its notice, saved in the phone's memory, a dialog says where
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(78, "", false, false)));
        Path saved = memory.resolve("MessengerGames/hi.txt");
        // 11 bytes is the length of "hello alice". The dialog saying where it was saved must be
        // open too.
        RunningProgram.waitFor(() -> Files.exists(saved) && Files.size(saved) == 11 && AppCanvas.getInstance().getPopup() != null);
        assertEquals("hello alice", new String(Files.readAllBytes(saved), "UTF-8"));
        // Saving from the notice empties count 6.
        assertEquals(0, AppState.getCount(6));
    }

    @Test
    public void f_theFileRowOfTheMessagesSavesTheFileAndStaysListed() throws Exception {
        // Messages, the received files: fire on bob's row saves hi.txt again; the dialog's key leaves the row in its list
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().closeDialog());
        Path saved = memory.resolve("MessengerGames/hi.txt");
        // Deleted so that the wait below sees a new save, not the file from test e.
        Files.delete(saved);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(6, null, true));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        RunningProgram.waitFor(() -> Files.exists(saved) && Files.size(saved) == 11 && AppCanvas.getInstance().getPopup() != null);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // After the save and the dialog's key, bob's row is still the one row of list 6.
        assertEquals(1, AppState.getList(6, false).size());
    }

    @Test
    public void g_theContactsGroupsSendPictureGoesToTheContactChosen() throws Exception {
        // Counted from here, since test c already sent a picture.png.
        int before = peer.count("name=\"picture.png\"");
        // the group list's Contacts (its first row), Contact the group, Send picture: the contacts to choose, then the camera
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().showMainScreen();
            AppCanvas.getInstance().selectTab(2);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        RunningProgram.onDisplay(() -> ((GroupListScreen) AppCanvas.getCurrentScreen()).onMenuItemChosen(new MenuPanel(10, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        Field list = AccountWizard.class.getDeclaredField("accountList");
        list.setAccessible(true);
        // Only the first row is checked, so the picture goes to that contact alone.
        RunningProgram.onDisplay(() -> ((ChoiceGroup) list.get(AppCanvas.getCurrentScreen())).setChecked(0, true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        sendOpened();
        peer.waitFor("name=\"picture.png\"", before + 1);
        uploaded();
    }

    @Test
    public void h_theContactMenusSendFileSendsAFileToThatContact() throws Exception {
        Files.write(memory.resolve("note.txt"), "a note for bob".getBytes("UTF-8"));
        int before = peer.count("<file ");
        // bob chosen in the contact list, his menu's Send file (76): the phone's files for him
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().showMainScreen();
            // The roster screen is given the item's session, not the item.
            RosterScreen.getInstance().setSelectedItem(AppState.findRosterItem("bob@chatapp.example").session);
            RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(76, "", false, false));
        });
        pick("note.txt");
        peer.waitFor("<file ", before + 1);
        // 14 is the length of "a note for bob".
        assertTrue(peer.text(), peer.text().contains("name=\"note.txt\" size=\"14\""));
    }

    /** A listener that takes one answer of the proxy; the others don't come. */
    private abstract static class ProxyListenerAdapter implements ProxyListener {
        public void onAudioCaptured(byte[] data, long durationMs) {
        }

        public void onCaptureError(Exception e, boolean duringCapture) {
        }

        public void onContactsRead(ContactEntry[] contacts) {
        }

        public void onContactsWritten() {
        }

        public void onError(Exception e) {
        }

        public void onFileList(int kind, Vector entries) {
        }

        public void onFileOpened(FileEntry entry) {
        }

        public void onPictureTaken(byte[] data) {
        }

        public void onStreamFinished() {
        }
    }

    @Test
    public void i_aProgressPanelWithNoMessageHasItsBarBelowItsTitleAndTakesAShortTimeAfterALongOne() throws Exception {
        // One-element arrays carry the results out of the display-thread block.
        SegmentedBar[] bar = {null};
        BoxItem[] panel = {null};
        int[] below = {0};
        // built as a transfer builds its panel (AppCanvas.startTransfer), with no message over the bar
        RunningProgram.onDisplay(() -> {
            BaseScreen screen = AppCanvas.getCurrentScreen();
            bar[0] = new SegmentedBar(0, 0, 0, 0, 0, 0, screen, null, null, 8);
            panel[0] = new BoxItem(screen, BaseScreen.getScreenWidth(), screen.getContentHeight(), ImageLoader.getDefaultFont(), bar[0], false, "notes.bin", null);
            // Painted once into an offscreen image 200 pixels high, so the layout sets the bar's
            // top.
            panel[0].paint(new GraphicsPainter(javax.microedition.lcdui.Image.createImage(BaseScreen.getScreenWidth(), 200).getGraphics()));
            // The bar must start below the screen's title and the panel's own title bar together.
            below[0] = screen.getTitleHeight() + panel[0].getTitleBar().getLayoutHeight();
        });
        assertTrue(bar[0].top + " under " + below[0], bar[0].top > below[0]);
        // a long job's time, then a short one's: the short one's first tick fills the bar
        panel[0].setElapsedTime(60000);
        panel[0].setElapsedTime(10);
        BoxItem.addElapsed(panel[0], 500);
        BoxItem.updateProgress(panel[0]);
        assertEquals(panel[0].getMaximum(), bar[0].value);
    }

    @Test
    public void j_twoCommandsAskedBackToBackRunOneAfterTheOther() throws Exception {
        // two root listings asked at once of one proxy: the second runs once the first has ended, never beside it
        int[] running = new int[3];
        Jsr75Proxy proxy = new Jsr75Proxy(new ProxyListenerAdapter() {
            public void onFileList(int kind, Vector entries) {
                synchronized (running) {
                    running[1] = Math.max(running[1], ++running[0]);
                }
                try {
                    // The 300 ms wait keeps the first listing open long enough that a second one
                    // run beside it would push running[1] to 2.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                synchronized (running) {
                    running[0]--;
                    running[2]++;
                }
            }
        });
        proxy.requestRootListing();
        proxy.requestRootListing();
        RunningProgram.waitFor(() -> running[2] == 2);
        // 1 means the two listings never overlapped.
        assertEquals(1, running[1]);
    }
}
