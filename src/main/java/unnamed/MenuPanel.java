/*
 * A single class plays several roles, chosen by the constructor that built the instance: a
 * scrolling popup menu whose rows are themselves MenuPanel instances (kind 1), a scrolling text
 * dialog (kind 2), a single menu row or separator, and a background connection retrier driven by a
 * ServerConnectionController. Many fields mean different things in each role; for example,
 * headerHeight marks a row as item (1) or separator (2) but holds the connection type in the
 * retrier. The menu constructor measures the rows and sizes the panel, and paint lays the rows out
 * and records their on-screen bounds. The key, press, drag and release handlers then read those
 * bounds to move the selection, scroll and report choices to the SelectionListener. The retrier
 * runs on its own thread, switches between connection types 1 and 2 when one fails, and makes at
 * most three rounds before giving up.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so start() can run a connection attempt on a new thread. Implements
 * ConnectionListener so the retrier can install itself as the controller's listener while an
 * attempt is in flight.
 */
public class MenuPanel implements Runnable, ConnectionListener {
    /**
     * Font for the header label, chosen from fontId in initHeader; paint also uses it to truncate
     * and place the label.
     */
    private Font headerFont;
    /**
     * Dialog only: y just below the last text line as of the latest paint, or -1 until the first
     * paint; DOWN scrolling in handleKey stops once this reaches the panel bottom.
     */
    private int textBottom;
    /**
     * Menu only: index of the row hit by the last handlePress, starting at -1; handleRelease
     * compares it so that a choice needs the press and the release on the same row.
     */
    private short pressedIndex;
    /**
     * Row: width the row needs for icon, widest line, align indent and arrow. Dialog: top padding
     * that centres the text vertically, clamped to at least 0.
     */
    public int itemWidth;
    /**
     * Row: its position in the parent's items. Menu: requested top y, negative for automatic
     * placement. Retrier: current round number, starting at 1.
     */
    public int index;
    /**
     * Menu only: the rows, each a MenuPanel built by a row or separator constructor and measured
     * by the menu constructor.
     */
    public MenuPanel[] items;
    public Font font;
    public BaseScreen screen;
    public AppCanvas app;
    public SelectionListener listener;
    /**
     * Full panel height including the header; the menu constructor, initHeader, layout and the
     * dialog constructor each recompute it.
     */
    public int panelHeight;
    public int panelWidth;
    /**
     * Panel top y; in a row built by the id constructors it holds the row id instead.
     */
    public int top;
    public int left;
    /**
     * Menu: index of the selected row, or -1 when no row is selectable. Arrow row: arrow height,
     * set to 15 while measuring.
     */
    public int selectedIndex;
    /**
     * Menu: y of the last press or drag event, so the next drag event can tell its direction. Row:
     * height of one text line, always made even.
     */
    public int lastTouchY;
    /**
     * Menu: index of the row the last scroll step anchored on. Row: y offset of the secondary icon
     * from the main icon.
     */
    public int firstVisible;
    public Image icon;
    public Image secondaryIcon;
    public String label;
    public String leftText;
    public String rightText;
    /**
     * Retrier only: the controller whose connection attempts this object drives and whose listener
     * it temporarily replaces.
     */
    private ServerConnectionController connectionManager;
    /**
     * Listener the controller had before connect() installed this object; it is put back on every
     * success, failure or timeout callback.
     */
    private ConnectionListener savedListener;
    /**
     * Retrier: true while a round of attempts is running; checkConnectionState ignores callbacks
     * when it is false.
     */
    private boolean connecting;
    /**
     * Menu 1, dialog 2. In a row: the row's on-screen top y, written by paint on every frame.
     */
    public int kind;
    /**
     * Menu: sum of row heights plus 3. Dialog: panel height minus header. Arrow row: arrow width
     * 10. Retrier: delay in ms before the next round.
     */
    public int contentHeight;
    /**
     * Row: drawn highlighted. Menu: when true, layout places the panel at the requested top
     * instead of centring it. Retrier: stop flag that blocks every further attempt.
     */
    public boolean selected;
    /**
     * Menu or dialog: header height, 0 without a label. Row: 1 for an item, 2 for a separator.
     * Retrier: cached connection type, -1 until it is resolved.
     */
    public int headerHeight;
    /**
     * Dialog: height of one text line. Row: x offset of the secondary icon from the main icon.
     */
    public int lineHeight;
    /**
     * y where content starts below the header; it must be refreshed whenever top or headerHeight
     * change.
     */
    public int contentTop;
    /**
     * Row: on-screen bottom y, written by paint. Dialog: horizontal centre x used to draw the text
     * lines.
     */
    public int bottom;
    /**
     * Wrapped text: a row's label lines or the dialog body lines; rows without a label and
     * separators keep null.
     */
    public String[] lines;
    /**
     * Row: total height, line height times line count, or the separator thickness. Dialog:
     * drawString anchor 17, which is Graphics.TOP | Graphics.HCENTER.
     */
    public int itemHeight;
    /**
     * Row: extra text indent and width in pixels, -1 for none. Menu: 1 centres the panel
     * horizontally and makes it at least half the screen wide.
     */
    public int align;
    /**
     * Id reported by onSelect and onCancel; the dialog constructor also uses it to choose the
     * vertical placement.
     */
    public int actionId;
    /**
     * Menu: paint found content below the panel bottom. Row: platform text nudge. Retrier: the
     * connection-type-2 attempt of this round failed.
     */
    public boolean scrollDown;
    /**
     * Menu: paint found content above contentTop. Row: platform text nudge. Retrier: the attempt
     * with the other type failed.
     */
    public boolean scrollUp;
    /**
     * Pixel shift added to the y where content drawing starts; negative values move the content up
     * to reveal later rows or lines.
     */
    public int scrollOffset;
    /**
     * Font mode: defaults to 2 and is replaced by FontUtil's cached mode in loadFont and in the
     * dialog constructor.
     */
    public int fontId;
    /**
     * Row: can be chosen, otherwise drawn in another colour and skipped by navigation. Menu: set
     * by paint once content overflows, which widens the drag area. Retrier: a non-type-2 attempt
     * timed out.
     */
    public boolean selectable;
    /**
     * Row: draws a right-hand arrow and reacts to RIGHT or LEFT. Menu: movement guard in
     * handleKey. Retrier: the type-2 attempt timed out.
     */
    public boolean hasArrow;

    /**
     * Base constructor chained by the menu and dialog constructors; the row, separator and retrier
     * constructors don't chain here, so their fontId stays 0 and app stays null.
     */
    public MenuPanel() {
        this.fontId = 2;
        this.app = AppCanvas.getInstance();
    }

    /**
     * Clears the stop flag and runs run() on a new thread, so a retrier that gave up or was reset
     * can be started again.
     */
    public void start() {
        this.selected = false;
        new Thread(this).start();
    }

    /**
     * Treated the same as a closed connection; the retry argument has no effect on what happens.
     */
    public void reconnect(boolean retry) {
        this.checkConnectionState();
    }

