/*
 * Shows one history entry, chosen by type and entry, in one of two states. The menu state shows
 * the entry's details and a root menu built by type. The contact-pick state lists roster contacts
 * as a checklist, and the checked ones get the entry's label forwarded to them. Menu item 2 enters
 * contact pick and the right action leaves it. Menu items 12 and 13 hand a contact to the status
 * screen. The dialog callbacks finish confirmations: in the menu state, confirming with any key
 * code but 3 deletes the entry and moves to defaultAction, or to 8 when it is -1.
 */
package unnamed;

import java.util.Vector;


public final class AccountSelectScreen extends BaseScreen implements DialogListener {

	/**
	 * STATE_MENU and STATE_CONTACT_PICK, the latter declared with the fields below, are the only
	 * values assigned to state; updateHint, the scroll overrides and every dialog callback branch
	 * on them.
	 */
	static final int STATE_MENU = 1;

	/**
	 * None of the four pointer and key handlers consumes its event: each returns false for any
	 * input.
	 */
	public final boolean onContentPressed(int i, int j)
	{
		return false;
	}

	public final boolean handleSelectKey(int i, int j)
	{
		return false;
	}

	public final boolean onContentReleased(int i, int j)
	{
		return false;
	}

	public final boolean onContentDragged(int i, int j)
	{
		return false;
	}

	/**
	 * A state value other than these two leaves hasHint unchanged; onLoad may still clear it in
	 * contact pick when no contact is listed.
	 */
	private void updateHint()
	{
		switch(state)
		{
		case STATE_MENU:
			hasHint = false;
			break;

		case STATE_CONTACT_PICK:
			hasHint = true;
			break;
		}
	}

	/**
	 * defaultAction -1 means "no explicit target", so onRightAction and onDialogConfirmed fall
	 * back to 8; returnToMenu makes the right action show the main menu instead.
	 */
	public AccountSelectScreen(int type, HistoryEntry account, boolean returnToMenu)
	{
		defaultAction = -1;
		this.type = type;
		this.account = account;
		state = STATE_MENU;
		this.returnToMenu = returnToMenu;
		updateHint();
	}

	/**
	 * Delegates with returnToMenu false, then overrides defaultAction, so leaving or deleting goes
	 * to that target rather than 8.
	 */
	public AccountSelectScreen(int type, HistoryEntry account, int defaultAction)
	{
		this(type, account, false);
		this.defaultAction = defaultAction;
	}

	public final void onPaint(GraphicsPainter g)
	{
	}

	public final void onMidAction()
	{
	}

	/**
	 * Only the contact-pick state takes focus.
	 */
	public final boolean isFocusable()
	{
		if(state != STATE_MENU)
		{
			return true;
		}
		return false;
	}

	/**
	 * With no list (no contact survived onLoad's filter) this returns 0 rather than the base
	 * value.
	 */
	protected final int getScrollableHeight()
	{
		if(state != STATE_CONTACT_PICK)
		{
			return super.getScrollableHeight();
		}
		if(list != null)
		{
			return list.getScrollableHeight();
		} else
		{
			return 0;
		}
	}

	protected final int getScrollOffset()
	{
		if(state != STATE_CONTACT_PICK)
		{
			return super.getScrollOffset();
		}
		if(list != null)
		{
			return list.getScrollOffset();
		} else
		{
			return 0;
		}
	}

	/**
	 * In contact pick, cancelling reopens this entry through navigateTo(type, account) instead of
	 * just closing the dialog; onDialogDismissed gives the same outcome with its branches in
	 * reverse order.
	 */
	public final void onDialogCancelled(int keyCode)
	{
		if(state != STATE_CONTACT_PICK)
		{
			display.closeDialog();
			return;
		} else
		{
			display.navigateTo(type, account);
			return;
		}
	}

	public final void onDialogDismissed(int keyCode)
	{
		if(state == STATE_CONTACT_PICK)
		{
			display.navigateTo(type, account);
			return;
		} else
		{
			display.closeDialog();
			return;
		}
	}

