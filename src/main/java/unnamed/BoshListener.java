package unnamed;

/** Told of each incoming message with a body (ServerConnectionController.setBoshListener). */
public interface BoshListener {
	/** type: 1 normal message, 2 chat, 3 groupchat. */
	void onIncomingMessage(int type);
}
