/*
 * Shows a vertically scrolling list of choices, each wrapped over one or more lines beside a drawn
 * check box, a radio dot or images, with an optional wrapped header above. setItems wraps the
 * strings, measures scrollableHeight and maxScrollOffset, and resets the checked states. paint
 * then draws the visible rows and rebuilds rowBounds, which the key and pointer handlers read to
 * test hits and decide how far to scroll. scrollOffset is advanced during a fling by a scroller
 * shared by all instances. Checked states follow check box rules for types 1 and 3 and radio rules
 * for type 2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable list of wrapped choices with a check box, radio or image mark per row. scrollOffset
 * holds the vertical scroll offset and scrollableHeight the total content height.
 */
public final class ChoiceGroup extends ImageGrid implements Callback {
    /**
     * selectedIndex is -1 when no row is selected; the key handler then ignores input and paint
     * highlights nothing.
     */
    private int rowHeight, boxSize, choiceType, selectedIndex;
    /**
     * itemLines holds the wrapped lines of each item. extraLines, when set, adds one more line per
     * item, taken from its first wrapped line.
     */
    private String headerLines[], itemLines[][], extraLines[];
    /**
     * For type 3 rows, checkMode overlays checkedImage on uncheckedImage and imageMode overlays a
     * pick from rowImages; with neither set, the two images swap by state.
     */
    private boolean checkedStates[], checkMode, imageMode, locked;
    private Image rowImages[], checkedImage, uncheckedImage;
    private int imageIndexes[];
    private Font headerFont, itemFont;
    private int headerHeight, textOffset, lineHeight;
    /**
     * Rebuilt on every paint with each row's on-screen rectangle. Until the first paint it is null
     * and the pointer handlers ignore events.
     */
    private Vector rowBounds;
    /**
     * viewTop and viewBottom bound the screen y range between the title and the soft keys.
     * pressedIndex is the row last hit in onPointerDragged.
     */
    private short viewTop, viewBottom, pressedIndex;
    /**
     * Largest scroll offset. At the bottom, paint stores it plus the title height, which is why
     * the pointer checks compare against that sum.
     */
    private int maxScrollOffset;
    /**
     * Static, so every instance uses the one created by the most recent constructor.
     */
    private static ScrollerMovementController scroller;
    private DragTracker touchHelper;

    public final void cancel() {}

    /**
     * A null font falls back to the default font. headerHeight is the line count times the font
     * height plus paddingTop; for example, 2 lines at 16 px with padding 2 give 34.
     */
    public final void setHeader(String text, Font font) {
        if(font == null)
            headerFont = FontUtil.getDefaultFont();
        else
            headerFont = font;
        // The header wraps to rowWidth minus 4, which serves as the row width here.
        headerLines = AppCanvas.wrapText(text, headerFont, rowWidth - 4, rowWidth - 4, true);
        headerHeight = headerLines.length * headerFont.getHeight() + paddingTop;
        // If items are already laid out, the header's height is added to the measured content
        // height and to the largest scroll offset.
        if(scrollableHeight > 0) {
            scrollableHeight += headerHeight;
            maxScrollOffset += headerHeight;
        }
    }

    /**
     * Wraps every item, adds an optional secondary line, and recomputes the total content height
     * into scrollableHeight.
     */
    private void layoutItems(String[] strings, int xOffset, int w) {
        scrollableHeight = 0;
        for(int i = 0; i < strings.length; i++) {
            String extraLine = null;
            // The wrap width leaves room for the left edge, 4 px and the mark. itemLines must
            // already be sized to strings, and extraLines, if set, must be at least as long.
            int wrapWidth = w - (left + 4 + xOffset);
            String[] wrapped = AppCanvas.wrapText(strings[i], itemFont, wrapWidth, wrapWidth, true);
            if(extraLines != null && extraLines[i] != null && !extraLines[i].trim().equals("")) {
                String[] extra = AppCanvas.wrapText(extraLines[i], itemFont, wrapWidth, wrapWidth, true);
                if(extra[0] != null)
                    extraLine = extra[0];
            }
            if(extraLine != null) {
                itemLines[i] = new String[wrapped.length + 1];
                for(int j = 0; j < wrapped.length; j++)
                    itemLines[i][j] = wrapped[j];
                itemLines[i][wrapped.length] = extraLine;
            } else {
                itemLines[i] = wrapped;
            }
            // Each row is one padded rowHeight plus lineHeight per further line. With a 16 px
            // font, rowHeight is 26, so a three-line item takes 26 + 2 * 16 = 58.
            scrollableHeight += rowHeight + (itemLines[i].length - 1) * lineHeight;
        }
        // A 4 px gap and, when a header exists, its height complete the total.
        scrollableHeight += 4;
        if(headerLines != null)
            scrollableHeight += headerHeight;
    }

