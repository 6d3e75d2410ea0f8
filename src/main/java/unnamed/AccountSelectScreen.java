package unnamed;

import java.util.Vector;


/**
 * Screen that shows one account's menu (STATE_MENU) and, from it, a checkbox list of other
 * contacts to apply the account's label to (STATE_CONTACT_PICK).
 */
public final class AccountSelectScreen extends BaseScreen implements ContactMenuListener {

	static final int STATE_MENU = 1;

	public final boolean handleLeftKey(int i, int j)
	{
		return false;
	}

	public final boolean handleSelectKey(int i, int j)
	{
		return false;
	}

	public final boolean handleRightKey(int i, int j)
	{
		return false;
	}

	public final boolean handlePointerKey(int i, int j)
	{
		return false;
	}

	/**
	 * Only toggles the hint flag; STATE_MENU has no hint, contact picking does.
	 */
	private void updateScrollHeight()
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
	 * The screen always starts in STATE_MENU; returnToMenu makes the right key go back to the main
	 * menu instead of opening another screen.
	 */
	public AccountSelectScreen(int type, AppController account, boolean returnToMenu)
	{
		defaultAction = -1;
		this.type = type;
		this.account = account;
		state = STATE_MENU;
		this.returnToMenu = returnToMenu;
		updateScrollHeight();
	}

	/**
	 * defaultAction is set after the delegated constructor, which resets it to -1.
	 */
	public AccountSelectScreen(int type, AppController account, int defaultAction)
	{
		this(type, account, false);
		this.defaultAction = defaultAction;
	}

	public final void onPaint(Graphics2 g)
	{
	}

	public final void onMidAction()
	{
	}

	/**
	 * The menu state is not focusable; only the contact list takes focus.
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
	 * In STATE_CONTACT_PICK the list owns the scroll height; with no list (no contacts left) the
	 * height is 0.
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

	public final void onScrollHookF(int keyCode)
	{
		if(state != STATE_CONTACT_PICK)
		{
			display.dismiss();
			return;
		} else
		{
			display.showScreen(type, account);
			return;
		}
	}

	public final void onScrollHookE(int keyCode)
	{
		if(state == STATE_CONTACT_PICK)
		{
			display.showScreen(type, account);
			return;
		} else
		{
			display.dismiss();
			return;
		}
	}

	public final void onScrollHookD(int keyCode)
	{
		switch(keyCode)
		{
		default:
			if(state == STATE_CONTACT_PICK)
			{
				display.showScreen(type, account);
				return;
			}
			// The label is reset before the next screen opens; defaultAction -1 falls back to
			// screen 8.
			AppData.resetLabel(type, account.accountId);
			if(defaultAction == -1)
			{
				display.openScreen(8);
				return;
			} else
			{
				display.openScreen(defaultAction);
				return;
			}

		case 3: // '\003'
			if(state == STATE_CONTACT_PICK)
			{
				display.showScreen(type, account);
				return;
			} else
			{
				display.dismiss();
				return;
			}
		}
	}

	/**
	 * In the picker the right key only returns to the menu state and rebuilds the items; otherwise
	 * it leaves the screen.
	 */
	public final void onRightAction()
	{
		if(state == STATE_CONTACT_PICK)
		{
			state = STATE_MENU;
			updateScrollHeight();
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
			display.showScreen(8, account);
			return;
		} else
		{
			display.showScreen(defaultAction, account);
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
			if(list != null)
			{
				if(list.countChecked() != 0)
				{
					// The checked states line up index for index with contacts, because the list
					// items were built from that Vector in the same order.
					boolean arrayOfBoolean[] = list.getCheckedStates();
					for(int i = 0; i < arrayOfBoolean.length; i++)
					{
						if(arrayOfBoolean[i])
						{
							AppController.applyToContact(((Buddy)contacts.elementAt(i)).jid, targetLabel);
						}
					}

					display.showDialog(2, null, AppData.getString((short) 425), this);
					break;
				}
				// Reached only when nothing is checked; a dialog is shown instead of applying
				// anything.
				display.showDialog(3, null, AppData.getString((short) 202), this);
			}
			break;
		}
	}

	public final void onLoad()
	{
		setTitle(AppController.buildTitle(smallFont, contentWidth, AppData.formatString((short) 560, account.displayName)));
		switch(state)
		{
		case STATE_MENU:
			addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, account.serviceName + " " + account.userName, smallFont));
			// targetLabel is read here and used later in onLeftAction; if it is null, no label row
			// is added, and applyToContact then gets null.
			targetLabel = AppData.getLabel(type, account.accountId);
			if (targetLabel != null)
			{
				addItem(new LabelItem(0, 20, 8, 4, 2, 2, this, targetLabel, font));
			}
			onReload();
			break;

