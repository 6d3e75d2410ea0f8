package unnamed;

/** Stanza listener: the one slot is ServerConnectionController.setListener(Listener). */
public interface Listener {
	void onIq(IqStanza iq, int type);

	void onStanza(XmlElement stanza);
}