	public final void onDialogConfirmed(int keyCode)
	{
		// Key code 3 never deletes. For example, with defaultAction -1 in the menu state, any
		// other key code removes the entry and then calls navigateTo(8, null), passing no entry,
		// unlike onRightAction.
		switch(keyCode)
		{
		default:
			if(state == STATE_CONTACT_PICK)
			{
				display.navigateTo(type, account);
				return;
			}
			// The entry is deleted before the list opens again; defaultAction -1 falls back to
			// list 8.
			AppState.removeHistoryEntry(type, account.id);
			if(defaultAction == -1)
			{
				display.navigateTo(8, null);
				return;
			} else
			{
				display.navigateTo(defaultAction, null);
				return;
			}

		case 3:
			if(state == STATE_CONTACT_PICK)
			{
				display.navigateTo(type, account);
				return;
			} else
			{
				display.closeDialog();
				return;
			}
		}
	}

	/**
	 * A first press only steps back from contact pick to the menu and rebuilds it; after that the
	 * screen is left through the main menu, defaultAction or 8, with the entry passed along.
	 */
	public final void onRightAction()
	{
		if(state == STATE_CONTACT_PICK)
		{
			state = STATE_MENU;
			updateHint();
			refresh();
			return;
		}
		if(returnToMenu)
		{
			display.showMenu();
			return;
		}
		if(defaultAction == -1)
		{
			display.navigateTo(8, account);
			return;
		} else
		{
			display.navigateTo(defaultAction, account);
			return;
		}
	}

	public final void onLeftAction()
	{
		switch(state)
		{
		case STATE_MENU:
		default:
			break;

		case STATE_CONTACT_PICK:
			// With no list, nothing happens; a list with nothing checked shows message 3 and
			// forwards nothing.
			if(list != null)
			{
				if(list.countChecked() != 0)
				{
					// Checked index i maps to contacts.elementAt(i) because onLoad built the list
					// rows from contacts in the same order after filtering.
					boolean checked[] = list.getCheckedStates();
					for(int i = 0; i < checked.length; i++)
					{
						if(checked[i])
						{
							AppCanvas.forwardMessage(((RosterItem)contacts.elementAt(i)).jid, targetLabel);
						}
					}

					display.showMessage(2, null, AppData.getString((short) 425), this);
					break;
				}
				display.showMessage(3, null, AppData.getString((short) 202), this);
			}
			break;
		}
	}

