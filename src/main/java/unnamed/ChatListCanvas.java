/*
 * Draws a scrollable list made of an own-profile area, contact group headers, roster contacts,
 * open chats and joined rooms, and turns key, tap, drag and hold input into selection, scrolling
 * and open actions. rebuildItems flattens the application's tabs into the items vector and
 * computes the content height, refreshRow and updateRoomRow cache per-row texts, and paint lays
 * out one RosterRow per item into itemBounds while drawing only the rows in view. Key, pointer and
 * visibility code reads the row positions of the last paint, so a rebuild must be followed by a
 * paint before those positions match the items again. A shared scroller applies fling steps on
 * each paint, and static timers scroll the selected contact's long status text through
 * marqueeOffset.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Geometry fields such as width, height, left, top, scrollOffset, scrollableHeight, the paddings,
 * screen and canvas are inherited from Selector. Both paint and rebuildItems lock on the items
 * vector, so a rebuild and a paint are not interleaved.
 */
public final class ChatListCanvas extends Selector implements Callback {
	/**
	 * Fixed at 58 by the constructor, the same height getItemHeight gives content rows; paint uses
	 * it to centre icons vertically in a row.
	 */
	private int itemHeight;
	/**
	 * Only set here, to true, when a press lands inside the list's view range.
	 */
	public static boolean dragging;
	/** Set when the list handled a tap itself, so BaseScreen leaves the open dialogs alone. */
	public static boolean pointerHandled;
	/**
	 * Built in the constructor with this list; started on a press over a row and reset on release
	 * or when a drag leaves the pressed row.
	 */
	private DragTracker holdTracker = null;
	/**
	 * Index of the shown contact group's header (type 5), recorded by paint. Contact2 rows above
	 * it are open chats that FIRE may open, while marquee and avatar fetching apply only to rows
	 * below it; it stays -1 until a paint meets such a header.
	 */
	private int separatorIndex = -1;
	/**
	 * Title-bar height: pointer y values must lie strictly between viewTop and viewBottom to
	 * count, and paint also shifts rows down by it unless scrolled to the end.
	 */
	private int viewTop;
	private int viewBottom;
	/**
	 * Left x of the text in group-chat and room rows: logo width + 20 + avatarPad, set in the
	 * constructor.
	 */
	private int textX;
	/**
	 * Left inset of header labels, also taken off the width available for header text in
	 * updateHeader.
	 */
	private int iconGap;
	private static Image onlineIcon, dndIcon, awayIcon, offlineIcon;
	private static Image chatRoomIcon, chatRoomJoinedIcon;
	private static Image chatRoomUnreadIcon, lockIcon, defaultAvatar;
	private static Image groupChatIcon, groupChatUnreadIcon;
	private static Image chatIcon, chatCloseIcon, chatUnreadIcon;
	private static Image invisibleIcon;
	/**
	 * Icon for the user's own presence, chosen by updateStatusIcon and drawn in the profile area.
	 */
	private Image statusIcon = null;
	private static Image botIcon;

	private static Image notifiableIcon;
	private static Image unknownIcon;

	/**
	 * A quarter of the logo image width; shifts the chat-row and room-row icons to the right and
	 * narrows chat rows.
	 */
	private static int avatarPad;

	/**
	 * Static, so every instance shares one controller; each constructor replaces it.
	 */
	private static ScrollerMovementController scroller;
	public int selectedIndex = 0;
	/** The cached selected object from the selectedIndex. */
	private Object selectedObject;
	/** A listing of the data model for the component to populate itself. */
	private Vector items;
	/**
	 * Number of tabs seen by the last rebuild that had any.
	 */
	private int itemCount;
	/**
	 * Indicator to specify if the vertical layout of this screen needs an
	 * update
	 */
	public boolean needsLayout = false;

	/**
	 * Temporary vector to hold references to the rectangular bounds of each
	 * currently displayed item
	 */
	private Vector itemBounds = null;
	/**
	 * Row index hit by the last press, or -1 after cancel; onHold stores the previously selected
	 * index here, and FIRE on a roster row compares it with selectedIndex to tell a tap from other
	 * selection.
	 */
	private short pressedIndex = -1;
	/**
	 * Largest scroll offset, computed in rebuildItems only when there is at least one tab; -1
	 * until then.
	 */
	private int maxOffset = -1;

	/**
	 * Taken from the close icon the first time that icon is loaded, so later instances keep the
	 * first value.
	 */
	private static int closeIconWidth;

	/**
	 * suppressTap is cleared by a press over a row and set by cancel; handlingTap is true only
	 * while a release or cancel is being handled. FIRE on a roster row treats "not suppressed and
	 * handling" as a tap.
	 */
	private boolean suppressTap = true, handlingTap = false;
	/**
	 * Read and written only through the static getTouchTime and setTouchTime helpers.
	 */
	private long touchTime;
	/**
	 * Pixels by which the selected row's status text is shifted left; advanceMarquee adds 2 per
	 * call and resetMarquee and startMarquee set it back to 0.
	 */
	private static int marqueeOffset;
	/**
	 * Repeating timer that runs a TextScrollTask every 25 ms after a 1000 ms delay, while a long
	 * status is selected.
	 */
	private static Timer marqueeTimer;
	/**
	 * One-shot timer that runs a WaitingTask 1500 ms after the marquee reaches the end of the
	 * text; restartMarquee cancels and clears it.
	 */
	private static Timer resetTimer;
	/**
	 * Returned by getScrollDelay; not changed here.
	 */
	private static int scrollDelay = 100;
	private Font font;
	/** The row width used for layout; follows the inherited width on every paint. */
	private int contentWidth;
	/** The width the list was built for. */
	private int prefWidth;

	/**
	 * Requests a repaint of the whole canvas; refreshScreen below does the same.
	 */
	static void refreshDisplay(ChatListCanvas c) {
		MainCanvas.getInstance();
		AppCanvas.requestRepaint();
	}

	static void refreshScreen(ChatListCanvas c) {
		MainCanvas.getInstance();
		AppCanvas.requestRepaint();
	}

	/**
	 * Fills the contact's RosterRow caches with truncated text, and reuses several geometry fields
	 * as widths and positions: y and nameWidth hold the text width for the roster-row name and
	 * status, height holds the chat-row title width, x the chat-row text x, and width the subtitle
	 * x. Paint and startMarquee read these caches rather than recomputing them.
	 */
	public final void refreshRow(Contact2 contact) {
		if (contact.getBounds() == null) {
			contact.createBounds();
		}
		RosterRow b = contact.getBounds();

		// Room left for the name beside a presence icon and a default avatar, with two 20-pixel
		// margins. Example: width 240, a 16-pixel presence icon and a 48-pixel avatar give 240 -
		// 20 - 16 - 20 - 48 = 136.
		int availWidth = width - 20 - onlineIcon.getWidth() - 20
				- defaultAvatar.getWidth();
		b.y = (short) availWidth;
		b.nameWidth = (short) availWidth;
		String line1 = contact.getDisplayName();
		b.nameText = MainCanvas.truncate(font, b.y, line1);
		b.altNameText = MainCanvas.truncate(font, b.nameWidth, line1);

		// A presence of 0 replaces the contact's own status message with a fixed localized string.
		String line2 = contact.getStatusMessage().trim();
		if (contact.getPresence() == 0) {
			line2 = AppState.getString((short) 756);
		}
		// Empty status, blocked contacts and bots get empty status texts, so the row carries no
		// second line of text.
		if (line2.equals("") || contact.isBlocked()
				|| contact.getBuddy().isBot()) {
			b.statusText = "";
			b.fullStatusText = "";
		} else {
			b.statusText = MainCanvas.truncate(font, b.nameWidth, line2);
			b.fullStatusText = line2;
		}
		// The chat-row icon shows whether the chat has unread messages.
		b.icon = (contact.hasUnread()) ? chatUnreadIcon : chatIcon;

		// Title width for the chat row: one more pixel, the icon, two 20-pixel margins and the
		// close icon are taken off the width; it is stored in b.height.
		availWidth = width - 1 - 20 - b.icon.getWidth() - 20
				- closeIconWidth;
		b.height = (short) availWidth;
		// Chat-row text starts 20 pixels past the chat icon.
		b.x = (short) (left + 20 + b.icon.getWidth());
		b.title = MainCanvas.truncate(font, b.height, contact.getDisplayName());

		// Only unread chats get a subtitle, taken from the chat manager's item text and drawn at
		// the same x as the title.
		if (contact.hasUnread()) {
			MainCanvas.getInstance();
			AppCanvas.getChatScreen();
			line2 = ChatRoomManager.getItemText(contact);
			b.width = b.x;
			b.subtitle = MainCanvas.truncate(font, availWidth, line2);
		} else {
			b.subtitle = "";
		}
	}

