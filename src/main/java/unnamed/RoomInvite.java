package unnamed;

/**
 * An invitation to a chat room, kept until the user answers it from the contact list.
 */
public final class RoomInvite {
	/** The inviter's name, the local part of the inviter's jid. */
	public final String inviterName;
	/**
	 * roomJid and inviterJid stay null until they are set after construction.
	 */
	public String roomJid;
	public String inviterJid;

	public RoomInvite(final String inviterName) {
		this.inviterName = inviterName;
	}
}
