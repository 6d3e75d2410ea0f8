/*
 * Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim), which no registry serves:
 * only the members that the client calls. The phone book is a UTF-8 text file named by the system
 * property "pim.contacts", one contact a line: family;given;number;number... With no file named,
 * the phone book is empty and keeps what is written until the program ends. With the system
 * property "pim.access" set to "denied", the phone refuses the program its phone book: opening
 * the list throws a SecurityException, as a phone does when the user says no.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public String[] listPIMLists(int type) {
        return type == CONTACT_LIST ? new String[] {FileContactList.NAME} : new String[0];
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        return openPIMList(type, mode, FileContactList.NAME);
    }

    public PIMList openPIMList(int type, int mode, String name) throws PIMException {
        if (type != CONTACT_LIST || !FileContactList.NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        if ("denied".equals(System.getProperty("pim.access"))) {
            throw new SecurityException("access to the phone book denied");
        }
        // The mode is ignored, so a list opened READ_ONLY still takes commits. In JSR-75 such a
        // list refuses writes.
        return FileContactList.open(System.getProperty("pim.contacts"));
    }
}