    /**
     * Failure callback received while this object is the controller's listener; it moves on to the
     * other connection type or to the next round.
     */
    public void onConnectionClosed() {
        this.checkConnectionState();
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getPanelWidth() {
        return this.panelWidth;
    }

    public final int getSelectedHeight() {
        // Returns the selected row's line height times its line count, 0 with no row selected.
        return this.items != null && this.selectedIndex >= 0 ? this.items[this.selectedIndex].lastTouchY * this.items[this.selectedIndex].lines.length : 0;
    }

    /**
     * Hit test on the bounds paint last wrote: an item row matches when y lies in its top..bottom,
     * inclusive at both ends. Because one row's bottom equals the next row's top, a y on that
     * border goes to the earlier row when callers scan in order. Separators never match.
     */
    private static boolean rowContains(MenuPanel item, int y) {
        if (item.headerHeight != 2 && y >= item.kind && y <= item.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Worked example: with top 40, height 100 and contentTop 55, a row spanning 60..80 passes, a
     * row with top 55 fails because that check is strict, and a row with bottom 141 fails.
     */
    public boolean liesInside(int areaTop, int areaHeight, int areaContentTop) {
        // True when the row lies fully inside the visible area: its bottom is at or above the
        // panel bottom and its top is below contentTop.
        if (this.bottom <= areaTop + areaHeight && this.kind > areaContentTop) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts at x 10 with width screen minus 20. With rows present, the measuring constructor then
     * recomputes the width and centres the panel, because align is 1 and selected is false. Index
     * -1 means no requested top.
     */
    public static MenuPanel createMenu(MenuPanel[] items, SelectionListener listener, BaseScreen screen, String label) {
        return new MenuPanel(items, listener, screen, 10, BaseScreen.getScreenWidth() - 20, label, false, -1, 1);
    }

    /**
     * Chooses title and subtitle strings from the string table by dialog id: ids 4 and 8 get only
     * a subtitle, ids 5 to 7 and 9 get both, and any other id gets neither. The id also becomes
     * actionId.
     */
    public static MenuPanel createDialog(int id, SelectionListener listener, BaseScreen screen, String label, String text) {
        int width = BaseScreen.getScreenWidth() - 20;
        String subtitle = null;
        String title = null;
        switch (id) {
            case 4:
            case 8:
                subtitle = AppState.getString((short) 42);
                break;
            case 5:
                title = AppState.getString((short) 47);
                subtitle = AppState.getString((short) 8);
                break;
            case 6:
                title = AppState.getString((short) 641);
                subtitle = AppState.getString((short) 59);
                break;
            case 7:
                title = AppState.getString((short) 370);
                subtitle = AppState.getString((short) 59);
                break;
            case 9:
                title = AppState.getString((short) 370);
                subtitle = AppState.getString((short) 8);
                break;
            default:
                break;
        }

        return new MenuPanel(id, text, listener, screen, true, width, label, title, subtitle, null);
    }

    /**
     * Builds a text dialog as createDialog does, but with the caller's title and subtitle and a
     * width of screen minus 20.
     */
    public static MenuPanel createPanel(int id, String text, SelectionListener listener, BaseScreen screen, String label, String title, String subtitle, Image image) {
        int width = BaseScreen.getScreenWidth() - 20;
        return new MenuPanel(id, text, listener, screen, true, width, label, title, subtitle, null);
    }

    /**
     * Row with a main icon and a second icon drawn at (overlayX, overlayY) relative to it. The
     * offsets are stored in lineHeight and firstVisible, which paint and the menu measuring read
     * as that offset.
     */
    public MenuPanel(int id, String text, Image icon, Image secondaryIcon, int overlayX, int overlayY, boolean selectable, boolean withArrow) {
        this(84, text, icon, selectable, false);
        this.secondaryIcon = secondaryIcon;
        this.lineHeight = overlayX;
        this.firstVisible = overlayY;
    }

    /**
     * Item row without icon and without arrow.
     */
    public MenuPanel(int id, String text) {
        this(id, text, false, false);
    }

    /**
     * Item row with an optional icon and caller-chosen selectable and arrow flags.
     */
    public MenuPanel(int id, String text, Image icon, boolean selectable, boolean hasArrow) {
        this(id, text, false, false);
        this.icon = icon;
        this.selectable = selectable;
        this.hasArrow = hasArrow;
    }

    /**
     * Text row indented by align pixels; it always ends up selectable and without an arrow.
     */
    public MenuPanel(int id, String text, int align, boolean selectableFlag, boolean arrowFlag) {
        this(109, text, false, false);
        this.align = align;
        this.selectable = true;
        this.hasArrow = false;
    }

    /**
     * Rows still hold the positions paint gave them at previousOffset, so each row is test-shifted
     * by the change. If the first row would then fit, the scroll snaps back to 0. Otherwise, if
     * the last row would fit, clampScroll pins it to the panel bottom. Otherwise newOffset stands.
     */
    private void adjustScroll(int previousOffset, int newOffset) {
        int delta = newOffset - previousOffset;
        if (!this.fitsWhenShifted(0, delta)) {
            if (this.fitsWhenShifted(this.items.length - 1, delta)) {
                this.clampScroll(previousOffset);
            }

        } else {
            this.scrollOffset = 0;
        }
    }

    /**
     * Sets the offset that puts the last row's unscrolled bottom on the panel's bottom pixel, top
     * + panelHeight - 1, and never lets it go positive. Example: bottom 300 painted at offset -20,
     * top 40, height 200 gives -(300 + 20 - 239) = -81.
     */
    private void clampScroll(int previousOffset) {
        this.scrollOffset = -(this.items[this.items.length - 1].bottom - previousOffset - (this.top + this.panelHeight - 1));
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }

    }

    /**
     * Moves one row by delta, asks liesInside, then restores the painted bounds, so the test
     * leaves the row unchanged.
     */
    private boolean fitsWhenShifted(int itemIndex, int delta) {
        MenuPanel item = this.items[itemIndex];
        int savedBottom = item.bottom;
        int savedTop = item.kind;
        item.bottom += delta;
        item.kind += delta;
        boolean fits = item.liesInside(this.top, this.panelHeight, this.contentTop);
        item.bottom = savedBottom;
        item.kind = savedTop;
        return fits;
    }

    /**
     * If the rows need more than availableHeight, the panel is cut to that height plus the header
     * and placed margin below the title; otherwise updatePosition places it. Returns true when the
     * panel was cut, which means the content must scroll.
     */
    protected final boolean layout(BaseScreen screen, int availableHeight, int margin) {
        boolean shrunk = false;
        if (availableHeight < this.contentHeight) {
            this.panelHeight = availableHeight + this.headerHeight;
            this.top = screen.getTitleHeight() + margin;
            shrunk = true;
        } else {
            this.updatePosition();
        }
        // contentTop depends on the top just chosen, so it is refreshed after both branches.
        this.contentTop = this.top + this.headerHeight;
        return shrunk;
    }

    protected boolean updateLayout(BaseScreen screen) {
        // Available height is the canvas height minus the soft keys, the title, two 5-pixel
        // margins and the header.
        boolean shrunk = this.layout(screen, AppCanvas.getCanvasHeight() - screen.getSoftKeyHeight() - screen.getTitleHeight() - 5 - 5 - this.headerHeight, 5);
        // Keeps the right edge at least 11 pixels inside the canvas. Example: canvas 240, left
        // 100, width 160 gives maxRight 229, so left moves by 31 to 69; it never goes below x 2.
        int maxRight = AppCanvas.getCanvasWidth() - 5 - 1 - 5;
        if (this.left + this.panelWidth > maxRight) {
            this.left -= this.left + this.panelWidth - maxRight;
            if (this.left < 2) {
                this.left = 2;
            }
        }

        return shrunk;
    }

    /**
     * Uses index as the requested top and does nothing while it is negative. If the panel would
     * end below the soft-key area minus 5, index itself is moved up by the overhang; if that
     * brings it within 2 pixels of the title, the panel is centred instead.
     */
    protected final void adjustPosition() {
        if (this.index >= 0) {
            int panelBottom = this.index + this.panelHeight;
            boolean keepPosition = true;
            if (panelBottom > AppCanvas.getCanvasHeight() - this.screen.getSoftKeyHeight() - 5) {
                // Example: canvas 320, soft keys 20, height 100, index 250 gives a bottom of 350
                // against a limit of 295, so index becomes 195.
                this.index = this.index - (this.index + this.panelHeight - (AppCanvas.getCanvasHeight() - this.screen.getSoftKeyHeight() - 5));
                if (this.index < this.screen.getTitleHeight() + 2) {
                    keepPosition = false;
                }
            }

            if (keepPosition) {
                this.top = this.index;
            } else {
                this.top = this.screen.getTitleHeight() + (this.screen.getContentHeight() - this.panelHeight) / 2;
            }

        }
    }

    /**
     * A menu whose selected flag is false is centred vertically in the screen's content area;
     * otherwise the requested top in index is used.
     */
    protected void updatePosition() {
        if (!this.selected) {
            this.top = this.screen.getTitleHeight() + (this.screen.getContentHeight() - this.panelHeight) / 2;
        } else {
            this.adjustPosition();
        }
    }

    /**
     * With a label, the header height is the header font height plus 3, and menus with align 1
     * grow to fit rows plus header. Without a label, headerHeight keeps the value set before the
     * call.
     */
    private void initHeader() {
        this.headerFont = FontUtil.getFontForSize(this.fontId);
        if (this.label != null) {
            this.headerHeight = this.headerFont.getHeight() + 3;
            FontUtil.getBaselineForFont(this.headerFont);
            if (this.align == 1 && this.label != null) {
                this.panelHeight = this.contentHeight + this.headerHeight;
            }
        }
    }

    /**
     * Must run before the rows are measured, since the measuring loop sizes every row with this
     * font.
     */
    protected void loadFont() {
        this.fontId = FontUtil.getCachedMode();
        this.font = FontUtil.getFontByStyle(this.fontId);
    }

    /**
     * Reports actionId as a selection; nothing happens without a listener.
     */
    public final void onSelect() {
        if (this.listener != null) {
            this.listener.onItemSelected(this.actionId);
        }

    }

    /**
     * Reports actionId as a cancellation; nothing happens without a listener.
     */
    public final void onCancel() {
        if (this.listener != null) {
            this.listener.onCancelled(this.actionId);
        }

    }

    // As a popup dialog: the left soft key reports the dialog id to the listener.
    public final void onLeftSoftKey() {
        this.onSelect();
    }

    // As a popup dialog: the right soft key reports the dialog id to the listener.
    public final void onRightSoftKey() {
        this.onCancel();
    }

    /**
     * Zeroes contentHeight; in the retrier this removes the delay before the next round.
     */
    public void resetScroll() {
        this.contentHeight = 0;
    }

    /**
     * Returns the retrier to its stopped starting state: stop flag set, not connecting, no delay,
     * round 1 and an unresolved type, so start() is needed before any new attempt.
     */
    public void reset() {
        this.selected = true;
        this.connecting = false;
        this.contentHeight = 0;
        this.index = 1;
        this.headerHeight = -1;
    }

    /**
     * Retrier constructor: round 1 and an unresolved connection type; the stop flag starts false,
     * so start() begins at once.
     */
    public MenuPanel(ServerConnectionController connectionManager) {
        this.index = 1;
        this.headerHeight = -1;
        this.connectionManager = connectionManager;
    }

    @Override
    public void run() {
        try {
            // A round begins only if the retrier is not stopped and the controller isn't already
            // active.
            if (!this.selected && !this.connectionManager.isActive()) {
                this.connecting = true;
                this.tryConnect();
            }

        } catch (OutOfMemoryError error) {
            AppCanvas.handleOutOfMemory();
        } catch (SecurityException securityException) {
            this.connectionManager.notifyConnectFailed();
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, "ServerInitialConnectionManager.run()");
        }
    }

    /**
     * Waits one second, sets the connection type on the controller and notifies it. It then keeps
     * the controller's current listener and installs this object, so failure and timeout callbacks
     * come here before connect() is called. Callers put the saved listener back before calling
     * this again. Nothing happens once stopped.
     */
    private void connect(int connectionType) {
        if (!this.selected) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                ErrorLogger.log(interrupted, "ServerConnection.startConnection()");
            }

            this.connectionManager.setConnectionState(connectionType);
            this.connectionManager.notifyConnected();
            this.savedListener = this.connectionManager.getListener();
            this.connectionManager.setListener(this);
            this.connectionManager.connect();
        }
    }

