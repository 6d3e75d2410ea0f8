package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Block-level HTML element that lays out its children in a line box, handling wrapping, alignment,
 * and tables.
 */
public class HtmlBlock extends AdSplashElement
{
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
     * Used for headings: attaches to the parent, then switches to the heading font and breaks the
     * line before and after.
     */
    private void layoutWithFont(AdSplashElement parent, Hashtable attributes, Font font)
    {
        this.attachTo(parent, true);
        this.applyAttributes(attributes);
        this.applyAlignment(attributes);
        this.font = font;
        this.scroll(font.getHeight(), false);
        this.scroll(font.getHeight(), true);
    }

    /**
     * Spreads an overflow up the parent chain; each level's line x (dirtyFlag) uses up part of it, and the loop
     * stops once nothing is left.
     */
    public final void adjustWidth(int widthDiff)
    {
        HtmlBlock parent = this;
        while (parent != null && widthDiff > 0) {
            widthDiff -= parent.dirtyFlag;
            if (widthDiff > 0) {
                parent.width += widthDiff;
                parent = parent.renderer;
            }
        }
    }

    /**
     * Adds up preferred widths, not heights; the result is the total row width used for alignment.
     */
    private static int sumHeights(Vector elements)
    {
        int result = 0;
        for (int i = 0; i < elements.size(); i++) {
            UiComponent component = (UiComponent) elements.elementAt(i);
            result += component.getPreferredWidth();
        }
        return result;
    }

    /**
     * Shifts a row right by the offset, marks text items with flag 4, then empties the list so it
     * can be reused for the next row.
     */
    private static void shiftLines(Vector elements, int offset)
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

    /**
     * Centers (bit 1) or right-aligns (bit 2) each row of the line box; centering wins when both
     * bits are set.
     */
    public final void clearRequests()
    {
        boolean xAlign = (super.alignment & 1) == 1;
        boolean rightAlign = (super.alignment & 2) == 2;

        int availableWidth = this.width;
        if (xAlign || rightAlign) {
            // y == -1 marks that no row has started yet.
            int y = -1;
            int rowHeight = -1;
            Vector paragraphElements = new Vector();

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
                    if (!xAlign) {
                        if (rightAlign) {
                            // A row that uses 80 of 100 pixels shifts by 20 when right-aligned, or
                            // by 10 when centered.
                            shiftLines(paragraphElements, availableWidth - sumHeights(paragraphElements));
                        }
                    } else {
                        shiftLines(paragraphElements, (availableWidth - sumHeights(paragraphElements)) / 2);
                    }

                    y = line.positionY;
                    rowHeight = line.getPreferredHeight();
                }

                paragraphElements.addElement(line);
            }

