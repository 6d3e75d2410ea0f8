/*
 * Runs in name order against one started program. It waits for the language list, picks the first
 * entry with the left soft key, and compares the installed pack and string 6 with the pack file on
 * disk. It then points HTTP at a local server whose pack fails its check, and confirms the loaded
 * strings survive. The last tests cover ResourceKey as a hashtable key, the corner pixel of a
 * square-cornered image, and a ChoiceGroup's selection after its rows shrink.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The first start: the language list from the stand-in, the chosen pack checked, loaded and kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
    }

    @Test
    public void a_firstRunInstallsTheChosenPack() throws Exception {
        RunningProgram.waitForLanguageList();
        // Each installed language is held as a four-string array; the first must match the pack
        // the server lists.
        assertArrayEquals(new String[] {"English", "en", "LTR", "en"}, (String[]) ImageLoader.installedLanguages.elementAt(0));

        // The left soft key accepts the listed language, which moves the program on to the login
        // screen.
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof LoginScreen);
        byte[] pack = Files.readAllBytes(RunningProgram.data.resolve("lang/en.txt"));
        assertArrayEquals(pack, AppState.getLanguageData());
        List<String> lines = Files.readAllLines(RunningProgram.data.resolve("lang/en.txt"));
        // Takes the text after the two-character "6=" prefix, so a line such as "6=Exit" yields
        // "Exit".
        String exit = lines.stream().filter(l -> l.startsWith("6=")).findFirst().get().substring(2);
        assertEquals(exit, AppState.getString((short) 6));
    }

    @Test
    public void b_aPackThatFailsItsCheckShowsTheFailure() throws Exception {
        // a service whose pack's xor byte doesn't match its data
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same five-byte body.
        bad.createContext("/", exchange -> {
            byte[] body = {0, 2, 0x7f, 'a', 'b'};
            // The declared length equals the body length, so the client reads exactly these five
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        bad.start();
        // The finally block restores the usual port, so later tests reach the normal server again
        // even if an assertion fails.
        System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
        try {
            // Captured first to show that a pack failing its check does not replace the strings
            // already loaded.
            String before = AppState.getString((short) 6);
            AppCanvas.getInstance().forceDefaultLanguage();
            // State 20 is the failure state the test waits for before comparing.
            RunningProgram.waitFor(() -> InitialScreen.getState() == 20);
            assertEquals(before, AppState.getString((short) 6));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(RunningProgram.httpPort));
            bad.stop(0);
        }
    }

    @Test
    public void c_anEqualResourceKeyFindsTheEntryStoredUnderItsTwin() throws Exception {
        java.util.Hashtable table = new java.util.Hashtable();
        // Two separate but equal keys: the lookup succeeds only if ResourceKey's equals and
        // hashCode agree.
        table.put(new ResourceKey(null, 6, "en"), "Exit");
        assertEquals("Exit", table.get(new ResourceKey(null, 6, "en")));
    }

    @Test
    public void d_aRoundedImageTakesTheCornerArcsItIsGiven() throws Exception {
        // square corners (arcs 0): the corner pixel is part of the shape, not cut away as transparent
        javax.microedition.lcdui.Image image = ImageLoader.createRoundedRectImage(20, 20, 0, 0);
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // Masks the alpha byte; 0xFF there means the pixel is fully opaque.
        assertEquals(0xFF000000, corner[0] & 0xFF000000);
    }

    @Test
    public void e_aChoiceListGivenFewerRowsKeepsItsSelectionOnARowThatFireChecks() throws Exception {
        RunningProgram.onDisplay(() -> {
            ChoiceGroup list = new ChoiceGroup(100, 100, 0, AppCanvas.getCurrentScreen(), 2, null);
            list.setItems(new String[] {"English", "Deutsch", "Francais", "Italiano"});
            list.setSelectedIndex(3);
            // Shrinking from four rows to two leaves the earlier index 3 out of range; the
            // selection is expected to settle on row 1, the last row.
            list.setItems(new String[] {"English", "Deutsch"});
            assertEquals(1, list.getSelectedIndex());
            list.onKeyReleased(0, 8);
            // The key release acts on the selected row, so row 1 becomes the first checked one.
            assertEquals(1, list.getFirstChecked());
        });
    }
}
