package unnamed;

/**
 * Receives the text picked from a list (a template or an item), or null when the pick is cancelled.
 */
public interface CommandTarget {
	/**
	 * Implementations must handle a null text, which means the pick was cancelled.
	 */
	void onTextPicked(String text);
}
