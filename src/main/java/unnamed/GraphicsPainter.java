/*
 * Wraps an MIDP Graphics and forwards drawing calls, flipping x coordinates around canvasWidth
 * whenever the static mirrored flag equals 1, so the same layout code can draw right-to-left. Text
 * and images are mirrored according to their anchor, boxes by their full width, and lines and
 * triangles point by point. The y coordinates and all other state pass through unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter {

	
	private Graphics graphics;
	
	public final Graphics getGraphics() {
	    return this.graphics;
	}
	
	public final Font getFont() {
	    return this.graphics.getFont();
	}

	/**
	 * Read once from BaseScreen.screenWidth when the class is initialised, so later width changes
	 * are not picked up.
	 */
	private static int canvasWidth = BaseScreen.screenWidth;
    
    /**
     * Only the value 1 turns mirroring on; any other value draws as given.
     */
    public static int mirrored = 0;
	
	// Mirrors an x coordinate horizontally for right-to-left layout, honouring the anchor.
	private static int mirrorX(final int x, final int width, final int anchor) {
		if (mirrored == 1) {
			// Example with canvasWidth 240 and width 50: a left anchor at x 10 maps to 180,
			// spanning 180..230. HCENTER at x 10 maps to 230. A RIGHT anchor at x 100, box
			// 50..100, maps to 190, box 140..190. An anchor with no horizontal bits is treated as
			// left.
			if ((anchor & Graphics.RIGHT) == 0) {
				if ((anchor & Graphics.HCENTER) == 0) {
					return GraphicsPainter.canvasWidth - width - x;
				}
				return GraphicsPainter.canvasWidth - x;
			}
			else {
				return GraphicsPainter.canvasWidth - (x - width);
			}
		}
		else {
			return x;
		}
	}
	
	public GraphicsPainter(final Graphics graphics) {
		this.graphics = graphics;
	}
	
	/**
	 * Replaces the wrapped target; all later calls draw on it.
	 */
	public final void setGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}
	
	public final void setColor(final int color) {
		this.graphics.setColor(color);
	}
	
	public final void setFont(final Font font) {
		this.graphics.setFont(font);
	}
	
	public final void drawImage(final Image image, final int x, final int y, final int anchor) {
		final int mirrorX = mirrorX(x, image.getWidth(), anchor);
		this.graphics.drawImage(image, mirrorX, y, anchor);
	}
	
	public final void drawString(final String text, final int x, final int y, final int anchor) {
		// The width comes from the current font, so the font must be set before drawing for the
		// mirrored position to match the text.
		final int mirrorX = mirrorX(x, this.graphics.getFont().stringWidth(text), anchor);
		this.graphics.drawString(text, mirrorX, y, anchor);
	}
	
	public final void drawLine(int x1, final int y1, int x2, final int y2) {
		// Each endpoint is reflected on its own, since a line has no width to account for.
		if (GraphicsPainter.mirrored == 1) {
			x1 = GraphicsPainter.canvasWidth - x1;
			x2 = GraphicsPainter.canvasWidth - x2;
		}
		this.graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void fillTriangle(int x1, final int y1, int x2, final int y2, int x3, final int y3) {
		if (GraphicsPainter.mirrored == 1) {
			x1 = GraphicsPainter.canvasWidth - x1;
			x2 = GraphicsPainter.canvasWidth - x2;
			x3 = GraphicsPainter.canvasWidth - x3;
		}
		this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	// Always fills a full ellipse; the angle arguments are ignored.
	public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		// Passing LEFT mirrors the shape's whole box, so its left edge lands at canvasWidth -
		// x - width.
		final int mirrorX = mirrorX(x, width, Graphics.LEFT);
		this.graphics.fillArc(mirrorX, y, width, height, 0, 360);
	}
	
	public final void setClip(final int x, final int y, final int width, final int height) {
		final int mirrorX = mirrorX(x, width, Graphics.LEFT);
		this.graphics.setClip(mirrorX, y, width, height);
	}
	
	public final void drawRect(final int x, final int y, final int width, final int height) {
		final int mirrorX = mirrorX(x, width, Graphics.LEFT);
		this.graphics.drawRect(mirrorX, y, width, height);
	}
	
	public final void fillRect(final int x, final int y, final int width, final int height) {
		final int mirrorX = mirrorX(x, width, Graphics.LEFT);
		this.graphics.fillRect(mirrorX, y, width, height);
	}

	// Fills the area with the white screen background, keeping the current colour.
	public final void clearRect(final int x, final int y, final int width, final int height) {
		final int color = this.graphics.getColor();
		this.graphics.setColor(16777215);
		// Goes through fillRect, so the cleared area is mirrored like any other box.
		this.fillRect(x, y, width, height);
		this.graphics.setColor(color);
	}
}
