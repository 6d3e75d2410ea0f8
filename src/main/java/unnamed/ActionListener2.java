package unnamed;

/**
 * Receives the result of a dialog shown with the display's showDialog/showPopup: the argument is
 * the id the dialog was shown with.
 */
public interface ActionListener2 {
	/** The dialog's left soft key (confirm, Yes, OK) was chosen. */
	void onScrollHookD(int id);

	/** The dialog was closed without a soft key choice (back key, a tap outside it, or by the app). */
	void onScrollHookE(int id);

	/** The dialog's right soft key (cancel, No) was chosen. */
	void onScrollHookF(int id);
}
