/*
 * Draws a list row with an icon on the left and a title above a subtitle to its right, each cut to
 * the width left after the icon. The constructor fixes the row height from the icon and both font
 * heights, and paint uses that height to centre the icon and to fill a highlight when the row is
 * enabled. Every pointer and key handler returns false, so the row consumes no input.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextRow extends ImageGrid {

	private short padding;
	private Image icon;
	private String title;
	private String subtitle;
	private Font subtitleFont;
	private Font titleFont;

	public final boolean onPointerPressed(int x, int y) {
		return false;
	}

	public final boolean onPointerReleased(int x, int y) {
		return false;
	}

	public final boolean onKeyReleased(int x, int y) {
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		return false;
	}

	public final boolean isVisible() {
		return true;
	}

	public final int getLayoutHeight() {
		return height;
	}

	public final void paint(GraphicsPainter g) {

		if (isEnabled()) {

			// When enabled, the whole row is filled with the highlight colour first so the icon
			// and text are drawn over it.
			g.setColor(6724044);
			g.fillRect(0, top, width, height);
		}

		int x = padding;
		int y = top + padding;
		// The icon is centred vertically on the row, while the title starts one padding below the
		// top.
		g.drawImage(icon, x, top + height / 2, Graphics.VCENTER | Graphics.LEFT);

		x += icon.getWidth() + padding;
		g.setColor(0);
		g.setFont(titleFont);
		// The truncation width is what remains right of the icon; e.g. a 240-wide row, 16-wide
		// icon and padding 5 gives x = 5 + 16 + 5 = 26 and a width of 214.
		g.drawString(AppCanvas.truncate(titleFont, width - x, title), x, y, Graphics.TOP | Graphics.LEFT);
		y += titleFont.getHeight();
		g.setColor(6710886);
		g.setFont(subtitleFont);
		g.drawString(AppCanvas.truncate(subtitleFont, width - x, subtitle), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public IconTextRow(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Image image, String title, String subtitle, Font titleFont, Font subtitleFont, short spacing) {
		super(0, 20, 0, 0, 0, 0, screen);
		padding = 5;
		this.title = title;
		this.subtitle = subtitle;
		this.subtitleFont = subtitleFont;
		this.titleFont = titleFont;
		icon = image;
		// The spacing argument replaces the default of 5 set above, so it is the padding used for
		// the height below.
		padding = spacing;
		// Height is the taller of the icon and the two stacked text lines, each with padding above
		// and below; e.g. icon 32, fonts 14 and 12, padding 5 gives max(42, 36) = 42.
		this.height = Math.max(icon.getHeight() + (padding << 1), titleFont.getHeight() + subtitleFont.getHeight() + (padding << 1));
	}
}
