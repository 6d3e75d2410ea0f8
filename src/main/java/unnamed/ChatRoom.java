package unnamed;

/**
 * A chat room: an entry of the room list or search results, and, once joined, an open
 * conversation in the chat screen and a row of the contact list's rooms section.
 */
public final class ChatRoom {
	/** The room name, the local part of its jid. */
	public String name;
	/** The room's local part too; the chat screen appends "@conference." and the domain. */
	public String jid;
	public boolean joined;
	public boolean locked;
	public String password;
	/**
	 * Both counts start at 0 until set.
	 */
	public int userCount;
	public int maxUsers;
	/** Our affiliation in the room: "owner", "admin", "member" or "none". */
	public String affiliation = "none";
	/** Our role in the room: "moderator", "participant" or "visitor". */
	public String role = "participant";
	/** Cleared when the room is being left. */
	public boolean active = true;
	/** Set while the room has messages not seen yet. */
	public boolean unread;
	/** The cached title and subtitle of the room's contact-list row; null until first built. */
	public RosterRow row;

	public ChatRoom() {
	}

	/**
	 * The value is stored as given, null included.
	 */
	public final void setPassword(final String password) {
		this.password = password;
	}
}
