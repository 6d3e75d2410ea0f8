/*
 * Shows a scrollable list of contacts, each with a checkbox, a name, a status line and, in the
 * extended layout, an avatar, below an optional wrapped header text. Most state, including the
 * items, their checked flags, focus, fonts and row metrics, is static, so all instances share it
 * and the latest setItems or setHeader wins. paint lays the rows out from the scroll offset and
 * records each row's bounds in rowBounds, which the pointer, hold and key handlers hit-test to
 * move focusIndex, adjust scrollOffset and toggle checks. checked is indexed in step with items,
 * and setItems sizes it to match.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class SelectionList extends ImageGrid implements Callback {

	/**
	 * Static, so only the first paint of any instance announces the focused item.
	 */
	private static boolean firstDraw = true;
	private static Image defaultAvatar;
	private static ScrollerMovementController scroller;
	private static String[] wrappedLines;
	private static int textBlockHeight;
	private static int bottomLimit;
	private static Vector items;
	private static int rowHeight;
	private static Font textFont;
	private static Font labelFont;
	private static int iconSize;
	private static int titleHeight;
	/**
	 * Rebuilt by every paint with one entry per item in list order, including rows drawn off
	 * screen.
	 */
	private Vector rowBounds;
	private static boolean[] checked;
	private static Object focusedItem;
	/**
	 * Set to -1 while a drag scroll has taken focus away, with the previous value kept in
	 * lastFocusIndex.
	 */
	private static int focusIndex;
	private DragTracker gestureHandler;
	/**
	 * Row under the last drag start, used by onPointerPressed; -1 until a drag lands on a row.
	 */
	private short pressedIndex;
	private short lastFocusIndex;
	private static int avatarSpace;
	/**
	 * Stays -1 until updateLayout computes it.
	 */
	private int maxScrollOffset;

	public final void selectAll() {

		if (checked != null && checked.length > 0) {
			for (int i = 0; i < checked.length; i++) {
				checked[i] = true;
			}
			AppCanvas.requestRepaint();
			AppCanvas.flushDisplay();
		}
	}

	public final void deselectAll() {

		if (checked != null && checked.length > 0) {
			for (int i = 0; i < checked.length; i++) {
				checked[i] = false;
			}
			AppCanvas.requestRepaint();
			AppCanvas.flushDisplay();
		}
	}

	/**
	 * Returns items whose flag is set, in list order, or an empty vector when none is checked.
	 */
	public static Vector getCheckedItems() {

		Vector v = new Vector(1);
		if (checked != null && checked.length > 0) {
			for (int i = 0; i < checked.length; i++) {
				if (checked[i] == true) {
					v.addElement(items.elementAt(i));
				}
			}
		}

		return v;
	}

	public final void paint(GraphicsPainter g) {
		Contact2 contact;

		if (items == null || items.size() <= 0) {
			return;
		}

		if (rowBounds != null) {

			rowBounds.removeAllElements();
			rowBounds = null;
		}
		rowBounds = new Vector(items.size());
		int index = 0;
		int y;

		// A dirty screen stops any fling before layout and clears the flag.
		if (screen.isDirty()) {

			scroller.stop();
			screen.clearDirty();
		}

		if (scrollableHeight > screen.getContentHeight()) {

			// The scroller's pending offset is subtracted and the result clamped to
			// 0..maxScrollOffset.
			scrollOffset = AppCanvas.clamp(scrollOffset - scroller.getOffset(), 0, maxScrollOffset);
			y = this.paddingTop - scrollOffset;
			if ((scrollOffset == 0 || scrollOffset == maxScrollOffset) && scroller.moving) {

				scroller.stop();
			}
			// Away from the bottom, rows start below the title bar; at the bottom the title height
			// is added to scrollOffset instead, which is why the handlers compare with
			// maxScrollOffset + titleHeight.
			if (scrollOffset != maxScrollOffset) {

				y += titleHeight;
			} else {

				scrollOffset += titleHeight;
			}
		} else {

			// A list that fits stays at offset 0 and starts at the item's padded top.
			scrollOffset = 0;
			y = this.paddingTop + top + scrollOffset;
		}

		int labelIndent = 12 + iconSize;
		int availableWidth = width - (16 + iconSize + defaultAvatar.getWidth());
		int padding = 4;
		// Row padding shrinks when 4 pixels above and below would not leave room for two label
		// lines; e.g. rowHeight 58 and a 26-pixel font give (58 - 52) / 2 = 3.
		if (rowHeight - (padding << 1) < (labelFont.getHeight() << 1)) {
			padding = (rowHeight - (labelFont.getHeight() << 1)) / 2;
		}
		int contentHeight = rowHeight;
		// The extended layout reserves 58 pixels at the right of each row for the avatar.
		if (!AppState.isExtendedLayout()) {
			avatarSpace = 0;
		} else {
			avatarSpace = 58;
		}

		int y1;
		// Draw header text
		if (wrappedLines != null) {

			int i = 0;
			y1 = y;
			FontUtil.drawGradientFrame(g, left + 1, y1, rowWidth - 2, textBlockHeight, 16777215, 13553358, false);
			g.setColor(0);
			g.setFont(textFont);
			while (i < wrappedLines.length) {
				// Only header lines overlapping the item's extent are drawn, but y advances for
				// every line so the rows below land in the right place.
				if (y1 + textFont.getHeight() > top && y1 < top + height) {

					g.drawString(wrappedLines[i], left + 2, y1 + FontUtil.getBaselineForFont(textFont), Graphics.BASELINE | Graphics.LEFT);
				}
				y += textFont.getHeight();
				y1 += textFont.getHeight();
				i++;
			}
			// A 4-pixel gap and a divider line separate the header from the first row.
			y += 4;
			y1 += 4;
			g.setColor(10066329);
			g.drawLine(left + 1, y, rowWidth - 2, y);
			y++;
			y1++;
		}
		y++;
		y1 = y;

		// Draw the items
		while (index < items.size()) {

			// y1 is the row's bottom edge; the row is drawn only when it overlaps the visible
			// extent, but its bounds are recorded either way.
			y1 += contentHeight;
			if (y1 > 0 && y1 > top && y < top + height) {
				contact = (Contact2) items.elementAt(index);
				if (index == focusIndex) {
					FontUtil.drawGrayFrame(g, left + 1, y, rowWidth - 2, rowHeight);
				}
				// The checkbox is centred vertically in the row.
				int iconY = y + (rowHeight - iconSize) / 2;
				g.setColor(0);
				g.drawRect(padding, iconY, iconSize, iconSize);
				g.setColor(16777215);
				g.fillRect(padding + 1, iconY + 1, iconSize - 1, iconSize - 1);

				// Draw check icon
				if (checked[index]) {

					g.setColor(16737792);
					int startX = padding + 3;
					int startY = iconY + 3;
					g.drawLine(startX, startY, padding + iconSize - 3, iconY + iconSize - 3);
					g.drawLine(padding + 4, startY, padding + iconSize - 3, iconY + iconSize - 4);
					g.drawLine(startX, iconY + 4, padding + iconSize - 4, iconY + iconSize - 3);
					g.drawLine(startX, iconY + iconSize - 3, padding + iconSize - 3, startY);
					g.drawLine(startX, iconY + iconSize - 4, padding + iconSize - 4, startY);
					g.drawLine(padding + 4, iconY + iconSize - 3, padding + iconSize - 3, iconY + 4);
				}

				if (index != focusIndex) {

					g.setColor(0);
				} else {

					g.setColor(16777215);
				}
				// Name and status are cut to the width left after the checkbox, margins and
				// avatar.
				String name = AppCanvas.truncate(labelFont, availableWidth, contact.getDisplayName());
				String status = AppCanvas.truncate(labelFont, availableWidth, contact.getStatusMessage());
				g.drawString(name, labelIndent, y + padding, Graphics.TOP | Graphics.LEFT);
				g.setColor(10066329);
				// The status is bottom-anchored at the row's bottom less padding, so name and
				// status sit at opposite edges.
				g.drawString(status, labelIndent, y1 - padding, Graphics.BOTTOM | Graphics.LEFT);
				if (AppState.isExtendedLayout()) {

					int x = rowWidth - avatarSpace;
					Image img = AppCanvas.getAvatarManager().getAvatar(contact.getAvatarKey());
					// Falls back to the default avatar when the manager has none for the key.
					if (img == null) img = defaultAvatar;
					int avatarY = y + (rowHeight - img.getHeight()) / 2;
					g.drawImage(img, x, avatarY, Graphics.TOP | Graphics.LEFT);
				}
				// Every row but the last gets a separator line along its bottom.
				if (index != items.size() - 1) {

					g.setColor(13553358);
					g.drawLine(left + 1, y1, rowWidth - 2, y1);
				}
			}

			ItemBounds r = new ItemBounds();
			r.x = (short) left;
			r.width = (short) rowWidth;
			r.y = (short) y;
			r.height = (short) rowHeight;
			rowBounds.addElement(r);
			y = y1;
			index++;
		}

		if (firstDraw) {

			firstDraw = false;
			announceFocused();
		}
	}

	public final boolean onPointerReleased(int x, int y) {

		this.lastPointerY = y;
		if (gestureHandler.isActive()) {

			gestureHandler.reset();
		}

		// Releases on the title bar or soft-key area, before the first paint or while a dialog is
		// open are ignored.
		if (y <= titleHeight || y >= bottomLimit || rowBounds == null || screen.getDialogStack() != null) {
			return false;
		}

		if (scrollableHeight > screen.getContentHeight()) {

			// A fling starts at scroller speed 10 or more, when the list is between its ends, at
			// the top with negative velocity, or at the bottom with positive velocity.
			if ((scrollOffset > 0 && scrollOffset < maxScrollOffset + titleHeight) || (scrollOffset == 0 && scroller.velocity < 0.0F) || (scrollOffset == maxScrollOffset + titleHeight && scroller.velocity > 0.0F)) {
				if (scroller.getSpeed() >= 10) {

					scroller.start();
				}
			}
		}

		for (int i = 0; i < rowBounds.size(); i++) {

			ItemBounds row = (ItemBounds) rowBounds.elementAt(i);
			if (row.contains(x, y)) {

				// Tapping the focused row sends FIRE; tapping another row is consumed without
				// moving focus.
				if (i == focusIndex) {

					AppCanvas.getCurrentScreen().dispatchKey(0, Canvas.FIRE);
				}
				return true;
			}
		}

		return false;
	}

	public final boolean onPointerPressed(int x, int y) {

		// Acts only after a drag has recorded pressedIndex inside the current bounds.
		if (rowBounds != null && rowBounds.size() > 0 && pressedIndex != -1 && pressedIndex < rowBounds.size()) {
			ItemBounds b = (ItemBounds) rowBounds.elementAt(pressedIndex);
			// Leaving the pressed row upward always resets the gesture tracker, and leaving it
			// downward does so only while the tracker is active.
			if (y < b.y || (y > b.getBottom() && gestureHandler.isActive())) {

				gestureHandler.reset();
			}

			if (scrollableHeight > screen.getContentHeight()) {

				scroller.moveTo(y);
				if ((y < b.y || y > b.getBottom()) && (scrollOffset > 0 && scrollOffset < maxScrollOffset + titleHeight || scrollOffset == 0 && scroller.velocity < 0.0F || scrollOffset == maxScrollOffset + titleHeight && scroller.velocity > 0.0F)) {

					// Moving outside the pressed row while scrolling is possible scrolls by the
					// scroller's velocity and clears focus, keeping it in lastFocusIndex so FIRE
					// can restore it.
					scrollOffset = AppCanvas.clamp(scrollOffset - (int) scroller.velocity, 0, maxScrollOffset);
					AppCanvas.flushDisplay();
					if (focusIndex != -1) {

						lastFocusIndex = (short) focusIndex;
					}
					focusIndex = -1;
				}
			}
			this.lastPointerY = y;
		}
		return false;
	}

	public final boolean onKeyReleased(int keyCode, int gameAction) {

		if (items == null || items.size() <= 0) {
			return false;
		}

		// An invalid focus, as after a drag scroll, restarts at the first item.
		if (focusIndex == -1 || focusIndex >= items.size()) {

			focusIndex = 0;
		}

		// Down key
		if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {

			int nextIndex = focusIndex + 1;
			// Down moves one row up to the second-to-last; reaching the last row goes through
			// scrollToEnd, and Down on the last row wraps to the top.
			if (nextIndex < items.size() - 1) {

				focusIndex++;
				focusedItem = items.elementAt(focusIndex);
				if (!isRowVisible(nextIndex)) {

					// A hidden row raises the offset by how far its bottom lies past the content
					// area, plus one pixel.
					scrollOffset = ((ItemBounds) rowBounds.elementAt(nextIndex)).getBottom() + this.paddingTop - titleHeight - screen.getContentHeight() + 1 + scrollOffset;
				}
			} else if (nextIndex == items.size() - 1) {

				scrollToEnd(true);
			} else {

				scrollToStart(true);
			}
			refreshFocus();
			return true;
		} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {

			// Go up one item
			int prevIndex = focusIndex - 1;
			// Up mirrors Down: reaching row 0 goes through scrollToStart, and Up on row 0 wraps to
			// the end.
			if (prevIndex > 0) {

				focusIndex--;
				focusedItem = items.elementAt(focusIndex);
				if (!isRowVisible(prevIndex)) {

					scrollOffset = ((ItemBounds) rowBounds.elementAt(prevIndex)).getBottom() + this.paddingTop - titleHeight - screen.getContentHeight() + 1 + scrollOffset;
				}
			} else if (prevIndex == 0) {

				scrollToStart(true);
			} else {

				scrollToEnd(true);
			}
			refreshFocus();
			return true;
		} else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {

			// Jump to top
			scrollToStart(true);
			refreshFocus();
			return true;
		} else if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {

			// Jump to bottom
			scrollToEnd(true);
			refreshFocus();
			return true;
		} else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {

			// FIRE first restores the focus a drag scroll took away.
			if (lastFocusIndex != -1) {

				focusIndex = lastFocusIndex;
				lastFocusIndex = -1;
			}

			// A hidden focused row is scrolled into view before its check is toggled.
			if (!isRowVisible(focusIndex)) {

				if (focusIndex > 0) {

					if (focusIndex > 0 && focusIndex > items.size() - 1) {

						scrollToEnd(true);
					} else {

						if (!isRowVisible(focusIndex)) {

							ItemBounds r = (ItemBounds) rowBounds.elementAt(focusIndex);
							// The offset spans from the first row's top to the focused row's
							// bottom, less the content height and 2 pixels, so that bottom comes
							// into view.
							scrollOffset = (-((ItemBounds) rowBounds.elementAt(0)).y + (r.getBottom() - screen.getContentHeight()) - 2);
						}

						// Snaps to an end when only the first or only the last row ends up
						// visible.
						if (!isRowVisible(0) && isRowVisible(items.size() - 1)) {

							scrollToEnd(true);
						} else if (isRowVisible(0)) {

							scrollOffset = 0;
						}
					}
				} else {

					scrollToStart(true);
				}
			}

			checked[focusIndex] = !checked[focusIndex];
			return true;
		}

		// Every other key is also reported as handled.
		return true;
	}

	/**
	 * A hold on a row moves focus to it and repaints without toggling its check.
	 */
	public final boolean onHold(int x, int y) {

		if (y <= titleHeight || y >= bottomLimit || rowBounds == null) {

			return false;
		}

		for (int i = 0; i < rowBounds.size(); i++) {

			ItemBounds r = (ItemBounds) rowBounds.elementAt(i);
			if (r.contains(x, y)) {

				if (i != focusIndex) {

					focusIndex = i;
					focusedItem = items.elementAt(i);
					AppCanvas.requestRepaint();
					AppCanvas.flushDisplay();
				}
				return true;
			}
		}

		return false;
	}

	public final boolean onPointerDragged(int x, int y) {

		this.lastPointerY = y;

		if (y <= titleHeight || y >= bottomLimit || rowBounds == null) {
			return false;
		}

		if (scrollableHeight > screen.getContentHeight()) {

			// Anchors the scroller at the pointer y when the list can scroll.
			scroller.setOrigin(y);
		}

		lastFocusIndex = -1;
		for (int i = 0; i < rowBounds.size(); i++) {

			ItemBounds r = (ItemBounds) rowBounds.elementAt(i);
			if (r.contains(x, y)) {

				pressedIndex = (short) i;
				gestureHandler.start(x, y);
				return true;
			}
		}
		return false;
	}

	private boolean isRowVisible(int rowIndex) {

		if (rowBounds != null && rowIndex < rowBounds.size()) {
			ItemBounds b = (ItemBounds) rowBounds.elementAt(rowIndex);
			// A row counts as visible only when it lies wholly between the title bar and the
			// soft-key area.
			return b.y > titleHeight && b.getBottom() < bottomLimit;
		} else {
			return false;
		}
	}

	/**
	 * Height is rows times rowHeight plus the header block and its divider; maxScrollOffset is how
	 * far that, plus 2, exceeds the canvas less soft keys and padding, e.g. 5 rows give 292 - 320
	 * + 30 = 2 on a 320-pixel canvas with 30-pixel soft keys and no padding.
	 */
	private void updateLayout() {

		if (items != null && items.size() > 0) {

			this.height = items.size() * rowHeight;
		}

		if (wrappedLines != null && wrappedLines.length > 0) {

			// The header block holds every wrapped line, 4 pixels of gap and the top padding.
			textBlockHeight = wrappedLines.length * textFont.getHeight() + 4 + paddingTop;
			this.height += textBlockHeight + 1;
		}

		this.scrollableHeight = this.height + 2;
		maxScrollOffset = this.scrollableHeight - AppCanvas.getCanvasHeight() + screen.getSoftKeyHeight() + paddingBottom + paddingTop;
	}

	public final int getLayoutHeight() {
		return this.height;
	}

	public final boolean isVisible() {
		return true;
	}

	public SelectionList(BaseScreen screen, Font font) {
		super(0, 20, 0, 0, 0, 0, screen);
		rowBounds = null;
		pressedIndex = -1;
		lastFocusIndex = -1;
		maxScrollOffset = -1;
		gestureHandler = null;
		// Title height and the soft-key limit are taken from this screen and bound the pointer
		// areas of every instance.
		titleHeight = this.screen.getTitleHeight();
		bottomLimit = BaseScreen.getScreenHeight() - this.screen.getSoftKeyHeight();
		if (font == null) {
			font = FontUtil.getDefaultFont();
		}
		labelFont = font;
		labelFont.getHeight();
		if (defaultAvatar == null) {
			defaultAvatar = Account.defaultAvatar;
		}
		FontUtil.getGatewayIcon("nimbuzz");
		rowHeight = 58;
		scroller = new ScrollerMovementController(canvas);
		gestureHandler = new DragTracker(this);
		// An odd icon size would be rounded down to even, keeping the centring offset whole.
		iconSize = 16;
		if (iconSize % 2 != 0) {
			iconSize--;
		}
	}

	public final void setHeader(String text, Font font) {
		if (font == null) {
			font = FontUtil.getDefaultFont();
		}
		textFont = font;
		// The header wraps to the full item width, and the layout is recomputed for it.
		wrappedLines = AppCanvas.wrapText(text, textFont, width, width, true);
		updateLayout();
	}

	public static Vector getItems() {
		return items;
	}

	/**
	 * Expects at least one item, since it reads element 0; focus resets to the first item and
	 * every item starts unchecked.
	 */
	public final void setItems(Vector items) {
		SelectionList.items = items;
		focusIndex = 0;
		focusedItem = SelectionList.items.elementAt(focusIndex);
		checked = new boolean[SelectionList.items.size()];
		updateLayout();
	}


	/**
	 * Cancels any pending avatar fetch and, in the extended layout, requests the focused contact's
	 * avatar.
	 */
	private static void announceFocused() {
		AppCanvas.getAvatarManager().cancelFetch();
		if (AppState.isExtendedLayout()) {
			if (focusedItem != null) {
				String key = null;
				if (focusedItem instanceof Contact2) {
					key = ((Contact2) focusedItem).getAvatarKey();
				}
				if (key != null) {
					AppCanvas.getAvatarManager().fetch(key);
				}
			}
		}
	}

	/**
	 * Jumps the offset to its maximum and focus to the last item.
	 */
	private void scrollToEnd(boolean b) {
		scrollOffset = maxScrollOffset;
		focusIndex = items.size() - 1;
		focusedItem = items.elementAt(focusIndex);
	}

	/**
	 * Jumps the offset to 0 and focus to the first item.
	 */
	private void scrollToStart(boolean b) {
		scrollOffset = 0;
		focusIndex = 0;
		focusedItem = items.elementAt(focusIndex);
	}

	/**
	 * Avatar requests wait while a fling is still moving.
	 */
	private void refreshFocus() {
		if (!scroller.moving) {
			announceFocused();
		}
	}

	@Override
	public void cancel() {
	}
}
