package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Command listener which also receives the UI component which triggered the command.
 */
public interface ComponentCommandListener extends CommandListener {
    /**
     * Invoked when a command action is detected.
     * @param command the command to invoke.
     * @param source the component on which this command is taking place.
     */
    public void onCommand(Command command, UiComponent source);
}
