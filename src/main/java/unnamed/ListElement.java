/*
 * Lays out list blocks and their items while a page is built. openTag takes parentBlock from the
 * browser's current element. A ul, ol or dl block is then placed as a child line box of its
 * parent, indented by bulletSize when nested in another list. A child of a list instead starts a
 * new line, is counted, and is placed after a number label, a square bullet or a dd indent.
 * closeTag later moves the parent's bottom below this block, and nested lists switch between
 * filled and hollow bullets.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HTML list element handler providing list rendering functionality.
 *
 * <p>This element renders HTML lists (<ul>, <ol>, <dl>) with 
 * appropriate bullets or numbers for list items.
 */
public final class ListElement extends HtmlBlock {

    /**
     * The horizontal space reserved for a bullet or number label, and also the nesting indent. The
     * bullet image itself is bulletSize - 6, so 4 pixels square.
     */
    private int bulletSize = 10;

    /**
     * On a list block, this counts the children opened so far; on an item, it holds the item's own
     * number copied from the parent.
     */
    private int itemCounter = 0;

    private Image bulletImage = null;

    /**
     * Items copy this from their list. A nested list takes the opposite of its parent list's
     * value, so nesting levels alternate.
     */
    private boolean filledBullet = true;

    public final void addText(AdSplashElement element, String text, DocumentHandler handler) {
        super.addText(element, text, handler);
    }

    public final void closeTag(DocumentHandler handler) {
        // Advances the parent parentBlock past this block's height and widens its dirty region by
        // this block's width before extending the line box.
        int bottom = lineBottom;
        if (parentBlock != null) {
            parentBlock.moveBottom(bottom - parentBlock.lineHeight);
            parentBlock.lineX += super.width;
        }

        super.lineBox.setPreferredSize(super.width, bottom);
    }

    public final void openTag(String tagName, Browser browser, DocumentHandler handler, Hashtable attributes) {
        // Lowercased so that mixed-case tags match the comparisons below; the result is also
        // stored in responseText.
        tagName = tagName.toLowerCase();
        responseText = tagName;
        AdSplashElement current = browser.getCurrentElement();
        if (current != null) {
            copyStyleFrom(current);
            // When the current element is a block, it becomes the parent itself; otherwise the
            // parent is that element's own parentBlock.
            if ((current instanceof HtmlBlock)) {
                parentBlock = ((HtmlBlock) current);
            } else {
                parentBlock = current.parentBlock;
            }

        }

        applyAttributes(attributes);
        if (("ul".equals(tagName)) || ("ol".equals(tagName)) || ("dl".equals(tagName))) {
            if (parentBlock != null) {
                int indent = 0;
                // Only a list nested in another list is indented and switches bullet style; a
                // top-level list keeps filled bullets and no indent.
                if ((parentBlock instanceof ListElement)) {
                    indent = bulletSize;
                    filledBullet = (!((ListElement) parentBlock).filledBullet);
                }

                parentBlock.lineBox.addChild(super.lineBox);
                parentBlock.newLine(parentBlock.font.getHeight(), false);
                super.lineBox.positionX = (parentBlock.getLineX() + indent);
                super.lineBox.positionY = (parentBlock.lineBottom - parentBlock.lineHeight);
                // For example, with parent width 200 and lineX 0, a nested list gets positionX 10
                // and width 190.
                super.width = (parentBlock.getWidth() - parentBlock.getLineX() - indent);
            }
        } else if ((parentBlock != null) && ((parentBlock instanceof ListElement))) {
            ((ListElement) parentBlock).itemCounter += 1;
            itemCounter = ((ListElement) parentBlock).itemCounter;
            parentBlock.newLine(font.getHeight(), false);
            if ("li".equals(tagName)) {
                filledBullet = ((ListElement) parentBlock).filledBullet;
                int indent = bulletSize;
                if ("ol".equals(parentBlock.getTagName())) {
                    String label = itemCounter + ".";
                    indent -= font.stringWidth(label);
                    parentBlock.addText(this, label, handler);
                } else {
                    if (bulletImage == null) {
                        // The bullet is filled with textColor, or for hollow bullets it is
                        // outlined in textColor, over the background colour when that is set.
                        bulletImage = Image.createImage(bulletSize - 6, bulletSize - 6);
                        Graphics graphics = bulletImage.getGraphics();
                        graphics.setColor(textColor);
                        if (!filledBullet) {
                            if (backgroundColor != -16777216) {
                                graphics.setColor(backgroundColor);
                                graphics.fillRect(0, 0, bulletSize - 6, bulletSize - 6);
                            }
                            graphics.setColor(textColor);
                            graphics.drawRect(0, 0, bulletSize - 6, bulletSize - 6);
                        } else {
                            graphics.fillRect(0, 0, bulletSize - 6, bulletSize - 6);
                        }
                    }

                    indent -= bulletImage.getWidth();

                    // The bullet sits in a bulletSize square item and is added to the parent's
                    // line before the item's own box.
                    UiComponent bulletItem = new ImageItem(bulletImage, bulletSize, bulletSize, font, "");
                    bulletItem.setFlags(33);
                    applyStyle(bulletItem);
                    parentBlock.addItem(this, bulletItem);
                }

                parentBlock.lineBox.addChild(super.lineBox);
                // indent is what remains of bulletSize after the label or bullet, so label plus offset
                // always spans bulletSize.
                super.lineBox.positionX = (parentBlock.getLineX() + indent);
                super.lineBox.positionY = (parentBlock.lineBottom - parentBlock.lineHeight);
                super.width = (parentBlock.getWidth() - parentBlock.getLineX() - indent);
            } else if ("dt".equals(tagName)) {
                parentBlock.lineBox.addChild(super.lineBox);
                super.lineBox.positionX = parentBlock.getLineX();
                super.lineBox.positionY = (parentBlock.lineBottom - parentBlock.lineHeight);
                super.width = (parentBlock.getWidth() - parentBlock.getLineX());
            } else if ("dd".equals(tagName)) {
                parentBlock.newLine(parentBlock.font.getHeight(), false);
                parentBlock.lineBox.addChild(super.lineBox);
                // dd starts a further line and is indented by the full bulletSize, whereas dt sits
                // at the parent's current x with no indent.
                super.lineBox.positionX = (parentBlock.getLineX() + bulletSize);
                super.lineBox.positionY = (parentBlock.lineBottom - parentBlock.lineHeight);
                super.width = (parentBlock.getWidth() - parentBlock.getLineX() - bulletSize);
            }

        } else {
            // Tags that are neither lists nor children of a list get no placement and no style.
            return;
        }

        applyStyle(super.lineBox);
    }
}
