/*
 * Manages a stored phone book through modes: menu, import from device contacts, export to device,
 * new or edited entry, and SMS recipient picking. A mode change sets mode, calls initMode and
 * refresh; onLoad builds the content for the current mode and ends with onReload, which sets
 * labels and the root menu. Device reads and writes go through Jsr75Proxy with this screen as
 * listener and return via onContactsRead and onContactsWritten. pendingState and readCancelled tie
 * a pending read or delete to the dialog callbacks. The static instance points at the screen built
 * last.
 */
package unnamed;

import java.util.Vector;

public final class PhoneListScreen extends BaseScreen implements ProxyListener
{
	/**
	 * Every constructor overwrites this, so it refers to the newest screen; onContactsWritten and
	 * PhoneListImporter send their dialogs to it.
	 */
	private static PhoneListScreen instance;
	private InputField lastNameField;
	private InputField firstNameField;
	private InputField numberField;
	private ChoiceGroup listView;
	private boolean readCancelled = false;
	/**
	 * Device contacts sorted by onContactsRead; row i of the import list is phoneContacts[i].
	 */
	private ContactEntry phoneContacts[];
	/**
	 * Stored entries; in menu and export modes list row i is phoneEntries[i], and showEntries
	 * reloads it from AppState.
	 */
	private EmptyItem phoneEntries[];
	/**
	 * SMS mode keeps one slot per phone number, so numbers and labels are longer than phoneEntries
	 * when entries hold several numbers.
	 */
	private String numbers[];
	private String labels[];
	private String selectedNumbers[];
	private String selectedLabels[];
	private int mode;
	private static final int MODE_IMPORT = 1;
	private static final int MODE_EXPORT = 2;
	private static final int MODE_NEW_ENTRY = 6;
	private static final int MODE_EDIT_ENTRY = 7;
	private static final int MODE_SMS = 8;
	private static final int MODE_MENU = 9;
	/**
	 * True once an import is under way or an export is written; on dialog 3 it decides between
	 * leaving the screen and closing the dialog.
	 */
	private boolean confirmed;

	static PhoneListScreen getInstance()
	{
		return instance;
	}

	public PhoneListScreen(int mode, EmptyItem entries[])
	{
		this(mode);
		phoneEntries = entries;
	}

	private PhoneListScreen(int mode)
	{
		confirmed = false;
		instance = this;
		this.mode = mode;
		initMode();
	}

	private void initMode()
	{
		hasHint = true;
	}

