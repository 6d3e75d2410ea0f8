package unnamed;

/** A sent message whose delivery state DeliveryTracker sets (1 sent, 2 on the server, 3 received, 4 failed). */
public interface DeliveryMark {
	/**
	 * 1 sent, 2 on the server, 3 received, 4 failed.
	 */
	byte getState();

	void setState(byte state);
}
