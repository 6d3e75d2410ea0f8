package unnamed;

import launcher.Launcher;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

/**
 * Form for the country and number setup, the external account list and credentials, the e-mail entry
 * and the settings menu. The short state field picks which of these is built and how each key
 * acts. A static stack of earlier states lets back return to where the user came from.
 */
public final class AccountSetupForm extends BaseScreen implements DialogListener, Listener {
	/**
	 * Holds states as decimal strings. open() empties it, so it never carries states across
	 * separate openings of the form.
	 */
	private static Vector stateStack = new Vector(1);
	/**
	 * Single shared instance. open() reuses it and only changes its state, so the field values
	 * left from the last use stay in place until clearInstance().
	 */
	private static AccountSetupForm instance = null;
	//registration & login
	private InputField countryField = null;
	private InputField primaryField = null;
	private InputField secondaryField = null;
	private InputField numberField = null;
	private InputField emailField = null;
	private ChoiceGroup choiceGroup = null;
	private Vector settingsKeys = null;
	/**
	 * Static, so it survives clearInstance(). It is set when a hint-bearing name state is built,
	 * and buildFormFields reads it and then resets it once.
	 */
	private static boolean firstRun;
	private CheckItem optionOne = null;
	private CheckItem optionTwo = null;
	private CheckItem optionThree = null;
	private CheckItem optionAll = null;
	private String optionOneValue = null;
	private String optionTwoValue = null;
	private String optionThreeValue = null;
	private String selectedValue;//Holds the selected value from the choice list
    private String selectedLabel;//Holds the selected label to set in name text field

    /* Hold the values kept while the form is rebuilt */
	private String allValue = null;
	private String savedLabel = null;
	private String savedValue = null;

	private String pendingText = null;//Holds the rejected e-mail input

	//external accounts
	private Vector accountNames = null;
	private String selectedAccount = null;
	private String selectedDisplayName = null;
	private String pendingAccount = null;
	/**
	 * Index of the account row that was tapped. It is kept so that the list rebuilt for states 3
	 * and 4 can select that row again, and is reset to -1 once used.
	 */
	private int pendingIndex = -1;
	private boolean editing = false;
	private boolean promptShown = false;
	private boolean deleteConfirmed = false;
	private boolean removeConfirmed = false;
	/**
	 * The account gateway handed to open(). When it is not null it overrides selectedAccount each
	 * time states 9, 10 or 15 are built.
	 */
	private Object initialArg = null;
	//Common to both
	private Vector listLabels = null;
	private Vector listValues = null;
	/**
	 * -1 means no state. Values go up to 36. Both key handlers and onLoad switch on it.
	 */
	private short state = -1;
	/**
	 * Pushes the given state onto the state stack
	 *  @param state 	the state to push
	 */
	private static void pushState(int state) {
	 	// -1 is never stored, so popState returning -1 always means the stack was empty.
	 	if (state != -1) {
	 		stateStack.addElement(String.valueOf(state));
	 	}
	}
	/**
	 * Returns the last state from the state stack and removes it.
	 * @return The last state, or -1 if there is none.
	 */
	private static short popState() {
		short state = -1;
		try {
			int index = stateStack.size() - 1;
			if (index >= 0) {
				state = (short)Integer.parseInt(stateStack.elementAt(index).toString());
				stateStack.removeElementAt(index);
			} else
				return state;
		} catch (Exception e) {}
		return state;
	}
	
	 public static short getState()
	    {
	        if(instance != null)
	        {
	            return instance.state;
	        }
	        return -1;
	    }
/**
 * Accessor for the canvas that owns the given form. No null check is made, so a null form throws.
 */
static AppCanvas getOwner(AccountSetupForm form)
    {
        return form.display;
    }
public final void onStanza(XmlElement message) {}
public final void onPaint(GraphicsPainter g) {}
/**
 * Reports a failed account link for the account being edited, only once per add attempt.
 * deleteConfirmed stops repeats and onLeftAction clears it before each add. deleteConfirmed also
 * lets onDialogConfirmed leave states 9 and 10.
 */
public final void onAccountFailed(String gateway) {
	switch (this.state) {
		case 9:
		case 10:
		case 15:
			if (this.selectedAccount != null && this.selectedAccount.equals(gateway) && !this.deleteConfirmed) {
				this.deleteConfirmed = true;

				String name = ImageLoader.getServiceDisplayName(gateway);
				String message = AppState.getString((short) 469, new String[] {name, name});
				this.display.showMessage(3, null, message, this);
			}
			break;
	}
}
/**
 * Unlike onAccountFailed, this shows the message on every matching error, because the
 * deleteConfirmed flag is set but never checked first.
 */
public final void onAccountError(String gateway) {
	switch (this.state) {
		case 9:
		case 10:
		case 15:
			if (this.selectedAccount != null && this.selectedAccount.equals(gateway)) {
				this.deleteConfirmed = true;
				String name = ImageLoader.getServiceDisplayName(gateway);
				String message = AppState.getString((short) 469, new String[] {name, name});
				this.display.showMessage(3, null, message, this);
			}
			break;
	}
}
public final void onAccountRemoved(String gateway) {
	switch (this.state) {
		case 11:
		case 12:
			// removeConfirmed keeps this handler and the status-3 reply in onIq from
			// removing and announcing the same account twice.
			if (this.selectedAccount != null && this.selectedAccount.equals(gateway) && !this.removeConfirmed) {
				this.removeConfirmed = true;
				AppState.getConnectedAccounts().remove(this.selectedAccount);

				String message = AppState.getString((short) 458, this.selectedDisplayName);
				this.display.showMessage(3, null, message, this);
			}
			break;
	}
}
public final void finishTransition() {
	this.display.showMessage(3, null, AppState.getString((short) 647), this);
}
public final void onAccountsReloaded() {
	this.display.showMessage(3, null, AppState.getString((short) 456), this);
}
/**
 * Toggles edit mode
 */

public final void toggleEditing() {
    this.editing = !this.editing;
    this.applyEditing();
    AppCanvas.requestRepaint();
}
/**
 * Fire on the country field, which asks to be told of it (notifyOnChange), shows or hides the
 * country choices instead of opening its editor.
 */
public final void onKey(int keyCode, int gameAction) {
	if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.countryField != null && this.countryField.notifyOnChange
			&& this.getSelectedItem() == this.countryField && this.display.getPopup() == null) {
		this.toggleEditing();
		return;
	}
	super.onKey(keyCode, gameAction);
}
private void applyEditing() {
    // While editing, the screen itself is not focusable. The check items become active and the
    // text fields lose focus.
    this.enabled = !this.editing;
    if(this.optionOne != null)
    {
    	this.optionOne.shown = this.editing;
    }
    if(this.optionTwo != null)
    {
    	this.optionTwo.shown = this.editing;
    }
    if(this.optionThree != null)
    {
    	this.optionThree.shown = this.editing;
    }
    if(this.optionAll != null)
    {
    	this.optionAll.shown = this.editing;
    }
    // numberField is dereferenced without a null check, so this must run only after buildFormFields
    // has created it, as it is for the name states.
    this.numberField.setFocused(!this.editing);
    if(this.emailField != null) {
    	this.emailField.setFocused(!this.editing);
    }
    if(!this.editing)
    {
        int i;
        // On leaving edit mode, focus returns to item 0, the country field, in states 1, 2 and 17.
        // Other name states put a hint TextItem first, so their country field sits at index 1.
        if((this.state == 1 || this.state == 17) || this.state == 2)
        {
            i = 0;
        } else
        {
            i = 1;
        }
        super.focusItem(i);
    }
}
public final void onReload() {
	switch (this.state) {
		case 1:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 59));
			return;
		case 3:
			this.setLeftLabel(null);
			this.setRightLabel(AppState.getString((short) 20));
			return;
		case 32:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 33:
		case 36:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 35:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 34:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 17:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 31:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 5:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 6:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 2:
		   this.setLeftLabel(AppState.getString((short) 42));
		   this.setRightLabel(AppState.getString((short) 6));
		   break;
		case 4:
		case 7:
			this.setLeftLabel(null);
			this.setRightLabel(AppState.getString((short) 6));
			return;
		case 9:
		case 10:
		case 15:
			this.setLeftLabel(AppState.getString((short) 42));
			this.setRightLabel(AppState.getString((short) 8));
			return;
		case 13:
			this.setLeftLabel(AppState.getString((short) 68));
			this.setRightLabel(AppState.getString((short) 41));
			return;
		case 14:
			this.setLeftLabel(AppState.getString((short) 68));
			this.setRightLabel(AppState.getString((short) 41));
			return;
	}
}
/**
 * hasHint follows the state. It must be refreshed whenever the state changes outside onLoad,
 * as onDialogConfirmed does for states 11 and 12.
 */
