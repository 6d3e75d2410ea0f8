package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A row of the contact list. ChatListCanvas keeps one per row as its tap rectangle (with the row
 * type and, for chat rows, the close icon's own rectangle), and each contact caches one with the
 * texts of its row, built by ChatListCanvas.refreshRow. In that cache the rectangle fields are
 * reused: height holds the title width, x the title position and width the subtitle position; y
 * and nameWidth hold the width left for name and status.
 */
public final class RosterRow extends ItemBounds {
	/** The row type of ChatListCanvas.getItemType (-1 none, 1 section header, 2 chat, 8 contact...). */
	public int type;
	/** Rows of type -1 and 1 are recorded but cannot be selected. */
	public boolean selectable = true;
	/** For a chat row, the tap area of its close icon. */
	public RosterRow closeArea;
	/**
	 * This is a short, so a width above 32767 would wrap negative.
	 */
	public short nameWidth;
	/**
	 * The texts start as "", so getName and getStatus return non-null strings unless a field is
	 * set to null.
	 */
	public String nameText = "";
	public String altNameText = "";
	public String statusText = "";
	/** The whole status line, which scrolls while the row is selected; "" when it is hidden. */
	public String fullStatusText = "";
	public String title = "";
	public String subtitle = "";
	public Image icon;

	/** The name, cut to the width of the row (selected) or of the name column. */
	public final String getName(final boolean selected) {
		return selected ? this.nameText : this.altNameText;
	}

	/** The whole status line for a selected row (it scrolls), the cut one otherwise. */
	public final String getStatus(final boolean selected) {
		return selected ? this.fullStatusText : this.statusText;
	}
}
