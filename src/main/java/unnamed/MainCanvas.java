package unnamed;

/**
 * The canvas under the name the contact list calls it by, and the class of the one instance
 * (AppCanvas.getInstance()); every member is AppCanvas's.
 */
public final class MainCanvas extends AppController {
	/**
	 * Package-private, so only code in this package creates the canvas.
	 */
	MainCanvas() {
	}
}
