package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Identity is the user name, password and domain together. The flags, state, texts and avatar are
 * carried along but never compared.
 */
public final class Account {
    /** Avatar shown for contacts and rooms that have none (contact list, contact picker). */
    public static Image defaultAvatar = ImageLoader.loadImage("displaypictures");
    public String username = "";
    public String password = "";
    public String domain = "";
    public boolean rememberPassword;
    public int loginMode;
    public int state;
    public String aboutText = "";
    public String statusText = "";
    public Image avatar;

    public Account(String username, String password, String domain, boolean rememberPassword) {
        // A null argument keeps the "" default, so equals can call equals on these fields without
        // null checks.
        if (username != null) this.username = username;
        if (password != null) this.password = password;
        if (domain != null) this.domain = domain;
        this.rememberPassword = rememberPassword;
    }

    public final boolean equals(Object other) {
        if (other != null && other instanceof Account) {
            Account a = (Account) other;
            if (a.username.equals(username) && a.domain.equals(domain) && a.password.equals(password)) {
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
