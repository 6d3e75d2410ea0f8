package unnamed;

/** A message waiting in DeliveryTracker: the sent line whose mark is set (mark), the chat log showing it, and when it was sent. */
final class DeliveryRecord {
	public final DeliveryMark mark;
	public final ChatLog view;
	/**
	 * Milliseconds from System.currentTimeMillis at submission, checked by run() for the 60 s
	 * timeout.
	 */
	public final long startTime;

	DeliveryRecord(DeliveryMark mark, ChatLog view, long startTime) {
		this.mark = mark;
		this.view = view;
		this.startTime = startTime;
	}
}
