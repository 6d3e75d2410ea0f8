/*
 * Stand-in for one phone contact (JSR-75): a name (family, given) and its numbers.
 */
package javax.microedition.pim;

import java.util.Vector;

final class FileContact implements Contact {
    private final FileContactList list;
    private String[] name;
    private final Vector numbers = new Vector();

    FileContact(FileContactList list) {
        this.list = list;
    }

    static FileContact parse(FileContactList list, String line) {
        FileContact contact = new FileContact(list);
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = line.indexOf(';', start);
            parts.addElement(line.substring(start, end < 0 ? line.length() : end).trim());
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        contact.name = new String[2];
        contact.name[NAME_FAMILY] = emptyToNull((String) parts.elementAt(0));
        contact.name[NAME_GIVEN] = parts.size() > 1 ? emptyToNull((String) parts.elementAt(1)) : null;
        for (int i = 2; i < parts.size(); i++) {
            if (((String) parts.elementAt(i)).length() > 0) {
                contact.numbers.addElement(parts.elementAt(i));
            }
        }
        return contact;
    }

    private static String emptyToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    String toLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(name == null || name[NAME_FAMILY] == null ? "" : name[NAME_FAMILY]).append(';');
        sb.append(name == null || name[NAME_GIVEN] == null ? "" : name[NAME_GIVEN]);
        for (int i = 0; i < numbers.size(); i++) {
            sb.append(';').append(numbers.elementAt(i));
        }
        return sb.toString();
    }

    public int countValues(int field) {
        if (field == TEL) {
            return numbers.size();
        }
        return (field == NAME || field == FORMATTED_NAME) && name != null ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == TEL) {
            return (String) numbers.elementAt(index);
        }
        if (field == FORMATTED_NAME && name != null) {
            String family = name[NAME_FAMILY] == null ? "" : name[NAME_FAMILY];
            return name[NAME_GIVEN] == null ? family : (name[NAME_GIVEN] + " " + family).trim();
        }
        throw new IllegalArgumentException("field " + field);
    }

    public String[] getStringArray(int field, int index) {
        if (field != NAME || name == null) {
            throw new IllegalArgumentException("field " + field);
        }
        return name;
    }

    /**
     * This stub always returns 0, whereas a real JSR-75 contact reports each value's attributes,
     * such as the kind of a phone number.
     */
    public int getAttributes(int field, int index) {
        return 0;
    }

    public void addString(int field, int attributes, String value) {
        if (field == TEL) {
            numbers.addElement(value);
        } else if (field == FORMATTED_NAME) {
            // The formatted name is kept in the family slot of NAME, so both fields read it back;
            // in JSR-75 they are separate fields.
            name = new String[] {value, null};
        }
    }

    public void addStringArray(int field, int attributes, String[] value) {
        if (field == NAME) {
            name = value;
        }
    }

    public void commit() throws PIMException {
        list.save(this);
    }
}
