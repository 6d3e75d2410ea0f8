package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One-to-one chat between the program (signed in as alice) and a second account, bob, signed in
 * from here with a raw socket client: a message each way, the typing states, the delivery marks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Set in the first test and used by all later ones. The methods run in name order, and each
     * starts from the screen, chats and lines that the one before left.
     */
    private static Contact2 bob;
    private static Peer peer;


    @BeforeClass
    public static void start() throws Exception {
        RunningProgram.start();
        // the language list's Ok key is there once the list is built (a key before that is lost)
        RunningProgram.signInAlice();
    }


    /**
     * getDeclaredField looks only at the fields declared by the object's own runtime class, not
     * its superclasses, so the name must be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The lines of the conversation with item, oldest first. */
    private static Vector lines(Object item) throws Exception {
        // itemLines runs parallel to the log's items, with one Vector of lines per conversation at
        // the same index. An item not in the list gives index -1, and elementAt throws.
        ChatLog log = ChatRoomManager.getListManager();
        int index = log.getItems().indexOf(item);
        return (Vector) ((Vector) field(log, "itemLines")).elementAt(index);
    }

    /**
     * Scans from newest to oldest and returns the latest line bob's conversation marks as alice's
     * own, or null when there is none.
     */
    private static LogLine lastOwnHeader() throws Exception {
        Vector lines = lines(bob);
        for (int i = lines.size() - 1; i >= 0; i--) {
            LogLine line = (LogLine) lines.elementAt(i);
            if (line.isOwn) {
                return line;
            }
        }
        return null;
    }

    /** How many notice lines (typing, new message elsewhere) with that text the conversation holds. */
    private static int notices(Object item, String text) throws Exception {
        Vector lines = lines(item);
        int n = 0;
        for (int i = 0; i < lines.size(); i++) {
            LogLine line = (LogLine) lines.elementAt(i);
            // Only lines with segments and text count, and the first segment must equal the text
            // exactly. Message lines with other first segments are left out.
            if (line.segments != null && line.text != null && text.equals(line.getSegmentText(0))) {
                n++;
            }
        }
        return n;
    }

    /**
     * The chat's row on the contact list tapped on its close icon. The rows' tap areas are those of the last paint, and a
     * blinking notice builds a new list each second: the areas are read, and tapped at once, on the display's event thread
     * where the list is painted.
     */
    private static void tapCloseIcon(Object chat) throws Exception {
        // A one-element array lets the display-thread lambda report back to the wait condition,
        // since a captured local must be effectively final. The check runs again on every poll
        // until one paint's bounds fit.
        boolean[] tapped = {false};
        RunningProgram.waitFor(() -> {
            RunningProgram.onDisplay(() -> {
                Vector items = (Vector) field(RosterScreen.rosterList, "items");
                Vector rows = (Vector) field(RosterScreen.rosterList, "itemBounds");
                // The bounds are only used when there are as many of them as rows. Otherwise they
                // belong to another build of the list, and the index would point at a different
                // row's area.
                if (items.contains(chat) && rows != null && rows.size() == items.size()) {
                    RosterRow close = ((RosterRow) rows.elementAt(items.indexOf(chat))).closeArea;
                    // Two pixels in from the close area's left edge, halfway down, so the tap
                    // lands inside it whatever its width. A press followed by a release is what
                    // makes the tap.
                    AppCanvas.getInstance().pointerPressed(close.x + 2, close.y + close.height / 2);
                    AppCanvas.getInstance().pointerReleased(close.x + 2, close.y + close.height / 2);
                    tapped[0] = true;
                }
            });
            return tapped[0];
        });
    }

    @Test
    public void a_opensTheChatFromTheContactListAndSendsAMessageWithItsDeliveryMarks() throws Exception {
        // a contact chosen in the list, as the list hands it over
        RosterItem item = AppState.findRosterItem("bob@chatapp.example");
        // The item and its chat are linked both ways before the chat opens.
        bob = new Contact2(item);
        item.session = bob;
        RunningProgram.onDisplay(() -> ((RosterScreen) AppCanvas.getCurrentScreen()).openChat(bob));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        assertEquals(bob, ChatRoomManager.getCurrentItem());

        peer = new Peer("bob", "bob123");
        // Typing starts only once bob shows online and no presence is still being handled.
        RunningProgram.waitFor(() -> bob.isOnline() && !RunningProgram.busy("AppState.processPresence"));

        // FIRE opens the editor: bob hears that alice is typing
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        peer.waitFor("<composing", 1);
        RunningProgram.typeAndSend("Hello Bob");
        peer.waitFor("<body>Hello Bob</body>", 1);
        // The first message out is expected to carry bob's bare JID followed by 0 as its id. The
        // receipt sent below must name that same id to be matched to the line.
        String id = "bob@chatapp.example0";
        assertTrue(peer.text().contains("id=\"" + id + "\""));
        assertEquals(AppCanvas.getCurrentScreen(), ChatRoomManager.getInstance());
        assertTrue(ChatRoomManager.getItemText(bob).contains("Hello Bob"));

        // the server's mark, then bob's
        RunningProgram.waitFor(() -> lastOwnHeader().getState() == 2);
        peer.send("<message to='alice@chatapp.example' id='" + id
                + "'><received/></message>");
        RunningProgram.waitFor(() -> lastOwnHeader().getState() == 3);
    }

    @Test
    public void b_showsWhatBobTypesAndSendsAndAcknowledgesIt() throws Exception {
        String to = "alice@chatapp.example";
        peer.send("<message type='chat' to='" + to + "'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        RunningProgram.waitFor(() -> notices(bob, "Bob is typing...") == 1);
        // a second typing state replaces the line rather than adding one; a message without a state leaves it
        peer.send("<message type='chat' to='" + to + "'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        peer.send("<message type='chat' to='" + to + "'><body>One moment</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItemText(bob).contains("One moment"));
        assertEquals(1, notices(bob, "Bob is typing..."));
        // his message with the active state ends it
        peer.send("<message type='chat' to='" + to + "' id='b7'><body>Hi Alice</body>"
                + "<active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItemText(bob).contains("Hi Alice"));
        assertEquals(0, notices(bob, "Bob is typing..."));
        // in front: not unread; bob gets the received mark for his message
        assertFalse(bob.hasUnread());
        peer.waitFor("id=\"b7\"", 2);
        assertTrue(peer.text().contains("<message id=\"b7\" to=\"bob@chatapp.example/raw\""));
        // The receipt has to follow bob's message in the peer's text, not come before it.
        assertTrue(peer.text().indexOf("<received/>") > peer.text().indexOf("<message id=\"b7\" to="));
    }

    @Test
    public void ba_theEmoticonGridClosesOnItsBackKey() throws Exception {
        // the chat menu's Send emoticon: the grid, with Back on the right soft key
        ChatRoomManager chat = (ChatRoomManager) AppCanvas.getCurrentScreen();
        RunningProgram.onDisplay(() -> chat.onMenuItemChosen(new MenuPanel(6, "", false, false)));
        assertTrue(ImageGrid.isInitialized());
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        assertFalse(ImageGrid.isInitialized());
        assertEquals(chat, AppCanvas.getCurrentScreen());
        assertEquals(bob, ChatRoomManager.getCurrentItem());
    }

    @Test
    public void c_aMessageForAChatNotInFrontMarksItUnread() throws Exception {
        // back to the contact list (the right key's label): the chat stays open
        assertEquals("Back", ChatRoomManager.getInstance().rightLabel);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        peer.send("<message type='chat' to='alice@chatapp.example' id='b8'><body>Still there?</body></message>");
        RunningProgram.waitFor(() -> bob.hasUnread());
        assertTrue(ChatRoomManager.getUnreadChats().contains(bob));
        assertTrue(ChatRoomManager.getItemText(bob).contains("Still there?"));
    }

    @Test
    public void d_switchingChatsClearsOnlyTheNoticesOfTheOneInFront() throws Exception {
        // carol, not on alice's list, writes: a second chat, and a notice in bob's, which is in front
        RunningProgram.onDisplay(() -> ((RosterScreen) AppCanvas.getCurrentScreen()).openChat(bob));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        Peer carol = new Peer("carol", "carol123");
        carol.send("<message type='chat' to='alice@chatapp.example'><body>Hello from Carol</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().size() == 2);
        RunningProgram.waitFor(() -> notices(bob, "New message from carol") == 1);
        // Taken after carol's notice has arrived, so switching back must drop exactly that one
        // line and keep every message.
        int bobLines = lines(bob).size();
        // right: carol's chat in front; left: bob's again, without the notice but with every message
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.RIGHT));
        assertTrue(ChatRoomManager.getCurrentItem() instanceof Contact2
                && ((Contact2) ChatRoomManager.getCurrentItem()).getJid().startsWith("carol@"));
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.LEFT));
        assertEquals(bob, ChatRoomManager.getCurrentItem());
        assertEquals(0, notices(bob, "New message from carol"));
        assertEquals(bobLines - 1, lines(bob).size());
        assertTrue(ChatRoomManager.getItemText(bob).contains("Still there?"));
    }

    @Test
    public void e_aMessageWithMarkupCharactersReachesBobIntact() throws Exception {
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.typeAndSend("1 < 2 & 3 > 0");
        // The body goes out escaped and is shown as typed.
        peer.waitFor("<body>1 &lt; 2 &amp; 3 &gt; 0</body>", 1);
        assertTrue(ChatRoomManager.getItemText(bob).contains("1 < 2 & 3 > 0"));
    }

    @Test
    public void f_aDelayedMessageShowsTheTimeOfItsStamp() throws Exception {
        // sent three hours and seven minutes ago, as the server stamps a message kept for an offline account
        long sent = System.currentTimeMillis() - (3 * 60 + 7) * 60000L;
        // The stamp is written in UTC, so the local time shown must come from converting it back.
        // formatTime gets the same instant.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        peer.send("<message type='chat' to='alice@chatapp.example'><body>Sent before</body>"
                + "<x xmlns='jabber:x:delay' stamp='" + utc.format(new java.util.Date(sent)) + "'/></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItemText(bob).contains("Sent before"));
        Vector lines = lines(bob);
        // The header is the second-to-last line, because the body is the last one. It is also
        // passed as the assertion's message so a failure shows it.
        String header = ((LogLine) lines.elementAt(lines.size() - 2)).text;
        assertTrue(header, header.contains(AppCanvas.formatTime(sent)));
    }

    @Test
    public void g_anInboxMessageReadFromItsRowClearsItsNoticeAndOpensItsChat() throws Exception {
        // a message of type normal goes into the inbox; its row shows the message and clears the inbox's notice, and Reply > Chat opens bob's chat
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        peer.send("<message to='alice@chatapp.example'><body>Call me</body></message>");
        RunningProgram.waitFor(() -> AppState.getCount(1) == 1);
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(1, null, true));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        int fire = AppCanvas.getInstance().getKeyCode(Canvas.FIRE);
        RunningProgram.press(fire);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSelectScreen);
        // Opening the message clears the inbox's notice count.
        assertEquals(0, AppCanvas.notificationCounts[0]);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.press(fire);
        RunningProgram.press(fire);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        assertEquals(bob, ChatRoomManager.getCurrentItem());
    }

    @Test
    public void h_aChatClosedFromTheListLeavesAndGoToChatsReturnsToTheOneInFront() throws Exception {
        // back to the contact list, where carol's chat row is tapped on its close icon
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen);
        // Carol's chat was opened after bob's, so it is the second item.
        Object carol = ChatRoomManager.getItems().elementAt(1);
        tapCloseIcon(carol);
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().size() == 1);
        // the main menu's first row, Go to chats: bob's chat in front again
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // The second left key has to reach the menu, so the menu is awaited before it is pressed.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen().popupOpen);
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager);
        assertEquals(bob, ChatRoomManager.getCurrentItem());
    }

    @Test
    public void i_aMessageToAllOfTheContactsReachesEachChosenOne() throws Exception {
        // the group list's Contact all > Message to all: the contacts to choose, then the text
        RunningProgram.onDisplay(() -> {
            // These fields are set before executeAction, all in one display-thread call, so the
            // action reads them as set.
            ErrorLogger.pendingAction = 2;
            AppCanvas.getStatusScreen().mode = 1;
            AppCanvas.getStatusScreen().setPayload(AppState.getDefaultGroup());
            AppCanvas.getStatusScreen().executeAction();
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountWizard);
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        RunningProgram.typeAndSend("To all of you");
        peer.waitFor("<body>To all of you</body>", 1);
        assertTrue(peer.text().contains("<message type=\"chat\" to=\"bob@chatapp.example/raw\""));
    }

    @Test
    public void j_aMessageToAJidWithNoAccountComesBackAsAnError() throws Exception {
        // the server bounces it (type error, code 503, with its body): the body is shown in a dialog
        AppCanvas.sendMessage("zed@chatapp.example", "Anyone there");
        // The bounce's body must be the dialog's first line.
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppCanvas.getInstance().getPopup().actionId == 4
                && "Anyone there".equals(AppCanvas.getInstance().getPopup().lines[0]));
    }

    @Test
    public void k_aSentMessagesBackAndDeleteReturnToTheSentList() throws Exception {
        // the contact menu's Send message to bob: it goes out and into the sent messages
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getStatusScreen().setPayload(bob);
            ErrorLogger.pendingAction = 2;
            AppCanvas.getStatusScreen().executeAction();
        });
        RunningProgram.typeAndSend("Kept in sent");
        peer.waitFor("<body>Kept in sent</body>", 1);
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().navigateTo(2, null, true);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        BaseScreen sent = AppCanvas.getCurrentScreen();
        int fire = AppCanvas.getInstance().getKeyCode(Canvas.FIRE);
        // the message, then Back: the same list, and its own Back leaves the messages
        RunningProgram.press(fire);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSelectScreen);
        // its title names the contact it went to, and no sender
        assertEquals("Bob", AppCanvas.getCurrentScreen().title);
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        assertEquals(sent, AppCanvas.getCurrentScreen());
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        assertFalse(AppCanvas.getCurrentScreen() instanceof AccountListScreen || AppCanvas.getCurrentScreen() instanceof AccountSelectScreen);
        // the message again, its menu's Delete and Yes: the sent list, without it
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(2, null, true));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        BaseScreen list = AppCanvas.getCurrentScreen();
        // Counted before the delete, so the list must end one entry shorter.
        int count = AppState.getList(2, false).size();
        RunningProgram.press(fire);
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSelectScreen);
        RunningProgram.onDisplay(() -> AppCanvas.getCurrentScreen().onMenuItemChosen(new MenuPanel(3, "", false, false)));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        assertEquals(list, AppCanvas.getCurrentScreen());
        assertEquals(count - 1, AppState.getList(2, false).size());
    }

    @Test
    public void l_aForwardedMessageReachesTheCheckedContact() throws Exception {
        // carol's message in the inbox, forwarded to bob
        Peer carol = new Peer("carol", "carol123");
        int inbox = AppState.getCount(1);
        carol.send("<message to='alice@chatapp.example'><body>Pass it on</body></message>");
        RunningProgram.waitFor(() -> AppState.getCount(1) == inbox + 1);
        HistoryEntry message = null;
        // The loop keeps the last entry with that title, or null when none has it. chosen is a
        // final copy so the lambda can capture it.
        for (Object entry : AppState.getList(1, false)) {
            message = "Pass it on".equals(((HistoryEntry) entry).title) ? (HistoryEntry) entry : message;
        }
        HistoryEntry chosen = message;
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().navigateTo(1, chosen, true));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSelectScreen);
        RunningProgram.onDisplay(() -> AppCanvas.getCurrentScreen().onMenuItemChosen(new MenuPanel(2, "", false, false)));
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        peer.waitFor("<body>Pass it on</body>", 1);
        carol.close();
    }

    @Test
    public void m_aLinkKeptFromTheChatMenuOpensFromTheSettingsAccountMenu() throws Exception {
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().openChat(bob);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager && ChatRoomManager.getCurrentItem() == bob);
        // a link of the chat in front selected, and the confirm of its menu item 9 (dialog 92)
        HitBox link = new HitBox(0, 37, (byte) 0);
        link.text = "http://www.chatapp.example/page2.html";
        RunningProgram.onDisplay(() -> {
            ChatRoomManager.listManager.getCurrentLines().addElement(link);
            ChatRoomManager.setSelectedIndex(ChatRoomManager.listManager.getCurrentLines().size() - 1);
            ((ChatRoomManager) AppCanvas.getCurrentScreen()).onDialogConfirmed(92);
        });
        // the settings' My account, its third item: the browser on that address
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().openScreen((short) 7));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountSetupForm && AccountSetupForm.getState() == 7);
        RunningProgram.onDisplay(() -> ((AccountSetupForm) AppCanvas.getCurrentScreen()).onMenuItemChosen(new MenuPanel(3, "", false, false)));
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof BrowserScreen
                && "http://www.chatapp.example/page2.html".equals(((BrowserScreen) AppCanvas.getCurrentScreen()).currentPage));
    }

    @Test
    public void n_anErrorMessageWithNoCodeShowsItsText() throws Exception {
        RunningProgram.onDisplay(() -> AppCanvas.getInstance().closeDialog());
        peer.send("<message to='alice@chatapp.example' type='error'><body>Not delivered</body>"
                + "<error type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
        RunningProgram.waitFor(() -> AppCanvas.getInstance().getPopup() != null && AppCanvas.getInstance().getPopup().actionId == 4
                && "Not delivered".equals(AppCanvas.getInstance().getPopup().lines[0]));
    }

    @Test
    public void o_aContactRequestDeletedFromTheWholeListLeavesTheOtherRequest() throws Exception {
        // a message of carol's in the inbox, her contact request, and a request alice sent (kept as the add-contact wizard keeps it)
        Peer carol = new Peer("carol", "carol123");
        int inbox = AppState.getCount(1);
        carol.send("<message to='alice@chatapp.example'><body>Hello from carol</body></message>");
        carol.send("<presence to='alice@chatapp.example' type='subscribe'/>");
        RunningProgram.waitFor(() -> AppState.getCount(1) == inbox + 1 && AppData.getSentRequests() != null
                && AppData.getSentRequests().contains("carol@chatapp.example"));
        AppData.addSentRequest("dave@chatapp.example");
        // the whole list (inbox rows first) with carol's request selected, its Delete and Yes
        HistoryEntry request = new HistoryEntry(AppData.getSentRequests().indexOf("carol@chatapp.example"), "carol@chatapp.example", null, "", true);
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().navigateTo(8, request, true);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof AccountListScreen);
        BaseScreen list = AppCanvas.getCurrentScreen();
        // The rows are counted before the delete, which must remove just one of them.
        int rows = ((Vector) field(list, "entries")).size();
        RunningProgram.onDisplay(() -> list.onMenuItemChosen(new MenuPanel(1, "", false, false)));
        RunningProgram.press(AppCanvas.leftSoftKeyCode);
        // the list shows one row less
        RunningProgram.waitFor(() -> RunningProgram.read(() -> ((Vector) field(list, "entries")).size()) == rows - 1);
        assertFalse(AppData.getSentRequests().contains("carol@chatapp.example"));
        assertTrue(AppData.getSentRequests().contains("dave@chatapp.example"));
        carol.close();
    }

    /** The chat with bob in front. */
    private static ChatRoomManager chatWithBob() throws Exception {
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().closeDialog();
            AppCanvas.getInstance().openChat(bob);
        });
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ChatRoomManager && ChatRoomManager.getCurrentItem() == bob
                && AppCanvas.getDisplay().getCurrent() == AppCanvas.getInstance());
        return (ChatRoomManager) AppCanvas.getCurrentScreen();
    }

    /** The chat with bob in front, its editor open with a text one short of the box's size. */
    private static TextEntryBox editorAllButFull() throws Exception {
        chatWithBob();
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> AppCanvas.getDisplay().getCurrent() instanceof TextEntryBox);
        TextEntryBox box = (TextEntryBox) AppCanvas.getDisplay().getCurrent();
        // A string of max size minus one 'a's (new char[n] holds n NULs, each replaced). For a box
        // of 500 that is 499 letters, leaving room for one character only.
        RunningProgram.onDisplay(() -> box.setString(new String(new char[box.getMaxSize() - 1]).replace('\0', 'a')));
        return box;
    }

    @Test
    public void p_theEditorsEmoticonListScrollsBackUpToARowAndItsPickIsCutToTheRoomLeft() throws Exception {
        TextEntryBox box = editorAllButFull();
        RunningProgram.onDisplay(() -> box.commandAction((javax.microedition.lcdui.Command) field(box, "infoCommand"), box));
        // The canvas must be current again, meaning the editor has handed over to the list.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof ItemListScreen && AppCanvas.getDisplay().getCurrent() == AppCanvas.getInstance());
        BaseScreen list = AppCanvas.getCurrentScreen();
        // Down to the list's last row, then its third row chosen again: scrolled up into view
        RunningProgram.waitFor(() -> {
            RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.DOWN));
            return list.selectedItem == list.items.length - 1;
        });
        RunningProgram.settle();
        // The heights of rows 0 and 1. Choosing row 2 once the list has scrolled below it must
        // bring its top to the top of the view, so the offset becomes exactly this sum.
        int above = list.items[0].getLayoutHeight() + list.items[1].getLayoutHeight();
        assertTrue(list.scrollOffset > above);
        RunningProgram.onDisplay(() -> list.selectItem(2));
        assertEquals(above, list.scrollOffset);
        // FIRE picks it: what fits of ";)" goes into the box
        RunningProgram.press(AppCanvas.getInstance().getKeyCode(Canvas.FIRE));
        RunningProgram.waitFor(() -> AppCanvas.getDisplay().getCurrent() == box);
        // Only ";" of ";)" fits, so the box is exactly full and its text ends in the last 'a'
        // followed by ';'.
        assertEquals(box.getMaxSize(), box.size());
        assertTrue(box.getString().endsWith("a;"));
        // The editor is cancelled so the full text is not sent to bob.
        RunningProgram.onDisplay(() -> box.commandAction((javax.microedition.lcdui.Command) field(box, "cancelCommand"), box));
    }

    @Test
    public void q_aTapOnTheEmoticonGridsLowerEdgeDoesNotPickTheCellTappedBefore() throws Exception {
        ChatRoomManager chat = chatWithBob();
        RunningProgram.onDisplay(() -> chat.onMenuItemChosen(new MenuPanel(6, "", false, false)));
        assertTrue(ImageGrid.isInitialized());
        ImageGrid grid = (ImageGrid) field(chat, "selector");
        // The cell is a fifth of the grid's width and is used for both axes. For a width of 200
        // the cell is 40, x is left + 100, the first y is top + 60 (the middle of the second row)
        // and the second y is the grid's bottom edge.
        int cell = grid.width / 5;
        // one tap on the second row's third cell, then one on the grid's lower edge in that column
        int x = grid.left + 2 * cell + cell / 2;
        for (int y : new int[] {grid.top + cell + cell / 2, grid.top + grid.height}) {
            RunningProgram.onDisplay(() -> {
                AppCanvas.getInstance().pointerPressed(x, y);
                AppCanvas.getInstance().pointerReleased(x, y);
            });
        }
        // After both taps the grid must still be open, because the edge tap must not be taken as a
        // pick of the cell tapped before it.
        assertTrue(ImageGrid.isInitialized());
        RunningProgram.press(AppCanvas.rightSoftKeyCode);
        assertFalse(ImageGrid.isInitialized());
    }

    @Test
    public void r_aChatClosedBeforeTheOneInFrontLeavesThatOneInFront() throws Exception {
        // carol writes: her chat opens after bob's, and is put in front, then the contact list
        Peer carol = new Peer("carol", "carol123");
        carol.send("<message type='chat' to='alice@chatapp.example'><body>Back again</body></message>");
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().size() == 2);
        Object carolChat = ChatRoomManager.getItems().elementAt(1);
        RunningProgram.onDisplay(() -> {
            AppCanvas.getInstance().openChat(carolChat);
            AppCanvas.getInstance().showMainScreen();
        });
        // Both conditions are awaited together, because opening carol's chat and returning to the
        // list happen in one display call.
        RunningProgram.waitFor(() -> AppCanvas.getCurrentScreen() instanceof RosterScreen && ChatRoomManager.getCurrentItem() == carolChat);
        // bob's chat row tapped on its close icon
        tapCloseIcon(bob);
        RunningProgram.waitFor(() -> ChatRoomManager.getItems().size() == 1);
        // carol's chat stays in front, and its lines are the ones shown
        assertEquals(carolChat, ChatRoomManager.getCurrentItem());
        // With bob's chat gone, carol's is the only one, and the log's selection must sit on its
        // index, 0.
        assertEquals(0, field(ChatRoomManager.getListManager(), "selectedIndex"));
        carol.close();
    }
}
