package unnamed;

/** Target of a scheduled event: AppState.getScheduler().schedule(short id, int delayMs, ConnectionEvents target). */
public interface ConnectionEvents {
	/**
	 * eventId is the short id given to schedule, widened to int.
	 */
	void handleEvent(int eventId);
}
