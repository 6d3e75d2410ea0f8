/*
 * Shows the account's contact groups and edits their membership in two modes held in mode. In
 * MODE_LOAD, loadGroups sorts the groups into a list with online and total counts, and the menus
 * built in onMidAction and onMenuItemChosen act on the highlighted group. In MODE_EDIT, onLoad
 * fills a check list from the roster and onLeftAction turns the ticks into group changes for
 * AppController.updateContacts. pendingState records which dialog is open, so onTextEntered,
 * onDialogConfirmed and onFileList know what a reply belongs to. onTextEntered and
 * onDialogConfirmed reset pendingState to -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GroupListScreen extends BaseScreen implements ActionListener, DialogListener, PresenceListener, ProxyListener {
	
	/**
	 * In this mode the content is the ChoiceGroup in list, which supplies the scroll values.
	 */
	private static final int MODE_EDIT = 1;
	private static final int MODE_LOAD = 2;
	/**
	 * Chooses what onLoad, onReload and the soft-key handlers do; any value other than MODE_EDIT
	 * or MODE_LOAD makes most of them do nothing.
	 */
	private int mode;
	/**
	 * Filled only by loadGroups and holds only ContactGroup objects, so it stays null for a screen
	 * that has only been shown in MODE_EDIT.
	 */
	private Vector shownGroups;
	private ChoiceGroup list;
	/**
	 * Roster items in the same order as the check list's choices, so a checked index from the list
	 * maps back to a buddy.
	 */
	private Vector buddies;
	private ContactGroup group;
	/**
	 * Overwritten by each loadGroups pass from AppData.canEditGroups(); it enables the create,
	 * edit and some chat menu entries.
	 */
	private boolean showAll = true;
	
	public final boolean onContentDragged(int keyCode, int state) {
		return false;
	}
	
	public final boolean onContentPressed( int keyCode, int state ) {
		return false;
	}
	
	public final boolean handleSelectKey(int keyCode, int state) {
		return false;
	}
	
	public final boolean onContentReleased( int keyCode, int state ) { 
		return false;
	}
	
	public final void onDialogCancelled(int subId) {
		this.display.closeDialog();
	}
	
	/**
	 * Reached only while pendingState is 9, which the file-listing request in onMenuItemChosen
	 * sets; other replies just close the dialog.
	 */
	public final void onFileList(int listType, Vector buddies) {
		this.display.closeDialog();
		switch (this.pendingState) {
		case 9:
			
			// A listType of 3 asks the picker to check contact status; any other type shows the
			// listing without that check.
			boolean checkStatus = listType == 3;

			RosterItem[] reachable = group.getReachable();
			
			this.display.showPicker(0, buddies, checkStatus, reachable, 1);
			break;
		}
	}
	
	/**
	 * Presence changes redraw the list only in MODE_LOAD, so the counts stay current; types other
	 * than 2 and 3 are ignored.
	 */
	public final void onPresence(Contact2 user, ScreenEvent event, int type) {
		if (mode != MODE_LOAD) {
			return;
		}
		
		switch (type) {
		case 2:
		case 3:
			reloadGroups();
			break;
		}
	}
	public final void onPictureTaken(byte[] data) {}
	public final void onAudioCaptured(byte[] data, long d2) {}
	public final void onCaptureError(Exception e, boolean recoverable) {}
	public final void onError(Exception e) {}
	public final void onFileOpened(FileEntry bc) {}
	public final void onContactsRead(ContactEntry[] entry) {}
	public final void onContactsWritten() {}
	public final void onStreamFinished() {}
	public final void onDialogDismissed(int subId) {}
	public final void onPaint(GraphicsPainter g) {}
	public final void updateScrollHeight() {}
	public final void layoutSoftKeys() {}
	
	/**
	 * In MODE_EDIT the scroll position is read from the check list once onLoad has created it, and
	 * from the base screen before that.
	 */
	protected final int getScrollOffset() {
		switch (mode) {
		case MODE_EDIT:
			return this.list != null ? this.list.getScrollOffset() : super.getScrollOffset();
		default:
			return super.getScrollOffset();
		}
	}
	
	protected final int getScrollableHeight() {
		switch (mode) {
		case MODE_EDIT:
			return this.list != null ? this.list.getScrollableHeight() : super.getScrollableHeight();
		default:
			return super.getScrollableHeight();
		}
	}
	
	/**
	 * Synchronized so that a presence update cannot rebuild the items while another rebuild is
	 * running.
	 */
	private synchronized void reloadGroups() {
		super.clearItems();
		loadGroups();
		super.layoutItems();
	}
	
	/**
	 * Static, so all instances share the last images loaded; initScreen loads them only for a
	 * screen built in MODE_LOAD.
	 */
	private static Image listIcon;
	private static Image groupIcon;
	
	public final void setGroup(ContactGroup group) {
		this.group = group;
	}
	public final void setMode(int newMode) {
		this.mode = newMode;
	}
	
	/**
	 * Registering with AppData before initScreen lets presence events reach onPresence from the
	 * start.
	 */
	public GroupListScreen(int newMode) {
		this.mode = newMode;
	    AppData.setListener(this);
	    initScreen();
	}
	
	public GroupListScreen(int mode, ContactGroup group) {
		this.mode = mode;
	    this.group = group;
	    AppData.setListener(this);
	    initScreen();
	}
	
	// true when the name clashes with neither the built-in group nor a service name
	private static boolean isAllowedName(String groupName) {
		// The check ignores case: "WORK" and "work" match the same reserved name, and the caller's
		// own string is left unchanged.
		groupName = groupName.toLowerCase();
		if (groupName.equals(AppData.getString((short) 257).toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("buzzaa").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("voipnim").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("google").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("gtalk").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("live").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("nimbuzz").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("yahoo").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("skype").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("fb").toLowerCase())
				|| groupName.equals(ImageLoader.getServiceDisplayName("twitter").toLowerCase())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only MODE_LOAD needs the two list icons; an edit screen loads none.
	 */
	private void initScreen() {
		this.hasHint = true;

		switch (this.mode) {
		case MODE_LOAD:
			listIcon = ImageLoader.loadImage( "all" );
			groupIcon = ImageLoader.loadImage( "groupchat" );
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving the edit screen drops the group from the group list when it has no members, then
	 * shows the group list again.
	 */
	public final void onRightAction() {
		switch (this.mode) {
		case MODE_EDIT:
			if (group.getItemCount() == 0) {
				AppData.getGroups().removeElement(group);
			}
			this.mode = MODE_LOAD;
			refresh();
			break;
		case MODE_LOAD:
			this.display.goBack();
			return;
		}
	}	
	
	/**
	 * Sets the soft keys and the root menu for the current mode; onLoad calls it last, after
	 * loadGroups has updated showAll.
	 */
	public final void onReload() {
		switch (this.mode) {
		case MODE_EDIT:
			setLeftLabel(AppData.getString((short) 42));
			setRightLabel(AppData.getString((short) 8));
			break;
		case MODE_LOAD:
			// When groups cannot be edited, the root menu and left label are left unchanged and
			// only the right label is set.
			if (showAll) {
				MenuItem[] menu = new MenuItem[3];
				menu[0] = new MenuItem(2, AppData.getString((short) 310), null, this.showAll, false);
				menu[1] = new MenuItem(false);
				// Entry 3 (chat actions) is enabled only if the default group has group chat items
				// or an online contact.
				boolean canAdd = AppState.getDefaultGroup().hasGroupChatItems();
				boolean canMessage = AppState.getDefaultGroup().hasOnlineContact();
				menu[2] = new MenuItem(3, AppData.getString((short) 13), null,
						this.showAll && (canAdd || canMessage), true);
				setRootMenuItems(menu);

				setLeftLabel( AppData.getString((short) 38) );
			}

			setRightLabel( AppData.getString((short) 6) );
			return;
		}
	}
	
	/**
	 * item.top carries the id given to the MenuItem, and that id picks the case below.
	 */
	public final void onMenuItemChosen(MenuPanel item) {
		
		// The highlighted group replaces this.group before the dispatch, so the actions that use
		// group act on the entry under the cursor.
		if(this.shownGroups.elementAt(this.selectedItem) instanceof ContactGroup){
			group = (ContactGroup)this.shownGroups.elementAt(this.selectedItem);
		}
		
		switch (item.top) {
		case 1:
			group.selected = true;
			AppData.setCurrentGroup(group);
			this.display.goBack();
			AppController.refreshRoster();
			return;
		case 2:
			this.pendingState = 2;
			this.display.showTextInput( null, this,
					AppData.getString((short) 535), null, 25,
					TextField.NON_PREDICTIVE, false, null, null, false );
			return;
		// The chat submenu for the default group: the first label becomes string 321 instead of
		// 366 when a chat room with the group's name already exists.
		case 3: {
			ContactGroup defaultGroup = AppData.getDefaultGroup();
			if (defaultGroup != null) {
				AppCanvas.getStatusScreen().setPayload(defaultGroup);
				boolean canAdd = defaultGroup.hasGroupChatItems();
				boolean canMessage = defaultGroup.hasOnlineContact();
				ChatRoomManager chatRooms = AppCanvas.getChatScreen();
				String label = AppData.getString((short) 366);
				if (chatRooms != null) {
					if (ChatRoomManager.findByName(defaultGroup.name) != null) {
						label = AppData.getString((short) 321);
					}
				}
				openMenu(new MenuItem[] {
						new MenuItem(7, label, null, this.showAll && canAdd, false),
						new MenuItem(8, AppData.getString((short) 357), null, this.showAll && canMessage, false) },
						item);
				return;
			}
			break;
		}
		// combo counts the optional entries: it starts at 1 and may reach 3. For example, with
		// group pictures and messaging both available, combo is 3 and the menu has 5 entries with
		// ids 7 to 11.
		case 4: {
			int combo = 1;
			final boolean canAdd = this.group.hasGroupChatItems();
			final boolean canEdit = this.group.hasActiveContact();
			boolean canInvite = false;
			boolean canSendMsg = false;
			if (this.display.groupPictureEnabled) {
				combo++;
				canInvite = true;
			}
			if (this.display.isMessagingAvailable() && canEdit) {
				combo++;
				canSendMsg = true;
			}
			final boolean canSend = group.hasReachable();

			String label = AppData.getString((short) 366);
			ChatRoomManager chatRooms = AppCanvas.getChatScreen();
			if (chatRooms != null) {
				boolean isGroupChat = ChatRoomManager.findByName(this.group.name) != null;
				if (isGroupChat) {
					label = AppData.getString((short) 321);
				}
			}
			
			// The two base slots plus combo give the three fixed entries and up to two optional
			// ones; pos tracks the next free slot so entry 11 lands at index 3 or 4.
			final MenuItem[] menu = new MenuItem[combo + 2];
			menu[0] = new MenuItem(7, label, null, canAdd, false);
			menu[1] = new MenuItem(8, AppData.getString((short) 357), null, canEdit, false);
			menu[2] = new MenuItem(9, AppData.getString((short) 532), null, canSend, false);
			int pos = 3;
			if (canInvite) {
				menu[3] = new MenuItem(10, AppData.getString((short) 359), null, canSend, false);
				pos++;
			}
			if (canSendMsg) {
				menu[pos] = new MenuItem(11, AppState.getString((short) 360), null, group.hasOnlineContact(), false);
			}
			openSubDialog(menu, item, null);
			return;
		}
		case 5:
			openSubDialog(new MenuPanel[] { 
					new MenuItem(12, AppData.getString((short) 21), null, this.showAll, false),
					new MenuItem(13, AppData.getString((short) 536), null, true, false),
					new MenuItem(14, AppData.getString((short) 15), null, true, false) },
					item, null);
			return;
		// Ids 7 and 8 hand the action to the status screen, whose payload onMidAction or case 3
		// set to the chosen group.
		case 7:
			ErrorLogger.pendingAction = 1;
			AppCanvas.getStatusScreen().executeAction();
			return;
		case 8:
			ErrorLogger.pendingAction = 2;
			AppCanvas.getStatusScreen().mode = 1;
			AppCanvas.getStatusScreen().executeAction();
			return;
		// Normal groups start a file listing whose reply arrives in onFileList under pendingState
		// 9; special groups navigate to a fixed screen.
		case 9:
			this.pendingState = 9;
			this.display.setSelectedContacts((RosterItem[]) null);
			if (!group.isSpecialGroup()) {
				new Jsr75Proxy(this).requestRootListing();
				return;
			}
			this.display.navigate(17, 1);
			return;
		case 10: {
			if (!group.isSpecialGroup()) {
				RosterItem[] reachable = group.getReachable();
				this.display.showPicker(30, null, false, reachable, 1);
				return;
			}
			this.display.navigate(18, 1);
			return;
		}
		// Normal groups start a group message to their reachable members only when
		// checkMessaging(false) allows it; special groups navigate instead, also behind a
		// messaging check.
		case 11: {
			if (!group.isSpecialGroup()) {
				RosterItem[] reachable = group.getReachable();
				this.display.setSelectedContacts(reachable);
				if (this.display.checkMessaging(false)) {
					this.display.startGroupMessage(reachable);
					return;
				}
				break;
			}
			if (this.display.checkMessaging(true)) {
				this.display.navigate(19, 1);
				return;
			}
			break;
		}
		// onLeftAction reads pendingState 12 to choose string 616 over 615 for its alert.
		case 12:
			this.pendingState = 12;
			this.display.showGroupScreen(1, group);
			break;
		// The rename prompt is prefilled with the current name and limited to 25 characters, the
		// same limit used for a new group.
		case 13:
			this.pendingState = 13;
			this.display.showTextInput(
					null,  
					this,
					AppData.getString((short) 536),
					this.group.name,
					25,
					TextField.NON_PREDICTIVE,
					false,  
					null, null, false);
			return;
		// The delete confirmation returns through onDialogConfirmed, where pendingState 14 selects
		// the removal.
		case 14:
			this.pendingState = 14;
			this.display.showMessage(7, null, AppState.getString((short) 258, this.group.name), this);
			return;
		}
	}
	
	/**
	 * Builds the per-group context menu for the highlighted entry in MODE_LOAD; other modes ignore
	 * the middle key.
	 */
	public final void onMidAction() {
		switch (this.mode) {
		case MODE_LOAD:
			
			Object selected = shownGroups.elementAt(selectedItem);
			if (selected instanceof ContactGroup) {
				ContactGroup group = (ContactGroup) selected;
				
				// The status screen gets the group first, so that entries 7 and 8 chosen later in
				// the submenus act on it.
				AppCanvas.getStatusScreen().setPayload(selected);
				
				final boolean isDefaultGroup = group.name
						.equals(AppData.getString((short) 257));				
				final String groupName = ImageLoader
						.getServiceDisplayName(group.name);
				// Actions (id 4) need a non-priority group with someone online; manage (id 5) is
				// refused for the default group and for priority groups.
				final MenuItem[] menu = new MenuItem[] {
						new MenuItem(1, AppData.getString((short) 332,
								groupName), null, true, false),
						new MenuItem(false),
						new MenuItem(4, AppData.getString((short) 585), null,
								!group.isPriority() && group.countOnline() > 0, 
								true),
						new MenuItem(5, AppData.getString((short) 343), null,
								!isDefaultGroup
								&& !group.isPriority(), 
								true)
				};

				this.pushDialog(MenuItem.createMenu(menu, this,
						this, groupName));
			}
			break;
		}
	}
	
	/**
	 * Rebuilds shownGroups and the list items in sorted order, and prunes empty ordinary groups
	 * from the shared group list.
	 */
	private void loadGroups() {
		this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth,
				AppData.getString((short) 192)));
		final Vector roster = AppData.getGroups();

		final Vector emptyGroups = new Vector(roster.size() - 2);
		shownGroups = new Vector(roster.size());

		if (roster.size() > 0) {
			final Vector sorted = new Vector(roster.size());

			for (int i = 0; i < roster.size(); i++) {

				Object node = roster.elementAt(i);
				// Roster entries that are not ContactGroup objects are skipped and never shown.
				if (!(node instanceof ContactGroup))
					continue;

				ContactGroup g = (ContactGroup) node;
				if (sorted.size() == 0) {
					sorted.addElement(g);
				} else {

					// binary search for the sorted insert position
					int l = 0;
					int r = sorted.size() - 1;
					int m;
					int diff;

					// Binary search for the insert slot. With sorted [A, C] and g = B: m=0 gives
					// diff>0, so l=1; m=1 gives diff<0, so r=0; then B is inserted at 1. An equal
					// element sends the search left, so g goes before its equals.
					while (l <= r) {
						m = (l + r) / 2;
						diff = g.compareGroups((ContactGroup) sorted.elementAt(m));

						if (diff > 0) {
							l = m + 1;
						} else {
							r = m - 1;
						}
					}

					sorted.insertElementAt(g, l);
				}
			}

			for (int i = 0; i < sorted.size(); i++) {
				ContactGroup g = (ContactGroup) sorted.elementAt(i);

				final int itemCount = g.getItemCount();
				// Special groups are listed even when empty; an ordinary group with no members is
				// queued for removal instead.
				if (g.isSpecialGroup() || itemCount != 0) {
					Image icon;

					StringBuffer buffer = new StringBuffer( 100 );
					
					if( g.isPriority() ) {
						icon = ImageLoader.getGatewayIcon( g.name );
						buffer.append(ImageLoader.getServiceDisplayName(g.name));
					} else{
						if (g.isSpecialGroup()) {
							icon = listIcon;
						} else {
							icon = groupIcon;
						}
						buffer.append(g.name);
					}
					// The label reads as name, then online/total, e.g. "Work (2/5)" for five
					// members with two online.
					buffer.append(" (").append(g.countOnline()).append('/').append(itemCount).append(')');

				
					CheckItem item = new CheckItem(0, 20, 1, 0,
							2, 2, this, this.font,
							icon, null, null, buffer.toString());
					this.addItem(item);
					// shownGroups stays index-aligned with the added list items, so selectedItem can
					// index it directly.
					shownGroups.addElement(g);
					
				} else{
					emptyGroups.addElement( g );
				}
			}
		}

		// Read after the list is built, so onReload, which runs next, sees the current permission.
		showAll = AppData.canEditGroups();
		
		// Empty groups are removed only after the sorted pass, because that loop reads sorted rather
		// than the roster.
		if ( emptyGroups.size() != 0  ) {
			for( int i = 0; i < emptyGroups.size(); i++ ) {
				AppData.getGroups().removeElement( emptyGroups.elementAt( i ) );
			}
		}
	}
	
	/**
	 * Builds the content for the current mode and then calls onReload for the soft keys and menu.
	 */
	public final void onLoad() {
		// -1 makes the base screen work out the scroll thumb size again for the new content.
		this.scrollThumbHeight = -1;
		
		switch (this.mode) {
		case MODE_EDIT:
			this.setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth,
					AppState.getString((short) 534, group.name)));
			this.list = new ChoiceGroup(BaseScreen.screenWidth, this.contentHeight, 4, this,
					1, this.font);
			addItem(this.list);
			this.list.setHeader(AppData.getString((short) 259),
					this.font );

			// The buddies order fixes the choice indexes; onLeftAction maps checked states back
			// through this same vector.
			this.buddies = AppState.getRosterItems(false);
			String[] choices = new String[this.buddies.size()];
			RosterItem buddy;
			for (int i = 0; i < choices.length; i++) {

				buddy = (RosterItem) this.buddies.elementAt(i);
				choices[i] = buddy.getDisplayName();
				// Buddies from networks other than "nimbuzz" get their service's display name
				// appended in brackets to tell them apart.
				if (!buddy.network.equals("nimbuzz")) {
					choices[i] = new StringBuffer().append(buddy.getDisplayName()).append( " (" )
					.append( ImageLoader.getServiceDisplayName( buddy.network ) ).append( ')' ).toString();
				}
			}
			this.list.setItems(choices);

			// preselect members of the group
			Vector items = this.group.getItems();
			int len = items.size();
			for (int i = 0; i < len; i++) {
				buddy = (RosterItem) items.elementAt(i);
				// A member not found in buddies stays unchecked, and so onLeftAction removes it
				// from the group on save.
				final int index = this.buddies.indexOf(buddy);
				if (index != -1) {
					this.list.setChecked(index, true);
				}
			}
		break;
		case MODE_LOAD:
			loadGroups();
			break;
		default:
			break;
		}

		onReload();
	}
	
	/**
	 * Saves the ticks of the edit list; in MODE_LOAD the left key does nothing here.
	 */
	public final void onLeftAction() {
		boolean refresh = true;
		
		switch (this.mode) {
		case MODE_EDIT:
			// At least one buddy must stay ticked; otherwise alert 202 is shown and the screen
			// stays in edit mode.
			if (0 < this.list.countChecked()) {
				final short message = this.pendingState == 12 ? 
						(short) 616 
						: (short) 615;
				
				this.display.showMessage(3, null, AppState
						.getString(message), this);
				
				// buddy list
				Vector members = group.getItems();
				// newly selected buddies
				Vector checked = new Vector(list.countChecked());
				// first add the buddies that were selected
				final boolean[] selections = list.getCheckedStates();
				// selections is index-aligned with buddies, so index i picks the buddy shown at
				// row i.
				for (int i = 0; i < selections.length; i++) {
					if (selections[i]) {
						checked.addElement(buddies
								.elementAt(i));
					}
				}
				
				Vector vector = new Vector(members.size());
				
				// The index is advanced only when a member is kept, so after a removal the member
				// that moves into slot i is read next. This ends only if group.removeItem shrinks
				// members. Each changed buddy, removed or added, collects in vector for one
				// update.
				RosterItem buddy;
				// do an intersection (delete buddies not selected)
				for (int i = 0; i < members.size();) {
					buddy = (RosterItem) members.elementAt(i);
					// buddy was deleted from the group
					if (checked.indexOf(buddy) == -1) {

						final int oldLength = buddy.groups.length;
						final String[] newGroups;

						// The name list loses exactly one entry, which assumes the group name
						// appears once: {"Work","Friends"} minus "Work" gives {"Friends"}. A buddy
						// in only this group is left with null.
						if (oldLength >= 2) {
							newGroups = new String[oldLength - 1];
							for (int j = 0, k = 0; j < oldLength; j++) {
								if (!buddy.groups[j].equals(group.name)) {
									newGroups[k++] = buddy.groups[j];
								}
							}
						} else {
							newGroups = null;
						}
						buddy.groups = newGroups;
						group.removeItem(buddy);
						vector.addElement(buddy);
						continue;
					}
					++i;
				}
				// do a union (add buddies selected from the list)
				for (int i = 0, n = checked.size(); i < n; i++) {
					buddy = (RosterItem) checked.elementAt(i);
					// new user selected
					if (members.indexOf(buddy) == -1) {
						final String[] newGroups;
						// The group name goes at the end: {"Friends"} becomes {"Friends","Work"},
						// and null becomes {"Work"}.
						if (buddy.groups != null) {
							newGroups = new String[buddy.groups.length + 1];
							System.arraycopy(buddy.groups, 0, newGroups, 0,
									buddy.groups.length);
						} else {
							newGroups = new String[1];
						}
						newGroups[newGroups.length - 1] = group.name;
						buddy.groups = newGroups;
						group.addItem(buddy);
						vector.addElement(buddy);
					}
				}

				// contacts, nicks and groups are parallel arrays, one slot per changed buddy, as
				// updateContacts takes them.
				if (vector.size() > 0) {
					int count = vector.size();
					String[] contacts = new String[count];
					String[] nicks = new String[count];
					String[][] groups = new String[count][];

					for (int i = 0; i < count; i++) {
						RosterItem member = (RosterItem) vector.elementAt(i);
						contacts[i] = member.jid;
						nicks[i] = member.name;
						groups[i] = member.groups;
					}
					AppController.updateContacts(contacts, nicks, groups);
				}

			} else {
				this.pendingState = 2;
				this.display.showMessage(3, null, AppState
						.getString((short) 202),
						this);
				refresh = false;			
			}
			
			if (refresh) {
				this.mode = MODE_LOAD;
				refresh();
			}
			
			break;
		}
	}
	
	/**
	 * Every confirmed dialog refreshes the screen; only pendingState 14 also deletes the group
	 * first.
	 */
	public final void onDialogConfirmed(int subId) {
		this.display.closeDialog();
		
		switch (this.pendingState) {
		case 14:
			// Each member loses this group's name: {"Work","Friends"} becomes {"Friends"}, and a
			// single {"Work"} becomes null, which leaves that slot of groups null too.
			Vector vector = group.getItems();
			int count = vector.size();
			
			String[] contacts = new String[count];
			String[] nicks = new String[count];
			String[][] groups = new String[count][];
			
			RosterItem buddy;
			for (int i = 0; i < count; i++) {
				buddy = (RosterItem)vector.elementAt(i);
				contacts[i] = buddy.jid;
				nicks[i] = buddy.name;
				
				if (buddy.groups.length >= 2) {
					groups[i] = new String[buddy.groups.length - 1];
					
					for (int j = 0, k = 0; j < buddy.groups.length; j++) {
						if (!buddy.groups[j].equals(group.name)) {
							groups[i][k++] = buddy.groups[j];
						}
					}
					buddy.groups = groups[i];
				} else {
					buddy.groups = null;
				}
			}
			
			this.display.showMessage(3, null, AppState
					.getString((short) 612),
					this);
			AppController.updateContacts(contacts, nicks, groups);
		
			// The group leaves the list and the default group becomes current after the server
			// update is sent.
			AppData.getGroups().removeElement(this.group);
			
			AppData.setCurrentGroup(AppData.getDefaultGroup());
			
			refresh();
		
			break;
		default:
			refresh();
			break;
		}
		
		// Cleared in all paths, so a later dialog is not taken for the same action.
		this.pendingState = -1;
	}
	
	/**
	 * A null reply skips all handling, but pendingState is still cleared and a repaint is still
	 * asked for.
	 */
	public final void onTextEntered(String text) {
		if (text != null) {
			text = text.trim();
			// The input is trimmed first, so a name of only spaces counts as empty. isAllowedName
			// returns true when the name is allowed.
			if (text.compareTo("") != 0 && isAllowedName(text)) {
				switch (this.pendingState) {
				case 2:
					if (AppData.findGroup(text) == null) {
						ContactGroup g = new ContactGroup(text);
						g.setOwner(AppState.getAccount().domain, AppState.getAccount().username);
						// A new group goes just before the last entry of the group list, and the
						// edit screen opens so members can be picked.
						AppData.getGroups().insertElementAt(g, AppData.getGroups().size() - 1);
						this.display.showGroupScreen(1, g);
						break;
					}
					this.display.showMessage(3, null, AppState.getString((short) 261), this);
					break;
				case 13: {
					// A name another group has already is refused, as at creation.
					final ContactGroup named = AppData.findGroup(text);
					// Renaming a group to its own name passes; only a different group with that
					// name is refused.
					if (named != null && named != group) {
						this.display.showMessage(3, null, AppState.getString((short) 261), this);
						break;
					}
					final String oldName = group.name;
					
					group.name = text;
					
					Vector vector = group.getItems();
					int count = vector.size();
					
					String[] contacts = new String[count];
					String[] nicks = new String[count];
					String[][] groups = new String[count][];
					
					RosterItem buddy;
					for (int i = 0; i < count; i++) {
						buddy = (RosterItem)vector.elementAt(i);
						
						contacts[i] = buddy.jid;
						nicks[i] = buddy.name;

						// Each member's name array is changed in place at the first match, so
						// groups[i] refers to the same array the buddy keeps.
						for (int j = 0; j < buddy.groups.length; j++) {
							if (buddy.groups[j].equals(oldName)) {
								buddy.groups[j] = text;
								break;
							}
						}
						groups[i] = buddy.groups;
					}

					AppController.updateContacts(contacts, nicks, groups);
					
					this.display.showMessage(
							3, null, 
							AppData.getString((short) 613), 
							this);
					refresh();					
					break;
				}
				default:
					break;
				}
			} else {
				// An empty name or a reserved name is refused with its own alert. The distinction
				// comes from calling isAllowedName again.
				switch (this.pendingState) {
				case 2:
				case 13:
					if (!isAllowedName(text)) {
						this.display.showMessage(
								3, null, 
								AppData.getString((short) 262), 
								this );
						
					} else{
						this.display.showMessage(
								3, null, 
								AppData.getString((short) 610), 
								this );
					}
					break;
				default:
					break;
				}
			}
		}
		
		// Reached after every reply, valid or not, so pendingState never outlives a text dialog.
		this.pendingState = -1;
		AppCanvas.requestRepaint();
	}
}
