package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat rooms: the program (alice) finds a room in the room list and joins it, and a message goes
 * each way between it and bob, a second occupant signed in from here with a raw socket client;
 * a protected room refuses a wrong password and takes the right one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    /**
     * Appended to a room name to give the room's address.
     */
    private static final String SERVICE = "@conference.chatapp.example";
    /**
     * One connection serves every test, so room state carries from test to test in name order.
     */
    private static RoomPeer bob;

    /** bob's side, who makes rooms. */
    private static final class RoomPeer extends Peer {
        RoomPeer(String user, String password) throws Exception {
            super(user, password);
        }

        /** bob makes the room (his join creates it) and sets it up, with a password or open. */
        void makeRoom(String room, String password) throws Exception {
            send("<presence to='" + room + SERVICE + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            // Status 201 is the XMPP multi-user chat code for a room just created by this join.
            waitFor("<status code=\"201\"/>", 1);
            // An empty password leaves the room open. The room name and password are put into the
            // XML as they are.
            send("<iq type='set' id='setup-" + room + "' to='" + room + SERVICE + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                    + "<x xmlns='jabber:x:data' type='submit'><field var='muc#roomconfig_roomsecret'><value>" + password
                    + "</value></field></x></query></iq>");
            // The server's reply quotes attributes with double quotes.
            waitFor("id=\"setup-" + room + "\"", 1);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        RunningProgram.signInAlice();
        bob = new RoomPeer("bob", "bob123");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Finds only fields declared on the object's own runtime class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void fill(Object screen, String name, String text) throws Exception {
        RunningProgram.onDisplay(() -> ((InputField) field(screen, name)).setText(text));
    }

    /** The text of the dialog on the screen, or "" when none is open. */
    private static String dialogText() throws Exception {
        MenuPanel popup = AppCanvas.getInstance().getPopup();
        // The dialog's lines are joined with spaces.
        return popup == null ? "" : String.join(" ", (String[]) field(popup, "lines"));
    }

    /** Every line of the conversation with item, oldest first, as one text. */
    private static String allText(Object item) throws Exception {
        ChatLog log = ChatRoomManager.getListManager();
        // itemLines is indexed like getItems(), so the item's index selects its lines. Each line
        // is followed by '|'.
        Vector lines = (Vector) ((Vector) field(log, "itemLines")).elementAt(log.getItems().indexOf(item));
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            LogLine line = (LogLine) lines.elementAt(i);
            text.append(line.text).append('|');
        }
        return text.toString();
    }

    /** Whether the room of that id is open and joined, its "Joining…" dialog closed (a FIRE while it is open is ignored). */
    private static boolean joined(String id) {
        Object room = ChatRoomManager.findById(id);
        return room != null && ((ChatRoom) room).joined && AppCanvas.getInstance().getPopup() == null;
    }

    /** The contact list's chat rooms menu, one of its entries: the room screen in that mode. */
    private static ChatRoomScreen openRooms(int mode) throws Exception {
        RunningProgram.onDisplay(() -> {
            // Starts from the main screen, so navigate works from the same place each time.
            AppCanvas.getInstance().showMainScreen();
            AppCanvas.getInstance().navigate(mode, -1);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomScreen);
        return (ChatRoomScreen) AppCanvas.getCurrentScreen();
    }

    @Test
    public void a_joinsARoomFromTheListAndMessagesReachTheOtherOccupant() throws Exception {
        bob.makeRoom("lobby", "");
        ChatRoomScreen rooms = openRooms(1);
        // the list's first page: the room with its one occupant
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> field(rooms, "listView") != null && AppCanvas.getInstance().getPopup() == null);
        Vector listed = (Vector) field(rooms, "rooms");
        // The one occupant is bob.
        assertEquals(1, listed.size());
        assertEquals("lobby", ((ChatRoom) listed.elementAt(0)).name);
        assertEquals(1, ((ChatRoom) listed.elementAt(0)).userCount);
        assertFalse(((ChatRoom) listed.elementAt(0)).locked);
        // FIRE below acts on the selected row, so lobby must be row 0.
        assertEquals(0, ((ChoiceGroup) field(rooms, "listView")).getSelectedIndex());
        // FIRE joins it: its conversation opens, and bob sees alice come in
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        ChatRoom room = (ChatRoom) ChatRoomManager.getCurrentItem();
        assertEquals("lobby", room.jid);
        RunningProgram.waitFor(() -> joined("lobby"));
        // bob sees alice's presence from her occupant address.
        bob.waitFor("from=\"lobby" + SERVICE + "/alice\"", 1);

        // alice writes: the room passes it to bob, from her nick
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.typeAndSend("Hello room");
        bob.waitFor("<body>Hello room</body>", 1);
        assertTrue(bob.text().contains("type=\"groupchat\" to=\"bob@chatapp.example/raw\" from=\"lobby" + SERVICE + "/alice\""));

        // bob writes: it shows in alice's room under his name (his roster name)
        bob.send("<message type='groupchat' to='lobby" + SERVICE + "'><body>Hi Alice</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItemText(room).contains("Hi Alice"));
        // "Bob" with a capital is his roster name, not the nick "bob".
        assertTrue(allText(room).contains("Bob"));
        // her own message came back from the room once, and is not shown twice
        assertEquals(allText(room).indexOf("Hello room"), allText(room).lastIndexOf("Hello room"));
    }

    @Test
    public void b_aProtectedRoomRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        bob.makeRoom("vault", "secret");
        ChatRoomScreen rooms = openRooms(5);
        // A partial name is enough to find vault.
        fill(rooms, "searchField", "vau");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> field(rooms, "listView") != null && AppCanvas.getInstance().getPopup() == null);
        ChatRoom found = (ChatRoom) ((Vector) field(rooms, "rooms")).elementAt(0);
        assertEquals("vault", found.name);
        assertTrue(found.locked);
        // FIRE on a protected room asks for its password
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> field(rooms, "passwordField") != null && (Integer) field(rooms, "mode") == 8);
        fill(rooms, "passwordField", "wrong");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> dialogText().contains("Wrong password"));
        // After a wrong password the room screen stays, no room is kept, and bob sees no presence
        // from alice.
        assertEquals(rooms, AppCanvas.getCurrentScreen());
        assertNull(ChatRoomManager.findById("vault"));
        assertFalse(bob.text().contains("from=\"vault" + SERVICE + "/alice\""));

        // the dialog's key, then the right password: in
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() == null);
        fill(rooms, "passwordField", "secret");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager && AppCanvas.getInstance().getPopup() == null);
        assertEquals("vault", ((ChatRoom) ChatRoomManager.getCurrentItem()).jid);
        bob.waitFor("from=\"vault" + SERVICE + "/alice\"", 1);
    }

    @Test
    public void c_aGroupChatStartedForChosenContactsInvitesThem() throws Exception {
        // bob's client can take group chats
        bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' ext='groupchat-v1'/></presence>");
        // Waits for processPresence to finish, so the feature is in place before the chooser is
        // built.
        RunningProgram.waitFor(() -> AppState.findRosterItem("bob@chatapp.example").session.hasFeature("groupchat-v1") && !RunningProgram.busy("AppState.processPresence"));
        // the group list's Contact all, Group chat: the contacts to choose
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().showMainScreen();
            AppCanvas.getInstance().selectTab(2);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof GroupListScreen);
        GroupListScreen groups = (GroupListScreen) AppCanvas.getCurrentScreen();
        RunningProgram.onDisplay(() -> {
            groups.onMenuItemChosen(new MenuPanel(3, "", false, false));
            groups.onMenuItemChosen(new MenuPanel(7, "", false, false));
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        ChoiceGroup chooser = (ChoiceGroup) field(AppCanvas.getCurrentScreen(), "accountList");
        // Row 0 is taken to be bob.
        RunningProgram.onDisplay(() -> chooser.setChecked(0, true));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // the group chat's room is made, it opens, and bob is invited to it
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager
                && ChatRoomManager.getCurrentItem() instanceof ContactGroup);
        String room = ((ContactGroup) ChatRoomManager.getCurrentItem()).jid;
        // The group chat's room is named with this prefix and the user name.
        assertTrue(room.startsWith("_groupchat_alice_"));
        bob.waitFor("<message from=\"" + room + SERVICE + "\" to=\"bob@chatapp.example\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><invite from=\"alice@chatapp.example\"/>", 1);
    }

    @Test
    public void d_anInvitationTakenFromTheContactListOpensItsRoom() throws Exception {
        bob.makeRoom("party", "");
        bob.send("<message to='party" + SERVICE + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@chatapp.example'/></x></message>");
        // The room is already known from the invitation before it is joined.
        RunningProgram.waitFor(() -> AppState.getInvites().size() == 1 && ChatRoomManager.findById("party") != null);
        // the contact list's invitations row, FIRE: the invitation, Yes
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().showMainScreen());
        ChatListCanvas list = RosterScreen.rosterList;
        RunningProgram.waitFor(() -> {
            // The ShortHolder row is the invitations row. It is selected on the display thread,
            // and the wait ends at the first one.
            for (Object row : (Vector) field(list, "items")) {
                if (row instanceof ShortHolder) {
                    RunningProgram.onDisplay(() -> list.setSelectedObject(row));
                    return true;
                }
            }
            return false;
        });
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        assertTrue(dialogText(), dialogText().contains("Invitation: bob"));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        assertEquals("party", ((ChatRoom) ChatRoomManager.getCurrentItem()).jid);
        assertTrue(AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        // Taking the invitation removes it.
        assertTrue(AppState.getInvites().isEmpty());
        bob.waitFor("from=\"party" + SERVICE + "/alice\"", 1);
    }

    /** The chat screen's conversation with item in front, FIRE, the text box: text sent. */
    private static void write(Object item, String text) throws Exception {
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat(item));
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.typeAndSend(text);
    }

    @Test
    public void e_aPrivateMessageFromAnOccupantIsNamedByHisNick() throws Exception {
        // The item in front before the message arrives. The note of the private message is shown
        // there.
        Object front = ChatRoomManager.getCurrentItem();
        bob.send("<message type='chat' to='lobby" + SERVICE + "/alice'><body>psst</body></message>");
        RunningProgram.waitFor(() -> allText(front).contains("New message from bob"));
    }

    @Test
    public void f_aPrivateMessageFromAnOccupantCanBeAnswered() throws Exception {
        // A private chat is found by the occupant's full address, room and nick.
        write(AppState.findGroupChat("lobby" + SERVICE + "/bob"), "Not now");
        bob.waitFor("<body>Not now</body>", 1);
    }

    @Test
    public void g_theKickListsRightKeyKicks() throws Exception {
        // alice makes a room, bob comes in
        ChatRoomScreen rooms = openRooms(2);
        fill(rooms, "nameField", "den");
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> joined("den"));
        bob.send("<presence to='den" + SERVICE + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.waitFor("from=\"den" + SERVICE + "/bob\"", 1);
        // Manage room, Kick a participant: the occupants, bob chosen, the right key (Kick)
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat(ChatRoomManager.findById("den")));
        ChatRoomManager chat = AppCanvas.getChatScreen();
        RunningProgram.onDisplay(() -> chat.onMenuItemChosen(new MenuPanel(14, "", false, false)));
        RunningProgram.waitFor(() -> chat.getMode() == 3 && AppCanvas.getInstance().getPopup() == null);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        // Status 307 is the multi-user chat code for a kick.
        bob.waitFor("<status code=\"307\"/>", 1);
    }

    @Test
    public void h_aLeftRoomChosenFromMyRoomsIsJoinedAgain() throws Exception {
        bob.send("<presence to='den" + SERVICE + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        // Three presences from den/bob: his join in test g, the kick's unavailable presence, and
        // this join.
        bob.waitFor("from=\"den" + SERVICE + "/bob\"", 3);
        // alice leaves den, then chooses it from My chat rooms and writes in it: bob gets it
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().openChat(ChatRoomManager.findById("den"));
            AppCanvas.getChatScreen().onMenuItemChosen(new MenuPanel(2, "", false, false));
        });
        bob.waitFor("from=\"den" + SERVICE + "/alice\" to=\"bob@chatapp.example/raw\" type=\"unavailable\"", 1);
        ChatRoomScreen rooms = openRooms(9);
        // FIRE takes the selected row of My chat rooms, which is den.
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> joined("den"));
        write(ChatRoomManager.findById("den"), "Back again");
        bob.waitFor("<body>Back again</body>", 1);
    }

    @Test
    public void i_aKickedOccupantIsToldAndTakenOutOfTheRoom() throws Exception {
        // Kept before the kick, since findById returns null once the room is taken out.
        ChatRoom lobby = (ChatRoom) ChatRoomManager.findById("lobby");
        bob.send("<iq type='set' id='kick' to='lobby" + SERVICE + "'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                + "<item nick='alice' role='none'/></query></iq>");
        RunningProgram.waitFor(() -> ChatRoomManager.findById("lobby") == null && AppCanvas.getInstance().getPopup() != null);
        assertFalse(lobby.joined);
        assertEquals("You were put out of the room.", dialogText());
        assertEquals("OK", AppCanvas.getInstance().getPopup().rightText);
    }

    @Test
    public void j_aMarkedMemberIsAddedByHisOwnAddress() throws Exception {
        // carol in party, and a member of it (bob's list): in alice's participants she is marked
        Peer carol = new Peer("carol", "carol123");
        carol.send("<presence to='party" + SERVICE + "/carol'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        // Waits on bob's side, so carol is in party before her affiliation is set.
        bob.waitFor("from=\"party" + SERVICE + "/carol\"", 1);
        bob.send("<iq type='set' id='members' to='party" + SERVICE + "'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                + "<item jid='carol@chatapp.example' affiliation='member'/></query></iq>");
        bob.waitFor("id=\"members\"", 1);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat(ChatRoomManager.findById("party")));
        ChatRoomManager chat = AppCanvas.getChatScreen();
        RunningProgram.onDisplay(() -> chat.onMenuItemChosen(new MenuPanel(5, "", false, false)));
        RunningProgram.waitFor(() -> chat.getMode() == 2 && field(chat, "listView") != null && AppCanvas.getInstance().getPopup() == null);
        // A trailing " *" marks a member.
        int marked = java.util.Arrays.asList((String[]) field(chat, "names")).indexOf("carol *");
        assertTrue(marked >= 0);
        // her row, Add: the request goes to carol
        RunningProgram.onDisplay(() -> {
            ((ChoiceGroup) field(chat, "listView")).setSelectedIndex(marked);
            chat.onMenuItemChosen(new MenuPanel(10, "", false, false));
        });
        carol.waitFor("type=\"subscribe\" from=\"alice@chatapp.example\"", 1);
        carol.close();
    }

    @Test
    public void k_aMarkedParticipantIsSavedAsAMemberAndBackWithNothingChangedSendsNothing() throws Exception {
        // den (alice's, bob in it): Participants, bob's row, Mark, the left key: he is saved as a member, and the answer brings back the chat
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat(ChatRoomManager.findById("den")));
        ChatRoomManager chat = AppCanvas.getChatScreen();
        RunningProgram.onDisplay(() -> chat.onMenuItemChosen(new MenuPanel(5, "", false, false)));
        RunningProgram.waitFor(() -> chat.getMode() == 2 && AppCanvas.getInstance().getPopup() == null);
        // bob's row is still without the star before he is marked.
        int row = java.util.Arrays.asList((String[]) field(chat, "names")).indexOf("bob");
        RunningProgram.onDisplay(() -> {
            ((ChoiceGroup) field(chat, "listView")).setSelectedIndex(row);
            chat.onMenuItemChosen(new MenuPanel(13, "", false, false));
        });
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> chat.getMode() == 1);
        java.nio.file.Path rooms = RunningProgram.data.resolve("rooms.json");
        // Whitespace is removed, so the JSON layout of rooms.json does not matter.
        assertTrue(new String(java.nio.file.Files.readAllBytes(rooms), "UTF-8").replaceAll("\\s", "").contains("\"members\":[\"bob\"]"));
        // the kick list with nobody kicked, then Participants again (bob starred): the left key goes back to the chat with no save
        for (int list : new int[] {14, 5}) {
            RunningProgram.onDisplay(() -> {
                AppCanvas.getInstance().closeDialog();
                AppCanvas.getInstance().openChat(ChatRoomManager.findById("den"));
                chat.onMenuItemChosen(new MenuPanel(list, "", false, false));
            });
            RunningProgram.waitFor(() -> chat.getMode() != 1 && AppCanvas.getInstance().getPopup() == null);
            RunningProgram.press(AppCanvas.leftSoftKeyCode);
            // Going straight back to mode 1 with no dialog shows that nothing was sent.
            assertEquals(1, chat.getMode());
            assertNull(AppCanvas.getInstance().getPopup());
        }
        // The member mark from the save is still shown.
        assertTrue(java.util.Arrays.asList((String[]) field(chat, "names")).contains("bob *"));
    }

    @Test
    public void l_theRoomsTakenOutAtSignOutLeaveThePrivateChatInFront() throws Exception {
        // bob writes to alice in den: the private chat with him opens after the rooms; in front, the sign-out takes the rooms out
        bob.send("<message type='chat' to='den" + SERVICE + "/alice'><body>psst</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().contains(AppState.findGroupChat("den" + SERVICE + "/bob")));
        Object privateChat = AppState.findGroupChat("den" + SERVICE + "/bob");
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openChat(privateChat));
        // The precondition: a room at index 0 comes before the private chat, so taking the rooms
        // out moves the private chat's index.
        assertTrue(ChatRoomManager.getItems().indexOf(privateChat) > 0 && ChatRoomManager.getItems().elementAt(0) instanceof ChatRoom);
        // Called directly, without a sign-out.
        RunningProgram.onDisplay(ChatRoomManager::removeMarked);
        assertEquals(privateChat, ChatRoomManager.getCurrentItem());
        // its own lines are the ones shown
        ChatLog log = ChatRoomManager.getListManager();
        // The log's selected index must follow the private chat to its new position.
        assertEquals(log.getItems().indexOf(privateChat), field(log, "selectedIndex"));
    }
}