    // Adjusts the scroll offset so that the selected row lies inside the view.
    public final synchronized void scrollToSelected() {
        int y = 0;
        if(scrollableHeight > screen.getContentHeight()) {
            // Any pending fling offset is applied first, clamped to 0..maxScrollOffset. Then y is
            // the content start as paint computes it, including the title height except at the
            // bottom.
            scrollOffset = AppCanvas.clamp(scrollOffset - scroller.getOffset(), 0, maxScrollOffset);
            y = -scrollOffset + paddingTop;
            if(scrollOffset != maxScrollOffset)
                y += screen.getTitleHeight();
        }
        if(headerLines != null) {
            for(int m = 0; m < headerLines.length; m++)
                y += headerFont.getHeight();
            y += 4;
        }
        if(selectedIndex != 0) {
            int rowTop = y;
            int rowBottom = y;
            // Walks the rows up to the selection, adding rowHeight for each first line and
            // lineHeight for the rest, so rowTop and rowBottom bound the selected row.
            for(int i = 0; i <= selectedIndex; i++) {
                if(i == selectedIndex)
                    rowTop = rowBottom;
                for(int j = 0; j < itemLines[i].length; j++)
                    if(j == 0)
                        rowBottom += rowHeight;
                    else
                        rowBottom += lineHeight;
            }
            // If the row starts above the screen top or ends below viewBottom, the offset is set
            // so its bottom lands 2 px past the content area's bottom edge. Otherwise the offset
            // is left alone.
            if(rowTop < 0 || rowBottom > viewBottom) {
                scrollOffset = -(y - screen.getTitleHeight()) + (rowBottom - screen.getContentHeight()) + 2;
                return;
            }
        } else {
            // Selecting the first row scrolls to the very top.
            scrollOffset = 0;
        }
    }

