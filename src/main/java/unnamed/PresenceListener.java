package unnamed;

/**
 * Hears contact changes from the app store: a presence that made a contact available (type 2) or
 * unavailable (type 3), and a roster that was replaced as a whole (type 8, contact and presence
 * null). Registered with AppState.registerListener.
 */
public interface PresenceListener {
	/**
	 * For type 8, contact and presence are null; check type before using them.
	 */
	void onPresence(Contact2 contact, ScreenEvent presence, int type);
}
