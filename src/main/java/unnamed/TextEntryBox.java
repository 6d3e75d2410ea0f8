/*
 * A native text box that reports the text on OK, or null on Cancel, to an ActionListener. Optional
 * Extra and Info commands open pickers. Their picks come back through onItemSelected or
 * onTextPicked and are inserted at the caret, cut to the box's maximum size. The app screen
 * current when a picker opens is saved and set again when the box returns, and
 * owner.restoreDisplay() runs after every command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEntryBox extends TextBox implements CommandTarget, ItemSelectionListener, CommandListener {
    private ActionListener callback = null;
    private AppController owner = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private Command extraCommand = null;
    private Command infoCommand = null;
    /**
     * The app screen current when a picker was opened; it is put back before the box is shown
     * again.
     */
    private BaseScreen savedScreen = null;
    private boolean hasExtra;
    private boolean hasInfo;
    private int maxLength = 0;

    // Inserts the text at the caret, cut to the box's maximum size.
    private void insertAtCaret(String text) {
        // Text is cut to the room the box's text leaves below its maximum size, so the insert
        // stays within it.
        if (text.length() > this.maxLength - this.size()) {
            // For example, with maxLength 50 and 47 characters already present, a 6-character pick
            // is cut to its first 3.
            text = text.substring(0, this.maxLength - this.size());
        }
        this.insert(text, this.getCaretPosition());
    }

    public TextEntryBox(String title, String text, int maxSize, int constraints, AppController owner, ActionListener callback, boolean hasExtra, String firstCaption,
                        String secondCaption, boolean hasInfo) {
        super(title, text, maxSize, constraints);
        this.owner = owner;
        this.callback = callback;
        if (text != null) {
            this.setString("");
            this.insert(text, this.getCaretPosition());
        }

        String label = AppState.getString((short) 42);
        this.okCommand = new Command(label, Command.OK, 1);
        label = AppState.getString((short) 8);
        this.cancelCommand = new Command(label, Command.CANCEL, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        // maxLength keeps the constructor's maxSize so insertAtCaret can cut later picks.
        this.maxLength = maxSize;
        this.hasExtra = hasExtra;
        this.hasInfo = hasInfo;
        // Extra and Info are added only on request, and commandAction's picker branches can fire
        // only when their command exists.
        if (this.hasExtra) {
            String extraText = AppState.getString((short) 65);
            this.extraCommand = new Command(extraText, Command.SCREEN, 1);
            this.addCommand(this.extraCommand);
        }

        if (this.hasInfo) {
            label = AppState.getString((short) 10);
            this.infoCommand = new Command(label, Command.SCREEN, 1);
            this.addCommand(this.infoCommand);
        }

        this.setCommandListener(this);
    }

    /**
     * OK passes the text and Cancel passes null; both end the chat's typing watch. Extra and Info
     * open a picker and remember the current screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            if (this.callback != null) {
                this.callback.onTextEntered(this.getString());
            }

            AppController.getInstance();
            if (AppController.getChatScreen() != null) {
                AppController.getInstance();
                if (AppController.getChatScreen().getView() != null) {
                    AppController.getInstance();
                    AppController.getChatScreen().getView().reset(true);
                }
            }
        } else if (command == this.cancelCommand) {
            if (this.callback != null) {
                this.callback.onTextEntered(null);
            }

            AppController.getInstance();
            if (AppController.getChatScreen() != null) {
                AppController.getInstance();
                if (AppController.getChatScreen().getView() != null) {
                    AppController.getInstance();
                    AppController.getChatScreen().getView().reset(true);
                }
            }
        } else if (command == this.extraCommand && this.hasExtra) {
            // The box passes itself as the template listener, so the pick arrives in
            // onItemSelected.
            this.savedScreen = AppController.getCurrentScreen();
            this.owner.openTemplates(2, this);
        } else if (command == this.infoCommand) {
            this.savedScreen = AppController.getCurrentScreen();
            this.owner.showItemList(1);
        }

        // Runs after every command, including right after a picker was opened.
        this.owner.restoreDisplay();
    }

    /**
     * The callback from the extra picker; it is ignored unless the box was built with the extra
     * command. The box shows again with the pick inserted.
     */
    public final void onItemSelected(Option item) {
        if (this.hasExtra) {
            if (this.savedScreen != null) {
                this.owner.setScreen(this.savedScreen);
            }

            AppController.getDisplay().setCurrent(this);
            if (item != null) {
                this.insertAtCaret(item.key);
            }
        }
    }

    /**
     * Returns from a picker with its text. Unlike onItemSelected, no flag gates it, and a null
     * text shows the box again without inserting anything.
     */
    public final void onTextPicked(String text) {
        if (this.savedScreen != null) {
            this.owner.setScreen(this.savedScreen);
        }

        AppController.getDisplay().setCurrent(this);
        if (text != null) {
            this.insertAtCaret(text);
        }
    }
}
