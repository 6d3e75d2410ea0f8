package unnamed;

import java.util.Vector;

/**
 * Phone book screen; mode picks import, export, edit, add, chat pick or menu, and switching modes
 * calls refresh() to rebuild the items.
 */
public final class PhoneListScreen extends BaseScreen implements ProxyListener
{
	private static PhoneListScreen instance;
	private InputField jidField;
	private InputField nameField;
	private InputField nickField;
	private ChoiceGroup listView;
	private boolean loading = false;
	private ContactEntry phoneContacts[];
	private EmptyItem accounts[];
	private String displayNames[];
	private String jids[];
	private String selectedNames[];
	private String selectedJids[];
	private int mode;
	private static final int MODE_IMPORT = 1;
	private static final int MODE_EXPORT = 2;
	private static final int MODE_EDIT = 6;
	private static final int MODE_ADD = 7;
	private static final int MODE_CHAT = 8;
	private static final int MODE_MENU = 9;
	private boolean confirmed;

	static PhoneListScreen getInstance()
	{
		return instance;
	}

	public PhoneListScreen(int i, EmptyItem a_be[])
	{
		this(i);
		accounts = a_be;
	}

	private PhoneListScreen(int i)
	{
		confirmed = false;
		// The last instance built is kept statically; getInstance() and the importer thread use
		// it.
		instance = this;
		mode = i;
		initMode();
	}

	private void initMode()
	{
		int i = mode;
		hasHint = true;
	}

	/**
	 * Returns the accounts entry at the list's selected index, or null with no list or no
	 * selection.
	 */
	private EmptyItem getSelectedEntry()
	{
		if(listView != null)
		{
			int i = listView.getSelectedIndex();
			if(i != -1)
			{
				return accounts[i];
			}
		}
		return null;
	}

	protected final int getScrollOffset()
	{
		if(listView != null)
		{
			return listView.getScrollOffset();
		} else
		{
			return super.getScrollOffset();
		}
	}

	protected final int getScrollableHeight()
	{
		if(listView == null)
		{
			return super.getScrollableHeight();
		} else
		{
			return listView.getScrollableHeight();
		}
	}

	/**
	 * Static accessors so PhoneListImporter, running on its own thread, can reach private state.
	 */
	static ChoiceGroup getListView(PhoneListScreen screen)
	{
		return screen.listView;
	}

	static AppController getOwner(PhoneListScreen screen)
	{
		return (AppController) screen.display;
	}

	static ContactEntry[] getItemArray(PhoneListScreen screen)
	{
		return screen.phoneContacts;
	}

	static boolean isLoaded(PhoneListScreen screen)
	{
		return screen.confirmed;
	}

	static boolean onItemPicked(PhoneListScreen screen, EmptyItem item)
	{
		AppState.addPhoneEntry(item);
		return true;
	}

	static boolean setConfirmed(PhoneListScreen screen, boolean flag)
	{
		screen.confirmed = flag;
		return flag;
	}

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

	public final void onDialogConfirmed(int i)
	{
		switch(i)
		{
		default:
			return;

		case 3: // '\003'
			int j = mode;
			// After an import or write has been confirmed, the screen is left as well as the
			// dialog.
			if(confirmed)
			{
				display.goBack();
			} else
			{
				display.closeDialog();
			}
			return;

		case 7: // '\007'
			if(mode == MODE_MENU && pendingState == 2)
			{
				EmptyItem be = getSelectedEntry();
				if(be == null)
				{
					display.closeDialog();
				} else
				{
					AppState.removeEntry(be.id);
					showEntries();
				}
			}
			return;
		}
	}

	public final void onDialogDismissed(int i)
	{
	}

	public final void onDialogCancelled(int i)
	{
		display.closeDialog();
		switch(i)
		{
		case 1:
		case 80:
			AppData.getConnection().setListener((Listener) null);
			return;

		// Alert 38 ends while a read is pending: loading is set and pendingState cleared, so
		// startImport ignores late results.
		case 38:
			if(pendingState == 1)
			{
				pendingState = -1;
				loading = true;
			}
			return;
		}
	}