    /**
     * Starts a round: clears the two failure flags and the two timeout flags, waits the retry
     * delay if one is set, then connects only if still running and the controller is neither
     * connected nor connecting.
     */
    private void tryConnect() {
        this.scrollUp = false;
        this.scrollDown = false;
        this.selectable = false;
        this.hasArrow = false;
        // wait before a retry (contentHeight holds the delay in ms here)
        if (this.contentHeight > 0) {
            try {
                Thread.sleep(this.contentHeight);
            } catch (InterruptedException interrupted) {
                ErrorLogger.log(interrupted, "ServerInitialConnectionManager.beginConnection()");
            }
        }

        if (this.connecting && !this.selected && !this.connectionManager.isConnected() && !this.connectionManager.isConnecting()) {
            // The type is resolved once and cached, so every later round starts with the same
            // type.
            if (this.headerHeight == -1) {
                this.headerHeight = this.connectionManager.resolveConnectionType();
            }

            this.connect(this.headerHeight);
        }
    }

    /**
     * Success callback: clears the failure flags, resets the round count, hands the listener back,
     * marks the controller connected and drops any retry delay.
     */
    public void onStreamRestart() {
        if (!this.selected) {
            this.scrollUp = false;
            this.scrollDown = false;
            this.index = 1;
            this.connectionManager.setListener(this.savedListener);
            this.connectionManager.setConnectedState();
            this.contentHeight = 0;
        }
    }

    /**
     * Failure path: restores the listener, then records which type just failed and tries the other
     * one if it hasn't failed yet. Example: type 1 fails, so scrollUp is set and connect(2) runs;
     * when that fails, scrollDown is set too and the block below starts a new round.
     */
    private void checkConnectionState() {
        if (!this.selected && this.connecting) {
            this.connectionManager.setListener(this.savedListener);
            this.connectionManager.clearConnectionFlags();
            switch (this.connectionManager.getConnectionState()) {
                case 2:
                    this.scrollDown = true;
                    if (!this.scrollUp) {
                        this.connect(1);
                    }
                    break;
                default:
                    this.scrollUp = true;
                    if (!this.scrollDown) {
                        this.connect(2);
                    }
                    break;
            }

            // both connection types failed: retry up to three times, then give up
            if (this.connecting && !this.selected && this.scrollUp && this.scrollDown) {
                // Five-second delay that tryConnect waits before the next round.
                this.contentHeight = 5000;
                ++this.index;
                // Rounds: index goes 2 and 3 for two retries; the third failed round makes it 4
                // and the retrier gives up.
                if (this.index <= 3) {
                    AppCanvas.getInstance();
                    if (AppCanvas.getNetController() != null) {
                        AppCanvas.getInstance();
                        // The app's network controller, when present, is reset before each retry
                        // round.
                        AppCanvas.getNetController().reset();
                    }

                    this.tryConnect();
                } else {
                    // Giving up: counters and delay are cleared, the stop flag is set and the
                    // controller is notified through notifyConnecting.
                    this.index = 1;
                    this.contentHeight = 0;
                    this.connecting = false;
                    this.selected = true;
                    this.connectionManager.clearConnectionFlags();
                    this.connectionManager.notifyConnecting();
                }

            }
        }
    }

    /**
     * Timeout path that mirrors checkConnectionState with its own flag pair, hasArrow for type 2
     * and selectable for the others. It has no rounds and no stop check; once both types have
     * timed out, the controller's login flags are reset.
     */
    public void onConnectTimeout() {
        this.connectionManager.setListener(this.savedListener);
        this.connectionManager.clearConnectionFlags();
        switch (this.connectionManager.getConnectionState()) {
            case 2:
                this.hasArrow = true;
                if (!this.selectable) {
                    this.connect(1);
                }
                break;
            default:
                this.selectable = true;
                if (!this.hasArrow) {
                    this.connect(2);
                }
                break;
        }

        if (this.selectable && this.hasArrow) {
            this.connectionManager.resetLoginFlags();
        }

    }

