/*
 * Shows one of several stored history lists, chosen by listType, and lets the user switch lists,
 * act on an entry's sender, delete one entry or clear the whole list. onLoad fills entries from
 * AppData, AppState or the sent-request list and builds the list widget, then calls onReload,
 * which builds the root menu according to whether entries is empty. Menu choices that switch lists
 * set listType and call refresh. The delete and clear choices set the deleting flag and open a
 * confirmation dialog; onDialogConfirmed reads that flag to decide what to remove, then rebuilds
 * the menu and refreshes.
 */
package unnamed;

import java.util.Vector;


public final class AccountListScreen extends BaseScreen implements DialogListener, BoshListener
{
    public final void onLeftAction()
    {
    }

    public final void onMidAction()
    {
    }

    public final void onPaint(final GraphicsPainter g)
    {
    }

    public final boolean handleSelectKey(final int key, final int count)
    {
    	return false;
    }

    public final boolean onContentReleased(final int key, final int count)
    {
    	return false;
    }

    public final boolean onContentDragged(final int x, final int y)
    {
    	return false;
    }

    public final boolean onContentPressed(final int key, final int count)
    {
    	// Forwards the press to the list's drag handler; with no list (an empty screen) the press
    	// is reported as not handled.
    	if (listField != null)
    	    return listField.onPointerDragged(key, count);
    	else
    	    return false;
    }

    protected final int getScrollableHeight()
    {
        // Scroll height and offset both come from the list widget; an empty screen has no list and
        // reports 0 for each.
        if (listField != null)
        	return listField.getScrollableHeight();
        else
            return 0;
    }

    protected final int getScrollOffset()
    {
        if (listField != null)
        	return listField.getScrollOffset();
        else
            return 0;
    }

    public final void resetItems()
    {
    	// Only a screen with entries has a list to resize; its width is updated before its row
    	// widths are reset.
    	if (listField != null)
    	{
    		listField.updateWidth();
    		listField.resetRowWidth();
    	}
    }

    public final void onRightAction()
    {
		display.showError();
    }

    public final void onDialogCancelled(final int position)
    {
        display.closeDialog();
    }

    public final void onDialogDismissed(final int position)
    {
        display.closeDialog();
    }

    public final void onIncomingMessage(final int type)
    {
        if (type == 1)
        {
    		// A normal message (type 1) rebuilds the menu only while this screen is shown, then marks the display
    		// busy.
    		if (isCurrent())
    			onReload();
            display.setBusy(true);
        }
    }

    /**
     * Which list is shown: 1, 2, 5, 6, 7 or 8, as handled in onLoad; menu choices change it and
     * then call refresh.
     */
    private int listType;
    /**
     * HistoryEntry rows of the current list, indexed the same way as the list widget's selection;
     * null when nothing was loaded.
     */
    private Vector entries;
    /**
     * Null whenever entries was null at load time, in which case a text item is shown instead.
     */
    private MessageListItem listField;
    /**
     * Set by the clear choice (id 2) and cleared by the delete choice (id 1), so onDialogConfirmed
     * knows which confirmation was answered.
     */
    private boolean deleting;
    /**
     * Contact for the entry last acted on through choices 14 or 15.
     */
    private Contact2 account;
    /**
     * Entry to select when the list is built, if any.
     */
    private HistoryEntry preselected = null;

    //constructor
    public AccountListScreen(final int type, final HistoryEntry preselected, final boolean top)
    {
        listType = type;
        this.preselected = preselected;

        // Registers for connection events so that onIncomingMessage is called on this screen.
        AppState.getConnection().setBoshListener(this);
    }

    public final void onReload()
    {
        // With entries, list type 2 gets only two items, ids 1 and 2 at indexes 0 and 1. Every
        // other type gets five: the submenu (4), item 11, a separator, then ids 1 and 2 at indexes
        // 3 and 4, which is why subIndex becomes 3.
        if (entries != null && entries.size() > 0)
        {
            MenuItem sub;
            int subIndex = 0;

            int len = 2;
            if (listType != 2)
            	len = 5;
            final MenuItem[] items = new MenuItem[len];

            if (listType != 2)
            {
            	subIndex = 3;

	            sub = new MenuItem(4, AppData.getString((short) 54), null, true, true);
	            items[0] = sub;

	            sub = new MenuItem(11, AppData.getString((short) 5), null, true, false);
	            items[1] = sub;

	            sub = new MenuItem(false);
	            items[2] = sub;
            }

            sub = new MenuItem(1, AppData.getString((short) 15));
            items[subIndex + 0] = sub;

            sub = new MenuItem(2, AppData.getString((short) 16));
            items[subIndex + 1] = sub;

	        setRootMenuItems(items);
        }
        else
        {
    		// Without entries the delete and clear items are left out; types 8 and 2 get no root
    		// menu set here, and the rest keep the submenu and item 11.
    		if ((listType != 8) && (listType != 2))
    		{
    			final MenuItem[] items2 = new MenuItem[2];
      	        MenuItem sub2;

	            sub2 = new MenuItem(4, AppData.getString((short) 54), null, true, true);
	            items2[0] = sub2;

	            sub2 = new MenuItem(11, AppData.getString((short) 5), null, true, false);
	            items2[1] = sub2;

	            setRootMenuItems(items2);
    		}
        }
    }