	/**
	 * Returns the phone book entry at the list's selected index, or null with no list or no
	 * selection.
	 */
	private EmptyItem getSelectedEntry()
	{
		// The selected row is used directly as an index into phoneEntries, so it matches only
		// while rows are one per entry.
		if(listView != null)
		{
			int i = listView.getSelectedIndex();
			if(i != -1)
			{
				return phoneEntries[i];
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
	 * These static accessors give PhoneListImporter, which holds only a screen reference, the
	 * private state it reads and writes.
	 */
	static ChoiceGroup getListView(PhoneListScreen screen)
	{
		return screen.listView;
	}

	static AppController getOwner(PhoneListScreen screen)
	{
		return (AppController) screen.display;
	}

	static ContactEntry[] getPhoneContacts(PhoneListScreen screen)
	{
		return screen.phoneContacts;
	}

	static boolean isConfirmed(PhoneListScreen screen)
	{
		return screen.confirmed;
	}

	/**
	 * Stores one entry and returns true for any input.
	 */
	static boolean onItemPicked(PhoneListScreen screen, EmptyItem item)
	{
		AppState.addPhoneEntry(item);
		return true;
	}

	static boolean setConfirmed(PhoneListScreen screen, boolean confirmed)
	{
		screen.confirmed = confirmed;
		return confirmed;
	}

	public final boolean onContentPressed(int x, int y)
	{
		return false;
	}

	public final boolean handleSelectKey(int keyCode, int gameAction)
	{
		return false;
	}

	public final boolean onContentReleased(int x, int y)
	{
		return false;
	}

	public final boolean onContentDragged(int x, int y)
	{
		return false;
	}

	public final void onDialogConfirmed(int id)
	{
		switch(id)
		{
		default:
			return;

		case 3:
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

		case 7:
			// Deletes only when pendingState is 2, which menu item 11 sets; showEntries then
			// reloads and syncs.
			if(mode == MODE_MENU && pendingState == 2)
			{
				EmptyItem selected = getSelectedEntry();
				if(selected == null)
				{
					display.closeDialog();
				} else
				{
					AppState.removeEntry(selected.id);
					showEntries();
				}
			}
			return;
		}
	}

	public final void onDialogDismissed(int id)
	{
	}

	public final void onDialogCancelled(int id)
	{
		// The dialog is closed for every id before the branch; ids 1 and 80 also detach the
		// connection listener.
		display.closeDialog();
		switch(id)
		{
		case 1:
		case 80:
			AppData.getConnection().setListener((Listener) null);
			return;

		// Alert 38 ends while a read is pending: readCancelled is set and pendingState cleared, so
		// onContactsRead ignores late results.
		case 38:
			if(pendingState == 1)
			{
				pendingState = -1;
				readCancelled = true;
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
				// Import and export get different left texts; without a list there is no left
				// label.
				if(mode != MODE_IMPORT)
				{
					setLeftLabel(AppData.getString((short) 23));
				} else
				{
					setLeftLabel(AppData.getString((short) 30));
				}
			} else
			{
				setLeftLabel(null);
			}
			setRightLabel(AppData.getString((short) 8));
			return;

		case MODE_NEW_ENTRY:
		case MODE_EDIT_ENTRY:
			setLeftLabel(AppData.getString((short) 42));
			setRightLabel(AppData.getString((short) 8));
			break;

		case MODE_SMS:
			if(listView != null)
			{
				// Menu id 0 checks every row and id 1 sends to the checked numbers, both handled
				// in onMenuItemChosen.
				setRootMenuItems(new MenuItem[] {
						new MenuItem(0, AppData.getString((short) 50)),
						new MenuItem(false),

						new MenuItem(1, AppData.getString((short) 51))
				});
			}
			setRightLabel(AppData.getString((short) 6));
			return;

		case MODE_MENU:
			boolean available = false;
			boolean hasEntries = false;
			// Ids 5 and 4 are always enabled; id 6 (export) only when stored entries exist.
			available = true;
			hasEntries = phoneEntries != null && phoneEntries.length > 0;
			setRootMenuItems(new MenuItem[] {
					new MenuItem(5, AppData.getString((short) 31), null, available, false),
					new MenuItem(6, AppData.getString((short) 333), null, hasEntries, false)
					,
					new MenuItem(false),
					new MenuItem(4, AppData.getString((short) 311), null, available, false)
			});
			setRightLabel(AppData.getString((short) 6));
			return;
		}
	}

	public final void onAudioCaptured(byte data[], long durationMs)
	{
	}

	public final void onPaint(GraphicsPainter g)
	{
	}

	public final void onPictureTaken(byte data[])
	{
	}

	public final void onFileOpened(FileEntry entry)
	{
	}

	public final void onError(Exception exception)
	{
		// A SecurityException gets a fixed string; any other exception shows its own message, with
		// the second flag set.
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
			// The import list starts with every row checked; with no device contacts only a text
			// row is shown.
			if(phoneContacts != null && phoneContacts.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 0, this, 1, font);
				addItem(listView);

				String names[] = new String[phoneContacts.length];
				for(int i = 0; i < phoneContacts.length; i++)
				{
					names[i] = phoneContacts[i].getDisplayName();
				}

				listView.setItems(names);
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
			// With no stored entries, export mode shows neither a list nor a text row.
			if(phoneEntries != null && phoneEntries.length > 0)
			{
				int i = 0;
				listView = new ChoiceGroup(screenWidth, contentHeight, 0, this, 1, font); 
				addItem(listView);

				String titles[] = new String[phoneEntries.length];
				for(; i < phoneEntries.length; i++)
				{
					titles[i] = phoneEntries[i].getTitle();
				}

				listView.setItems(titles);
				listView.setAllChecked(true);
			}
			break;

		case MODE_NEW_ENTRY:
		case MODE_EDIT_ENTRY:
			firstNameField = (new InputField(0, 20, 4, 0, 2, 2, this 
					,
					font
					,
					524288
					,
					50, AppData.getString((short) 392)
					));
			addItem(firstNameField);
			lastNameField = (new InputField(0, 20, 2, 0, 2, 2, this
					,
					font
					,
					524288
					,
					50, AppData.getString((short) 391)));
			addItem(lastNameField);
			AppController.updateInputMode();
			numberField = (new InputField(0, 20, 2, 0, 2, 2, this,
					font,
					3,
					25,
					AppData.getString((short) 582)
					));
			addItem(numberField);

			String screenTitle;
			// In edit mode, last name gets the entry's name and first name its prefix, the same
			// order EmptyItem takes them in onLeftAction.
			if(mode != MODE_NEW_ENTRY)
			{
				screenTitle = AppData.getString((short) 567);
				EmptyItem selected = getSelectedEntry();
				if(selected != null)
				{
					lastNameField.setText(selected.name);
					firstNameField.setText(selected.prefix);
					// Only the first number goes into the number field; selected.args must hold at
					// least one entry.
					numberField.setText(selected.args[0]);
				}
			} else
			{
				screenTitle = AppData.getString((short) 517);
			}
			setTitle(AppCanvas.truncate(smallFont, screenWidth, screenTitle));
			break;
			
		case MODE_SMS:
			setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 523)));
			if(phoneEntries != null && phoneEntries.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, 1, font);
				addItem(listView);

				// Initial capacity assumes about two numbers per entry.
				Vector vLabels = new Vector(phoneEntries.length << 1);
				Vector vNumbers = new Vector(phoneEntries.length << 1);
				
				// one row per number of each entry
				for (int i1 = 0; i1 < phoneEntries.length; i1++)
				{
					EmptyItem entry = phoneEntries[i1];
					String[] entryNumbers = entry.args;
					for (int i = 0; i < entryNumbers.length; i++)
					{
						String number = entryNumbers[i];
						// An entry titled T with numbers 1 and 2 gives rows "T (1)" and "T (2)".
						vLabels.addElement(entry.getTitle() + " (" + number + ")");
						vNumbers.addElement(number);
					}
				}
				
				numbers = new String[vNumbers.size()];
				labels = new String[numbers.length];
				
				// onMenuItemChosen reads numbers and labels by the same index as the list rows.
				vNumbers.copyInto(numbers);
				vLabels.copyInto(labels);
				
				// The rows are a separate copy of labels; numbers and labels stay for
				// onMenuItemChosen.
				String rows[] = new String[vLabels.size()];
				vLabels.copyInto(rows);
				
				listView.setItems(rows);

				if(mode == MODE_SMS) {
					listView.setHeader(AppData.getString((short)195), font);
				}
				break;
			}

