package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone book, signed in as alice on the stand-in: an import from the PIM stand-in's file, then the server's sync answer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookTest {

    @BeforeClass
    public static void start() throws Exception {
        // the phone's contacts, family;given;numbers
        Path contacts = Files.createTempFile("contacts", ".txt");
        // Bob has two numbers, and the names mix upper and lower case so the sort order can be
        // checked.
        Files.write(contacts, ("Lee;Ann;+15550199\nBuilder;Bob;+15550101;+15550102\nadams;Zed;555-1234\nQuinn;bea;+15550177\n")
                .getBytes("UTF-8"));
        System.setProperty("pim.contacts", contacts.toString());
        RunningProgram.start();
        // bob's number is known to the server, and Ann's is carol's (not on alice's roster)
        Files.write(RunningProgram.data.resolve("phones.txt"), "+1 555 0101;bob\n+1 555 0199;carol\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // the language list is there when its Ok key is
        RunningProgram.signInAlice();
    }


    /**
     * Reads private fields of PhoneListScreen only, whatever the class of screen.
     */
    private static Object field(Object screen, String name) throws Exception {
        Field field = PhoneListScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    @Test
    public void a_importsTheCheckedContactsOfThePhone() throws Exception {
        // the contact list's menu item Phone book, then the phone book's menu item Import contacts
        RunningProgram.onDisplay(() -> ((RosterScreen) AppCanvas.getCurrentScreen()).onMenuItemChosen(new MenuPanel(115, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof PhoneListScreen);
        PhoneListScreen screen = (PhoneListScreen) AppCanvas.getCurrentScreen();
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // the phone's contacts are read on a thread of their own: the list is there, checked, once they are in and the reading note is closed
        RunningProgram.waitFor(() -> field(screen, "listView") != null && (Integer) field(screen, "mode") == 1
                && PhoneListScreen.getPhoneContacts(screen) != null && PhoneListScreen.getPhoneContacts(screen).length > 0
                && AppCanvas.getInstance().getPopup() == null);
        // listed by name, whatever the case of the first letter
        ContactEntry[] listed = PhoneListScreen.getPhoneContacts(screen);
        assertEquals(4, listed.length);
        assertEquals("Ann Lee", listed[0].getDisplayName());
        // "bea" comes before "Bob" because case is ignored: e sorts before o.
        assertEquals("bea Quinn", listed[1].getDisplayName());
        assertEquals("Bob Builder", listed[2].getDisplayName());
        assertEquals("Zed adams", listed[3].getDisplayName());
        // all are checked; bea is left out
        ChoiceGroup list = PhoneListScreen.getListView(screen);
        assertEquals(4, list.countChecked());
        // Row 1 is bea in the sorted order checked above.
        RunningProgram.onDisplay(() -> list.setChecked(1, false));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppState.getPhoneEntries().length == 3);
        EmptyItem[] kept = AppState.getPhoneEntries();
        assertEquals("Ann Lee", kept[0].getTitle());
        assertEquals("Bob Builder", kept[1].getTitle());
        // Bob's two numbers are kept in the order the file gives them.
        assertEquals(2, kept[1].args.length);
        assertEquals("+15550102", kept[1].args[1]);
        assertEquals("Zed adams", kept[2].getTitle());
        // A number without a leading + is kept as written.
        assertEquals("555-1234", kept[2].args[0]);
    }

    @Test
    public void b_theSyncAnswerGivesTheEntriesTheServersIds() throws Exception {
        // the import sent the phone book; the server's answer gives each entry its id
        RunningProgram.waitFor(() -> {
            ContactEntry[] entries = AppCanvas.getPhonebookEntries();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].guid == 0) {
                    return false;
                }
            }
            return entries.length == 3;
        });
        ContactEntry[] entries = AppCanvas.getPhonebookEntries();
        String book = new String(Files.readAllBytes(RunningProgram.data.resolve("phonebook.json")), "UTF-8");
        for (int i = 0; i < entries.length; i++) {
            // the id the server keeps for the entry's local id
            String local = "\"" + entries[i].hashCode() + "\": {";
            assertTrue(book, book.contains(local));
            String rest = book.substring(book.indexOf(local));
            // 8 is the length of "guid": with its trailing space. The value ends at the next
            // comma, so guid must not be the last field of its object.
            String guid = rest.substring(rest.indexOf("\"guid\": ") + 8, rest.indexOf(",", rest.indexOf("\"guid\": ")));
            assertEquals(Integer.parseInt(guid), entries[i].guid);
            // No two entries may share a guid.
            for (int k = 0; k < i; k++) {
                assertNotEquals(entries[k].guid, entries[i].guid);
            }
        }
        // the entries with their ids are kept as the last synchronised phone book
        RunningProgram.waitFor(() -> AppData.readStore("NPhnSync") != null);
    }

    @Test
    public void c_theSyncOffersTheMembersNotOnTheRosterToAdd() throws Exception {
        // carol is offered under the phone book's name; bob, on the roster already, is not
        Peer carol = new Peer("carol", "carol123");
        // built on the connection's thread: its Add key is there once the screen is, and takes keys once AppState.processTransaction is done
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard && AppCanvas.getCurrentScreen().rightLabel != null
                && !RunningProgram.busy("AppState.processTransaction", "PhoneListImporter.run"));
        // the import's notice, shown by the import's thread after its sync went out, can come after the offer: its key closes it
        if (AppCanvas.getInstance().getPopup() != null) {
            RunningProgram.press(AppCanvas.rightSoftKeyCode);
        }
        AccountWizard offer = (AccountWizard) AppCanvas.getCurrentScreen();
        assertEquals(20, offer.getState());
        Field data = AccountWizard.class.getDeclaredField("data");
        data.setAccessible(true);
        Vector offered = (Vector) data.get(offer);
        assertEquals(1, offered.size());
        assertEquals("carol@chatapp.example", ((Contact2) offered.elementAt(0)).getJid());
        // For carol to be matched, the phone's +15550199 must match the server's "+1 555 0199", so
        // spacing does not count. The offer takes the phone book's name.
        assertEquals("Ann Lee", ((Contact2) offered.elementAt(0)).getDisplayName());
        // Add: carol goes on the roster under that name and is asked to share her presence
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        // Matched literally, in the server's attribute order and quoting.
        carol.waitFor("type=\"subscribe\" from=\"alice@chatapp.example\"", 1);
        RunningProgram.waitFor(() -> AppState.findRosterItem("carol@chatapp.example") != null
                && "Ann Lee".equals(AppState.findRosterItem("carol@chatapp.example").name));
        carol.close();
    }

    @Test
    public void d_theNotesOkAfterAddEndsTheOfferWithoutTheAddedMember() throws Exception {
        // the Add's note "Adding 1 contacts...", its OK: carol has left the offer, which was her alone, so it closes onto
        // the contact list, where the import's notice leads (not the import's list)
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        assertEquals(null, AppCanvas.getInstance().getPopup());
        // Nothing is left running from the Add.
        assertTrue(!TransactionManager.getInstance().isBusy());
    }

    @Test
    public void e_entriesWithNoTagsHashAndTwoNamesDiffer() throws Exception {
        // entries as the phone's reader makes them, before any number is added
        ContactEntry ann = new ContactEntry("Ann", "Lee");
        ContactEntry ben = new ContactEntry("Ben", "Ray");
        assertNotEquals(ann, ben);
        assertEquals(new ContactEntry("Ann", "Lee"), ann);
        assertEquals(new ContactEntry("Ann", "Lee").hashCode(), ann.hashCode());
    }
}
