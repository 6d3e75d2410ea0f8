package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Identity is the account name, server and domain together. The flags, state, texts and avatar are
 * carried along but never compared.
 */
public final class Account {
    public String accountName = "";
    public String serverName = "";
    public String domain = "";
    public boolean enabled;
    public int state;
    public String aboutText = "";
    public String statusText = "";
    public Image avatar;

    public Account(String accountName, String serverName, String domain, boolean enabled) {
        // A null argument keeps the "" default, so equals can call equals on these fields without
        // null checks.
        if (accountName != null) this.accountName = accountName;
        if (serverName != null) this.serverName = serverName;
        if (domain != null) this.domain = domain;
        this.enabled = enabled;
    }

    public final boolean equals(Object other) {
        if (other != null && other instanceof Account) {
            Account a = (Account) other;
            if (a.accountName.equals(accountName) && a.domain.equals(domain) && a.serverName.equals(serverName)) {
                return true;
            }
        }
        return false;
    }

    public Account() {}

    public final void setStatusText(String text) {
        // A null text is ignored and the previous text stays.
        if (text != null) statusText = text;
    }

    public final void setAboutText(String text) {
        if (text != null) aboutText = text;
    }

    public final void setAvatar(Image img) {
        avatar = img;
        // Every call starts a new background thread.
        new AvatarLoader(this).start();
    }
}
