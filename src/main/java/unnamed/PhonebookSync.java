package unnamed;

/** Phone book sync state shared with ServerConnectionController. */
public final class PhonebookSync {
	/** Number of coming phone book sync results whose entries are not saved. */
	public static int pendingSkips;
}
