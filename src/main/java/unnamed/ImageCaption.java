/*
 * Draws an image, optionally followed on its right by a one-line caption, as an item in a stacked
 * layout. The plain constructor sizes the item to the image height; the captioned one also chooses
 * a font, caches its baseline and grows the height when the caption font is taller. When the item
 * is horizontally centred on the canvas, paint shifts it left by half the scrollbar width so it
 * stays centred in the area left beside the scrollbar.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCaption extends ImageGrid {

	private Image icon;
	private String caption;
	private Font captionFont;
	private int captionBaseline;

	public final int getLayoutHeight() {
		// The layout height adds the top and bottom padding to the content height.
		return this.height + this.paddingTop + this.paddingBottom;
	}

	public final boolean isVisible() {
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		return false;
	}

	public final boolean onPointerReleased(int x, int y) {
		return false;
	}

	public final boolean onKeyReleased(int x, int y) {
		return false;
	}

	public final boolean onPointerPressed(int x, int y) {
		return false;
	}

	public ImageCaption(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Image image) {
		super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
		icon = image;
		this.height = icon.getHeight();
	}

	public ImageCaption(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Image image, String caption, Font font) {
		// The captioned form hands fixed layout values to the plain constructor rather than its
		// own x, anchor and padding arguments.
		this(2, 20, 4, 0, 0, 0, screen, image);
		this.caption = caption;
		if (font != null) {

			captionFont = font;
		} else {

			captionFont = FontUtil.getDefaultFont();
		}
		// The baseline is cached once so paint can place the caption on it without measuring
		// again.
		captionBaseline = FontUtil.getBaselineForFont(captionFont);

		// The height grows to the caption font only when there is a caption to draw.
		if(caption != null && captionFont.getHeight() > this.height) {

			this.height = captionFont.getHeight();
		}
	}

	public final void paint(GraphicsPainter g) {

		int xOffset = 0;
		// These anchors are HCENTER combined with TOP, BASELINE, BOTTOM or VCENTER, so only
		// horizontally centred items get the offset.
		if ((anchor == 17
				|| anchor == 65
				|| anchor == 33
				|| anchor == 3)
				&& canvas != null) {
			if (this.left == AppCanvas.getCanvasWidth() / 2) {
				int scrollbarSpace = BaseScreen.getScrollbarSpace();
				// An odd scrollbar width is rounded up so the half is whole; e.g. 7 becomes 8 and
				// the item moves 4 pixels left.
				if (scrollbarSpace % 2 != 0) {

					scrollbarSpace++;
				}
				xOffset = scrollbarSpace / 2;
			}
		}

		// Draw the icon
		if(icon != null) {

			g.drawImage(icon, this.left - xOffset, top + this.paddingTop, anchor);

			if (caption != null) {

				g.setColor(0);
				g.setFont(captionFont);
				// The caption starts 4 pixels past the image width from left, shifted by the same
				// offset as the image.
				int captionX = this.left + icon.getWidth() + 4 - xOffset;
				// The caption baseline sits one pixel below the font's baseline measured from the
				// padded top.
				g.drawString(AppCanvas.truncate(captionFont, width - captionX, caption), captionX, top + this.paddingTop + captionBaseline + 1, Graphics.BASELINE | Graphics.LEFT);
			}
		}
	}
}
