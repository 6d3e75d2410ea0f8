/*
 * ChatLog keeps a scrollback for each open conversation on the chat screen and draws the selected
 * one below a tab strip. It holds three structures: items lists the conversations in tab order,
 * itemLines holds a Vector of LogLine at the same index, and linesByItem maps each item to a
 * Vector of HitBox link areas. Incoming and own messages pass through appendEntry, and status
 * notices pass through appendLines; both cap a conversation at 50 lines, then call
 * recalcContentHeight and ask for a repaint. paint draws the rows of the selected item and records
 * link touch areas, which the pointer handlers later hit-test. The key and pointer handlers move
 * scrollOffset, switch tabs and pick links through ChatRoomManager's static selection fields.
 * initLayout must have run before any height calculation or paint, and the constructor calls it
 * for that reason.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * A scrollable chat view built on ImageGrid. It reads the inherited fields width, top, left,
 * screen and canvas. The tab strip overlay, the kinetic scroller, the pending-scroll flag and the
 * greeted set are static, so every ChatLog shares them.
 */
public final class ChatLog extends ImageGrid {
    /**
     * Scratch buffer that findLinks fills with the characters in front of a marker match.
     */
    private static final char[] schemeBuffer = new char[]{};
    /**
     * Scratch buffer that findLinks fills with the first characters after a marker match.
     */
    private static final char[] wwwBuffer = new char[]{};
    /**
     * Characters at which findLinks ends a link body.
     */
    private static final char[] linkTerminators = new char[]{};
    /**
     * findLinks searches the text for each of these markers in turn. The marker at index 1 and the
     * one at index 2 get extra checks on the characters around the match.
     */
    private static final String[] linkMarkers = new String[]{"", "", ""};
    /**
     * Header colours for each tab, looked up by tab index and a display name. Removing items
     * clears entries from it, either one or all.
     */
    private ColorPalette palette;
    /**
     * Conversation objects in tab order. addItem, indexOfItem and the remove methods synchronize
     * on this Vector.
     */
    private Vector items;
    /**
     * Parallel to items: element i is the Vector of LogLine rows shown for items[i]. Every add and
     * remove changes both Vectors at the same index.
     */
    private Vector itemLines;
    /**
     * Maps an item to its Vector of HitBox link areas. getLinesFor creates an empty Vector for a
     * key it has not seen yet.
     */
    private Hashtable linesByItem;
    /**
     * Height of the tab strip: twice the small font height, set in initLayout.
     */
    private int itemHeight;
    /**
     * Wrapping width for message bodies: the screen width minus 8 pixels.
     */
    private int textWidth;
    /**
     * Current tab. It must be kept in step with selectedIndex, which indexes both items and
     * itemLines.
     */
    private Object selectedItem;
    private int selectedIndex;
    /**
     * Starts true. getLineHeight sets it to false for good once the small font is taller than an
     * icon row; after that, body text is drawn at the top of its row instead of centred.
     */
    private boolean centerText;
    /**
     * Row height of header and notice lines: small font height plus 2.
     */
    private int headerLineHeight;
    private Font bodyFont;
    private Font smallFont;
    /**
     * Created lazily by getUnderlineFont. initLayout rebuilds it when it already exists.
     */
    private Font underlineFont = null;
    /**
     * Baseline offsets for drawing with BASELINE anchors, one for each font.
     */
    private int bodyFontOffset;
    private int smallFontOffset;
    /**
     * When set, the next recalcContentHeight moves scrollOffset to the bottom and clears the flag.
     */
    private static boolean scrollPending;
    /**
     * Fling scroller shared by all instances. Each constructor replaces it with one bound to its
     * own canvas.
     */
    private static ScrollerMovementController kinetic;
    /**
     * Touch rectangle over the tab strip.
     */
    private ItemBounds overlayRegion;
    /**
     * Touch rectangle over the message area, just below the tab strip.
     */
    private ItemBounds contentRegion;
    /**
     * Zone where the last drag landed: 1 for the tab strip, 2 for the message area, -1 for none or
     * after a kinetic scroll. onPointerReleased acts only when the release falls in the same zone.
     */
    private short touchZone;
    /**
     * Contacts that have already been given the one-off notice in addOwnMessage.
     * removeSelectedItem removes a contact from it again.
     */
    private static Vector greetedItems;
    /**
     * Tab strip shared by all instances. initLayout creates it once and resizes it afterwards.
     */
    private static TabSwitcherItem overlay;
    /**
     * Largest scroll offset, computed by recalcContentHeight. It starts at -1 and is negative
     * whenever the rows fit on screen.
     */
    private int contentHeight;
    // The log's own view metrics (the tab strip sits at the top of its viewHeight).
    private int viewWidth;
    private int itemWidth;
    private int viewHeight;
    /**
     * Distance the content has been scrolled up, in pixels. It is normally clamped to the range 0
     * to contentHeight.
     */
    private int scrollOffset;
    /**
     * Sum of the row heights of the selected conversation.
     */
    private int contentSize;
    /**
     * Y position of the last drag event. onPointerPressed compares against it to tell a move from
     * jitter.
     */
    private int lastPointerY;
    /**
     * Added to the scroll limit in recalcContentHeight.
     */
    private int topMargin;
    private int bottomMargin;
    // LogLine.type of a message's header line (sender and time) and of a notice line; the line
    // markers that would tell them apart in the text are blank
    private static final int HEADER = 1;
    private static final int NOTICE = 3;

    /**
     * Starts a touch gesture. It anchors the kinetic scroller at the pointer's y, but only when
     * the content is taller than the screen, and records the zone so onPointerReleased can tell a
     * tap on the tabs from a tap on the messages. A drag over the tab strip is forwarded to the
     * overlay, which decides whether it is consumed.
     */
    public final boolean onPointerDragged(int pointerX, int pointerY) {
        this.lastPointerY = pointerY;
        if(this.contentSize > this.screen.getContentHeight()) {
            kinetic.setOrigin(pointerY);
        }

        if(this.overlayRegion.contains(pointerX, pointerY)) {
            this.touchZone = 1;
            return overlay != null && overlay.onPointerDragged(pointerX, pointerY);
        } else if(this.contentRegion.contains(pointerX, pointerY)) {
            this.touchZone = 2;
            return true;
        } else {
            return false;
        }
    }

    /** Called when the chat screen is left with item selected (ChatRoomManager.onRightAction): its messages count as read. */
    public static void record(Object item) {
        if(item instanceof Contact2) {
            ((Contact2)item).setUnread(false);
        }
    }

    /** Keeps the inherited width and scroll limit in step with the log's own width. */
    private void updateBounds() {
        this.width = this.viewWidth;
        this.resetRowWidth();
    }

    public final int getScrollPos() {
        return this.scrollOffset;
    }

    public final int getContentLength() {
        return this.contentSize;
    }

    public static TabSwitcherItem getOverlay() {
        return overlay;
    }

    /**
     * Returns the HitBox link list of the selected conversation, not its LogLine rows. items must
     * not be empty, because elementAt would throw.
     */
    public final Vector getCurrentLines() {
        return this.getLinesFor(this.items.elementAt(this.selectedIndex));
    }

    /**
     * Derives the underline font from the body font by keeping its face, style and size and adding
     * STYLE_UNDERLINED. It is created on first use and then reused.
     */
    private Font getUnderlineFont() {
        if(this.underlineFont == null) {
            this.underlineFont = FontUtil.createFont(this.bodyFont.getFace(), this.bodyFont.getStyle() | Font.STYLE_UNDERLINED, this.bodyFont.getSize());
        }

        return this.underlineFont;
    }

    public final void addEntry(Object item, String sender, String text, String timestamp) {
        this.appendEntry(item, sender, text, timestamp, null);
    }