private void updateFlag() {
	switch (this.state) {
		case 1:
		case 2:
		case 31:
		case 3:
		case 5:
		case 6:
		case 7:
		case 4:
		case 8:
		case 9:
		case 17:
		case 10:
		case 15:
			this.hasHint = true;
			return;
	}
	this.hasHint = false;
}
/**
 * The choice list in state 6 scrolls by itself. Without its own choiceGroup the offset is 0.
 */
protected final int getScrollOffset() {
	switch (this.state) {
		//the choice list scrolls by itself
		case 6:
			return this.choiceGroup != null ? this.choiceGroup.getScrollOffset() : 0;
		default:
			return super.getScrollOffset();
	}
}
protected final int getScrollableHeight() {
	switch (this.state) {
		case 6:
			return this.choiceGroup != null ? this.choiceGroup.getScrollableHeight() : 0;
		default:
			return super.getScrollableHeight();
	}
}
public final boolean onContentDragged(int x, int y) {
	return false;
}
public final boolean onContentPressed(int x, int y) {
	return false;
}
public final boolean handleSelectKey(int x, int y) {
	return false;
}
public final boolean onContentReleased(int x, int y) {
	return false;
} 
/*
 * Returns AccountSetupForm Instance
 */

public static AccountSetupForm open(short state, Object gateway) {
	stateStack.removeAllElements();
		if (instance == null) {
				instance = new AccountSetupForm(state);
			} else {
				instance.state = state;
			}
			instance.initialArg = gateway;
			return instance;
	}
	/*
	 *  Clear Instance
		 */
public static void clearInstance() {
		instance = null;
	}

private AccountSetupForm(short state) {
	this.state = state;
}
/**
 *  Invoked when user confirms any selection from user name options
 *
 */
private void selectListItem() {
	int selection = this.choiceGroup.getSelectedIndex();
	if (selection != -1) {
		this.selectedValue = (String) this.listValues.elementAt(selection);
		this.selectedLabel = (String) this.listLabels.elementAt(selection);
		savedValue = selectedValue;
		savedLabel = selectedLabel;
		 //Return Back 
        this.state = popState();
        refresh();
	}
}
/**
 * The dialog ids match those shown in onIq: 47 comes from state 4 and 48 from state 3.
 * Id 1 detaches the listener so that replies arriving late are ignored.
 */
public final void onDialogCancelled(int state) {
	display.closeDialog();
	if (state == 47) {
		this.state = 4;
		this.refresh();
	} else if (state == 48) {
		this.state = 3;
		this.refresh();
	} else if (state == 1) {
		AppState.getConnection().setListener((Listener) null);
	}
}
/**
 * The argument is ignored. The return target follows the current state: 9 and 11 return to 3,
 * while 10 and 12 return to 4.
 */
public final void onDialogDismissed(int state) {
	display.closeDialog();
    switch (this.state) {
    	case 11:
    	case 9:
            this.state = 3;
            this.refresh();
            return;
		case 10:
        case 12:
            this.state = 4;
            refresh();
            return;
	}
	}

/**
 *  Right softkey pressed, goes back
 */
