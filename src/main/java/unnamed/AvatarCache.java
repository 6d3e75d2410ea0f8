package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The contacts' avatar images by bare jid, and the one fetch that may be running: the contact list
 * asks for the selected contact's avatar and cancels the previous request first.
 */
public final class AvatarCache {
	private static AvatarCache instance;
	private final Hashtable avatars = new Hashtable();
	/** The jid whose avatar is being fetched, null when none. */
	private String pending;

	public static AvatarCache getInstance() {
		if (instance == null) {
			instance = new AvatarCache();
		}
		return instance;
	}

	/** The cached avatar of a jid, or null when it has none (yet). */
	public final Image getAvatar(final String jid) {
		return jid == null ? null : (Image)this.avatars.get(Contact2.toBareJid(jid));
	}

	public final boolean isFetching() {
		return this.pending != null;
	}

	public final void cancelFetch() {
		this.pending = null;
	}

	/** Forgets every avatar (another account signs in). */
	public final void clear() {
		this.avatars.clear();
		this.pending = null;
	}

	/** Requests the avatar of a jid from the server; the answer fills the cache. */
	public final void fetch(final String jid) {
		throw new RuntimeException("unwritten");
	}
}
