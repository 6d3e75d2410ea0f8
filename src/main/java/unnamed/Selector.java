package unnamed;

/**
 * ImageGrid under the name the chat screens use for it: the emoticon grid of the chat screen and
 * the base of the contact list (every member is ImageGrid's).
 */
public class Selector extends ImageGrid {
	/**
	 * Both constructors only forward to ImageGrid's matching constructor; all behaviour is
	 * ImageGrid's.
	 */
	public Selector(final BaseScreen screen) {
		super(screen);
	}

	public Selector(final int x, final int anchor, final int paddingTop, final int paddingBottom, final int paddingLeft, final int paddingRight, final BaseScreen screen) {
		super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
	}
}
