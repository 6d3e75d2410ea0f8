package unnamed;

/** Phone book sync state shared with ServerConnectionController. */
public final class PhonebookSync {
	/** Number of coming phone book sync results whose entries are not saved. */
	public static int pendingSkips;

	/**
	 * Sends the kept phone book to the server, one e per entry, its local id being the entry's
	 * hashCode: <iq type='set' id='pb'><pb><e l='local id'><n>name</n><t>number</t>...</e></pb></iq>.
	 * The server answers with a result <pb><e l='local id' g='its id'/></pb>, then with a result
	 * <phonebookroster> naming the entries whose numbers belong to its users; both are read by
	 * ServerConnectionController.
	 */
	public static void send() {
		// Reloaded first, so the stanza lists the device's current entries.
		AppCanvas.reloadPhonebook();
		ContactEntry[] entries = AppCanvas.getPhonebookEntries();
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("id", "pb");
		XmlElement pb = new XmlElement("pb");
		for (int i = 0; i < entries.length; i++) {
			XmlElement e = new XmlElement("e");
			// Entries with equal hashCode values get the same l, so the server's reply cannot tell
			// them apart.
			e.setAttribute("l", String.valueOf(entries[i].hashCode()));
			XmlElement name = new XmlElement("n");
			name.setText(entries[i].getDisplayName());
			e.addChild(name);
			// An entry without numbers is still sent, with only its n child.
			for (int k = 0; k < entries[i].numbers.length; k++) {
				XmlElement number = new XmlElement("t");
				number.setText(entries[i].numbers[k]);
				e.addChild(number);
			}
			pb.addChild(e);
		}
		iq.addChild(pb);
		AppCanvas.storeStanza(iq);
	}
}
