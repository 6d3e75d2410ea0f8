/*
 * Stand-in for the phone's contact list (JSR-75), kept in the text file that PIM names: one
 * contact a line, family;given;number;number...
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds contacts in memory, loading them from the file at open and appending each saved one to it;
 * with no file, they go to a static vector that every list opened later in the run shares.
 */
final class FileContactList implements ContactList {
    static final String NAME = "Contacts";
    private static final Vector unsaved = new Vector();

    private final String path;
    private final Vector contacts = new Vector();

    private FileContactList(String path) {
        this.path = path;
    }

    static FileContactList open(String path) throws PIMException {
        FileContactList list = new FileContactList(path);
        if (path == null) {
            for (int i = 0; i < unsaved.size(); i++) {
                list.contacts.addElement(unsaved.elementAt(i));
            }
            return list;
        }
        String text;
        try {
            text = read(path);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                list.contacts.addElement(FileContact.parse(list, line));
            }
            start = end + 1;
        }
        return list;
    }

    private static String read(String path) throws IOException {
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            return "";
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    void save(FileContact contact) throws PIMException {
        contacts.addElement(contact);
        if (path == null) {
            unsaved.addElement(contact);
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path, true);
            try {
                out.write((contact.toLine() + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return field == Contact.NAME && (element == Contact.NAME_FAMILY || element == Contact.NAME_GIVEN);
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return attribute == 0;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? 2 : 0;
    }

    public Contact createContact() {
        return new FileContact(this);
    }

    /**
     * Does nothing here, so the list stays usable after closing, whereas in JSR-75 later calls on
     * a closed list throw PIMException.
     */
    public void close() {
    }
}