    public final void onMenuItemChosen(final MenuPanel item)
    {
        // Ids 11, 5, 7, 10 and 9 switch to list types 8, 1, 5, 6 and 7; id 4 opens a submenu
        // holding ids 9, 5, 10 and 7.
        switch (item.top)
        {
        	case 11:
        		listType = 8;
        		refresh();
        	break;

        	case 4:
        		final MenuItem[] items = new MenuItem[4];
            	MenuItem child2 = new MenuItem(9, AppData.getString((short) 67));
            	items[0] = child2;

            	child2 = new MenuItem(5, AppData.getString((short) 64));
            	items[1] = child2;

        		child2 = new MenuItem(10, AppData.getString((short) 24));
            	items[2] = child2;

            	child2 = new MenuItem(7, AppData.getString((short) 62));
            	items[3] = child2;

            	openMenu(items, item);

        	break;

        	case 14:
        	case 15:
	    		// The selected row's sender is looked up among known contacts; if it is absent, a
	    		// new Contact2 is built from the entry's from and sender, so the status screen
	    		// always gets a payload.
	    		final int index = listField.getSelectedIndex();
	    		final HistoryEntry entry = (HistoryEntry)entries.elementAt(index);

	    		Contact2 contact = AppState.findContact(entry.from);
	    		if (contact == null)
	    			contact = new Contact2(entry.from, entry.sender, null, null, 0, null);
	    		account = contact;
		    	AppCanvas.getStatusScreen().setPayload(account);
		    	AppCanvas.getStatusScreen().reset();
		    	// The status screen is given the contact and reset before pendingAction picks
		    	// which action executeAction runs: 1 for id 14 and 2 for id 15.
		    	switch (item.top)
		    	{
		    		case 14:
		    			ErrorLogger.pendingAction = 1;
		    			AppCanvas.getStatusScreen().executeAction();
		    		break;

		    		case 15:
		    			// This sets the inherited pendingState field; code 14 leaves it unchanged.
		    			pendingState = 3;
		    			ErrorLogger.pendingAction = 2;
		    			AppCanvas.getStatusScreen().executeAction();
		    		break;
		    	}
		    	break;
		    	
        	case 5:
    			listType = 1;
    			refresh();
    		break;

        	case 7:
    			listType = 5;
    			refresh();
        	break;

        	case 10:
        		listType = 6;
        		refresh();
        	break;

        	case 9:
    			listType = 7;
    			refresh();
        	break;

        	case 2:
	    		// Clear-all prompt: string 375 unless the list type has its own text, e.g. type 6
	    		// uses 373; dialog type 7 answers through onDialogConfirmed.
	    		deleting = true;
	    		String message = AppData.getString((short) 375);
	    		switch (listType)
	    		{
	    			case 5:
		    			message = AppData.getString((short) 376);
	    			break;

	    			case 6:
	    				message = AppData.getString((short) 373);
	    			break;

	    			case 7:
	    				message = AppData.getString((short) 374);
	    			break;

	    			case 8:
		    			message = AppData.getString((short) 372);
	    			break;
	    		}
			    display.showMessage(7, null, message, this);
        	break;

        	// Single-delete prompt, chosen by the selected entry's own type rather than by
        	// listType; e.g. a type 5 entry uses string 380, and unlisted types use 379.
        	case 1:
        		deleting = false;
	    		final int index2 = listField.getSelectedIndex();
	    		final HistoryEntry selectedEntry = (HistoryEntry)entries.elementAt(index2);

	    		message = AppData.getString((short) 379);
	    		switch (selectedEntry.type)
	    		{
		    		case 5:
		    			message = AppData.getString((short) 380);
	    			break;

	    			case 6:
	    				message = AppData.getString((short) 377);
	    			break;

	    			case 7:
		    			message = AppData.getString((short) 378);
	    			break;
	    		}
			    display.showMessage(7, null, message, this);
	    	break;
        }
    }

