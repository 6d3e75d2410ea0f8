/*
 * A presence stanza element that reads show, priority, status, nick and the caps ext attribute
 * from its children and maps the type attribute to and from numbers.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenEvent extends XmlElement {
    public ScreenEvent() {
        this(null);
    }

    public ScreenEvent(Hashtable attributes) {
        super("presence", attributes);
    }

    /**
     * Gives an empty string when no such child exists.
     */
    private String getChildText(String key) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.name.equals(key)) {
                    return child.getText();
                }
            }
        }

        return "";
    }

    public final String getShow() {
        return this.getChildText("show");
    }

    /**
     * A missing or unparsable priority gives 0: "5" gives 5, and "high" gives 0.
     */
    public final int getPriority() {
        int priority = 0;
        String priorityStr = this.getChildText("priority");
        if (priorityStr != null && priorityStr.length() > 0) {
            try {
                priority = Integer.parseInt(priorityStr);
            } catch (Exception exception) {
            }
        }

        return priority;
    }

    /**
     * Null means there is no status child; an empty string means a status child without text.
     */
    public final String getStatus() {
        XmlElement statusChild = this.getChild("status");
        return statusChild != null ? (statusChild.getText() != null ? statusChild.getText() : "") : null;
    }

    /**
     * A missing, available or unknown type gives 2, and error gives 1; unavailable through
     * unsubscribed give 3 to 8 in the order checked.
     */
    public final int getPresenceType() {
        String type = this.getAttribute("type");
        if (type != null && !type.equals("available")) {
            if (type.equals("unavailable")) {
                return 3;
            }

            if (type.equals("probe")) {
                return 4;
            }

            if (type.equals("subscribe")) {
                return 5;
            }

            if (type.equals("unsubscribe")) {
                return 6;
            }

            if (type.equals("subscribed")) {
                return 7;
            }

            if (type.equals("unsubscribed")) {
                return 8;
            }

            if (type.equals("error")) {
                return 1;
            }
        }

        return 2;
    }

    /**
     * Only 3 to 8 are written; 1 and 2 leave the attribute as it is, so an available presence goes
     * out with no type attribute unless one was set before.
     */
    public final void setType(int type) {
        String typeToInsert = null;
        switch (type) {
            case 3:
                typeToInsert = "unavailable";
                break;
            case 4:
                typeToInsert = "probe";
                break;
            case 5:
                typeToInsert = "subscribe";
                break;
            case 6:
                typeToInsert = "unsubscribe";
                break;
            case 7:
                typeToInsert = "subscribed";
                break;
            case 8:
                typeToInsert = "unsubscribed";
                break;
            default:
                break;
        }

        if (typeToInsert != null) {
            this.setAttribute("type", typeToInsert);
        }
    }

    public final String getNick() {
        // Null when there is no nick child, and empty when it has no text.
        XmlElement nickChild = this.getChild("nick");
        return nickChild != null ? (nickChild.getText() != null ? nickChild.getText() : "") : null;
    }

    public final String getCapsExtension() {
        // Null when there is no child c or it has no ext attribute.
        XmlElement c = this.getChild("c");
        return c != null ? c.getAttribute("ext") : null;
    }
}
