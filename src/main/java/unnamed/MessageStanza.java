/*
 * A message stanza element: it builds outgoing messages with a recipient and body and maps the
 * type attribute to and from numbers. From received messages it reads the error child, the delay
 * stamp, the chat state and child texts.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageStanza extends XmlElement {
    public MessageStanza() {
        super("message");
    }

    public MessageStanza(Hashtable attributes) {
        super("message", attributes);
    }

    public MessageStanza(String recipient) {
        this(recipient, null);
    }

    /**
     * A null recipient leaves out the to attribute and a null body leaves out the body child, so
     * new MessageStanza(null, null) serializes as <message/>.
     */
    public MessageStanza(String recipient, String body) {
        super("message");
        if (recipient != null) {
            this.setAttribute("to", recipient);
        }

        if (body != null) {
            XmlElement bodyNode = new XmlElement("body");
            bodyNode.setText(body);
            this.addChild(bodyNode);
        }
    }

    /**
     * A missing, normal or unknown type gives 1; chat, groupchat, headline and error give 2 to 5.
     */
    public final int getMessageType() {
        String type = this.getAttribute("type");
        if (type != null && !type.equals("normal")) {
            if (type.equals("chat")) {
                return 2;
            }

            if (type.equals("groupchat")) {
                return 3;
            }

            if (type.equals("headline")) {
                return 4;
            }

            if (type.equals("error")) {
                return 5;
            }
        }

        return 1;
    }

    /**
     * Inverse of getMessageType; a number outside 1 to 5 leaves any existing type attribute
     * unchanged.
     */
    public final void setType(int type) {
        String typeToInsert = null;
        switch (type) {
            case 1:
                typeToInsert = "normal";
                break;
            case 2:
                typeToInsert = "chat";
                break;
            case 3:
                typeToInsert = "groupchat";
                break;
            case 4:
                typeToInsert = "headline";
                break;
            case 5:
                typeToInsert = "error";
                break;
            default:
                break;
        }

        if (typeToInsert != null) {
            this.setAttribute("type", typeToInsert);
        }
    }

    public final XmlElement getChild(String key) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.name.equals(key)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first child named error, and only when the type is error; otherwise null.
     */
    public final XmlElement getErrorChild() {
        if (this.getMessageType() == 5) {
            Vector kids = this.getChildren();
            if (kids != null) {
                int childCount = kids.size();

                for (int i = 0; i < childCount; ++i) {
                    XmlElement child = (XmlElement) kids.elementAt(i);
                    if (child.name.equals("error")) {
                        return child;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the stamp of the first x child whose xmlns is jabber:x:delay, which is null if that
     * child has no stamp; x children with another namespace are passed over.
     */
    public final String getDelayStamp() {
        Vector kids = this.getChildren();
        if (kids != null) {
            int childCount = kids.size();

            for (int i = 0; i < childCount; ++i) {
                XmlElement child = (XmlElement) kids.elementAt(i);
                if (child.name.equals("x")) {
                    String xmlns = child.getAttribute("xmlns");
                    if (xmlns != null && xmlns.equals("jabber:x:delay")) {
                        return child.getAttribute("stamp");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks active, composing, paused, inactive and gone in that order and returns 11 to 15 for
     * the first found, or -1 if none; a message holding both composing and paused gives 12.
     */
    public final int getChatState() {
        int chatState = -1;
        if (this.getChild("active") != null) {
            chatState = 11;
        } else if (this.getChild("composing") != null) {
            chatState = 12;
        } else if (this.getChild("paused") != null) {
            chatState = 13;
        } else if (this.getChild("inactive") != null) {
            chatState = 14;
        } else if (this.getChild("gone") != null) {
            chatState = 15;
        }

        return chatState;
    }

    /**
     * Returns the text of the first child with that name, or an empty string when there is none; a
     * matching child without text still gives null.
     */
    public String getChildText(String key) {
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
}
