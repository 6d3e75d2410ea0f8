package unnamed;

import java.util.Hashtable;

/** Receives the events of ErrorLogger's XML parser (parseXml / parseXmlStream). */
public interface ResponseListener {
	/** An opening tag (also sent for a self-closing one); attrs is null when the tag has none. */
	void handleTagOpen(String name, Hashtable attrs);

	/** A closing tag (also sent right after handleTagOpen for a self-closing one). */
	void handleTagClose(String name);

	/** The text between tags, entities decoded. */
	void setItemText(String text);
}
