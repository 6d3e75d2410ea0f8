/*
 * Lays out HTML-like markup as nested blocks of positioned UI components. openTag sets up a block
 * per tag: it joins the parent block's line box at the parent's current line x, takes the
 * remaining width and applies styles. For table, tr and td it records structure in ErrorLogger's
 * current table instead. addText and addItem flow content left to right in lineBox, tracking
 * lineX, lineBottom and lineHeight; inside a table, content goes to the current cell. closeTag
 * fixes the block's size, pushes the parent's bottom down and advances its line x, and alignRows
 * shifts rows.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HtmlBlock extends AdSplashElement
{
    /**
     * lineBox holds this block's placed components; a child block's lineBox is itself added as a
     * child of the parent's.
     */
    protected UiContainer lineBox = new UiContainer();
    protected int width;

    public final void setWidth(int width)
    {
        this.width = width;
    }

    public final int getWidth()
    {
        return this.width;
    }

    public final UiContainer getLineBox()
    {
        return this.lineBox;
    }

    /**
     * Used by the heading tags: joins the parent, applies attributes and alignment, switches to
     * the heading font and starts two lines of that font's height.
     */
    private void layoutWithFont(AdSplashElement parent, Hashtable attributes, Font font)
    {
        this.attachTo(parent, true);
        this.applyAttributes(attributes);
        this.applyAlignment(attributes);
        this.font = font;
        this.newLine(font.getHeight(), false);
        this.newLine(font.getHeight(), true);
    }

    /**
     * Spreads an overflow up the parent chain; each level's line x (lineX) uses up part of it, and the loop
     * stops once nothing is left.
     */
    public final void adjustWidth(int widthDiff)
    {
        HtmlBlock parent = this;
        while (parent != null && widthDiff > 0) {
            // Example: an overflow of 50 with lineX 10 here widens this block by 40. A parent with
            // lineX 30 is then widened by 10, and a next lineX of 20 leaves -10, ending the loop.
            widthDiff -= parent.lineX;
            if (widthDiff > 0) {
                parent.width += widthDiff;
                parent = parent.parentBlock;
            }
        }
    }

    /**
     * Adds up preferred widths; the result is the total row width used for alignment.
     */
    private static int sumWidths(Vector elements)
    {
        int result = 0;
        for (int i = 0; i < elements.size(); i++) {
            UiComponent component = (UiComponent) elements.elementAt(i);
            result += component.getPreferredWidth();
        }
        return result;
    }

    /**
     * Moves every component of the collected row right by offset, ORs 4 into each text element's
     * vertical alignment flags, and empties the vector so it can collect the next row.
     */
    private static void shiftRow(Vector elements, int offset)
    {
        for (int i = 0; i < elements.size(); i++) {
            UiComponent component = (UiComponent) elements.elementAt(i);
            component.positionX += offset;
            if (component instanceof TextElement) {
                TextElement textItem = (TextElement) component;
                textItem.setFlags(textItem.getVerticalAlign() | 4);
            }
        }
        elements.removeAllElements();
    }

    public HtmlBlock()
    {
        super();

        this.font = ErrorLogger.getResources().getFont(
                "font");
    }

    public final void alignRows()
    {
        // Alignment bit 1 centres and bit 2 right-aligns; when both are set, centring wins. Rows
        // are found by walking the lineBox children in order.
        boolean center = (super.alignment & 1) == 1;
        boolean rightAlign = (super.alignment & 2) == 2;

        int availableWidth = this.width;
        if (center || rightAlign) {
            int y = -1;
            int rowHeight = -1;
            Vector rowElements = new Vector();

            int ly;
            for (ly = 0; ly < this.lineBox.getChildCount(); ++ly) {
                UiComponent line = this.lineBox.getChild(ly);
                if (y == -1) {
                    y = line.positionY;
                    rowHeight = line.getPreferredHeight();
                }

                // A component outside the current row starts a new row.
                if (y != line.positionY &&
                        (line.positionY <= y || line.positionY >= y + rowHeight) &&
                        (y <= line.positionY || line.positionY + line.getHeight() <= y)) {
                    // Example with width 200 and a finished row of preferred widths 70 and 50:
                    // centring shifts it by (200-120)/2 = 40, and right alignment shifts it by 80.
                    // A child counts as outside the row when its top is not strictly inside the
                    // row's band and, if it starts above the row, its bottom does not reach the
                    // row's top.
                    if (!center) {
                        if (rightAlign) {
                            shiftRow(rowElements, availableWidth - sumWidths(rowElements));
                        }
                    } else {
                        shiftRow(rowElements, (availableWidth - sumWidths(rowElements)) / 2);
                    }

                    y = line.positionY;
                    rowHeight = line.getPreferredHeight();
                }

                rowElements.addElement(line);
            }

            // The last row has no following child to trigger it, so it is shifted here.
            if (center) {
                shiftRow(rowElements, (availableWidth - sumWidths(rowElements)) / 2);
            } else if (rightAlign) {
                shiftRow(rowElements, availableWidth - sumWidths(rowElements));
            }

        }
    }

    private void extendLine(int height)
    {
        int bottom = super.lineBottom;
        int currentHeight = super.lineHeight;
        // Example: lineHeight 12, lineBottom 40 and a new height of 20 give a delta of 8. A
        // 12-high image at y 28 moves to 36 and lineBottom becomes 48, so the line's items stay
        // bottom-aligned.
        if (height > currentHeight) {
            int delta = height - currentHeight;

            for (int i = this.lineBox.getChildCount() - 1; i >= 0; --i) {
                UiComponent item = this.lineBox.getChild(i);

                // Only children whose bottom equals the current line bottom belong to the current
                // line; the backward walk stops at the first one that does not.
                if (item.positionY + item.getPreferredHeight() != bottom) {
                    break;
                }

                // Text elements keep their position but grow by delta and raise textOffsetY by
                // delta, whereas other items just move down.
                if (item instanceof TextElement) {
                    TextElement text = (TextElement) item;
                    text.textOffsetY += delta;
                    int[] size = text.getPreferredSize();
                    if (size == null) {
                        size = text.computeSize();
                    }

                    text.setPreferredSize(size[0], size[1] + delta);
                    text.layout();
                } else {
                    item.positionY += delta;
                }
            }

            super.lineBottom = bottom + delta;
            super.lineHeight = height;
        }

    }

    private void attachTo(AdSplashElement parent, boolean setOwner)
    {
        // Style is copied from the parent element. The owning block is the parent itself when it
        // is an HtmlBlock, otherwise the parent's own owning block.
        if (parent != null) {
            this.copyStyleFrom(parent);
            if (parent instanceof HtmlBlock) {
                super.parentBlock = (HtmlBlock) parent;
            } else {
                super.parentBlock = parent.parentBlock;
            }
        }

        if (super.parentBlock != null) {
            super.parentBlock.lineBox.addChild(this.lineBox);

            // The parent is asked for a new line first. This lineBox is then placed at the
            // parent's line x and at the top of its current line, and takes the width left on that
            // line.
            super.parentBlock.newLine(super.parentBlock.font.getHeight(), false);
            this.lineBox.positionX = super.parentBlock.getLineX();
            this.lineBox.positionY = super.parentBlock.lineBottom - super.parentBlock.lineHeight;
            this.width = super.parentBlock.width - super.parentBlock.getLineX();
        }

    }

    public void openTag(String tag, Browser browser,
                          DocumentHandler documentHandler, Hashtable attrs)
    {
        // The lowercased tag is kept in responseText, and the element currently open in the
        // browser becomes the parent.
        String name = tag.toLowerCase();
        super.responseText = name;
        AdSplashElement parent = browser.getCurrentElement();

        // p joins the parent and asks the parent for a new line of the parent font's height.
        if ("p".equals(name)) {
            this.attachTo(parent, true);
            this.applyAttributes(attrs);
            if (super.parentBlock != null) {
                super.parentBlock.newLine(super.parentBlock.font.getHeight(), true);
            }
        } else if ("div".equals(name)) {
            this.attachTo(parent, true);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else if ("form".equals(name)) {
            this.attachTo(parent, true);
            this.applyAttributes(attrs);
            this.newLine(super.font.getHeight(), false);
            String action = (String) attrs.get("action");
            String method = (String) attrs.get("method");
            String encType = (String) attrs.get("enctype");
            String httpMethod;
            // Any method other than get, ignoring case, becomes POST, and a missing method becomes
            // GET, so "post" and "PUT" both give POST.
            if (method != null && !method.toLowerCase().equals("get")) {
                httpMethod = "POST";
            } else {
                httpMethod = "GET";
            }

            // The form object carries the action, method and encoding, and takes the browser's
            // base URL when one is set. It then becomes the document handler's current form until
            // closeTag clears it.
            ErrorLogger form = new ErrorLogger(browser, action,
                    httpMethod, encType);
            if (browser.baseUrl != null) {
                form.setBaseUrl(browser.baseUrl);
            }

            documentHandler.setForm(form);
        } else if ("table".equals(name)) {
            // For table, the current table records this block and the parent and takes the width
            // percentage as its mode. This block then joins the parent like a div and styles its
            // own line box.
            ErrorLogger table = ErrorLogger.getCurrentTable();
            int widthPercentage = AdSplashElement.parseWidthPercent(attrs);
            ErrorLogger.tableElement = this;
            ErrorLogger.parentElement = parent;
            table.mode = widthPercentage;
            this.attachTo(parent, true);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
            this.newLine(super.font.getHeight(), false);
            this.applyStyle(this.lineBox);
        } else if ("tr".equals(name)) {
            // A tr gets no line box of its own: a new row is appended to the current table, and
            // only style and alignment are taken over.
            ErrorLogger row = new ErrorLogger(this, false);
            ErrorLogger.getCurrentTable().children.addElement(row);
            this.copyStyleFrom(parent);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else if ("td".equals(name)) {
            // Each td appends a cell with its width percentage to the current row and adds that
            // percentage to the row's mode. It also raises the table's currentChar to the largest
            // cell count seen in any row. Example: cells of 30 and 70 give a row mode of 100 and a
            // currentChar of at least 2.
            ErrorLogger html = new ErrorLogger(this);
            ErrorLogger row = ErrorLogger.getCurrentTable().getCurrentRow();
            int widthPercentage = AdSplashElement.parseWidthPercent(attrs);
            row.children.addElement(html);
            html.setPreviousChar(widthPercentage);
            row.mode += widthPercentage;
            html = ErrorLogger.getCurrentTable();
            int columnCount = ErrorLogger.getCurrentTable().getCurrentRow().children.size();
            html.currentChar = Math.max(html.currentChar, columnCount);
            this.copyStyleFrom(parent);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else {
            Font font;
            if ("h1".equals(name)) {
                font = ImageLoader.createFont(this.font.getFace(), 1, 16);
                this.layoutWithFont(parent, attrs, font);
            } else if ("h2".equals(name)) {
                font = ImageLoader.createFont(this.font.getFace(), 3, 16);
                this.layoutWithFont(parent, attrs, font);
            } else if ("h3".equals(name)) {
                font = ImageLoader.createFont(this.font.getFace(), 1, 0);
                this.layoutWithFont(parent, attrs, font);
            } else if (!"h4".equals(name) && !"h5".equals(name) && !"h6".equals(name)) {
                if ("hr".equals(name)) {
                    this.attachTo(parent, true);
                    this.applyAttributes(attrs);
                    if (super.parentBlock != null) {
                        super.parentBlock.newLine(super.parentBlock.font.getHeight(), false);
                    }

                    this.newLine(super.font.getHeight() / 2, true);
                } else if ("html".equals(name) || "body".equals(name)) {
                    this.applyAttributes(attrs);
                    // html and body take the browser's view width, become the document root, and
                    // return early because they style their line box themselves.
                    this.width = browser.getViewWidth();
                    this.newLine(super.font.getHeight(), false);
                    this.applyStyle(this.lineBox);
                    this.lineBox.componentId = super.elementId;
                    documentHandler.setRoot(this.lineBox);
                    return;
                } else {
                    // script, style, meta and title return before styling and attach nothing; meta
                    // attributes go to the document handler.
                    if ("script".equals(name) || "style".equals(name)) {
                        return;
                    }

                    if ("meta".equals(name)) {
                        documentHandler.handleMeta(attrs);
                        return;
                    }

                    if ("title".equals(name)) {
                        return;
                    }
                }
            } else {
                if ("h4".equals(name)) {
                    font = ImageLoader.createFont(this.font.getFace(), 1, 8);
                } else {
                    font = ImageLoader.createFont(this.font.getFace(), 0, 0);
                }
                this.layoutWithFont(parent, attrs, font);
            }
        }

        // Reached by every tag that did not return early, including unknown ones such as span,
        // which are styled but never attached to a parent.
        this.applyStyle(this.lineBox);
        this.lineBox.componentId = super.elementId;
    }

    public void closeTag(DocumentHandler documentHandler)
    {
        String name = this.getTagName();
        int bottom;
        // For p, the parent's bottom is moved to this block's line bottom less the parent's line
        // height, and the parent starts a new line.
        if ("p".equals(name)) {
            bottom = super.lineBottom;
            if (super.parentBlock != null) {
                super.parentBlock.moveBottom(bottom - super.parentBlock.lineHeight);
                super.parentBlock.newLine(super.parentBlock.font.getHeight(), true);
            }

            this.lineBox.setPreferredSize(this.width, bottom);
        } else if (!"h1".equals(name) && !"h2".equals(name) && !"h3".equals(name) &&
                !"h4".equals(name) && !"h5".equals(name) && !"h6".equals(name)) {
            if ("div".equals(name)) {
                bottom = super.lineBottom;
                if (super.parentBlock != null) {
                    int lastLineHeight = super.lineHeight;
                    // A trailing empty line (lineX 0 with some height) is not counted: lineBottom
                    // 60 and lineHeight 12 give a bottom of 48.
                    if (super.lineX == 0 && lastLineHeight > 0) {
                        bottom -= lastLineHeight;
                    }

                    super.parentBlock.moveBottom(bottom - super.parentBlock.lineHeight);
                    // Advancing the parent's lineX by the block width makes the parent's next
                    // content start past this block.
                    super.parentBlock.lineX += this.width;
                }

                this.lineBox.setPreferredSize(this.width, bottom);
                this.alignRows();
            } else {
                if (ErrorLogger.isInTable()) {
                    if ("table".equals(name)) {
                        ErrorLogger table = ErrorLogger.getCurrentTable();
                        // Closing a table lays out its collected rows, then drops the row list and
                        // the current-table reference.
                        table.parseTable();
                        table.children = null;
                        ErrorLogger.currentTable = null;
                        // what follows the table starts on a new line below it
                        if (super.parentBlock != null) {
                            super.parentBlock.lineX += this.width;
                        }
                    }

                }

                if ("form".equals(name)) {
                    bottom = super.lineBottom;
                    if (super.parentBlock != null) {
                        super.parentBlock.moveBottom(bottom - super.parentBlock.lineHeight);
                        super.parentBlock.lineX += this.width;
                    }

                    this.lineBox.setPreferredSize(this.width, bottom);
                    documentHandler.setForm(null);
                } else if ("hr".equals(name)) {
                    // A rule is drawn only when width exceeds 3: a 2-pixel-high image holding a
                    // line width-2 long in the text colour. It is added as an item and followed by
                    // a 2-high line.
                    if (this.width > 3) {
                        Image image = Image.createImage(this.width, 2);
                        Graphics g = image.getGraphics();
                        g.setColor(super.textColor);
                        g.drawLine(0, 0, this.width - 2, 0);
                        ImageItem imageItem = new ImageItem(image, this.width,
                                2, this.font, "");
                        this.applyStyle(imageItem);
                        addItem(this, imageItem);
                        this.newLine(2, true);
                        bottom = super.lineBottom;
                        if (super.parentBlock != null) {
                            super.parentBlock.moveBottom(bottom - super.parentBlock.lineHeight);
                            super.parentBlock.lineX += this.width;
                        }

                        this.lineBox.setPreferredSize(this.width, bottom);
                    }
                } else if ("body".equals(name) || "html".equals(name)) {
                    this.lineBox.setPreferredSize(this.width, super.lineBottom);
                }
            }
        } else {
            this.newLine(super.font.getHeight(), true);
            if (super.parentBlock != null) {
                super.parentBlock.moveBottom(super.lineBottom - super.parentBlock.lineHeight);
                super.parentBlock.lineX += this.width;
            }

            this.lineBox.setPreferredSize(this.width, super.lineBottom);
        }

    }

    /**
     * Adds an arbitrary UiComponent to the end of the line, extending
     * all items vertically if needed, and shifting the line position.
     */
    public final void addItem(AdSplashElement element, UiComponent item)
    {
        if (!ErrorLogger.isInTable()) {
            item.layout();

            int[] size = item.getPreferredSize();
            int width = size[0];
            int height = size[1];

            // If item doesn't fit on current line, go on to the next one.
            if (super.lineX > 0 && super.lineX + width > this.width) {
                this.newLine(element.font.getHeight(), false);
            }

            // If the item is wider than the block, widen the block and its parents.
            if (width > this.width) {
                this.adjustWidth(width - this.width);
            }

            // Extend the line with the item height if needed.
            this.extendLine(height);

            // Calculate the item position and add it to the line box.
            item.positionX = super.lineX;
            item.positionY = super.lineBottom - height;
            this.lineBox.addChild(item);

            // Increase horizontal position on the line.
            super.lineX += width;

            item.componentId = element.elementId;
        } else {
            element.applyStyle(item, true);
            ErrorLogger.getCurrentTable().getCurrentRow().getCurrentCell().add(item);
        }
    }

    public void addText(AdSplashElement element, String text, DocumentHandler documentHandler)
    {
        // Whitespace is normalized unless the text continues a line already started inside a p
        // block.
        if (super.lineX == 0 || !this.getTagName().equals("p")) {
            text = HtmlText.normalize(text);
        }

        if (text.length() != 0) {
            // Only the first text of a title is used, trimmed, as the document title.
            if (this.getTagName().equals("title") && documentHandler.getTitle() == null) {
                documentHandler.setTitle(text.trim());
            } else {
                TextElement ti;
                int wrapSize;
                int layoutSize;
                int lineCount;
                if (ErrorLogger.isInTable()) {
                    ti = new TextElement(text, this.width, super.lineX);
                    element.applyStyle(ti, true);
                    ErrorLogger.getCurrentTable().getCurrentRow().getCurrentCell().add(ti);
                } else {
                    // Text is wrapped to the smaller of the block width and the screen width.
                    wrapSize = ErrorLogger.getInstance().getScreenWidth();
                    layoutSize = this.width;
                    if (this.width > wrapSize) {
                        layoutSize = wrapSize;
                    }

                    ti = new TextElement(text, layoutSize, super.lineX);

                    element.applyStyle(ti);

                    ti.layout();
                    lineCount = ti.lines.size();
                    if (lineCount != 0) {
                        int fontHeight = element.font.getHeight();
                        this.extendLine(fontHeight);
                        // The element starts at x 0, with the current lineX passed to its
                        // constructor. Its top is placed one font height above the line bottom,
                        // after the line has been grown to that height.
                        ti.positionX = 0;
                        ti.positionY = super.lineBottom - fontHeight;

                        layoutSize = ti.getLastLineWidth();
                        int preferredHeight = ti.getPreferredHeight();
                        this.lineBox.addChild(ti);
                        if (lineCount != 1) {
                            super.lineBottom += preferredHeight - ti.getLastLineHeight();
                            super.lineHeight = ti.getLastLineHeight();
                            super.lineX = layoutSize;
                        } else {
                            super.lineX += layoutSize;
                        }

                        ti.componentId = element.elementId;
                        if (element.linkComponentId != null) {
                            ti.componentId = element.linkComponentId;
                        }
                    }
                }
            }

        }
    }
}
