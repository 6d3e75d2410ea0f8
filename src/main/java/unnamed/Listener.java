package unnamed;

/** Stanza listener: the one slot is ServerConnectionController.setStanzaListener. */
public interface Listener {
	void onIq(IqStanza iq, int type);

	void onStanza(XmlElement stanza);
}