    /**
     * Menu constructor: measures the rows through the measuring constructor, then becomes kind 1
     * with a header for label. It keeps the requested top in index and places the panel through
     * initHeader and updateLayout, in that order, because layout needs the header height.
     */
    public MenuPanel(MenuPanel[] items, SelectionListener listener, BaseScreen screen, int left, int width, String label, boolean selected, int index, int align) {
        this(items, listener, screen, left, width, align, selected);
        this.kind = -1;
        this.itemWidth = 0;
        this.headerHeight = 0;
        // The movement guard in handleKey must start armed, or the first UP or DOWN would do
        // nothing.
        this.hasArrow = true;
        this.textBottom = -1;
        this.pressedIndex = -1;
        // No overflow is known before the first paint, so the drag area starts narrow.
        this.selectable = false;
        this.scrollDown = false;
        this.scrollUp = false;
        this.kind = 1;
        this.label = label;
        this.index = index;
        this.initHeader();
        this.updateLayout(screen);
    }

    /**
     * Text dialog (kind 2): starts at the full height between the title and the soft keys, wraps
     * the trimmed text to panelWidth - 4, and shrinks to fit when the text needs less. Longer text
     * keeps the full height and scrolls with UP and DOWN.
     */
    public MenuPanel(int id, String text, SelectionListener listener, BaseScreen screen, boolean modal, int width, String label, String title, String subtitle, Image icon) {
        this();
        this.kind = -1;
        this.hasArrow = true;
        this.textBottom = -1;
        this.pressedIndex = -1;
        this.actionId = id;
        this.kind = 2;
        this.label = label;
        this.screen = screen;
        this.itemHeight = 17;
        this.leftText = title;
        this.rightText = subtitle;
        this.listener = listener;
        this.icon = icon;
        this.fontId = FontUtil.getCachedMode();
        Font textFont = FontUtil.getFontByStyle(this.fontId);
        this.font = textFont;
        // Largest height: canvas minus soft keys, title and two 5-pixel margins.
        this.panelHeight = AppCanvas.getCanvasHeight() - screen.getSoftKeyHeight() - screen.getTitleHeight() - 5 - 5;
        this.initHeader();
        this.contentHeight = this.panelHeight - this.headerHeight;
        this.panelWidth = width;
        this.top = screen.getTitleHeight() + 5;
        // Centred horizontally on the canvas.
        this.left = (AppCanvas.getCanvasWidth() - this.panelWidth) / 2;
        this.contentTop = this.top + this.headerHeight;
        this.lineHeight = textFont.getHeight();
        if (text != null) {
            text = text.trim();
            this.lines = AppCanvas.wrapText(text, textFont, this.panelWidth - 4, this.panelWidth - 4, true);
            int textHeight = this.lineHeight * this.lines.length;
            // 4 pixels above and below the text plus the header. Example: header 15 and 3 lines of
            // 14 gives 4 + 42 + 15 + 4 = 65.
            int neededHeight = 4 + textHeight + this.headerHeight + 4;
            if (this.panelHeight > neededHeight) {
                this.panelHeight = neededHeight;
                // Placement after shrinking: id 1 sits 2 pixels above the soft keys, the listed
                // ids are centred in the content area, and every other id stays just below the
                // title.
                switch (this.actionId) {
                    case 1:
                        this.top = BaseScreen.getScreenHeight() - screen.getSoftKeyHeight() - this.panelHeight - 2;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                        this.top = screen.getTitleHeight() + (this.screen.getContentHeight() - this.panelHeight) / 2;
                        break;
                    default:
                        break;
                }

                this.contentTop = this.top + this.headerHeight;
                this.contentHeight = this.panelHeight - this.headerHeight;
            }

            // Splits the spare height evenly above and below the text; in the example above (65 -
            // 15 - 42) / 2 = 4. Text taller than the panel gives a negative value, clamped to 0.
            this.itemWidth = (this.panelHeight - this.headerHeight - textHeight) / 2;
            if (this.itemWidth < 0) {
                this.itemWidth = 0;
            }
        } else {
            this.lines = null;
        }

        // Horizontal centre, used as the x of each text line drawn with the HCENTER anchor.
        this.bottom = this.left + this.panelWidth / 2;
    }

