package unnamed;

/**
 * The UI controller under the name many files call it by. The one instance is a MainCanvas;
 * every member is AppCanvas's, but for the chat screen's statics declared here.
 */
public class AppController extends AppCanvas {
	AppController() {
	}

	// before a message goes out (or the editor is cancelled): the typing watch ends, telling the contact
	public static void setTyping(boolean typing) {
		if (!typing) {
			getSession().getView().reset(true);
		}
	}

	// the message editor is closed: the typing watch no longer reads its caret
	public static void resetComposer() {
		getSession().getView().setTextBox(null);
	}

	// the chat screen is left: no line of it stays selected
	public static void clearScreen() {
		ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
	}

	// the chat screen is left: the typing watch ends, telling the contact
	public static void resetChatState() {
		getSession().stopCaret();
	}
}
