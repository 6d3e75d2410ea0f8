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

    private int bulletSize = 10;

    private int itemCounter = 0;

    private Image bulletImage = null;

    private boolean filledBullet = true;

    public final void onElement(AdSplashElement element, String text, DocumentHandler handler) {
        super.onElement(element, text, handler);
    }

    public final void attach(DocumentHandler handler) {
        // Advances the parent renderer past this block's height and widens its dirty region by
        // this block's width before extending the line box.
        int bottom = scrollPosition;
        if (renderer != null) {
            renderer.scrollBy(bottom - renderer.scrollDelta);
            renderer.dirtyFlag += super.width;
        }

        super.lineBox.setPreferredSize(super.width, bottom);
    }

    public final void onRequest(String tagName, Browser browserContext, DocumentHandler handler, Hashtable attributes) {
        // Tag names are compared lower-case, so "UL" and "ul" behave the same.
        tagName = tagName.toLowerCase();
        responseText = tagName;
        AdSplashElement current = browserContext.getCurrentElement();
        if (current != null) {
            copyStyleFrom(current);
            if ((current instanceof HtmlBlock)) {
                renderer = ((HtmlBlock) current);
            } else {
                renderer = current.renderer;
            }

        }

        applyAttributes(attributes);
        // List containers indent by one bullet width only when nested inside another ListElement;
        // a top-level list starts at the parent's left edge.
        if (("ul".equals(tagName)) || ("ol".equals(tagName)) || ("dl".equals(tagName))) {
            if (renderer != null) {
                int indent = 0;
                if ((renderer instanceof ListElement)) {
                    indent = bulletSize;
                    // Each nesting level flips between filled and hollow bullets, so alternate
                    // levels are visually distinct.
                    filledBullet = (!((ListElement) renderer).filledBullet);
                }

                renderer.lineBox.addChild(super.lineBox);
                renderer.scroll(renderer.font.getHeight(), false);
                super.lineBox.positionX = (renderer.getDirtyFlag() + indent);
                super.lineBox.positionY = (renderer.scrollPosition - renderer.scrollDelta);
                super.width = (renderer.getWidth() - renderer.getDirtyFlag() - indent);
            }
        } else if ((renderer != null) && ((renderer instanceof ListElement))) {
            ((ListElement) renderer).itemCounter += 1;
            // The counter lives on the enclosing list and is bumped before copying, so the first
            // item gets 1, the second 2, and so on.
            itemCounter = ((ListElement) renderer).itemCounter;
            renderer.scroll(font.getHeight(), false);
            if ("li".equals(tagName)) {
                filledBullet = ((ListElement) renderer).filledBullet;
                int indent = bulletSize;
                // Ordered lists draw a text label such as "3." instead of an image bullet.
                if ("ol".equals(renderer.getResponseText())) {
                    String label = itemCounter + ".";
                    // The label width is subtracted so text starts just after the label, keeping
                    // the item inside the bullet column of bulletSize pixels.
                    indent -= font.stringWidth(label);
                    renderer.onElement(this, label, handler);
                } else {
                    // The bullet image is built once per element and reused; with bulletSize 10 it
                    // is a 4x4 square.
                    if (bulletImage == null) {
                        bulletImage = Image.createImage(bulletSize - 6, bulletSize - 6);
                        Graphics graphics = bulletImage.getGraphics();
                        graphics.setColor(textColor);
                        if (!filledBullet) {
                            // A hollow bullet is only filled with the background colour when that
                            // colour is not opaque black (-16777216 is 0xFF000000).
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

                    // With a 4 pixel image the item text is offset by 10 - 4 = 6 pixels from the
                    // bullet's left edge.
                    indent -= bulletImage.getWidth();

                    UiComponent bulletItem = new ImageItem(bulletImage, bulletSize, bulletSize, font, "");
                    bulletItem.setFlags(33);
                    render(bulletItem);
                    renderer.addItem(this, bulletItem);
                }

                renderer.lineBox.addChild(super.lineBox);
                // indent is what remains of bulletSize after the label or bullet, so label plus offset
                // always spans bulletSize.
                super.lineBox.positionX = (renderer.getDirtyFlag() + indent);
                super.lineBox.positionY = (renderer.scrollPosition - renderer.scrollDelta);
                super.width = (renderer.getWidth() - renderer.getDirtyFlag() - indent);
            } else if ("dt".equals(tagName)) {
                renderer.lineBox.addChild(super.lineBox);
                super.lineBox.positionX = renderer.getDirtyFlag();
                super.lineBox.positionY = (renderer.scrollPosition - renderer.scrollDelta);
                super.width = (renderer.getWidth() - renderer.getDirtyFlag());
            } else if ("dd".equals(tagName)) {
                renderer.scroll(renderer.font.getHeight(), false);
                renderer.lineBox.addChild(super.lineBox);
                // Definition descriptions are indented by one bullet width and start on a new
                // line, while "dt" terms stay flush left.
                super.lineBox.positionX = (renderer.getDirtyFlag() + bulletSize);
                super.lineBox.positionY = (renderer.scrollPosition - renderer.scrollDelta);
                super.width = (renderer.getWidth() - renderer.getDirtyFlag() - bulletSize);
            }

        } else {
            // Any other tag outside a list is ignored and not attached.
            return;
        }

        render(super.lineBox);
    }
}
