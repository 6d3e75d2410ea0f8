package unnamed;

/**
 * Stanza listener that AccountSetupForm installs for one phone-number request: the read
 * (sendPhoneRequest "get"), the clear (sendPhoneRequest "set" with an empty number) and the save
 * (sendProfile of the country code and number). The form fills the fields before sending.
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
	 * Expected: on a result, store the number and country (read: the ones in the reply; save:
	 * number and nameValue; clear: none) in AppState.getSettings() and show the phone form or the
	 * settings list on owner; on an error, show the error on owner. The reply's layout is set by
	 * AppCanvas.sendPhoneRequest/sendProfile, which are not written yet.
	 */
	public final void onIq(IqStanza iq, int type) {
		throw new RuntimeException("unwritten");
	}

	/** Only the IQ reply matters to a phone request; other stanzas are not for it. */
	public final void onStanza(XmlElement stanza) {
	}
}