public final void onRightAction() {
	switch (this.state) {
		case 1:
            // Cancelling the first setup wipes the stored phone number and the current choice
            // before leaving.
            AppState.getSettings().phoneNumber = "";
            this.selectedValue = "";
            this.selectedLabel = "";
            if(AppState.getSettings().returnToMain)
            {
                this.display.showMainScreen();
                TransactionManager.getInstance().release();
                return;
            }
            this.display.leaveSetup();
            break;
        case 2:
        case 4:
        case 5:
        	this.state = 7;
            this.refresh();
            return;
		case 3:
		case 7:
			 this.display.showMainScreen();
			 return;
		// 36 discards pending changes and then pops back like 6, 9 and 10. With an empty stack,
		// nothing else happens.
		case 36:
			this.display.discardChanges();
			//FALLTHROUGH
        case 6:
		case 9:
		case 10:
		{
            short n = popState();
           	if(n != -1)
            {
                this.state = n;
                this.refresh();
                return;
            }
            break;
		}
		case 13:
			this.state = 4;
            refresh();
            return;
		case 15:
			this.display.openRoster(2, null);
			return;
		case 17:
			 this.display.showMainScreen();
			 return;
		case 31:
		{
			short n = popState();
			if (n != -1) {
				this.state = n;
				this.refresh();
				return;
			}
			this.display.showMainScreen();
			return;
		}
		case 32:
			this.display.showForm(11);
			return;
		case 34:
			this.display.showForm(15);
			return;
		case 35:
			 this.display.showForm(14);
			 return;
		}
}
/*
 * Skip action of the setup states; nothing calls it.
 */

public final void onRightSoftkey() {
	switch (state) {
        case 1:
            AppState.finishSetup(false, false);
            if(AppState.getSettings().returnToMain)
            {
                display.showMainScreen();
                TransactionManager.getInstance().release();
                return;
            }
            display.leaveSetup();
            return;
        case 2:
            display.showMessage(78, null, AppState.getString((short) 427), this);
            return;
		case 17:
			AppCanvas.activateMainForm();
			AppState.finishSetup(true, true);
			return;
		//for external accounts
		case 31:
			// popState returns the state pushed before entering 31. From the settings list that is
			// 7, which leads on to the region form or form 10.
			switch(popState()) 	
			{
        	case 7:
        		if(AppState.getSettings().regionSelected)
        		{
        			display.showForm(14);
        			return;
        		}
        		display.showForm(10);
        		return;

        	case 11:
        	case 13:
        	case 14:
        		display.showForm(11);
        		return;
        	default:
        		if(AppState.getSettings().accountMode == 1)
        		{
        			display.showForm(11);
        			return;
        		}
        		return;
        	}
		case 32:
		case 36:
			display.showForm(11);
			return;
		case 33:
			// This check is always true, because state is 33 in this case.
			if (state != 33 && state != 36 && state != 35) {
				break;
			}
			if (AppState.getSettings().accountMode != 1) {
				display.showForm(10);
				return;
			}
			display.showForm(11);
			return;
		case 34 :
		case 35:
            // Uses break rather than return here. The effect is the same, since nothing follows
            // the switch.
            display.showForm(10);
            break;
	}
		

}
/**
 * Checks the country and number fields and shows an alert when they are not
 * filled in correctly.
 *
 * @param mayClear - whether an empty number may be requested from the server
 * @return boolean - Returns true if the input may be sent, otherwise false
 */
private boolean validateInput(boolean mayClear) {
	boolean valid = true;
	String country = "";
	String number = "";
	if(countryField != null)
	{
		country = countryField.text.trim();
	}
	if(numberField != null)
	{
	number = numberField.text.trim();
	}
	// Text 753 is the placeholder put in an empty numberField, so it counts as empty.
	if(number.equals("") || number.equals(AppState.getString((short)753)))
	{
		if(country.equals(""))
		{
			valid = false;
			display.showMessage(74, null, AppState.getString((short)472), this);
		}
	}
	if(valid && country.equals("") && !number.equals("") && !number.equals(AppState.getString((short)753)))
	{
		valid = false;
		display.showMessage(74, null, AppState.getString((short)472), this);
	}
	// Reached only with a country and no number. This branch alone may clear the stored number on the
	// server.
	if(valid && (number.equals("") || number.equals(AppState.getString((short)753))) && !country.equals(""))
	{
		valid = false;
		if(mayClear)
		{
			String storedNumber = AppState.getSettings().phoneNumber;
			if(storedNumber != null && !storedNumber.equals(""))
			{
				display.showMessage(1, null, AppState.getString((short)470), this);
				PhoneRequestListener listener = new PhoneRequestListener();
				listener.background = true;
				listener.owner = this;
				AppState.getConnection().setListener(listener);
				AppCanvas.sendPhoneRequest("set", "", null, "");
				valid = true;
			}
		}
		if(!valid)
		{
			display.showMessage(74, null, AppState.getString((short)451), this);
		}
	}
	return valid;
}
/*
	 * Close the current dialog box after performing the action
	 *
	 * @param menupanel - the selected menu entry
	 *
	 * @return none
     */
