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
        int i = ((AdSplashElement) this).scrollPosition;
        if (((AdSplashElement) this).renderer != null) {
            ((AdSplashElement) ((AdSplashElement) this).renderer).scrollBy(i - ((AdSplashElement) ((AdSplashElement) this).renderer).scrollDelta);
            ((AdSplashElement) ((AdSplashElement) this).renderer).dirtyFlag += super.width;
        }

        super.lineBox.setPreferredSize(super.width, i);
    }

    public final void onRequest(String tagName, Browser browserContext, DocumentHandler handler, Hashtable attributes) {
        // Tag names are compared lower-case, so "UL" and "ul" behave the same.
        tagName = tagName.toLowerCase();
        ((AdSplashElement) this).responseText = tagName;
        AdSplashElement current = browserContext.getCurrentElement();
        if (current != null) {
            ((AdSplashElement) this).copyStyleFrom(current);
            if ((current instanceof HtmlBlock)) {
                ((AdSplashElement) this).renderer = ((HtmlBlock) current);
            } else {
                ((AdSplashElement) this).renderer = ((AdSplashElement) current).renderer;
            }

        }

        ((AdSplashElement) this).applyAttributes(attributes);
        // List containers indent by one bullet width only when nested inside another ListElement;
        // a top-level list starts at the parent's left edge.
        if (("ul".equals(tagName)) || ("ol".equals(tagName)) || ("dl".equals(tagName))) {
            if (((AdSplashElement) this).renderer != null) {
                int j = 0;
                if ((((AdSplashElement) this).renderer instanceof ListElement)) {
                    j = bulletSize;
                    // Each nesting level flips between filled and hollow bullets, so alternate
                    // levels are visually distinct.
                    filledBullet = (!((ListElement) ((AdSplashElement) this).renderer).filledBullet);
                }

                ((AdSplashElement) this).renderer.lineBox.addChild(super.lineBox);
                ((AdSplashElement) ((AdSplashElement) this).renderer).scroll(((AdSplashElement) ((AdSplashElement) this).renderer).font.getHeight(), false);
                super.lineBox.positionX = (((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() + j);
                super.lineBox.positionY = (((AdSplashElement) ((AdSplashElement) this).renderer).scrollPosition - ((AdSplashElement) ((AdSplashElement) this).renderer).scrollDelta);
                super.width = (((AdSplashElement) this).renderer.getWidth() - ((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() - j);
            }
        } else if ((((AdSplashElement) this).renderer != null) && ((((AdSplashElement) this).renderer instanceof ListElement))) {
            ((ListElement) ((AdSplashElement) this).renderer).itemCounter += 1;
            // The counter lives on the enclosing list and is bumped before copying, so the first
            // item gets 1, the second 2, and so on.
            itemCounter = ((ListElement) ((AdSplashElement) this).renderer).itemCounter;
            ((AdSplashElement) ((AdSplashElement) this).renderer).scroll(((AdSplashElement) this).font.getHeight(), false);
            if ("li".equals(tagName)) {
                filledBullet = ((ListElement) ((AdSplashElement) this).renderer).filledBullet;
                int k = bulletSize;
                // Ordered lists draw a text label such as "3." instead of an image bullet.
                if ("ol".equals(((AdSplashElement) ((AdSplashElement) this).renderer).getResponseText())) {
                    String label = itemCounter + ".";
                    // The label width is subtracted so text starts just after the label, keeping
                    // the item inside the bullet column of bulletSize pixels.
                    k -= ((AdSplashElement) this).font.stringWidth(label);
                    ((AdSplashElement) this).renderer.onElement(this, label, handler);
                } else {
                    // The bullet image is built once per element and reused; with bulletSize 10 it
                    // is a 4x4 square.
                    if (bulletImage == null) {
                        bulletImage = Image.createImage(bulletSize - 6, bulletSize - 6);
                        Graphics graphics = bulletImage.getGraphics();
                        graphics.setColor(((AdSplashElement) this).textColor);
                        if (!filledBullet) {
                            // A hollow bullet is only filled with the background colour when that
                            // colour is not opaque black (-16777216 is 0xFF000000).
                            if (((AdSplashElement) this).backgroundColor != -16777216) {
                                graphics.setColor(((AdSplashElement) this).backgroundColor);
                                graphics.fillRect(0, 0, bulletSize - 6, bulletSize - 6);
                            }
                            graphics.setColor(((AdSplashElement) this).textColor);
                            graphics.drawRect(0, 0, bulletSize - 6, bulletSize - 6);
                        } else {
                            graphics.fillRect(0, 0, bulletSize - 6, bulletSize - 6);
                        }
                    }

                    Image image = bulletImage;


                    // With a 4 pixel image the item text is offset by 10 - 4 = 6 pixels from the
                    // bullet's left edge.
                    k -= ((Image) image).getWidth();

                    UiComponent bulletItem = new ImageItem(image, bulletSize, bulletSize, ((AdSplashElement) this).font, "");
                    bulletItem.setFlags(33);
                    ((AdSplashElement) this).render(bulletItem);
                    ((AdSplashElement) this).renderer.addItem(this, bulletItem);
                }

                ((AdSplashElement) this).renderer.lineBox.addChild(super.lineBox);
                // k is what remains of bulletSize after the label or bullet, so label plus offset
                // always spans bulletSize.
                super.lineBox.positionX = (((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() + k);
                super.lineBox.positionY = (((AdSplashElement) ((AdSplashElement) this).renderer).scrollPosition - ((AdSplashElement) ((AdSplashElement) this).renderer).scrollDelta);
                super.width = (((AdSplashElement) this).renderer.getWidth() - ((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() - k);
            } else if ("dt".equals(tagName)) {
                ((AdSplashElement) this).renderer.lineBox.addChild(super.lineBox);
                super.lineBox.positionX = ((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag();
                super.lineBox.positionY = (((AdSplashElement) ((AdSplashElement) this).renderer).scrollPosition - ((AdSplashElement) ((AdSplashElement) this).renderer).scrollDelta);
                super.width = (((AdSplashElement) this).renderer.getWidth() - ((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag());
            } else if ("dd".equals(tagName)) {
                ((AdSplashElement) ((AdSplashElement) this).renderer).scroll(((AdSplashElement) ((AdSplashElement) this).renderer).font.getHeight(), false);
                ((AdSplashElement) this).renderer.lineBox.addChild(super.lineBox);
                // Definition descriptions are indented by one bullet width and start on a new
                // line, while "dt" terms stay flush left.
                super.lineBox.positionX = (((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() + bulletSize);
                super.lineBox.positionY = (((AdSplashElement) ((AdSplashElement) this).renderer).scrollPosition - ((AdSplashElement) ((AdSplashElement) this).renderer).scrollDelta);
                super.width = (((AdSplashElement) this).renderer.getWidth() - ((AdSplashElement) ((AdSplashElement) this).renderer).getDirtyFlag() - bulletSize);
            }

        } else {
            // Any other tag outside a list is ignored and not attached.
            return;
        }

        ((AdSplashElement) this).render(super.lineBox);
    }
}
