/*
 * Text editor for an ActionEvent, opened with the owner's text, maximum size and constraints. On
 * OK the edited string is written back to the owner; after either command the previous display is
 * restored, focus returns to the owner and a repaint is requested.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class InputBox extends TextBox implements CommandListener {
   private Command okCommand;
   private ActionEvent owner;
   private Command cancelCommand;

   public final void commandAction(Command command, Displayable displayable) {
      // Any other command, including back, leaves the owner's text as it was.
      if (command == this.okCommand) {
         this.owner.setText(this.getString());
      }

      ErrorLogger logger = ErrorLogger.getInstance();
      AppCanvas.getInstance().restoreDisplay();
      logger.setFocus(this.owner);
      ErrorLogger.requestRepaint(true);
   }

   public InputBox(String title, ActionEvent owner) {
      super(title, owner.getText(), owner.maxSize, owner.constraints);
      this.owner = owner;
      this.okCommand = new Command(AppState.getString((short)42), Command.OK, 1);
      this.cancelCommand = new Command(AppState.getString((short)6), Command.BACK, 1);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }
}
