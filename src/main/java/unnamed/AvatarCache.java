package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The contacts' avatar images by bare jid, and the one fetch that may be running: the contact list
 * asks for the selected contact's avatar and cancels the previous request first.
 */
public final class AvatarCache {
	/**
	 * Created on the first getInstance call, so the whole app shares one cache; clear() empties it
	 * when another account signs in.
	 */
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
		// Keys are bare, lower-cased jids, so a full jid with a resource finds the same entry as
		// its bare form.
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

	/** Requests the avatar of a jid from the server (its vCard, XEP-0054); the answer fills the cache. */
	public final void fetch(final String jid) {
		this.pending = Contact2.toBareJid(jid);
		final IqStanza iq = AppCanvas.buildQuery("get", "avatar", "vCard", "vcard-temp");
		iq.setAttribute("to", this.pending);
		AppCanvas.storeStanza(iq);
	}

	/** The answer to a fetch (id "avatar"): the photo of its vCard goes into the cache; false for any other reply. */
	public final boolean onReply(final IqStanza iq) {
		if (!"avatar".equals(iq.getAttribute("id"))) {
			return false;
		}
		final String jid = Contact2.toBareJid(iq.getAttribute("from"));
		// Only the answer for the jid still pending ends the fetch. A late answer to a cancelled
		// or replaced fetch still fills the cache but leaves the newer fetch running.
		if (jid.equals(this.pending)) {
			this.pending = null;
		}
		final XmlElement card = iq.getChild("vCard");
		final XmlElement photo = card == null ? null : card.getChild("PHOTO");
		final XmlElement data = photo == null ? null : photo.getChild("BINVAL");
		if (data != null && data.getText() != null) {
			final byte[] bytes = decode(data.getText());
			this.avatars.put(jid, Image.createImage(bytes, 0, bytes.length));
			AppCanvas.requestRepaint();
		}
		return true;
	}

	/** The bytes of Base64 text (RFC 4648); other characters (line breaks) are skipped. */
	private static byte[] decode(final String text) {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// A quarter less than the text length is the decoded size of unbroken Base64 text.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			// Characters outside the alphabet, '=' padding included, give -1 and are skipped.
			final int value = alphabet.indexOf(text.charAt(i));
			if (value != -1) {
				// bits is never reset. Older high bits shift out of the int harmlessly, because
				// only the lowest count+8 bits, at most 13, are ever read.
				bits = (bits << 6) | value;
				count += 6;
				// Four characters add 24 bits and write three bytes. Fewer than 8 bits left over
				// at the end are dropped.
				if (count >= 8) {
					count -= 8;
					out.write((bits >> count) & 0xff);
				}
			}
		}
		return out.toByteArray();
	}
}
