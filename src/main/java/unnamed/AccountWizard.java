/*
 * An account and contact screen whose integer state picks the flow it shows: adding a contact on a
 * chosen network, acting on one roster item, showing or editing one account, linking, grouping or
 * sharing with checked roster accounts, picking groups, and saving phone contacts. onLoad builds
 * the items for the current state and ends every path in onReload, which sets the soft-key labels.
 * onLeftAction, onRightAction and onMidAction then act on what was checked or typed through
 * AppController and AppData, and leave through display. protocol, supportedProtocols and
 * selectionList are static, so all instances share them. protocolNames, selectableAccounts and
 * accounts must keep the order of the rows built from them, because checked positions index
 * straight back into them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;


public final class AccountWizard extends BaseScreen implements ProxyListener, DialogListener
{
	/**
	 * Adds one row per protocol and records the protocol in protocolNames at the same position, so
	 * selectedItem in onMidAction maps back to it. Only the first, nimbuzz, row is built with
	 * check type 4.
	 */
	private final void addProtocolItem(String protocol, int checkType)
	{
		String displayName = FontUtil.getServiceDisplayName(protocol);
		pendingItem = new CheckItem(0, 20, checkType, 0, 2, 2, this, font, FontUtil.getGatewayIcon(protocol), null, null, displayName);

		addItem(pendingItem);

		pendingItem = null;
		protocolNames.addElement(protocol);
	}

	/**
	 * Reads the static protocol chosen in state 2 and accepts five fixed names. Together with
	 * supportedProtocols it decides whether onLoad shows the login form, which labels onReload
	 * sets, and whether onLeftAction submits in state 3.
	 */
	private final static boolean isSupportedAccountType()
	{
		return (protocol.equals("nimbuzz") ||
				protocol.equals("yahoo") ||
				protocol.equals("live") ||
				protocol.equals("gtalk") ||
				protocol.equals("skype"));
	}

	/**
	 * Builds the checklist with idText as its header, tagging accounts from other networks with
	 * their service name. With nothing selectable it shows noneText and disables the screen, which
	 * is why onReload drops the left label in that case.
	 */
	private final void showAccountChoice(String idText, String noneText)
	{
		// A null vector and an empty vector both take the else branch. loadSelectableAccounts
		// leaves it null when nothing passes its filter.
		if((selectableAccounts != null) && (!selectableAccounts.isEmpty()))
		{
			final int accountCount = selectableAccounts.size();
			final String[] accountNames = new String[accountCount];

			accountList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);

			addItem(accountList);

			accountList.setHeader(idText, font);

			for(int i = 0; i < accountCount; ++i)
			{
				RosterItem item = ((RosterItem)selectableAccounts.elementAt(i));
				accountNames[i] = item.getDisplayName();

				// For example, an item on another network is listed as its display name followed
				// by the service name in parentheses, while a nimbuzz item shows the name alone.
				if(!item.network.equals("nimbuzz"))
				{
					accountNames[i] += " (" + FontUtil.getServiceDisplayName(item.network) + ")";
				}
			}

			accountList.setItems(accountNames);
		}
		else
		{
			addItem(new TextItem(getScreenWidth()/2, 65, font.getHeight()<<1, 0, 0, 0, this, noneText, font));
			enabled = false;
		}
	}

	/**
	 * Only a SecurityException is reported to the user; every other exception passed here is
	 * dropped.
	 */
	public final void onError(Exception e)
	{
		if(e instanceof SecurityException)
		{
			display.showError(AppState.getString((short) 249), false, false);
		}
	}

	/**
	 * Cases 1 to 4 use the same numbers as the ids of the four MenuItems that onReload builds for
	 * state 20, and all of them act on the static selectionList.
	 */
	public final void onMenuItemChosen(MenuPanel menuItem)
	{
		switch (menuItem.top) 
		{
		case 1:
			selectionList.selectAll();
			break;
		case 2:
			selectionList.deselectAll();
			break;
		case 3:
			// Collects the display name of every row in the list, checked or not. The array is
			// sized from the same vector, so each slot is filled.
			Vector items = selectionList.getItems();
			String[] names = new String[items.size()];
			Enumeration e = items.elements();
			int i = 0;
			while(e.hasMoreElements()) 
			{
				names[i++] = ((Contact2)e.nextElement()).getDisplayName();
			}
			AppData.setNames(names);
			AppData.clearSelection();
			display.goBack();
			// The transaction manager is released after going back, as in case 4 and in the other
			// exits that end a queued flow.
			TransactionManager.getInstance().release();
			break;
		case 4:
			display.goBack();
			TransactionManager.getInstance().release();
		}
	}

	/**
	 * Static, so it is shared by all instances. It is set in onMidAction state 2 and read by
	 * states 3's load, labels and submit, so state 3 depends on state 2 having run first in some
	 * instance.
	 */
	private static String protocol;

	/**
	 * Static map that onLoad refreshes in states 2 and 3. A protocol is offered for login only if
	 * it is a key here or is nimbuzz.
	 */
	private static Hashtable supportedProtocols;

	/**
	 * Roster items handed to the constructor. States 6, 10 and 11 build their rows from it in
	 * array order, so checkbox position i is accounts[i].
	 */
	private RosterItem[] accounts;
	/**
	 * Selects the flow. onLoad, onReload, the three actions, the dialog callbacks and the scroll
	 * overrides all switch on it.
	 */
	private int state;

	private RosterItem account;
	/**
	 * Set once linking is sent in state 5. The dialog callbacks then leave the screen instead of
	 * showing it again. onLoad resets it to false each time state 5 is built.
	 */
	private boolean finished;
	/**
	 * When true, state 1's right action with no parent goes straight back, skipping the contact
	 * count check and the goToScreen jump.
	 */
	private boolean skipConfirm = false;
	private Vector protocolNames = null;
	/**
	 * Roster items behind accountList's rows in states 5, 7, 8, 17, 18 and 19. getSelectedAccounts
	 * and onLeftAction map checked positions back into it.
	 */
	private Vector selectableAccounts;
	private AccountWizard parentController;
	private ChoiceGroup accountList;
	private CheckItem avatarItem;
	private InputField usernameField, passwordField;
	/**
	 * Row to reselect when the protocol list is rebuilt. It is set in onMidAction and consumed and
	 * reset to -1 in onLoad state 2.
	 */
	private int selectedIndex = -1;
	/**
	 * Screen index for state 1's right action. -1 means use screen 8 instead.
	 */
	private int returnIndex = -1;
	/**
	 * Constructor payload. States 13 and 15 read it as a Vector of String[] rows, and state 20 as
	 * the vector of items to offer, which the Add flow shrinks.
	 */
	private Object data;
	/**
	 * Passed to showPicker in states 17 and 18. In onRightAction, 1 sends the user to tab 2
	 * instead of back.
	 */
	private int resultCode = -1;

	public final int getState()
	{
		return state;
	}

	/** A child wizard (one request of several) tells its parent where the parent returns to. */
	public final void setReturnIndex(int index)
	{
		returnIndex = index;
	}

	public final boolean onContentReleased(int itemIndex, int inputTextOffset)
	{
		return false;
	}

	public final void onContactsRead(ContactEntry[] updates){
	}

	public final void onPictureTaken(byte bytes[]){
	}

	public final void onCaptureError(Exception e, boolean expected){
	}

	public final void onAudioCaptured(final byte[] buf, final long time){
	}

	public final void onPaint(GraphicsPainter g){
	}

	public final void updateScrollHeight(){}

	/**
	 * Only item indices 2 and 3 get a response here. In state 5 the result depends on finished,
	 * state 14 goes back, and every other state shows the screen again.
	 */
	public final void onDialogDismissed(int itemIndex){
		if(itemIndex == 2 || itemIndex == 3)
		{
			switch(state)
			{
			case 5:
				if(!finished)
				{
					display.showBack();
					return;
				}
				display.goBack();
				return;
			case 14:
				display.goBack();
				break;
			default:
				display.showBack();
				return;
			}
		}
	}

	/**
	 * In state 1, detaching the connection listener goes with showing the screen again, so the
	 * connection no longer reports to a listener from this flow.
	 */
	public final void onDialogCancelled(int itemIndex){
		switch(state)
		{
		case 1:
			display.showBack();
			AppState.getConnection().setListener((Listener) null);
			break;
		case 5:
			if(!finished)
			{
				display.showBack();
				return;
			}

			display.goBack();
			// falls through
		case 17:
		case 18:
		case 19:
			return;
		case 20:
			// the note's OK after an Add: the added contacts leave the offer, which ends (and frees the queue) when none is left
			Vector added = SelectionList.getCheckedItems();
			// Each contact checked at the time of the Add is removed from data. For example, with
			// five offered and two added, three remain and the screen is refreshed with them. With
			// none left, the flow ends.
			for(int i = 0; i < added.size(); i++)
			{
				((Vector) data).removeElement(added.elementAt(i));
			}
			if(((Vector) data).isEmpty())
			{
				display.goBack();
				TransactionManager.getInstance().release();
				return;
			}
			refresh();
			return;
		}

		display.showBack();
	}

	/**
	 * The code argument is not used; only the state and, in state 5, finished decide between
	 * leaving and showing the screen again.
	 */
	public final void onDialogConfirmed(int code)
	{
		switch(state)
		{
		case 5:
			if(finished)
			{
				display.goBack();
				return;
			}
			display.showBack();
			return;
		default:
			display.showBack();
			return;
		}
	}

	/**
	 * Handles the left soft key per state. Most branches check that something is checked or typed
	 * before acting, and show a message with this screen as its listener otherwise.
	 */
	public final void onLeftAction()
	{
		switch(state)
		{
		case 1:
			// Sends request 7 and then request 5 for the item, both with "0", and clears the
			// item's roster entry in between. The right action sends 8 and 6 instead.
			AppController.sendRequest(7, account.jid, "0", 0);
			AppController.updateRosterItem(account.jid, null, 0, null);
			AppController.sendRequest(5, account.jid, "0", 0);
			// A child wizard does not navigate; it tells the parent to return to index 1, and the
			// release below happens either way.
			if(parentController != null) 
			{
				parentController.setReturnIndex(1);
			}
			else
			{
				display.goBack();
			}
			TransactionManager.getInstance().release();
			break;

		case 3://Login information
			if(protocol.equals("nimbuzz") ||
					(supportedProtocols != null && supportedProtocols.containsKey(protocol))) 
			{
				if(isSupportedAccountType()) 
				{
					// Only whitespace counts as empty. Text that is empty after trimming goes to
					// the message at the end of this block.
					if(usernameField.text.trim().length() != 0)
					{
										
						String jid = null;
						if(protocol.equals("nimbuzz"))
						{
							// Example: "name@host" is cut to "name". The comparison with the
							// user's own username ignores case, so "NAME" is caught as well.
							jid = usernameField.text.trim();
							int index = jid.indexOf("@");							
							if(index != -1) 
							{
								jid = jid.substring(0, index);
							}
														
							if(jid.toUpperCase().compareTo(AppData.getAccount().username.toUpperCase()) == 0) 
							{
								display.showMessage(3, null, AppData.getString((short) 754), this);
								return;
							}
							
							// Example: "bot helper" becomes "helper@bot." followed by the domain.
							// Any other name becomes name@domain.
							if (jid.startsWith("bot "))
							{
								jid = jid.substring(jid.indexOf(" ") + 1);
								jid = jid + "@" + "bot" + "." + AppState.getDomain();
							}
							else
							{
								jid = jid + "@" + AppState.getDomain();
							}							
						} 
						else if(protocol.equals("gtalk") && usernameField.text.indexOf("@") == -1) 
						{
							focusItemRef(usernameField);
							display.showMessage(3, null, AppData.getString((short) 203), this);
							return;
						}

						if(jid == null) 
						{
							jid = usernameField.text.trim();
						}

						// The part before '@' is what isValidUsername checks. For a nimbuzz entry
						// that is the bare name built above; for other networks it is the user's
						// own login name.
						int index = jid.indexOf("@");
						String username;

						if(index < 0) 
						{
							username = jid;
						}
						else 
						{
							username = jid.substring(0, index);
						}

						if(AppController.isValidUsername(username))
						{
							boolean checkService = !protocol.equals("nimbuzz");
							
							if(checkService)
							{
								// Gateway form. For example, "name@host" on protocol gtalk becomes
								// "name%host@gtalk." plus the domain. onLoad state 1 and state 4
								// reverse this by cutting at '@' and turning '%' back into '@'.
								jid = jid.replace('@', '%');
								
								jid += "@" + protocol + "." + AppState.getDomain();
							}

							RosterItem accounts[] = AppData.getBuddies();

							// The full jid is matched against every buddy, and a duplicate stops
							// the request with a message naming the existing entry.
							for(int i = 0; i < accounts.length; ++i)
							{
								if(accounts[i].matchesJid(jid))
								{
									String messageText = AppData.getString((short) 183, accounts[i].name);
									display.showMessage(3, null, messageText,  this);
									return;
								}
							}

							// The request is recorded locally before it is sent with request 5.
							AppData.addSentRequest(jid);
							AppController.sendRequest(5, jid, null, 0);
							// Going back comes first, so getCurrentScreen on the next line returns
							// whatever screen is current afterwards, and the confirmation is tied
							// to that screen rather than to this closing one.
							display.goBack();

							String messageText = AppData.getString((short) 611);

							display.showMessage(3, null, messageText, display.getCurrentScreen());
						}
						else
						{
							focusItemRef(usernameField);
							display.showMessage(3, null, AppData.getString((short) 186), this);
						}
						return;
					}
					focusItemRef(usernameField);
					display.showMessage(3, null, AppData.getString((short) 185), this);
					return;
				}
			}
			else
			{
				display.showError(AppState.getString((short) 15, protocol), true, false); 
			}
		    break;

		case 4:
			// account.name holds the text edited in passwordField, which onLoad pre-fills from it.
			String password = account.name;

			// There are three outcomes. An empty field with a stored value clears it to null.
			// Non-empty text that differs from the stored value, or where none is stored, replaces
			// it. Unchanged text saves nothing. The screen goes back in each case.
			if((passwordField.text.length() == 0) && (password != null))
			{
				AppController.updateRosterItem(account.jid, null, 0, account.groups);
				account.name = null;
				AppData.saveRosterItem(account);
			}
			else if((passwordField.text.length() > 0) && ((password == null) || (!password.equals(passwordField.text))))
			{
				AppController.updateRosterItem(account.jid, passwordField.text, 0, account.groups);
				account.name = passwordField.text;
				AppData.saveRosterItem(account);
			}
			display.goBack();
			break;

		case 5://Link to parent
			// Checked positions index selectableAccounts, which onLoad state 5 filtered in the
			// same order as the rows it built.
			int count = accountList.countChecked();
			if(count != 0)
			{
				int j = 0;
				boolean[] checked = accountList.getCheckedStates();
				
				RosterItem[] linkedAccounts = new RosterItem[count];

				for(int i = 0; i < checked.length; ++i) 
				{
					if(checked[i]) 
					{
						linkedAccounts[j] = (RosterItem)selectableAccounts.elementAt(i);
						++j;
					}
				}
				// The names picked before are forgotten before linking; finished then makes the later back or
				// dismiss events leave the screen instead of showing it again.
				AppData.clearSelection();
				AppController.linkAccounts(linkedAccounts, account);
				
				finished = true;

				String messageText = AppData.getString((short) 188);
				display.showMessage(2, null, messageText, this);
				return;
			}
            display.showMessage(2, null, AppData.getString((short) 202), this);
			break;

		case 6:
			// The rows come from accounts in array order and start all checked. Each checked one
			// gets its entry cleared and request 5 with "0".
			if(accountList.countChecked() != 0)
			{
				boolean checkArray[] = accountList.getCheckedStates();

				for(int i = 0; i < checkArray.length; ++i) 
				{
					if(checkArray[i]) 
					{
						AppController.updateRosterItem(accounts[i].jid, null, 0, accounts[i].groups);
						AppController.sendRequest(5, accounts[i].jid, "0", 0);
					}
				}
				display.goBack();
			}
			else
			{
				display.showMessage(2, null, AppData.getString((short) 202), this);
			}
			break;

		case 7://Add to group
		case 8://Start a group chat
			if(selectableAccounts != null && selectableAccounts.size() > 0)
			{
				if(accountList.countChecked() != 0)
				{
					boolean checkArray[] = accountList.getCheckedStates();
					// A temporary group holding the checked accounts: state 7 takes a message to
					// all of them, state 8 starts a group chat with it.
					ContactGroup group = new ContactGroup(AppData.getString((short) 200));

					for(int i = 0; i < checkArray.length; ++i) 
					{
						if(checkArray[i]) 
						{
							group.addItem(selectableAccounts.elementAt(i));
						}
					}

					if(state == 7) 
					{
						AppCanvas.getStatusScreen().openGroupChat(group);
					} 
					else if(state == 8) 
					{
						AppData.prepareGroupChat();
						AppCanvas.getStatusScreen().startGroupChat(group);
					}
				}
				else
				{
					display.showMessage(3, null, AppData.getString((short) 202), this);
				}
			}
			break;

		case 10:
			display.goBack();
			return;

		case 11:
			if(accountList.countChecked() != 0) 
			{
				// The roster is refreshed before ChatRoomManager's current item is read as the
				// group whose members are set.
				display.refreshRoster();

				ContactGroup group = (ContactGroup)ChatRoomManager.getCurrentItem();

				String[] names = new String[accountList.countChecked()];
				boolean[] checkArray = accountList.getCheckedStates();
				int index = 0;

				for(int i = 0; i < checkArray.length; ++i) 
				{
					if(checkArray[i]) 
					{
						// The slots fill in order because index only advances on a checked row,
						// and the array length comes from countChecked.
						names[index] = accounts[i].jid;
						++index;
					}
				}
				AppController.setGroupMembers(group.name, names);
				display.goBack();
			}
			else
			{
				display.showMessage(2, null, AppData.getString((short) 202), this);
			}
			break;

		case 17:
			if(accountList.countChecked() != 0) 
			{
				// The proxy gets this object as its listener, and onFileList then opens the picker
				// with the returned bookmarks.
				new Jsr75Proxy(this).requestRootListing();
			}
			else
			{
				display.showMessage(2, null, AppData.getString((short) 202), this);
			}
			break;

		case 18:
			if(accountList.countChecked() != 0) 
			{
				// Picker type 30 receives the checked accounts and the constructor's resultCode.
				display.showPicker(30, null, false, getSelectedAccounts(), resultCode);
			}
			else
			{
				display.showMessage(2, null, AppData.getString((short) 202), this);
			}
			break;

		case 19:
			if(accountList.countChecked() == 0)
			{
				display.showMessage(2, null, AppData.getString((short) 202), this);
				break;
			}
			display.showSelection(getSelectedAccounts());
			break;
		}
	}

	public final boolean onContentPressed(int itemIndex, int inputTextOffset)
	{
		return false;
	}

	/**
	 * Builds the checked accounts in row order. It relies on accountList's rows matching
	 * selectableAccounts position for position, and on countChecked equalling the number of true
	 * entries.
	 */
	private final RosterItem[] getSelectedAccounts()
	{
		final boolean[] checkArray = accountList.getCheckedStates();
		int index = 0;

		final RosterItem selectedAccounts[] = new RosterItem[accountList.countChecked()];

		for(int i = 0; i < checkArray.length; ++i)
		{
			if(checkArray[i]) 
			{
				selectedAccounts[index] = (RosterItem)selectableAccounts.elementAt(i);
				++index;
			}
		}
		return selectedAccounts;
	}

	/**
	 * Builds the screen items for the current state. Every case breaks rather than returns, so
	 * onReload always runs last and the labels match what was built.
	 */
	public final void onLoad()
	{
		switch(state)
		{
		case 1:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 524)));

			String accIdentifier = account.jid;

			if(accIdentifier.indexOf("%") != -1)
			{
				final int atIndex = accIdentifier.indexOf("@");	
				if(atIndex != -1)
				{
					accIdentifier = accIdentifier.substring(0, atIndex);
					accIdentifier = accIdentifier.replace('%', '@');
				}
			}

			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, accIdentifier, smallFont));
			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppData.getString((short) 171), font));

			// The profile row exists only for nimbuzz accounts, and it is the only thing that
			// enables the screen in state 1, since updateFlags starts state 1 disabled.
			if(account.network.equals("nimbuzz"))
			{
				avatarItem = new CheckItem(0, 20, 6, 0, 4, 2, this, FontUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, AppData.getString((short) 371));
				avatarItem.highlighted = true;
				addItem(avatarItem);
				enabled = true;
			}
			break;

		case 2://Protocol selection
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 517)));
			// A fresh vector each load, so its positions always match the rows added in this pass,
			// with nimbuzz first at position 0.
			protocolNames = new Vector(20);
			addProtocolItem("nimbuzz", 4);
			final Vector availableServices = FontUtil.getAvailableServices();
			// The map is refreshed here, before the user picks a network, so state 3 and
			// onLeftAction see current values.
			supportedProtocols = AppData.getSupportedProtocols();
			if( availableServices != null )
			{
				for( int i = 0; i < availableServices.size(); i++ )
				{
					// twitter is not offered here
					if(!availableServices.elementAt(i).equals("twitter"))
					{
						addProtocolItem(availableServices.elementAt(i).toString(), 0);
					}
				}
			}
			// This restores the row picked before the user came back from state 3.
			if(selectedIndex != -1) 
			{
				selectItem(selectedIndex);
				selectedIndex = -1;
			}
			break;

		case 3://Login information
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 517)));
			supportedProtocols = AppData.getSupportedProtocols();
			String networkDisplayName = FontUtil.getServiceDisplayName(protocol);
			addItem(new ImageCaption(2, 20, 4, 0,
					0,
					0,
					this, FontUtil.getGatewayIcon(protocol),			  
					AppCanvas.truncate(smallFont, screenWidth, networkDisplayName),
					smallFont));

			// Three outcomes: the login form, a disabled screen with one message when the protocol
			// is known but not a supported type, and a disabled screen with another message when
			// it is not known at all.
			if((supportedProtocols != null && supportedProtocols.containsKey(protocol)) ||
					(protocol.equals("nimbuzz"))) 
			{
				if(isSupportedAccountType()) 
				{
					String textInfo = AppData.getString((short) 173, new String[] { FontUtil.getServiceLabel(networkDisplayName), networkDisplayName });
					addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, font));

					final String usernameHint = FontUtil.getServiceLabel(networkDisplayName) + ":";
					// The hint is the text after the first space of the service label, plus ':'.
					// For example, a label "Service ID" gives "ID:". A label with no space gives
					// the whole label plus ':', because indexOf returns -1.
					final String noServiceJID = usernameHint.substring(FontUtil.getServiceLabel(networkDisplayName).indexOf(" ") + 1);
					usernameField = new InputField(0, 20, 4, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 50, noServiceJID);
					addItem(usernameField);

					String username = AppData.getString((short) 679, FontUtil.getExampleAccount(networkDisplayName));
					// Nimbuzz adds an extra line with the domain above the example account. Other
					// networks show only the example, with a different first argument to TextItem.
					if(protocol.equals("nimbuzz")) 
					{
						addItem(new TextItem(0, 20, 8, 0, 2, 2, this, AppState.getString((short) 172, AppState.getDomain()), font));
						TextItem item = new TextItem(0, 20, 8, 0, 2, 2, this, username, font);
						item.textColor = 10066329;
						addItem(item);
					} 
					else 
					{
						TextItem item = new TextItem(2, 20, 8, 0, 2, 2, this, username, font);
						item.textColor = 10066329;
						addItem(item);
					}
				} 
				else 
				{
					enabled = false;
					addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppData.getString((short) 206, networkDisplayName), font));
				}
			}
			else 
			{
				enabled = false;
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppData.getString((short) 174, networkDisplayName), font));
			}
			break;

		case 4:
			String textInfo = AppData.getString((short) 520);
			setTitle(AppCanvas.truncate(smallFont, screenWidth, textInfo));

			// With no account, only the title is set.
			if(account != null)
			{
				String passwordString = AppData.getString((short) 175);
				Vector resources = null;

				if(account.session != null) 
				{
					resources = account.session.getResources();
				}

				String accountStatus;

				// Status 3, 2 and 1 get their own strings, and any other value, including 0, gets
				// the default.
				switch(account.status)
				{
				case 3:
					accountStatus = AppData.getString((short) 215);
					break;
				case 2:
					accountStatus = AppData.getString((short) 216);
					break;
				case 1:
					accountStatus = AppData.getString((short) 218);
					break;
				default:
					accountStatus = AppData.getString((short) 217);
				}
				passwordField = new InputField(0, 20, 4, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 100, passwordString);
				addItem(passwordField);

				if(account.name != null) 
				{
					passwordField.setText(account.name);
				}

				// A null resource list shows nothing. An empty list shows one "none" line, and
				// otherwise there is one line per resource.
				if(resources != null)
				{
					String resourcesString = AppData.getString((short) 199) + ":";
					addItem(new TextItem(0, 20, 4, 0, 2, 2, this, resourcesString, smallFont));
					int count = resources.size();

					if (count == 0)
					{
						addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppData.getString((short) 205), font));
					} 
					else
					{
						for(int i = 0; i < count; i++)
						{
							Resource resource = (Resource)resources.elementAt(i);
							String resourceName;

							if(resource.matchesKey("nimbuzz-mobile")) 
							{
								resourceName = AppData.getString((short) 210);
							}
							else if(resource.matchesKey("nimbuzz-web")) 
							{
								resourceName = AppData.getString((short) 211);
							}
							else 
							{
								resourceName = resource.name; 
							}
							StringBuffer resourceInfo = new StringBuffer();
							resourceInfo = resourceInfo.append("- " + resourceName + " (");

							String statusString = "unknown";

							// Per-resource state is shown only for status 3 or 1. Otherwise each
							// line keeps the literal "unknown". Majors 2 and 7 are refined by
							// minor, and any other major except 3 gets the fallback string.
							if(account.status == 3 || account.status == 1) 
							{
								switch(resource.major) 
								{
								case 2:
								case 7:
									switch(resource.minor) 
									{
									case 2:
										statusString = AppData.getString((short) 176);
										break;
									case 3:
										statusString = AppData.getString((short) 190);
										break;
									case 4:
										statusString = AppData.getString((short) 189);
										break;
									default:
										statusString = AppData.getString((short) 208);
									}
									break;
								case 3:
									statusString = AppData.getString((short) 207);
									break;
								default:
									statusString = AppData.getString((short) 219);
								}
							}
							resourceInfo = resourceInfo.append(statusString + ")");
							TextItem item = new TextItem(0, 20, 4, 0, 2, 2, this, resourceInfo.toString(), font);
							addItem(item);
						}
					}
				}

				textInfo = AppData.getString((short) 184) + ":";
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, smallFont));

				String displayName = account.jid;
				// Gateway jids are shown as the original address by cutting at '@' and turning '%'
				// back into '@'.
				if (Contact2.isGatewayJid(account.jid))
				{
					displayName = account.jid.substring(0, account.jid.indexOf("@"));
					displayName = displayName.replace('%', '@');
				}
				TextItem item = new TextItem(0, 20, 4, 0, 2, 2, this, displayName, font);
				addItem(item);

				textInfo = AppData.getString((short) 201) + ":";
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, smallFont));

				item = new TextItem(0, 20, 4, 0, 2, 2, this, FontUtil.getServiceDisplayName(account.network), font);
				addItem(item);

				textInfo = AppData.getString((short) 192)+ ":";
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, smallFont));

				if(account.groups != null) 
				{
					for(int i = 0; i < account.groups.length; ++i) 
					{
						item = new TextItem(0, 20, 4, 0, 2, 2, this, "- " + account.groups[i], font);
						addItem(item);
					}
				} 
				else 
				{
					TextItem noGroupsItem = new TextItem(0, 20, 4, 0, 2, 2, this, AppData.getString((short) 205), font);
					addItem(noGroupsItem);
				}

				textInfo = AppData.getString((short) 524)+ ":";
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, smallFont));

				item = new TextItem(0, 20, 4, 0, 2, 2, this, accountStatus, font);
				addItem(item);
				
				textInfo = AppData.getString((short) 362)+ ":";
				addItem(new TextItem(0, 20, 4, 0, 2, 2, this, textInfo, smallFont));
				
				String statusString = AppData.getString((short) 219);
								
				// The session's presence, when a session exists, overrides the account's own
				// status code. Values outside 0 to 5 keep the default string.
				if(account.status == 3 || account.status == 1) {
					int status = account.getStatusCode();

					if(account.session != null) 
					{
						status = account.session.getPresence();
					}
					switch(status) 
					{
					case 0:
						statusString = AppData.getString((short) 219);
						break;
					case 1:
						statusString = AppData.getString((short) 208);
						break;
					case 2:
						statusString = AppData.getString((short) 176);
						break;
					case 3:
						statusString = AppData.getString((short) 190);
						break;
					case 4:
						statusString = AppData.getString((short) 189);
						break;
					case 5:
						statusString = AppData.getString((short) 207);
						break;
					}
				}
				item = new TextItem(0, 20, 4, 0, 2, 2, this, statusString, font);
				addItem(item);
			}
			break;
		case 5:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 525)));

			finished = false;

			// The vector is pruned in place below, so the rows built from it and the positions
			// read in onLeftAction stay aligned.
			selectableAccounts = AppData.getRosterItems(false);
			if(selectableAccounts != null) 
			{
				accountList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);

				addItem(accountList);

				String childString = AppData.getString((short) 212, account.getDisplayName());

				accountList.setHeader(childString, font);

                  int index = 0;
                  // Keeps only nimbuzz items other than the account being linked. index advances
                  // only when an item is kept, so a removal does not skip the next element.
                  while(index < selectableAccounts.size())
                  {
                	  RosterItem element = (RosterItem)selectableAccounts.elementAt(index);
                      if(!element.equals(account) && element.network.compareTo("nimbuzz") == 0)
                      {
                    	  ++index;
                    	  continue;
                      }
                      selectableAccounts.removeElementAt(index);
                  }

                  String[] names = new String[selectableAccounts.size()];
                  int count = selectableAccounts.size();

                  for(int i = 0; i < count; ++i) 
                  {
                	  names[i] = ((RosterItem)selectableAccounts.elementAt(i)).getDisplayName();
                  }

                  accountList.setItems(names);
	         }
             else
             {
                  enabled = false;
             }
		     break;

		case 6:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 521)));

			accountList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);

			addItem(accountList);
			accountList.setHeader(AppState.getString((short) 187, account.getDisplayName()), font);

			// Each row shows the display name with the jid in parentheses, and all rows start
			// checked.
			final String[] names = new String[accounts.length];

			for(int i = 0; i < accounts.length; ++i)
			{
				names[i] = accounts[i].getDisplayName() + " (" + accounts[i].jid + ")";
			}

			accountList.setItems(names);
			accountList.setAllChecked(true);
			break;

		case 7://Add to group
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));
			String groupText = AppData.getString((short) 180);
			
			String emptyInfo = AppData.getString((short) 791);
			loadSelectableAccounts(0);
			showAccountChoice(groupText, emptyInfo);

			break;

		case 8://Start a group chat
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));
			
			selectableAccounts = AppData.getRosterItems(false);

			if(selectableAccounts != null)
			{
				// Keeps only items that report the "groupchat-v1" feature. When none pass, no list
				// is added.
				selectableAccounts = AppCanvas.filterByFeatures(selectableAccounts, true,
						new String[]{"groupchat-v1"}, true);

				int count = selectableAccounts.size();

				if(count > 0) 
				{
					final String accountNames[] = new String[count];

					for(int i = 0; i < count; ++i) 
					{
						RosterItem item = ((RosterItem)selectableAccounts.elementAt(i));
						accountNames[i] = item.getDisplayName();

						if(!item.network.equals("nimbuzz"))
						{
							accountNames[i] = item.getDisplayName() + " (" + FontUtil.getServiceDisplayName(item.network) + ")";
						}
					}
					accountList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);

					addItem(accountList);

					accountList.setHeader(AppState.getString((short) 178), font);
					accountList.setItems(accountNames);
				}
			}
			else
			{
				enabled = false;
			}
			break;

		case 10:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 522)));

			// A null or empty array shows one message line instead of the list.
			if((accounts != null) && (accounts.length > 0))
			{
				addItem(new TextItem(0, 20, 8, 4, 2, 2, this, AppData.getString((short) 191), font));

				for(int i = 0; i < accounts.length; ++i) 
				{
					TextItem item = new TextItem(0, 20, 4, 0, 2, 2, this, accounts[i].getDisplayName(), font);
					addItem(item);
				}
			}
			else
			{
				TextItem item = new TextItem(0, 20, 8, 0, 2, 2, this, AppData.getString((short) 204), font);
				addItem(item);
			}
			break;

		case 11:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));

			final String[] accountNames = new String[accounts.length];

			for(int i = 0; i < accounts.length; ++i) 
			{
				accountNames[i] = accounts[i].getDisplayName();
			}

			accountList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);

			addItem(accountList);
			accountList.setHeader(AppState.getString((short) 197), font);
			accountList.setItems(accountNames);
			break;

		case 13:
		case 15:

			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 518)));

			// Each element is a String[] whose entry 1 is the name shown in the row.
			final Vector groups = (Vector)data;
			groupList = new ChoiceGroup(screenWidth, contentHeight, 4, this, 3, font);
			addItem(groupList); 

			final String[] groupNames = new String[groups.size()];

			for(int i = 0; i < groups.size(); ++i)
			{
				groupNames[i] = ((String[])groups.elementAt(i))[1];
			}

			groupList.setItems(groupNames);
			break;

		case 17:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));
			
			String bookmarkText = AppData.getString((short) 179);
			String bookmarkInfo = AppData.getString((short) 398);
			loadSelectableAccounts(1);
			showAccountChoice(bookmarkText, bookmarkInfo);

			break;			
		case 18:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));
			
			String contactText = AppData.getString((short) 181);
			String contactInfo = AppData.getString((short) 398);
			loadSelectableAccounts(1);
			showAccountChoice(contactText, contactInfo);

			break;
			
		case 19:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 519)));
			
			String contactWithInfoText = AppData.getString((short) 182);
			String contactWithInfoInfo = AppData.getString((short) 791);
			// Mode 2 keeps available accounts from getRosterItems(false), while states 17 and 18
			// use mode 1 and keep reachable ones.
			loadSelectableAccounts(2);
			showAccountChoice(contactWithInfoText, contactWithInfoInfo);

			break;	
		case 20: //Save groups
			setTitle( AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 644)) );
			selectionList = new SelectionList(this, font);
			String header = AppData.getString((short) 645);
			selectionList.setHeader( header, font);
			// Without data the list is added empty. updateFlags has already disabled the screen
			// and onReload hides the right label.
			if(data != null)
			{
				selectionList.setItems((Vector)data);
			}
			addItem(selectionList);
			// its rows' width, as AccountListScreen gives its list
			selectionList.resetRowWidth();
			// Every offered contact starts checked.
			selectionList.selectAll();
			break; 
		}
		onReload();
	}

	/**
	 * In state 1, selecting the profile row opens the profile. In state 2, the row picked becomes
	 * the protocol and the screen switches to the login form.
	 */
	public final void onMidAction()
	{
		switch( state )
		{
		case 1:
			if( avatarItem != null && getSelectedItem() == avatarItem && account.network.equals( "nimbuzz" ) )
			{
				display.openProfile( account.jid, 3 );
				return;
			}
			break;
		case 2:
			// The row index is both remembered for reselection and used to look up the protocol
			// name, which works because protocolNames was filled in row order.
			selectedIndex = selectedItem;
			protocol = protocolNames.elementAt(selectedItem).toString();

			state = 3;
			// updateFlags runs before refresh so the state 3 screen starts enabled; onLoad may
			// disable it again.
			updateFlags();
			refresh();		
		}
	}

	/**
	 * Handles the right soft key. Most states simply go back. State 3 returns to the protocol
	 * list, and states 1 and 20 do real work.
	 */
	public final void onRightAction()
	{
		switch(state)
		{
		case 1:
			AppController.sendRequest(8, account.jid, "0", 0);
			AppController.sendRequest(6, account.jid, "0", 0);
	
			if(parentController == null)
			{	
				if( !skipConfirm )
				{
					// With contacts present, the flow jumps to returnIndex or screen 8; with none,
					// it just goes back.
					if(AppState.getContactCount() > 0)
					{
						if(returnIndex != -1)
						{
							display.goToScreen(returnIndex);
						}
						else
						{
							display.goToScreen(8);
						}
					}
					else
					{
						display.goBack();
					}						
				}
				else
				{
					display.goBack();				
				}
			}
			else
			{
				parentController.setReturnIndex(1);
			}

			TransactionManager.getInstance().release();
			break;

		case 2://Protocol selection
			display.goBack();
			break;

		case 3: //Login information
			// Returning to state 2 leaves the static protocol and selectedIndex set, so the list
			// reselects the row that was picked.
			if(rightLabel != null)
			{
				state = 2;
				refresh();
			}
			break;

		case 5://Link to parent
		case 4:
		case 6:
			display.goBack();
			break;

		case 7://Add to group				
		case 8://Start a group chat
		case 17:
		case 18:
		case 19:
		// A result code of 1 (opened from the group list) leads to the group list, tab 2, instead of simply going back.
		switch (resultCode) {
			case 1:
				display.selectTab(2);
				return;
			default: 
				display.goBack();
				break;
			}		
			break;
		case 11:
			display.goBack();
			break;

		case 20:
			if(selectionList != null)
			{
				if(SelectionList.getCheckedItems().size() != 0)
				{	
					AppState.saveChecked(SelectionList.getCheckedItems());
					AppCanvas.addPhoneContacts(SelectionList.getCheckedItems());
					
					final String text = AppState.getString((short) 640, String.valueOf(SelectionList.getCheckedItems().size()));
					// If the transaction manager is already waiting for kind 3, the note is shown
					// now with this screen as its listener, and onDialogCancelled state 20 then
					// removes the added items. Otherwise the text is queued as a new transaction.
					if(TransactionManager.getInstance().isWaitingFor(3))
					{
						display.showMessage((short) 4, AppState.getString((short) 637), text, this);
					}
					else
					{
						TransactionManager.getInstance().addTransaction(text, 3, 4);
					}
				}
				else
				{
					display.showMessage(3, null, AppData.getString((short) 202), this);
				}		
			}
			break;			
		}
	}

	/**
	 * Sets the soft-key labels for the current state. Most cases set both labels and return. The
	 * ones that break leave the right label to the single setRightLabel at the end.
	 */
	public final void onReload()
	{
		String rightLabel;

		switch(state)
		{
		case 1:
			setLeftLabel(AppData.getString((short) 1));
			rightLabel = AppData.getString((short) 18);
			break;

		case 2://Protocol selection
			rightLabel = AppData.getString((short) 8);
			break;

		case 3: //Login information
			if((supportedProtocols != null && supportedProtocols.containsKey(protocol)) ||
					(protocol.equals("nimbuzz"))) 
			{
				// A supported type gets both labels. A known protocol that is not a supported type
				// gets only the right label, so its disabled screen offers no submit.
				if(isSupportedAccountType()) 
				{
					setRightLabel(AppData.getString((short) 6));
					setLeftLabel(AppData.getString((short) 42));
					return;
				} 
				rightLabel = AppData.getString((short) 6);
				break;
			} 
			setRightLabel(AppData.getString((short) 41));
			setLeftLabel(AppData.getString((short) 68));
			return;

		case 4:
			setRightLabel(AppData.getString((short) 8));
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 5:
			setRightLabel(AppData.getString((short) 8));
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 6:
			setRightLabel(AppData.getString((short) 8));
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 7: //Add to group
			setRightLabel(AppData.getString((short) 8));

			if((selectableAccounts != null) && (!selectableAccounts.isEmpty()))
			{
				setLeftLabel(AppData.getString((short) 40));
				return;
			}
			setLeftLabel(null);
			return;

		case 8://Start a group chat
			setRightLabel(AppData.getString((short) 8));
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 10:
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 11:
			setRightLabel(AppData.getString((short) 8));
			setLeftLabel(AppData.getString((short) 42));
			return;

		case 13:
		case 15: 
			rightLabel = AppData.getString((short) 6);
			break;

		case 17:
		case 18:
		case 19:
			setRightLabel(AppData.getString((short) 6));
			if((selectableAccounts != null) && (!selectableAccounts.isEmpty()))
			{
				setLeftLabel(AppData.getString((short) 40));
				return;
			}
			setLeftLabel(null);
			return;

		case 20:
			final MenuItem[] items = new MenuItem[4];
			// The first three items take data != null as their fourth argument, and the last
			// always takes true. The right label shows only when there is data.
			boolean checked = data != null;
			items[0] = new MenuItem(1, AppData.getString((short) 50), null, checked, false);
			items[1] = new MenuItem(2, AppData.getString((short) 19), null, checked, false);
			items[2] = new MenuItem(3, AppData.getString((short) 646), null, checked, false);
			items[3] = new MenuItem(4, AppData.getString((short) 6), null, true, false);
			
			setRootMenuItems( items );
			
			setLeftLabel( AppData.getString((short) 38) );
			rightLabel = checked ? AppData.getString((short) 2) : null;		
			break;

		// Any other state, for example 14, leaves the labels as they are.
		default:
			return;
		}
		setRightLabel(rightLabel);
	}
    
	/**
	 * The screen is shown again before the picker opens. Mode result 3 selects chat mode, and only
	 * state 17 opens the picker.
	 */
	public final void onFileList(final int modeResult, final Vector bookmarks)
    {
		display.showBack();
        if(state == 17)
        {
            final boolean chatMode = modeResult == 3;
            display.showPicker(0, bookmarks, chatMode, getSelectedAccounts(), resultCode);
        }
    }

	public final void onFileOpened(FileEntry entry){
	}

	public final void onContactsWritten(){
	}

	public final void onStreamFinished(){
	}

    public final boolean handleSelectKey(int itemIndex, int inputTextOffset)
    {
      return false;
    }

    public final boolean onContentDragged( int itemIndex, int event )
    {
      return false;
    }

	/**
	 * Every constructor except the int and Object ones ends here. It stores the item and request
	 * items and runs updateFlags, so enabled matches the starting state.
	 */
	private AccountWizard(int state, RosterItem item, RosterItem 
			requestItems[], AccountWizard parentController, boolean skipConfirm)
	{
		this.state = state;
		account = item;
		accounts = requestItems;
		this.parentController = parentController;
		this.skipConfirm = skipConfirm;
		updateFlags();
	}

	/**
	 * In states whose main content is one list, the list's own scroll height replaces the base
	 * value, but only once that list exists.
	 */
	protected final int getScrollableHeight(){
		int height = super.getScrollableHeight();
		switch(state){
		case 13:
		case 15:
			if(groupList != null){
				return groupList.getScrollableHeight();
			}
			break;
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
			if(accountList != null){
				return accountList.getScrollableHeight();
			}
			break;
		case 20:
			if(selectionList != null){
				return selectionList.getScrollableHeight();
			}
			break;		
		}
		return height;
	}

	/**
	 * Uses the same state-to-list mapping as getScrollableHeight, so the height and the offset
	 * come from the same list.
	 */
	protected final int getScrollOffset(){
		int calculated = super.getScrollOffset();
		switch(state){
		case 13:
		case 15:
			if(groupList != null){
				return groupList.getScrollOffset();
			}
		    break;
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
			if(accountList != null){
				return accountList.getScrollOffset();
			}
			break;
		case 20:
			if(selectionList != null){
				return selectionList.getScrollOffset();
			}
		}
		return calculated;
	}

	/**
	 * Rebuilds selectableAccounts from scratch; it stays null when the store returns null or an
	 * empty vector, which showAccountChoice and onReload treat as "nothing to select". Mode 0 passes true
	 * to getRosterItems, and modes 0 and 2 keep only available accounts while mode 1 keeps
	 * reachable ones.
	 */
	private void loadSelectableAccounts( int mode )
	{
		selectableAccounts = null;
		// Only mode 0 asks the store with true.
		boolean filterPending = mode == 0;
		
		final Vector accounts = AppData.getRosterItems( filterPending );

		if(accounts != null && accounts.size() > 0)
		{
			selectableAccounts = new Vector();
			int accountCount = accounts.size();
			final Enumeration accountsE = accounts.elements();

			for(int i = 0; i < accountCount; ++i)
			{
				final RosterItem account = (RosterItem)accountsE.nextElement();
				if(account != null)
				{
					// Mode 1 requires isReachable, and modes 0 and 2 require isAvailable. Any
					// other mode adds nothing, leaving an empty but non-null vector when the store
					// returned items.
					if( ( mode == 1 ) && account.isReachable() )
					{
						selectableAccounts.addElement(account);
					}
					else if( ( ( mode == 0 ) || ( mode == 2 ) ) && account.isAvailable() )
					{
						selectableAccounts.addElement(account);
					}
				}
			}
		}
	}

	public final void layoutSoftKeys()
	{
	}

	/**
	 * Passes a null request array, so states that read accounts need one of the array-taking
	 * constructors.
	 */
	private AccountWizard(int state, RosterItem rosterItem, AccountWizard parentController) 
	{
		this(state, rosterItem, null, parentController);
	}	

	/**
	 * Sets returnIndex after the chain, so state 1's right action jumps to this index instead of
	 * screen 8.
	 */
	public AccountWizard(int state, RosterItem rosterItem, AccountWizard parentController, int returnIndex) 
	{
		this(state, rosterItem, parentController);
		this.returnIndex = returnIndex;
	}

	/**
	 * skipConfirm is false here, so state 1 keeps the contact count check.
	 */
	public AccountWizard(int state, RosterItem item, RosterItem requestItems[], AccountWizard parentController)
	{
		this(state, item, requestItems, parentController, false);
	}

	public AccountWizard(int state, RosterItem item, AccountWizard parentController, boolean skipConfirm)
	{
		this(state, item, null, parentController, skipConfirm);
	}

	/**
	 * Used for the flows that need a resultCode, such as states 7, 8, 17, 18 and 19. No roster
	 * item or array is set.
	 */
	public AccountWizard(int state, int resultCode) 
	{
		selectedIndex = -1;
		skipConfirm = false;
		protocolNames = null;
		returnIndex = -1;
		this.resultCode = -1;
		this.state = state;
		this.resultCode = resultCode;
		updateFlags();
	}
	
	/**
	 * Carries the payload that states 13, 15 and 20 read from data.
	 */
	public AccountWizard(int state, Object data) 
	{
		selectedIndex = -1;
		skipConfirm = false;
		protocolNames = null;
		returnIndex = -1;
		resultCode = -1;
		this.state = state;
		this.data = data;
		updateFlags();
	}

	/**
	 * Holds the row being built only during addProtocolItem and is null at every other time.
	 */
	private CheckItem pendingItem = null;
	/**
	 * The group list used in states 13 and 15; the scroll overrides delegate to it.
	 */
	private ChoiceGroup groupList;
	/**
	 * Static, so it is shared by all instances and outlives the screen that built it.
	 * onMenuItemChosen and onRightAction state 20 read it.
	 */
	private static SelectionList selectionList;

	/**
	 * States 1 and 10 start disabled, and state 20 only when it has data. Every other state starts
	 * enabled, and onLoad may still disable it.
	 */
	private void updateFlags()
	{
		switch( state )
		{
			case 1:
			case 10:
				enabled = false;
				break;
		case 20:	
			enabled = data != null;
			break;
			default:
				enabled = true;
		}
	}
}