    public final void onLoad()
    {
        // Title is string 562 followed by a bracketed qualifier per type; type 2 uses string 563
        // alone, and an unknown type leaves the title empty.
        String title = "";
        switch (listType)
        {
            case 1:
				title = AppData.getString((short) 562) + " (" + AppData.getString((short) 565) + ")";
		    	break;

            case 2:
            	title = AppData.getString((short) 563);
		    	break;

            case 5:
            	title = AppData.getString((short) 562) + " (" + AppData.getString((short) 564) + ")";
		    	break;

            case 6:
            	title = AppData.getString((short) 562) + " (" + AppData.getString((short) 529) + ")";
            	break;

            case 7:
            	title = AppData.getString((short) 562) + " (" + AppData.getString((short) 566) + ")";
		    	break;

            case 8:
            	title = AppData.getString((short) 562) + " (" + AppData.getString((short) 561) + ")";
		    	break;					
        }

        setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, title));
        // Type 5 wraps the sent-request list, type 8 reads AppState's list directly, and all other
        // types load AppData's stored list for listType.
        if (listType != 8)
        {
            if (listType == 5)
            {
            	final Vector allAccounts = AppData.getSentRequests();
            	if (allAccounts != null)
            	{
                	entries = HistoryEntry.wrapList(allAccounts);
            	}
            	else
            	{
            		entries = null;
            	}
            }
            else
            {
            	final Vector stored = AppData.getList(listType, false);
            	entries = HistoryEntry.loadList(stored);
            }
        }
        else
        {
        	entries = AppState.getList(8, false);
        }

        // Only a null list gives the text message (string 382, or 699 for type 2); an empty but
        // non-null list still builds the list widget.
        if (entries == null)
        {
        	int emptyMessageKey = 382;
        	listField = null;

            switch (listType)
            {
                case 2:
                	emptyMessageKey = 699;
                	break;
            }

            final String emptyMessage = AppData.getString((short) emptyMessageKey);

            addItem(new TextItem((BaseScreen.getScreenWidth() / 2), 65, (font.getHeight() << 1), 0, 0, 0, this, emptyMessage, font));
            hasHint = false;
        }
        else
        {
        	listField = new MessageListItem(BaseScreen.screenWidth, contentHeight, this, listType);
        	listField.setMessages(entries);
            addItem(listField);

            if (preselected != null)
            	listField.selectMessage(preselected);

            hasHint = true;
        }
        // The menu depends on entries, so it is built only after they are loaded.
        onReload();
        setRightLabel(AppData.getString((short) 6));
    }

    public final void onDialogConfirmed(final int typeOfPopup)
    {
    	// When deleting is false, a single row was confirmed: the selected index is read before
    	// the row is removed, so it still matches its entry.
    	if (deleting == false)
    	{
    		if (listField != null)
    		{
    			if (entries != null)
    			{
					final int index = listField.getSelectedIndex();
					final HistoryEntry entry = (HistoryEntry)entries.elementAt(index);

					// Type 5 accounts are cleared by resetting two entries and removing the row's jid
					// from the shared account list (in type 8 other entries come before the accounts).
					if (entry.type == 5)
					{
						AppCanvas.sendRequest(8, entry.from, "0", 0);
						AppCanvas.sendRequest(6, entry.from, "0", 0);
						final Vector accountList = AppData.getSentRequests();
						if (accountList != null)
							accountList.removeElement(entry.from);
					}
					else
					{
						AppState.removeHistoryEntry(entry.type, entry.id);
					}
					// The row is dropped from entries in both branches, keeping entries aligned
					// with the list widget.
					entries.removeElementAt(index);
    			}
    		}
    	}
    	else
    	{
			// Types other than 5 and 8 clear their stored list and empty entries; type 5 only
			// clears accounts; type 8 clears stored lists 1, 6 and 7 and then the accounts.
			if (listType != 8)
			{
				if (listType != 5)
				{
					AppData.clearList(listType);
					if (entries != null)
						entries.removeAllElements();
				}
				else
				{
					clearAccounts();
				}
		    }
		    else
		    {
				AppData.clearList(1);
				AppData.clearList(6);
				AppData.clearList(7);
				clearAccounts();
		    }
    	}

    	// The list widget is given the changed entries; onReload then rebuilds the menu, dropping
    	// the delete and clear items if entries became empty.
    	listField.setMessages(entries);
        display.closeDialog();
        onReload();
        refresh();
    }

    private void clearAccounts()
    {
    	// Each type 5 row gets the same two requests as a single delete; then entries and the
    	// shared sent-request list are emptied, while other row types are only removed from
    	// entries.
    	if (entries != null)
    	{
    		for (int i=0; i<entries.size(); i++)
    		{
    			final HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
    			if (entry.type == 5)
    			{
					AppCanvas.sendRequest(8, entry.from, "0", 0);
					AppCanvas.sendRequest(6, entry.from, "0", 0);
    			}
    		}

        	entries.removeAllElements();
        	final Vector accountList = AppData.getSentRequests();
        	if (accountList != null)
        		accountList.removeAllElements();
    	}
    }
}