    /**
     * Tells whether link index is on screen, either fully (whole) or partly. Indices at or below
     * ChatRoomManager.noSelection are treated as gone, because appendLines raises that bound when
     * it trims a link's rows.
     */
    public final boolean isLineVisible(int index, boolean whole) {
        int len = this.getCurrentLines().size();
        AppCanvas.getCurrentScreen();
        if(index < len && index >= ChatRoomManager.noSelection + 1) {
            if(len > 0) {
                HitBox line = this.getLine(index);
                // A link that wraps onto several rows spans 20 pixels for each extra row, plus its
                // own height. For example, lineCount 3 with height 14 gives offset 40 and extent
                // 54. A link on a single row uses its height only.
                int offset = line.lineCount <= 1?line.height:20 * line.lineCount - 20;
                int extent = line.lineCount <= 1?line.height:offset + line.height;
                // Converts the stored content y into screen y by subtracting the scroll distance.
                int lineY = line.y - Math.abs(this.scrollOffset);
                if(whole) {
                    // Fully visible means starting below the tab strip plus 3 pixels and ending
                    // above the bottom of the view. Partly visible only needs some overlap with
                    // that band.
                    if(lineY > this.top + this.itemHeight + 3 && lineY + extent < this.top + this.viewHeight) {
                        return true;
                    }
                } else if(lineY + extent > this.top + this.itemHeight + 3 && lineY < this.top + this.viewHeight) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private HitBox getLine(int idx) {
        return (HitBox)this.getCurrentLines().elementAt(idx);
    }

    public final void setViewHeight(int height) {
        this.viewHeight = height;
    }

    /**
     * Adds member to the group unless the group already holds it; the check uses Vector.indexOf,
     * which compares with equals.
     */
    public static void addMember(Object group, RosterItem member) {
        ContactGroup contactGroup = (ContactGroup)group;
        if(contactGroup.getItems().indexOf(member) == -1) {
            contactGroup.addItem(member);
        }

    }

    public static void removeMember(Object group, RosterItem member) {
        ((ContactGroup)group).removeItem(member);
    }

    /**
     * Makes the next recalcContentHeight jump to the newest line.
     */
    public static void requestScrollReset() {
        scrollPending = true;
    }

    public final Object getSelected() {
        return this.selectedItem;
    }

    public final Vector getItems() {
        return this.items;
    }

    public final int getLayoutHeight() {
        return this.viewHeight;
    }

    public final boolean isVisible() {
        return false;
    }

    // header and notice lines, the rows of the small font
    private static boolean isHeaderOrNotice(LogLine line) {
        return line.type == HEADER || line.type == NOTICE;
    }

    /**
     * Replaces the item and row lists with empty ones and drops every pending delivery request.
     * linesByItem, palette and the selection fields are not touched here.
     */
    public final void resetLists() {
        this.items = null;
        this.itemLines = null;
        this.items = new Vector();
        this.itemLines = new Vector();
        DeliveryTracker.getInstance().clearRequests();
    }

    /**
     * Fetches the HitBox list for key and creates an empty list if none is stored. Hashtable
     * compares keys with equals and hashCode, so equal keys share one list.
     */
    public final Vector getLinesFor(Object key) {
        Vector result = null;
        if(!this.linesByItem.isEmpty()) {
            result = (Vector)this.linesByItem.get(key);
        }

        if(result == null) {
            result = new Vector();
            this.linesByItem.put(key, result);
        }

        return result;
    }

    /**
     * Adds item as a new tab unless indexOfItem already finds it; that check matches a Contact2 by
     * isSameAs and a ChatRoom by name, ignoring case. The item, its 50-slot row list and a fresh
     * HitBox list are added together, so the three structures stay index-aligned. The HitBox entry
     * replaces any list already stored under that key.
     */
    public final boolean addItem(Object item) {
        if(this.indexOfItem(item) == -1) {
            synchronized(this.items) {
                this.items.addElement(item);
            }

            Vector linesList = new Vector(50);
            this.itemLines.addElement(linesList);
            this.linesByItem.put(item, new Vector());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Selects item whether or not it was newly added, then recomputes the content height for the
     * new tab. It returns whether a tab was created.
     */
    public final boolean addAndSelectItem(Object item) {
        boolean added = this.addItem(item);
        this.selectedItem = item;
        this.selectedIndex = this.indexOfItem(item);
        this.recalcContentHeight();
        return added;
    }

    public final boolean isItemVisible(int idx) {
        return this.isLineVisible(idx, false);
    }

    /**
     * With body false it returns the header and notice row height: small font height plus 2. With
     * body true it returns icon height plus 4, as long as icons exist and the small font fits. For
     * example, 16-pixel icons give 20, and a 18-pixel font fits. A 22-pixel font, or an icon
     * height of 0, returns the font height instead and turns centerText off for good.
     */
    private int getLineHeight(boolean body) {
        if(!body) {
            return this.smallFont.getHeight() + 2;
        } else {
            int height = LogLine.getIconHeight() + 4;
            if(height != 0 && this.smallFont.getHeight() <= height) {
                return height;
            } else {
                this.centerText = false;
                return this.smallFont.getHeight();
            }
        }
    }

    /**
     * Takes the body font from the cached display mode and the small font from the font-size
     * setting, along with their baselines. The underline font is rebuilt only if one already
     * existed, so the lazy getter stays lazy. The tab strip height is then derived from the small
     * font. It must run before recalcContentHeight or paint, since both depend on these heights.
     */
    public final void initLayout(BaseScreen owner) {
        this.bodyFont = ImageLoader.getFontByStyle(ImageLoader.getCachedMode());
        this.bodyFontOffset = ImageLoader.getBaselineForFont(this.bodyFont);
        this.smallFont = FontUtil.getFontForSize(AppState.getSettings().fontSize);
        this.smallFontOffset = ImageLoader.getBaselineForFont(this.smallFont);
        if(this.underlineFont != null) {
            this.underlineFont = null;
            this.getUnderlineFont();
        }

        this.itemHeight = this.smallFont.getHeight();
        this.itemHeight <<= 1;
        if(overlay == null) {
            overlay = new TabSwitcherItem(owner, this.itemWidth, this.itemHeight);
        } else {
            overlay.setHeight(this.itemHeight);
        }

        this.headerLineHeight = this.getLineHeight(false);
    }

    /**
     * Order matters here. viewWidth must be set before updateBounds, and initLayout must run
     * before the touch regions are built, because they need itemHeight and the screen's title
     * height.
     */
    public ChatLog(int width, int height, BaseScreen owner) {
        super(0, 20, 0, 0, 0, 0, owner);
        this.palette = null;
        this.linesByItem = null;
        this.centerText = true;
        this.overlayRegion = null;
        this.contentRegion = null;
        this.touchZone = -1;
        this.contentHeight = -1;
        this.viewWidth = width;
        this.itemWidth = this.viewWidth;
        this.updateBounds();
        this.viewHeight = height;
        this.items = new Vector();
        this.itemLines = new Vector();
        this.palette = new ColorPalette(false, false, false, false);
        this.initLayout(owner);
        // Leaves 8 pixels of the screen width unused for body text: 5, 1 and 2 pixels subtracted
        // in turn.
        this.textWidth = BaseScreen.getScreenWidth() - 5 - 1 - 2;
        this.overlayRegion = new ItemBounds();
        this.overlayRegion.x = (short)0;
        this.overlayRegion.y = (short)this.screen.getTitleHeight();
        this.overlayRegion.width = (short)this.itemWidth;
        this.overlayRegion.height = (short)this.itemHeight;
        this.contentRegion = new ItemBounds();
        this.contentRegion.x = (short)0;
        // The message area starts 1 pixel below the tab strip and takes the rest of viewHeight.
        this.contentRegion.y = (short)(this.screen.getTitleHeight() + this.itemHeight + 1);
        this.contentRegion.width = (short)this.itemWidth;
        this.contentRegion.height = (short)(this.viewHeight - (this.itemHeight + 1));
        kinetic = new ScrollerMovementController(this.canvas);
        this.linesByItem = new Hashtable();
    }

    /**
     * Sums the row heights of the selected conversation into contentSize, then derives the scroll
     * limit. For example, 30 body rows of 20 and 10 header rows of 16 give 760. With a 320 canvas,
     * 30 softkey pixels and a 28-pixel strip, the limit is 760 - 320 + 30 + 28 + 2 = 500.
     * itemLines must hold an entry at selectedIndex.
     */
    public final void recalcContentHeight() {
        Vector lines = (Vector)this.itemLines.elementAt(this.selectedIndex);
        int lineHeight = this.getLineHeight(true);
        this.contentSize = 0;
        if(lines != null) {
            for(int i = 0; i < lines.size(); ++i) {
                LogLine line = (LogLine)lines.elementAt(i);
                if(line != null) {
                    if(isHeaderOrNotice(line)) {
                        this.contentSize += this.headerLineHeight;
                    } else {
                        this.contentSize += lineHeight;
                    }
                }
            }
        }

        this.contentHeight = this.contentSize - AppCanvas.getCanvasHeight() + this.screen.getSoftKeyHeight() + this.itemHeight + 2 + this.topMargin + this.bottomMargin;
        // Applies a pending jump to the newest line by setting scrollOffset to the limit just
        // computed.
        if(scrollPending) {
            this.scrollOffset = this.contentHeight;
            scrollPending = false;
        }
    }

    /**
     * Handles arrow keys. Keypad keys 4, 6, 2 and 8 never count as arrows here.
     * GraphicsPainter.mirrored swaps the horizontal direction: with 0, LEFT moves to the previous
     * tab and RIGHT to the next; with 1 it is the other way round. UP and DOWN scroll one icon row
     * and report the key as consumed even at the ends.
     */
    public final boolean onKeyReleased(int keyCode, int action) {
        if((action != Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || GraphicsPainter.mirrored != 0) && (action != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || GraphicsPainter.mirrored != 1)) {
            if((action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && GraphicsPainter.mirrored == 1 || action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && GraphicsPainter.mirrored == 0) && this.items.size() > 1 && this.selectedIndex < this.items.size() - 1) {
                // Next tab. The link selection is cleared, the tab's notices matching the prefix
                // are removed, and the new tab opens at its newest line.
                ++this.selectedIndex;
                this.selectedItem = this.items.elementAt(this.selectedIndex);
                ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
                this.removeLinesWithPrefix(this.selectedItem, "");
                scrollPending = true;
                this.recalcContentHeight();
                return true;
            } else if(action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                if(this.scrollOffset > 0) {
                    // Steps one icon row, or one small-font row when there are no icons. The step
                    // is clamped so the offset never goes below 0.
                    int scrollAmount = LogLine.getIconHeight();
                    if(scrollAmount == 0) {
                        scrollAmount = this.smallFont.getHeight();
                    }

                    if(scrollAmount > this.scrollOffset) {
                        scrollAmount = this.scrollOffset;
                    }

                    this.scrollOffset -= scrollAmount;
                    if(this.scrollOffset > this.contentHeight) {
                        // If the offset is still past the limit, for example after paint folded
                        // the title height into it, one more tab-strip height is taken off.
                        this.scrollOffset -= this.itemHeight;
                        return true;
                    }
                }

                return true;
            } else if(action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                // Remaining scroll is the content height minus what is already scrolled, minus the
                // visible message height (viewHeight minus strip minus 1). For example, 760 - 500
                // - (260 - 28 - 1) = 29, so a 20-pixel step moves to 520 and the next step is
                // clamped to 9.
                int remaining = this.contentSize - this.scrollOffset - (this.viewHeight - this.itemHeight - 1);
                if(remaining > 0) {
                    int scrollAmount = LogLine.getIconHeight();
                    if(scrollAmount == 0) {
                        scrollAmount = this.smallFont.getHeight();
                    }

                    if(scrollAmount > remaining) {
                        scrollAmount = remaining;
                    }

                    this.scrollOffset += scrollAmount;
                    return true;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else if(this.items.size() > 1 && this.selectedIndex > 0) {
            // Previous tab, with the same resets as the next-tab branch.
            --this.selectedIndex;
            this.selectedItem = this.items.elementAt(this.selectedIndex);
            ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
            this.removeLinesWithPrefix(this.selectedItem, "");
            scrollPending = true;
            this.recalcContentHeight();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the user's own message to the selected conversation and makes the view jump to it. A
     * contact whose presence value is 5 and who has the feature gets a one-off notice before the
     * message; the notice names them by nickname when set, otherwise by username.
     */
    public final void addOwnMessage(String text, String receiptText) {
        scrollPending = true;
        if(this.selectedItem instanceof Contact2) {
            Contact2 contact = (Contact2)this.selectedItem;
            if(!greetedItems.contains(this.selectedItem) && contact.getPresence() == 5 && contact.hasFeature("")) {
                greetedItems.addElement(this.selectedItem);
                this.removeLinesWithPrefix(this.selectedItem, "");
                Object target = this.selectedItem;
                String name;
                if(contact.nickname != null && !contact.nickname.equals("")) {
                    name = contact.nickname;
                } else {
                    name = contact.getUsername();
                }

                this.appendLines(target, "", AppState.getString((short)743, name));
            }
        }

        // A null item makes appendEntry write into the selected tab under the user's own name.
        this.appendEntry(null, null, text, null, receiptText);
    }

    /**
     * Finds a tab by equals first. Failing that, a Contact2 matches another Contact2 through
     * isSameAs, and a ChatRoom matches another room whose name is equal ignoring case. It returns
     * -1 when nothing matches or there are no items.
     */
    private int indexOfItem(Object item) {
        int index = -1;
        synchronized(this.items) {
            if(this.items != null && this.items.size() > 0) {
                int found = this.items.indexOf(item);
                if(found == -1 && item instanceof Contact2) {
                    int count = this.items.size();

                    for(int i = 0; i < count; ++i) {
                        Object other = this.items.elementAt(i);
                        if(other instanceof Contact2 && ((Contact2)other).isSameAs((Contact2)item)) {
                            found = i;
                            break;
                        }
                    }
                }

                index = found;
                if(index == -1 && item instanceof ChatRoom) {
                    ChatRoom room = (ChatRoom)item;
                    int count = this.items.size();

                    for(int i = 0; i < count; ++i) {
                        Object other = this.items.elementAt(i);
                        if(other instanceof ChatRoom && ((ChatRoom)other).name.toLowerCase().equals(room.name.toLowerCase())) {
                            return i;
                        }
                    }

                    return index;
                }
            }

            return index;
        }
    }

    /**
     * Removes every ChatRoom tab, together with its row list, and leaves rooms still joined first.
     * The rooms to remove are gathered first and then deleted one by one by looking up their
     * current index, so earlier removals cannot shift the targets. If the selected item was
     * removed, the first remaining item (or null) becomes selected at index 0.
     */
    public final void removeMarkedItems() {
        if(this.items != null) {
            synchronized(this.items) {
                Vector markedItems = new Vector(this.items.size());

                int i;
                ChatRoom item;
                for(i = 0; i < this.items.size(); ++i) {
                    if(this.items.elementAt(i) instanceof ChatRoom) {
                        item = (ChatRoom)this.items.elementAt(i);
                        if(item.joined) {
                            AppCanvas.leaveChatRoom(item.name);
                        }

                        markedItems.addElement(this.items.elementAt(i));
                    }
                }

                if(markedItems.size() > 0) {
                    for(i = 0; i < markedItems.size(); ++i) {
                        int n = this.items.indexOf(markedItems.elementAt(i));
                        ((Vector)this.itemLines.elementAt(n)).removeAllElements();
                        this.itemLines.removeElementAt(n);
                        this.items.removeElementAt(n);
                    }
                }

                this.selectedIndex = this.items.indexOf(this.selectedItem);
                if(this.selectedIndex < 0) {
                    this.selectedItem = this.items.size() > 0 ? this.items.elementAt(0) : null;
                    this.selectedIndex = 0;
                }
            }
        }

    }

    /**
     * Removes the tab at the index indexOfItem finds, along with its row list. If the selected tab
     * went, the first tab is selected, the palette is cleared and the menu is refreshed. If an
     * earlier tab went, selectedIndex is lowered so it still points at the same item; for example,
     * removing tab 1 while tab 3 is selected leaves selection on index 2.
     */
    public final void removeItem(Object item) {
        int idx = this.indexOfItem(item);
        if(idx >= 0) {
            Vector lines = (Vector)this.itemLines.elementAt(idx);
            if(lines != null) {
                lines.removeAllElements();
                this.itemLines.removeElementAt(idx);
            }

            synchronized(this.items) {
                this.items.removeElementAt(idx);
            }

            if(idx == this.selectedIndex) {
                this.selectedIndex = 0;
                this.selectedItem = this.items.size() > 0 ? this.items.elementAt(0) : null;
                this.palette.clear();
                this.canvas.updateMenu(true);
            } else if(idx < this.selectedIndex) {
                --this.selectedIndex;
            }

            AppCanvas.getCurrentScreen();
            AppCanvas.requestRepaint();
        }
    }

    /**
     * Closes the selected tab and resets ChatRoomManager's link-navigation state. The HitBox list
     * must be cleared while the item is still in items, because getCurrentLines finds it through
     * selectedIndex. Only after that is the item removed.
     */
    public final void removeSelectedItem() {
        greetedItems.removeElement(this.selectedItem);
        ((Vector)this.itemLines.elementAt(this.selectedIndex)).removeAllElements();
        this.itemLines.removeElementAt(this.selectedIndex);
        this.getCurrentLines().removeAllElements();
        ChatRoomManager session = AppCanvas.getChatScreen();
        ChatRoomManager.selectedIndex = 0;
        session.wrapped = false;
        session.lastKey = Canvas.DOWN;
        ChatRoomManager.moving = false;
        session.nextAvailable = true;
        session.lastAvailable = true;
        session.prevAvailable = true;
        session.previousIndex = 0;
        synchronized(this.items) {
            this.items.removeElementAt(this.selectedIndex);
        }

        // When no tabs remain, the selection is emptied and the palette and delivery requests are
        // cleared. Otherwise the removed tab's colour is dropped and the first tab is selected.
        if(this.items.size() <= 0) {
            this.selectedIndex = 0;
            this.selectedItem = null;
            this.palette.clear();
            DeliveryTracker.getInstance().clearRequests();
        } else {
            this.palette.removeColor(this.selectedIndex);
            this.selectedIndex = 0;
            this.selectedItem = this.items.elementAt(this.selectedIndex);
            this.recalcContentHeight();
        }

        this.getScreen().setScrollbarHeight(-1);
        AppCanvas.getCurrentScreen();
        AppCanvas.requestRepaint();
    }

    /**
     * Builds a search prefix around msg and deletes the conversation's notice rows whose text
     * starts with it. Header and body rows are never touched. The scan runs backwards so removals
     * do not shift rows not yet visited.
     */
    public final void removeLinesWithPrefix(Object item, String msg) {
        String searchTerm = "" + msg + "";
        int index = this.indexOfItem(item);
        if(index != -1) {
            boolean someRemoved = false;
            Vector lines = (Vector)this.itemLines.elementAt(index);

            for(int i = lines.size() - 1; i >= 0; --i) {
                String content = ((LogLine)lines.elementAt(i)).text;
                if(content != null && ((LogLine)lines.elementAt(i)).type == NOTICE && content.startsWith(searchTerm)) {
                    lines.removeElementAt(i);
                    someRemoved = true;
                }
            }

            // Heights and the scrollbar are recomputed only when a row was actually removed.
            if(someRemoved) {
                this.recalcContentHeight();
                this.getScreen().setScrollbarHeight(-1);
                AppCanvas.getCurrentScreen();
                AppCanvas.requestRepaint();
            }
        }

    }

    /**
     * Returns the text of the newest message: body rows are gathered from the end back to the
     * first header or notice row met once some text has been collected. Rows are joined with no
     * separator. A row made of segments contributes their texts, and a plain row contributes its
     * trimmed text. Any exception, such as an unknown item giving index -1, ends the walk and
     * returns what has been gathered so far, which may be empty.
     */
    public final String getItemText(Object item) {
        StringBuffer result = new StringBuffer(5000);
        int idx = this.indexOfItem(item);

        try {
            Vector lines = (Vector)this.itemLines.elementAt(idx);

            // Walks back from the newest line and stops at the second header line
            for(int i = lines.size() - 1; i >= 0; --i) {
                StringBuffer lineText = new StringBuffer(200);
                LogLine currentLine = (LogLine)lines.elementAt(i);
                if(!isHeaderOrNotice(currentLine)) {
                    if(currentLine.text == null && currentLine.segments != null) {
                        for(int segmentIdx = 0; segmentIdx < currentLine.segments.size(); ++segmentIdx) {
                            lineText.append(currentLine.getSegmentText(segmentIdx));
                        }
                    } else {
                        lineText.append(currentLine.text.trim());
                    }
                } else if(result.toString().compareTo("") != 0) {
                    break;
                }

                result.insert(0, lineText.toString());
            }
        } catch (Exception e) {
        }

        return result.toString();
    }

    /**
     * Finds link spans in text. Any text under 7 characters gives null. Matching runs on a
     * lower-cased copy, so the result's indices apply to the original text as long as lower-casing
     * keeps its length.
     */
    public static final Vector findLinks(String text) {
        if(text.length() >= 7) {
            Vector linkSpans = null;
            String lower = text.toLowerCase();
            int strLen = lower.length();

            for(int markerIdx = 0; markerIdx < linkMarkers.length; ++markerIdx) {
                int searchFrom = 0;
                int markerLen = linkMarkers[markerIdx].length();

                while(true) {
                    // Every occurrence of the marker is visited. The next search starts at the end
                    // of the span just scanned, so links do not overlap within one marker.
                    int startIdx = lower.indexOf(linkMarkers[markerIdx], searchFrom);
                    if(startIdx == -1) {
                        break;
                    }

                    int bodyStart = startIdx + markerLen;
                    int endIdx;

                    // The link ends at the first terminator character or at the end of the text
                    scan:
                    for(endIdx = bodyStart; endIdx < strLen; ++endIdx) {
                        char atThisPos = lower.charAt(endIdx);

                        for(int termIdx = 0; termIdx < linkTerminators.length; ++termIdx) {
                            if(atThisPos == linkTerminators[termIdx]) {
                                break scan;
                            }
                        }
                    }

                    searchFrom = endIdx;
                    // A candidate needs at least 3 body characters, and a dot after the body start
                    // that is not the last body character.
                    if(endIdx != -1 && endIdx - bodyStart >= 3) {
                        int dotIdx = lower.indexOf('.', bodyStart);
                        if(dotIdx > bodyStart && dotIdx < endIdx - 1) {
                            switch(markerIdx) {
                                case 1:
                                    if(endIdx - bodyStart >= wwwBuffer.length) {
                                        wwwBuffer[0] = '\0';
                                        wwwBuffer[1] = '\0';
                                        wwwBuffer[2] = '\0';
                                        wwwBuffer[3] = '\0';
                                        lower.getChars(bodyStart, bodyStart + wwwBuffer.length, wwwBuffer, 0);
                                        if(wwwBuffer[0] == 'w' && wwwBuffer[1] == 'w' && wwwBuffer[2] == 'w' && wwwBuffer[3] == '.') {
                                            continue;
                                        }
                                    }
                                    break;
                                case 2:
                                    if(startIdx - schemeBuffer.length >= 0) {
                                        schemeBuffer[0] = '\0';
                                        schemeBuffer[1] = '\0';
                                        schemeBuffer[2] = '\0';
                                        schemeBuffer[3] = '\0';
                                        schemeBuffer[4] = '\0';
                                        schemeBuffer[5] = '\0';
                                        schemeBuffer[6] = '\0';
                                        lower.getChars(startIdx - schemeBuffer.length, startIdx, schemeBuffer, 0);
                                        if(schemeBuffer[0] == 'h' && schemeBuffer[1] == 't' && schemeBuffer[2] == 't' && schemeBuffer[3] == 'p' && schemeBuffer[4] == ':' && schemeBuffer[5] == '/' && schemeBuffer[6] == '/') {
                                            continue;
                                        }

                                        boolean afterTerminator = false;
                                        for(int termIdx = 0; termIdx < linkTerminators.length; ++termIdx) {
                                            if(schemeBuffer[6] == linkTerminators[termIdx]) {
                                                afterTerminator = true;
                                                break;
                                            }
                                        }

                                        if(!afterTerminator) {
                                            continue;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if(linkSpans == null) {
                                linkSpans = new Vector(10);
                            }

                            // Each span is stored as a HitBox from the start of the marker to the
                            // end index, with type 0. The result is null when no span qualifies.
                            linkSpans.addElement(new HitBox(startIdx, endIdx, (byte)0));
                        }
                    }
                }
            }

            return linkSpans;
        } else {
            return null;
        }
    }

    /**
     * Moves the content while a finger slides. Jitter is ignored: y must differ from the last drag
     * y by more than 2 pixels; for example, with last y 100, y 97 counts and y 99 does not. A move
     * over the tab strip goes to the overlay.
     */
    public final boolean onPointerPressed(int x, int y) {
        boolean moved = false;
        if(this.lastPointerY != y) {
            if(y < this.lastPointerY && y + 2 < this.lastPointerY) {
                moved = true;
            } else if(y > this.lastPointerY && y - 2 > this.lastPointerY) {
                moved = true;
            }
        }

        if(moved) {
            if(this.overlayRegion.contains(x, y)) {
                if(overlay != null && overlay.onPointerPressed(x, y)) {
                    return true;
                }
            } else if(this.itemLines != null) {
                BaseScreen current = AppCanvas.getCurrentScreen();
                int bottomLine = BaseScreen.getScreenHeight() - current.getSoftKeyHeight();
                int topLine = current.getTitleHeight();
                if(current instanceof ChatRoomManager && ((ChatRoomManager)current).lastKey == 0) {
                    this.getLineHeight(true);
                }

                // Scrolling needs the point to be between the title and the softkey bar, and the
                // content to be taller than the screen.
                if(y > topLine && y < bottomLine && this.contentSize > this.screen.getContentHeight()) {
                    kinetic.moveTo(y);
                    // Scrolls by the scroller's velocity while strictly inside the range, or when
                    // the velocity points back into the range from an end. The result is clamped
                    // to the range 0 to contentHeight. touchZone is cleared so the release is not
                    // taken as a tap.
                    if(this.scrollOffset > 0 && this.scrollOffset < this.contentHeight + BaseScreen.getScreenHeight() || this.scrollOffset == 0 && kinetic.velocity < 0.0F || this.scrollOffset == this.contentHeight + BaseScreen.getScreenHeight() && kinetic.velocity > 0.0F) {
                        this.scrollOffset = AppCanvas.clamp(this.scrollOffset - (int)kinetic.velocity, 0, this.contentHeight);
                        AppCanvas.requestRepaint();
                        this.touchZone = -1;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Ends a gesture. A fling starts if the scroll condition used in onPointerPressed holds and
     * the scroller's speed is at least 10. A release in the same zone as the drag then acts as a
     * tap, on either the message area or the tab strip.
     */
    public final boolean onPointerReleased(int x, int y) {
        AppCanvas.getCurrentScreen();
        if(this.contentSize > this.screen.getContentHeight() && (this.scrollOffset > 0 && this.scrollOffset < this.contentHeight + BaseScreen.getScreenHeight() || this.scrollOffset == 0 && kinetic.velocity < 0.0F || this.scrollOffset == this.contentHeight + BaseScreen.getScreenHeight() && kinetic.velocity > 0.0F) && kinetic.getSpeed() >= 10) {
            kinetic.start();
        }

        if(!this.overlayRegion.contains(x, y) || this.touchZone != 1) {
            if(this.contentRegion.contains(x, y) && this.touchZone == 2) {
                ChatRoomManager session = (ChatRoomManager)this.screen;
                // Converts the tap into content coordinates, which are the same ones paint uses
                // when recording link areas.
                int contentY = y + Math.abs(this.scrollOffset);
                int linkIndex = 0;
                int linkCount = this.getCurrentLines().size();

                while(linkIndex < linkCount) {
                    HitBox line = this.getLine(linkIndex);
                    // Each link is hit-tested against its bounding box and then against each
                    // per-row rectangle, stored as x, y, width and height.
                    boolean found = line.x <= x && line.y <= contentY && line.x + line.width >= x && line.y + line.height >= contentY;
                    if(!found && line.areas != null) {
                        int count = line.areas.size();

                        for(int idx = 0; idx < count; ++idx) {
                            int[] inlineArea = (int[])line.areas.elementAt(idx);
                            if(inlineArea[0] <= x && inlineArea[1] <= contentY && inlineArea[0] + inlineArea[2] >= x && inlineArea[1] + inlineArea[3] >= contentY) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if(!found) {
                        ++linkIndex;
                        continue;
                    }

                    // Tapping the link that is already selected opens message dialog 92. Tapping
                    // any other link only selects it and repaints.
                    if(session.getCurrentIndex() == linkIndex) {
                        if(session.getCurrentIndex() >= 0 && session.getCurrentIndex() < this.getCurrentLines().size()) {
                            AppCanvas.getInstance().showMessage(92, null, AppState.getString((short)774), session);
                            return true;
                        }

                        return true;
                    }

                    ChatRoomManager.setSelectedIndex(linkIndex);
                    AppCanvas.getCurrentScreen();
                    AppCanvas.requestRepaint();
                    return true;
                }

                // A tap on no link clears the link selection and refreshes the menu for the new
                // state.
                ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
                AppCanvas.getCurrentScreen();
                AppCanvas.requestRepaint();
                ((ChatRoomManager)this.screen).setCurrentMenuItems();
                return true;
            }

            return false;
        }

        if(overlay == null || !overlay.onPointerReleased(x, y)) {
            return false;
        }

        // A tab chosen in the strip becomes the selected tab. The jump to its newest line is
        // requested only when the tab actually changes, so tapping the current tab keeps its
        // scroll position.
        int tabIndex = overlay.selectedIndex;
        if(tabIndex >= 0) {
            if(this.selectedIndex != tabIndex) {
                scrollPending = true;
            }

            this.selectedIndex = tabIndex;
            this.selectedItem = this.items.elementAt(this.selectedIndex);
            AppCanvas.getCurrentScreen().setScrollbarHeight(-1);
            ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
            this.recalcContentHeight();
            AppCanvas.getCurrentScreen();
            AppCanvas.requestRepaint();
        }

        return true;
    }

    /**
     * Draws the tab strip and then the visible rows of the selected conversation, clipped to the
     * area below the strip. Every row advances lineY by its height even when skipped, so positions
     * stay in step with recalcContentHeight. Painting a tab also marks its item as read, and link
     * touch areas are refreshed for the links drawn.
     */
    public final void paint(GraphicsPainter g) {
        int bodyHeight = this.bodyFont.getHeight();
        int smallHeight = this.smallFont.getHeight();
        int screenWidth = BaseScreen.getScreenWidth();
        int headerBottomColor = 3368601;
        int screenHeight = BaseScreen.getScreenHeight();
        int lastLinkIndex = -1;
        int bottomBar = this.screen.getSoftKeyHeight();
        int visibleTop = this.top + this.itemHeight;
        int headerTopColor = 6724044;
        int visibleBottom = this.top + this.viewHeight;
        if(this.items.size() > 0) {
            overlay.setTabs(g, this.items, this.selectedIndex, this.left, this.top);
            g.setClip(0, this.screen.getTitleHeight() + this.itemHeight, screenWidth, screenHeight - bottomBar);
            // A screen marked dirty stops any fling in progress before positions are computed.
            if(this.screen.isDirty()) {
                kinetic.stop();
                this.screen.clearDirty();
            }

            int lineY;
            if(this.contentSize > this.screen.getContentHeight()) {
                // Applies the scroller's pending offset. The first row sits scrollOffset above the
                // bottom of the strip, plus 2 pixels.
                this.scrollOffset = AppCanvas.clamp(this.scrollOffset - kinetic.getOffset(), 0, this.contentHeight);
                lineY = -this.scrollOffset + this.itemHeight + 2;
                // The fling stops as soon as either end is reached.
                if((this.scrollOffset == 0 || this.scrollOffset == this.contentHeight) && kinetic.moving) {
                    kinetic.stop();
                }

                if(this.scrollOffset != this.contentHeight) {
                    lineY += this.screen.getTitleHeight();
                } else {
                    // At the bottom end the title height is added to scrollOffset instead of
                    // lineY.
                    this.scrollOffset += this.screen.getTitleHeight();
                }
            } else {
                this.scrollOffset = 0;
                lineY = this.top + this.itemHeight + 2 + this.scrollOffset;
            }

            // Own names in header lines are replaced with the current localized text
            if(FontUtil.languageChanged && this.itemLines != null) {
                int listCount = this.itemLines.size();

                for(int listIdx = 0; listIdx < listCount; ++listIdx) {
                    Vector list = (Vector)this.itemLines.elementAt(listIdx);

                    for(int k = 0; k < list.size(); ++k) {
                        LogLine ownLine = (LogLine)list.elementAt(k);
                        if(ownLine.isOwn && ownLine.text != null) {
                            ownLine.text = AppState.getString((short)555) + ownLine.text.substring(ownLine.text.length() - 5);
                            list.setElementAt(ownLine, k);
                        }
                    }

                    this.itemLines.setElementAt(list, listIdx);
                }

                FontUtil.languageChanged = false;
            }

            Vector lines = (Vector)this.itemLines.elementAt(this.selectedIndex);
            boolean active;
            if(this.selectedItem instanceof Contact2) {
                Contact2 contact = (Contact2)this.selectedItem;
                contact.setUnread(false);
                // A Contact2 with presence value 5 that is not reachable is drawn greyed. For that
                // contact, headers take one palette colour keyed by its display name.
                active = contact.getPresence() != 5 || contact.isReachable();
                headerTopColor = this.palette.getColor(this.selectedIndex, ((Contact2)this.selectedItem).getDisplayName(), true);
                headerBottomColor = this.palette.getColor(this.selectedIndex, ((Contact2)this.selectedItem).getDisplayName(), false);
            } else {
                if(this.selectedItem instanceof ChatRoom) {
                    ((ChatRoom)this.selectedItem).unread = false;
                }

                if(this.selectedItem instanceof ContactGroup) {
                    ((ContactGroup)this.selectedItem).unread = false;
                }

                active = true;
            }

            int rightInset = 0;
            // Leaves a 1-pixel right margin when a softkey bar is present.
            if(bottomBar > 0) {
                rightInset = 1;
            }

            int areaLinkIndex = -1;
            int lineHeight = this.getLineHeight(true);
            int lineCount = lines.size();

            for(int lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
                Image image = null;
                LogLine line = (LogLine)lines.elementAt(lineIdx);
                String text = line.text;
                int rowHeight;
                if(isHeaderOrNotice(line)) {
                    rowHeight = this.headerLineHeight;
                } else {
                    rowHeight = lineHeight;
                }

                // Only rows that overlap the band between the strip plus 3 pixels and the bottom
                // of the view are drawn.
                if(lineY + rowHeight > this.top + this.itemHeight + 3 && lineY < this.top + this.viewHeight) {
                    if(line.type == HEADER) {
                        // A header row's text ends with a five-character time part. The rest is
                        // the sender name.
                        int nameEnd = text.length() - 5;
                        String name = text.substring(0, nameEnd);
                        String time = text.substring(nameEnd);
                        // Own headers use a fixed gradient. In a room or group, other senders take
                        // a palette colour keyed by their name, so each sender keeps a stable
                        // colour.
                        if(!name.equals(AppState.getString((short)555))) {
                            g.setColor(6724044);
                            if(!(this.selectedItem instanceof Contact2)) {
                                headerTopColor = this.palette.getColor(this.selectedIndex, name, true);
                                headerBottomColor = this.palette.getColor(this.selectedIndex, name, false);
                            }

                            ImageLoader.drawGradientFrame(g, 0, lineY, this.viewWidth - rightInset, smallHeight, headerTopColor, headerBottomColor, true);
                        } else {
                            ImageLoader.drawGradientFrame(g, 0, lineY, this.viewWidth - rightInset, smallHeight, 16672000, 13448192, true);
                        }

                        if(active) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.smallFont);
                        // The name is truncated to the space left of the right-aligned time.
                        int nameRight = this.viewWidth - 3 - rightInset - this.smallFont.stringWidth(time);
                        g.drawString(AppCanvas.truncate(this.smallFont, nameRight - 3, name), 2, lineY + this.smallFontOffset, Graphics.BASELINE | Graphics.LEFT);
                        g.setFont(this.bodyFont);
                        g.drawString(time, this.viewWidth - 3 - rightInset, lineY + this.bodyFontOffset, Graphics.BASELINE | Graphics.RIGHT);
                        Vector segments = line.segments;
                        if(segments != null) {
                            int iconCenter = lineY + (smallHeight >> 1);
                            // A delivery icon, a first segment of kind 4, is drawn just left of
                            // where the time begins, centred on the row.
                            LineSegment first = (LineSegment)segments.elementAt(0);
                            if(first.iconId != 1000) {
                                image = LogLine.getImage(first);
                            }

                            if(image != null) {
                                if(first.kind == 4) {
                                    int iconY = iconCenter - (image.getHeight() >> 1);
                                    g.drawImage(image, nameRight - 6 - image.getWidth(), iconY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else if(line.type == NOTICE) {
                        g.setColor(16765552);
                        g.fillRect(0, lineY, this.viewWidth - rightInset, bodyHeight);
                        // Notice rows draw only their first segment's text over a filled band.
                        String notice = line.getSegmentText(0);
                        if(active) {
                            g.setColor(0);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.bodyFont);
                        g.drawString(notice, 2, lineY + this.smallFontOffset, Graphics.BASELINE | Graphics.LEFT);
                    } else {
                        if(active) {
                            g.setColor(0);
                        } else {
                            g.setColor(7829367);
                        }

                        g.setFont(this.bodyFont);
                        Vector segments = line.segments;
                        if(segments != null) {
                            int segmentX = 2;
                            int segmentCount = segments.size();

                            for(int segmentIdx = 0; segmentIdx < segmentCount; ++segmentIdx) {
                                LineSegment segment = (LineSegment)segments.elementAt(segmentIdx);
                                // Icon segments of kind 2 are centred in the row and advance x by
                                // their width. A missing image still reserves the standard icon
                                // width.
                                if(segment.kind == 2 && segment.text != null) {
                                    Image icon = LogLine.getImage(segment);
                                    if(icon != null) {
                                        g.drawImage(icon, segmentX, lineY + (lineHeight - icon.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                                        segmentX += icon.getWidth();
                                    } else {
                                        segmentX += LogLine.getIconWidth();
                                    }
                                } else {
                                    Font font = this.bodyFont;
                                    if(active) {
                                        g.setColor(0);
                                    } else {
                                        g.setColor(7829367);
                                    }

                                    boolean underlined = false;
                                    // Link segments of kind 3 are drawn in the underline font.
                                    if(segment.kind == 3 && segment.text != null) {
                                        g.setColor(255);
                                        underlined = true;
                                        this.underlineFont = this.getUnderlineFont();
                                        font = this.underlineFont;
                                    }

                                    g.setFont(font);
                                    String segmentText = segment.text;
                                    int textY;
                                    if(this.centerText) {
                                        textY = lineY + (lineHeight - font.getHeight()) / 2;
                                    } else {
                                        textY = lineY;
                                    }

                                    try {
                                        // Visible links record their touch areas in content coordinates
                                        if(underlined && textY > visibleTop - font.getHeight() && textY < visibleBottom) {
                                            int linkWidth = font.stringWidth(segmentText);
                                            HitBox box = this.getLine(segment.linkIndex);
                                            // The first time a link index is seen in a frame, its
                                            // area list is emptied, so the areas always describe
                                            // the latest paint rather than piling up across
                                            // frames.
                                            if(areaLinkIndex != segment.linkIndex) {
                                                if(box.areas == null) {
                                                    box.areas = new Vector();
                                                } else {
                                                    box.areas.removeAllElements();
                                                }

                                                areaLinkIndex = segment.linkIndex;
                                            }

                                            int contentY = textY + Math.abs(this.scrollOffset);
                                            int fontHeight = font.getHeight();
                                            if(box.areas == null) {
                                                box.areas = new Vector();
                                            }

                                            // Areas are stored in content coordinates (screen y
                                            // plus scrollOffset) so they stay valid as the view
                                            // scrolls.
                                            box.areas.addElement(new int[]{segmentX, contentY, linkWidth, fontHeight});
                                            if(segment.linkIndex != lastLinkIndex) {
                                                // A link's bounding box is set only once, while it
                                                // is still at 0,0. Later frames add row areas but
                                                // leave the box alone.
                                                if(box.x == 0 && box.y == 0) {
                                                    box.setBounds(segmentX, textY + Math.abs(this.scrollOffset), linkWidth, font.getHeight());
                                                }

                                                lastLinkIndex = segment.linkIndex;
                                            }

                                            // The link selected in ChatRoomManager is drawn
                                            // inverted: a filled rectangle, then white text.
                                            if(segment.linkIndex == ((ChatRoomManager)this.screen).getCurrentIndex()) {
                                                g.fillRect(segmentX, textY, font.stringWidth(segmentText), font.getHeight());
                                                g.setColor(16777215);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure in the link bookkeeping is logged, and the
                                        // segment is still drawn.
                                        ErrorLogger.log(e, "");
                                    }

                                    g.drawString(segmentText, segmentX, textY, Graphics.TOP | Graphics.LEFT);
                                    segmentX += font.stringWidth(segmentText);
                                    g.setFont(this.bodyFont);
                                }
                            }
                        } else {
                            int textY;
                            if(this.centerText) {
                                textY = lineY + (lineHeight - bodyHeight) / 2;
                            } else {
                                textY = lineY;
                            }

                            g.drawString(text, 2, textY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                lineY += rowHeight;
            }
        }

        // Restores a full-screen clip for whatever paints next.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Re-wraps every conversation's body rows to the current textWidth, for example after a font
     * change. Consecutive rows that pass the marker test are gathered into one paragraph; a row
     * that fails it, or the end of the list, closes the paragraph. The loop runs one step past the
     * last row so the final paragraph is also closed.
     */
    public final void relayoutLines() {
        for(int i = 0; i < this.itemLines.size(); ++i) {
            Vector segments = null;
            StringBuffer paragraphTextBuffer = null;
            Vector lines = (Vector)this.itemLines.elementAt(i);
            int paragraphStartIdx = -1;

            for(int j = 0; j <= lines.size(); ++j) {
                LogLine line = null;
                if(j < lines.size()) {
                    line = (LogLine)lines.elementAt(j);
                }

                // Plain lines are gathered into one paragraph; a marked line or the end of the list closes it
                if(j < lines.size() && (line.text == null || line.text.indexOf("") == -1 && line.text.indexOf("") == -1 && line.text.indexOf("") == -1)) {
                    if(paragraphStartIdx == -1) {
                        paragraphStartIdx = j;
                    }

                    if(line.text == null) {
                        if(segments == null) {
                            segments = new Vector();
                        }

                        Vector lineSegments = line.segments;

                        // Plain text segments are joined onto the previous text segment
                        for(int k = 0; k < lineSegments.size(); ++k) {
                            LineSegment segment = (LineSegment)lineSegments.elementAt(k);
                            // While rebuilding segments, a text segment is joined with a space
                            // onto a previous text segment. Icons that have an id, and links, are
                            // kept as separate segments.
                            if(segments.size() != 0 && (segment.kind != 2 || segment.iconId == -1)) {
                                if(segments.size() != 0 && (segment.kind != 2 || segment.iconId == -1) && segment.kind != 3) {
                                    LineSegment previous = (LineSegment)segments.lastElement();
                                    switch(previous.kind) {
                                        case 1: {
                                            StringBuffer joined = new StringBuffer(previous.text);
                                            if(segment.text != null) {
                                                joined.append(" ");
                                                joined.append(segment.text);
                                            }

                                            previous.text = joined.toString();
                                            break;
                                        }
                                        case 2:
                                            segments.addElement(segment);
                                            break;
                                        case 3:
                                            segments.addElement(segment);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    segments.addElement(segment);
                                }
                            } else {
                                segments.addElement(segment);
                            }
                        }
                    } else {
                        // Rows that carry plain text are joined with single spaces into one string
                        // to wrap.
                        if(paragraphTextBuffer == null) {
                            paragraphTextBuffer = new StringBuffer();
                        }

                        if(paragraphTextBuffer.length() > 0) {
                            paragraphTextBuffer.append(" ");
                        }

                        paragraphTextBuffer.append(line.text);
                    }
                } else {
                    if(paragraphTextBuffer != null && paragraphTextBuffer.length() > 0 || segments != null && segments.size() > 0) {
                        LogLine[] replacementLines;
                        if(segments != null && segments.size() > 0) {
                            // A segmented paragraph is wrapped by LogLine, with the underline font
                            // for links. Plain text is wrapped into new plain rows.
                            replacementLines = new LogLine(segments).wrap(this.bodyFont, this.getUnderlineFont(), this.textWidth);
                        } else {
                            String[] wrappedText = AppCanvas.wrapText(paragraphTextBuffer.toString(), this.bodyFont, this.textWidth, this.textWidth, true);
                            replacementLines = new LogLine[wrappedText.length];

                            for(int k = 0; k < wrappedText.length; ++k) {
                                replacementLines[k] = new LogLine(wrappedText[k], false, false);
                            }
                        }

                        // The paragraph's rows are replaced only when wrapping gives more than one
                        // row; a single-row result leaves the list unchanged.
                        if(replacementLines.length > 1) {
                            for(int k = paragraphStartIdx; k < j; ++k) {
                                lines.removeElementAt(paragraphStartIdx);
                            }

                            for(int k = replacementLines.length - 1; k >= 0; --k) {
                                lines.insertElementAt(replacementLines[k], paragraphStartIdx);
                            }
                        }

                        segments = null;
                        paragraphTextBuffer = null;
                        // j is moved to the last replacement row.
                        j = paragraphStartIdx + (replacementLines.length - 1);
                        paragraphStartIdx = -1;
                    }

                    // Requests a garbage collection each time a paragraph is closed, or when a row
                    // outside any paragraph is reached.
                    System.gc();
                }
            }
        }

    }

    /**
     * Appends one message. A non-null item is added as a tab if new and uses sender as the name. A
     * null item writes into the selected tab under the own name. Empty text adds nothing, not even
     * a header. The header holds the name and a time formatted from the parsed stamp in extra, or
     * the current time when extra is null.
     */
    private void appendEntry(Object item, String sender, String text, String extra, String receiptText) {
        String senderName = null;
        if(item != null) {
            this.addItem(item);
            senderName = sender;
        }

        if(text.length() > 0) {
            StringBuffer lineBuffer = new StringBuffer(100);
            lineBuffer.append("");
            if(senderName != null) {
                lineBuffer.append(senderName);
            } else {
                lineBuffer.append(AppState.getString((short)555));
            }

            lineBuffer.append("");
            lineBuffer.append("");
            lineBuffer.append(AppCanvas.formatTime(extra != null ? AppCanvas.parseStamp(extra) : System.currentTimeMillis()));
            lineBuffer.append("");
            int index;
            if(item == null) {
                index = this.selectedIndex;
            } else {
                index = this.indexOfItem(item);
            }

            boolean fromMe = item == null;
            if(index != -1) {
                Vector lines = (Vector)this.itemLines.elementAt(index);
                // Each item keeps at most 50 lines
                if(lines.size() + 1 > 50) {
                    lines.removeElementAt(0);
                }

                LogLine header = new LogLine(lineBuffer.toString(), fromMe);
                header.type = HEADER;
                lines.addElement(header);
                AppCanvas.getCurrentScreen();
                AppCanvas.getChatScreen();
                Object target = ChatRoomManager.getCurrentItem();
                // Own messages to a contact whose buddy supports delivery and is not offline get a
                // delivery icon on the header. When receiptText is given and the contact is not
                // blocked, the tracker is also handed the header, so it can act on it when a
                // receipt comes back.
                if(target instanceof Contact2 && fromMe) {
                    Contact2 contact = (Contact2)target;
                    RosterItem rosterItem = contact.getBuddy();
                    if(rosterItem.supportsDelivery() && !rosterItem.isOffline()) {
                        int iconIndex;
                        if(senderName != null) {
                            iconIndex = 0;
                        } else {
                            iconIndex = 1;
                        }

                        header.addSegment(new LineSegment(4, null, LogLine.getDeliveryIcon(iconIndex), 0));
                        if(senderName == null && receiptText != null && !contact.isBlocked()) {
                            DeliveryTracker.getInstance().submitRequest(receiptText, header, this);
                        }
                    }
                }

                LogLine parsed = LogLine.parse(text, index);
                LogLine[] wrappedLines;
                // Parsed type 2 holds segments (links or icons) and is wrapped by LogLine. Any
                // other type is wrapped as plain text.
                if(parsed.type != 2) {
                    String[] wrappedText = AppCanvas.wrapText(parsed.text, this.bodyFont, this.textWidth, this.textWidth, true);
                    wrappedLines = new LogLine[wrappedText.length];

                    for(int i = 0; i < wrappedText.length; ++i) {
                        wrappedLines[i] = new LogLine(wrappedText[i], false, false);
                    }
                } else {
                    wrappedLines = parsed.wrap(this.bodyFont, this.getUnderlineFont(), this.textWidth);
                }

                for(int i = 0; i < wrappedLines.length; ++i) {
                    LogLine wrappedLine = wrappedLines[i];

                    for(int k = 0; wrappedLine.segments != null && k < wrappedLine.segments.size(); ++k) {
                        LineSegment segment = (LineSegment)wrappedLine.segments.elementAt(k);
                        if(segment.kind == 3) {
                            // Each wrapped row carrying part of a link raises that link's
                            // lineCount. isLineVisible uses it to work out how many rows the link
                            // spans.
                            ++((HitBox)this.getLinesFor(this.items.elementAt(index)).elementAt(segment.linkIndex)).lineCount;
                        }
                    }
                }

                // Removes old rows until the new ones fit under 50, but always keeps at least one
                // row, the header just added.
                while(lines.size() + wrappedLines.length > 50 && lines.size() > 1) {
                    lines.removeElementAt(0);
                }

                int firstIdx = 0;
                int length = wrappedLines.length;
                // Keeps at most the last 49 body rows, so header plus body never exceeds 50. For
                // example, 60 wrapped rows give firstIdx 11, so rows 11 to 59 are added.
                if(length > 49) {
                    firstIdx = length - 49;
                }

                for(; firstIdx < wrappedLines.length; ++firstIdx) {
                    lines.addElement(wrappedLines[firstIdx]);
                }

                // A message arriving in a contact or group tab other than the selected one posts
                // notice 163, naming the sender, in the selected tab. Room messages do not.
                if(item != null && this.indexOfItem(item) != this.selectedIndex && !(item instanceof ChatRoom)) {
                    this.appendLines(this.selectedItem, "", AppState.getString((short)163, senderName));
                }

                this.recalcContentHeight();
                // scrollPending is set after the recalculation, so the jump to the newest line
                // takes effect on the next recalcContentHeight.
                scrollPending = true;
                AppCanvas.getCurrentScreen();
                AppCanvas.requestRepaint();
            }
        }
    }

    /**
     * Adds text to item's conversation as notice rows, wrapped in the small font 4 pixels narrower
     * than the view, under the given title. It returns the number of rows added, or 0 when item
     * has no tab.
     */
    public final int appendLines(Object item, String title, String text) {
        int idx = this.indexOfItem(item);
        if(idx >= 0) {
            Vector lines = (Vector)this.itemLines.elementAt(idx);
            String[] words = AppCanvas.wrapText(text, this.smallFont, this.viewWidth - 4, this.viewWidth - 4, true);
            int heightToRemove = 0;

            // Old rows are trimmed until the notices fit in 50 rows. The height removed is
            // totalled with the same row heights recalcContentHeight uses.
            while(lines.size() + words.length > 50) {
                LogLine firstLine = (LogLine)lines.elementAt(0);
                if(!isHeaderOrNotice(firstLine)) {
                    heightToRemove += this.getLineHeight(true);
                } else {
                    heightToRemove += this.getLineHeight(false);
                }

                int last = -2;
                if(firstLine.segments != null) {
                    for(int k = 0; k < firstLine.segments.size(); ++k) {
                        LineSegment segment = (LineSegment)firstLine.segments.elementAt(k);
                        if(segment.kind == 3 && segment.linkIndex != last) {
                            last = segment.linkIndex;
                            HitBox linkArea = this.getLine(segment.linkIndex);
                            // Each link on a trimmed row is marked removed once and raises
                            // ChatRoomManager.noSelection, which isLineVisible treats as the
                            // lowest live link index.
                            if(!linkArea.removed) {
                                linkArea.removed = true;
                                ++ChatRoomManager.noSelection;
                            }
                        }
                    }
                }

                lines.removeElementAt(0);
            }

            for(int i = 0; i < this.getCurrentLines().size(); ++i) {
                HitBox linkArea = this.getLine(i);
                // Shifts every link box of the selected conversation up by the trimmed height, so
                // their content coordinates match the rows that remain.
                linkArea.setBounds(linkArea.x, linkArea.y - heightToRemove, linkArea.width, linkArea.height);
            }

            // Resets link navigation to just past the last link.
            ChatRoomManager.selectedIndex = this.getCurrentLines().size();
            ChatRoomManager.indexInitialized = false;
            ChatRoomManager.moving = false;

            for(int i = 0; i < words.length; ++i) {
                LogLine notice = new LogLine("" + title + "" + words[i], false, false);
                notice.type = NOTICE;
                // The row's own text is carried as a single text segment, which paint draws for
                // notice rows.
                notice.addSegment(new LineSegment(1, words[i], -1, 0));
                lines.addElement(notice);
            }

            this.recalcContentHeight();
            AppCanvas.getCurrentScreen();
            AppCanvas.requestRepaint();
            return words.length;
        } else {
            return 0;
        }
    }

    static {
        // Created once when the class loads and shared by all instances.
        greetedItems = new Vector();
    }
}
