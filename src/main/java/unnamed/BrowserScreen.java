/*
 * Hosts an in-app browser screen. startBrowser wires a Browser and the shared controller, then
 * openPage fetches a URL, wraps the returned container in a drag-scrollable ScrollPanel and
 * rebuilds the soft-key menu. Key and pointer input reaches the controller only while no popup is
 * open and, for most inputs, only once a page is shown. pageShown and the loadingIndicator
 * throbber track loading: setLoading(false) starts the throbber, finishLoading stops it, and
 * render overlays it. history and currentPage form a back stack, and Back pops an entry and
 * reopens it on an OpenPageThread. updateScrollHeight tears the browser down, leaving browser and
 * controller null until startBrowser runs again.
 */
package unnamed;

import launcher.Launcher;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen for browsing HTML pages.
 * Main browser functionality with navigation and rendering.
 */
public final class BrowserScreen extends BaseScreen
        implements ComponentCommandListener, ComponentKeyListener, InputHandler {

    /**
     * Created and wired by startBrowser, and set back to null by updateScrollHeight.
     */
    private Browser browser;
    /**
     * Shared instance from ErrorLogger.getInstance() that holds the pushed page components and
     * receives forwarded input and paint calls.
     */
    private ErrorLogger controller;
    /**
     * False while a load is in progress and true once finishLoading has run. It gates input
     * forwarding, menu rebuilding and the throbber overlay.
     */
    private boolean pageShown = false;
    /**
     * Set when the first openPage attempt ends, whether it succeeds or fails; render draws nothing
     * before that.
     */
    private boolean pageOpened = false;
    /**
     * Set when a key is released while a popup is open, so the next mid action or custom key is
     * skipped once and the flag is cleared.
     */
    private boolean keyHandled = false;
    private AnimatedTextItem loadingIndicator;
    /**
     * URLs of earlier pages, oldest first; currentPage itself is never in it.
     */
    private Vector history = null;
    String currentPage = null;
    /**
     * Six throbber images, loaded in the constructor and handed to each new loadingIndicator.
     */
    private Image[] throbberFrames = new Image[6];

    public final void onLeftAction() {}
    public final void onKey(int i, UiComponent component) {}
    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Rebuilds the menu items based on current state.
     */
    public final void onReload() {
        // The array is sized exactly: three fixed entries, plus one for chats and two for Back and
        // its separator. With history and chats that gives 6 entries (Back, separator, close,
        // chats, separator, exit); with neither it gives 3.
        int backCount = 0;
        int index = 0;
        int extraCount = 0;
        boolean hasChat = false;
        // The chat entry appears only when the display has a chat screen and ChatRoomManager
        // reports at least one item.
        if (display.getChatScreen() != null && ChatRoomManager.getItems() != null
                && ChatRoomManager.getItems().size() > 0) {
            hasChat = true;
            extraCount++;
        }
        if (history.size() > 0) {
            backCount = 2;
            extraCount += 2;
        }
        MenuPanel[] items = new MenuPanel[extraCount + 3];
        if (backCount != 0) {
            items[index++] = new MenuPanel(2, AppState.getString((short) 6));
            items[index++] = new MenuPanel(false);
        }
        items[index++] = new MenuPanel(5, AppState.getString((short) 7));
        if (hasChat) {
            items[index++] = new MenuPanel(4, AppState.getString((short) 26));
        }
        items[index++] = new MenuPanel(false);
        items[index++] = new MenuPanel(3, AppState.getString((short) 22), false, false);
        setRootMenuItems(items);
        setRightLabel(null);
    }

    /**
     * Handles the chosen menu item.
     */
    public final void onMenuItemChosen(MenuPanel menuPanel) {
        // These are the menu ids set in onReload: 2 goes back, 3 asks for confirmation before
        // exiting, 4 shows chats and 5 closes the screen.
        switch (menuPanel.top) {
            case 2:
                if (history.size() > 0) {
                    String prevPage = (String) history.lastElement();
                    // The popped entry becomes the current page, because background opens do not
                    // call pushPage.
                    currentPage = prevPage;
                    history.removeElementAt(history.size() - 1);
                    // A pending request is cancelled only while pageShown is false;
                    // setLoading(false) then shows the throbber.
                    if (!pageShown) {
                        browser.cancelPending();
                    }
                    setLoading(false);
                    // The open runs on an OpenPageThread as a background open, so no progress
                    // dialog appears and pushPage is not called.
                    new OpenPageThread(this, prevPage).start();
                    break;
                }
                break;
            case 3:
                // Remembered so that onDialogConfirmed treats the dialog with key 84 as the exit
                // confirmation.
                pendingState = 9;
                display.showMessage(84, null, null, AppState.getString((short) 606), this);
                break;
            case 4:
                display.showChats();
                updateScrollHeight();
                AppCanvas.requestRepaint();
                break;
            case 5:
                display.closeScreen();
                // Closing the screen also destroys the browser through updateScrollHeight.
                updateScrollHeight();
                AppCanvas.requestRepaint();
                break;
        }
    }

    /**
     * Handles a dialog result.
     */
    public final void onDialogConfirmed(int key) {
        display.closeDialog();
        switch (key) {
            case 3:
                display.closeScreen();
                updateScrollHeight();
                AppCanvas.requestRepaint();
                break;
            case 7:
            case 84:
                // Only the exit confirmation started in onMenuItemChosen leads to Launcher.exit;
                // any other pending state is just reset.
                switch (pendingState) {
                    case 9:
                        display.showMessage(16, null, null, AppState.getString((short) 301), this);
                        Launcher.exit();
                        pendingState = -1;
                        return;
                    default:
                        pendingState = -1;
                        return;
                }
        }
        // Every path resets pendingState, so a later dialog is not mistaken for the exit
        // confirmation.
        pendingState = -1;
    }

    /**
     * Handles a dialog result.
     */
    public final void onDialogCancelled(int state) {
        pendingState = -1;
        display.closeDialog();
        switch (state) {
            case 1:
                display.closeScreen();
                updateScrollHeight();
                AppCanvas.requestRepaint();
                break;
        }
    }

    /**
     * Handles mid action.
     */
    public final void onMidAction() {
        // The release of the key code mapped to action 8 is sent only while a page is shown and no
        // popup is open; otherwise the call only clears keyHandled.
        if (!popupOpen && !keyHandled && pageShown && display.getPopup() == null) {
            controller.releaseKey(AppCanvas.getInstance().getKeyCode(8));
            refresh();
            return;
        }
        keyHandled = false;
    }

    /**
     * Forwards a key press to the page.
     */
    public final boolean handleCustomKey(int keyCode, int action) {
        // The condition reduces to: action is not 8, or a page is shown with no display popup, and
        // in both cases popupOpen and keyHandled must be false. For example, action 8 during
        // loading is dropped, while other actions pass even before any page is shown.
        if (!popupOpen && !keyHandled
                && ((((pageShown && display.getPopup() == null)
                || (pageShown && display.getPopup() != null && action != 8))
                && action == 8) || action != 8)) {
            controller.dispatchKey(keyCode);
            refresh();
            return false;
        }
        keyHandled = false;
        return false;
    }

    /**
     * Forwards a key release to the page.
     */
    public final boolean handleSelectKey(int keyCode, int state) {
        if (!popupOpen) {
            controller.releaseKey(keyCode);
            return false;
        }
        // A release while a popup is open marks the key as handled, so the next mid action or
        // custom key is skipped once.
        keyHandled = true;
        return false;
    }

    /**
     * Forwards a pointer drag to the page.
     */
    public final boolean onContentDragged(int x, int y) {
        if (!popupOpen && pageShown) {
            controller.pointerDragged(x, y);
        }
        return false;
    }

    /**
     * Forwards a pointer press to the page (the page's components call a press pointerReleased).
     */
    public final boolean onContentPressed(int x, int y) {
        if (!popupOpen && pageShown) {
            controller.pointerReleased(x, y);
        }
        return false;
    }

    /**
     * Forwards a pointer release to the page (a tap: pointerPressed there).
     */
    public final boolean onContentReleased(int x, int y) {
        if (!popupOpen) {
            controller.pointerPressed(x, y);
        }
        return false;
    }

    /**
     * Opens a page by URL.
     */
    private void openPage(String url, boolean inBackground) {
        // fetchPage runs on the calling thread. Foreground opens come from startBrowser and first
        // show progress dialog 1; background opens come from OpenPageThread.
        try {
            if (!inBackground) {
                AppCanvas.getInstance().showMessage(1, null, AppState.getString((short) 780), this);
            }
            UiContainer container = browser.fetchPage(url, "GET", null, null).getContainer();
            // Earlier components are hidden before the new page's panel is pushed, so only the
            // latest page is drawn.
            controller.hideAll();
            ScrollPanel scrollPanel = new ScrollPanel(container, 257, true);
            scrollPanel.setListener(this);
            scrollPanel.setCommandListener(this);
            scrollPanel.dragScroll = true;
            controller.pushComponent(scrollPanel);
            pageOpened = true;
            // pageShown true means the page is displayed; false means loading is in progress
            // (the throbber that Back started stops).
            finishLoading(true);
            if (!inBackground) {
                // Only foreground opens push the URL, because Back has already set currentPage
                // itself.
                pushPage(url);
                AppCanvas.getInstance().closeDialog();
            }
            onReload();
            refresh();
        } catch (Throwable error) {
            ErrorLogger.log(error, "ScreenBrowserIntegrate.openPage()");
            // The failed load ends too: loading stops and the progress dialog closes; the screen is
            // drawn with its menu even when no page was opened before.
            pageOpened = true;
            finishLoading(true);
            if (!inBackground) {
                AppCanvas.getInstance().closeDialog();
            }
            onReload();
        }
    }

    /**
     * Starts the browser with the specified URL.
     */
    public final void startBrowser(String url) {
        // controller must be assigned before openPage, which calls hideAll and pushComponent on
        // it. pageShown starts false, so input stays blocked until the first load ends.
        try {
            pageShown = false;
            controller = ErrorLogger.getInstance();
            ErrorLogger.setSettings(new Theme("file://theme.properties"));
            browser = new Browser(false);
            // The same name is removed again in updateScrollHeight.
            browser.registeredNames.addElement("testingcookies");
            browser.screenListener = this;
            browser.pageSink = this;
            openPage(url, false);
        } catch (Throwable error) {
            ErrorLogger.log(error, "ScreenBrowserIntegrate.startBrowser()");
        }
    }

    /**
     * Destroys the browser and releases its resources.
     */
    public final void updateScrollHeight() {
        // Called after each closeScreen in this class. Afterwards browser, controller and
        // loadingIndicator are null until startBrowser runs.
        throbberFrames = null;
        try {
            if (browser != null) {
                browser.registeredNames.removeElement("testingcookies");
            }
            ErrorLogger.getInstance();
            ErrorLogger.clearInstance();
        } catch (RuntimeException error) {
            ErrorLogger.log(error, "ScreenBrowserIntegrate.destroyBrowser()");
        }
        browser = null;
        controller = null;
        loadingIndicator = null;
    }

    public BrowserScreen() {
        // The field initializer has already created the array, so all six frames are loaded here.
        if (throbberFrames != null) {
            throbberFrames[0] = FontUtil.loadImage("throbber-1");
            throbberFrames[1] = FontUtil.loadImage("throbber-2");
            throbberFrames[2] = FontUtil.loadImage("throbber-3");
            throbberFrames[3] = FontUtil.loadImage("throbber-4");
            throbberFrames[4] = FontUtil.loadImage("throbber-5");
            throbberFrames[5] = FontUtil.loadImage("throbber-6");
        }
        // history starts empty, and currentPage stays null until the first foreground open pushes
        // a URL.
        history = new Vector();
    }

    /**
     * Sets the loading state.
     */
    public final void setLoading(boolean shown) {
        // Any running throbber is stopped before it is replaced, so only one animates at a time.
        // When shown is false, a new indicator with the loading text and the six frames is
        // started.
        pageShown = shown;
        if (loadingIndicator != null) {
            loadingIndicator.stopAnimation();
        }
        if (!pageShown) {
            String message = AppState.getString((short) 285);
            loadingIndicator = new AnimatedTextItem(0, 20, 0, 0, 0, 0, this, null, 0, false, 250, message, super.font);
            loadingIndicator.setAlignment(0);
            loadingIndicator.setFrames(throbberFrames, 6);
            loadingIndicator.startAnimation();
        }
        refresh();
    }

    /**
     * Finishes loading.
     */
    public final void finishLoading(boolean unused) {
        // Marks the page as shown and stops the throbber without discarding it; render stops
        // painting the throbber because pageShown is now true.
        pageShown = true;
        if (loadingIndicator != null) {
            loadingIndicator.stopAnimation();
        }
        refresh();
    }

    /**
     * Pushes a page onto the navigation stack.
     */
    public final void pushPage(String url) {
        // Worked example: opening A gives current A and history []. Loading B gives history [A]
        // and current B. Back then pops A, sets current to A and empties history, and reopens A
        // without pushing it again.
        if (currentPage != null) {
            history.addElement(currentPage);
        }
        currentPage = url;
    }

    /**
     * Handles item selection events.
     */
    public final void onItemSelected(int action) {
        switch (action) {
            case 17:
                // Action 17 is the id passed to the dialog built in showDialog.
                AppCanvas.getInstance().reloadPage();
                AppCanvas.getInstance();
                AppCanvas.resetState();
                break;
        }
    }

    /**
     * Shows a dialog with the specified title and message.
     */
    public final void showDialog(String title, String message) {
        AppCanvas canvas = AppCanvas.getInstance();
        // The dialog is 20 pixels narrower than the canvas, for example 220 on a 240-wide canvas.
        int width = canvas.getCanvasWidth() - 20;
        MenuPanel dialog = new MenuPanel(17, message, this, this, true, width, title, AppState.getString((short) 42), null, null);
        AppCanvas.getInstance().showPanel(dialog);
    }

    /**
     * Paints the page; render() paints the whole screen itself, so the base render never calls
     * this.
     */
    public final void onPaint(GraphicsPainter graphics) {
        controller.paint(graphics.getGraphics());
    }

    /**
     * Renders the screen.
     */
    public final void render(GraphicsPainter graphics) {
        // The page is painted first, then the title bar and menus on top. During loading, the
        // content area is cleared with the background, the throbber is painted, and the right
        // label is set, which onRightAction uses to cancel.
        if (pageOpened) {
            ErrorLogger.requestRepaint(true);
            controller.paint(graphics.getGraphics());
            paintTitleBar(graphics);
            paintMenus(graphics);
            if (!pageShown) {
                graphics.setClip(0, titleHeight, BaseScreen.screenWidth, BaseScreen.screenHeight - titleHeight - softKeyHeight);
                paintBackground(graphics);
                graphics.setClip(0, 0, BaseScreen.screenWidth, softKeyHeight);
                loadingIndicator.paintFrame(graphics);
                setRightLabel(AppState.getString((short) 8));
            }
            graphics.setClip(0, BaseScreen.screenHeight - softKeyHeight, BaseScreen.screenWidth, BaseScreen.screenHeight - softKeyHeight);
            paintHint(graphics);
        }
    }

    /**
     * Handles screen load.
     */
    public final void onLoad() {
        // The title is cut to the screen width. The menu is rebuilt here only once a page is
        // shown, because openPage rebuilds it when loading ends.
        setTitle(AppCanvas.truncate(super.smallFont, BaseScreen.screenWidth, AppState.getString((short) 0)));
        if (pageShown) {
            onReload();
        }
    }

    /**
     * Handles right action.
     */
    public final void onRightAction() {
        // While loading, the right action cancels the pending request through layoutSoftKeys.
        if (!pageShown) {
            layoutSoftKeys();
        }
    }

    /**
     * Cancels the pending page request.
     */
    public final void layoutSoftKeys() {
        if (browser != null) {
            browser.cancelPending();
        }
    }

    /**
     * Handles page load failure.
     */
    public final void onResult(String url, String method, Hashtable headers, Throwable error) {
        // Loading is ended before the browser handles the failure, so the throbber stops even if
        // handlePageLoadFailed throws a NullPointerException.
        ErrorLogger.log(error, "ScreenBrowserIntegrate.pageLoadFailed");
        try {
            finishLoading(true);
            if (browser != null) {
                browser.handlePageLoadFailed(url, method, headers, error);
            }
        } catch (NullPointerException e) {
            ErrorLogger.log(e, "ScreenBrowserIntegrate.pageLoadFailed");
        }
    }

    /**
     * Handles page load success.
     */
    public final void onResult(String url, String method, Hashtable headers, DocumentHandler content) {
        browser.handlePageLoaded(url, method, headers, content);
        // a page shown (a saved file has none) goes into the history, for Back
        if (content.getContainer() != null) {
            pushPage(content.url);
            onReload();
        }
    }

    /**
     * Handles commands.
     */
    public final void onCommand(Command command, UiComponent component) {
        // Action events of type 6 go to the command's target as form submissions, and the cast
        // assumes the command is a MenuCommand. All other commands go to the browser.
        if (component instanceof ActionEvent && ((ActionEvent) component).type == 6) {
            ((MenuCommand) command).getTarget().submitForm((ActionEvent) component);
            return;
        }
        browser.dispatchCommand(command, component);
    }

    /**
     * Opens a page without showing progress.
     */
    static void openPageInBackground(BrowserScreen screen, String url, boolean inBackground) {
        // Static so that OpenPageThread can reach the private openPage; it always opens in the
        // background.
        screen.openPage(url, true);
    }
}