		case STATE_CONTACT_PICK:
			boolean flag = true;
			contacts = AppData.getBuddies(false);
			if(contacts != null)
			{
				// keep only other nimbuzz contacts
				for(int i = 0; i < contacts.size(); )
				{
					Buddy s = (Buddy)contacts.elementAt(i);
					if(!s.matchesJid(account.jid) && s.network.equals("nimbuzz"))
					{
						i++;
						continue;
					}
					contacts.removeElementAt(i);
				}

				if(contacts.size() > 0)
				{
					flag = false;
					list = new ListView(contentWidth, contentHeight, 4, this, 1, font);
					addItem(list);
					list.setHeader(AppData.getString((short) 381), font);
					String as[] = new String[contacts.size()];
					for(int i = 0; i < contacts.size(); i++)
					{
						as[i] = ((Buddy)contacts.elementAt(i)).getDisplayName();
					}

					list.setItems(as);
					setLeftLabel(AppData.getString((short) 51));
				}
			}
			// flag stays true when there are no buddies or none survive the filter, so an
			// empty-state label is shown.
			if(flag)
			{
				addItem(new LabelItem(0, 20, 8, 0, 2, 2, this, AppData.getString((short) 383), font));
				hasHint = false;
			}
			// Clears the menu state's root menu so its items do not carry over into the picker.
			setRootMenuItems(null);
			break;

		default:
			break;
		}
		setRightLabel(AppData.getString((short) 6));
	}

	public final void onReload()
	{
		MenuItem aMenuItem[] = null;
		Contact2 g = AppData.getAccountInfo(account.jid).contact;
		switch(type)
		{
		default:
			break;

		// The first entry is enabled only when the account has a contact record.
		case 1: // '\001'
			aMenuItem = new MenuItem[4];
			aMenuItem[0] = new MenuItem(1, AppData.getString((short) 45), null, g != null, true);
			aMenuItem[1] = new MenuItem(2, AppData.getString((short)  25));
			aMenuItem[2] = new MenuItem(false);
			aMenuItem[3] = new MenuItem(3, AppData.getString((short) 15));
			break;

		case 2: // '\002'
			aMenuItem = new MenuItem[3];
			aMenuItem[0] = new MenuItem(2, AppData.getString((short) 25));
			aMenuItem[1] = new MenuItem(false);
			aMenuItem[2] = new MenuItem(3, AppData.getString((short) 15));
			break;
		}
		setRootMenuItems(aMenuItem);
	}

	public final void onDialogClosed(MenuItem menuitem)
	{
		switch(menuitem.actionId)
		{
		case 1: // '\001'
			Contact2 g = AppData.getAccountInfo(account.jid).contact;
			if(g == null)
			{
				// With no stored contact, a temporary one is built from the account's jid and
				// display name.
				g = new Contact2(account.jid, account.displayName, null, null, 0, null);
			}
			String s = AppData.getString((short) 365);
			boolean flag = false;
			// The chat room check runs only with a current session; without one, the default text
			// (365) is kept.
			if(AppController.getCurrentSession() != null)
			{
				flag = ChatRoomManager.contains(g);
				if(flag) {
					s = AppData.getString((short) 320);
				}
			}
			boolean flag1 = g.isEnabled(flag);
			boolean flag2 = g.getState().isActive();
			MenuItem amenuitem[] =
			{
				new MenuItem(12, s, null, flag1, false)
				,
				new MenuItem(13, AppData.getString((short) 358), null, flag2, false)
			};
			// The flags are taken from g before clear() is called on it.
			g.clear();
			openMenu(amenuitem, menuitem);
			return;

		case 2: // '\002'
			state = STATE_CONTACT_PICK;
			updateScrollHeight();
			refresh();
			return;

		case 3: // '\003'
			display.showDialog(7, null, AppData.getString((short) 379), this);
			return;

		case 12: // '\f'
		case 13: // '\r'
			Contact2 g1 = AppData.getAccountInfo(account.jid).contact;
			if(g1 == null)
			{
				g1 = new Contact2(account.jid, account.displayName, null, null, 0, null);
			}
			// Both actions hand the same contact to the status screen; the mode (1 or 2) tells it
			// which action to run.
			pendingAccount = g1;
			AppController.getStatusScreen().setContact(pendingAccount);
			AppController.getStatusScreen().reset();
			switch(menuitem.actionId)
			{
			case 12: // '\f'
				ErrorLogger.selectedMode = 1;
				AppController.getStatusScreen().show();
				return;

			case 13: // '\r'
				pendingState = 3;
				ErrorLogger.selectedMode = 2;
				AppController.getStatusScreen().show();
				return;
			}
			break;
		}
	}
	private int type;
	private AppController account;
	static final int STATE_CONTACT_PICK = 2;
	private int state;
	private Vector contacts;
	private ListView list;
	private String targetLabel;
	private boolean returnToMenu;
	private int defaultAction;
	private Contact2 pendingAccount;
}
