/*
 * An iq stanza element that maps its type attribute to a number and checks whether its sender is
 * acceptable.
 */
package unnamed;

import java.util.Hashtable;

public final class IqStanza extends XmlElement {
    public IqStanza() {
        super("iq");
    }

    public IqStanza(Hashtable attributes) {
        super("iq", attributes);
    }

    /**
     * Maps get, set, result and error to 1 to 4; a missing or other type gives -1.
     */
    public final int getIqType() {
        String type = this.getAttribute("type");
        if (type != null) {
            if (type.equals("get")) {
                return 1;
            }

            if (type.equals("set")) {
                return 2;
            }

            if (type.equals("result")) {
                return 3;
            }

            if (type.equals("error")) {
                return 4;
            }
        }

        return -1;
    }

    /** Whether the iq carries a child element (a query or other payload). */
    public final boolean hasPayload() {
        return this.children != null && !this.children.isEmpty();
    }

    public final void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }

    public final String getAttribute(String key) {
        return super.getAttribute(key);
    }

    // Checks that the sender is empty, the user or on the server's domain
    public final boolean isFromValid() {
        String from = super.getAttribute("from");
        if (from != null && !from.equals("") && !this.isOwnJid(from)) {
            int slash = from.indexOf('/');
            String bare = slash != -1 ? from.substring(0, slash) : from;
            String host = bare.substring(bare.indexOf('@') + 1);
            String domain = AppState.getDomain();
            return host.equals(domain) || host.endsWith("." + domain);
        }
        return true;
    }

    private boolean isOwnJid(String from) {
        String ownJid = AppState.getOwnJid();
        // Matches the own JID or any resource of it: me@host/phone passes, me@hostile does not.
        return from.equals(ownJid) || from.startsWith(ownJid + "/");
    }
}