	public final void onReload()
	{
		switch(mode)
		{
		default:
			break;

		case MODE_IMPORT:
		case MODE_EXPORT:
			if(listView != null)
			{
				if(mode != MODE_IMPORT)
				{
					setLeftLabel(AppData.getString((short) 23));
				} else
				{
					setLeftLabel(AppData.getString((short) 30));
				}
			} else
			{
				setLeftLabel((String) null);
			}
			setRightLabel(AppData.getString((short) 8));
			return;

		case 6: // '\006'
		case 7: // '\007'
			setLeftLabel(AppData.getString((short) 42));
			setRightLabel(AppData.getString((short) 8));
			break;

		case MODE_CHAT:
			if(listView != null)
			{
				setRootMenuItems(new MenuItem[] {
						new MenuItem(0, AppData.getString((short) 50)),
						new MenuItem(false),

						new MenuItem(1, AppData.getString((short) 51))
				});
			}
			setRightLabel(AppData.getString((short) 6));
			return;

		case MODE_MENU: // '\t'
			boolean flag = false;
			boolean flag1 = false;
			flag = true;
			flag1 = accounts != null && accounts.length > 0;
			setRootMenuItems(new MenuItem[] {
					new MenuItem(5, AppData.getString((short) 31), null, flag, false),
					new MenuItem(6, AppData.getString((short) 333), null, flag1, false)
					,
					new MenuItem(false),
					new MenuItem(4, AppData.getString((short) 311), null, flag, false)
			});
			setRightLabel(AppData.getString((short) 6));
			return;
		}
	}

	public final void onAudioCaptured(byte abyte0[], long l)
	{
	}

	public final void onPaint(GraphicsPainter g)
	{
	}

	public final void onPictureTaken(byte abyte0[])
	{
	}

	public final void onFileOpened(FileEntry t)
	{
	}

	public final void onError(Exception exception)
	{
		// A SecurityException (phone book access denied) shows a fixed message; other exceptions
		// show their own message.
		if(!(exception instanceof SecurityException))
		{
			display.showError(exception.getMessage(), true, false);
			return;
		} else
		{
			display.showError(AppData.getString((short) 399), false, false);
			return;
		}
	}