    /**
     * Clears every row's highlight, selects the first selectable item row, or -1 if there is none,
     * and scrolls back to the top.
     */
    public final void selectFirst() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].selected = false;
            }
        }

        this.selectedIndex = this.nextSelectable(-1);
        this.firstVisible = 0;
        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].selected = true;
        }

        this.scrollOffset = 0;
    }

    /**
     * Counts selectable item rows and stops once a second one is found. ++count sits in the loop
     * condition and runs only for rows that are items and selectable, so the loop ends as soon as
     * the count passes 1.
     */
    public final boolean hasMultipleSelectable() {
        int count = 0;

        for (int i = 0; i < this.items.length && (this.items[i].headerHeight != 1 || !this.items[i].selectable || ++count <= 1); ++i) {
        }

        if (count <= 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Searches forward from current + 1 for a selectable item row, wrapping to the start; from -1
     * or from the last row it searches from 0. Example: 5 rows, selectable at 1 and 3, current 3:
     * rows 3 and up give nothing, so the wrap returns 1. Returns -1 when none exists.
     */
    public final int nextSelectable(int current) {
        int start;
        if (current >= 0 && current < this.items.length - 1) {
            start = current + 1;
        } else {
            start = 0;
        }

        if (this.items != null) {
            int found;
            for (found = start; found < this.items.length; ++found) {
                if (this.items[found].headerHeight == 1 && this.items[found].selectable) {
                    break;
                }
            }

            if (found >= this.items.length) {
                found = -1;
            }

            if (start != 0 && found == -1) {
                for (int i = 0; i < start; ++i) {
                    if (this.items[i].headerHeight == 1 && this.items[i].selectable) {
                        return i;
                    }
                }
            }

            return found;
        } else {
            return -1;
        }
    }

    /**
     * Searches backward from current - 1, wrapping to the end. From 0 it starts at the last row; a
     * negative current starts at 0. Example: selectable at 1 and 3 of 5, current 1: row 0 fails,
     * so the wrap returns 3.
     */
    public final int previousSelectable(int current) {
        int start;
        if (current >= 0) {
            if (current <= 0) {
                start = this.items.length - 1;
            } else {
                start = current - 1;
            }
        } else {
            start = 0;
        }

        if (this.items != null) {
            int found;
            if (start <= this.items.length && start >= 0) {
                found = start;
            } else {
                start = this.items.length - 1;
                found = start;
            }

            for (; found >= 0; --found) {
                if (this.items[found].headerHeight == 1 && this.items[found].selectable) {
                    break;
                }
            }

            if (found < 0) {
                found = -1;
            }

            if (start != this.items.length - 1 && found == -1) {
                for (int i = this.items.length - 1; i > start; --i) {
                    if (this.items[i].headerHeight == 1 && this.items[i].selectable) {
                        return i;
                    }
                }
            }

            return found;
        } else {
            return -1;
        }
    }

    /**
     * Turns a finger drag into one UP or DOWN step: going down past the selected row's painted
     * bottom, or up past its top, calls handleKey with key code 0, so the key-8 and key-2
     * exclusion doesn't apply. lastTouchY is updated on every call, so each direction is judged
     * against the previous event.
     */
    public final boolean handleDrag(int x, int y) {
        if (this.selectedIndex == -1) {
            return false;
        } else {
            boolean handled = false;
            if (this.kind == 1) {
                MenuPanel current = this.items[this.selectedIndex];
                // Once paint has seen overflow, the drag area also reaches 20 pixels above or
                // below the panel when there is more content that way.
                if (this.selectable && x > this.left && x < this.left + this.panelWidth) {
                    boolean inDragArea = false;
                    if (y > this.top - 20 && y < this.top && this.scrollUp) {
                        inDragArea = true;
                    } else if (y > this.top + this.panelHeight && y < this.top + this.panelHeight + 20 && this.scrollDown) {
                        inDragArea = true;
                    } else if (y > this.top + 1 && y < this.top + this.panelHeight) {
                        inDragArea = true;
                    }

                    if (inDragArea) {
                        if (y > this.lastTouchY && y > current.bottom) {
                            this.handleKey(0, Canvas.DOWN);
                            AppCanvas.requestRepaint();
                        } else if (y < this.lastTouchY && y < current.kind) {
                            this.handleKey(0, Canvas.UP);
                            AppCanvas.requestRepaint();
                        }
                    }
                } else if (x > this.left && x < this.left + this.panelWidth && y > this.top && y < this.top + this.panelHeight) {
                    if (this.selectedIndex != this.items.length - 1 && y > this.lastTouchY && y > current.bottom) {
                        this.handleKey(0, Canvas.DOWN);
                        AppCanvas.requestRepaint();
                    } else if (this.selectedIndex != 0 && y < this.lastTouchY && y < current.kind) {
                        this.handleKey(0, Canvas.UP);
                        AppCanvas.requestRepaint();
                    }
                }

                handled = true;
            }

            this.lastTouchY = y;
            return handled;
        }
    }

    /**
     * Reports a row only if the release lands on the same selectable row as the press. Returns
     * true for any release on a row inside the panel, whether a row was chosen or not.
     */
    public final boolean handleRelease(int x, int y) {
        if (this.kind == 1 && x > this.left && x < this.left + this.panelWidth && y > this.top && y < this.top + this.panelHeight) {
            for (int i = 0; i < this.items.length; ++i) {
                if (rowContains(this.items[i], y)) {
                    if (this.pressedIndex == i && this.items[i].selectable) {
                        this.listener.onRowChosen(this.items[i]);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records y for drag tracking and finds the row under the tap, then closes deeper levels. A
     * non-root menu pops every menu stacked after it, and the root menu clears the whole menu
     * stack. When this panel wasn't found in the menu stack, the dialog stack is trimmed the same
     * way. A selectable pressed row then becomes the selection.
     */
    public final boolean handlePress(int x, int y) {
        this.lastTouchY = y;
        if (this.kind == 1 && x > this.left && x < this.left + this.panelWidth && y > this.top && y < this.top + this.panelHeight) {
            int pressed = -1;

            for (int i = 0; i < this.items.length; ++i) {
                if (rowContains(this.items[i], y)) {
                    pressed = i;
                    this.pressedIndex = (short) i;
                    break;
                }
            }

            if (pressed != -1) {
                boolean foundInMenuStack = false;
                if (AppCanvas.getCurrentScreen().getRootMenu() != this) {
                    Stack menuStack = AppCanvas.getCurrentScreen().getMenuStack();
                    if (menuStack != null) {
                        int position = -1;
                        int size = menuStack.size();

                        // Scans from the top of the stack so the most recent occurrence of this
                        // panel counts.
                        for (int i = size - 1; i >= 0; --i) {
                            if (menuStack.elementAt(i) == this) {
                                foundInMenuStack = true;
                                position = i;
                                break;
                            }
                        }

                        if (position >= 0) {
                            for (int i = size - 1; i > position; --i) {
                                menuStack.pop();
                            }
                        }
                    }
                } else {
                    AppCanvas.getCurrentScreen().clearMenuStack();
                }

                if (!foundInMenuStack) {
                    Stack dialogStack = AppCanvas.getCurrentScreen().getDialogStack();
                    if (dialogStack != null) {
                        int size = dialogStack.size();

                        int position;
                        for (position = size - 1; position >= 0; --position) {
                            if (dialogStack.elementAt(position) == this) {
                                break;
                            }
                        }

                        if (position >= 0) {
                            for (int i = size - 1; i > position; --i) {
                                dialogStack.pop();
                            }
                        }
                    }
                }

                if (this.items != null) {
                    if (this.items[pressed].selectable) {
                        this.items[this.selectedIndex].selected = false;
                        this.selectedIndex = pressed;
                        this.items[this.selectedIndex].selected = true;
                    }

                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Menu: DOWN and UP move the selection and scroll to keep it visible, except when they come
     * from keys 8 and 2. RIGHT, or LEFT when mirrored, chooses an arrow row, and FIRE or a soft
     * key chooses any item row. Dialog: DOWN and UP scroll the text and every key is consumed.
     * Other kinds return false.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (this.kind == 1) {
            if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                boolean handled = false;
                int previous = this.selectedIndex;
                int last = this.items.length - 1;
                if (action == Canvas.DOWN) {
                    handled = true;
                    // hasArrow guards against re-entrant scrolling while a move is in progress
                    if (this.hasArrow) {
                        this.hasArrow = false;
                        // Everything fits: the selection moves without scrolling, and a wrap back
                        // to a lower index is refused, so DOWN stops at the last selectable row.
                        if (this.items[0].liesInside(this.top, this.panelHeight, this.contentTop) && this.items[last].liesInside(this.top, this.panelHeight, this.contentTop)) {
                            int next = this.nextSelectable(this.selectedIndex);
                            if (next < this.selectedIndex) {
                                next = this.selectedIndex;
                            }

                            this.selectedIndex = next;
                        } else if (this.hasMultipleSelectable()) {
                            int oldOffset = this.scrollOffset;
                            this.selectedIndex = this.nextSelectable(this.selectedIndex);
                            int hidden = this.firstVisible;
                            if (hidden != this.items.length - 1) {
                                while (true) {
                                    if (hidden >= this.items.length) {
                                        hidden = -1;
                                        break;
                                    }

                                    if (this.items[hidden].headerHeight == 1 && !this.items[hidden].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                        break;
                                    }

                                    hidden++;
                                }
                            } else {
                                hidden = -1;
                            }

                            this.firstVisible = hidden;
                            // Selection wrapped to the top while rows below are still hidden: keep
                            // the old row and scroll the hidden row up by the amount it sticks out
                            // below the panel.
                            if (this.selectedIndex < previous && this.firstVisible != -1) {
                                this.selectedIndex = previous;
                                this.scrollOffset = -(this.items[this.firstVisible].bottom + 1 - (this.top + this.panelHeight - 1)) + this.scrollOffset;
                                this.adjustScroll(oldOffset, this.scrollOffset);
                            } else if (this.selectedIndex <= previous && this.firstVisible == -1) {
                                this.firstVisible = 0;
                                this.scrollOffset = 0;
                            } else if (!this.items[this.selectedIndex].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                if (this.firstVisible != 0 && this.firstVisible > this.selectedIndex) {
                                    this.firstVisible = this.selectedIndex;
                                    this.scrollOffset = -(this.items[this.selectedIndex].bottom + 1 - (this.top + this.panelHeight - 1)) + this.scrollOffset;
                                    this.adjustScroll(oldOffset, this.scrollOffset);
                                } else if (this.firstVisible <= this.selectedIndex) {
                                    int shift;
                                    if (this.firstVisible != 0) {
                                        shift = -(this.items[this.firstVisible].bottom + 1 - (this.top + this.panelHeight - 1));
                                        this.scrollOffset += shift;
                                        this.adjustScroll(oldOffset, this.scrollOffset);
                                    } else {
                                        shift = -this.scrollOffset;
                                        this.scrollOffset = 0;
                                    }

                                    if (!this.fitsWhenShifted(this.selectedIndex, shift)) {
                                        this.selectedIndex = previous;
                                    }
                                }
                            } else {
                                // New row already visible: it becomes the anchor and the offset
                                // stays.
                                this.firstVisible = this.selectedIndex;
                            }
                        } else {
                            // At most one selectable row: DOWN only scrolls, anchoring on the next
                            // row not fully visible, or going back to the top when none is left.
                            int oldOffset = this.scrollOffset;
                            this.firstVisible++;
                            boolean found = false;
                            while (!found && this.firstVisible <= last) {
                                if (!this.items[this.firstVisible].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                    found = true;
                                } else {
                                    this.firstVisible++;
                                }
                            }

                            if (!found) {
                                this.firstVisible = 0;
                            }

                            if (this.firstVisible != 0) {
                                // Puts that row's bottom at top + panelHeight. Example: bottom 260
                                // with the panel ending at 240 lowers the offset by 20.
                                this.scrollOffset -= this.items[this.firstVisible].bottom + 1 - (this.top + this.panelHeight) - 1;
                            } else {
                                this.scrollOffset = 0;
                            }

                            this.adjustScroll(oldOffset, this.scrollOffset);
                        }
                    }
                } else if (action == Canvas.UP) {
                    handled = true;
                    if (this.hasArrow) {
                        this.hasArrow = false;
                        // Everything fits: move up without scrolling, and refuse a wrap to a
                        // higher index.
                        if (this.items[0].liesInside(this.top, this.panelHeight, this.contentTop) && this.items[last].liesInside(this.top, this.panelHeight, this.contentTop)) {
                            int prev = this.previousSelectable(this.selectedIndex);
                            if (prev > this.selectedIndex) {
                                prev = this.selectedIndex;
                            }

                            this.selectedIndex = prev;
                        } else if (this.hasMultipleSelectable()) {
                            int shift = 0;
                            int oldOffset = this.scrollOffset;
                            this.selectedIndex = this.previousSelectable(this.selectedIndex);
                            int hidden = this.firstVisible;
                            if (hidden != 0) {
                                while (true) {
                                    if (hidden < 0) {
                                        hidden = -1;
                                        break;
                                    }

                                    if (this.items[hidden].headerHeight == 1 && !this.items[hidden].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                        break;
                                    }

                                    hidden--;
                                }
                            } else {
                                hidden = -1;
                            }

                            this.firstVisible = hidden;
                            // Wrapped to the bottom while rows above are hidden: keep the old row
                            // and scroll that hidden row down until its top is 2 pixels below
                            // contentTop.
                            if (this.selectedIndex > previous && this.firstVisible != -1) {
                                this.selectedIndex = previous;
                                this.scrollOffset = this.contentTop - this.items[this.firstVisible].kind + 2 + this.scrollOffset;
                                this.adjustScroll(oldOffset, this.scrollOffset);
                            } else if (this.selectedIndex >= previous && this.firstVisible == -1) {
                                this.firstVisible = last;
                                this.clampScroll(oldOffset);
                            } else if (!this.items[this.selectedIndex].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                if (this.firstVisible != last && this.firstVisible < this.selectedIndex) {
                                    this.firstVisible = this.selectedIndex;
                                    this.scrollOffset = this.contentTop - this.items[this.firstVisible].kind + 2 + this.scrollOffset;
                                    this.adjustScroll(oldOffset, this.scrollOffset);
                                } else if (this.firstVisible >= this.selectedIndex) {
                                    if (this.firstVisible != last) {
                                        if (this.firstVisible != 0) {
                                            shift = this.contentTop - this.items[this.firstVisible].kind + 2;
                                            this.scrollOffset += shift;
                                            this.adjustScroll(oldOffset, this.scrollOffset);
                                        } else {
                                            shift = -this.scrollOffset;
                                            this.scrollOffset = 0;
                                        }
                                    } else {
                                        this.clampScroll(oldOffset);
                                    }

                                    if (!this.fitsWhenShifted(this.selectedIndex, shift)) {
                                        this.selectedIndex = previous;
                                    }
                                }
                            } else {
                                this.firstVisible = this.selectedIndex;
                            }
                        } else {
                            // At most one selectable row: UP only scrolls. Each step puts a row's
                            // top 2 pixels below contentTop, and when nothing is hidden above it
                            // wraps to show the last row.
                            int oldOffset = this.scrollOffset;
                            this.firstVisible--;
                            boolean found = false;
                            while (!found && this.firstVisible >= 0) {
                                if (!this.items[this.firstVisible].liesInside(this.top, this.panelHeight, this.contentTop)) {
                                    found = true;
                                } else {
                                    this.firstVisible--;
                                }
                            }

                            if (!found) {
                                this.firstVisible = last;
                            }

                            if (this.firstVisible != last) {
                                this.scrollOffset -= this.items[this.firstVisible].kind - this.contentTop - 2;
                            } else {
                                this.scrollOffset -= this.items[this.firstVisible].bottom + 1 - (this.top + this.panelHeight) - 1;
                            }

                            this.adjustScroll(oldOffset, this.scrollOffset);
                        }
                    }
                }

                // Rows keep their own selected flag, which paint reads, so the highlight moves
                // with the index.
                if (this.selectedIndex != previous) {
                    this.items[this.selectedIndex].selected = true;
                    this.items[previous].selected = false;
                }

                // Re-armed on every exit from the movement branch.
                this.hasArrow = true;
                return handled;
            }

            // The confirm direction swaps when the painter is mirrored: RIGHT normally, LEFT when
            // mirrored. Only arrow rows react to it.
            if (GraphicsPainter.mirrored == 0 && action == Canvas.RIGHT || GraphicsPainter.mirrored == 1 && action == Canvas.LEFT) {
                if (this.listener != null && this.selectedIndex >= 0 && this.items[this.selectedIndex].headerHeight == 1 && this.items[this.selectedIndex].hasArrow) {
                    this.listener.onRowChosen(this.items[this.selectedIndex]);
                    return true;
                }
            } else if ((action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 || keyCode == BaseScreen.leftSoftKey || BaseScreen.isSoftKey(keyCode, action, true)) && this.listener != null && this.selectedIndex >= 0 && this.items[this.selectedIndex].headerHeight == 1) {
                this.listener.onRowChosen(this.items[this.selectedIndex]);
                return true;
            }
        } else if (this.kind == 2) {
            // Scrolls by one font height while the last line, as of the last paint, is below the
            // panel bottom, but never beyond that overhang. Example: font 14 and text ending 6
            // pixels low gives a step of 6.
            if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                if (this.textBottom != -1 && this.textBottom > this.top + this.panelHeight) {
                    int step = this.font.getHeight();
                    if (step > this.textBottom - (this.top + this.panelHeight)) {
                        step = this.textBottom - (this.top + this.panelHeight);
                    }

                    this.scrollOffset -= step;
                }
            } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2 && this.scrollOffset < 0) {
                int step = this.font.getHeight();
                if (step > -this.scrollOffset) {
                    step = -this.scrollOffset;
                }

                this.scrollOffset += step;
                return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Draws the background, clips to the content area, and lays out either the menu rows or the
     * dialog lines from contentTop + 2 + scrollOffset. It then draws the header, the frame with
     * its shadow and the scroll arrows. Along the way it records state the handlers depend on:
     * every row's painted top and bottom, the dialog's textBottom, and the scrollUp and scrollDown
     * flags.
     */
    public final void paint(GraphicsPainter painter) {
        painter.setColor(16513531);
        painter.fillRect(this.left, this.top, this.panelWidth, this.panelHeight);
        // Rows or lines scrolled under the header or below the frame are clipped away.
        painter.setClip(this.left, this.contentTop + 1, this.panelWidth + 2, this.panelHeight - 2 - this.headerHeight);
        boolean moreBelow = false;
        boolean moreAbove = false;
        switch (this.kind) {
            case 1: {
                int y = this.contentTop + 2 + this.scrollOffset;
                for (int i = 0; i < this.items.length; ++i) {
                    MenuPanel item = this.items[i];
                    Font itemFont = this.font;
                    int fontMode = this.fontId;
                    int x = this.left;
                    int width = this.panelWidth;
                    // Item rows reuse kind and bottom as their current on-screen top and bottom.
                    // rowContains, liesInside and the drag logic read these values, so they
                    // are only valid after the first paint.
                    item.kind = y;
                    item.bottom = y + item.itemHeight;
                    // 1 draws an item row, 2 draws a separator; any other value draws nothing and
                    // doesn't advance y.
                    switch (item.headerHeight) {
                        case 1: {
                            int highlightWidth = width - 3;
                            if (item.selected) {
                                painter.setColor(6724044);
                                painter.fillRect(x + 2, y, highlightWidth, item.itemHeight);
                                painter.setColor(16777215);
                            } else {
                                painter.setColor(0);
                            }

                            int textY = y + 1;
                            painter.setFont(itemFont);
                            // device-specific text offsets
                            if (item.scrollUp && fontMode == 1) {
                                textY += 2;
                            } else if (item.scrollDown) {
                                textY--;
                            }

                            int textIndent = 0;
                            if (item.hasArrow) {
                                // The arrow is selectedIndex (15) tall and contentHeight (10)
                                // wide, with its top offset made odd. Example: line height 20
                                // gives (20 - 15) / 2 = 2, made 3, so the arrow spans y + 3 to y +
                                // 17 with its tip at y + 10 and 4 pixels from the right edge.
                                int arrowOffset = (item.lastTouchY - item.selectedIndex) / 2;
                                if (arrowOffset % 2 == 0) {
                                    arrowOffset++;
                                }

                                int arrowTop = y + arrowOffset;
                                int arrowBottom = arrowTop + item.selectedIndex - 1;
                                int arrowMiddle = arrowTop + item.selectedIndex / 2;
                                int arrowLeft = x + width - item.contentHeight - 2;
                                int arrowRight = arrowLeft + item.contentHeight - 2;
                                if (!item.selected) {
                                    painter.setColor(0);
                                } else {
                                    painter.setColor(16777215);
                                }

                                painter.fillTriangle(arrowLeft, arrowTop, arrowLeft, arrowBottom, arrowRight, arrowMiddle);
                            }

                            if (item.icon != null) {
                                int iconHeight = item.icon.getHeight();
                                int iconY = y + (item.lastTouchY - iconHeight) / 2;
                                int iconX = x + 6;
                                // The icon is centred vertically in the row, and the text
                                // indent grows by the icon height plus 4.
                                painter.drawImage(item.icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                textIndent = iconHeight + 4;
                                // When the font is shorter than the icon, multi-line text starts
                                // centred on the icon instead of at y + 1.
                                if (itemFont.getHeight() < iconHeight) {
                                    textY = iconY + (iconHeight - itemFont.getHeight()) / 2;
                                }

                                if (item.secondaryIcon != null) {
                                    painter.drawImage(item.secondaryIcon, iconX + item.lineHeight, iconY + item.firstVisible, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (item.align != -1) {
                                textIndent = 4 + item.align;
                            }

                            if (item.selectable) {
                                if (item.selected) {
                                    painter.setColor(16777215);
                                } else {
                                    painter.setColor(0);
                                }
                            } else {
                                painter.setColor(11053224);
                            }

                            // A single line is centred in the row; multi-line rows stack lines
                            // from textY. Either way y advances by the row's full height.
                            if (item.lines.length == 1) {
                                painter.drawString(item.lines[0], x + 6 + textIndent, y + (item.lastTouchY - itemFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                y += item.lastTouchY;
                                break;
                            }

                            for (int line = 0; line < item.lines.length; ++line) {
                                painter.drawString(item.lines[line], x + 6 + textIndent, textY, Graphics.TOP | Graphics.LEFT);
                                textY += item.lastTouchY;
                                y += item.lastTouchY;
                            }
                            break;
                        }
                        case 2:
                            // A separator is a line across its middle, inset 6 pixels on each
                            // side.
                            painter.setColor(10066329);
                            painter.drawLine(x + 6, y + item.itemHeight / 2, x + 6 + (width - 12), y + item.itemHeight / 2);
                            y += item.itemHeight;
                            break;
                        default:
                            break;
                    }
                }

                if (this.items != null && this.items.length > 0) {
                    // The overflow flags come from the first row's top and the last row's bottom
                    // as just laid out.
                    if (this.items[0].kind < this.contentTop) {
                        moreAbove = true;
                    }

                    if (this.items[this.items.length - 1].bottom > this.top + this.panelHeight) {
                        moreBelow = true;
                    }
                }
                break;
            }
            case 2: {
                painter.setFont(this.font);
                // Text starts below the padding that centres short text vertically.
                int y = this.contentTop + 2 + this.scrollOffset + this.itemWidth;
                if (this.lines != null) {
                    painter.setColor(0);

                    for (int i = 0; i < this.lines.length; ++i) {
                        painter.drawString(this.lines[i], this.bottom, y, this.itemHeight);
                        if (i == this.lines.length - 1) {
                            // Bottom of the last line, which handleKey uses to limit DOWN
                            // scrolling.
                            this.textBottom = y + this.font.getHeight();
                        }

                        if (i == 0 && this.scrollOffset < 0) {
                            moreAbove = true;
                        }

                        if (i == this.lines.length - 1 && this.textBottom > this.top + this.panelHeight) {
                            moreBelow = true;
                        }

                        y += this.lineHeight;
                    }
                }
                break;
            }
            default:
                break;
        }

        // The clip is reset so the header, frame and shadow can draw outside the content area.
        painter.setClip(0, 0, BaseScreen.getScreenWidth(), BaseScreen.getScreenHeight());
        if (this.label != null) {
            // Menus and dialogs use different header backgrounds.
            if (this.kind != 1) {
                FontUtil.drawOrangeBar(painter, this.left + 1, this.top, this.panelWidth - 1, this.headerHeight);
            } else {
                FontUtil.drawGrayFrame(painter, this.left + 1, this.top, this.panelWidth - 1, this.headerHeight);
            }

            painter.setColor(16777215);
            painter.setFont(this.headerFont);
            // The label is centred and sits on the header's baseline.
            painter.drawString(AppCanvas.truncate(this.headerFont, this.panelWidth - 2, this.label), this.left + this.panelWidth / 2 + 1, this.top + this.headerFont.getHeight() + 1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        painter.setColor(3355443);
        // Frame outline, plus a shadow line one pixel outside the bottom and right edges.
        painter.drawRect(this.left, this.top, this.panelWidth, this.panelHeight);
        painter.setColor(10066329);
        painter.drawLine(this.left + 2, this.top + this.panelHeight + 1, this.left + this.panelWidth + 1, this.top + this.panelHeight + 1);
        painter.drawLine(this.left + this.panelWidth + 1, this.top + 1, this.left + this.panelWidth + 1, this.top + this.panelHeight + 1);
        painter.setColor(0);
        // Saved so the drag handling knows whether the extended areas above and below the panel
        // apply.
        this.scrollDown = moreBelow;
        this.scrollUp = moreAbove;
        // Once set, this stays true; paint never clears it.
        if (moreBelow || moreAbove) {
            this.selectable = true;
        }

        painter.setColor(3368601);
        // Scroll indicators are 16-pixel-wide triangles near the left edge: the up arrow's tip
        // touches contentTop + 1, the down arrow's tip sits 2 pixels above the panel bottom.
        int arrowX = this.left + 2 + 8;
        if (moreAbove) {
            int tipY = this.contentTop + 1;
            int baseY = tipY + 8;
            painter.fillTriangle(arrowX, tipY, arrowX - 8, baseY, arrowX + 8, baseY);
        }

        if (moreBelow) {
            int tipY = this.top + this.panelHeight - 2;
            int baseY = tipY - 8;
            painter.fillTriangle(arrowX, tipY, arrowX - 8, baseY, arrowX + 8, baseY);
        }

        painter.setColor(0);
    }

    /**
     * Measuring constructor: gives every row its index, line height and wrapped, truncated lines,
     * then sizes the panel from them and anchors it 3 pixels above the soft keys. An empty items
     * array gives a 0 by 0 panel.
     */
    public MenuPanel(MenuPanel[] items, SelectionListener listener, BaseScreen screen, int left, int width, int align, boolean selected) {
        this();
        this.items = items;
        this.listener = listener;
        this.screen = screen;
        this.align = align;
        this.selected = selected;
        if (left > 0) {
            this.left = left;
        }

        if (width > 0) {
            this.panelWidth = width;
        }

        int i = 0;
        // Selection depends only on row type and flags, so it can be chosen before the rows are
        // measured.
        this.selectFirst();
        this.loadFont();

        for (; i < this.items.length; ++i) {
            this.items[i].index = i;
            MenuPanel item = this.items[i];
            Font itemFont = this.font;
            int availableWidth = this.panelWidth;
            if (item.headerHeight == 1) {
                if (item.label != null) {
                    boolean hasIcon = false;
                    int iconGap = 0;
                    int iconHeight = 0;
                    int iconWidth = 0;
                    if (item.icon != null) {
                        iconHeight = item.icon.getHeight();
                        iconWidth = item.icon.getWidth();
                        hasIcon = true;
                        if (item.secondaryIcon != null) {
                            // A secondary icon widens the icon footprint to its x offset plus its
                            // width, and heightens it to its y offset plus its height, where those
                            // are larger.
                            if (iconWidth <= item.lineHeight + item.secondaryIcon.getWidth()) {
                                iconWidth = item.lineHeight + item.secondaryIcon.getWidth();
                            }

                            if (iconHeight <= item.firstVisible + item.secondaryIcon.getHeight()) {
                                iconHeight = item.firstVisible + item.secondaryIcon.getHeight();
                            }
                        }

                        // Adds a 6-pixel margin to the icon width and a 4-pixel gap before the
                        // text.
                        if (iconWidth > 0) {
                            iconWidth += 6;
                            iconGap = 4;
                        }
                    }

                    // Line height is the icon height plus 4 when the icon is taller than the font,
                    // else 1.5 times the font height, then rounded up to even. Example: font 14
                    // gives 21, made 22; an icon 24 pixels high gives 28.
                    if (hasIcon && iconHeight > itemFont.getHeight()) {
                        item.lastTouchY = iconHeight + 4;
                    } else {
                        item.lastTouchY = itemFont.getHeight() * 3 / 2;
                    }

                    if (item.lastTouchY % 2 != 0) {
                        item.lastTouchY++;
                    }

                    // Text width is the panel width minus the icon footprint, the gap and 12
                    // pixels of padding; each wrapped line is also truncated to it.
                    int textWidth = availableWidth - iconWidth - iconGap - 12;
                    item.lines = AppCanvas.wrapText(item.label, itemFont, textWidth, textWidth, true);
                    if (item.lines != null) {
                        for (int line = 0; line < item.lines.length; ++line) {
                            item.lines[line] = AppCanvas.truncate(itemFont, textWidth, item.lines[line]);
                        }

                        item.itemHeight = item.lines.length * item.lastTouchY;
                        int widestLine = itemFont.stringWidth(item.lines[0]);
                        for (int line = 0; line < item.lines.length; ++line) {
                            if (itemFont.stringWidth(item.lines[line]) > widestLine) {
                                widestLine = itemFont.stringWidth(item.lines[line]);
                            }
                        }

                        item.itemWidth = iconWidth + widestLine + item.align;
                        // Arrow rows get a 15-pixel-tall, 10-pixel-wide arrow, and the 10 pixels
                        // are added to the row's width.
                        if (item.hasArrow) {
                            item.selectedIndex = 15;
                            item.contentHeight = 10;
                            item.itemWidth += item.contentHeight;
                        }
                    } else {
                        // Rows whose text wrapped to null still take one line of height.
                        item.itemHeight = item.lastTouchY;
                    }
                }
            } else {
                // Separators are a quarter of the font height, made odd. Example: font 14 gives 3;
                // font 16 gives 4, made 3.
                item.itemHeight = itemFont.getHeight() / 4;
                if (item.itemHeight % 2 == 0) {
                    item.itemHeight--;
                }
            }
        }

        if (this.items.length != 0) {
            // Panel height is 3 pixels of padding plus every row's height.
            this.contentHeight = 3;
            for (int n = 0; n < this.items.length; ++n) {
                this.contentHeight += this.items[n].itemHeight;
            }

            this.panelHeight = this.contentHeight;
            int widest = 0;

            for (int n = 0; n < this.items.length; ++n) {
                if (this.items[n].headerHeight == 1) {
                    int itemWidth = this.items[n].itemWidth;
                    if (itemWidth > widest) {
                        widest = itemWidth;
                    }
                }
            }

            // Width is the widest item row plus 12, capped at screen width minus 20. With align 1
            // it is at least half the screen: on a 240 screen, widest 60 gives 72, raised to 120.
            this.panelWidth = widest + 12;
            int halfScreen = BaseScreen.getScreenWidth() / 2;
            if (this.panelWidth <= BaseScreen.getScreenWidth() - 20) {
                if (this.align == 1 && this.panelWidth < halfScreen) {
                    this.panelWidth = halfScreen;
                }
            } else {
                this.panelWidth = BaseScreen.getScreenWidth() - 20;
            }

            if (this.left != -1) {
                // Menus with align 1 that aren't flagged selected are centred horizontally.
                if (this.align == 1 && !this.selected) {
                    this.left = (BaseScreen.getScreenWidth() - this.panelWidth) / 2;
                }
            } else {
                this.left = 2;
            }

            // Default top just above the soft keys; the menu constructor's layout may move it
            // later.
            this.top = AppCanvas.getCanvasHeight() - this.screen.getSoftKeyHeight() - this.panelHeight - 3;
            return;
        }

        this.panelWidth = 0;
        this.panelHeight = 0;
    }

    /**
     * Separator row: headerHeight 2 makes navigation, hit tests and choosing skip it, and paint
     * draws it as a line.
     */
    public MenuPanel(boolean separator) {
        this.top = -1;
        this.label = "";
        this.headerHeight = 2;
        this.selectable = true;
        this.align = -1;
        this.headerHeight = 2;
        if (AppCanvas.getInstance().getPlatformName() != null) {
            // The longer platform prefix is tested first because a name matching it also starts
            // with the shorter one, so at most one of the two text-nudge flags is set.
            this.scrollDown = AppCanvas.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!this.scrollDown) {
                this.scrollUp = AppCanvas.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
            }
        }

    }

    /**
     * Item row: headerHeight ends at 1, top holds the id and label holds the text; the platform
     * check sets the same text-nudge flags as the separator constructor.
     */
    public MenuPanel(int id, String text, boolean unusedFlag, boolean hasArrow) {
        this.top = -1;
        this.label = "";
        this.headerHeight = 2;
        this.selectable = true;
        this.align = -1;
        this.headerHeight = 1;
        this.top = id;
        this.label = text;
        this.hasArrow = hasArrow;
        if (AppCanvas.getInstance().getPlatformName() != null) {
            this.scrollDown = AppCanvas.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!this.scrollDown) {
                this.scrollUp = AppCanvas.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
            }
        }

    }
}