public final void onMenuItemChosen(MenuPanel menupanel) {
		// top holds the id given to each MenuPanel entry in onMidAction. Entries 1 and 2 open the
		// name or e-mail form, and first fetch the data from the server when nothing is stored
		// locally.
		switch (menupanel.top) {
			case 1:
				String number = AppState.getSettings().phoneNumber;
				String countryName = AppState.getSettings().countryName;
				// The profile is fetched only when either the number or the country is missing
				// locally. Otherwise state 2 is built from the stored settings.
				if(number == null || number.equals("") || countryName == null || countryName.equals(""))
				{
				display.showMessage(1, null, AppState.getString((short)299), this);
					PhoneRequestListener listener = new PhoneRequestListener();
					listener.background = true;
					listener.owner = this;
					AppState.getConnection().setListener(listener);
					AppCanvas.sendPhoneRequest("get", null, null, null);
				}
				else
				{
				    state = 2;
				    refresh();
				}
					return;
			case 2:
				String email = AppState.getSettings().email;
				if(email == null || email.equals(""))
				{
				display.showMessage(1, null, AppState.getString((short)297), this);
				AppState.getConnection().setListener(this);
				AppCanvas.requestEmail();
				}
				else
				{
				    state = 5;
				    refresh();
				}
				return;
			case 3:
				if (AppState.pendingUrl != null) {
					AppCanvas.getInstance().openUrl(10, AppState.pendingUrl, 0);
					return;
				}
				this.display.openBrowser(null, 6);
				return;
			case 4:
				this.display.showMessage(7, null, AppState.getString((short) 607), this);
				return;
			case 5:
				this.display.showForm(5);
				return;
			case 6:
				this.display.openConnectionSettings(3, 1);
				return;
			case 7:
				display.showForm(1);
				return;
			case 8:
			    display.showForm(2);
			    return;
		}
}
/**
	 * Handle Mid Action
	 * @return none
	 */
	public final void onMidAction() {
		switch (this.state) {
		case 1:
		case 2:
		case 17:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			String label = null;
			// Acts as radio buttons: selecting one option clears the others. optionAll is always
			// dereferenced, so it must exist, and buildFormFields always creates it. The "all"
			// option instead asks the server for a list of name choices, saving the typed number so
			// that the rebuild can restore it.
			if(getSelectedItem() != optionOne)
			{
				if(getSelectedItem() != optionTwo)
				{
					if(getSelectedItem() != optionThree)
					{
						if(getSelectedItem() == optionAll)
						{
							if(optionOne != null)
							{
								optionOne.setChecked(false);
							}
							if(optionTwo != null)
							{
								optionTwo.setChecked(false);
							}
							if(optionThree != null)
							{
								optionThree.setChecked(false);
							}
							selectedValue = "";
							optionAll.setChecked(true);
							label = optionAll.label;
							allValue = numberField.text.trim();
							display.showMessage(79, null, AppState.getString((short)463), this);
							AppState.getConnection().setListener(this);
							AppCanvas.requestCountries("ALL");
						}
					} else
					{
						if(optionOne != null)
						{
							optionOne.setChecked(false);
						}
						if(optionTwo != null)
						{
							optionTwo.setChecked(false);
						}
						selectedValue = optionThreeValue;
						optionAll.setChecked(false);
						label = optionThree.label;
					}
				} else
				{
					if(optionOne != null)
					{
						optionOne.setChecked(false);
					}
					if(optionThree != null)
					{
						optionThree.setChecked(false);
					}
					selectedValue = optionTwoValue;
					optionAll.setChecked(false);
					label = optionTwo.label;
				}
			} else
			{
				if(optionTwo != null)
				{
					optionTwo.setChecked(false);
				}
				if(optionThree != null)
				{
					optionThree.setChecked(false);
				}
				optionAll.setChecked(false);
				selectedValue = optionOneValue;
				label = optionOne.label;
			}
			if(label != null)
			{
			    // Any option pick toggles edit mode and puts the label into the country field. A
			    // later pick toggles the mode back.
			    boolean prevEdit = this.editing;
			    if(prevEdit)
			    {
				    this.editing = false;
			    }
			    else
			    {
			        this.editing = true;
			    }
			    this.applyEditing();
				countryField.setText(label);
				return;
			}
			break;
		
		//External Accounts
		case 3:
		case 4:
			// The account list row index lines up with accountNames: onLoad keeps in it only the
			// services it shows a row for ("twitter" is skipped unless connected).
			if (this.selectedItem != -1) {
				this.pendingIndex = this.selectedItem;
				pendingAccount = (String) accountNames.elementAt(this.selectedItem);
				if (pendingAccount != null) {
					this.selectedAccount = pendingAccount;
					this.selectedDisplayName = ImageLoader.getServiceDisplayName(pendingAccount);
					display.showMessage(1, null, AppState.getString((short) 438, this.selectedDisplayName), this);
					AppState.getConnection().setListener(this);
					AppCanvas.requestAccountStatus(pendingAccount);
					return;
				}
			}
			return;
		case 6:
			this.selectListItem();
			return;
		case 7:
			// selectedItem indexes settingsKeys, which onLoad fills in row order. Rows that
			// are missing (camera, update check) are skipped, so it is the key and not the row
			// index that picks the action.
			int index = Integer.parseInt(settingsKeys.elementAt(selectedItem).toString());
			switch (index) {
				case 0:// This is support
					AppCanvas.prepareSupport();
					AppCanvas.getInstance().showMessage(1, null, AppState.getString((short) 782), this);
					return;
				case 1://External Accounts
					this.pushState(state);
					state=4;
					refresh();
					return;
				case 2: //Account
					this.pushDialog(MenuPanel.createMenu(new MenuPanel[] {
		                    new MenuPanel(1, AppState.getString((short) 582), null, true, false),
		                    new MenuPanel(2, AppState.getString((short) 579), null, true, false),
		                    new MenuPanel(3, AppState.getString((short) 571), null, true, false),
		                    new MenuPanel(4, AppState.getString((short) 58), null, true, false) }, this, this,
		                    AppState.getString((short) 0)));
		            return;
	    		case 3: // This is font
	    			this.display.showForm(6);
		    		return;
				case 4: // This is connection
					this.pushDialog(MenuPanel.createMenu(new MenuPanel[] {
							new MenuPanel(5, AppState.getString((short) 576), null, true, false),
							new MenuPanel(6, AppState.getString((short) 577), null, true, false)}, this, this,
							AppState.getString((short) 575)));
		    		return;
				case 5: // This is camera
				    // With no snapshot encoding set, a message is shown, but the camera thread still
				    // starts.
				    if (AppState.getSettings().snapshotEncoding == null || AppState.getSettings().snapshotEncoding.compareTo("") == 0) {
					this.display.showMessage(38, null, AppState.getString((short) 676), this);
					AppCanvas.requestRepaint();
				     }
					new ShutdownThread(this).start();
				return;
				case 6: // This is display pictures
					this.display.showForm(8);
					return;
		    	case 7:// This is templates
					this.display.openTemplates(1, null);
					return;
		    	case 8: //This is Notification Option
		  		    this.pushDialog(MenuPanel.createMenu(new MenuPanel[] {
			                    new MenuPanel(7, AppState.getString((short) 461), null, true, false),
			                    new MenuPanel(8, AppState.getString((short) 462), null, true, false)}, this, this,
			                    AppState.getString((short) 581)));
			                return;
		    	case 9:
		    		this.display.showForm(4);
                    return;
		    	case 10: // This is check for update
		    		AppState.getConnection().setListener(this);
		    		this.display.showMessage(1, null, AppState.getString((short) 265), this);
		    		promptShown = true;
		    		ErrorLogger.checkForUpdate();
		    		return;
		    	case 11://This is language option
		    	    if(ImageLoader.installedLanguages != null)
		    	    {
		    		 this.display.showLanguageSelection(2);
		    		 return;
		    	    }
		    	    this.display.openScreen((short)16);
		    	    return;
		    	case 12:// This is push SMS
		    		
		    		// The push lets back in state 31 return to the settings list. The account mode
		    		// is forced to 0 and saved before the form is chosen.
		    		this.pushState(this.state);
		    	    String number = AppState.getSettings().phoneNumber;
		    	    boolean registered = AppState.getSettings().registered;
		    	    boolean confirmed = AppState.getSettings().confirmed;
		    	    AppState.getSettings().accountMode = 0;
		    	    AppState.saveSettings();
		    	    if(number != null && !number.equals("") && registered && !confirmed)
		    	    {
		    	    	if(AppState.getSettings().regionSelected)
		    	    	{
		    	    	    display.showForm(14);
		    	    	}
		    	    	else
		    	    	{
		    	    	    display.showForm(10);
		    	    	}
		    	    } else
		    	    if(number != null && !number.equals("") && registered && confirmed)
		    	    {
		    	        display.showForm(15);
		    	    } else
		    	    {
		    	        state = 31;
		    	        refresh();
		    	    }
		    		return;
		    	default:
		    		return;
		}
		}
	}
	 
	public final void onLeftAction() {
		switch (state) {
		case 1:
		case 2:
		case 17:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
	    	// If neither field changed, nothing is sent and the form simply leaves as back would.
	    	// State 33 and 36 hit the default and stay put.
	    	if(numberField.text.equals(AppState.getSettings().phoneNumber) && countryField.text.equals(AppState.getSettings().countryName))
	    	{
	            switch(state)
	            {
	            case 1:
	                AppState.getSettings().phoneNumber = "";
	                selectedValue = "";
	                selectedLabel = "";
	                if(!AppState.getSettings().returnToMain)
	                {
	                    display.leaveSetup();
	                    return;
	                }
	                display.showMainScreen();
	                TransactionManager.getInstance().release();
	                return;

	            case 2:
	            case 35:
	                state = 7;
	                refresh();
	                return;

	            case 17:
		        display.showMainScreen();
		        return;

	            case 31:
	            {
	                short s = popState();
	                if(s != -1)
	                {
	                    state = s;
	                    refresh();
	                    return;
	                }
	                return;
	            }

	            case 32:
	                display.showForm(11);
	                return;
	            case 34:
	                display.showForm(15);
	                return;
	            default:
	                return;
	            }
	    }
	    // States other than 2 are checked with mayClear false, and state 2 with mayClear true. So only
	    // state 2 may ask the server to clear the number.
	    if((state == 2 || validateInput(false)) && (state != 2 || validateInput(true)))
	    {
	        PhoneRequestListener listener = new PhoneRequestListener();
	        String number = numberField.text;
	        String code = selectedValue == null ? "" : selectedValue;
	        listener.owner = this;
	        listener.value = code;
	        listener.rawNumber = number;
	        // The profile is only sent when a real number is typed. The mayClear-true path of
	        // validateInput returns true having already sent its own request, so nothing more
	        // happens here.
	        if(listener.rawNumber != null && !listener.rawNumber.trim().equals("") && !listener.rawNumber.trim().equals(AppState.getString((short)753)))
	        {
	            listener.number = listener.rawNumber.trim();
	            // The trimmed result is discarded, so nameValue keeps any spaces.
	            listener.value.trim();
	            listener.nameValue = code;
	            BaseScreen baseform = listener.owner;
	            baseform.display.showMessage(1, null, AppState.getString((short)295), baseform);
	            AppState.getConnection().setListener(listener);
	            AppCanvas.sendPhoneNumber(listener.nameValue, listener.number);
	            return;
	        }
	    }
	    break;
		case 5:
		{
		String email = emailField.text.trim();
	    String storedEmail = AppState.getSettings().email;
	    if(storedEmail == null)
	    {
	        storedEmail = "";
	    }
	    // An unchanged e-mail returns to the settings list without contacting the server. An empty
	    // entry is allowed and sent as a clear.
	    if(email.trim().equals(storedEmail))
	    {
	        state = 7;
	        refresh();
	        return;
	    }
	        boolean valid = true;
	        if(!email.trim().equals("") && !AppCanvas.isValidEmail(email)) {
				valid = false;
		        focusItemRef(emailField);
		        display.showMessage(3, null, AppState.getString((short)100), this);
		        // The rejected text is kept so that the rebuild of state 5 shows it instead of the
		        // stored e-mail.
		        pendingText = emailField.text;
			}
	        if(valid)
	        {
	            display.showMessage(1, null, AppState.getString((short)304), this);
	            AppState.getConnection().setListener(this);
	            AppCanvas.sendEmail(email);
	            return;
	        }
		break;
		}
		case 6:
			selectListItem();
			return;
		case 9:
		case 10:
		case 15:
		{
			boolean valid = true;
			String missing = null;
			deleteConfirmed = false;
			// The primary field is checked before the secondary, so only the first empty field is
			// highlighted and named.
			if (primaryField.text.length() == 0) {
				valid = false;
				focusItemRef(primaryField);
				missing = AppState.getString((short) 115);
			}
			if (valid && secondaryField.text.length() == 0) {
				valid = false;
				focusItemRef(secondaryField);
				missing = AppState.getString((short) 108);
			}
			if (!valid && !missing.equals("")) {
				display.showMessage(40, null, AppState.getString((short) 107, missing), this);
				break;
			}
			display.showMessage(79, null, AppState.getString((short) 467, selectedDisplayName), this);
			AppState.getConnection().setListener(this);
			AppCanvas.addAccount(selectedAccount, primaryField.text, secondaryField.text);
			return;
		}
		}
	}

	public final void onLoad() {
		updateFlag();
		switch (state) {
		case 1:
		case 2:
		case 17:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			{
			this.editing = false;
			// Only states other than 1, 2 and 17 get a leading hint row, which is why applyEditing
			// focuses item 1 there.
			if(this.state != 1 && this.state != 2 && this.state != 17) {
				TextItem hint;
			if(this.state == 36)
			   	hint = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)769), font);
			else
				if(AppState.getSettings().accountMode != 1)
					hint = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)727), font);
				else
					hint = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)760), font);
					 	addItem(hint);
			firstRun=true;
			buildFormFields();
		    } else
		    	buildFormFields();
				
			applyEditing();
			//set temporary values to null
			allValue = null;
			savedLabel = null;
			savedValue = null;
			if(this.state == 2 && AppState.getSettings().signupType == 1 && AppState.getSettings().confirmed)
			{
			    AppCanvas.getInstance().promptRegistration();
			}
			break;
		}
		case 3:
		case 4: {
			byte count = 0;
			this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short) 554)));
			Hashtable hashtable = AppState.getConnectedAccounts();
			Vector services = ImageLoader.getAvailableServices();
			accountNames = new Vector();

			// refId is 1 for the first row and 0 for every row after it.
			int refId = 1;
			if (services != null && services.size() > 0) {
				for (int i = 0; i < services.size(); i++) {
					if (i != 0 && refId == 1) {
						refId = 0;
					}
					String gateway = (String) services.elementAt(i);
					boolean connected = false;

					if (hashtable != null) {
						connected = hashtable.containsKey(gateway);
					}

					//Twitter is only listed when it is already connected
					if (!connected && gateway.equals("twitter")) {
						continue;
					}

					String displayName = ImageLoader.getServiceDisplayName(gateway);
					if (connected) {
						displayName = new StringBuffer(displayName).append(" (")
								.append(AppState.getString((short) 466)).append(")").toString();
					}
					count++;
					accountNames.addElement(gateway);
					addItem(new CheckItem(0, 20, refId, 0, 2, 2, this, font, ImageLoader.getGatewayIcon(gateway),
							null, null, displayName));
				}

				if (this.pendingIndex != -1) {
					// The row is only reselected if it still exists after the rebuild. Either way
					// the index is used once.
					if (count > this.pendingIndex) {
						selectItem(this.pendingIndex);
					}
					this.pendingIndex = -1;
				}
				break;
			}
				this.hasHint = false;
				addItem(new TextItem(0, 20, 10, 0, 2, 2, this, AppState.getString((short) 285), font));
				addItem(new TextItem(0, 20, 10, 0, 2, 2, this, AppState.getString((short) 552), font));
			break;
		}
		case 5: {
			this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short) 579)));
			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppState.getString((short) 449), font));
			emailField = new InputField(0, 20, 4, 0, 2, 2, this, font, TextField.EMAILADDR, 60, AppState.getString((short) 579));
			String email = AppState.getSettings().email;
			if (pendingText != null && !pendingText.equals("")) {
				emailField.setText(pendingText);
			} else if (email != null && !email.equals("")) {
				emailField.setText(email);
			}
			addItem(emailField);
			pendingText = null;
			break;
		}
		case 6: {
			this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short) 582)));
			choiceGroup = new ChoiceGroup(BaseScreen.screenWidth, contentHeight, 4, this, 3, font);
			addItem(choiceGroup);
			choiceGroup.setHeader(new StringBuffer().append(AppState.getString((short) 472)).append(":").toString(), font);
			// listLabels must be filled by a name choices reply before state 6 is built, or this
			// throws a NullPointerException.
			int size = listLabels.size();
			String[] labels = new String[size];
			for (int i = 0; i < size; i++) {
				labels[i] = (String) listLabels.elementAt(i);
			}
			choiceGroup.setItems(labels);
			// The first entry is always preselected, so selectListItem always finds a selection.
			choiceGroup.setChecked(0, true);
			break;
		}
			case 8:
		    if(ChatRoomManager.listManager != null)
			{
				// The chat lines are wrapped again for the new font.
				ChatRoomManager.listManager.relayoutLines();
			}
		    display.closeDialog();
			// State 8 reloads the contact list and then deliberately falls through to build the
			// settings list as state 7.
			state = 7;
		case 7:
		{
			settingsKeys = new Vector(10);
			this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short)559)));
			int i = 1;
			CheckItem checkitem = null;
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingssupport"), null, null,
			        AppState.getString((short) 785));
			settingsKeys.addElement(String.valueOf(0));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingscommunities"), null, null,
			        AppState.getString((short) 554));
			settingsKeys.addElement(String.valueOf(1));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingsaccount"), null, null,
			        AppState.getString((short) 309));
			settingsKeys.addElement(String.valueOf(2));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingsdisplayfonts"), null, null,
			        AppState.getString((short) 327));
			settingsKeys.addElement(String.valueOf(3));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingsconnection"), null, null,
			        AppState.getString((short) 575));
			settingsKeys.addElement(String.valueOf(4));
			addItem(checkitem);
			if(ImageLoader.isCameraSupported())
			{
			    checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingscamera"), null, null,
	                        AppState.getString((short) 315));
	            settingsKeys.addElement(String.valueOf(5));
	            addItem(checkitem);
		   }
	            
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("displaypictures"), null, null,
			        AppState.getString((short) 573));
			settingsKeys.addElement(String.valueOf(6));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingstemplates"), null, null,
			        AppState.getString((short) 367));
			settingsKeys.addElement(String.valueOf(7));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingsnotifications"), null, null,
			        AppState.getString((short) 348));
			settingsKeys.addElement(String.valueOf(8));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("settingspushsms"), null, null,
			        AppState.getString((short) 700));
			// Push SMS takes key 12 but sits before key 9, so the rows are not in key order.
			settingsKeys.addElement("12");
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.getGatewayIcon("nimbuzz"), null, null,
			        AppState.getString((short) 572));
			settingsKeys.addElement(String.valueOf(9));
			addItem(checkitem);
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("checkforupdate"), null, null,
			        AppState.getString((short) 317));
			// The check item is always built, but only added when update checks are enabled, so no
			// key or row is left without the other.
			if(Launcher.isUpdateCheckEnabled())
			{
				settingsKeys.addElement(String.valueOf(10));
				addItem(checkitem);
			}
			checkitem = new CheckItem(0, 20, i, 0, 2, 2, this, font, ImageLoader.loadImage("languages"), null, null,
			        AppState.getString((short) 518));
			settingsKeys.addElement(String.valueOf(11));
			addItem(checkitem);
			break;
		}
		case 9:
		case 10:
		case 15: {
			if (this.initialArg != null) {
				this.selectedAccount = (String) this.initialArg;
			}
			this.selectedDisplayName = ImageLoader.getServiceDisplayName(this.selectedAccount);
			this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short) 580, this.selectedDisplayName)));
			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppState.getString((short) 450, this.selectedDisplayName), font));
			this.primaryField = new InputField(0, 20, 4, 0, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 100, AppState.getString((short) 115));
			addItem(this.primaryField);
			this.secondaryField = new InputField(0, 20, 4, 0, 2, 2, this, this.font, TextField.PASSWORD, 50, AppState.getString((short) 108));
			addItem(this.secondaryField);
			break;
		}
	}
	this.onReload();
	}
	
	/**
	 * left is the id of the closed dialog or message. 78 and 45 come from the name and e-mail
	 * flows, 47 and 48 from the registered-account prompt, and 3 from info messages.
	 */
	public final void onDialogConfirmed(int left) {
		display.closeDialog();
		switch (this.state) {
		case 33:
		case 34:
		case 36:
		case 17:
		case 31:
		case 32:
		case 2:
			display.closeDialog();
			switch(left) {
			case 78:
	            state = 7;
	            refresh();
	            return;

	        case 45:
	            state = 7;
	            refresh();
	            // Returns to settings and finishes setup without the flags that state 17 passes.
	            AppState.finishSetup(false, false);
	            return;
	        default:
	            refresh();
	            return;
			}
		 case 5:
			 switch(left)
	        {
	        case 78:
	            // Stores the entry in the local profile right after the server confirmed the save,
	            // shown as message 78.
	            AppState.getSettings().email = emailField.text;
	            state = 7;
	            refresh();
	            return;
	        default:
	            this.refresh();
	            return;
	        }
		case 3:
		case 4:
			if (left == 47 || left == 48) {
				if (left == 47) {
					this.state = 12;
				} else {
					this.state = 11;
				}
				updateFlag();
				this.removeConfirmed = false;
				this.display.showMessage(79, null, AppState.getString((short) 479, this.selectedDisplayName), this);
				AppState.getConnection().setListener(this);
				// The removal id is the gateway plus "." plus the service domain, for example
				// "msn" gives "msn." followed by that domain.
				AppCanvas.removeAccount(new StringBuffer().append(this.selectedAccount).append('.').append(AppState.getDomain()).toString());
			}
			return;

		case 7:
			if (left == 7) {
				display.signOut();
			}
			return;

		case 11:
			if (left == 3) {
				this.state = 3;
				this.refresh();
				return;
			}
			return;

		case 12:
			if (left == 3) {
				this.state = 4;
				this.refresh();
				return;
			}
			return;


		case 9:
			if (deleteConfirmed || removeConfirmed) {
				this.state = 3;
                this.refresh();
			} 
			return;
		case 10:
			// Leaves the credential form only after a success or failure report has been seen for
			// this account.
			if (deleteConfirmed || removeConfirmed) {
				AppCanvas.refreshAccounts();
				this.state = 4;
                this.refresh();
			}
			return;
		case 13:
			this.state = 3;
			this.refresh();
			return;
		case 14:
			this.state = 4;
			this.refresh();
			return;
		case 15:
			switch(left)
			{
			case 40:
	            display.closeDialog();
	            return;

	        case 3:
	            display.showMainScreen();
	            return;
			}
		}
	}
			
	/**
	 * Request 3 replies are told apart by content in a fixed order: name choices, account status,
	 * e-mail read, e-mail saved, then errors and other replies. The first test that matches wins,
	 * so a reply that could match two kinds is handled as the earlier one. Registration replies are
	 * taken as request 3 even when they are errors, which the account states test for.
	 */
	public final void onIq(IqStanza data, int requestId) {
		switch (AppCanvas.isAccountStatusResponse(data) ? 3 : requestId) {
		
 		case 3: {
		if (!AppCanvas.isCountryList(data)) {
			if (AppCanvas.isAccountStatusResponse(data)) {
				switch (state) {
				case 3:
				case 4:
					if (AppCanvas.isAccountRegistered(data)) {
						this.selectedDisplayName = ImageLoader.getServiceDisplayName(pendingAccount);
						String userName = AppCanvas.getField(data, "username");
						if (userName != null) {
							StringBuffer buffer = new StringBuffer(300);
							buffer.append(new StringBuffer().append(AppState.getString((short) 430, this.selectedDisplayName))
									.append("\n\n").toString());
							buffer.append(new StringBuffer().append(userName).append("\n\n").toString());
							buffer.append(AppState.getString((short) 478));
							// The account is remembered before the dialog opens. The dialog id (48
							// from state 3, 47 from state 4) comes back through onDialogCancelled or
							// onDialogConfirmed to select state 3 or 4 afterwards.
							AppState.rememberAccount(pendingAccount);
							if (state == 3) {
								this.display.showMessage(48, null, buffer.toString(), this);
								return;
							}
							this.display.showMessage(47, null, buffer.toString(), this);
							return;
						}
						// A registered reply with no username field shows nothing, and the
						// progress dialog from onMidAction stays open.
						return;
					}
					// The account is not registered yet, so the credential form opens. State 3
					// leads to 9 and state 4 leads to 10, and the origin is pushed so that back in
					// 9 or 10 pops to it.
					this.display.closeDialog();
					pushState(state);
					if (state != 3) {
						state = 10;
					} else {
						state = 9;
					}
					refresh();
					return;
				case 9:
				case 10:
					if (data.getIqType() == 4) {
						this.display.showMessage(3, null, AppState.getString((short) 468), this);
						return;
					}
					// Added: the account is remembered, and the message's OK leaves the form.
					this.deleteConfirmed = true;
					AppState.rememberAccount(this.selectedAccount);
					this.onAccountsReloaded();
					return;
				case 11:
				case 12: {
					String text;
					// Status 3 counts as a successful removal. The account is dropped from the
					// connected table and removeConfirmed is set, so onAccountRemoved will not
					// announce it a second time.
					if (data.getIqType() == 3) {
						this.removeConfirmed = true;
						AppState.getConnectedAccounts().remove(this.selectedAccount);
						text = AppState.getString((short) 458, this.selectedDisplayName);
					} else {
						text = AppState.getString((short) 459);
					}
					this.display.showMessage(3, null, text, this);
					return;
				}
				default:
					return;
				}
			}
				if(!AppCanvas.isEmailResponse(data))
				{
					if(!AppCanvas.isEmailSaved(data))
					{
						if(AppCanvas.isError(data))
						{
							int code = AppCanvas.getErrorCode(data);
							// An error with no code only shows a dialog when promptShown is set,
							// which happens only after the update check in the settings list.
							// Otherwise the reply falls through and nothing is shown.
							if(code == -1)
							{
								if(promptShown) {
								this.display.showMessage(78, null, AppState.getString((short) 369), this);
								return;
								}
							    break;
							}
								String text = AppCanvas.getErrorText(data);
								display.showError(text, true, false);
								return;
						}
						if(AppCanvas.needsErrorHandler(data))
						{
							AppState.getErrorHandler().handleResponse(data, requestId);
							break;
						}
							AppCanvas.handleOtherResponse(data);
							return;
					}
						switch(state) { 
							case 5:
								this.display.showMessage(78, null, AppState.getString((short) 272), this);
								return;
							default:
								return;
						}
				}
					this.display.closeDialog();//To close the progress dialog shown previously
					String email = AppCanvas.getEmail(data);
					if(email == null)
					{
						email = "";
					}
					AppState.getSettings().email = email;
					state = 5;
					refresh();
					return;
		}
			// Name choices arrived. Fresh label and value lists are parsed, so index i of
			// listLabels always pairs with index i of listValues. The current state is pushed so
			// that selecting an entry or going back returns to it.
			this.display.closeDialog();
			this.listLabels = new Vector(50);
			this.listValues = new Vector(50);
			AppCanvas.parseCountries(data, this.listLabels, this.listValues, null);
			pushState(state);//push the current state so that the back key can return to it
			state = 6;
			refresh();
			return;
		}
		// Request 4 is inverted: a reply that isn't an error shows a message, using text 388 for
		// error type 5 and text 647 otherwise. An error reply shows dialog 369 instead.
		case 4:
			String msg = null;
			if (!AppCanvas.isError(data)) {
				// This cast assumes every request 4 reply is an XmlElement. Any other IqStanza type
				// throws ClassCastException here.
				switch (AppCanvas.getErrorType((XmlElement) data)) {
		case 5:
			msg = AppState.getString((short) 388);
			break;
			
			default:
			break;
			}
		if (msg == null) {
		    msg = AppState.getString((short)647);
		}
	 	this.display.showMessage(3, null, msg, this);
	 	return;
			}
		this.display.showMessage(3, null, AppState.getString((short) 369), this);
		return;
	}
	}	
	/**
	 * Builds the shared country and number layout. Saved values from a choice take precedence over
	 * stored settings, and an empty number shows placeholder 753.
	 */
	private void buildFormFields()
	{
		this.setTitle(AppCanvas.truncate(this.smallFont, BaseScreen.screenWidth, AppState.getString((short)627)));
		String text = AppState.getSettings().countryName;
		String storedCode = AppState.getSettings().countryCode;
		String storedNumber = AppState.getSettings().phoneNumber;
		if(countryField == null)
		{
			countryField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 32, AppState.getString((short)408));
		}
		countryField.setFocused(!editing);
		countryField.setEnabled(true);
		countryField.notifyOnChange = true;
		countryField.changeListener = this;
		if(savedLabel != null && !savedLabel.equals(""))
		{
			countryField.setText(savedLabel);
		} else
		if(text != null && !text.equals(""))
		{
			countryField.setText(text);
		}
		if(savedValue != null && !savedValue.equals(""))
		{
			selectedValue = savedValue;
		} else
		if(storedCode != null && !storedCode.equals(""))
		{
			selectedValue = storedCode;
		}
		addItem(countryField);
		text = AppState.getString((short)444);
		optionOneValue = AppState.getString((short)439);
		// A text of "-" hides that option. Its field then stays as it was from an earlier build or
		// stays null, which is why callers check for null.
		if(!text.equals("-"))
		{
			optionOne = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, text);
			optionOne.shown = editing;
			addItem(optionOne);
		}
		text = AppState.getString((short)445);
		optionTwoValue = AppState.getString((short)440);
		if(!text.equals("-"))
		{
			optionTwo = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, text);
			optionTwo.shown = editing;
			addItem(optionTwo);
		}
		text = AppState.getString((short)446);
		optionThreeValue = AppState.getString((short)441);
		if(!text.equals("-"))
		{
			optionThree = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, text);
			optionThree.shown = editing;
			addItem(optionThree);
		}
		text = (new StringBuffer()).append(AppState.getString((short)43)).append("...").toString();
		optionAll = new CheckItem(0, 20, 1, 0, 2, 2, this, font, 2, text);
		optionAll.shown = editing;
		addItem(optionAll);
		numberField = new InputField(0, 20, 10, 0, 2, 2, this, font, TextField.PHONENUMBER, 32, AppState.getString((short)582));
		if(allValue != null && !allValue.equals(""))
		{
			numberField.setText(allValue);
		} else
		if(storedNumber != null && !storedNumber.equals(""))
		{
			numberField.setText(storedNumber);
		} else
		{
			numberField.setText(AppState.getString((short)753));
		}
		numberField.setFocused(!editing);
		addItem(numberField);
		int i = 4;
		FontItem fontitem = new FontItem(0, 20, 0, 0, 0, 0, this, font);
		// Adds the same spacer item four times.
		do {
			i--;
			if(i < 0) 
				break;
			addItem(fontitem);
		} while(true);
		TextItem label = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)628), font);
		label.textColor = 0x999999;
		// A label is added before the final one only when firstRun is false. On the first run,
		// text 746 replaces text 629 once.
		if(!firstRun) {
		addItem(label);
		}
		if(firstRun)
		{
		 label = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)746), font);
		 firstRun = false;
		}else
		{
			label = new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short)629), font);
		}
		label.textColor = 0x999999;
		addItem(label);
	}
}
