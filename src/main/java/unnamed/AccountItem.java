/*
 * Holds one roster entry keyed by its jid, with priority, mood, nickname and presence flags;
 * setting the status text also raises statusChanged.
 */
package unnamed;

public final class AccountItem {
    public boolean hidden;
    public String jid;
    public int priority;
    public int index;
    public AppState account;
    public String statusText = "";
    public boolean statusChanged;
    public String mood = "none";
    public String nickname = "none";
    public boolean online;

    public AccountItem() {}

    public AccountItem(String jid) {
        this.jid = jid;
    }

    public final void setStatusText(String text) {
        statusChanged = true;
        statusText = text;
    }

    /**
     * Compares jid only, case-sensitively; this item's jid must be non-null.
     */
    public final boolean matchesName(AccountItem other) {
        return jid.equals(other.jid);
    }
}
