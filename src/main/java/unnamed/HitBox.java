package unnamed;

import java.util.Vector;

/**
 * A link in a chat line: where it sits in the text (start, end), where it was last drawn (the
 * rectangle of its first part, in content coordinates) and, when it wraps, the rectangles of the
 * other parts. A tap inside any of them selects the link.
 */
public class HitBox extends ItemBounds {
	/** Index of the link's first character in the text it was found in. */
	public int start;
	/** Index just past the link's last character. */
	public int end;
	public byte kind;
	/** The link text; toString returns it. */
	public String text = "";
	/** How many wrapped lines the link spans. */
	public int lineCount;
	/** Extra touch areas of the wrapped parts, each an int[] {x, y, width, height}; may be null. */
	public Vector areas;
	/** Set once the line holding the link has scrolled out of the kept history. */
	public boolean removed;

	public HitBox(final int start, final int end, final byte kind) {
		this.start = start;
		this.end = end;
		this.kind = kind;
	}

	/**
	 * Each value is cast to short, so a coordinate outside -32768..32767 wraps around.
	 */
	public final void setBounds(final int x, final int y, final int width, final int height) {
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)width;
		this.height = (short)height;
	}

	/**
	 * The link text, so a HitBox can be shown or compared as its text.
	 */
	public String toString() {
		return this.text;
	}
}
