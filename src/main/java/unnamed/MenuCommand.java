/*
 * Extends the LCDUI Command with menu data read through getters: a label, an optional ErrorLogger
 * target, a text, and enabled, visible, priority and pressed flags. All three constructors pass OK
 * and priority 1 to Command. The one-argument form titles the command "Menu", stores the text and
 * sets pressed; the others store the label and, in the five-argument form, the target.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
   private String label;
   private ErrorLogger target;
   private String text = null;
   private boolean enabled = false;
   private boolean visible = true;
   /**
    * Separate from the Command priority, which stays 1; it defaults to 5 and changes only through
    * setPriority.
    */
   private int priority = 5;
   private boolean pressed = false;

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isPressed() {
      return this.pressed;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final int getPriority() {
      return this.priority;
   }

   public final ErrorLogger getTarget() {
      return this.target;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getText() {
      return this.text;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setPriority(int priority) {
      this.priority = priority;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public MenuCommand(String text) {
      super("Menu", Command.OK, 1);
      this.text = text;
      this.pressed = true;
   }

   // The command type and priority arguments are not used; every command is created as OK with priority 1.
   public MenuCommand(String title, int commandType, int commandPriority, String label) {
      super(title, Command.OK, 1);
      this.label = label;
   }

   public MenuCommand(String title, int commandType, int commandPriority, String label, ErrorLogger target) {
      super(title, Command.OK, 1);
      this.label = label;
      this.target = target;
   }
}
