package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-app browser, signed in as alice, opened from the contact list's menu on the stand-in's
 * test site (stubs/server/data/web): a link followed and Back, a form filled in and sent by POST
 * and by GET (the stand-in's answer page lists what it got), a file saved to the phone's memory
 * (MicroEmulator's file system under a home of the test's own).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    private static Path home;

    @BeforeClass
    public static void start() throws Exception {
        // MicroEmulator keeps its file system under user.home, so the property is set before the
        // program starts.
        home = Files.createTempDirectory("browserhome");
        System.setProperty("user.home", home.toString());
        // The root c is where the browser saves files; g_ moves it away for a while.
        Files.createDirectories(home.resolve(".microemulator/filesystem/c"));
        RunningProgram.start();
        RunningProgram.signInAlice();
        // the contact list's menu item "Web browser"
        RunningProgram.onDisplay(() -> RosterScreen.getInstance().onMenuItemChosen(new MenuPanel(123, AppState.getString((short) 778))));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof BrowserScreen && pageText().contains("Test site"));
    }


    private static void press(int gameAction) throws Exception {
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(gameAction));
    }

    /** The text of the page shown: the text elements of the browser's top layer. */
    private static String pageText() throws Exception {
        // The private array of layers is read through reflection.
        Field field = ErrorLogger.class.getDeclaredField("components");
        field.setAccessible(true);
        UiComponent[] layers = (UiComponent[]) field.get(ErrorLogger.getInstance());
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < layers.length; i++) {
            collect(layers[i], text);
        }
        return text.toString();
    }

    private static void collect(UiComponent component, StringBuffer text) {
        if (component instanceof ScrollPanel) {
            // Only a ScrollPanel's child 0 is followed.
            collect(((ScrollPanel) component).getChild(0), text);
        } else if (component instanceof UiContainer) {
            for (int i = 0; i < ((UiContainer) component).getChildCount(); i++) {
                collect(((UiContainer) component).getChild(i), text);
            }
        } else if (component instanceof TextElement) {
            for (int i = 0; i < ((TextElement) component).lines.size(); i++) {
                // Each line ends with '\n', so text wrapped across two lines does not match a
                // contains check.
                text.append(((TextElement) component).lines.elementAt(i)).append('\n');
            }
        }
    }

    private static UiComponent focused() {
        return ErrorLogger.getInstance().getFocused();
    }

    /** Down to the link whose address ends so. */
    private static void downToLink(String end) throws Exception {
        // At most 8 presses. The loop does not fail when the link is not found; the steps after it
        // do.
        for (int i = 0; i < 8 && !(focused() instanceof TextElement && ((TextElement) focused()).getHref().endsWith(end)); i++) {
            press(Canvas.DOWN);
        }
    }

    /** Down until the focus is on a control of that type (text 1, check box 3, submit 6). */
    private static ActionEvent downToControl(int type) throws Exception {
        // The key is pressed before the check, so a control already focused does not count, and
        // two calls in a row reach the next control of the same type.
        for (int i = 0; i < 8; i++) {
            press(Canvas.DOWN);
            if (focused() instanceof ActionEvent && ((ActionEvent) focused()).type == type) {
                return (ActionEvent) focused();
            }
        }
        throw new AssertionError("no control of type " + type + "; focus on " + focused());
    }

    /** The browser menu's Back: the menu opens on it. */
    private static void back(String expected) throws Exception {
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // The first press opens the menu, which opens on Back, and the second one chooses it.
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        shown(expected);
    }

    /** Waits for the page with that text, and for its loading thread to end: it shows the page, then puts it in the history and the menu, and takes keys. */
    private static void shown(String text) throws Exception {
        RunningProgram.waitFor(() -> pageText().contains(text) && !RunningProgram.busy("PageLoadThread.run", "OpenPageThread.run"));
    }

    @Test
    public void a_aLinkOfThePageIsFollowedAndBackReturns() throws Exception {
        assertTrue(pageText().contains("Large red text"));
        // The first DOWN focuses the page's first link.
        press(Canvas.DOWN);
        TextElement link = (TextElement) focused();
        assertEquals("http://www.chatapp.example/page2.html", link.getHref());
        assertEquals("Second page", link.lines.elementAt(0));
        press(Canvas.FIRE);
        shown("You followed the link.");
        back("Test site");
    }

    @Test
    public void b_aFormIsFilledInAndSentByPostAndByGet() throws Exception {
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals("http://www.chatapp.example/form.html", ((TextElement) focused()).getHref());
        press(Canvas.FIRE);
        shown("Search:");
        // the name field: its editor, the text typed and Ok
        downToControl(1);
        press(Canvas.FIRE);
        // The editor is a Displayable of its own that replaces the canvas.
        RunningProgram.waitFor(() -> AppCanvas.getDisplay().getCurrent() instanceof InputBox);
        InputBox editor = (InputBox) AppCanvas.getDisplay().getCurrent();
        Field ok = InputBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        RunningProgram.onDisplay(() -> {
            editor.setString("Ann Lee");
            // The editor's Ok command is fired directly through commandAction, with no key press.
            editor.commandAction((Command) ok.get(editor), editor);
        });
        RunningProgram.waitFor(() -> AppCanvas.getDisplay().getCurrent() == AppCanvas.getInstance());
        // the check box unchecked: it is not sent
        ActionEvent box = downToControl(3);
        press(Canvas.FIRE);
        // The box starts checked, and one FIRE unchecks it.
        assertFalse(box.checked);
        downToControl(6);
        press(Canvas.FIRE);
        shown("Sent by POST");
        String sent = pageText();
        assertTrue(sent, sent.contains("name = Ann Lee") && sent.contains("from = post-form") && sent.contains("send = Send"));
        // The unchecked box's value "news" is not in the POST.
        assertFalse(sent, sent.contains("news"));
        back("Search:");
        // the second form's button (after the first one's), by GET with its field's own value
        downToControl(6);
        downToControl(6);
        press(Canvas.FIRE);
        shown("Sent by GET");
        // the select sends its selected option
        assertTrue(pageText(), pageText().contains("q = phones") && pageText().contains("in = news"));
        back("Search:");
        back("Test site");
    }

    @Test
    public void c_aFileThatIsNotAPageIsSaved() throws Exception {
        // The fourth DOWN reaches sample.bin.
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        assertEquals("http://www.chatapp.example/files/sample.bin", ((TextElement) focused()).getHref());
        press(Canvas.FIRE);
        Path saved = home.resolve(".microemulator/filesystem/c/MessengerGames/sample.bin");
        // The popup shows once saving has finished.
        RunningProgram.waitFor(() -> Files.exists(saved) && AppCanvas.getInstance().getPopup() != null);
        assertEquals("A file from the test site, to be saved by the browser.\n", new String(Files.readAllBytes(saved), "UTF-8"));
    }

    @Test
    public void d_aPageThatFailsShowsTheDialogWhoseOkLoadsThePageShownAgain() throws Exception {
        // Closes the popup left over from c_'s save.
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().closeDialog());
        downToLink("missing.html");
        press(Canvas.FIRE);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppCanvas.getInstance().getPopup().actionId == 17);
        assertEquals("http://www.chatapp.example/missing.html", AppCanvas.getInstance().getPopup().label);
        // Requests for the page shown before the reload.
        int loads = requests("GET http://www.chatapp.example/ ");
        // its OK (the left soft key): the reload row
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> requests("GET http://www.chatapp.example/ ") == loads + 1 && pageText().contains("Test site"));
    }

    private static int requests(String part) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(java.nio.file.Paths.get("target/chatserver.log"))) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void e_aTableCellWhoseImagesFillItsLinesAndAColourInRgbFormAreLaidOutAsWritten() throws Exception {
        // three images wider than the cell, each on a line of its own, then a text line under them
        Files.write(RunningProgram.data.resolve("web/www.chatapp.example/table.html"), ("<html><body><table width=\"100%\"><tr><td>"
                + "<img src=\"dot.png\" width=\"400\" height=\"20\" alt=\"a\"/><img src=\"dot.png\" width=\"400\" height=\"20\" alt=\"b\"/>"
                + "<img src=\"dot.png\" width=\"400\" height=\"20\" alt=\"c\"/>Cell end</td></tr></table></body></html>").getBytes("UTF-8"));
        // The page is fetched and laid out without a screen.
        UiContainer page = new Browser(false).fetchPage("http://www.chatapp.example/table.html", "GET", null, null).getContainer();
        UiComponent[] cell = new UiComponent[4];
        find(page, cell);
        assertTrue(cell[2] != null && cell[3] != null);
        // The text line starts right under the third image.
        assertEquals(cell[2].positionY + cell[2].getPreferredHeight(), cell[3].positionY);
        // rgb(0, 160, 0) is the colour #00a000 is
        assertEquals(ErrorLogger.parseColor(new StyleParser("#00a000")), ErrorLogger.parseColor(new StyleParser("rgb(0, 160, 0)")));
    }

    /** The cell's images in their order and its text "Cell end" (the last). */
    private static void find(UiComponent component, UiComponent[] cell) {
        if (component instanceof ImageItem) {
            // The first three images fill slots 0 to 2 in order; any further image overwrites slot
            // 2.
            cell[cell[0] == null ? 0 : cell[1] == null ? 1 : 2] = component;
        } else if (component instanceof TextElement && ((TextElement) component).lines.contains("Cell end")) {
            cell[3] = component;
        } else if (component instanceof UiContainer) {
            for (int i = 0; i < ((UiContainer) component).getChildCount(); i++) {
                find(((UiContainer) component).getChild(i), cell);
            }
        }
    }

    @Test
    public void f_aPageThatFailsToLoadAgainClosesItsProgressDialogAndLeavesThePageShown() throws Exception {
        Path index = RunningProgram.data.resolve("web/www.chatapp.example/index.html");
        Path away = index.resolveSibling("index.away");
        // The start page is moved away so that reloading it fails; finally puts it back for the
        // tests after this one.
        Files.move(index, away);
        try {
            downToLink("missing.html");
            press(Canvas.FIRE);
            RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppCanvas.getInstance().getPopup().actionId == 17);
            int loads = requests("GET http://www.chatapp.example/ ");
            // its OK loads the page shown again, which is gone now
            RunningProgram.press(AppCanvas.leftSoftKeyCode);
            RunningProgram.waitFor(() -> requests("GET http://www.chatapp.example/ ") == loads + 1 && AppCanvas.getInstance().getPopup() == null);
            assertTrue(pageText().contains("Test site"));
        } finally {
            Files.move(away, index);
        }
    }

    @Test
    public void g_aFileIsNotSavedWhereThePhoneHasNoMemoryToSaveTo() throws Exception {
        Path root = home.resolve(".microemulator/filesystem/c");
        Path away = home.resolve("c.away");
        // Without the root c, there is no memory to save to.
        Files.move(root, away);
        try {
            downToLink("sample.bin");
            press(Canvas.FIRE);
            RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppData.getString((short) 787).equals(AppCanvas.getInstance().getPopup().label));
        } finally {
            Files.move(away, root);
            // The popup is closed so that the next test starts with none.
            RunningProgram.onDisplay(() -> AppCanvas.getInstance().closeDialog());
        }
    }

    @Test
    public void h_theLoadingIndicatorBuiltWithNoFramesPaintsTakesItsFramesHeightAndRunsAgainAfterAStop() throws Exception {
        javax.microedition.lcdui.Image[] frames = {javax.microedition.lcdui.Image.createImage(8, 12), javax.microedition.lcdui.Image.createImage(8, 12)};
        AnimatedTextItem[] item = {null};
        // built as the browser builds its indicator (BrowserScreen.setLoading): no sprite sheet, its frames set after
        RunningProgram.onDisplay(() -> {
            item[0] = new AnimatedTextItem(0, 20, 0, 0, 0, 0, AppCanvas.getCurrentScreen(), null, 0, false, 250, "Loading", null);
            // Painted before any frames are set, as the browser does; this must not throw.
            item[0].paint(new GraphicsPainter(javax.microedition.lcdui.Image.createImage(176, 40).getGraphics()));
            item[0].setFrames(frames, 6);
        });
        // The item's height comes from its frames, which are 12 high.
        assertEquals(12, item[0].getLayoutHeight());
        item[0].startAnimation();
        item[0].stopAnimation();
        // the first run's thread has ended (it sleeps one frame's 250 ms at most), then the indicator is started again
        Thread.sleep(600);
        int stoppedAt = item[0].frameIndex;
        item[0].startAnimation();
        RunningProgram.waitFor(() -> item[0].frameIndex != stoppedAt);
        item[0].stopAnimation();
    }

    @Test
    public void i_aChildAddedAgainToItsContainerMovesToItsEnd() throws Exception {
        UiContainer container = new UiContainer();
        UiComponent first = new UiComponent();
        UiComponent second = new UiComponent();
        container.addChild(first);
        container.addChild(second);
        // Adding a child again moves it to the end: the count stays 2.
        container.addChild(first);
        assertEquals(2, container.getChildCount());
        assertEquals(second, container.getChild(0));
        assertEquals(first, container.getChild(1));
        assertEquals(container, first.parent);
    }

    @Test
    public void j_aFocusedComponentLeftOfTheViewIsScrolledBackIntoIt() throws Exception {
        UiContainer content = new UiContainer();
        UiComponent narrow = new UiComponent();
        narrow.setPreferredSize(40, 20);
        content.addChild(narrow);
        content.setPreferredSize(300, 300);
        ScrollPanel panel = new ScrollPanel(content, 257, false);
        panel.setPreferredSize(100, 100);
        panel.layout();
        // the view scrolled right, past the focused component
        panel.scrollBy(60, 0);
        assertEquals(60, panel.getScrollX());
        ErrorLogger.getInstance().setFocus(narrow);
        java.lang.reflect.Method scrollToFocus = ScrollPanel.class.getDeclaredMethod("scrollToFocus", int.class, int.class);
        scrollToFocus.setAccessible(true);
        scrollToFocus.invoke(panel, -1, -1);
        assertEquals(0, panel.getScrollX());
    }
}