	private static void drawAvatar(GraphicsPainter g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lays out every item on every call, reusing RosterRow objects from the previous itemBounds
	 * and giving each its layout y, but draws only rows that reach into top..top+height.
	 * needsLayout work runs after the lock on items is released.
	 */
	public final void paint(GraphicsPainter g) {
		synchronized (items) {
			// Row width follows the current inherited width each paint.
			contentWidth = width;
			if (items != null && items.size() > 0) {
				// A dirty screen stops any fling before this frame is drawn.
				if (screen.isDirty()) {
					scroller.stop();
					screen.clearDirty();
				}

				int drawPosY;
				// The scroller is used only when the laid-out content (scrollableHeight) is taller than the
				// visible area; otherwise the offset is forced to 0 and rows start at the top.
				if (scrollableHeight > screen.getContentHeight()) {
					// Each paint applies one scroller step and clamps the offset to 0..maxOffset,
					// so a fling advances one frame per repaint.
					scrollOffset = AppCanvas.clamp(scrollOffset - scroller.getOffset(), 0,
							maxOffset);

					// Example: scrollOffset 100 and paddingTop 1 put the first row at -99 before
					// viewTop is added.
					drawPosY = -scrollOffset + paddingTop;

					if ((scrollOffset == 0 || scrollOffset == maxOffset)
							&& scroller.moving) {
						scroller.stop();
					}

					// At the bottom end viewTop is added to scrollOffset rather than to the draw
					// position; the pointer handlers therefore test against maxOffset + viewTop
					// as the bottom end.
					if (scrollOffset != maxOffset) {
						drawPosY += viewTop;
					} else {
						scrollOffset += viewTop;
					}
				} else {
					// Content that fits keeps the offset at 0 and starts rows at top + paddingTop.
					scrollOffset = 0;
					drawPosY = top + scrollOffset + paddingTop;
				}

				// Vertical gap between the row top and its title; the subtitle is placed the same
				// gap above the row bottom.
				int lineHeight = font.getHeight();
				int titleGap = 4;
				// Shrinks the gap when two lines do not fit with 4 pixels above and below.
				// Example: row 58 and line height 27 give 50 < 54, so the gap becomes (58 - 54) /
				// 2 = 2.
				if (itemHeight - 8 < lineHeight << 1) {
					titleGap = (itemHeight - (lineHeight << 1)) / 2;
				}

				boolean beforeChats = true;

				// Previous bounds are recycled from the front; a null entry stops the reuse and
				// the rest are created fresh.
				Vector old = itemBounds;

				itemBounds = new Vector(items.size());
				// y is the layout position of each row, drawPosY its drawing position
				int y = drawPosY;
				for (int i = 0; i < items.size(); i++) {
					Object item = items.elementAt(i);
					// beforeChats starts true and is cleared after the chats group header (type 5), so
					// Contact2 items before that header become chat rows (type 2) and those after
					// it become type 6.
					int itemType = getItemType(item, beforeChats);
					int elementHeight = getItemHeight(itemType);

					switch (itemType) {
					case 5:
						if (item instanceof ContactGroup) {
							beforeChats = false;
						}
						break;
					default:
						break;
					}

					RosterRow b;
					if (old != null && old.size() > 0) {
						b = (RosterRow) old.elementAt(0);
						if (b == null) {
							old = null;
							b = new RosterRow();
						} else {
							old.removeElementAt(0);
							b.reset();
						}
					} else {
						b = new RosterRow();
					}

					// Every row starts at the list's left edge and full width; chat rows are
					// narrowed below.
					b.x = (short) left;
					b.width = (short) contentWidth;
					b.y = (short) y;

					b.height = (short) elementHeight;
					b.type = itemType;
					// Unknown items (-1) and section headers (1) are marked as not selectable.
					if (itemType == -1 || itemType == 1) {
						b.selectable = false;
					}
					// A chat row's main area stops short of two close-icon widths, 2 pixels and
					// avatarPad. Example: contentWidth 240, close icon 20 and avatarPad 12 give
					// 240 - 40 - 2 - 12 = 186, so the close area starts at left + 186.
					if (itemType == 2) {
						int size = contentWidth - 2 * closeIconWidth - 2 - avatarPad;
						b.width = (short) size;

						// separate tap area for the close icon
						RosterRow subRect = new RosterRow();
						subRect.x = (short) (left + size);
						subRect.width = (short) contentWidth;
						subRect.y = (short) y;
						subRect.height = (short) elementHeight;
						subRect.type = itemType;
						b.closeArea = subRect;
					}

					itemBounds.addElement(b);

					// Unknown items take no layout height; getItemHeight gives them 0 as well.
					if (itemType != -1) {
						y += elementHeight;
					}
					if (itemType == 5) {
						beforeChats = false;
					}

					// advance is cleared only when a row in view has a type with no drawing case,
					// so the next row is drawn at the same position.
					boolean advance = true;
					int rowBottom = drawPosY + elementHeight;
					// A row is drawn only when its bottom is below 0 and below top and its top is
					// above the bottom of the list.
					if (rowBottom > 0 && rowBottom > top && drawPosY < top + height) {
						// The highlight fill covers the selected row except the invitation hint
						// row, which draws its own bar.
						if (i == selectedIndex && elementHeight > 0 && itemType != 7) {
							g.setColor(3368601);
							g.fillRect(left + 1, drawPosY, contentWidth - 2, elementHeight);
						}
						if (i != selectedIndex) {
							g.setColor(0);
						} else {
							g.setColor(16777215);
						}
						int textY = drawPosY + (elementHeight - lineHeight) / 2 - 1;
						int labelX = left + iconGap;
						// When the selection sits on an unknown item, it moves forward one row
						// during painting.
						if (i == selectedIndex && itemType == -1) {
							selectedIndex++;
							setSelectedIndex(selectedIndex);
						}
						int halfHeight = elementHeight / 2;

						switch (itemType) {
						case 0: {
							// The profile area is placed from the scroll offset alone, with the
							// same viewTop rule as above, rather than from drawPosY.
							int areaY = -scrollOffset + paddingTop;
							if (scrollOffset != maxOffset) {
								areaY += viewTop;
							}
							Account profile = AppState.getAccount();
							Image avatar = profile.avatar;
							// With an own avatar present, a selected roster item whose avatar is
							// not cached yet triggers a fetch.
							if (avatar != null) {
								if (selectedObject != null && selectedObject instanceof RosterItem
										&& MainCanvas.getAvatarManager() != null
										&& MainCanvas.getAvatarManager().getAvatar(((RosterItem) selectedObject).jid) == null) {
									requestAvatar();
								}
							} else {
								avatar = defaultAvatar;
							}
							int avatarY = areaY + 4;
							drawAvatar(g, avatar, 10, avatarY);
							int nameX = 10 + avatar.getWidth();
							int quarter = avatar.getHeight() / 4;
							int nameY = avatarY + quarter;
							int statusY = avatarY + quarter * 3;
							Font nameFont = ImageLoader.getFontByStyle(ImageLoader.getCachedMode());
							int nameFontHeight = nameFont.getHeight();
							g.setFont(nameFont);
							// Text room right of the avatar with a 10-pixel margin, 4 pixels less
							// when a scrollbar takes space.
							int maxWidth = BaseScreen.getScreenWidth() - nameX - 10;
							if (BaseScreen.getScrollbarWidth() > 0) {
								maxWidth -= 4;
							}
							String name = profile.username;
							// A non-empty nickname is shown instead of the account's user name.
							if (!AppState.getNickname().equals("")) {
								name = AppState.getNickname();
							}
							g.drawString(MainCanvas.truncate(nameFont, maxWidth, name), nameX + 4,
									nameY - nameFontHeight / 2, Graphics.TOP | Graphics.LEFT);
							updateStatusIcon();
							if (statusIcon != null) {
								// The own status icon is centred on the avatar's right edge and
								// vertically on the avatar.
								int iconX = nameX - statusIcon.getWidth() / 2;
								int iconHeight = statusIcon.getHeight();
								g.drawImage(statusIcon, iconX, avatarY + (avatar.getHeight() - iconHeight) / 2, Graphics.TOP | Graphics.LEFT);
							}
							g.setFont(font);
							String status = "";
							int fontHeight = font.getHeight();
							// A custom status text is shown unless the status code is 5; otherwise
							// a fixed string per status code is used, and offline mode overrides
							// both.
							if (AppState.getStatusText().compareTo("") != 0 && AppState.getStatus() != 5) {
								status = AppCanvas.truncate(font, maxWidth, AppState.getStatusText());
							} else {
								switch (AppState.getStatus()) {
								case 0:
									status = AppState.getString((short) 349);
									break;
								case 2:
									status = AppState.getString((short) 313);
									break;
								case 4:
									status = AppState.getString((short) 329);
									break;
								case 5:
									status = AppState.getString((short) 213);
									break;
								default:
									break;
								}
							}
							if (MainCanvas.offline) {
								status = AppState.getString((short) 213);
							}
							g.drawString(status, nameX + 4, statusY - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
							// Moves the drawing position of later rows one pixel further, matching
							// the extra pixel rebuildItems counts for this row in
							// scrollableHeight; the layout y is not shifted.
							drawPosY++;
							break;
						}
						case 1:
						case 5: {
							// Group and section headers share this drawing: a grey frame, or an
							// orange bar when selected, with the header text in front. A
							// ContactGroup header also records separatorIndex.
							ListItem group = (ListItem) item;
							if (group instanceof ContactGroup) {
								separatorIndex = i;
								beforeChats = false;
							}
							if (selectedIndex != i) {
								ImageLoader.drawGrayFrame(g, left + 1, drawPosY, width - 3,
										elementHeight - 1);
							} else {
								ImageLoader.drawOrangeBar(g, left + 1, drawPosY, width - 3,
										elementHeight - 1);
							}

							g.setColor(0xffffff);
							g.setFont(font);
							g.drawString(group.header.text, labelX, textY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 2: {
							// Text and icon come from the cache filled by refreshRow: x is the
							// title x and width the subtitle x.
							RosterRow dims = ((Contact2) item).getBounds();
							// The icon is centred in a row of itemHeight, not of the row's own
							// height.
							int centreY = drawPosY + (itemHeight - dims.icon.getHeight()) / 2;
							drawAvatar(g, dims.icon, 10, centreY);
							// The close icon sits centred on the row, flush to the right edge.
							g.drawImage(chatCloseIcon, contentWidth - 10, drawPosY + halfHeight, Graphics.VCENTER | Graphics.RIGHT);
							g.setFont(font);
							// Each chat row recomputes the gap from its own height, which also
							// changes it for the rows drawn after it.
							titleGap = (elementHeight - (lineHeight << 1)) / 2;

							g.setColor((selectedIndex == i) ? 16777215 : 0);
							g.drawString(dims.title, dims.x, drawPosY + titleGap, Graphics.TOP | Graphics.LEFT);

							g.setColor((selectedIndex == i) ? 16777215 : 13553358);
							// The subtitle's bottom sits titleGap above the row's bottom line.
							g.drawString(dims.subtitle, dims.width, rowBottom - titleGap, Graphics.BOTTOM | Graphics.LEFT);

							g.setColor(13553358);
							g.drawLine(left + 1, rowBottom, contentWidth - 2, rowBottom);
							break;
						}
						// Contact groups other than the shown one are drawn as group-chat rows: a
						// localized prefix and the group name, truncated to the width right of
						// textX.
						case 3: {
							ListItem group = (ContactGroup) item;
							int iconX = left + 2 + avatarPad;
							Image iconImg = (group.unread) ? groupChatUnreadIcon
									: groupChatIcon;
							g.drawImage(iconImg, iconX, drawPosY + (itemHeight - iconImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
							g.setFont(font);
							StringBuffer buf = new StringBuffer(100);
							buf.append(AppState.getString((short) 260));
							buf.append(": ");
							buf.append(group.name);
							String line = MainCanvas.truncate(font, contentWidth
									- textX, buf.toString());
							g.drawString(line, textX, textY, Graphics.TOP | Graphics.LEFT);

							g.setColor(13553358);
							g.drawLine(left + 1, rowBottom, contentWidth - 2, rowBottom);
							break;
						}
						case 4: {
							ChatRoom chatRoom = (ChatRoom) item;
							RosterRow row = chatRoom.row;
							// A room shows a second line only when updateRoomRow gave it a
							// subtitle, which happens for unread rooms; that also picks the unread
							// icon.
							boolean topicShown = (row.subtitle.compareTo("") != 0);
							int iconX = left + 2 + avatarPad;
							Image avatar;
							if (!topicShown) {
								avatar = (chatRoom.joined) ? chatRoomJoinedIcon
										: chatRoomIcon;
							} else {
								avatar = chatRoomUnreadIcon;
							}

							if (avatar != null) {
								g.drawImage(avatar, iconX, drawPosY
										+ (itemHeight - avatar.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
								// Locked rooms get a lock icon, loaded on first use, overlaid on
								// the left of the room icon.
								if (chatRoom.locked) {
									if (lockIcon == null) {
										lockIcon = ImageLoader.getCachedImage("lock");
									}
									g.drawImage(lockIcon, iconX, drawPosY + itemHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
								}
							}

							g.setFont(font);
							if (selectedIndex == i) {
								g.setColor(16777215);
							} else {
								g.setColor(0);
							}
							// Room title and topic are truncated to the width right of the icon,
							// less any scrollbar space.
							int maxWidth = contentWidth - (iconX + chatIcon.getWidth())
									- BaseScreen.getScrollbarSpace();
							g.drawString(MainCanvas.truncate(font, maxWidth, row.title),
									textX, drawPosY + titleGap, Graphics.TOP | Graphics.LEFT);

							if (topicShown) {
								String line = MainCanvas.truncate(font, maxWidth, row.subtitle);
								if (selectedIndex == i) {
									g.setColor(16777215);
								} else {
									g.setColor(13553358);
								}
								g.drawString(line, textX, rowBottom - titleGap, Graphics.BOTTOM | Graphics.LEFT);
							}

							g.setColor(13553358);
							g.drawLine(left + 1, rowBottom, contentWidth - 2, rowBottom);
							break;
						}
						// Invitation hint row: the wrapped invitation count message followed by a
						// one-line hint in another font, all centred.
						case 7: {
							Font hintFont = ImageLoader.getFontByStyle(1);

							String[] lines = AppCanvas.wrapText(AppState.getString((short) 666,
									String.valueOf(AppState.getInvites().size())), font,
									width, width, true);
							String hint = MainCanvas.truncate(hintFont,
									width,
									AppState.getString((short) 638));

							// grow the row if the wrapped lines need more room
							int rowHeight = (lines.length + 1) * lineHeight
									+ ImageLoader.getBaselineForFont(font);
							// Example: 2 wrapped lines, line height 20 and baseline 16 need (2 +
							// 1) * 20 + 16 = 76, so the row grows from 58 to 76 and every later
							// layout y moves by 18. The growth happens only while the row is in
							// view, since this case runs only then.
							if (rowHeight <= elementHeight) {
								rowHeight = elementHeight;
							}
							// the row's recorded bounds and the rows after it grow with it
							y += rowHeight - elementHeight;
							b.height = (short) rowHeight;
							elementHeight = rowHeight;

							// Unselected, the row is a filled band with a line above it; selected,
							// an orange bar.
							if (i != selectedIndex) {
								g.setColor(39168);
								g.drawLine(left + 1, drawPosY - 1, contentWidth - 2, drawPosY - 1);
								g.setColor(50944);
								g.fillRect(left + 1, drawPosY, contentWidth - 2,
										elementHeight - 1);
							} else {
								ImageLoader.drawOrangeBar(g, left + 1, drawPosY, width - 2,
										elementHeight);
							}

							int currY = drawPosY;
							g.setColor(0xFFFFFF);
							// Each line is drawn one line height below the last, starting at the
							// row top plus the font baseline.
							for (int k = 0; k < lines.length; k++) {
								// Each line is centred on the screen width.
								g.drawString(lines[k], width / 2, currY
										+ ImageLoader.getBaselineForFont(font), Graphics.BASELINE | Graphics.HCENTER);
								currY += lineHeight;
							}
							g.setFont(hintFont);
							g.drawString(hint, width / 2, currY
									+ ImageLoader.getBaselineForFont(font), Graphics.BASELINE | Graphics.HCENTER);
							g.setFont(font);
							break;
						}
						// Roster contact row: avatar with a service icon at its corner, name and
						// optional status, a presence icon at the right and a separator line.
						case 8: {
							RosterRow dims = null;
							RosterItem rosterItem = (RosterItem) item;
							Contact2 contact = rosterItem.session;
							// Contacts are created lazily for roster items with no pending request, and their
							// bounds are built on first paint.
							if (contact == null && rosterItem.subscription == 0) {
								contact = new Contact2(rosterItem);
								rosterItem.session = contact;
							}
							// A contact whose RosterRow was never built gets it built on first
							// paint.
							if (contact != null) {
								dims = contact.getBounds();
								if (dims == null) {
									refreshRow(contact);
									dims = contact.getBounds();
								}
							}
							// The avatar is centred with the default avatar's height, even when a
							// fetched avatar is drawn.
							int avatarY = drawPosY + (elementHeight - defaultAvatar.getHeight()) / 2;
							boolean selected = (i == selectedIndex);
							Image avatar = null;
							boolean isBot = rosterItem.isBot();
							// Fetched avatars are used only in the extended layout; otherwise, or
							// when none is cached, the default avatar is drawn.
							if (AppState.isExtendedLayout()) {
								avatar = MainCanvas.getAvatarManager().getAvatar(rosterItem.jid);
							}
							if (avatar == null) {
								avatar = defaultAvatar;
							}
							drawAvatar(g, avatar, 10, avatarY);

							// Presences 1 to 4 use the service icon; other presences use the
							// service image unless the contact is notifiable; without a contact
							// the roster item's network picks the image. It is drawn anchored at
							// the avatar's bottom-right corner.
							Image protocolIcon;
							if (contact != null) {
								switch (contact.getPresence()) {
								case 1:
								case 2:
								case 3:
								case 4:
									protocolIcon = ImageLoader.getServiceIcon(contact.getNetwork());
									break;
								default:
									if (!contact.isNotifiable()) {
										protocolIcon = ImageLoader.getServiceImage(contact.getNetwork());
										break;
									}
									protocolIcon = ImageLoader.getServiceIcon(contact.getNetwork());
									break;
								}
							} else {
								protocolIcon = ImageLoader.getServiceImage(rosterItem.network);
							}
							if (protocolIcon != null) {
								g.drawImage(protocolIcon, 10 + avatar.getWidth(), avatarY + avatar.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
							}

							// Presence 0 shows the unknown icon except for one named network, 5
							// shows the notifiable or offline icon, and a roster item without a
							// contact shows offline.
							Image presenceIcon;
							if (contact != null) {
								presenceIcon = null;
								switch (contact.getPresence()) {
								case 0:
									if (!"gtalk".equals(contact.getNetwork())) {
										presenceIcon = unknownIcon;
									}
									break;
								case 1:
									presenceIcon = onlineIcon;
									break;
								case 2:
								case 3:
									presenceIcon = awayIcon;
									break;
								case 4:
									presenceIcon = dndIcon;
									break;
								case 5:
									if (contact.isNotifiable()) {
										presenceIcon = notifiableIcon;
										break;
									}
									presenceIcon = offlineIcon;
									break;
								default:
									break;
								}
							} else {
								presenceIcon = offlineIcon;
							}
							if (presenceIcon != null) {
								g.drawImage(presenceIcon, contentWidth - 10, drawPosY + halfHeight, Graphics.VCENTER | Graphics.RIGHT);
							}

							// Unselected names of offline contacts or roster items without a
							// contact use a different color from online ones.
							if (!selected) {
								if (contact != null && !contact.isOffline()) {
									g.setColor(0);
								} else {
									g.setColor(11053224);
								}
							} else {
								g.setColor(16777215);
							}
							// Text starts 10 pixels right of the avatar, which itself starts at x
							// 10.
							int nameX = 10 + avatar.getWidth() + 10;
							// The name is centred in the row unless a status line exists, in which
							// case it moves to a quarter of the height and the status to three
							// quarters.
							int nameY = drawPosY + halfHeight;
							if (dims != null && !dims.getStatus(true).equals("")) {
								nameY = drawPosY + elementHeight / 4;
							}
							g.setFont(font);
							if (contact != null) {
								g.drawString(dims.getName(selected), nameX, nameY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawString(rosterItem.name, nameX, nameY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
							}
							// Bots get an icon 10 pixels after the end of the name.
							if (isBot) {
								int botX = nameX + 10;
								String name;
								if (dims == null) {
									name = rosterItem.name;
								} else {
									name = dims.getName(selected);
								}
								botX += font.stringWidth(name);
								g.drawImage(botIcon, botX, nameY - botIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
							}
							int statusY = drawPosY + elementHeight * 3 / 4;
							if (contact != null) {
								if (selected) {
									if (!dims.getStatus(true).equals("")) {
										g.setColor(16777215);
										String status = dims.getStatus(true);
										int stringWidth = g.getFont().stringWidth(status);
										// dims.y holds the text width available for the name and
										// status (set in refreshRow). Status text wider than
										// that scrolls only while the row is selected.
										if (stringWidth > dims.y) {
											// scroll a long status text, pausing at its end
											if (marqueeOffset >= 0 && marqueeOffset < stringWidth) {
												// The end of the text has come into view when what
												// remains past the offset is narrower than the
												// available width. Example: status 300 wide and
												// width 136 stop the scrolling once the offset
												// passes 164; a restart is scheduled once, 1500 ms
												// later, only if no reset timer is already pending.
												if (stringWidth - marqueeOffset < dims.y) {
													stopMarquee();
													if (stringWidth > dims.y) {
														if (resetTimer == null) {
															resetTimer = new Timer();
															WaitingTask restartTask = new WaitingTask(this);
															resetTimer.schedule(restartTask, 1500);
														}
													}
												}
											} else {
												// An offset outside the text stops the timer; the
												// text is still drawn at that offset this frame.
												stopMarquee();
											}
											// The clip limits the scrolled text to the status
											// area's width, and the full canvas clip is restored
											// right after.
											g.setClip(nameX, statusY - lineHeight / 2, dims.y, statusY + itemHeight);
											g.drawString(status, nameX - marqueeOffset, statusY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
											g.setClip(0, 0, AppCanvas.getCanvasWidth(), AppCanvas.getCanvasHeight());
										} else {
											g.drawString(status, nameX, statusY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
										}
									}
								} else if (!dims.getStatus(false).equals("")) {
									// Unselected status text uses a lighter color for presence 0.
									g.setColor(2448272);
									if (contact.getPresence() == 0) {
										g.setColor(13553358);
									}
									g.drawString(dims.getStatus(false), nameX, statusY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
								}
							}
							g.setColor(13553358);
							g.drawLine(left + 1, rowBottom, contentWidth - 2, rowBottom);
							break;
						}
						case 9: {
							break;
						}
						case 10: {
							// Draws the string truncated to the row width at the fixed point (2,
							// 2).
							String token = (String) item;

							int color = (selectedIndex == i) ? 16777215 : 0;
							g.setColor(color);
							g.setFont(font);

							String full = MainCanvas.truncate(font,
									contentWidth - 2, token);
							g.drawString(full, 2, 2, Graphics.TOP | Graphics.LEFT);
							break;
						}
						default:
							advance = false;
							break;
						}
					}
					// Header position is recorded for every type 5 row, whether or not it was
					// drawn.
					if (itemType == 5) {
						beforeChats = false;
						separatorIndex = i;
					}
					if (advance) {
						drawPosY += elementHeight;
					}
				}
			}
		}

		// Deferred work after a layout change: bring the selection into view, fetch its avatar and
		// restart the marquee.
		if (needsLayout) {
			ensureSelectionVisible();
			requestAvatar();
			startMarquee();
			needsLayout = false;
		}
	}

	/**
	 * Maps an item to the row type used by paint, getItemHeight and rebuildItems, testing classes
	 * in this order so the first match wins: EmptyItem 9, String 0, SectionItem with a non-zero
	 * header count 1, Contact2 2 before the chats header or 6 after it, RosterItem 8, ContactGroup
	 * 5 for the shown group or 3 otherwise, joined ChatRoom 4, ShortHolder 7. Anything else, such
	 * as an unjoined room, is -1.
	 */
	private static int getItemType(Object o, boolean beforeChats) {
		int elementType = -1;

		if (o instanceof EmptyItem) {
			elementType = 9;
		} else if (o instanceof String) {
			elementType = 0;
		} else if (o instanceof SectionItem && ((SectionItem) o).header.count != 0) {
			elementType = 1;
		} else if (o instanceof Contact2) {
			elementType = (beforeChats) ? 2 : 6;
		} else if (o instanceof RosterItem) {
			elementType = 8;
		} else if (o instanceof ContactGroup) {
			// Identity, not equals, decides which group is the shown one.
			if (o == AppState.getShownGroup()) {
				elementType = 5;
			} else {
				elementType = 3;
			}
		} else if (o instanceof ChatRoom && ((ChatRoom) o).joined) {
			elementType = 4;
		} else if (o instanceof ShortHolder) {
			elementType = 7;
		}
		return elementType;
	}

	/**
	 * Refreshes one contact's cached row, then, under the tabs vector's lock, creates any missing
	 * tab header and rewrites every contact group header, since online counts may have changed.
	 */
	public final void updateContact(Contact2 contact) {
		if (contact.getBounds() == null) {
			contact.createBounds();
		}
		refreshRow(contact);

		// getTabs is locked here the same way rebuildItems locks it.
		Vector v = AppState.getTabs();
		synchronized (v) {
			for (int i = 0; i < v.size(); i++) {
				ListItem tab = (ListItem) v.elementAt(i);
				if (tab.header == null) {
					tab.createHeader();
				}
				if (tab instanceof ContactGroup) {
					ContactGroup g = (ContactGroup) tab;
					updateHeader(g);
				}
			}
		}
	}

	/**
	 * Rebuilds items from the tabs: the "Me Area" profile entry first, then for the shown group
	 * its header, an invitation row and its sorted roster items, and for each section its header,
	 * the chat manager's chats and group chats, and its rooms. It then recomputes scrollableHeight
	 * and maxOffset and restores the previous selection by object. isSelect forces all cached row
	 * texts and headers to be recomputed rather than only missing ones.
	 */
	public final void rebuildItems(boolean isSelect) {
		Object oldSelectedObj = selectedObject;
		Vector v = AppState.getTabs();
		synchronized (items) {
			synchronized (v) {
				items.removeAllElements();
				// This String becomes row 0, the own-profile area, in every rebuild.
				items.addElement("Me Area");
				// With no tabs, scrollableHeight and maxOffset keep their old values.
				if (v.size() > 0) {
					itemCount = v.size();
					for (int i = 0; i < itemCount; i++) {
						ListItem tab = (ListItem) v.elementAt(i);
						if (tab instanceof ContactGroup) {
							ContactGroup g = (ContactGroup) tab;
							// Only the shown group adds rows here; other contact groups appear
							// only if the chat manager lists them under a section.
							if (g.equals(AppState.getShownGroup())) {
								// The header and invitation row are added only for a special or
								// non-empty group; the roster items below are added regardless.
								if (g.isSpecialGroup() || g.getItemCount() > 0) {
									items.addElement(g);
									boolean headerMissing = (g.header == null);
									if (headerMissing) {
										g.createHeader();
									}
									if (headerMissing || isSelect) {
										updateHeader(g);
									}
									// The invitation row follows the header only when invites
									// exist.
									Vector inviteList = AppState.getInvites();
									if (inviteList != null
											&& inviteList.size() > 0) {
										items.addElement(new ShortHolder((short) 1));
									}
								}
								// Every roster item is listed; a Contact2 is attached early only
								// when the name would not fit, so its truncated name is cached.
								Vector rosterItems = g.getSortedItems();

								if (rosterItems != null) {
									for (int k = 0; k < rosterItems.size(); k++) {
										RosterItem rosterItem = (RosterItem) rosterItems
												.elementAt(k);
										Contact2 chat = rosterItem.session;
										items.addElement(rosterItem);
										if (chat == null) {
											String name = rosterItem.name;
											// Same name width as refreshRow computes. Example:
											// width 240, presence icon 16 and avatar 48 leave 136
											// pixels, so a 150-pixel name gets a Contact2.
											int nameWidth = width
													- 20
													- onlineIcon.getWidth()
													- 20
													- defaultAvatar.getWidth();
											boolean nameTooWide = (nameWidth < font
													.stringWidth(name));
											if (nameTooWide) {
												chat = new Contact2(rosterItem);
												rosterItem.session = chat;
											}
										}
										if (chat != null) {
											boolean contactInit = chat.getBounds() == null;
											if (contactInit) {
												chat.createBounds();
											}
											if (contactInit || isSelect) {
												refreshRow(chat);
											}
										}
									}
								}
							}
						}

						else if (tab instanceof SectionItem) {
							// A section contributes its header, then the chat manager's chats and
							// group chats, then its own rooms.
							SectionItem section = (SectionItem) tab;
							items.addElement(section);
							boolean headerMissing = (section.header == null);
							if (headerMissing) {
								section.createHeader();
							}
							if (headerMissing || isSelect) {
								updateHeader(section);
							}
							// Chats are read only when a chat screen exists.
							MainCanvas.getInstance();
							if (AppCanvas.getChatScreen() != null) {
								MainCanvas.getInstance();
								AppCanvas.getChatScreen();
								Vector chats = ChatRoomManager.getNonRoomItems();
								if (chats != null && chats.size() > 0) {

									for (int t = 0; t < chats.size(); t++) {
										Object entry = chats.elementAt(t);
										if (entry instanceof Contact2) {
											Contact2 chat = (Contact2) entry;

											boolean needsInit = chat.getBounds() == null;
											if (needsInit) {
												chat.createBounds();
											}
											if (needsInit || isSelect) {
												refreshRow(chat);
											}
											items.addElement(chat);
										} else if (entry instanceof ContactGroup) {
											ListItem g = (ContactGroup) entry;

											boolean groupHeaderMissing = (g.header == null);
											if (groupHeaderMissing) {
												g.createHeader();
											}
											if (groupHeaderMissing || isSelect) {
												updateHeader(g);
											}
											items.addElement(g);

										}
									}
								}
							}
							// All section rooms are listed; unjoined ones get type -1 and so take
							// no height and draw nothing.
							Vector rooms = section.items;
							for (int k = 0; k < rooms.size(); k++) {
								ChatRoom room = (ChatRoom) rooms
										.elementAt(k);
								items.addElement(room);
								boolean rowMissing = (room.row == null);
								if (rowMissing) {
									room.row = new RosterRow();
								}
								if (rowMissing || isSelect) {
									updateRoomRow(room, null, null);
								}
							}
						}

					}
					// Height pass uses the same type rules as paint, with one extra pixel for the
					// profile row. maxOffset example: content 800, canvas 320, soft keys 30 and
					// paddings 1 + 1 give 800 - 320 + 30 + 2 = 512.
					boolean beforeChats = true;
					scrollableHeight = 0;
					for (int i = 0; i < items.size(); i++) {
						Object elem = items.elementAt(i);
						int type = getItemType(elem, beforeChats);
						int elementH = getItemHeight(type);
						switch (type) {
						case 0:
							scrollableHeight++;
							break;
						case 5:
							if (elem instanceof ContactGroup) {
								beforeChats = false;
							}
							break;
						default:
							break;
						}
						scrollableHeight += elementH;
						if (type == 5) {
							beforeChats = false;
						}
					}
					// maxOffset is the largest scroll offset: content height minus the screen
					// height, plus the bottom bar and padding; at least 1, so that a list just taller than
					// the view (by less than the title bar) keeps its top, offset 0, apart from its bottom.
					maxOffset = Math.max(1, this.scrollableHeight - AppCanvas.getCanvasHeight()
							+ screen.getSoftKeyHeight() + paddingBottom + this.paddingTop);
				}
				// Releases spare capacity once the list is complete.
				items.trimToSize();
				MainCanvas.getInstance();
				AppCanvas.requestRepaint();
			}
		}

		// The old object may now sit at another index; setSelectedObject finds it, and
		// ensureSelectionVisible scrolls to it.
		if (oldSelectedObj != null) {
			setSelectedObject(oldSelectedObj);
			ensureSelectionVisible();
		}
	}

	/**
	 * Handles arrow keys and FIRE on the selection; returns true for any key once there is at
	 * least one item, and false only for an empty list.
	 */
	public final boolean onKeyReleased(int keyCode, int action) {
		if (items != null && items.size() > 0) {
			// An out-of-range selection restarts at the top before any movement.
			if (selectedIndex == -1 || selectedIndex >= items.size()) {
				selectedIndex = 0;
			}
			synchronized (items) {
				// Each arrow key is ignored when keyCode is the matching digit key code (56, 50, 52, 54,
				// 53), so digits are not handled twice as directions.
				if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
					this.canvas.resetInactivity();
					int next = selectedIndex + 1;
					// Note the recursion below: unjoined rooms and sections are skipped by
					// handling the same key again from the new index.
					if (next < items.size() - 1) {
						selectedIndex++;
						selectedObject = items.elementAt(selectedIndex);
						// skip rows that cannot be selected
						if ((selectedObject instanceof ChatRoom && !((ChatRoom) selectedObject).joined)
								|| selectedObject instanceof SectionItem) {
							onKeyReleased(keyCode, action);
						}
						// A row outside the view is scrolled so its bottom meets the content
						// bottom, using positions from the last paint.
						if (!isVisible(next)) {
							int currItemTop = ((ItemBounds) itemBounds
									.elementAt(next)).getBottom();
							scrollOffset = (currItemTop + paddingTop) - viewTop
									- screen.getContentHeight() + scrollOffset;
						}
					} else if (next != items.size() - 1) {
						selectFirst(true);
					} else {
						selectLast(true);
					}
					onSelectionChanged();
					return true;
				}
				// UP moves one row while the previous index is above 0; reaching 0 selects the top
				// through selectFirst, and from the top it wraps to the last row.
				if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
					this.canvas.resetInactivity();
					int previous = selectedIndex - 1;
					if (previous > 0) {
						selectedIndex--;
						selectedObject = items.elementAt(selectedIndex);
						if ((selectedObject instanceof ChatRoom && !((ChatRoom) selectedObject).joined)
								|| (selectedObject instanceof SectionItem)) {
							onKeyReleased(keyCode, action);
						}
						if (!isVisible(previous)) {
							int currItemTop = ((ItemBounds) itemBounds
									.elementAt(previous)).getBottom();
							scrollOffset = (currItemTop + paddingTop) - viewTop
									- screen.getContentHeight() + scrollOffset;
						}
					} else if (previous == 0) {
						selectFirst(true);
					} else {
						selectLast(true);
					}
					onSelectionChanged();
					return true;
				}
				if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
					selectFirst(true);
					onSelectionChanged();
					return true;
				}
				if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
					selectLast(true);
					onSelectionChanged();
					return true;
				}
				// FIRE acts on the selected item by its class; the profile area also opens the
				// profile.
				if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
					if (!isVisible(selectedIndex)) {
						ensureSelectionVisible();
					}
					if (selectedIndex == 0) {
						((RosterScreen) screen).openProfile();
					}
					Object item = items.elementAt(selectedIndex);
					// A section header toggles its expanded flag.
					if (item instanceof SectionItem) {
						ListItem tabItem = (SectionItem) item;
						tabItem.expanded = !tabItem.expanded;
					} else if (item instanceof ChatRoom) {
						// Unjoined rooms show a joining message and start joining by name; joined
						// rooms are opened.
						ChatRoom room = (ChatRoom) item;
						if (!room.joined) {
							canvas.showMessage(1, null,
									AppState.getString(((short) 127), room.name),
									(RosterScreen) screen);
							AppState.setJoiningRoom(room);
							AppState.beginJoin();
							AppCanvas.joinRoom(room.name);
						} else {
							this.canvas.openItem(room);
						}
					} else if (item instanceof ContactGroup) {
						// A group other than the shown one is handed to the status screen as the
						// payload of action 1; the shown group switches to tab 2.
						if (item != AppState.getShownGroup()) {
							ErrorLogger.pendingAction = 1;
							AppCanvas.getStatusScreen().setPayload(item);
							AppCanvas.getStatusScreen().executeAction();
						} else {
							this.canvas.selectTab(2);
						}
					} else if (item instanceof ShortHolder) {
						// Invitation row value 1 opens screen 20 with the invite list.
						switch (((ShortHolder) item).value) {
						case 1:
							canvas.navigateTo(20, (Object) AppState.getInvites(), false);
							break;
						default:
							break;
						}
					} else if (item instanceof Contact2) {
						// An open-chat row is opened only above the contacts header and only if
						// the chat manager still lists it.
						if (selectedIndex < separatorIndex) {
							int index = -1;
							if (AppCanvas.getChatScreen() != null && item != null) {
								AppCanvas.getChatScreen();
								index = ChatRoomManager.getNonRoomItems().indexOf(item);
							}
							if (index != -1) {
								this.canvas.openItem(item);
							}
						}

					} else if (item instanceof RosterItem) {
						// A roster item gets a Contact2 on first use so the menu and actions have
						// one to act on.
						RosterItem rItem = (RosterItem) item;
						Contact2 contact = rItem.session;
						if (contact == null) {
							contact = new Contact2(rItem);
							rItem.session = contact;
							refreshRow(contact);
						}
						((RosterScreen) screen).setSelectedItem((Object) contact);
						((RosterScreen) screen).updateMenu();
						stopMarquee();
						// A tap on the row that was pressed runs the status screen's action 1; a
						// tap that changed selection only restarts the marquee; keyboard FIRE or
						// cancel opens the contact menu.
						if (!suppressTap && handlingTap) {
							if (selectedIndex == pressedIndex) {
								ErrorLogger.pendingAction = 1;
								AppCanvas.getStatusScreen().executeAction();
							} else {
								startMarquee();
							}
						} else {
							((RosterScreen) screen).showContactMenu(contact);
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends a touch: may start a fling, then, if the released point is on the selected row, opens
	 * it by dispatching action 8 (the value of Canvas.FIRE) to the current screen, or, if it is on
	 * a chat row's close area, closes that chat. Returns true and sets pointerHandled only in
	 * those two cases.
	 */
	public final boolean onPointerReleased(int x, int y) {
		lastPointerY = y;
		handlingTap = true;
		// Any pending hold detection ends with the touch.
		if (holdTracker.isActive()) {
			holdTracker.reset();
		}
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			if (!screen.isPopupOpen()) {
				// A fling starts only for scrollable content, when the offset is inside its range
				// or moving inward from either end, and only at speed 10 or more.
				if (scrollableHeight > screen.getContentHeight()) {
					if ((scrollOffset > 0 && scrollOffset < maxOffset + viewTop)
							|| (scrollOffset == 0 && scroller.velocity < 0.0F)
							|| (scrollOffset == maxOffset + viewTop && scroller.velocity > 0.0F)) {
						int speed = scroller.getSpeed();
						if (speed >= 10) {
							scroller.start();
						}
					}
				}

				// Hit tests use the row positions of the last paint, which already include the
				// scroll offset.
				for (int i = 0; i < itemBounds.size(); i++) {
					RosterRow b = (RosterRow) itemBounds.elementAt(i);
					// Only a release on the already selected row opens it; selection itself comes
					// from onHold or keys.
					if (b.contains(x, y) && i == selectedIndex) {
						Object item = items.elementAt(i);
						Object toOpen;
						if (item instanceof RosterItem) {
							toOpen = ((RosterItem) item).session;
							if (toOpen == null) {
								RosterItem rItem = (RosterItem) item;
								Contact2 contact = new Contact2(
										(RosterItem) item);
								toOpen = contact;
								rItem.session = contact;
								refreshRow(contact);
							}
						} else {
							toOpen = item;
						}
						// Contacts that cannot send are not opened; other items always are.
						if (!(toOpen instanceof Contact2)
								|| ((toOpen instanceof Contact2) && ((Contact2) toOpen)
										.canSend(false))) {
							requestAvatar();
							AppCanvas.getCurrentScreen().dispatchKey(0, 8);
						}
						handlingTap = false;
						pointerHandled = true;
						return true;
					}
					Object item = items.elementAt(i);
					// The close area exists only on chat rows and is tested after the row itself.
					if (b.type == 2) {
						ItemBounds closeArea = b.closeArea;
						if (closeArea != null && closeArea.contains(x, y)) {
							MainCanvas.closeChat(item);
							handlingTap = false;
							pointerHandled = true;
							return true;
						}
					}
				}
			}
		}
		handlingTap = false;
		return false;
	}

	/**
	 * Drag scrolling: the scroller tracks the finger, and once the finger leaves the pressed row
	 * vertically the offset moves by the scroller's velocity. It always returns false.
	 */
	public final boolean onPointerDragged(int x, int y) {
		if (itemBounds != null && itemBounds.size() > 0 && pressedIndex != -1
				&& pressedIndex < itemBounds.size()) {
			ItemBounds b = (ItemBounds) itemBounds.elementAt(pressedIndex);

			// Leaving the pressed row upward, or downward while a hold is being timed, cancels
			// hold detection.
			if (y < b.y || y > b.getBottom() && holdTracker.isActive()) {
				holdTracker.reset();
			}
			if (scrollableHeight > screen.getContentHeight()) {
				scroller.moveTo(y);
				// Scrolling moves only after the finger leaves the pressed row and only when the
				// offset is inside its range or moving inward from an end.
				if ((y < b.y || y > b.getBottom())
						&& ((scrollOffset > 0 && scrollOffset < maxOffset + viewTop)
								|| (scrollOffset == 0 && scroller.velocity < 0.0F)
								|| (scrollOffset == maxOffset + viewTop && scroller.velocity > 0.0F))) {
					// Dragging scrolls by the current velocity and is clamped to 0..maxOffset, as
					// in paint.
					scrollOffset = MainCanvas.clamp(scrollOffset - (int) scroller.velocity, 0, maxOffset);
					AppCanvas.requestRepaint();
				}
			}
			// Stored only while a pressed row exists.
			lastPointerY = y;
		}

		return false;
	}

	/**
	 * Starts a touch inside the view: sets the scroller origin for scrollable content, records the
	 * row under the finger and starts hold timing. Returns true only when a row was hit.
	 */
	public final boolean onPointerPressed(int x, int y) {
		lastPointerY = y;
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			dragging = true;
			if (scrollableHeight > screen.getContentHeight()) {
				scroller.setOrigin(y);
			}
			for (int i = 0; i < itemBounds.size(); i++) {
				ItemBounds b = (ItemBounds) itemBounds.elementAt(i);
				if (b.contains(x, y)) {
					pressedIndex = (short) i;
					suppressTap = false;
					holdTracker.start(x, y);
					return true;
				}
			}

		}
		return false;
	}

	public final boolean onHold(int x, int y) {
		if (y > viewTop && y < viewBottom && itemBounds != null) {
			for (int i = 0; i < itemBounds.size(); i++) {

				ItemBounds b = (ItemBounds) itemBounds.elementAt(i);
				if (b.contains(x, y)) {
					// A hold on another row selects it and keeps the previous selection in
					// pressedIndex, so a following tap is not treated as a tap on the pressed row.
					if (i != selectedIndex) {
						pressedIndex = (short) selectedIndex;

						selectedIndex = i;
						selectedObject = items.elementAt(i);

						startMarquee();
						requestAvatar();
						MainCanvas.getInstance();
						AppCanvas.requestRepaint();
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A row counts as visible only when it lies entirely between viewTop and viewBottom in the
	 * last paint's layout; unknown indexes are not visible.
	 */
	private boolean isVisible(int itemIndex) {
		if (itemBounds != null && itemIndex < itemBounds.size()) {
			ItemBounds bounds = (ItemBounds) itemBounds.elementAt(itemIndex);
			if (bounds.y >= viewTop && bounds.getBottom() <= viewBottom) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Brings the selection into view unless a fling is running.
	 */
	private void ensureSelectionVisible() {
		synchronized (items) {
			if (!scroller.moving) {
				// Index 0 or below goes to the top through selectFirst.
				if (selectedIndex > 0) {
					// An index past the end selects the last row.
					if (selectedIndex > 0 && selectedIndex > items.size() - 1) {
						selectLast(true);
					} else {
						// a list not laid out yet (built again, not painted) has no bounds to scroll by, or
						// fewer than its rows (a row came in above the selected one since the last paint)
						if (itemBounds != null && selectedIndex < itemBounds.size() && !isVisible(selectedIndex)
								&& (selectedObject instanceof ContactGroup
										|| selectedObject instanceof RosterItem || selectedObject instanceof EmptyItem)) {
							ItemBounds current = (ItemBounds) itemBounds
									.elementAt(selectedIndex);
							scrollOffset = -((ItemBounds) itemBounds.elementAt(0)).y
									+ (current.getBottom() - screen.getContentHeight()) - 2;
						}
						// When the top row is out of view but the last row is in view, the
						// selection moves to the last row.
						if (!isVisible(0) && isVisible(items.size() - 1)) {
							selectLast(true);
						}
					}
				} else {
					selectFirst(true);
				}
			}
		}
	}

	/** Updates the header line of a tab with its truncated name and counts. */
	private void updateHeader(ListItem g) {
		// Contact groups show the name truncated so the " (online/total)" suffix always fits.
		// Example: 3 online of 10 gives " (3/10)" appended after the truncated name.
		if (g instanceof ContactGroup) {
			ContactGroup group = (ContactGroup) g;
			StringBuffer sb = new StringBuffer();
			sb.append(" (");
			sb.append(group.countOnline());
			sb.append("/");
			sb.append(group.getItemCount());
			sb.append(")");
			String counts = sb.toString();
			int countsWidth = font
					.stringWidth(counts);

			String line1;
			if (group.isPriority()) {
				line1 = ImageLoader.getServiceDisplayName(group.name);
			} else {
				line1 = group.name;
			}

			// Priority groups show a service display name instead of their own name.
			line1 = MainCanvas.truncate(font, contentWidth - left
					- iconGap - countsWidth, line1);

			line1 += counts;

			group.header.text = line1;
		} else if (g instanceof SectionItem) {
			// Sections count their own online items plus the chat manager's unread chats; the
			// total also becomes header.count, which getItemType reads to give the header type 1
			// or -1.
			SectionItem sectionHeader = (SectionItem) g;
			String line1 = MainCanvas.truncate(font, contentWidth
					- left - iconGap, sectionHeader.name);
			Vector v = null;

			int unread = sectionHeader.countOnline();
			MainCanvas.getInstance();
			if (AppCanvas.getChatScreen() != null) {
				MainCanvas.getInstance();
				AppCanvas.getChatScreen();
				v = ChatRoomManager.getUnreadChats();
			}
			if (v != null) {
				unread += v.size();
			}

			// A count of 0 makes getItemType return -1 for this header, so it takes no height and
			// is not drawn.
			sectionHeader.header.count = unread;

			StringBuffer buf = new StringBuffer();
			buf.append(line1);
			buf.append(" (").append(unread).append(")");

			sectionHeader.header.text = buf.toString();

		} else if (g instanceof TitledItem) {
			ListItem sectionHeader = (TitledItem) g;
			String line = MainCanvas.truncate(font, contentWidth - left
					- iconGap, sectionHeader.name);
			sectionHeader.header.text = line;

		}

	}

	/**
	 * Caches a room's truncated title and, for unread rooms only, a subtitle from the chat
	 * manager; rooms without a row are left alone.
	 */
	public final void updateRoomRow(ChatRoom room, String str, String dndMessage) {
		RosterRow row = room.row;
		if (row != null) {
			StringBuffer subj = new StringBuffer(room.name);

			String line1 = MainCanvas.truncate(font,
					contentWidth - 4 - textX, subj.toString());
			room.row.title = line1;
			if (room.unread) {
				MainCanvas.getInstance();
				AppCanvas.getChatScreen();
				row.subtitle = ChatRoomManager.getItemText(room);
			} else {
				row.subtitle = "";
			}
		}
	}

	/**
	 * Assigns the selected object value based on an item currently found in the
	 * items vector
	 * @param selectedItem
	 *            <code>Object</code> A data model item
	 */

	public final void setSelectedObject(Object selectedItem) {
		// For a roster item the index of its Contact2 is tried first, then the item itself;
		// selectedObject still stores the item passed in. An object not in the list leaves the
		// selection unchanged.
		if (items != null) {
			int newIndex = -1;

			if (selectedItem instanceof RosterItem) {
				RosterItem ri = (RosterItem) selectedItem;
				Contact2 chat = ri.session;
				newIndex = items.indexOf(chat);
			}
			if (newIndex == -1) {
				newIndex = items.indexOf(selectedItem);
			}
			int resultantSize = items.size();
			if ((newIndex >= 0) && (newIndex <= resultantSize - 1)) {
				selectedObject = selectedItem;
				selectedIndex = newIndex;
			} else if (newIndex >= 0) {
				selectedIndex = resultantSize - 1;
				selectedObject = items.elementAt(selectedIndex);
			}
		}
	}

	/** A list built in the place of replaced keeps its highlighted row (a contact row stays the contact row) and its view, while that row is in it. */
	final void keepView(ChatListCanvas replaced) {
		// Matching uses equals through Vector.indexOf.
		int index = items.indexOf(replaced.selectedObject);
		if (index != -1) {
			setSelectedIndex(index);
			scrollOffset = replaced.scrollOffset;
		}
	}

	/**
	 * Assigns the selected row based on a supplied index.
	 * 
	 * @param i
	 *            - index of the row to select
	 */
	private synchronized void setSelectedIndex(int i) {
		// Indexes outside the list are ignored.
		if ((items != null) && (i >= 0) && (i < items.size())) {
			this.selectedIndex = i;
			selectedObject = items.elementAt(this.selectedIndex);
		}
	}

	/**
	 * Scrolls to maxOffset and selects the last item.
	 */
	private void selectLast(boolean direction) {
		scrollOffset = maxOffset;
		selectedIndex = items.size() - 1;
		selectedObject = items.elementAt(selectedIndex);
	}

	/**
	 * Scrolls to the top and selects the first item.
	 * 
	 * @param direction
	 *            - unused
	 */
	private void selectFirst(boolean direction) {
		// Resets the offset and selects row 0, the profile area.
		scrollOffset = 0;
		selectedIndex = 0;
		selectedObject = items.elementAt(selectedIndex);
	}

	/**
	 * Creates the item vector and fills it; the profile entry guarantees at least one item, so the
	 * selection starts at row 0.
	 */
	public final void initItems() {
		items = new Vector();
		rebuildItems(false);
		if (items.size() > 0) {
			scrollOffset = 0;
			selectedIndex = 0;
			selectedObject = items.elementAt(0);
		}
	}

	/**
	 * Ends a press without a tap: for a roster or chat row, dispatches action 8 with suppressTap
	 * set, so FIRE opens the contact menu instead of acting as a tap. pressedIndex is then
	 * cleared.
	 */
	public final void cancel() {
		if (items != null && (items.elementAt(pressedIndex) instanceof RosterItem || items.elementAt(pressedIndex) instanceof Contact2)) {
			handlingTap = true;
			suppressTap = true;
			AppCanvas.getCurrentScreen().dispatchKey(0, 8);
			handlingTap = false;
		}
		pressedIndex = -1;
	}

	/**
	 * Resets the offset and any running marquee, then starts a new one only for a selected roster
	 * row below the contacts header whose contact's status is wider than its cached width.
	 */
	private void startMarquee() {
		marqueeOffset = 0;
		stopMarquee();

		if (selectedIndex != -1 && (items.elementAt(selectedIndex) instanceof RosterItem)
				&& selectedIndex > separatorIndex) {
			Contact2 contact = ((RosterItem) items.elementAt(selectedIndex)).session;
			if (contact != null) {
				String status = contact.getBounds().getStatus(true);
				if (font.stringWidth(status) > contact.getBounds().y) {
					if (marqueeTimer != null) {
						marqueeTimer = null;
					}
					marqueeTimer = new Timer();
					TextScrollTask marqueeTask = new TextScrollTask(this);
					// First step after 1000 ms, then every 25 ms.
					marqueeTimer.schedule(marqueeTask, 1000, 25);
				}
			}
		}
	}

	/**
	 * Cancels any avatar fetch in progress and starts one for the selection: the own JID for the
	 * profile area, or the bare JID of a roster item below the contacts header in the extended
	 * layout; anything else fetches nothing.
	 */
	public final void requestAvatar() {
		if (MainCanvas.getAvatarManager().isFetching()) {
			MainCanvas.getAvatarManager().cancelFetch();
		}
		if (selectedObject != null) {
			String jid = null;
			boolean fetch = true;
			if (!(selectedObject instanceof String)) {
				if (AppState.isExtendedLayout() && (selectedObject instanceof RosterItem)
						&& selectedIndex > separatorIndex) {
					RosterItem ri = (RosterItem) selectedObject;

					jid = Contact2.toBareJid(ri.jid);
				} else {
					fetch = false;
				}
			} else {
				jid = AppState.getOwnJid();
			}
			if (fetch && jid != null) {
				MainCanvas.getAvatarManager().fetch(jid);
			}
		}
	}

	/**
	 * Row heights: 58 for profile, chat, group-chat, room, contact, hint, roster and empty rows,
	 * 25 for headers, 0 for any other type.
	 */
	private static int getItemHeight(int itemType) {
		int elementHeight = 0;
		switch (itemType) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			elementHeight = 58;
			break;
		case 1:
		case 5:
			elementHeight = 25;
			break;
		default:
			break;
		}
		return elementHeight;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isEditable() {
		return (false);
	}

	/**
	 * @return the selectedObject
	 */
	public final synchronized Object getSelectedObject() {
		return selectedObject;
	}

	/**
	 * The argument is not read; the shared offset grows by 2 and the new value is returned.
	 */
	static int advanceMarquee(int x) {
		return marqueeOffset += 2;
	}

	static int resetMarquee(int x) {
		marqueeOffset = 0;
		return 0;
	}

	static long setTouchTime(ChatListCanvas list, long time) {
		list.touchTime = time;
		return time;
	}

	static long getTouchTime(ChatListCanvas list) {
		return list.touchTime;
	}

	/**
	 * Status codes 0, 2, 4 and 5 pick an icon, other codes keep the previous one, and offline mode
	 * overrides all.
	 */
	public final void updateStatusIcon() {
		switch (AppState.getStatus()) {
		case 0:
			statusIcon = onlineIcon;
			break;
		case 2:
			statusIcon = awayIcon;
			break;
		case 4:
			statusIcon = dndIcon;
			break;
		case 5:
			statusIcon = invisibleIcon;
			break;
		default:
			break;
		}
		if (MainCanvas.offline) {
			statusIcon = offlineIcon;
		}
	}

	public final void refresh() {
		rebuildItems(false);
	}

	/**
	 * Clears the one-shot reset timer so a later end of text can schedule it again, then starts
	 * scrolling from offset 0.
	 */
	static void restartMarquee(ChatListCanvas list) {
		if (resetTimer != null) {
			resetTimer.cancel();
			resetTimer = null;
		}
		list.startMarquee();
	}

	/**
	 * Cancels the shared marquee timer, whichever instance started it.
	 */
	private static void stopMarquee() {
		if (marqueeTimer != null) {
			marqueeTimer.cancel();
			marqueeTimer = null;
		}
	}

	static int getScrollDelay() {
		return scrollDelay;
	}

	/**
	 * Avatar fetching and marquee start wait while a fling is running.
	 */
	private void onSelectionChanged() {
		if (!scroller.moving) {
			requestAvatar();
			startMarquee();
		}
	}

	/** Takes the built-for width as the inherited width and scroll limit. */
	private void updateBounds() {
		// resetRowWidth follows once width holds the built-for value.
		width = prefWidth;
		resetRowWidth();
	}

	/**
	 * The x and y arguments are not used for placement; width and height come from w and h. Icons
	 * are static and loaded only while still null, so they are shared by every instance.
	 */
	public ChatListCanvas(int w, int h, int x, int y, Font font, BaseScreen owner) {
		// Passes fixed geometry and the owner screen; viewTop and viewBottom read that screen at
		// the end.
		super(0, 20, 0, 0, 0, 0, owner);

		AppState.ensureInitialized();

		contentWidth = w;
		prefWidth = contentWidth;
		updateBounds();
		this.height = h;
		this.paddingTop = 1;
		paddingBottom = 1;

		if (font == null) {
			this.font = ImageLoader.getDefaultFont();
		} else {
			this.font = font;
		}
		// Icon names refer to cached images held by ImageLoader.
		if (awayIcon == null) {
			awayIcon = ImageLoader.getCachedImage("away");
		}
		if (dndIcon == null) {
			dndIcon = ImageLoader.getCachedImage("dnd");
		}
		if (onlineIcon == null) {
			onlineIcon = ImageLoader.getCachedImage("on");
		}
		if (unknownIcon == null) {
			unknownIcon = ImageLoader.getCachedImage("unknown");
		}
		if (chatRoomJoinedIcon == null) {
			chatRoomJoinedIcon = ImageLoader.getCachedImage("chatroomjoined");
		}
		// The idle room icon is a disabled version of the joined-room icon.
		if (chatRoomIcon == null) {
			chatRoomIcon = AppCanvas.getDisabledImage(chatRoomJoinedIcon);
		}
		if (chatRoomUnreadIcon == null) {
			chatRoomUnreadIcon = ImageLoader.getCachedImage("chatroomunread");
		}
		if (offlineIcon == null) {
			offlineIcon = ImageLoader.getCachedImage("off");
		}
		if (invisibleIcon == null) {
			invisibleIcon = ImageLoader.getCachedImage("invisible");
		}
		if (notifiableIcon == null) {
			notifiableIcon = ImageLoader.getCachedImage("notifiable");
		}

		// The logo's width sets avatarPad and textX below.
		Image logo = AppCanvas.getDisabledImage(ImageLoader
				.getCachedImage("nimbuzz"));
		if (logo == null) {
			// the service's logo is missing art: the text starts past a default avatar's width
			logo = Account.defaultAvatar;
		}

		if (botIcon == null) {
			botIcon = ImageLoader.getCachedImage("bot");
		}

		// Example: a 48-pixel logo gives avatarPad 12 and textX 48 + 20 + 12 = 80.
		avatarPad = logo.getWidth() / 4;
		iconGap = 10;
		textX = logo.getWidth() + 20 + avatarPad;

		defaultAvatar = Account.defaultAvatar;
		itemHeight = 58;

		// The shared scroller is replaced for each new instance.
		scroller = new ScrollerMovementController(canvas);
		holdTracker = new DragTracker(this);
		if (chatIcon == null) {
			chatIcon = ImageLoader.getCachedImage("chat");
		}
		// Only this first load sets closeIconWidth.
		if (chatCloseIcon == null) {
			chatCloseIcon = ImageLoader
					.getCachedImage("chat_close");
			closeIconWidth = chatCloseIcon.getWidth();
		}
		if (chatUnreadIcon == null) {
			chatUnreadIcon = ImageLoader.getCachedImage("chatunread");
		}
		if (groupChatIcon == null) {
			groupChatIcon = ImageLoader.getCachedImage("groupchat");
		}
		if (groupChatUnreadIcon == null) {
			groupChatUnreadIcon = ImageLoader
					.getCachedImage("groupchatunread");
		}
		updateStatusIcon();
		// Pointer events count only between the title bar and the soft-key bar.
		viewTop = screen.getTitleHeight();
		viewBottom = BaseScreen.getScreenHeight() - screen.getSoftKeyHeight();

	}
}
