package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What the display needs to show a received file or voice mail notice (screens 11/12 and 14/15):
 * who sent it, its text, the label of its list entry and, for the entry, its id and the sender's
 * jid. Built from the history entry of list 6 (files) or 7 (voice mail).
 */
public final class MediaNotice {
	public final String sender;
	public final boolean outgoing;
	public final Image preview;
	public final String text;
	public final String label;
	/** The id of the history entry this notice came from. */
	public int entryId;
	/**
	 * Set by forScreen; null from the constructor.
	 */
	public String jid;

	public MediaNotice(final String sender, final boolean outgoing, final Image preview, final String text, final String label) {
		this.sender = sender;
		this.outgoing = outgoing;
		this.preview = preview;
		this.text = text;
		this.label = label;
	}

	/** The notice for a received history entry. */
	public static MediaNotice forScreen(final HistoryEntry entry) {
		// A notice from a received entry is never outgoing and has no preview; its label comes
		// from AppState.getLastText for the entry's list type and sender jid.
		final MediaNotice notice = new MediaNotice(entry.sender, false, null, entry.title, AppState.getLastText(entry.type, entry.from));
		notice.entryId = entry.id;
		notice.jid = entry.from;
		return notice;
	}
}
