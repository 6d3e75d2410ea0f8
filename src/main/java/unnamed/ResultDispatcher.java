package unnamed;

/** Hands a server result (such as the phone book roster {all, added}) to the screen waiting for it. */
public final class ResultDispatcher {
	private static ResultDispatcher instance;

	public static ResultDispatcher getInstance() {
		if (instance == null)
			instance = new ResultDispatcher();
		return instance;
	}

	/**
	 * result: the payload; kind and target: which result and for whom (the phone book roster is 3, 3).
	 * It is queued as a contact-list transaction (TransactionManager: operation, flush, type), which
	 * AppState.processTransaction hands to its screen.
	 */
	public final void dispatch(Object[] result, int kind, int target) {
		TransactionManager.getInstance().addTransaction(result, kind, target);
	}
}
