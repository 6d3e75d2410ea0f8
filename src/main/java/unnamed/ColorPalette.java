package unnamed;

import java.util.Hashtable;

/**
 * The header colours of the senders in ChatLog's conversations: each conversation (by index)
 * gives each sender name a fixed colour pair, a lighter top and a darker bottom for the header
 * gradient.
 */
public final class ColorPalette {
	private static final int[] BASE_COLORS = { 0x336699, 0x339966, 0x996633, 0x663399, 0x993333, 0x336666 };
	private Hashtable colorsByIndex = new Hashtable();

	/** The flags are not kept. */
	public ColorPalette(final boolean a, final boolean b, final boolean c, final boolean d) {
	}

	public final int getColor(final int index, final String name, final boolean top) {
		// The map for a conversation index is created on the first colour asked for it.
		final Integer key = new Integer(index);
		Hashtable byName = (Hashtable)this.colorsByIndex.get(key);
		if (byName == null) {
			byName = new Hashtable();
			this.colorsByIndex.put(key, byName);
		}
		Integer base = (Integer)byName.get(name);
		if (base == null) {
			// Colours follow arrival order. The nth new sender in a conversation gets
			// BASE_COLORS[n % 6], so the seventh repeats the first.
			base = new Integer(BASE_COLORS[byName.size() % BASE_COLORS.length]);
			byName.put(name, base);
		}
		final int color = base.intValue();
		if (!top) {
			return color;
		}
		// the top of the gradient is the colour a third of the way to white
		final int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
		// For 0x336699: 51+68, 102+51 and 153+34 give 0x7799BB.
		return ((r + (255 - r) / 3) << 16) | ((g + (255 - g) / 3) << 8) | (b + (255 - b) / 3);
	}

	/** Forgets the colours of the conversation at index; later conversations move down one. */
	public final void removeColor(final int index) {
		// This keeps indices in step with the conversation list: removing 3 makes 4 into 3, while
		// 0 to 2 stay.
		final Hashtable moved = new Hashtable();
		final java.util.Enumeration keys = this.colorsByIndex.keys();
		while (keys.hasMoreElements()) {
			final Integer key = (Integer)keys.nextElement();
			final int i = key.intValue();
			if (i < index) {
				moved.put(key, this.colorsByIndex.get(key));
			} else if (i > index) {
				moved.put(new Integer(i - 1), this.colorsByIndex.get(key));
			}
		}
		this.colorsByIndex = moved;
	}

	public final void clear() {
		this.colorsByIndex.clear();
	}
}
