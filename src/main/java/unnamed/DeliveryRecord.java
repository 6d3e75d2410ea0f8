package unnamed;

/** A message waiting in DeliveryTracker: the sent line whose mark is set (chatLog), the chat log showing it, and when it was sent. */
final class DeliveryRecord {
	public final DeliveryMark chatLog;
	public final ChatLog view;
	public final long startTime;

	DeliveryRecord(DeliveryMark mark, ChatLog view, long startTime) {
		this.chatLog = mark;
		this.view = view;
		this.startTime = startTime;
	}
}
