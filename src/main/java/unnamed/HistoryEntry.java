package unnamed;

import java.util.Vector;

/**
 * One row of the history / inbox lists (list types 1 inbox, 2 sent, 5 sent contact requests,
 * 6 files, 7 voice mail). The store (AppState) sets type, title and a missing timestamp when it
 * records the entry.
 */
public final class HistoryEntry {
	/** Number of the entry within its list; the store's key together with type. */
	public int id;
	/** List type the entry belongs to. */
	public int type;
	/** Jid of the contact the entry is about. */
	public String from;
	/** Display name of that contact. */
	public String sender;
	/** Text of the row (the message text, or the request's jid for type 5). */
	public String title = "";
	/**
	 * Filled in by the store when the entry is recorded without one.
	 */
	public String timestamp;
	public boolean read;
	/** Network of the contact and its user name on that network, both taken from the jid. */
	public String serviceName;
	public String userName;

	public HistoryEntry(int id, String from, String sender, String timestamp, boolean read) {
		this.id = id;
		this.from = from;
		this.sender = sender;
		this.timestamp = timestamp;
		this.read = read;
		// A jid with no known network falls back to its domain as the service name.
		final String network = Contact2.getNetworkFromJid(from);
		this.serviceName = network != null ? network : Contact2.extractDomain(from);
		this.userName = Contact2.getNameFromJid(from);
	}

	/**
	 * A copy of a stored list (a Vector of HistoryEntry, or null), so that the screen can remove
	 * its rows without touching the store's Vector.
	 */
	public static Vector loadList(Vector stored) {
		if (stored == null) {
			return null;
		}
		// A new Vector holding the same entry objects: removing a row leaves the stored list
		// whole, but changing an entry changes the store's entry too.
		Vector list = new Vector();
		for (int i = 0; i < stored.size(); i++) {
			list.addElement(stored.elementAt(i));
		}
		return list;
	}

	/**
	 * Wraps the jids of the sent contact requests (AppState.getSentRequests) as type 5 rows, index for
	 * index, so that row i and jid i stay the same request.
	 */
	public static Vector wrapList(Vector jids) {
		// jids must not be null; unlike loadList there is no null case.
		Vector list = new Vector();
		for (int i = 0; i < jids.size(); i++) {
			String jid = (String) jids.elementAt(i);
			// The id is the index in jids, so row i and jid i stay paired.
			HistoryEntry entry = new HistoryEntry(i, jid, jid, "", true);
			entry.type = 5;
			entry.title = jid;
			list.addElement(entry);
		}
		return list;
	}
}