	public final void onLoad()
	{
		switch(mode)
		{
		case MODE_IMPORT:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 569)));
			if(phoneContacts != null && phoneContacts.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 0, this, 1, font);
				addItem(listView);

				// Items are built from phoneContacts in order, so checked indexes map back to that
				// array.
				String as[] = new String[phoneContacts.length];
				for(int i = 0; i < phoneContacts.length; i++)
				{
					as[i] = phoneContacts[i].getDisplayName();
				}

				listView.setItems(as);
				listView.setAllChecked(true);
				break;
			} else
			{
				addItem(new TextItem(1, 20, 4, 0, 2, 2, this, AppState.getString((short) 398), font));
				hasHint = false;
				break;
			}

		case MODE_EXPORT: 
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 568)));
			if(accounts != null && accounts.length > 0)
			{
				int i = 0;
				listView = new ChoiceGroup(screenWidth, contentHeight, 0, this, 1, font); 
				addItem(listView);

				String as1[] = new String[accounts.length];
				for(; i < accounts.length; i++)
				{
					as1[i] = accounts[i].getTitle();
				}

				listView.setItems(as1);
				listView.setAllChecked(true);
			}
			break;

		case MODE_EDIT:
		case MODE_ADD:
			nameField = (new InputField(0, 20, 4, 0, 2, 2, this 
					,
					font
					,
					524288
					,
					50, AppData.getString((short) 392)
					));
			addItem(nameField);
			jidField = (new InputField(0, 20, 2, 0, 2, 2, this
					,
					font
					,
					524288
					,
					50, AppData.getString((short) 391)));
			addItem(jidField);
			AppController.updateInputMode();
			nickField = (new InputField(0, 20, 2, 0, 2, 2, this,
					font,
					3,
					25,
					AppData.getString((short) 582)
					));
			addItem(nickField);

			String s;
			if(mode != MODE_EDIT)
			{
				s = AppData.getString((short) 567);
				EmptyItem be1 = getSelectedEntry();
				if(be1 != null)
				{
					jidField.setText(be1.name);
					nameField.setText(be1.prefix);
					// Only the first number goes into the nick field; be1.args must hold at
					// least one entry.
					nickField.setText(be1.args[0]);
				}
			} else
			{
				s = AppData.getString((short) 517);
			}
			setTitle(AppCanvas.truncate(smallFont, screenWidth, s));
			break;
			
		case MODE_CHAT:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 523)));
			if(accounts != null && accounts.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);
				addItem(listView);

				// Capacity of twice the entry count allows about two numbers per entry before the
				// Vector grows.
				Vector vNames = new Vector(accounts.length << 1);
				Vector vJids = new Vector(accounts.length << 1);
				
				// one row per number of each entry
				for (int i1 = 0; i1 < accounts.length; i1++)
				{
					EmptyItem be = accounts[i1];
					String[] as = be.args;
					for (int i = 0; i < as.length; i++)
					{
						String jid = as[i];
						vNames.addElement(be.getTitle() + " (" + jid + ")");
						vJids.addElement(jid);
					}
				}
				
				displayNames = new String[vJids.size()];
				jids = new String[displayNames.length];
				
				// displayNames gets the jids and jids gets the labels; onMenuItemChosen reads them
				// by the same index as the list rows.
				vJids.copyInto(displayNames);
				vNames.copyInto(jids);
				
				String as[] = new String[vNames.size()];
				vNames.copyInto(as);
				
				listView.setItems(as);

				if(mode == MODE_CHAT) {
					listView.setHeader(AppData.getString((short)195), font);
				}
				break;
			}

			addItem(new TextItem(1, 20, 4, 0, 2, 2, this, AppState.getString((short) 398), font));
			hasHint = false;
			break;

		case MODE_MENU: 
			String s1 = AppData.getString((short) 557);
			setTitle(AppCanvas.truncate(smallFont, screenWidth, s1));
			if(accounts != null && accounts.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, null, null ,font);
				addItem(listView);

				String as2[] = new String[accounts.length];
				for(int i = 0; i < accounts.length; i++)
				{
					as2[i] = accounts[i].getTitle();
				}

				listView.setItems(as2);
			} else
			{
				String s2 = AppState.getString((short) 397, AppState.getString((short)31));
				addItem(new TextItem(1, 20, 4, 0, 2, 2, this, s2, font));
				hasHint = false;
			} 
			break;
		}
		onReload();
	}

	public final void onLeftAction()
	{
		switch(mode)
		{
		case MODE_IMPORT:
		case MODE_EXPORT:
			if(listView != null)
			{
				if(listView.countChecked() == 0)
				{
					display.showMessage(3, null, AppState.getString((short) 202), this);
					return;
				}
				// Import runs on a separate thread and returns right away; export goes on to write
				// the checked entries.
				if(mode == MODE_IMPORT)
				{
					display.showMessage(38, null, AppState.getString((short) 282), this);
					(new Thread(new PhoneListImporter(this))).start();
					return;
				} else
				{
					display.showMessage(38, null, AppState.getString((short) 275), this);
				}
				try
				{
					Jsr75Proxy proxy = new Jsr75Proxy(this);
					// Sized by the checked count, so i fills exactly that many slots.
					ContactEntry ac[] = new ContactEntry[listView.countChecked()];
					int i = 0;
					boolean aflag[] = listView.getCheckedStates();
					for(int i1 = 0; i1 < aflag.length; i1++)
					{
						if(aflag[i1])
						{
							EmptyItem be1 = accounts[i1];
							ContactEntry entry = Jsr75Proxy.createContact(be1.prefix, be1.name);
							String as1[] = be1.args;
							int ai[] = be1.argOffsets;
							for(int i2 = 0; i2 < as1.length; i2++) 
							{
								// args and argOffsets are read in parallel; argOffsets must be at least
								// as long as args.
								entry.addTag(as1[i2], ai[i2]);
							}

							ac[i++] = entry;
						}
					}

					proxy.requestWriteContacts(ac);
					return;
				}
				catch(Exception exception1)
				{
					onError(exception1);
					return;
				}
			}
			break;

		case MODE_EDIT:
		case MODE_ADD:
			try
			{
				// Name and nick must not be blank; the thrown message names the empty field, and
				// focus moves to it.
				if(nameField.text.trim().length() == 0)
				{
					focusItemRef(nameField);
					throw new Exception(AppData.getString((short) 392));
				}
				if(nickField.text.trim().length() == 0)
				{
					focusItemRef(nickField);
					throw new Exception(AppData.getString((short) 582));
				}
			}
			catch(Exception exception)
			{
				String s = exception.getMessage();
				display.showMessage(3, null, AppState.getString((short) 107, s), this);
				return;
			}

			EmptyItem entry = new EmptyItem(nameField.text, jidField.text, 
					new String[] {nickField.text}, new int[] {0});
			if(mode != MODE_EDIT)
			{
				if(mode == MODE_ADD)
				{
					EmptyItem be = getSelectedEntry();
					if(be != null)
					{
						AppData.removeEntry(be.id);
						AppState.addPhoneEntry(entry);
						showEntries();
						return;
					}
				}
				break;
			}

			AppState.addPhoneEntry(entry);
			showEntries();
			return;
		}
	}

	/**
	 * Back to the list after the stored entries changed, reading them again; the server gets the
	 * changed phone book.
	 */
	private void showEntries()
	{
		accounts = AppState.getPhoneEntries();
		mode = MODE_MENU;
		initMode();
		refresh();
		PhonebookSync.send();
	}

	public final void onRightAction()
	{
		switch(mode)
		{
		case MODE_IMPORT: 
			mode = MODE_MENU;
			initMode();
			refresh();
			return;

		case MODE_EXPORT:
		case MODE_ADD:
		case MODE_EDIT:
			mode = MODE_MENU;
			initMode();
			refresh();
			return;

		case MODE_CHAT: 
			display.showMenu();
			break;

		case MODE_MENU: 
			display.showMenu();
			break;
		}
	}

	public final void onMidAction()
	{
		switch(mode)
		{
		default:
			break;

		case MODE_MENU: 
			if(accounts != null && accounts.length > 0)
			{
				EmptyItem be = getSelectedEntry();
				if(be != null)
				{
					MenuItem amenuitem[] =
					{
						new MenuItem(11, AppData.getString((short) 15), null, true, false)				
						,
						new MenuItem(10, AppData.getString((short) 21), null, true, false)
					};
					pushDialog(MenuPanel.createMenu(amenuitem, this, this, be.getTitle()));
				}
			}
			break;
		}
	}

	public final void onMenuItemChosen(MenuPanel menuitem)
	{
		switch(menuitem.top)
		{
		case 1:
			if(mode == MODE_CHAT)
			{
				// Only checked rows are copied, packed into the front of the selected arrays by h.
				if(listView.countChecked() != 0)
				{
					selectedNames = new String[listView.countChecked()];
					selectedJids = new String[selectedNames.length];
					boolean[] cs = listView.getCheckedStates();
					int h = 0;
					for(int i = 0; i < cs.length; i++)
					{
						if(cs[i])
						{
							selectedNames[h] = displayNames[i];
							selectedJids[h] = jids[i];
							h++;
						}
					}

					display.openScreenWith(14, selectedNames);
					return;
				} else
				{
					display.showMessage(3, null, AppData.getString((short) 202), this);
					return;
				}
			}
			break;

		case 0:
			if(mode == MODE_CHAT && listView != null)
			{
				listView.setAllChecked(true);			
				AppController.requestRepaint();
				return;
			}
			break;

		case 5:
			loading = false;
			// pendingState 1 and loading false let startImport accept the read result; alert 38
			// stays up while the read runs.
			pendingState = 1;
			display.showMessage(38, null, AppState.getString((short) 292), this);
			Jsr75Proxy proxy = new Jsr75Proxy(this);
			proxy.requestReadContacts();
			return;

		case 6: 
			if(accounts != null && accounts.length > 0)
			{
				mode = MODE_EXPORT;
				initMode();
				refresh();
			}
			return;
			
		case 4:
			mode = MODE_EDIT;
			initMode();
			refresh();
			return;

		case 10:
			if(getSelectedEntry() != null)
			{
				mode = MODE_ADD;
				initMode();
				refresh();
			}
			break;

		case 11: 
			EmptyItem be = getSelectedEntry();
			if(be != null)
			{
				loading = false;
				pendingState = 2;
				String s1 = be.getTitle();
				display.showMessage(7, null, AppState.getString((short) 393, s1), this);
				return;
			}
			break;
		}
	}

	public final void onContactsWritten()
	{
		confirmed = true;
		display.showMessage(3, null, AppState.getString((short) 394), instance);
	}

	public final void onStreamFinished()
	{
	}

	public final void onCaptureError(Exception exception, boolean flag)
	{
	}

	public final void onFileList(int i, Vector vector)
	{
	}

	public final void onContactsRead(ContactEntry ac[])
	{
		// Results are accepted only while the read is still pending and the alert was not
		// dismissed first.
		if(!loading && pendingState == 1)
		{
			ContactEntry amobilecontact[] = null;
			mode = MODE_IMPORT;
			if(ac != null && ac.length > 0)
			{
				// sorted insert by display name, case-insensitive
				Vector vector = new Vector(ac.length);
				for(int i = 0; i < ac.length; i++)
				{
					boolean flag = false;
					ContactEntry mobileContact1 = ac[i];
					int j = vector.size();
					if(j != 0)
					{
						for(int k = 0; k < j; k++)
						{
							String s = ((ContactEntry)vector.elementAt(k)).getDisplayName().toLowerCase();
							if(mobileContact1.getDisplayName().toLowerCase().compareTo(s) <= 0)
							{
								flag = true;
								vector.insertElementAt(mobileContact1, k);
								break;
							}
						}

						if(!flag)
						{
							vector.addElement(mobileContact1);
						}
					} else
					{
						vector.addElement(mobileContact1);
					}
				}

				amobilecontact = new ContactEntry[vector.size()];
				vector.copyInto(amobilecontact);
			}
			// An empty or null read leaves phoneContacts null, and import mode then shows its
			// empty label.
			phoneContacts = amobilecontact;
			refresh();
			display.closeDialog();
		}
	}
}
