/*
 * A timer task that resets the chat list marquee to 0, restarts it for the owner and refreshes the
 * screen. Memory exhaustion goes to the canvas handler and any other throwable is logged.
 */
package unnamed;

import java.util.TimerTask;

final class WaitingTask extends TimerTask {

	private final ChatListCanvas owner;

	private WaitingTask(ChatListCanvas owner, byte flags) {
		this.owner = owner;
	}

	WaitingTask(ChatListCanvas owner) {
		this(owner, (byte) 0);
	}

	@Override
	public final void run() {
		try {
			ChatListCanvas.resetMarquee(0);
			ChatListCanvas.restartMarquee(owner);
			ChatListCanvas.refreshScreen(owner);
		} catch (OutOfMemoryError e) {
			AppCanvas.handleOutOfMemory();
		} catch (Throwable e) {
			ErrorLogger.log(e, "RosterScreenItem.WaitingTask.run()");
		}
	}
}
