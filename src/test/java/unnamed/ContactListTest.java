package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list signed in as alice, with bob and carol as raw socket clients on the stand-in:
 * presence reaching the list, a contact request accepted on both sides, a group renamed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    /**
     * Runs once for the class. Every test works on this one signed-in program, and NAME_ASCENDING
     * runs them as a, ab, b, ba, c and so on. Each test relies on what the earlier ones left:
     * carol on the roster from b, Friends renamed to Pals in c, bob's message from f still
     * blinking in fa and k.
     */
    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        RunningProgram.signInAlice();
    }

    /**
     * Sets a private InputField of the screen by reflection, on the display thread.
     * getDeclaredField does not search superclasses, so the screen's own class must declare the
     * field.
     */
    private static void fill(Object screen, String name, String text) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        RunningProgram.onDisplay(() -> ((InputField) field.get(screen)).setText(text));
    }

    @Test
    public void a_theRosterShowsAContactsPresenceAndStatusText() throws Exception {
        RosterItem bob = AppState.findRosterItem("bob@chatapp.example");
        // in the all-contacts group the list shows, and in its own group
        assertTrue(AppState.getShownGroup().getItems().contains(bob));
        assertTrue(AppState.findGroup("Friends").getItems().contains(bob));
        assertEquals(5, bob.session.getPresence());
        Peer client = new Peer("bob", "bob123");
        client.send("<presence><show>away</show><status>at lunch</status></presence>");
        // Also waits until processPresence is idle, so the status text asserted next is already
        // stored.
        RunningProgram.waitFor(() -> bob.session.getPresence() == 2 && !RunningProgram.busy("AppState.processPresence"));
        assertEquals("at lunch", bob.session.getStatusMessage());
        // The bounds stay null until the row has been laid out, so null is checked before the
        // text.
        RunningProgram.waitFor(() -> bob.session.getBounds() != null && "at lunch".equals(bob.session.getBounds().statusText));
        assertEquals(1, AppState.getShownGroup().countOnline());
        // the own status goes out with its text
        AppState.setStatus("in a meeting");
        // Set after the text, because the stanza awaited next must carry both the dnd show and the
        // new status.
        AppState.setStatus(4);
        client.waitFor("<show>dnd</show><status>in a meeting</status>", 1);
        client.send("<presence type='unavailable'/>");
        RunningProgram.waitFor(() -> bob.session.getPresence() == 5);
        client.close();
    }

    @Test
    public void ab_aContactRequestBlinksItsProfileIsShownAndItIsDenied() throws Exception {
        Peer carol = new Peer("carol", "carol123");
        carol.send("<presence to='alice@chatapp.example' type='subscribe'/>");
        // the notice of a request (slot 3, shown as 4) blinks in the contact list; its key opens the request
        RunningProgram.waitFor(() -> AppCanvas.notificationType == 4);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        // its View profile shows carol's profile; Back returns to the request
        BaseScreen request = AppCanvas.getCurrentScreen();
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // Waiting until AppCanvas.show is idle keeps the Back press from arriving while the
        // profile is still being shown.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof EntryEditScreen && !RunningProgram.busy("AppCanvas.show"));
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        // Compared by identity: Back must return to the very request screen kept above, not a new
        // one.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() == request);
        // Deny: carol is told, the request and its notice are gone
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        // The program writes attributes in double quotes, so the match uses that exact form.
        carol.waitFor("<presence type=\"unsubscribed\" from=\"alice@chatapp.example\"", 1);
        assertEquals(0, AppState.getRequestCount());
        RunningProgram.waitFor(() -> AppCanvas.notificationType == -1);
        carol.close();
    }

    @Test
    public void b_aContactRequestAcceptedPutsEachOnTheOthersRoster() throws Exception {
        Peer carol = new Peer("carol", "carol123");
        carol.send("<presence/>");
        // alice adds carol: the add-contact screen of the menu, the own network, the user name
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(2, (RosterItem) null, false));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        BaseScreen wizard = AppCanvas.getCurrentScreen();
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        fill(wizard, "usernameField", "carol");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        carol.waitFor("type=\"subscribe\" from=\"alice@chatapp.example\"", 1);
        // the "request sent" notice is closed
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // the sent request's row (Messages, Requests) opens carol's details, not a request from her
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().dispatchMessage(1, "carol@chatapp.example", 5));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        Field state = AccountWizard.class.getDeclaredField("state");
        state.setAccessible(true);
        // Passes only while state is an int field: get returns it boxed, and a boxed Integer 4
        // does not equal a Short or a Long of the same value.
        assertEquals(4, state.get(AppCanvas.getCurrentScreen()));
        // Lets pending display work finish, so the right key reaches this wizard.
        RunningProgram.settle();
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        // carol accepts and asks back; alice accepts on the request's screen
        carol.send("<presence to='alice@chatapp.example' type='subscribed'/><presence to='alice@chatapp.example' type='subscribe'/>");
        // One request means carol's subscribe has arrived before alice opens it.
        RunningProgram.waitFor(() -> AppState.getRequestCount() == 1);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().dispatchMessage(1, "carol@chatapp.example", 5));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // Both sides' server rosters must show subscription both with no pending ask. The JSON is
        // matched as exact text, so any change in key order or spacing breaks the match.
        RunningProgram.waitFor(() -> RunningProgram.rosters().contains("\"carol@chatapp.example\":{\"ask\":false,\"groups\":[],\"name\":\"\",\"subscription\":\"both\"}")
                && RunningProgram.rosters().contains("\"alice@chatapp.example\":{\"ask\":false,\"groups\":[],\"name\":\"\",\"subscription\":\"both\"}"));
        RunningProgram.waitFor(() -> AppState.findRosterItem("carol@chatapp.example") != null
                && AppState.findRosterItem("carol@chatapp.example").status == 3 && AppState.getRequestCount() == 0);
        RunningProgram.waitFor(() -> AppState.findRosterItem("carol@chatapp.example").session.isOnline() && !RunningProgram.busy("AppState.processPresence"));
        assertTrue(AppState.getShownGroup().getItems().contains(AppState.findRosterItem("carol@chatapp.example")));
        carol.close();
    }

    @Test
    public void ba_theOwnRowShowsWhenTheListIsTallerThanTheViewByLessThanTheTitle() throws Exception {
        // bob and carol: the list is 16 pixels taller than the view; it stands at its top, alice's own row whole in view
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showMainScreen());
        java.lang.reflect.Method visible = ChatListCanvas.class.getDeclaredMethod("isVisible", int.class);
        visible.setAccessible(true);
        // Both conditions are polled together. Example: with a view 200 pixels high the list must
        // be 216 pixels high. Index 0 of isVisible is alice's own row.
        RunningProgram.waitFor(() -> RosterScreen.rosterList.getScrollableHeight() == AppCanvas.getCurrentScreen().getContentHeight() + 16
                && (Boolean) visible.invoke(RosterScreen.rosterList, 0));
    }

    @Test
    public void c_aGroupRenameIsOneRosterUpdatePerMember() throws Exception {
        ContactGroup friends = AppState.findGroup("Friends");
        GroupListScreen groups = new GroupListScreen(2, friends);
        // pendingState is declared on BaseScreen, so the field is looked up there and not on
        // GroupListScreen.
        Field pending = BaseScreen.class.getDeclaredField("pendingState");
        pending.setAccessible(true);
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().setScreen(groups);
            // Forcing pendingState to 13 makes onTextEntered take the text as the rename, without
            // opening the menu.
            pending.setInt(groups, 13);
            groups.onTextEntered("Pals");
        });
        // The match ends after groups, so only bob's group list is checked here.
        RunningProgram.waitFor(() -> RunningProgram.rosters().contains("\"bob@chatapp.example\":{\"ask\":false,\"groups\":[\"Pals\"]"));
        RosterItem bob = AppState.findRosterItem("bob@chatapp.example");
        // A rename keeps the same ContactGroup object, so findGroup("Pals") must return friends
        // itself.
        RunningProgram.waitFor(() -> AppState.findGroup("Pals") == friends && friends.getItems().contains(bob));
        assertEquals(null, AppState.findGroup("Friends"));
        assertTrue(AppState.getDefaultGroup().getItems().contains(bob));
    }

    @Test
    public void d_contactsSuggestedByAContactAreOfferedAndTheCheckedOnesAdded() throws Exception {
        // the group rename's notice (test c) closed; bob sends a roster item exchange (XEP-0144): its adds come in front as a checklist, all checked
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() == null);
        Peer bob = new Peer("bob", "bob123");
        bob.send("<message to='alice@chatapp.example'><x xmlns='http://jabber.org/protocol/rosterx'>"
                + "<item action='add' jid='dave@chatapp.example' name='Dave'/></x></message>");
        // built on the connection's thread: its Add key is there once the screen is
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard && AppCanvas.getCurrentScreen().leftLabel != null);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> RunningProgram.rosters().contains("\"dave@chatapp.example\":")
                && AppState.findRosterItem("dave@chatapp.example") != null);
        bob.close();
    }

    /** Whether the current screen shows a text row with that text. */
    private static boolean shows(String text) throws Exception {
        Field field = TextItem.class.getDeclaredField("text");
        field.setAccessible(true);
        ImageGrid[] items = AppCanvas.getCurrentScreen().items;
        // items may be null when the screen has no rows; the result is then false. Rows that are
        // not TextItem are skipped.
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] instanceof TextItem && text.equals(field.get(items[i]))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void e_aContactsDetailsShowItsNetworkAndThePresenceOfEachResource() throws Exception {
        Peer bob = new Peer("bob", "bob123");
        bob.send("<presence><show>away</show></presence>");
        RosterItem item = AppState.findRosterItem("bob@chatapp.example");
        RunningProgram.waitFor(() -> item.session.getPresence() == 2 && !RunningProgram.busy("AppState.processPresence"));
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(4, item, false));
        // The expected text is built with getString, so it follows whatever that string table
        // holds.
        RunningProgram.waitFor(() -> shows("- raw (" + AppState.getString((short) 176) + ")"));
        assertTrue(shows("Network:"));
        bob.close();
        RunningProgram.waitFor(() -> item.session.getPresence() == 5 && !RunningProgram.busy("AppState.processPresence"));
        // Opened again, so the rows are built from bob's offline presence.
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(4, item, false));
        RunningProgram.waitFor(() -> shows("- raw (" + AppState.getString((short) 207) + ")"));
    }

    @Test
    public void ea_theSoundsMenusRowThatSwitchesThemOffSaysSo() throws Exception {
        // the menu's Yes, then its Sounds, each with fire
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showMainScreen());
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        BaseScreen screen = AppCanvas.getCurrentScreen();
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.chooseMenuRow(screen, 121);
        RunningProgram.chooseMenuRow(screen, 113);
        // The stack holds two panels: the root menu and the Sounds menu.
        RunningProgram.waitFor(() -> screen.menuStack.size() == 2);
        // its first row, the one open while the sounds are on, switches them off
        MenuPanel off = ((MenuPanel) screen.menuStack.peek()).items[0];
        assertEquals("Sounds off", off.label);
        assertTrue(off.selectable);
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // The menu must also have closed after the choice, not only silent be set.
        RunningProgram.waitFor(() -> AppState.getSettings().silent && !screen.popupOpen);
    }

    @Test
    public void f_theHighlightedRowAndTheViewStayWhileANoticeBlinks() throws Exception {
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showMainScreen());
        Peer bob = new Peer("bob", "bob123");
        bob.send("<message to='alice@chatapp.example'><body>hello</body></message>");
        RosterItem item = AppState.findRosterItem("bob@chatapp.example");
        RosterItem carol = AppState.findRosterItem("carol@chatapp.example");
        // Waits until the blink has started, so the list under test is one that the blink will
        // later replace.
        RunningProgram.waitFor(() -> AppCanvas.getBlinkCount() > 0);
        // Down past bob's chat row near the top to carol's row, which the view scrolls to, then Up to bob's contact row
        RunningProgram.waitFor(() -> {
            if (RosterScreen.rosterList.getSelectedObject() != carol) {
                RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
                return false;
            }
            return true;
        });
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.UP));
        // Read on the display thread, so the list taken is not one that is halfway through being
        // replaced.
        ChatListCanvas list = RunningProgram.read(() -> RosterScreen.rosterList);
        assertEquals(item, list.getSelectedObject());
        int row = list.selectedIndex;
        int view = list.getScrollOffset();
        // The view must have scrolled; at offset 0, keeping the offset after the rebuild would
        // prove nothing.
        assertTrue(view > 0);
        // the blink builds the contact list again: the contact row (not his chat row) is highlighted, the view where it stood
        RunningProgram.waitFor(() -> RosterScreen.rosterList != list);
        ChatListCanvas rebuilt = RunningProgram.read(() -> RosterScreen.rosterList);
        assertEquals(item, rebuilt.getSelectedObject());
        assertEquals(row, rebuilt.selectedIndex);
        assertEquals(view, rebuilt.getScrollOffset());
        bob.close();
    }

    @Test
    public void fa_theOpenMenuKeepsItsRowWhileANoticeBlinks() throws Exception {
        // bob's message (test f) still blinks; the menu is opened and Down moves off its first row
        BaseScreen screen = AppCanvas.getCurrentScreen();
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // Down is pressed on each poll until the root menu has left row 0.
        RunningProgram.waitFor(() -> {
            RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
            return RunningProgram.read(() -> screen.getRootMenu().selectedIndex) > 0;
        });
        int row = RunningProgram.read(() -> screen.getRootMenu().selectedIndex);
        ChatListCanvas list = RosterScreen.rosterList;
        // the blink builds the screen again: the menu is still open on that row
        RunningProgram.waitFor(() -> RosterScreen.rosterList != list);
        assertTrue(RunningProgram.read(() -> screen.popupOpen));
        assertEquals(row, (int) RunningProgram.read(() -> screen.getRootMenu().selectedIndex));
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
    }

    @Test
    public void g_contactsLinkedWithBobAreKeptOnTheServer() throws Exception {
        // bob's Manage, Link contacts: carol (the first other contact) checked, the left key
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(5, AppState.findRosterItem("bob@chatapp.example"), false));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        Field list = AccountWizard.class.getDeclaredField("accountList");
        list.setAccessible(true);
        RunningProgram.onDisplay(() -> ((ChoiceGroup) list.get(AppCanvas.getCurrentScreen())).setChecked(0, true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // The existence check comes first because readAllBytes throws while the file is missing.
        // Whitespace is stripped so formatting does not matter. Orders 1 and 2 under the one tag,
        // bob's address, tie both contacts to a single link.
        RunningProgram.waitFor(() -> Files.exists(RunningProgram.data.resolve("accounts.json"))
                && new String(Files.readAllBytes(RunningProgram.data.resolve("accounts.json")), StandardCharsets.UTF_8)
                .replaceAll("\\s", "").contains("\"metacontacts\":[{\"jid\":\"bob@chatapp.example\",\"order\":\"1\",\"tag\":\"bob@chatapp.example\"},"
                        + "{\"jid\":\"carol@chatapp.example\",\"order\":\"2\",\"tag\":\"bob@chatapp.example\"}]"));
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
    }

    @Test
    public void i_theContactChoiceOfAGroupsSendFileGoesBackToTheGroupListAndItsBackToTheContactList() throws Exception {
        // the group list's Contacts, Contact the group, Send file: the contacts to choose; its Back
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().selectTab(2));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        RunningProgram.onDisplay(() -> ((GroupListScreen) AppCanvas.getCurrentScreen()).onMenuItemChosen(new MenuPanel(9, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        // the group list's Back: the contact list it was opened from
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
    }

    @Test
    public void j_aLinkWithAGroupChatOpenIsToldAndInvitesNoOne() throws Exception {
        // bob's client takes group chats; the group list's Contact all, Group chat with him: it opens, he is invited
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().selectTab(2));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        Peer bob = new Peer("bob", "bob123");
        bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' ext='groupchat-v1'/></presence>");
        RosterItem bobItem = AppState.findRosterItem("bob@chatapp.example");
        RunningProgram.waitFor(() -> bobItem.session.hasFeature("groupchat-v1") && !RunningProgram.busy("AppState.processPresence"));
        GroupListScreen groups = (GroupListScreen) AppCanvas.getCurrentScreen();
        RunningProgram.onDisplay(() -> {
            groups.onMenuItemChosen(new MenuPanel(3, "", false, false));
            // Both choices run one after the other inside a single call on the display thread.
            groups.onMenuItemChosen(new MenuPanel(7, "", false, false));
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        Field list = AccountWizard.class.getDeclaredField("accountList");
        list.setAccessible(true);
        RunningProgram.onDisplay(() -> ((ChoiceGroup) list.get(AppCanvas.getCurrentScreen())).setChecked(0, true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        bob.waitFor("<invite", 1);
        // carol's Manage, Link contacts: bob checked, the left key; the server keeps it and answers
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(5, AppState.findRosterItem("carol@chatapp.example"), false));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        RunningProgram.onDisplay(() -> ((ChoiceGroup) list.get(AppCanvas.getCurrentScreen())).setChecked(0, true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // There is no existence check here; this relies on accounts.json having been written in
        // test g.
        RunningProgram.waitFor(() -> new String(Files.readAllBytes(RunningProgram.data.resolve("accounts.json")), StandardCharsets.UTF_8)
                .replaceAll("\\s", "").contains("\"tag\":\"carol@chatapp.example\""));
        // bob's presence comes after that answer: once the program has it, it has the answer too
        bob.send("<presence><status>later</status></presence>");
        RunningProgram.waitFor(() -> "later".equals(bobItem.session.getStatusMessage()));
        MenuPanel popup = AppCanvas.getInstance().getPopup();
        // A missing popup is turned into null, so it fails as an unequal value rather than with a
        // NullPointerException.
        assertEquals("The contacts are now linked.", popup == null ? null : String.join(" ", popup.lines));
        // Exactly one invite: the link made while the group chat is open must not send a second
        // one.
        assertEquals(1, bob.count("<invite"));
        bob.close();
    }

    @Test
    public void k_aGroupsShowContactsLeavesTheListMovingUp() throws Exception {
        // the group list's Contacts, Show Contacts: the contact list, built again, on the group's row; Up moves one row up
        RunningProgram.onDisplay(() -> {
            // This closes the popup that test j left open.
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().showMainScreen();
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().selectTab(2));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        RunningProgram.onDisplay(() -> ((GroupListScreen) AppCanvas.getCurrentScreen()).onMenuItemChosen(new MenuPanel(1, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        // bob's message (test f) still blinks, and each blink builds a new list: its row is read where no blink runs meanwhile
        int row = RunningProgram.read(() -> RosterScreen.rosterList.selectedIndex);
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.UP));
        RunningProgram.waitFor(() -> RosterScreen.rosterList.selectedIndex == row - 1);
    }

    @Test
    public void l_aNewGroupListsAfterTheAllContactsGroupTakesNoOtherGroupsNameAndItsDeletionLeavesItsMembers() throws Exception {
        // the group list's New group, Buddies, with bob checked and the left key: bob is in Pals and Buddies
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().selectTab(2);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        Field pending = BaseScreen.class.getDeclaredField("pendingState");
        pending.setAccessible(true);
        GroupListScreen list = (GroupListScreen) AppCanvas.getCurrentScreen();
        RunningProgram.onDisplay(() -> {
            pending.setInt(list, 2);
            list.onTextEntered("Buddies");
        });
        // The edit screen is another GroupListScreen, so it is told apart from the list by
        // identity.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen && AppCanvas.getCurrentScreen() != list);
        GroupListScreen edit = (GroupListScreen) AppCanvas.getCurrentScreen();
        RosterItem bob = AppState.findRosterItem("bob@chatapp.example");
        Field buddies = GroupListScreen.class.getDeclaredField("buddies");
        Field checks = GroupListScreen.class.getDeclaredField("list");
        buddies.setAccessible(true);
        checks.setAccessible(true);
        // buddies is a raw Vector. indexOf(bob) gives bob's position among the offered contacts,
        // which is used as his checkbox index; it would be -1 if he were not offered.
        RunningProgram.onDisplay(() -> ((ChoiceGroup) checks.get(edit)).setChecked(((java.util.Vector) buddies.get(edit)).indexOf(bob), true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> RunningProgram.rosters().contains("\"bob@chatapp.example\":{\"ask\":false,\"groups\":[\"Pals\",\"Buddies\"]"));
        // the group list that follows: the all-contacts group first
        Field shown = GroupListScreen.class.getDeclaredField("shownGroups");
        shown.setAccessible(true);
        // elementAt(0) throws if the vector is empty. Read on the display thread.
        assertEquals(AppState.getDefaultGroup(), RunningProgram.read(() -> ((java.util.Vector) shown.get(edit)).elementAt(0)));
        // Buddies renamed to Pals: refused, as a new group of that name is
        ContactGroup group = AppState.findGroup("Buddies");
        GroupListScreen rename = new GroupListScreen(2, group);
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().setScreen(rename);
            pending.setInt(rename, 13);
            rename.onTextEntered("Pals");
        });
        // There is no wait before reading the popup, so the refusal must already be up once
        // onTextEntered has run on the display thread.
        MenuPanel popup = AppCanvas.getInstance().getPopup();
        assertEquals("A group with this name already exists.", popup == null ? null : String.join(" ", popup.lines));
        // An unchanged name shows the refusal left the group as it was.
        assertEquals("Buddies", group.name);
        // Buddies deleted (its Delete and Yes): bob is left in Pals, here as on the server
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            pending.setInt(rename, 14);
            // With pendingState 14, this plays the Yes of the delete dialog.
            rename.onDialogConfirmed(0);
        });
        RunningProgram.waitFor(() -> RunningProgram.rosters().contains("\"bob@chatapp.example\":{\"ask\":false,\"groups\":[\"Pals\"]"));
        // The local item can lag behind the server's roster, so its groups are awaited separately.
        RunningProgram.waitFor(() -> bob.groups.length == 1);
        org.junit.Assert.assertArrayEquals(new String[] {"Pals"}, bob.groups);
    }

    @Test
    public void m_aLongStatusPausesAtItsEndOnOneTimer() throws Exception {
        // bob's status is far wider than his row; his contact row is highlighted (Down until it is), its status scrolls
        Peer bob = new Peer("bob", "bob123");
        bob.send("<presence><status>out of the office until the end of next week, then back at my desk as usual</status></presence>");
        RosterItem item = AppState.findRosterItem("bob@chatapp.example");
        RunningProgram.waitFor(() -> item.session.getStatusMessage() != null && item.session.getStatusMessage().startsWith("out of")
                && !RunningProgram.busy("AppState.processPresence"));
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().showMainScreen();
        });
        RunningProgram.waitFor(() -> {
            if (RunningProgram.read(() -> RosterScreen.rosterList.getSelectedObject()) != item) {
                RunningProgram.press(AppCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
                return false;
            }
            return true;
        });
        // at its end it stops, and one timer starts it again after the pause: the paints during the pause make no other
        Field reset = ChatListCanvas.class.getDeclaredField("resetTimer");
        reset.setAccessible(true);
        // resetTimer is static, so it is read with null as the instance. Polled until set, which
        // happens once the status has scrolled to its end.
        RunningProgram.waitFor(() -> reset.get(null) != null);
        Object timer = reset.get(null);
        for (int i = 0; i < 3; i++) {
            RunningProgram.onDisplay(() -> AppCanvas.requestRepaint());
            RunningProgram.settle();
        }
        // Compared by identity: the repaints during the pause must keep the same timer object and
        // not replace it.
        assertTrue(timer == reset.get(null));
        bob.close();
    }
}