			addItem(new TextItem(1, 20, 4, 0, 2, 2, this, AppState.getString((short) 398), font));
			hasHint = false;
			break;

		case MODE_MENU: 
			String menuTitle = AppData.getString((short) 557);
			setTitle(AppCanvas.truncate(smallFont, screenWidth, menuTitle));
			if(phoneEntries != null && phoneEntries.length > 0)
			{
				listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, null, null ,font);
				addItem(listView);

				String titles[] = new String[phoneEntries.length];
				for(int i = 0; i < phoneEntries.length; i++)
				{
					titles[i] = phoneEntries[i].getTitle();
				}

				listView.setItems(titles);
			} else
			{
				String text = AppState.getString((short) 397, AppState.getString((short)31));
				addItem(new TextItem(1, 20, 4, 0, 2, 2, this, text, font));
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
				// With nothing checked, message 3 is shown and nothing is read or written.
				if(listView.countChecked() == 0)
				{
					display.showMessage(3, null, AppState.getString((short) 202), this);
					return;
				}
				if(mode == MODE_IMPORT)
				{
					// The importer thread does the import and shows the result itself, so this
					// returns at once.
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
					// i compacts the checked rows: checked [true, false, true] fills contacts[0]
					// from entry 0 and contacts[1] from entry 2.
					ContactEntry contacts[] = new ContactEntry[listView.countChecked()];
					int i = 0;
					boolean checked[] = listView.getCheckedStates();
					for(int i1 = 0; i1 < checked.length; i1++)
					{
						if(checked[i1])
						{
							EmptyItem item = phoneEntries[i1];
							ContactEntry entry = Jsr75Proxy.createContact(item.prefix, item.name);
							String itemNumbers[] = item.args;
							int itemAttributes[] = item.argOffsets;
							for(int i2 = 0; i2 < itemNumbers.length; i2++) 
							{
								// args and argOffsets are read in parallel; argOffsets must be at least
								// as long as args.
								entry.addNumber(itemNumbers[i2], itemAttributes[i2]);
							}

							contacts[i++] = entry;
						}
					}

					// Success is reported through onContactsWritten; any exception thrown while
					// building or requesting goes to onError.
					proxy.requestWriteContacts(contacts);
					return;
				}
				catch(Exception exception1)
				{
					onError(exception1);
					return;
				}
			}
			break;

		case MODE_NEW_ENTRY:
		case MODE_EDIT_ENTRY:
			try
			{
				// First name and number must not be blank; the thrown message names the empty field, and
				// focus moves to it.
				if(firstNameField.text.trim().length() == 0)
				{
					focusItemRef(firstNameField);
					throw new Exception(AppData.getString((short) 392));
				}
				if(numberField.text.trim().length() == 0)
				{
					focusItemRef(numberField);
					throw new Exception(AppData.getString((short) 582));
				}
			}
			catch(Exception exception)
			{
				String s = exception.getMessage();
				display.showMessage(3, null, AppState.getString((short) 107, s), this);
				return;
			}

			// A saved entry always has exactly one number, with attribute 0.
			EmptyItem entry = new EmptyItem(firstNameField.text, lastNameField.text, 
					new String[] {numberField.text}, new int[] {0});
			if(mode != MODE_NEW_ENTRY)
			{
				if(mode == MODE_EDIT_ENTRY)
				{
					// Editing removes the old entry by id before adding the new one; with no
					// selection nothing is stored and the form stays open.
					EmptyItem selected = getSelectedEntry();
					if(selected != null)
					{
						AppData.removeEntry(selected.id);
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
		// Leaving the form or list always returns to the menu mode with fresh entries and sends
		// the phone book.
		phoneEntries = AppState.getPhoneEntries();
		mode = MODE_MENU;
		initMode();
		refresh();
		PhonebookSync.send();
	}

	public final void onRightAction()
	{
		// Import, export and the form step back to menu mode; SMS and menu modes leave through the
		// main menu.
		switch(mode)
		{
		case MODE_IMPORT: 
			mode = MODE_MENU;
			initMode();
			refresh();
			return;

		case MODE_EXPORT:
		case MODE_EDIT_ENTRY:
		case MODE_NEW_ENTRY:
			mode = MODE_MENU;
			initMode();
			refresh();
			return;

		case MODE_SMS: 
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
			// Opens a per-entry menu whose id 11 asks for deletion and id 10 opens the edit form.
			if(phoneEntries != null && phoneEntries.length > 0)
			{
				EmptyItem selected = getSelectedEntry();
				if(selected != null)
				{
					MenuItem menuItems[] =
					{
						new MenuItem(11, AppData.getString((short) 15), null, true, false)				
						,
						new MenuItem(10, AppData.getString((short) 21), null, true, false)
					};
					pushDialog(MenuPanel.createMenu(menuItems, this, this, selected.getTitle()));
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
			if(mode == MODE_SMS)
			{
				if(listView.countChecked() != 0)
				{
					// Checked rows are copied into compact arrays with h as cursor, then screen 14
					// opens with the chosen numbers.
					selectedNumbers = new String[listView.countChecked()];
					selectedLabels = new String[selectedNumbers.length];
					boolean[] checked = listView.getCheckedStates();
					int h = 0;
					for(int i = 0; i < checked.length; i++)
					{
						if(checked[i])
						{
							selectedNumbers[h] = numbers[i];
							selectedLabels[h] = labels[i];
							h++;
						}
					}

					display.openScreenWith(14, selectedNumbers);
					return;
				} else
				{
					display.showMessage(3, null, AppData.getString((short) 202), this);
					return;
				}
			}
			break;

		case 0:
			if(mode == MODE_SMS && listView != null)
			{
				listView.setAllChecked(true);			
				AppController.requestRepaint();
				return;
			}
			break;

		case 5:
			// Clearing readCancelled lets a new read succeed after an earlier cancelled one.
			readCancelled = false;
			// pendingState 1 and readCancelled false let onContactsRead accept the read result; alert 38
			// stays up while the read runs.
			pendingState = 1;
			display.showMessage(38, null, AppState.getString((short) 292), this);
			Jsr75Proxy proxy = new Jsr75Proxy(this);
			proxy.requestReadContacts();
			return;

		case 6: 
			if(phoneEntries != null && phoneEntries.length > 0)
			{
				mode = MODE_EXPORT;
				initMode();
				refresh();
			}
			return;
			
		case 4:
			mode = MODE_NEW_ENTRY;
			initMode();
			refresh();
			return;

		case 10:
			if(getSelectedEntry() != null)
			{
				mode = MODE_EDIT_ENTRY;
				initMode();
				refresh();
			}
			break;

		case 11: 
			EmptyItem selected = getSelectedEntry();
			if(selected != null)
			{
				readCancelled = false;
				// pendingState 2 makes the id 7 confirmation in onDialogConfirmed delete this
				// entry.
				pendingState = 2;
				String entryTitle = selected.getTitle();
				display.showMessage(7, null, AppState.getString((short) 393, entryTitle), this);
				return;
			}
			break;
		}
	}

	public final void onContactsWritten()
	{
		// Setting confirmed makes the OK on the following dialog 3 leave the screen.
		confirmed = true;
		display.showMessage(3, null, AppState.getString((short) 394), instance);
	}

	public final void onStreamFinished()
	{
	}

	public final void onCaptureError(Exception e, boolean duringCapture)
	{
	}

	public final void onFileList(int kind, Vector entries)
	{
	}

	public final void onContactsRead(ContactEntry contacts[])
	{
		// Results that arrive after cancellation or without a pending read are dropped; otherwise
		// import mode starts even if nothing was read, and onLoad then shows the empty text.
		if(!readCancelled && pendingState == 1)
		{
			ContactEntry sorted[] = null;
			mode = MODE_IMPORT;
			if(contacts != null && contacts.length > 0)
			{
				// sorted insert by display name, case-insensitive
				Vector list = new Vector(contacts.length);
				for(int i = 0; i < contacts.length; i++)
				{
					boolean inserted = false;
					ContactEntry contact = contacts[i];
					int j = list.size();
					if(j != 0)
					{
						// Each contact goes before the first held one whose lowercased name is
						// equal or greater. E.g. [bob, dan] with Carl: "carl" is after "bob" but
						// not after "dan", giving [bob, Carl, dan]; equal names put the newer one
						// first.
						for(int k = 0; k < j; k++)
						{
							String s = ((ContactEntry)list.elementAt(k)).getDisplayName().toLowerCase();
							if(contact.getDisplayName().toLowerCase().compareTo(s) <= 0)
							{
								inserted = true;
								list.insertElementAt(contact, k);
								break;
							}
						}

						if(!inserted)
						{
							list.addElement(contact);
						}
					} else
					{
						list.addElement(contact);
					}
				}

				sorted = new ContactEntry[list.size()];
				list.copyInto(sorted);
			}
			phoneContacts = sorted;
			refresh();
			// Closes the dialog that was shown when the read started.
			display.closeDialog();
		}
	}
}