            // The last row is aligned after the loop, since no later component triggers it.
            if (xAlign) {
                shiftLines(paragraphElements, (availableWidth - sumHeights(paragraphElements)) / 2);
            } else if (rightAlign) {
                shiftLines(paragraphElements, availableWidth - sumHeights(paragraphElements));
            }

        }
    }

    /**
     * Raises the current line to the given height and pushes its bottom-aligned items down by the
     * difference.
     */
    private void extendLine(int height)
    {
        int bottom = super.scrollPosition;
        int currentHeight = super.scrollDelta;
        if (height > currentHeight) {
            int delta = height - currentHeight;

            // Walks backward and stops at the first item that does not sit on the current bottom,
            // so only the last line is adjusted.
            for (int i = this.lineBox.getChildCount() - 1; i >= 0; --i) {
                UiComponent item = this.lineBox.getChild(i);

                if (item.positionY + item.getPreferredHeight() != bottom) {
                    break;
                }

                if (item instanceof TextElement) {
                    TextElement text = (TextElement) item;
                    // Text grows and shifts its content down, while other items move down as a
                    // whole.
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

            super.scrollPosition = bottom + delta;
            super.scrollDelta = height;
        }

    }

    /**
     * Inherits style and finds the nearest HtmlBlock ancestor, then nests this line box at the
     * parent's current position.
     */
    private void attachTo(AdSplashElement parent, boolean setOwner)
    {
        if (parent != null) {
            this.copyStyleFrom(parent);
            if (parent instanceof HtmlBlock) {
                super.renderer = (HtmlBlock) parent;
            } else {
                super.renderer = parent.renderer;
            }
        }

        if (super.renderer != null) {
            super.renderer.lineBox.addChild(this.lineBox);

            // Breaks the parent's line first so the block starts on a new line.
            super.renderer.scroll(super.renderer.font.getHeight(), false);
            this.lineBox.positionX = super.renderer.getDirtyFlag();
            this.lineBox.positionY = super.renderer.scrollPosition - super.renderer.scrollDelta;
            // The width is what is left of the parent after the offset.
            this.width = super.renderer.width - super.renderer.getDirtyFlag();
        }

    }

    public void onRequest(String tag, Browser cc,
                          DocumentHandler documentHandler, Hashtable attrs)
    {
        // Tag names are matched in lower case.
        String parent = tag.toLowerCase();
        super.responseText = parent;
        AdSplashElement parentTag = cc.getCurrentElement();

        if ("p".equals(parent)) {
            this.attachTo(parentTag, true);
            this.applyAttributes(attrs);
            if (super.renderer != null) {
                super.renderer.scroll(super.renderer.font.getHeight(), true);
            }
        } else if ("div".equals(parent)) {
            this.attachTo(parentTag, true);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else if ("form".equals(parent)) {
            this.attachTo(parentTag, true);
            this.applyAttributes(attrs);
            this.scroll(super.font.getHeight(), false);
            String action = (String) attrs.get("action");
            String method = (String) attrs.get("method");
            String encType = (String) attrs.get("enctype");
            String httpMethod;
            // Any method other than GET becomes POST; a missing method means GET.
            if (method != null && !method.toLowerCase().toLowerCase().equals("get")) {
                httpMethod = "POST";
            } else {
                httpMethod = "GET";
            }

            ErrorLogger html = new ErrorLogger(cc, action,
                    httpMethod, encType);
            if (cc.baseUrl != null) {
                html.setBaseUrl(cc.baseUrl);
            }

            documentHandler.setForm(html);
        } else if ("table".equals(parent)) {
            ErrorLogger html = ErrorLogger.getCurrentTable();
            int widthPercentage = AdSplashElement.parseWidthPercent(attrs);
            // The table state is static, so nested tables replace the outer table's state.
            ErrorLogger.tableElement = this;
            ErrorLogger.parentElement = parentTag;
            html.mode = widthPercentage;
            this.attachTo(parentTag, true);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
            this.scroll(super.font.getHeight(), false);
            this.render(this.lineBox);
        } else if ("tr".equals(parent)) {
            ErrorLogger layout = new ErrorLogger(this, false);
            ErrorLogger.getCurrentTable().children.addElement(layout);
            this.copyStyleFrom(parentTag);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else if ("td".equals(parent)) {
            ErrorLogger html = new ErrorLogger(this);
            ErrorLogger layout = ErrorLogger.getCurrentTable().getCurrentRow();
            int widthPercentage = AdSplashElement.parseWidthPercent(attrs);
            layout.children.addElement(html);
            html.setPreviousChar(widthPercentage);
            layout.mode += widthPercentage;
            html = ErrorLogger.getCurrentTable();
            int columnCount = ErrorLogger.getCurrentTable().getCurrentRow().children.size();
            html.currentChar = Math.max(html.currentChar, columnCount);
            this.copyStyleFrom(parentTag);
            this.applyAttributes(attrs);
            this.applyAlignment(attrs);
        } else {
            Font font;
            if ("h1".equals(parent)) {
                font = ImageLoader.createFont(this.font.getFace(), 1, 16);
                this.layoutWithFont(parentTag, attrs, font);
            } else if ("h2".equals(parent)) {
                font = ImageLoader.createFont(this.font.getFace(), 3, 16);
                this.layoutWithFont(parentTag, attrs, font);
            } else if ("h3".equals(parent)) {
                font = ImageLoader.createFont(this.font.getFace(), 1, 0);
                this.layoutWithFont(parentTag, attrs, font);
            } else if (!"h4".equals(parent) && !"h5".equals(parent) && !"h6".equals(parent)) {
                if ("hr".equals(parent)) {
                    this.attachTo(parentTag, true);
                    this.applyAttributes(attrs);
                    if (super.renderer != null) {
                        super.renderer.scroll(super.renderer.font.getHeight(), false);
                    }

                    this.scroll(super.font.getHeight() / 2, true);
                } else if ("html".equals(parent) || "body".equals(parent)) {
                    // The root element takes the view width and registers its line box as the
                    // document root, then returns early.
                    this.applyAttributes(attrs);
                    this.width = cc.getViewWidth();
                    this.scroll(super.font.getHeight(), false);
                    this.render(this.lineBox);
                    this.lineBox.componentId = super.elementId;
                    documentHandler.setRoot(this.lineBox);
                    return;
                } else {
                    // These tags add no box.
                    if ("script".equals(parent) || "style".equals(parent)) {
                        return;
                    }

                    if ("meta".equals(parent)) {
                        documentHandler.handleMeta(attrs);
                        return;
                    }

                    if ("title".equals(parent)) {
                        return;
                    }
                }
            } else {
                if ("h4".equals(parent)) {
                    font = ImageLoader.createFont(this.font.getFace(), 1, 8);
                } else {
                    font = ImageLoader.createFont(this.font.getFace(), 0, 0);
                }
                this.layoutWithFont(parentTag, attrs, font);
            }
        }

        this.render(this.lineBox);
        this.lineBox.componentId = super.elementId;
    }

    /**
     * Closes the element: finalizes its line box size and moves the parent's cursor below or past
     * it.
     */
    public void attach(DocumentHandler documentHandler)
    {
        String parent = this.getResponseText();
        int scroll;
        if ("p".equals(parent)) {
            scroll = super.scrollPosition;
            if (super.renderer != null) {
                super.renderer.scrollBy(scroll - super.renderer.scrollDelta);
                super.renderer.scroll(super.renderer.font.getHeight(), true);
            }

            this.lineBox.setPreferredSize(this.width, scroll);
        } else if (!"h1".equals(parent) && !"h2".equals(parent) && !"h3".equals(parent) &&
                !"h4".equals(parent) && !"h5".equals(parent) && !"h6".equals(parent)) {
            if ("div".equals(parent)) {
                scroll = super.scrollPosition;
                if (super.renderer != null) {
                    int layoutCount = super.scrollDelta;
                    // When the div ends on an empty line, that line is not counted in its height.
                    if (super.dirtyFlag == 0 && layoutCount > 0) {
                        scroll -= layoutCount;
                    }

                    super.renderer.scrollBy(scroll - super.renderer.scrollDelta);
                    super.renderer.dirtyFlag += this.width;
                }

                this.lineBox.setPreferredSize(this.width, scroll);
                this.clearRequests();
            } else {
                if (ErrorLogger.isInTable()) {
                    if ("table".equals(parent)) {
                        ErrorLogger table = ErrorLogger.getCurrentTable();
                        table.parseTable();
                        // Clears the static table state after finishing, so content that follows
                        // is laid out outside the table.
                        table.children = null;
                        ErrorLogger.secondaryInstance = null;
                        // what follows the table starts on a new line below it
                        if (super.renderer != null) {
                            super.renderer.dirtyFlag += this.width;
                        }
                    }

                    if ("tr".equals(parent)) {
                        ;
                    }

                    if ("td".equals(parent)) {
                        ;
                    }
                }

                if ("form".equals(parent)) {
                    scroll = super.scrollPosition;
                    if (super.renderer != null) {
                        super.renderer.scrollBy(scroll - super.renderer.scrollDelta);
                        super.renderer.dirtyFlag += this.width;
                    }

                    this.lineBox.setPreferredSize(this.width, scroll);
                    documentHandler.setForm((ErrorLogger) null);
                } else if ("hr".equals(parent)) {
                    // A rule is drawn only when the width is more than 3 pixels, as a 2-pixel-high
                    // image.
                    if (this.width > 3) {
                        Image image = Image.createImage(this.width, 2);
                        Graphics g = image.getGraphics();
                        g.setColor(super.textColor);
                        g.drawLine(0, 0, this.width - 2, 0);
                        ImageItem imageItem = new ImageItem(image, this.width,
                                2, this.font, "");
                        this.render(imageItem);
                        addItem(this, imageItem);
                        this.scroll(2, true);
                        scroll = super.scrollPosition;
                        if (super.renderer != null) {
                            super.renderer.scrollBy(scroll - super.renderer.scrollDelta);
                            super.renderer.dirtyFlag += this.width;
                        }

                        this.lineBox.setPreferredSize(this.width, scroll);
                    }
                } else if ("body".equals(parent) || "html".equals(parent)) {
                    this.lineBox.setPreferredSize(this.width, super.scrollPosition);
                }
            }
        } else {
            this.scroll(super.font.getHeight(), true);
            if (super.renderer != null) {
                super.renderer.scrollBy(super.scrollPosition - super.renderer.scrollDelta);
                super.renderer.dirtyFlag += this.width;
            }

            this.lineBox.setPreferredSize(this.width, super.scrollPosition);
        }

    }

    /**
     * Adds an arbitrary UiComponent to the end of the line, extending
     * all items vertically if needed, and shifting the line position.
     */
    public final void addItem(AdSplashElement queue, UiComponent item)
    {
        // Inside a table, items go to the current cell and the flow layout is skipped.
        if (!ErrorLogger.isInTable()) {
            item.layout();

            int[] size = item.getPreferredSize();
            int width = size[0];
            int height = size[1];

            // If item doesn't fit on current line, scroll to the next one.
            if (super.dirtyFlag > 0 && super.dirtyFlag + width > this.width) {
                this.scroll(queue.font.getHeight(), false);
            }

            // If the item is wider than the block, widen the block and its parents.
            if (width > this.width) {
                this.adjustWidth(width - this.width);
            }

            // Extend the line with the item height if needed.
            this.extendLine(height);

            // Calculate the item position and add it to the line box.
            item.positionX = super.dirtyFlag;
            item.positionY = super.scrollPosition - height;
            this.lineBox.addChild(item);

            // Increase horizontal position on the line.
            super.dirtyFlag += width;

            item.componentId = queue.elementId;
        } else {
            queue.renderTo(item, true);
            ErrorLogger.getCurrentTable().getCurrentRow().getCurrentCell().add((Object) item);
        }
    }

    public void onElement(AdSplashElement handle, String text, DocumentHandler documentHandler)
    {
        // Text is normalized unless it continues a line inside a p element.
        if (super.dirtyFlag == 0 || !this.getResponseText().equals("p")) {
            text = HtmlText.normalize(text);
        }

        if (text.length() != 0) {
            // Only the first title text is kept.
            if (this.getResponseText().equals("title") && documentHandler.getTitle() == null) {
                documentHandler.setTitle(text.trim());
            } else {
                TextElement ti;
                int wrapSize;
                int layoutSize;
                int itemCount;
                if (ErrorLogger.isInTable()) {
                    ti = new TextElement(text, this.width, super.dirtyFlag);
                    handle.renderTo(ti, true);
                    ErrorLogger.getCurrentTable().getCurrentRow().getCurrentCell().add((Object) ti);
                } else {
                    wrapSize = ErrorLogger.getInstance().getScreenWidth();
                    layoutSize = this.width;
                    // The wrap width is capped at the viewport maximum.
                    if (this.width > wrapSize) {
                        layoutSize = wrapSize;
                    }

                    ti = new TextElement(text, layoutSize, super.dirtyFlag);

                    handle.render(ti);

                    ti.layout();
                    itemCount = ti.lines.size();
                    if (itemCount != 0) {
                        int lineHeight = handle.font.getHeight();
                        this.extendLine(lineHeight);
                        ti.positionX = 0;
                        ti.positionY = super.scrollPosition - lineHeight;

                        layoutSize = ti.getLastLineWidth();
                        int preferredHeight = ti.getPreferredHeight();
                        this.lineBox.addChild(ti);
                        // A multi-line text moves the cursor to the end of its last line; a single
                        // line only advances dirtyFlag.
                        if (itemCount != 1) {
                            super.scrollPosition += preferredHeight - ti.getLastLineHeight();
                            super.scrollDelta = ti.getLastLineHeight();
                            super.dirtyFlag = layoutSize;
                        } else {
                            super.dirtyFlag += layoutSize;
                        }

                        ti.componentId = handle.elementId;
                        // A link id, when present, replaces the element id so the text acts as
                        // part of the link.
                        if (handle.linkComponentId != null) {
                            ti.componentId = handle.linkComponentId;
                        }
                    }
                }
            }

        }
    }
}
