/*
 * A mutable XML element tree used both for parsed stanzas and for outgoing ones, holding a name,
 * an optional attribute table, text and a child list, the table and list created lazily. toString
 * serializes the tree recursively. getText and getAttribute re-decode values as UTF-8 when the
 * canvas enables UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement {
    public String name;
    private String text;
    private Hashtable attributes;
    public Vector children;
    /**
     * Set to false only by the constructor taking a boolean; serialize then writes no closing tag.
     */
    private boolean hasEndTag = true;

    public XmlElement(String name) {
        this(name, null);
    }

    public XmlElement(String name, Hashtable attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * The boolean argument is ignored; an element built this way is written without a closing tag.
     */
    public XmlElement(String name, boolean nonEmptyElem) {
        this(name, null);
        this.hasEndTag = false;
    }

    /**
     * A null key or value is ignored, and the attribute table is created on first use.
     */
    public void setAttribute(String key, String value) {
        if (key != null && value != null) {
            if (this.attributes == null) {
                this.attributes = new Hashtable();
            }

            this.attributes.put(key, value);
        }
    }

    public final void addChild(XmlElement childElement) {
        if (this.children == null) {
            this.children = new Vector();
        }

        this.children.addElement(childElement);
    }

    public final void setText(String newText) {
        this.text = newText;
    }

    /**
     * With UTF-8 on, the text is turned back into default-encoding bytes and decoded as UTF-8; if
     * that encoding is unsupported, the stored text is returned.
     */
    public final String getText() {
        if (this.text != null) {
            String retVal = this.text;
            if (AppCanvas.isUtf8Enabled()) {
                try {
                    retVal = new String(this.text.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                }
            }

            return retVal;
        }
        return null;
    }

    /**
     * Returns null for a missing attribute or an empty table; values go through toString and the
     * same UTF-8 re-decoding as getText.
     */
    public String getAttribute(String key) {
        if (this.attributes != null && !this.attributes.isEmpty()) {
            Object retVal = this.attributes.get(key);
            if (retVal != null) {
                String textval = retVal.toString();
                if (AppCanvas.isUtf8Enabled()) {
                    try {
                        return new String(textval.getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException unsupportedencodingexception) {
                        return textval;
                    }
                }

                return textval;
            }
        }
        return null;
    }

    /**
     * Returns the list itself, so changes made through it change this element.
     */
    public final Vector getChildren() {
        return this.children;
    }

    /**
     * Counts matches first to size the result exactly, then collects them in order; null when
     * there are no children, and an empty Vector when none match.
     */
    public final Vector getChildrenNamed(String key) {
        Vector matches;
        if (this.children != null && !this.children.isEmpty()) {
            int count = 0;
            int childrenCount = this.children.size();

            int i;
            for (i = 0; i < childrenCount; ++i) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.name.equals(key)) {
                    ++count;
                }
            }

            matches = new Vector(count);

            for (i = 0; i < childrenCount; ++i) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.name.equals(key)) {
                    matches.addElement(child);
                }
            }

            return matches;
        }

        return null;
    }

    public String toString() {
        StringBuffer serializedElement = new StringBuffer();
        this.serialize(serializedElement);
        return serializedElement.toString();
    }

    private void serialize(StringBuffer serializedElement) {
        boolean endTag = this.hasEndTag;
        serializedElement.append("<");
        serializedElement.append(this.name);
        // Attributes come out in Hashtable enumeration order, each value written as given between
        // single quotes.
        if (this.attributes != null) {
            Enumeration attrKeys = this.attributes.keys();

            while (attrKeys.hasMoreElements()) {
                String key = (String) attrKeys.nextElement();
                String value = (String) this.attributes.get(key);
                serializedElement.append(' ');
                serializedElement.append(key);
                serializedElement.append("='");
                serializedElement.append(value);
                serializedElement.append('\'');
            }
        }

        // An element with no text and no children is written self-closed, except stream:stream,
        // which stays open: new XmlElement("presence") gives <presence/>.
        if (this.children != null && !this.children.isEmpty() || this.text != null) {
            serializedElement.append(">");
        } else {
            endTag = false;
            if (!this.name.equals("stream:stream")) {
                serializedElement.append("/>");
            } else {
                serializedElement.append(">");
            }
        }

        if (this.text != null) {
            // Ampersands are escaped first so the entities added for < and > are not escaped
            // again: text a<b&c becomes a&lt;b&amp;c.
            serializedElement.append(AppData.replace(AppData.replace(AppData.replace(this.text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"));
        }

        int i;
        if (this.children != null) {
            for (i = 0; i < this.children.size(); ++i) {
                XmlElement childElement = (XmlElement) this.children.elementAt(i);
                childElement.serialize(serializedElement);
            }
        }

        if (endTag) {
            serializedElement.append("</");
            serializedElement.append(this.name);
            serializedElement.append(">");
        }
    }

    /**
     * Returns the first child with that name, or null.
     */
    public XmlElement getChild(String key) {
        if (this.children != null && !this.children.isEmpty()) {
            for (int i = 0; i < this.children.size(); ++i) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.name.equals(key)) {
                    return child;
                }
            }
        }
        return null;
    }
}