    public final void paint(GraphicsPainter g) {
        if(itemLines == null) return;
        if(itemLines.length <= 0) return;
        int y = 0;
        // A dirty screen stops any fling before drawing.
        if(screen.isDirty()) {
            scroller.stop();
            screen.clearDirty();
        }
        if(scrollableHeight > screen.getContentHeight()) {
            // While a fling runs, each paint advances the scroll by the scroller's offset, clamped
            // to 0..maxScrollOffset.
            if(scroller.moving) {
                scrollOffset = AppCanvas.clamp(scrollOffset - scroller.getOffset(), 0, maxScrollOffset);
            }
            y = -scrollOffset + paddingTop;
            if(scrollOffset == 0 || scrollOffset == maxScrollOffset)
                if(scroller.moving)
                    scroller.stop();
            // At the bottom, the title height is added to scrollOffset instead of to y, so the end
            // position is stored as maxScrollOffset plus the title height.
            if(scrollOffset != maxScrollOffset)
                y += screen.getTitleHeight();
            else
                scrollOffset += screen.getTitleHeight();
        } else {
            // Content that fits is drawn from the item's top with no scroll.
            scrollOffset = 0;
            y = top + scrollOffset + paddingTop;
        }
        if(headerLines != null) {
            int m = 0;
            g.setColor(0);
            g.setFont(headerFont);
            for(; m < headerLines.length; m++) {
                // Header lines are drawn only if they overlap the item's vertical area.
                if(y + headerFont.getHeight() > top && y < top + height)
                    g.drawString(headerLines[m], left + 2, y + textOffset, Graphics.BASELINE | Graphics.LEFT);
                y += headerFont.getHeight();
            }

            y += 4;
        }
        // Row rectangles are stored before the visibility test, so the key handler can still look
        // up off-screen rows by index.
        rowBounds = new Vector(itemLines.length);
        for(int i = 0; i < itemLines.length; i++) {
            int h = rowHeight + (itemLines[i].length - 1) * lineHeight;
            ItemBounds r = new ItemBounds();
            r.x = (short) left;
            r.y = (short) y;
            r.height = (short) h;
            r.width = (short) rowWidth;
            rowBounds.addElement(r);
            // Rows wholly outside the item's area are not drawn, but y still moves past them so
            // later rows stay aligned.
            if(y + h > 0 && y + h > top && y < top + height) {
                if(i == selectedIndex) {
                    // The highlight is 2 px shorter than the row and inset 1 px on each side.
                    int highlightHeight = (rowHeight + (itemLines[selectedIndex].length - 1) * lineHeight) - 2;
                    g.setColor(0x6699cc);
                    g.fillRect(left + 1, y + 1, rowWidth - 2, highlightHeight);
                }
                switch(choiceType) {
                case 1:
                    int offX = left + 2;
                    // The mark is centred in the first line's rowHeight. For example, rowHeight 26
                    // and boxSize 12 place it 7 px below the row top.
                    int offY = y + (rowHeight - boxSize) / 2;
                    boolean checked = checkedStates[i];
                    g.setColor(0xffffff);
                    g.fillRect(offX + 1, offY + 1, boxSize - 1, boxSize - 1);
                    g.setColor(0);
                    g.drawRect(offX, offY, boxSize, boxSize);
                    if(checked) {
                        g.setColor(0xff6600);
                        int lineY = offY + 3;
                        int lineX = offX + 3;
                        g.drawLine(lineX, lineY, (offX + boxSize) - 3, (offY + boxSize) - 3);
                        g.drawLine(offX + 4, lineY, (offX + boxSize) - 3, (offY + boxSize) - 4);
                        g.drawLine(lineX, offY + 4, (offX + boxSize) - 4, (offY + boxSize) - 3);
                        g.drawLine(lineX, (offY + boxSize) - 3, (offX + boxSize) - 3, lineY);
                        g.drawLine(lineX, (offY + boxSize) - 4, (offX + boxSize) - 4, lineY);
                        g.drawLine(offX + 4, (offY + boxSize) - 3, (offX + boxSize) - 3, offY + 4);
                    }
                    break;

                case 2:
                    int offX1 = left + 2;
                    int offY1 = y + (rowHeight - boxSize) / 2;
                    g.setColor(0x333333);
                    g.fillArc(offX1, offY1, boxSize, boxSize, 0, 360);
                    g.setColor(0xffffff);
                    g.fillArc(offX1 + 1, offY1 + 1, boxSize - 2, boxSize - 2, 0, 360);
                    if(checkedStates[i]) {
                        g.setColor(0xff6600);
                        g.fillArc(offX1 + 2, offY1 + 2, boxSize - 4, boxSize - 4, 0, 360);
                    }
                    break;

                case 3:
                {
                    Image mark;
                    // With neither mode set, the checked or unchecked image stands for the state.
                    // Otherwise the unchecked image is the base and an overlay is drawn on it.
                    if(!imageMode && !checkMode) {
                        if(!checkedStates[i])
                            mark = uncheckedImage;
                        else
                            mark = checkedImage;
                    } else {
                        mark = uncheckedImage;
                    }
                    if(mark != null) {
                        g.drawImage(mark, left + 2, y + (rowHeight - uncheckedImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        if(imageMode) {
                            int imageIndex = imageIndexes[i];
                            // An index of -1 or one out of range draws no overlay. The break
                            // leaves the switch, so checkMode has no effect in image mode.
                            if(imageIndex != -1 && rowImages != null && imageIndex < rowImages.length)
                                g.drawImage(rowImages[imageIndex], left + 2, y + (rowHeight - uncheckedImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        if(checkMode && checkedStates[i])
                            g.drawImage(checkedImage, left + 2, y + (rowHeight - uncheckedImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }

                default:
                    break;
                }
                int xOff;
                // This offset matches the xOffset that setItems wrapped with, so each line fits
                // beside the mark.
                if(choiceType == 3) {
                    if(uncheckedImage != null)
                        xOff = uncheckedImage.getWidth() + 4;
                    else
                        xOff = 4;
                } else {
                    xOff = boxSize + 8;
                }
                // Text is white on the selected row's blue bar and black elsewhere.
                if(i != selectedIndex)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
                g.setFont(itemFont);
                for(int n = 0; n < itemLines[i].length; n++)
                    if(n == 0) {
                        // The first line's baseline is centred in the padded rowHeight. Later
                        // lines are drawn at their top plus textOffset minus 3, stepping by
                        // lineHeight.
                        g.drawString(itemLines[i][n], left + 2 + xOff, y + textOffset + 1 + (rowHeight - lineHeight) / 2, Graphics.BASELINE | Graphics.LEFT);
                        y += rowHeight;
                    } else {
                        g.drawString(itemLines[i][n], left + 2 + xOff, y + textOffset - 3, Graphics.BASELINE | Graphics.LEFT);
                        y += lineHeight;
                    }

            } else {
                // Skipped rows advance y by the same steps as drawn rows.
                for(int j = 0; j < itemLines[i].length; j++)
                    if(j != 0)
                        y += lineHeight;
                    else
                        y += rowHeight;

            }
        }

    }

    public final void setItems(String[] items) {
        int xOffset;
        // A null or empty list keeps the current items and only repaints.
        if(items == null || items.length <= 0) {
            AppCanvas.requestRepaint();
            AppCanvas.flushDisplay();
            return;
        }
        if(choiceType == 3) {
            if(uncheckedImage != null)
                xOffset = uncheckedImage.getWidth() + 4;
            else
                xOffset = 4;
        } else {
            xOffset = boxSize + 8;
        }
        itemLines = new String[items.length][];
        layoutItems(items, xOffset, rowWidth);
        // When the content overflows, items are wrapped again 7 px narrower, which can add lines
        // and so changes scrollableHeight.
        if(scrollableHeight > screen.getContentHeight())
            layoutItems(items, xOffset, rowWidth - 7);
        // For example, content 600, canvas 320, soft keys 30 and paddings 2 and 0 give 600 - 320 +
        // 30 + 2 = 312.
        maxScrollOffset = scrollableHeight - AppCanvas.getCanvasHeight() + screen.getSoftKeyHeight() + paddingBottom + paddingTop;
        if(selectedIndex != -1) {
            // Pulls the selection back to the last row if the new list is shorter.
            if(selectedIndex >= itemLines.length)
                selectedIndex = itemLines.length - 1;
        } else {
            // With no selection yet, the first row is selected.
            selectedIndex = 0;
        }
        // Checked states are recreated and cleared, so marks from the previous list are lost.
        checkedStates = new boolean[itemLines.length];
        setAllChecked(false);
        AppCanvas.requestRepaint();
        AppCanvas.flushDisplay();
    }

    public final boolean onKeyReleased(int keyCode, int action) {
        if(itemLines == null) return false;
        if(!(itemLines.length > 0)) return false;
        if(!(selectedIndex != -1)) return false;
        // Down and up exclude the 8 and 2 keys, just as fire excludes the 5 key.
        if(action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            selectedIndex++;
            if(selectedIndex >= itemLines.length) {
                scrollOffset = 0;
                // Moving past the last row wraps to the first and scrolls to the top. Otherwise an
                // off-screen row is brought into view by aligning its bottom with the content
                // area's bottom, using rowBounds from the last paint.
                selectedIndex = 0;
            } else if(!isItemVisible(selectedIndex))
                scrollOffset = (((ItemBounds) rowBounds.elementAt(selectedIndex)).getBottom() + paddingTop - screen.getTitleHeight() - screen.getContentHeight()) + scrollOffset;
            return true;
        }
        if(action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            selectedIndex--;
            // Scrolling up moves by the distance between the new row and the row below it, which
            // is the new row's height.
            if(selectedIndex > 0) {
                if(!isItemVisible(selectedIndex)) {
                    ItemBounds prev = (ItemBounds) rowBounds.elementAt(selectedIndex);
                    ItemBounds sel = (ItemBounds) rowBounds.elementAt(selectedIndex + 1);
                    int offset = sel.y - prev.y;
                    scrollOffset -= offset;
                }
            } else if(selectedIndex == 0) {
                scrollOffset = 0;
                selectedIndex = 0;
            } else {
                // Moving above row 0 wraps to the last row and sets the offset one rowHeight past
                // maxScrollOffset.
                selectedIndex = itemLines.length - 1;
                scrollOffset = maxScrollOffset + rowHeight;
            }
            return true;
        }
        // Fire flips the mark for types 1 and 3. For type 2 it clears every row and checks the
        // selected one, returning false if that row was already checked.
        if(action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && !locked) {
            switch(choiceType) {
            case 1:
            case 3:
                checkedStates[selectedIndex] = !checkedStates[selectedIndex];
                return true;

            case 2:
                if(!checkedStates[selectedIndex]) {
                    setAllChecked(false);
                    checkedStates[selectedIndex] = true;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final boolean onPointerReleased(int x, int y) {
        // lastPointerY and touch tracking are updated before the bounds checks, so they change
        // even for points outside the view band.
        lastPointerY = y;
        if(touchHelper.isActive())
            touchHelper.reset();
        if(y <= viewTop || y >= viewBottom) return false;
        if(rowBounds == null) return false;
        // A fling starts only when content overflows and scroller speed is 10 or more. The list
        // must also be between its ends, at the top with negative velocity, or at the stored
        // bottom with positive velocity.
        if(scrollableHeight > screen.getContentHeight() && ((scrollOffset > 0 && scrollOffset < maxScrollOffset + screen.getTitleHeight()) || (scrollOffset == 0 && scroller.velocity < 0.0F) || (scrollOffset == maxScrollOffset + screen.getTitleHeight() && scroller.velocity > 0.0F)) && scroller.getSpeed() >= 10)
            scroller.start();
        // Tapping the row that is already selected sends a fire action with key code 0 to the
        // current screen and consumes the event. Taps on other rows are not consumed.
        for(int i = 0; i < rowBounds.size(); i++) {
            ItemBounds b = (ItemBounds) rowBounds.elementAt(i);
            if(b.contains(x, y) && i == selectedIndex) {
                AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.FIRE);
                return true;
            }
        }

        return false;
    }

    public final boolean onPointerPressed(int x, int y) {
        if(rowBounds == null) return false;
        if(rowBounds.size() <= 0) return false;
        // Needs a row recorded by onPointerDragged and rowBounds from a prior paint.
        if(pressedIndex == -1 || pressedIndex >= rowBounds.size()) return false;
        ItemBounds p = (ItemBounds) rowBounds.elementAt(pressedIndex);
        // By operator precedence, this resets when the pointer is above the row, or below it while
        // tracking is active.
        if(y < p.y || y > p.getBottom() && touchHelper.isActive())
            touchHelper.reset();
        if(scrollableHeight > screen.getContentHeight()) {
            scroller.moveTo(y);
            // Once the pointer leaves the pressed row, the list scrolls by the scroller velocity
            // within its range and the selection is cleared to -1.
            if(y < p.y || y > p.getBottom()) {
                if((scrollOffset > 0 && scrollOffset < maxScrollOffset + screen.getTitleHeight()) || (scrollOffset == 0 && scroller.velocity < 0.0F) || (scrollOffset == maxScrollOffset + screen.getTitleHeight() && scroller.velocity > 0.0F))
                    scrollOffset = AppCanvas.clamp(scrollOffset - (int) scroller.velocity, 0, maxScrollOffset);
                selectedIndex = -1;
                AppCanvas.flushDisplay();
            }
        }
        lastPointerY = y;
        // Always returns false, even after scrolling.
        return false;
    }

    public final boolean onPointerDragged(int x, int y) {
        lastPointerY = y;
        if(y <= viewTop || y >= viewBottom) return false;
        if(rowBounds == null) return false;
        // Sets the scroller origin, then records the row under the point and starts touch tracking
        // from it.
        if(scrollableHeight > screen.getContentHeight())
            scroller.setOrigin(y);
        for(int i = 0; i < rowBounds.size(); i++) {
            ItemBounds b = (ItemBounds) rowBounds.elementAt(i);
            if(b.contains(x, y)) {
                pressedIndex = (short) i;
                touchHelper.start(x, y);
                return true;
            }
        }

        return false;
    }

    /**
     * Selects the row under the point, repainting only if the selection changed; any hit row
     * returns true.
     */
    public final boolean onHold(int x, int y) {
        if(y <= viewTop || y >= viewBottom) return false;
        if(rowBounds == null) return false;
        for(int i = 0; i < rowBounds.size(); i++) {
            ItemBounds b = (ItemBounds) rowBounds.elementAt(i);
            if(b.contains(x, y)) {
                if(i != selectedIndex) {
                    selectedIndex = i;
                    AppCanvas.requestRepaint();
                    AppCanvas.flushDisplay();
                }
                return true;
            }
        }

        return false;
    }

    private boolean isItemVisible(int index) {
        if(rowBounds == null || index >= rowBounds.size()) {
            return false;
        } else {
            ItemBounds b = (ItemBounds) rowBounds.elementAt(index);
            // A row counts as visible if its top is no more than two lines above the title's
            // bottom and its bottom no more than one line below viewBottom. For example,
            // lineHeight 16 and title 20 accept tops from -12.
            return b.y + (lineHeight << 1) >= screen.getTitleHeight() && b.getBottom() - lineHeight <= viewBottom;
        }
    }

    public ChoiceGroup(int w, int h, int yOffset, BaseScreen parent, int type, Font font) {
        // Bounds start at x=0 and y=20 with zero size. The real width goes into rowWidth and the
        // height into height.
        super(0, 20, 0, 0, 0, 0, parent);
        headerHeight = 0;
        checkMode = false;
        locked = false;
        selectedIndex = -1;
        imageMode = false;
        rowBounds = null;
        viewBottom = -1;
        viewTop = -1;
        pressedIndex = -1;
        maxScrollOffset = -1;
        touchHelper = null;
        paddingTop = yOffset;
        rowWidth = w;
        width = rowWidth;
        resetRowWidth();
        height = h;
        choiceType = type;
        if(font == null)
            itemFont = FontUtil.getDefaultFont();
        else
            itemFont = font;
        textOffset = FontUtil.getBaselineForFont(itemFont);
        rowHeight = itemFont.getHeight() + 10;
        lineHeight = itemFont.getHeight();
        // boxSize is three quarters of the font height, rounded down to even: 18 gives 13, then
        // 12.
        boxSize = (itemFont.getHeight() * 3) / 4;
        if(boxSize % 2 != 0)
            boxSize--;
        // The hit-test band runs from the title's bottom to the soft keys' top.
        viewBottom = (short) (screen.getScreenHeight() - screen.getSoftKeyHeight());
        viewTop = (short) screen.getTitleHeight();
        // Each new instance replaces the shared static scroller.
        scroller = new ScrollerMovementController(canvas);
        touchHelper = new DragTracker(this);
    }

    public ChoiceGroup(int w, int h, int yOffset, BaseScreen s, Image unchecked, Image checked, Font font) {
        this(w, h, yOffset, s, 3, font);
        uncheckedImage = unchecked;
        checkedImage = checked;
        // Rows are 10 px taller than the larger of the unchecked image and the font.
        if(uncheckedImage != null) {
            if(uncheckedImage.getHeight() > itemFont.getHeight())
                rowHeight = uncheckedImage.getHeight() + 10;
            else
                rowHeight = itemFont.getHeight() + 10;
        } else {
            rowHeight = itemFont.getHeight() + 10;
        }
    }

    public ChoiceGroup(int w, int h, int yOffset, BaseScreen s, Image unchecked, Image checked, boolean checkBox, Font font) {
        this(w, h, yOffset, s, unchecked, checked, font);
        checkMode = checkBox;
    }

    public ChoiceGroup(int w, int h, int yOffset, BaseScreen s, Image unchecked, Image imgs[], int indexes[], Font font) {
        // Passes 2 as the top padding instead of yOffset and no checked image. Rows then show the
        // unchecked image with a per-row overlay chosen by indexes into imgs.
        this(w, h, 2, s, unchecked, null, false, font);
        rowImages = imgs;
        imageIndexes = indexes;
        imageMode = true;
    }

    public final void setLocked(boolean lock) {
        locked = lock;
    }

    /**
     * Not bounds-checked and triggers no repaint; -1 clears the selection.
     */
    public final void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Takes effect at the next setItems, which expects one entry per item; null or blank entries
     * add no line.
     */
    public final void setSecondaryLines(String[] lines) {
        extraLines = lines;
    }

    /**
     * checkedStates is created by setItems, so this method and countChecked need items first.
     * Returns -1 when no row is checked.
     */
    public final int getFirstChecked() {
        for(int i = 0; i < checkedStates.length; i++)
            if(checkedStates[i])
                return i;

        return -1;
    }

    public final int countChecked() {
        int j = 0;
        for(int i = 0; i < checkedStates.length; i++)
            if(checkedStates[i])
                j++;

        return j;
    }

    public final void setAllChecked(boolean value) {
        if(checkedStates != null) {
            for(int i = 0; i < checkedStates.length; i++)
                checkedStates[i] = value;

        }
    }

    /**
     * index must be within the item count; calls before setItems are ignored.
     */
    public final void setChecked(int index, boolean value) {
        if(checkedStates != null)
            checkedStates[index] = value;
    }

    /**
     * Returns the live array, so writes to it change the marks drawn.
     */
    public final boolean[] getCheckedStates() {
        return checkedStates;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Reports the height given at construction, without padding.
     */
    public final int getLayoutHeight() {
        return height;
    }

    /**
     * Visibility here follows focus.
     */
    public final boolean isVisible() {
        return focused;
    }

}
