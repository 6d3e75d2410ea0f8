/*
 * Draws a labelled bar of equal segments showing an integer value that keys and taps step up or
 * down by one. In segment mode the value counts filled segments from 0 to the segment count; in
 * fill mode, built by the short constructor, a single segment is filled to a width in pixels equal
 * to the value. setValue clamps every change to that range and can repaint at once. The pointer
 * handlers turn taps and horizontal drags into LEFT or RIGHT key events dispatched to the current
 * screen, and onKeyReleased steps the value on those actions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SegmentedBar extends ImageGrid {

	public boolean disabled;
	int barHeight;
	private int innerWidth;
	private Font labelFont;
	private boolean allowZero;
	/**
	 * Set by paint to the edge of the filled part and read by onPointerReleased to decide which
	 * side a tap fell on.
	 */
	private int filledX;
	/**
	 * Pointer x at the last emitted step, the reference point for the drag threshold.
	 */
	private int dragStart;
	private int dragThreshold;
	private int segments;
	private int segmentWidth;
	private int stepSize;
	private boolean vertical;
	public int value;
	private boolean fillMode;
	private String label;
	public boolean notifyOnChange;

	public final int getLeftOffset() {
		return marginLeft;
	}

	public final int getRightOffset() {
		return marginRight;
	}

	public final int getX() {
		return left;
	}

	public final int getLayoutHeight() {
		return this.height + this.paddingTop + this.paddingBottom;
	}

	/**
	 * Each segment takes its width plus a 2-pixel gap, the same advance paint uses.
	 */
	public final int getSegmentsWidth() {
		return this.segments * (segmentWidth + 2);
	}

	public final boolean isVisible() {
		return disabled ? false : true;
	}

	public final void paint(GraphicsPainter g) {

		int labelY = top;
		if (enabled) {

			// The frame sits one pixel outside the bar area and is 4 pixels taller than the
			// content height.
			FontUtil.drawGrayFrame(g, left + marginLeft - 1, labelY + this.paddingTop - 1, width - left - marginLeft - marginRight + 2, this.height + 4);
		}

		if(label != null && label.length() > 0) {

			if (enabled) {

				g.setColor(16777215);
			} else {

				g.setColor(0);
			}
			g.setFont(labelFont);
			g.drawString(label, left + marginLeft, labelY + this.paddingTop, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0);
		// Segments start below the label's font height and a 2-pixel gap.
		labelY += this.paddingTop + labelFont.getHeight() + 2;
		int startX = left + marginLeft;
		int segmentHeight = this.barHeight;
		if (vertical) {

			// In vertical mode the first segment is shortened by one step per later segment and
			// pushed down so all share the bottom edge; e.g. barHeight 20, 4 segments and step 5
			// give heights 5, 10, 15 and 20.
			segmentHeight -= stepSize * (segments - 1);
			labelY = labelY + this.barHeight - segmentHeight;
		}

		filledX = 0;
		int filledWidth = segmentWidth;
		for (int i = 0; i < segments; i++) {

			// In fill mode the filled width is the value itself; in segment mode the first value
			// segments get the fill colour and the rest are white.
			if (fillMode) {

				g.setColor(16737792);
				filledWidth = value;
				// With the single segment of fill mode this leaves filledX at the right end of the
				// filled part.
				filledX += startX + value;
			} else if (i + 1 <= value) {

				g.setColor(16737792);
				// In segment mode filledX ends as the left x of the last filled segment.
				filledX = startX;
			} else {

				g.setColor(16777215);
			}

			if (fillMode) {

				g.setColor(13553358);
				g.fillRect(startX, labelY, segmentWidth, segmentHeight);
				g.setColor(16750848);
				// The fill is inset 2 pixels from the top-left over a grey background that covers
				// the whole segment.
				g.fillRect(startX + 2, labelY + 2, filledWidth - 3, segmentHeight - 3);
			} else {

				g.fillRect(startX, labelY, filledWidth, segmentHeight);
			}

			g.setColor(0);
			g.drawRect(startX, labelY, segmentWidth, segmentHeight);
			startX += segmentWidth + 2;
			if (vertical) {

				segmentHeight += stepSize;
				labelY -= stepSize;
			}
		}
	}

	public final void setValue(int newValue) {

		// Segment mode caps at the segment count, fill mode at the segment width in pixels.
		int max = segments;
		if (fillMode) {

			max = segmentWidth;
		}

		if (newValue > max) {

			this.value = max;
		} else if (newValue < 0) {

			this.value = 0;
		} else if (allowZero || newValue != 0) {

			this.value = newValue;
		}

		// notifyOnChange shows the new value at once by repainting and flushing the display.
		if (notifyOnChange) {

			AppCanvas.requestRepaint();
			AppCanvas.flushDisplay();
		}
	}

	public final boolean onPointerReleased(int x, int y) {

		// A tap right of filledX steps up, and in segment mode it must also be past the segment
		// width; taps left of filledX or below the segment width step down, except that at value 0
		// a tap below the segment width steps up.
		if (x > filledX && (fillMode || x > segmentWidth)) {

			dragStart = x;
			AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.RIGHT);
			return true;
		} else if (x < filledX || x < segmentWidth) {

			dragStart = x;
			if (value != 0 || x >= segmentWidth) {

				AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.LEFT);
				return true;
			} else {

				AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.RIGHT);
				return true;
			}
		} else {
			return false;
		}
	}

	public final boolean onPointerPressed(int x, int y) {

		// Each move of more than dragThreshold pixels from dragStart emits one step and moves
		// dragStart to the pointer, so a long drag yields one step per 10 pixels; the event is
		// never consumed.
		if (x > dragStart + dragThreshold) {

			dragStart = x;
			AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.RIGHT);
		} else if (x < dragStart - dragThreshold) {

			dragStart = x;
			AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.LEFT);
		}
		return false;
	}

	public final boolean onKeyReleased(int keyCode, int gameAction) {

		if (!disabled) {

			// LEFT and RIGHT step the value except when they arrive from the digit keys 4 and 6.
			if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {

				setValue(value - 1);
				return true;
			}

			if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {

				setValue(value + 1);
				return true;
			}
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		return false;
	}

	public SegmentedBar(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Font font, String label, int barSize, int segmentCount, boolean verticalLayout) {
		super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
		allowZero = true;
		filledX = 0;
		dragThreshold = 10;
		disabled = false;
		fillMode = false;
		notifyOnChange = true;
		value = 0;
		if (font != null) {
			labelFont = font;
		} else {
			labelFont = FontUtil.getDefaultFont();
		}
		this.label = label;
		barHeight = barSize;
		segments = segmentCount;
		vertical = verticalLayout;
		innerWidth = width - left - marginLeft - marginRight;
		// Segment width divides the inner width after a 2-pixel gap per segment; e.g. inner width
		// 200 and 4 segments give (200 - 8) / 4 = 48.
		segmentWidth = (innerWidth - 2 * segments) / segments;
		this.height = labelFont.getHeight() + 2 + barHeight;
		if (vertical) {

			// stepSize is set only for vertical bars and stays 0 otherwise.
			stepSize = barHeight / segments;
		}
	}

	public SegmentedBar(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Font font, String label, int barSize) {
		// The short form builds a single-segment horizontal bar with no label and fixed layout
		// values, then switches on fill mode after the full constructor has run.
		this(0, 17, 2, 0, 6, 6, screen, font, null, barSize, 1, false);
		fillMode = true;
	}

	/** The largest value setValue keeps: the segment count, or the bar width in fill mode. */
	public final int getMaximum() {
		return fillMode ? segmentWidth : segments;
	}

	/**
	 * Sets the value to the maximum for the current mode, through the same clamping and repaint as
	 * any change.
	 */
	public final void updateValue() {

		if (fillMode) {

			setValue(segmentWidth);
		} else {

			setValue(segments);
		}
	}

	public final void setX(int newX) {
		this.left = newX;
	}
}