	public final void onLoad()
	{
		// The title is built from account.sender in both states; the right label is set after the
		// switch whatever the state.
		setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 560, account.sender)));
		switch(state)
		{
		case STATE_MENU:
			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, account.serviceName + " " + account.userName, smallFont));
			// targetLabel is read here and used later in onLeftAction; if it is null, no label row
			// is added, and forwardMessage then gets null.
			targetLabel = AppState.getLabel(type, account.id);
			if (targetLabel != null)
			{
				addItem(new TextItem(0, 20, 8, 4, 2, 2, this, targetLabel, font));
			}
			onReload();
			break;

		case STATE_CONTACT_PICK:
			boolean empty = true;
			list = null;
			// list is cleared first, so with no surviving contacts the scroll overrides report 0.
			contacts = AppData.getRosterItems(false);
			if(contacts != null)
			{
				// keep only other nimbuzz contacts
				for(int i = 0; i < contacts.size(); )
				{
					RosterItem item = (RosterItem)contacts.elementAt(i);
					// Kept items advance i; a removed item does not, because removeElementAt
					// shifts the next element into slot i. E.g. [self, B, C on another network]:
					// self removed, B kept at 0, C removed, leaving size 1.
					if(!item.matchesJid(account.from) && item.network.equals("nimbuzz"))
					{
						i++;
						continue;
					}
					contacts.removeElementAt(i);
				}

				if(contacts.size() > 0)
				{
					empty = false;
					list = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);
					addItem(list);
					list.setHeader(AppData.getString((short) 381), font);
					String names[] = new String[contacts.size()];
					for(int i = 0; i < contacts.size(); i++)
					{
						names[i] = ((RosterItem)contacts.elementAt(i)).getDisplayName();
					}

					list.setItems(names);
					// The left label appears only when a list exists.
					setLeftLabel(AppData.getString((short) 51));
				}
			}
			// empty stays true when there are no buddies or none survive the filter, so an
			// empty-state label is shown.
			if(empty)
			{
				addItem(new TextItem(0, 20, 8, 0, 2, 2, this, AppState.getString((short) 383), font));
				hasHint = false;
			}
			// Contact pick has no root menu.
			setRootMenuItems(null);
			break;

		default:
			break;
		}
		setRightLabel(AppData.getString((short) 6));
	}

	/**
	 * Type 1 gets ids 1 (enabled only when account.from is a known contact), 2, a separator and 3;
	 * type 2 omits id 1; any other type passes null items.
	 */
	public final void onReload()
	{
		MenuItem items[] = null;
		Contact2 contact = AppState.findContact(account.from);
		switch(type)
		{
		default:
			break;

		case 1:
			items = new MenuItem[4];
			items[0] = new MenuItem(1, AppData.getString((short) 45), null, contact != null, true);
			items[1] = new MenuItem(2, AppData.getString((short)  25));
			items[2] = new MenuItem(false);
			items[3] = new MenuItem(3, AppData.getString((short) 15));
			break;

		case 2:
			items = new MenuItem[3];
			items[0] = new MenuItem(2, AppData.getString((short) 25));
			items[1] = new MenuItem(false);
			items[2] = new MenuItem(3, AppData.getString((short) 15));
			break;
		}
		setRootMenuItems(items);
	}

	public final void onMenuItemChosen(MenuPanel menuitem)
	{
		switch(menuitem.top)
		{
		case 1:
			// An unknown sender still gets a temporary Contact2 built from the entry's from and
			// sender, so the submenu can be offered.
			Contact2 contact = AppState.findContact(account.from);
			if(contact == null)
			{
				contact = new Contact2(account.from, account.sender, null, null, 0, null);
			}
			String label = AppData.getString((short) 365);
			boolean inRoom = false;
			// The label and canSend depend on membership in a chat room, which is checked only
			// while a chat screen exists.
			if(AppCanvas.getChatScreen() != null)
			{
				inRoom = ChatRoomManager.contains(contact);
				if(inRoom) {
					label = AppData.getString((short) 320);
				}
			}
			boolean canSend = contact.canSend(inRoom);
			boolean available = contact.getBuddy().isAvailable();
			MenuItem items[] =
			{
				new MenuItem(12, label, null, canSend, false)
				,
				new MenuItem(13, AppData.getString((short) 358), null, available, false)
			};
			openMenu(items, menuitem);
			return;

		case 2:
			state = STATE_CONTACT_PICK;
			updateHint();
			refresh();
			return;

		case 3:
			// The answer arrives in onDialogConfirmed, which deletes the entry unless the key code
			// is 3.
			display.showMessage(7, null, AppData.getString((short) 379), this);
			return;

		case 12:
		case 13:
			Contact2 target = AppState.findContact(account.from);
			if(target == null)
			{
				target = new Contact2(account.from, account.sender, null, null, 0, null);
			}
			// Payload is set, then the status screen reset, then pendingAction 1 (id 12) or 2 (id
			// 13) picks what executeAction runs; id 13 also sets pendingState 3.
			pendingAccount = target;
			AppCanvas.getStatusScreen().setPayload(pendingAccount);
			AppController.getStatusScreen().reset();
			switch(menuitem.top)
			{
			case 12:
				ErrorLogger.pendingAction = 1;
				AppCanvas.getStatusScreen().executeAction();
				return;

			case 13:
				pendingState = 3;
				ErrorLogger.pendingAction = 2;
				AppCanvas.getStatusScreen().executeAction();
				return;
			}
			break;
		}
	}
	/**
	 * Passed as both the navigation target and the history kind to AppState.
	 */
	private int type;
	private HistoryEntry account;
	static final int STATE_CONTACT_PICK = 2;
	private int state;
	private Vector contacts;
	private ChoiceGroup list;
	/**
	 * Read by onLoad in the menu state and sent by onLeftAction, so it holds whatever the last
	 * menu load found.
	 */
	private String targetLabel;
	private boolean returnToMenu;
	private int defaultAction;
	private Contact2 pendingAccount;
}
