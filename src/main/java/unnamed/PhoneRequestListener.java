package unnamed;

/**
 * Stanza listener that AccountSetupForm installs for one phone-number request: the read
 * (sendPhoneRequest "get"), the clear (sendPhoneRequest "set" with an empty number) and the save
 * (sendPhoneNumber of the country code and number). The form fills the fields before sending.
 */
public final class PhoneRequestListener implements Listener {
	/** The form that sent the request; the reply is shown on it. */
	public AccountSetupForm owner;
	/** Set for the read and the clear, which run behind a progress dialog of their own. */
	public boolean background;
	/** The country code chosen in the form. */
	public String value;
	/** The number as typed. */
	public String rawNumber;
	/** The trimmed number that is sent. */
	public String number;
	/** The country code that is sent. */
	public String nameValue;

	/**
	 * On a result, stores the number and country the reply carries (as the server now keeps them)
	 * in AppState.getSettings() and shows the phone form (a read) or the saved message; on an
	 * error, shows the error on owner (388 when the number belongs to someone else).
	 */
	public final void onIq(IqStanza iq, int type) {
		// The listener is removed before anything else, so this object handles at most one reply
		// and later stanzas no longer reach it.
		AppState.getConnection().setListener((Listener) null);
		// Only type 3 counts as a result. Any other type shows string 388 when the error code is
		// 409, and 369 otherwise.
		if (type != 3) {
			this.owner.display.showMessage(3, null, AppState.getString((short) (AppCanvas.getErrorCode(iq) == 409 ? 388 : 369)), this.owner);
			return;
		}
		XmlElement country = iq.getChild("query").getChild("country");
		Settings settings = AppState.getSettings();
		// A missing number or country is stored as "", so these three settings are never null
		// after a result.
		settings.phoneNumber = AppCanvas.getField(iq, "number") == null ? "" : AppCanvas.getField(iq, "number");
		settings.countryCode = country == null || country.getText() == null ? "" : country.getText();
		settings.countryName = country == null || country.getAttribute("name") == null ? "" : country.getAttribute("name");
		AppState.saveSettings();
		// A background reply reopens the phone form only while the form state is 7; otherwise the
		// saved message is shown, as for a save.
		if (this.background && AccountSetupForm.getState() == 7) {
			// a read: the phone form with them
			this.owner.display.closeDialog();
			this.owner.display.setScreen(AccountSetupForm.open((short) 2, null));
			return;
		}
		// saved or cleared: the message's OK goes back to the settings list
		this.owner.display.showMessage(78, null, AppState.getString((short) 647), this.owner);
	}

	/** Only the IQ reply matters to a phone request; other stanzas are not for it. */
	public final void onStanza(XmlElement stanza) {
	}
}
