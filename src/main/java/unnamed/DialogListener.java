package unnamed;

/**
 * Receives the result of a dialog shown with the display's showDialog/showPopup: the argument is
 * the id the dialog was shown with.
 */
public interface DialogListener {
	/** The dialog's left soft key (confirm, Yes, OK) was chosen. */
	void onDialogConfirmed(int id);

	/** The dialog was closed without a soft key choice (back key, a tap outside it, or by the app). */
	void onDialogDismissed(int id);

	/** The dialog's right soft key (cancel, No) was chosen. */
	void onDialogCancelled(int id);
}
