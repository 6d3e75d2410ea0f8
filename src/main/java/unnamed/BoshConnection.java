package unnamed;

/**
 * The XMPP connection over HTTP polling (BOSH), the second transport of ServerConnectionController
 * (connection state 2). The first commit holds no BOSH code (no body, rid or sid): only its URL.
 */
public final class BoshConnection {
	private final ServerConnectionController controller;

	private BoshConnection(ServerConnectionController controller) {
		this.controller = controller;
	}

	public static BoshConnection create(ServerConnectionController controller) {
		return new BoshConnection(controller);
	}

	/** Opens a session with the server host through the HTTP-polling URL. */
	public final void open(String host, String url) {
		throw new RuntimeException("unwritten");
	}

	/** Sends the next poll request when it is due. */
	public final void poll() {
		throw new RuntimeException("unwritten");
	}

	/** Sends a poll request at once (stream restart after sign-in). */
	public final void pollNow() {
		throw new RuntimeException("unwritten");
	}

	/** Whether a poll request is outstanding. */
	public final boolean hasPendingPoll() {
		throw new RuntimeException("unwritten");
	}

	/** Ends the outstanding poll and the session (disconnect). */
	public final void resume() {
		throw new RuntimeException("unwritten");
	}
}
