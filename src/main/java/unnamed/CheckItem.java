/*
 * Draws one labelled toggle as a check box (type 1), a radio dot (type 2) or a pair of images
 * (type 3), with the label wrapped into lines beside the mark. The constructors wrap the label and
 * size the item from the line count. paint lays out the mark and lines from those sizes.
 * onKeyReleased changes checked on the fire action unless the item is locked. Setting shown to
 * false makes the item paint nothing, report zero height and report not visible.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends ImageGrid {

    /**
     * rowHeight is the step after the first label line and itemHeight the step after each later
     * line; boxSize is the side of the square or circle mark.
     */
    private int rowHeight, boxSize, itemHeight, textOffset, type;
    private Image image, checkedImage, focusImage;
    private Font font;
    /**
     * locked blocks only key toggling; setChecked and direct writes to checked still work.
     * highlighted changes how the label is drawn and suppresses the full-row background.
     */
    public boolean checked, locked = false, highlighted;
    private String[] lines;
    public String label;
    public boolean shown = true;

    /**
     * Returns true only when checked changed. Types 1 and 3 flip the state. Type 2 acts like a
     * radio button: the keypad can set it but not clear it, so firing on a checked type 2 item
     * returns false.
     */
    public final boolean onKeyReleased(int keyCode, int action) {
        if(!locked) {
            // Only the fire action toggles, and the 5 key is excluded even when it maps to
            // that action.
            if(action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                switch(type) {
                case 1: // '\001'
                case 3: // '\003'
                    checked = !checked;
                    return true;

                case 2: // '\002'
                    if(!checked) {
                        checked = true;
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Pointer input is not handled; each of these three reports the event as unused.
     */
    public final boolean onPointerDragged(int x, int y) { return false; }
    public final boolean onPointerPressed(int x, int y) {return false; }
    public final boolean onPointerReleased(int x, int y) { return false; }

    /**
     * Unlike a direct write to the public checked field, this also asks the canvas to repaint and
     * flush so the new mark shows at once.
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        AppCanvas.requestRepaint();
        AppCanvas.flushDisplay();
    }

    /**
     * Hidden items take no layout space; otherwise this is the content height plus top and bottom
     * padding.
     */
    public final int getLayoutHeight() {
        if(!shown) {
            return 0;
        } else {
            return height + paddingTop + paddingBottom;
        }
    }

    public final boolean isVisible() {
        if(!shown) {
            return false;
        } else {
            return true;
        }
    }

    public final void paint(GraphicsPainter g) {
        if(!shown) return;
        int top = this.top;
        // When enabled and not highlighted, a blue bar behind the whole row marks it. Highlighted
        // rows instead get blue boxes behind each text line further down.
        if(enabled) {
            g.setColor(0x6699cc);
            if(!highlighted)
                g.fillRect(left + marginLeft - 1, top + paddingTop, width - left - marginLeft - marginRight + 2, height - 2);
        }
        switch(type) {
        case 1: // '\001'
        {
            int boxLeft = left + marginLeft;
            // The mark is centred in the first text line. With itemHeight 22 and boxSize 16 it
            // sits (22 - 16) / 2 = 3 px below the padded top.
            int boxTop = top + paddingTop + (itemHeight - boxSize) / 2;
            g.setColor(0xffffff);
            g.fillRect(boxLeft + 1, boxTop + 1, boxSize - 1, boxSize - 1);
            g.setColor(0);
            g.drawRect(boxLeft, boxTop, boxSize, boxSize);
            if(checked) {
                // Each cross stroke is three parallel one-pixel lines inset 3 or 4 px from the box
                // edges, giving a thicker orange X.
                int lineTop = boxTop + 3;
                g.setColor(0xff6600);
                int lineLeft = boxLeft + 3;
                g.drawLine(lineLeft, lineTop, (boxLeft + boxSize) - 3, (boxTop + boxSize) - 3);
                g.drawLine(boxLeft + 4, lineTop, (boxLeft + boxSize) - 3, (boxTop + boxSize) - 4);
                g.drawLine(lineLeft, boxTop + 4, (boxLeft + boxSize) - 4, (boxTop + boxSize) - 3);
                g.drawLine(lineLeft, (boxTop + boxSize) - 3, (boxLeft + boxSize) - 3, lineTop);
                g.drawLine(lineLeft, (boxTop + boxSize) - 4, (boxLeft + boxSize) - 4, lineTop);
                g.drawLine(boxLeft + 4, (boxTop + boxSize) - 3, (boxLeft + boxSize) - 3, boxTop + 4);
            }
        }
        break;

        case 2: // '\002'
        {
            int boxTop = top + paddingTop + (itemHeight - boxSize) / 2;
            int boxLeft = left + marginLeft;
            g.setColor(0x333333);
            // A dark full circle, a white circle 1 px inside it and, when checked, an orange dot 2
            // px inside form the radio mark.
            g.fillArc(boxLeft, boxTop, boxSize, boxSize, 0, 360);
            g.setColor(0xffffff);
            g.fillArc(boxLeft + 1, boxTop + 1, boxSize - 2, boxSize - 2, 0, 360);
            if(checked) {
                g.setColor(0xff6600);
                g.fillArc(boxLeft + 2, boxTop + 2, boxSize - 4, boxSize - 4, 0, 360);
            }
        }
        break;

        case 3: // '\003'
        {
            Image mark = null;
            // The checked image is drawn over the base image; both are left-aligned and vertically
            // centred on the item's height.
            if(checked)
                mark = checkedImage;
            if(image != null)
                g.drawImage(image, left + marginLeft, top + paddingTop + height / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
            if(mark != null)
                g.drawImage(mark, left + marginLeft, top + paddingTop + height / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
        }
        break;
        }
        boolean centered = false;
        int extraOffset = 0;
        // Label lines are centred only when highlighted and the anchor is 65.
        if(highlighted && anchor == 65) centered = true;
        if(lines != null) {
            if(lines.length > 0) {
                if(!enabled) {
                    if(!highlighted) g.setColor(0);
                    else g.setColor(0x336699);
                } else {
                    g.setColor(0xffffff);
                }
                // Text starts past the mark plus a 4 px gap: the image width for type 3, or
                // boxSize for the drawn marks.
                int imgOffset = 0;
                if(type == 3) {
                    if(image != null)
                        imgOffset = image.getWidth() + 4;
                } else {
                    imgOffset = boxSize + 4;
                }
                g.setFont(font);
                for(int i = 0; i < lines.length; i++) {
                    if(centered)
                        extraOffset = (width - font.stringWidth(lines[i])) / 2;
                    // Highlighted lines are top-anchored, with a blue box sized to the string when
                    // enabled. Other lines are baseline-anchored and centred in rowHeight using
                    // textOffset.
                    if(highlighted) {
                        if(enabled) {
                            g.setColor(0x6699cc);
                            g.fillRect(left + marginLeft + imgOffset - 1 + extraOffset, top + paddingTop - 1, font.stringWidth(lines[i]) + 1, itemHeight + 3);
                            g.setColor(0xffffff);
                        } else {
                            g.setColor(0x336699);
                        }
                        g.drawString(lines[i], left + marginLeft + imgOffset + extraOffset, top + paddingTop, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(lines[i], left + marginLeft + imgOffset + extraOffset, top + paddingTop + textOffset + (rowHeight - font.getHeight()) / 2, Graphics.BASELINE | Graphics.LEFT);
                    }
                    // After the first line, top moves by the padded rowHeight; after each later
                    // line it moves by itemHeight.
                    if(i != 0)
                        top += itemHeight;
                    else
                        top += rowHeight;
                }

            }
        }
    }

    /**
     * Builds a type 3 item. Bounds start at x 0 with zero height and 2 px top padding; the x,
     * height and yOffset arguments are not passed on.
     */
    public CheckItem(int x, int y, int width, int height, int xOffset, int yOffset, BaseScreen parent, Font font, Image img, Image checkedImg, Image focusImg, String label) {
        this(0, y, width, 0, xOffset, 2, parent, font, 3, label);
        image = img;
        checkedImage = checkedImg;
        focusImage = null;
        // Missing checked or focus images fall back to the base image. focusImage is cleared
        // first, so it ends equal to image.
        if(image != null && checkedImage == null)
            checkedImage = image;
        if(image != null && focusImage == null)
            focusImage = image;
        // The label is wrapped again now that image is set, so the wrap width subtracts the image
        // width instead of boxSize.
        wrapLabel(label);
        if(image != null) {
            // Rows are 10 px taller than the larger of the image and the font. A 30 px image with
            // a 16 px font gives 40.
            rowHeight = image.getHeight() + 10;
            if(rowHeight < this.font.getHeight() + 10)
                rowHeight = this.font.getHeight() + 10;
        } else {
            rowHeight = itemHeight + 10;
        }
        // height reserves rowHeight for each wrapped line.
        this.height = lines.length * rowHeight;
        this.label = label;
    }

    public CheckItem(int x, int y, int width, int height, int xOffset, int yOffset, BaseScreen screen, Font font, int type, String label) {
        super(x, y, width, height, xOffset, yOffset, screen);
        // A null font falls back to the style for the cached font mode.
        if(font == null)
            this.font = FontUtil.getFontByStyle(FontUtil.getCachedMode());
        else
            this.font = font;
        textOffset = FontUtil.getBaselineForFont(this.font);
        itemHeight = this.font.getHeight();
        // itemHeight ends fixed at 22 whatever the font, so rowHeight is 32 and boxSize is 66 / 4
        // = 16, which is already even and needs no rounding down.
        itemHeight = 22;
        rowHeight = itemHeight + 10;
        boxSize = (itemHeight * 3) / 4;
        if(boxSize % 2 != 0)
            boxSize--;
        this.type = type;
        // The width argument is replaced by the screen width minus 6. Both width and type must be
        // set before wrapLabel, which reads them.
        this.width = BaseScreen.getScreenWidth() - 5 - 1;
        wrapLabel(label);
        this.height = lines.length * rowHeight;
        this.label = label;
    }

    /**
     * Both the first-line and later-line widths are the inner width less margins, 4 px and the
     * mark width, so every line gets the same room.
     */
    private void wrapLabel(String s) {
        if(type == 3 && image != null)
            lines = AppCanvas.wrapText(s, font, (width - marginLeft - marginRight - 4) - image.getWidth(), (width - marginLeft - marginRight - 4) - image.getWidth(), true);
        else
            lines = AppCanvas.wrapText(s, font, (width - marginLeft - marginRight - 4) - boxSize, (width - marginLeft - marginRight - 4) - boxSize, true);
    }
}
