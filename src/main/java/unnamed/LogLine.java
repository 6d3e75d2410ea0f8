package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One line of a conversation in ChatLog: a header (marked sender name and time, isOwn for the
 * user's own messages), a notice, or a body line kept either as plain text or, when it holds links
 * or emoticons, as LineSegments (text null). A sent message's header carries the delivery icon
 * segment, whose state DeliveryTracker sets.
 */
public final class LogLine implements DeliveryMark {
	public String text;
	public Vector segments;
	/** 2 when parse found links or emoticons, so the line must be laid out from its segments. */
	public int type;
	public boolean isOwn;
	/**
	 * The delivery state; 0 until setState is called.
	 */
	private byte state;

	public LogLine(final String text, final boolean isOwn) {
		this.text = text;
		this.isOwn = isOwn;
	}

	/** A wrapped body line; the last flag is not kept. */
	public LogLine(final String text, final boolean isOwn, final boolean unused) {
		this(text, isOwn);
	}

	/** A line laid out from segments. */
	public LogLine(final Vector segments) {
		this.segments = segments;
		this.type = 2;
	}

	public final void addSegment(final Object segment) {
		if (this.segments == null) {
			// Created on first use with room for two segments.
			this.segments = new Vector(2);
		}
		this.segments.addElement(segment);
	}

	/** The text of segment index (an emoticon's code, a link's address). */
	public final String getSegmentText(final int index) {
		// Every segment must be a LineSegment: addSegment accepts any Object, but this cast fails
		// on others.
		return ((LineSegment)this.segments.elementAt(index)).text;
	}

	public final byte getState() {
		return this.state;
	}

	/** The header's delivery icon segment shows the new state. */
	public final void setState(final byte state) {
		this.state = state;
		if (this.segments != null) {
			for (int i = 0; i < this.segments.size(); i++) {
				final LineSegment segment = (LineSegment)this.segments.elementAt(i);
				if (segment.kind == 4) {
					// Every kind 4 segment gets the new icon; a line without segments only keeps
					// the state.
					segment.iconId = getDeliveryIcon(state);
				}
			}
		}
		AppCanvas.requestRepaint();
	}

	/**
	 * Splits a message body at the emoticon codes (AppState.emoticonCodes) into plain text (kind 1)
	 * and emoticon (kind 2, iconId = the code's index) segments: type 2. Without emoticons the line
	 * stays plain text. Links are not marked: their markers are hidden in ChatLog (findLinks), so
	 * itemIndex, the conversation the links would be kept for, is not used.
	 */
	public static LogLine parse(final String text, final int itemIndex) {
		final String[] codes = AppState.emoticonCodes;
		Vector segments = null;
		int start = 0;
		int pos = 0;
		// With no emoticon codes loaded the loop is skipped and the line stays plain text.
		while (codes != null && pos < text.length()) {
			int found = -1;
			// The first matching code in array order wins, so a code that begins a longer one must
			// come after it for the longer one to match.
			for (int c = 0; c < codes.length; c++) {
				// Empty codes are skipped: one would match at every position, and pos would never
				// advance.
				if (codes[c] != null && codes[c].length() > 0 && text.startsWith(codes[c], pos)) {
					found = c;
					break;
				}
			}
			if (found == -1) {
				pos++;
				continue;
			}
			if (segments == null) {
				segments = new Vector();
			}
			// Text before the code becomes its own segment; two codes in a row give no empty text
			// segment between them.
			if (pos > start) {
				segments.addElement(new LineSegment(1, text.substring(start, pos), -1, 0));
			}
			// Example: codes {":)"} and "hi :) x" give "hi ", ":)" with iconId 0, then " x".
			segments.addElement(new LineSegment(2, codes[found], found, 0));
			pos += codes[found].length();
			start = pos;
		}
		if (segments == null) {
			return new LogLine(text, false);
		}
		if (start < text.length()) {
			segments.addElement(new LineSegment(1, text.substring(start), -1, 0));
		}
		return new LogLine(segments);
	}

	/** Wraps this line's segments to lines no wider than width (links use linkFont), breaking text at spaces where it can. */
	public final LogLine[] wrap(final Font font, final Font linkFont, final int width) {
		final Vector lines = new Vector();
		Vector line = new Vector();
		int x = 0;
		for (int i = 0; this.segments != null && i < this.segments.size(); i++) {
			final LineSegment segment = (LineSegment)this.segments.elementAt(i);
			// Emoticons, delivery icons and segments without text are placed whole; with no image
			// the emoticon width is used.
			if (segment.kind == 2 || segment.kind == 4 || segment.text == null) {
				final Image image = getImage(segment);
				final int w = image != null ? image.getWidth() : getIconWidth();
				// An image that does not fit starts a new line unless the line is empty, so an
				// image wider than width gets a line of its own.
				if (x + w > width && line.size() > 0) {
					lines.addElement(new LogLine(line));
					line = new Vector();
					x = 0;
				}
				line.addElement(segment);
				x += w;
				continue;
			}
			final Font f = segment.kind == 3 ? linkFont : font;
			String rest = segment.text;
			while (rest.length() > 0) {
				int fit = 0;
				int lastSpace = -1;
				// Grows fit one character at a time while the prefix still fits after x, noting
				// the last space.
				while (fit < rest.length() && x + f.substringWidth(rest, 0, fit + 1) <= width) {
					if (rest.charAt(fit) == ' ') {
						lastSpace = fit;
					}
					fit++;
				}
				if (fit < rest.length()) {
					// Breaks after the last space, which stays at the end of this line; a space at
					// index 0 is not used as a break.
					if (lastSpace > 0) {
						fit = lastSpace + 1;
					} else if (fit == 0 && line.size() > 0) {
						// nothing fits after the segments already on this line: start a new one
						lines.addElement(new LogLine(line));
						line = new Vector();
						x = 0;
						continue;
					} else if (fit == 0) {
						// One character wider than the whole line is placed anyway, so the loop
						// always advances.
						fit = 1;
					}
				}
				final LineSegment piece = new LineSegment(segment.kind, rest.substring(0, fit), segment.iconId, 0);
				// Every piece of a wrapped link keeps the same link index.
				piece.linkIndex = segment.linkIndex;
				line.addElement(piece);
				x += f.stringWidth(piece.text);
				rest = rest.substring(fit);
				// Text left over means this line is full.
				if (rest.length() > 0) {
					lines.addElement(new LogLine(line));
					line = new Vector();
					x = 0;
				}
			}
		}
		// Always at least one line; a line with no segments gives one empty line.
		if (line.size() > 0 || lines.size() == 0) {
			lines.addElement(new LogLine(line));
		}
		final LogLine[] result = new LogLine[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The image of an emoticon (kind 2) or delivery icon (kind 4) segment, or null. */
	public static Image getImage(final LineSegment segment) {
		if (segment.kind == 4) {
			// Each delivery image loads once and is kept; iconId must be 0 to 4 for this five-slot
			// array.
			if (deliveryImages[segment.iconId] == null) {
				deliveryImages[segment.iconId] = ImageLoader.loadImage("delivery" + segment.iconId);
			}
			return deliveryImages[segment.iconId];
		}
		if (segment.kind != 2) {
			return null;
		}
		final Image[] images = AppState.getEmoticonImages();
		// An index outside the loaded emoticons gives null rather than an exception.
		if (images == null || segment.iconId < 0 || segment.iconId >= images.length) {
			return null;
		}
		return images[segment.iconId];
	}

	/** The icon id of the delivery icon for a state (see DeliveryMark): the state itself, image "delivery" + state. */
	public static int getDeliveryIcon(final int state) {
		return state;
	}

	private static final Image[] deliveryImages = new Image[5];

	/** Emoticon height, 0 while no emoticons are loaded. */
	public static int getIconHeight() {
		final Image[] images = AppState.getEmoticonImages();
		// Only the first emoticon is measured.
		return images != null && images.length > 0 && images[0] != null ? images[0].getHeight() : 0;
	}

	/** Emoticon width, 0 while no emoticons are loaded. */
	public static int getIconWidth() {
		final Image[] images = AppState.getEmoticonImages();
		return images != null && images.length > 0 && images[0] != null ? images[0].getWidth() : 0;
	}
}
