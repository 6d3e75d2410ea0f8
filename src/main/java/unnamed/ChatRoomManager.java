/*
 * Runs the chat screen for open conversations with contacts, contact groups and rooms, all held in
 * one static ChatLog whose selected chat drives the menus, the soft keys and where messages go. A
 * mode field switches the content between that log and a ChoiceGroup of room names (nickname or
 * confirm mode), and repaint rebuilds the view when the mode changes. Numbered menu commands
 * arrive in onMenuItemChosen; those that query a room register this screen as the connection
 * listener and show a waiting message, so the answer comes back through onIq, which fills names
 * and changes mode. Key and pointer input either moves a line selection in the log or goes to the
 * emoticon Selector while it is open, and static helpers let other code append notices and own
 * messages to a chat's lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;


/**
 * One shared instance comes from getInstance; most state is static, so the log, the line selection
 * and the marks outlive any mode change and are shared with the static helpers below.
 */
public final class ChatRoomManager extends BaseScreen
        implements ActionListener, PresenceListener, Listener, DialogListener, CommandTarget, ItemSelectionListener {

    /**
     * Texts from AppData.getEmoticonCodes(false); command 19 reads them at mi.index - 1 and
     * command 21 at mi.index + 12.
     */
    private static String[] groupNames;
    private static int nameCounter;
    /**
     * Built anew each time onLoad runs in list mode; while Selector.isInitialized() holds, keys,
     * taps and painting go to it instead of the log.
     */
    private static Selector selector;
    /**
     * The one log of open chats; created by getInstance or by onLoad, so static helpers called
     * before either find it null.
     */
    public static ChatLog listManager;
    /**
     * Lowercased addresses (name@domain) of the nicknames marked in nickname mode; onLeftAction
     * compares them with AppController.currentNames to decide whether a save is needed.
     */
    public static Vector selectedNames;
    /**
     * Value -1 meaning no line is selected; onKey keeps selectedIndex between this value and the
     * current line count, where the count itself stands for past the last line.
     */
    public static int noSelection = -1;
    /**
     * Set by the first UP press; until then an UP press starts from past the last line.
     */
    public static boolean indexInitialized;
    public static int selectedIndex;
    /**
     * True while the line selection is stepping through the log; setSelectedIndex sets it whenever
     * the index given is a real one.
     */
    public static boolean moving;

    private static final int MODE_LIST = 1;
    private static final int MODE_NICKNAMES = 2;
    private static final int MODE_CONFIRM = 3;

    private int mode;
    private String[] names;
    /**
     * Names from the last affiliation response; the next members response appends the marker to
     * each of these it finds.
     */
    private String[] originalNames;
    /**
     * Bare room name set by commands 5 and 14 to 17; later turned into room and member addresses
     * and passed to the save and moderation calls.
     */
    private String contactId;
    /**
     * Last menu command chosen; it picks the right soft key label in the list modes and which
     * moderation call commitPending makes.
     */
    private int lastCommand;
    /**
     * ChoiceGroup of names, built each time nickname or confirm mode is loaded.
     */
    private ChoiceGroup listView;
    private CaretWatcher inputHandler;
    private boolean hasSoftKeys;
    private static ChatRoomManager instance;

    /**
     * Set when the next line in the moving direction is visible but not fully shown, so the next
     * press waits for the scroll instead of moving the selection.
     */
    public boolean wrapped;
    /**
     * Direction of the last UP or DOWN press; a change of direction rebuilds selectedIndex from
     * previousIndex.
     */
    public int lastKey;
    public boolean nextAvailable;
    public boolean lastAvailable;
    public boolean prevAvailable;
    /**
     * Selection before the last step, kept so a direction change can restart from it.
     */
    public int previousIndex;

    /**
     * Cancel and dismiss both just return to the previous screen, whatever the dialog code.
     */
    public final void onDialogCancelled(int code) {
        display.goBack();
    }

    public final void onDialogDismissed(int code) {
        display.goBack();
    }

    /**
     * Only dialog 92 has its own confirm action; every other code, such as waiting message 1 or
     * notice 40, just goes back.
     */
    public final void onDialogConfirmed(int code) {
        switch (code) {
            case 92:
                // Dialog 92 is the one opened by menu command 9. Its confirm keeps the address of
                // the link at selectedIndex as the one to open (the settings' account menu opens it
                // in the browser). It relies on the selection still being in range, which command 9
                // checked before opening.
                AppState.pendingUrl = AppCanvas.extractText(((HitBox) listManager.getCurrentLines().elementAt(selectedIndex)).toString());
                display.returnToScreen(false);
                return;
            default:
                display.goBack();
                return;
        }
    }

    /**
     * A new instance starts in list mode with nothing selected and registers itself with AppState
     * as listener; the log is built by getInstance after this returns, because it needs the
     * instance's contentHeight.
     */
    public ChatRoomManager() {
        wrapped = false;
        lastKey = Canvas.DOWN;
        nextAvailable = true;
        lastAvailable = true;
        prevAvailable = true;
        previousIndex = 0;
        names = null;
        originalNames = null;
        listView = null;
        mode = MODE_LIST;
        AppState.setListener(this);
        groupNames = AppData.getEmoticonCodes(false);
        selectedNames = new Vector();
        if (inputHandler == null) {
            inputHandler = new CaretWatcher(false);
        }
        selectedIndex = noSelection;
    }

    /** The one chat screen; built on first use with its static list, which keeps the chats a message opens before the screen shows. */
    public static ChatRoomManager getInstance() {
        if (instance == null) {
            instance = new ChatRoomManager();
            listManager = new ChatLog(screenWidth, instance.contentHeight, instance);
        }
        return instance;
    }

    /** Soft keys show only when the selection can take input (see updateInputState). */
    public final boolean usesSoftKeys() {
        return hasSoftKeys;
    }

    public final void onReload() {
        setCurrentMenuItems();
    }

    /**
     * Called after a language change (InitialScreen), once the home screen is shown again: the
     * menus are built again in the new language (ChatLog relabels the own lines when it paints).
     */
    public final void setActive(boolean active) {
        setCurrentMenuItems();
    }

    /**
     * Mode the content was last built for; repaint compares it with mode so it rebuilds the view
     * only when the two differ.
     */
    private int shownMode = MODE_LIST;

    // A marked nickname (marker 622 appended) without its marker, as its address is made.
    private static String withoutMark(String nick) {
        // Cuts at the first marker, so with marker text M, "BobM" gives "Bob", and a name without
        // the marker comes back unchanged.
        int mark = nick.indexOf(AppData.getString((short) 622));
        return mark >= 0 ? nick.substring(0, mark) : nick;
    }

    /** Redraws; after a mode change the view is built anew: a nickname list, or the chats around the log again. */
    private void repaint() {
        // Going back to list mode reattaches the shared log through restoreList; any other mode
        // calls refresh().
        if (mode != shownMode) {
            shownMode = mode;
            if (mode == MODE_LIST) {
                restoreList();
            } else {
                refresh();
            }
        }
        AppCanvas.requestRepaint();
    }

    /** After a left/right key moved the chat list to another conversation: new link selection, new scroll bar. */
    private void switchConversation(int linkIndex) {
        // setSelectedIndex also sets moving, so -1, equal to noSelection, stops line stepping as
        // well as clearing the selection.
        setSelectedIndex(linkIndex);
        setScrollbarHeight(-1);
    }

    /** A tap can pick an emoticon only inside the open grid. */
    private boolean selectCell(int x, int y) {
        return selector.contains(x, y);
    }

    public final void onAttach() {
        mode = MODE_LIST;
        if (selectedNames != null) {
            selectedNames.removeAllElements();
        }
    }

    /**
     * Vector.indexOf compares with equals, so any item equal to one held by the log counts as
     * contained.
     */
    public static boolean contains(Object item) {
        if (listManager.getItems().indexOf(item) != -1) {
            return true;
        }
        return false;
    }

    private static boolean hasValidSelection() {
        // An index equal to the line count, which DOWN leaves after stepping past the last line,
        // is not a valid selection; command 9 and the copy menu entry depend on this test.
        if (selectedIndex >= 0 && selectedIndex < listManager.getCurrentLines().size()) {
            return true;
        }
        return false;
    }

    /**
     * The three role checks cast the selection to ChatRoom; they are reached only from the room
     * branch of setCurrentMenuItems and from command 18, whose entry only the room menu holds.
     */
    private static boolean isOwner() {
        return ((ChatRoom) listManager.getSelected()).affiliation.equals("owner");
    }

    private static boolean isModerator() {
        if (!((ChatRoom) listManager.getSelected()).role.equals("moderator")) {
            return false;
        }
        return true;
    }

    /**
     * True for affiliation admin or owner, so an owner passes both this test and isOwner.
     */
    private static boolean isAdminOrOwner() {
        String role = ((ChatRoom) listManager.getSelected()).affiliation;
        if (!role.equals("admin") && !role.equals("owner")) {
            return false;
        }
        return true;
    }

    /**
     * With the selector closed, a key is handled only when no popup is open, at least two chats
     * are in the log and the action is LEFT or RIGHT from a key other than 4 or 6; then the
     * selection is cleared and menus and soft keys rebuilt. For example the 4 key reporting LEFT
     * makes the long test true and falls to the false return. With the selector open every key
     * counts as handled here.
     */
    public final boolean handleSelectKey(int keyCode, int action) {
        if (!Selector.isInitialized()) {
            if (popupOpen || listManager == null || listManager.getItems() == null || listManager.getItems().size() <= 1
                    || (action != Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && (action != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)) {
                if (mode == MODE_LIST && action != Canvas.UP && action != Canvas.DOWN && action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && action == Canvas.RIGHT
                        && keyCode != Canvas.KEY_NUM6) {
                    openSelectionMenu();
                }
                return false;
            }
            switchConversation(-1);
            setCurrentMenuItems();
            updateInputState();
        }
        return true;
    }

    /**
     * Presses and releases in the content area are swallowed only while the emoticon selector is
     * open.
     */
    public final boolean onContentPressed(int keyCode, int action) {
        if (Selector.isInitialized()) {
            return true;
        }
        return false;
    }

    public final boolean onContentReleased(int keyCode, int action) {
        if (!Selector.isInitialized()) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the command number held in mi.top; commands that query a room set this screen
     * as connection listener, so their answers come back through onIq. lastCommand keeps the
     * number for the soft key labels and for commitPending.
     */
    public final void onMenuItemChosen(MenuPanel mi) {
        int command = mi.top;
        lastCommand = command;
        switch (command) {
            case 1:
            case 6:
                // Commands 1 and 6 first prime the caret watcher for a contact outside a room.
                // Command 1 then routes the next input to this screen, and command 6 opens the
                // selector.
                if (listManager.getSelected() instanceof Contact2) {
                    Contact2 selectedContact = (Contact2) listManager.getSelected();
                    if (!selectedContact.isRoomOccupant()) {
                        if (inputHandler != null) {
                            inputHandler.setListener(selectedContact);
                            inputHandler.setTextBox((TextBox) null);
                            inputHandler.markPending(true);
                            inputHandler.start();
                        }
                        AppController.sendChatState(selectedContact, null, 12, false);
                    }
                }
                // ImageGrid.initialize uses the selector that onLoad built in list mode, with this
                // screen as the listener for the picked emoticon.
                if (command == 1) {
                    display.setCommandTarget(2, (Listener) this);
                    return;
                }
                ImageGrid.initialize(selector, AppState.getEmoticonImages(), this);
                return;
            case 2:
                removeSelected(false);
                return;
            case 3: {
                // Sends chat state 14 to each open contact chat, skipping rooms and groups, before
                // leaving for the main screen.
                Vector roomContacts = listManager.getItems();
                int count = roomContacts.size();
                for (int i = 0; i < count; i++) {
                    if (roomContacts.elementAt(i) instanceof Contact2) {
                        AppController.sendChatState((Contact2) roomContacts.elementAt(i), null, 14, false);
                    }
                }
                display.showMainScreen();
                return;
            }
            // For a group, offers dialog 11 with roster entries filtered by features, keeping only
            // those on the one network name compared here that are not already members and whose
            // jid is not the group's tag; an empty result, or a selection that is not a group,
            // does nothing.
            case 4: {
                Object o = listManager.getSelected();
                if (o instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup) o;
                    Vector members = group.getItems();
                    Vector candidates = AppCanvas.filterByFeatures(AppState.getRosterKeys(false), true, null, true);
                    int len = candidates.size();
                    if (len > 0) {
                        // Walking backward keeps the indexes still to visit valid while elements
                        // are removed.
                        for (int i = len - 1; i >= 0; i--) {
                            RosterItem buddy = (RosterItem) candidates.elementAt(i);
                            if (!buddy.network.equals("nimbuzz") || members != null && members.indexOf(buddy) != -1
                                    || buddy.jid.equals(group.tag)) {
                                candidates.removeElement(buddy);
                            }
                        }
                        len = candidates.size();
                        if (len > 0) {
                            RosterItem[] buddies = new RosterItem[len];
                            candidates.copyInto(buddies);
                            display.showBuddyDialog(11, null, buddies);
                            return;
                        }
                    }
                }
                break;
            }
            case 5: {
                Object selectedItem = listManager.getSelected();
                if (!(selectedItem instanceof ContactGroup)) {
                    // For a room a waiting message is shown and two queries go out; the
                    // half-second sleep spaces the members and occupants requests and blocks the
                    // calling thread meanwhile, and onIq calls goBack once the members answer
                    // arrives.
                    if (selectedItem instanceof ChatRoom) {
                        contactId = ((ChatRoom) selectedItem).jid;
                        display.showMessage(1, null, AppState.getString((short) 147), this);
                        AppState.getConnection().setListener(this);
                        AppController.requestMembers(contactId);
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                        AppController.requestOccupants(contactId);
                    }
                    break;
                }
                // For a group, the member dialog (code 10) gets the sorted members, or null when
                // the group has none.
                Vector activeContacts = ((ContactGroup) selectedItem).getSortedItems();
                RosterItem[] selectedBuddies = null;
                if (activeContacts != null && activeContacts.size() > 0) {
                    selectedBuddies = new RosterItem[activeContacts.size()];
                    activeContacts.copyInto(selectedBuddies);
                }
                display.showBuddyDialog(10, null, selectedBuddies);
                return;
            }
            // Passes the selected contact's roster entry to the display and keeps this screen as
            // the return screen; selections that are not contacts do nothing.
            case 7: {
                Object o = listManager.getSelected();
                if (o instanceof Contact2) {
                    Contact2 contact = (Contact2) o;
                    if (contact != null) {
                        display.setSelectedContacts(new RosterItem[]{contact.getBuddy()});
                        display.setReturnScreen(this);
                        AppCanvas.requestRepaint();
                        return;
                    }
                }
                break;
            }
            case 8: {
                Object o = listManager.getSelected();
                if (o instanceof Contact2) {
                    Contact2 contact = (Contact2) o;
                    if (contact != null) {
                        display.setReturnScreen(this);
                        display.showList(32, null, false, new RosterItem[]{contact.getBuddy()}, null, 0L);
                        return;
                    }
                }
                break;
            }
            case 9:
                if (getCurrentIndex() >= 0 && getCurrentIndex() < listManager.getCurrentLines().size()) {
                    display.showMessage(92, null, AppState.getString((short) 774), this);
                    return;
                }
                break;
            // Commands from the nickname popup: the selected name, without its marker, becomes an
            // address, so "Bob" plus marker gives "bob@d" when AppData.getDomain() is d. When a
            // roster entry matches, its session is reused, or created and stored on the entry so
            // later lookups share it; with no roster match contact stays null and isContact false.
            case 10:
            case 12:
            case 13: {
                // A local index here shadows the static selectedIndex, which is left unchanged.
                int selectedIndex = listView.getSelectedIndex();
                if (selectedIndex != -1) {
                    String username = withoutMark(names[selectedIndex]).toLowerCase() + "@" + AppData.getDomain();
                    RosterItem buddy = null;
                    boolean isContact = false;
                    Contact2 contact = null;
                    RosterItem[] buddies = AppState.getBuddies();
                    for (int i = 0; i < buddies.length; i++) {
                        if (buddies[i].matchesJid(username)) {
                            isContact = true;
                            buddy = buddies[i];
                            break;
                        }
                    }
                    if (buddy != null) {
                        contact = buddy.session;
                    }
                    if (buddy != null && contact == null) {
                        contact = new Contact2(buddy);
                        buddy.session = contact;
                    }
                    performAction(command, isContact, contact, username);
                    return;
                }
                break;
            }
            case 11: {
                int selectedIndex = listView.getSelectedIndex();
                if (selectedIndex != -1) {
                    performAction(command, false, null,
                            contactId + "@conference." + AppData.getDomain() + "/" + withoutMark(names[selectedIndex]).toLowerCase());
                    return;
                }
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
                // The moderation lists 14 to 17 share one path: the room comes from the selection,
                // a waiting message shows, and the answer reaches onIq, which hands the names to
                // showMemberList.
                contactId = ((ChatRoom) listManager.getSelected()).jid;
                display.showMessage(1, null, AppState.getString((short) 148), this);
                AppState.getConnection().setListener(this);
                switch (command) {
                    case 14:
                        AppController.requestParticipants(contactId);
                        return;
                    case 15:
                        AppController.requestBanned(contactId);
                        return;
                    case 16:
                        AppController.requestAdmins(contactId);
                        return;
                    case 17:
                        AppController.requestOwners(contactId);
                        return;
                    default:
                        return;
                }
            case 18: {
                // An owner gets a fourth entry for the owner list. Entries are enabled by role:
                // the participant list needs moderator, the banned and admin lists need admin or
                // owner; for an owner who is no moderator, entry 14 is disabled and 15 to 17
                // enabled.
                int count = 3;
                if (isOwner()) {
                    count = 3 + 1;
                }
                MenuItem[] menuItems = new MenuItem[count];
                menuItems[0] = new MenuItem(14, AppData.getString((short) 134), null, isModerator(), false);
                menuItems[1] = new MenuItem(15, AppData.getString((short) 117), null, isAdminOrOwner(), false);
                menuItems[2] = new MenuItem(16, AppData.getString((short) 158), null, isAdminOrOwner(), false);
                if (isOwner()) {
                    menuItems[3] = new MenuItem(17, AppData.getString((short) 130), null, true, false);
                }
                openMenu(menuItems, mi);
                return;
            }
            case 19: {
                // Entry 1 of its menu maps to groupNames[0].
                int offset = mi.index - 1;
                onTextPicked(groupNames[offset]);
                return;
            }
            case 20: {
                // Command 20 is offered only in the contact menu, so the cast holds; the address
                // is the lowercased nickname at the domain, and performAction either sends request
                // 5 or reports the contact as already known.
                Contact2 item = (Contact2) listManager.getSelected();
                String jid = item.getNickname().toLowerCase() + "@" + AppData.getDomain();
                RosterItem[] buddies = AppState.getBuddies();
                boolean known = false;
                for (int i = 0; i < buddies.length; i++) {
                    if (buddies[i].matchesJid(jid)) {
                        known = true;
                        break;
                    }
                }
                performAction(command, known, item, jid);
                return;
            }
            case 21: {
                // The command 22 menu lists entries 12 to 24 in slots 0 to 12, so slot k maps to
                // groupNames[k + 12], e.g. slot 0 to groupNames[12].
                int offset = mi.index + 12;
                onTextPicked(groupNames[offset]);
                return;
            }
            case 22: {
                int i = 12;
                int slot = 0;
                // Thirteen slots for entries 12 to 24; an entry AppData returns as null leaves its
                // slot null.
                MenuItem[] menuItems = new MenuItem[13];
                while (i < 25) {
                    String[] entry = AppData.getEntry(i);
                    if (entry != null) {
                        menuItems[slot] = new MenuItem(21, entry[0], ImageLoader.loadImage(entry[1]), true, false);
                    }
                    i++;
                    slot++;
                }
                AppData.getString((short) 516);
                openSubDialog(menuItems, mi, AppState.getString((short) 516));
                return;
            }
            case 23: {
                Contact2 selectedContact = (Contact2) listManager.getSelected();
                int domainIndex = selectedContact.getJid().indexOf(AppData.getDomain());
                int slashIndex = selectedContact.getJid().indexOf("/", domainIndex) + 1;
                String contactJid = selectedContact.getJid().substring(slashIndex) + "@" + AppData.getDomain();
                display.setReturnScreen(this);
                display.showContactInfo(contactJid, 4);
                return;
            }
            default:
                break;
        }
    }

    public final void onLeftAction() {
        switch (mode) {
            case MODE_NICKNAMES:
            case MODE_CONFIRM: {
                // compare the marked nicknames with the list currently stored
                Vector markedNames = selectedNames;
                boolean changed = false;
                Vector storedNames = AppController.currentNames;
                // The two lists count as unchanged only when their sizes match and each element of
                // one is in the other: [a, b] against [b, a] is unchanged, [a] against [a, b] is
                // changed, and null or empty on both sides is unchanged. A change shows a waiting
                // message and saves, and the mode stays until the save acknowledgement in onIq
                // returns to list mode; without a change list mode comes back at once.
                if (markedNames != null && storedNames != null) {
                    if (markedNames.size() == storedNames.size()) {
                        for (int i = 0; i < markedNames.size(); i++) {
                            if (!storedNames.contains(markedNames.elementAt(i))) {
                                changed = true;
                                break;
                            }
                        }
                        if (!changed) {
                            for (int i = 0; i < storedNames.size(); i++) {
                                if (!markedNames.contains(storedNames.elementAt(i).toString())) {
                                    changed = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        changed = true;
                    }
                } else if ((markedNames != null && !markedNames.isEmpty()) || (storedNames != null && !storedNames.isEmpty())) {
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    display.showMessage(1, null, AppState.getString((short) 623), this);
                    AppController.saveMembers(contactId);
                } else {
                    mode = MODE_LIST;
                }
                updateInputState();
                repaint();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Builds the root menu and soft key labels for the mode and the kind of the selection. In list
     * mode nothing selected, or a contact with presence 5 that is not subscribed, gets the retry
     * menu.
     */
    public final void setCurrentMenuItems() {
        switch (mode) {
            case MODE_LIST: {
                Object selectedItem = listManager.getSelected();
                if (selectedItem == null) {
                    showRetryMenu();
                    break;
                }
                if (selectedItem instanceof Contact2) {
                    Contact2 contact = (Contact2) selectedItem;
                    if (contact.getPresence() == 5 && !contact.isSubscribed()) {
                        showRetryMenu();
                        return;
                    }
                    boolean showReachable = false;
                    boolean showSeparator = false;
                    int off = 0;
                    boolean showAdd = false;
                    boolean isOccupant = contact.isRoomOccupant();
                    short arraySize = 1;
                    if (contact.canBeAdded()) {
                        arraySize = 2;
                        showAdd = true;
                    }
                    boolean online = contact.isOnline();
                    if (online) {
                        arraySize += 2;
                    }
                    boolean reachable = contact.getBuddy().isReachable();
                    boolean listener = display.chatPictureEnabled;
                    if (listener && reachable && !isOccupant) {
                        arraySize++;
                    }
                    if (reachable && !isOccupant) {
                        showReachable = true;
                        arraySize++;
                    }
                    if (arraySize > 2) {
                        showSeparator = true;
                        arraySize++;
                    }
                    if (isOccupant) {
                        arraySize++;
                    }
                    // The size counts each optional entry. The base of 1 covers the copy item (9),
                    // add covers +1, online covers +2, compose and reachable each cover +1, then
                    // the separator and occupant item. The final +1 is for the remove item. For
                    // example, online, reachable, not an occupant and with input active gives 1+2+1+1
                    // = 5, the separator makes 6, and the array holds 7 items.
                    MenuItem[] menuItems = new MenuItem[(short) (arraySize + 1)];
                    // Entries fill in a fixed order: 6 and 1 when online, 20, 7, 8, 23, 9,
                    // separator, 2; pos is the next free slot, so each optional entry counted
                    // above takes exactly one place. An offline, non-addable room occupant gets a
                    // three-slot array of 23, 9 and 2 with no separator, because the size was
                    // still 2 when the separator was checked.
                    if (online) {
                        menuItems[0] = new MenuItem(6, AppData.getString((short) 52), null, online, false);
                        menuItems[1] = new MenuItem(1, AppData.getString((short) 53), null, online, false);
                        off = 2;
                    }
                    short pos;
                    if (showAdd) {
                        menuItems[off] = new MenuItem(20, AppData.getString((short) 3), null, true, false);
                        pos = (short) (off + 1);
                    } else {
                        pos = (short) off;
                    }
                    if (showReachable) {
                        menuItems[pos] = new MenuItem(7, AppData.getString((short) 532), null, reachable, false);
                        pos++;
                    }
                    if (listener && reachable && !isOccupant) {
                        menuItems[pos] = new MenuItem(8, AppData.getString((short) 359), null, true, false);
                        pos++;
                    }
                    if (isOccupant) {
                        menuItems[pos] = new MenuItem(23, AppData.getString((short) 371), null, true, false);
                        pos++;
                    }
                    menuItems[pos] = new MenuItem(9, AppData.getString((short) 773), null, hasValidSelection(), false);
                    pos++;
                    if (showSeparator) {
                        menuItems[pos] = new MenuItem(false);
                        pos++;
                    }
                    menuItems[pos] = new MenuItem(2, AppData.getString((short) 12));
                    setRootMenuItems(menuItems);
                    setRightLabel(AppData.getString((short) 6));
                    return;
                }
                if (selectedItem instanceof ContactGroup) {
                    // A group without members still gets all seven entries, with its sending and
                    // member entries disabled.
                    boolean c = ((ContactGroup) listManager.getSelected()).hasItems();
                    setRootMenuItems(new MenuPanel[]{new MenuPanel(6, AppState.getString((short) 52), null, c, false),
                            new MenuItem(1, AppData.getString((short) 53), null, c, false),
                            new MenuItem(4, AppData.getString((short) 33)),
                            new MenuItem(5, AppData.getString((short) 56), null, c, false),
                            new MenuItem(9, AppData.getString((short) 773), null, hasValidSelection(), false),
                            new MenuItem(false), new MenuItem(2, AppData.getString((short) 35))});
                    setRightLabel(AppData.getString((short) 6));
                    return;
                }
                if (selectedItem instanceof ChatRoom) {
                    // Four fixed entries plus the closing separator and leave entry make six
                    // slots; moderators, admins and owners add a separator and the command 18
                    // submenu at slots 4 and 5. arraySize counts the filled slots, so the closing
                    // pair lands at 4 and 5 for a plain member and at 6 and 7 in the eight-slot
                    // array otherwise.
                    int itemCount = 5;
                    if (isModerator() || isAdminOrOwner()) {
                        itemCount = 5 + 2;
                    }
                    int arraySize = 0;
                    arraySize++;
                    arraySize++;
                    arraySize++;
                    arraySize++;

                    MenuItem[] menuItems = new MenuItem[itemCount + 1];
                    menuItems[0] = new MenuItem(6, AppData.getString((short) 52), null, true, false);
                    menuItems[1] = new MenuItem(1, AppData.getString((short) 53));
                    menuItems[2] = new MenuItem(5, AppData.getString((short) 55));
                    menuItems[3] = new MenuItem(9, AppData.getString((short) 773), null, hasValidSelection(), false);

                    if (isModerator() || isAdminOrOwner()) {
                        menuItems[4] = new MenuItem(false);
                        arraySize++;
                        arraySize++;
                        menuItems[5] = new MenuItem(18, AppData.getString((short) 37), null, true, true);
                    }
                    menuItems[arraySize] = new MenuItem(false);
                    menuItems[arraySize + 1] = new MenuItem(2, AppData.getString((short) 34));
                    setRootMenuItems(menuItems);
                    setRightLabel(AppData.getString((short) 6));
                    return;
                }
                break;
            }
            // In these modes the left key saves the marks and the right key runs the moderation
            // action; its label follows lastCommand, and commands outside 14 to 17 leave no right
            // label.
            case MODE_NICKNAMES:
            case MODE_CONFIRM:
                switch (lastCommand) {
                    case 14:
                        setRightLabel(AppData.getString((short) 339));
                        break;
                    case 15:
                        setRightLabel(AppData.getString((short) 314));
                        break;
                    case 16:
                        setRightLabel(AppData.getString((short) 368));
                        break;
                    case 17:
                        setRightLabel(AppData.getString((short) 338));
                        break;
                    default:
                        setRightLabel((String) null);
                        break;
                }
                setLeftLabel(AppData.getString((short) 6));
                return;
            default:
                break;
        }
    }

    /**
     * Middle key: list mode opens the compose input, nickname mode a popup for the selected name
     * unless it is the user's own, and confirm mode runs the moderation action at once.
     */
    public final void onMidAction() {
        switch (mode) {
            case MODE_LIST:
                openSelectionMenu();
                return;
            case MODE_NICKNAMES: {
                int selectedIndex = listView.getSelectedIndex();
                if (selectedIndex != -1 && !names[selectedIndex].equals(AppState.getAccount().username)) {
                    // The popup offers commands 10, 11, 12 and 13; the label of 13 depends on
                    // whether the name's unmarked address is already in selectedNames.
                    MenuItem[] menuItems = new MenuItem[4];
                    menuItems[0] = new MenuItem(10, AppData.getString((short) 3), null, true, false);
                    menuItems[1] = new MenuItem(11, AppData.getString((short) 168), null, true, false);
                    menuItems[2] = new MenuItem(12, AppData.getString((short) 371), null, true, false);
                    if (!names[selectedIndex].equals(AppState.getAccount().username)) {
                        String sub = names[selectedIndex];
                        if (sub.indexOf(AppData.getString((short) 622)) >= 0) {
                            sub = sub.substring(0, sub.indexOf(AppData.getString((short) 622),
                                    sub.indexOf(sub.length() - AppData.getString((short) 622).length() - 1)));
                        }
                        String unmarkedJid = sub.toLowerCase() + "@" + AppData.getDomain();
                        if (!selectedNames.contains(unmarkedJid)) {
                            menuItems[3] = new MenuItem(13, AppData.getString((short) 624), null, true, false);
                        } else {
                            menuItems[3] = new MenuItem(13, AppData.getString((short) 625), null, true, false);
                        }
                    }
                    pushDialog(MenuPanel.createMenu(menuItems, this, this, names[selectedIndex]));
                    return;
                }
                break;
            }
            case MODE_CONFIRM:
                commitPending();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the nickname and contact actions once the address and the roster lookup are known.
     */
    private void performAction(int cmd, boolean found, Contact2 contact, String username) {
        switch (cmd) {
            case 10:
            case 20:
                // Not on the roster: request 5 goes out for the address and the screen returns to
                // list mode. Already there: message 3 names the contact and the mode stays.
                if (!found) {
                    AppCanvas.sendRequest(5, username, null, 0);
                    mode = MODE_LIST;
                    updateInputState();
                    repaint();
                    return;
                }
                display.showMessage(3, null, AppState.getString((short) 183, contact.getUsername()), this);
                return;
            case 11: {
                // The occupant's chat is looked up by address and, when missing, created with
                // presence 2 and stored, then selected in the log; the log's height is
                // recalculated before list mode is shown again.
                Contact2 occupant = AppData.findContact(username);
                if (occupant == null) {
                    occupant = new Contact2(username, null, null, null, 0, null, false);
                    occupant.presence = 2;
                    AppData.addContact(occupant);
                }
                selectItem(occupant);
                mode = MODE_LIST;
                listManager.recalcContentHeight();
                updateInputState();
                repaint();
                break;
            }
            case 12:
                // A name not on the roster gets a contact built only to carry the address into the
                // profile screen.
                if (!found) {
                    contact = new Contact2(username, null, null, null, 0, null);
                }
                display.setReturnScreen(this);
                display.showContactInfo(contact.getJid(), 4);
                return;
            case 13: {
                int selectedIndex = listView.getSelectedIndex();
                // Toggles the mark on the selected name. A marked name loses its marker and its
                // address leaves selectedNames; an unmarked one gets the marker and its address is
                // removed then added, so it is held only once. The list view takes the changed
                // array in both cases.
                if (selectedIndex != -1) {
                    if (names[selectedIndex].indexOf(AppData.getString((short) 622)) >= 0) {
                        String name = names[selectedIndex];
                        String sub = name.substring(0, name.indexOf(AppData.getString((short) 622),
                                name.indexOf(name.length() - AppData.getString((short) 622).length() - 1)));
                        names[selectedIndex] = sub;
                        listView.setItems(names);
                        String unmarkedJid = sub.toLowerCase() + "@" + AppData.getDomain();
                        selectedNames.removeElement(unmarkedJid);
                        return;
                    }
                    names[selectedIndex] = names[selectedIndex] + AppData.getString((short) 622);
                    listView.setItems(names);
                    selectedNames.removeElement(username);
                    selectedNames.addElement(username);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Answers to the room queries arrive as operation 3 and are told apart by kind; operation 4
     * carries an error.
     */
    public final void onIq(IqStanza response, int operation) {
        switch (operation) {
            case 3:
                if (AppController.isMembersResponse(response)) {
                    names = AppController.getMembers(response);
                    if (names != null) {
                        // Names found in originalNames get the marker and move to the end in
                        // originalNames order; originalNames [bob] and names [alice, bob, carol]
                        // give [alice, carol, bob plus marker].
                        if (originalNames != null && originalNames.length != 0) {
                            Vector newNames = new Vector(names.length);
                            for (int i = 0; i < names.length; i++) {
                                newNames.addElement(names[i]);
                            }
                            for (int i = 0; i < originalNames.length; i++) {
                                for (int j = 0; j < newNames.size(); j++) {
                                    if (originalNames[i].equals(newNames.elementAt(j))) {
                                        String newName = new String(newNames.elementAt(j).toString());
                                        newNames.removeElement(newNames.elementAt(j));
                                        newNames.addElement(newName + AppData.getString((short) 622));
                                        break;
                                    }
                                }
                            }
                            names = new String[newNames.size()];
                            newNames.copyInto(names);
                            System.gc();
                        }
                        mode = MODE_NICKNAMES;
                        updateInputState();
                        repaint();
                    }
                    // goBack runs even when the answer held no names, in which case the mode stays
                    // as it was.
                    display.goBack();
                    return;
                }
                if (AppController.isAffiliationResponse(response)) {
                    // The affiliation list is stored here and applied the next time a members
                    // response arrives, so it must come first to take effect. The marks start as
                    // the stored members.
                    originalNames = AppController.getAffiliations(response);
                    selectedNames.removeAllElements();
                    for (int i = 0; i < AppController.currentNames.size(); i++) {
                        selectedNames.addElement(AppController.currentNames.elementAt(i));
                    }
                    return;
                }
                if (AppController.isSaveAck(response)) {
                    AppCanvas.getChatScreen().flush();
                    // The marks are stored now: none is pending, and the next member list brings
                    // the stored list again.
                    AppController.currentNames = null;
                    selectedNames.removeAllElements();
                    mode = MODE_LIST;
                    updateInputState();
                    repaint();
                    return;
                }
                // Each moderation list answer loads names and passes a title to showMemberList,
                // which opens confirm mode or reports an empty list.
                if (AppController.isNicknameResponse(response)) {
                    names = AppController.getNicknames(response);
                    showMemberList(AppData.getString((short) 140));
                    return;
                }
                if (AppController.isOwnerResponse(response)) {
                    names = AppController.getOwners(response);
                    showMemberList(AppData.getString((short) 142));
                    return;
                }
                if (AppController.isAdminResponse(response)) {
                    names = AppController.getAdmins(response);
                    showMemberList(AppData.getString((short) 145));
                    return;
                }
                if (AppController.isBanResponse(response)) {
                    names = AppController.getBanned(response);
                    showMemberList(AppData.getString((short) 146));
                }
                break;
            case 4: {
                String error = AppController.getErrorText(response);
                // Falls back to string 226 when the response has no error text.
                if (error == null) {
                    error = AppData.getString((short) 226);
                }
                display.showError(error, true, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Message id made of the contact's bare address with a counter appended, so bob@d with counter
     * 7 gives "bob@d7"; the counter rises on each call. For groups and rooms the id is null and
     * messages go without one.
     */
    public static String createUniqueName() {
        if (listManager.getSelected() instanceof Contact2) {
            Contact2 contact = (Contact2) listManager.getSelected();
            return Contact2.toBareJid(contact.getJid()) + nameCounter++;
        }
        return null;
    }

    /**
     * Only groups, by exact name, and rooms, by address ignoring case, can match; contacts never
     * do, and the first match in log order wins.
     */
    public static Object findByName(String name) {
        Vector items = listManager.getItems();
        if (items != null) {
            int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Object o = items.elementAt(i);
                    if (o instanceof ContactGroup) {
                        ListItem group = (ContactGroup) o;
                        if (group.name.equals(name)) {
                            return group;
                        }
                    } else if (o instanceof ChatRoom) {
                        ChatRoom room = (ChatRoom) o;
                        if (room.jid.toLowerCase().equals(name.toLowerCase())) {
                            return room;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Object findById(String id) {
        // a room's jid (room@conference.dom, with or without /nick) is found by its local part
        id = Contact2.getNameFromJid(id);
        Vector items = listManager.getItems();
        if (items != null) {
            int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Object o = items.elementAt(i);
                    if (!(o instanceof ContactGroup)) {
                        if (o instanceof ChatRoom) {
                            ChatRoom room = (ChatRoom) o;
                            if (room.jid.toLowerCase().equals(id.toLowerCase())) {
                                return room;
                            }
                        }
                    } else {
                        ContactGroup group = (ContactGroup) o;
                        if (group.jid.toLowerCase().equals(id.toLowerCase())) {
                            return group;
                        }
                    }
                }
            }
        }
        return null;
    }

    // action: game action (1 = up, 6 = down); keyCode 50 and 56 are the '2' and '8' keys
    public final void onKey(int keyCode, int action) {
        if (menuStack != null && inputHandler != null) {
            inputHandler.markCaretMoved(true);
        }
        if (!Selector.isInitialized()) {
            // On a change of direction, unless a step is still in progress, the selection restarts
            // from previousIndex: UP sets it to previousIndex + 1, or to the line count when
            // previousIndex already equals it or on the first UP ever; DOWN sets it to
            // previousIndex - 1, or noSelection when previousIndex is noSelection.
            if (lastKey != action) {
                lastKey = action;
                if (!moving) {
                    if (action != Canvas.DOWN) {
                        if (action == Canvas.UP) {
                            int newIndex;
                            if (indexInitialized) {
                                newIndex = listManager.getCurrentLines().size();
                                if (previousIndex != newIndex) {
                                    newIndex = previousIndex + 1;
                                }
                            } else {
                                indexInitialized = true;
                                newIndex = listManager.getCurrentLines().size();
                            }
                            selectedIndex = newIndex;
                        }
                    } else {
                        int newIndex;
                        if (previousIndex != noSelection) {
                            newIndex = previousIndex - 1;
                        } else {
                            newIndex = noSelection;
                        }
                        selectedIndex = newIndex;
                    }
                }
                wrapped = false;
            }

            if (!popupOpen) {
                if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                    moving = false;
                    int len = listManager.getCurrentLines().size();
                    if (len > 0) {
                        moving = true;
                        if (!wrapped) {
                            previousIndex = selectedIndex;
                            nextAvailable = listManager.isItemVisible(selectedIndex + 1);
                            lastAvailable = listManager.isLineVisible(selectedIndex + 1, true);
                            wrapped = (nextAvailable && !lastAvailable);
                            if (nextAvailable || !nextAvailable && selectedIndex == len - 1) {
                                // increase index so following list range check may adjust it
                                selectedIndex++;
                            }
                            if (selectedIndex > len || !nextAvailable) {
                                // range exceeded or item not visible: clamp index and stop moving
                                if (selectedIndex > len) {
                                    selectedIndex = len;
                                }
                                moving = false;
                            }
                            setCurrentMenuItems();
                        } else {
                            nextAvailable = false;
                            if (moving && listManager.isLineVisible(selectedIndex, true)) {
                                wrapped = false;
                            } else {
                                setCurrentMenuItems();
                            }
                        }
                    } else {
                        setCurrentMenuItems();
                    }
                } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                    moving = false;
                    if (listManager.getCurrentLines().size() > 0) {
                        moving = true;
                        if (!wrapped) {
                            previousIndex = selectedIndex;
                            prevAvailable = listManager.isItemVisible(selectedIndex - 1);
                            lastAvailable = listManager.isLineVisible(selectedIndex - 1, true);
                            wrapped = (prevAvailable && !lastAvailable);
                            if (prevAvailable || !prevAvailable && selectedIndex == noSelection + 1) {
                                selectedIndex--;
                            }
                            if (selectedIndex < noSelection + 1 || !prevAvailable) {
                                if (selectedIndex < noSelection + 1) {
                                    selectedIndex = noSelection;
                                }
                                moving = false;
                            }
                            setCurrentMenuItems();
                        } else {
                            prevAvailable = false;
                            if (moving && listManager.isLineVisible(selectedIndex, true)) {
                                wrapped = false;
                            } else {
                                setCurrentMenuItems();
                            }
                        }
                    } else {
                        setCurrentMenuItems();
                    }
                } else {
                    setCurrentMenuItems();
                }
            }
            // The base class gets the key after the selection has been updated.
            super.onKey(keyCode, action);
            return;
        }
        selector.onKey(keyCode, action);
    }

    public final synchronized void handlePointerDragged(int touchX, int touchY) {
        if (menuStack != null && inputHandler != null) {
            inputHandler.markCaretMoved(true);
        }
        if (!Selector.isInitialized()) {
            super.handlePointerDragged(touchX, touchY);
            return;
        }
        if (selector.contains(touchX, touchY)) {
            selector.onPointerDragged(touchX, touchY);
        }
    }

    /**
     * With no menu open a release resets the caret watcher, otherwise it only marks the caret
     * moved; while the selector is open, releases outside the grid are dropped.
     */
    public final void handlePointerReleased(int touchX, int touchY) {
        if (menuStack == null && inputHandler != null) {
            inputHandler.reset(true);
        } else if (inputHandler != null) {
            inputHandler.markCaretMoved(true);
        }
        if (!Selector.isInitialized()) {
            super.handlePointerReleased(touchX, touchY);
        } else if (selector.contains(touchX, touchY)) {
            selector.onPointerReleased(touchX, touchY);
            return;
        }
    }

    /**
     * With the selector open, a press inside the grid goes to it; a press outside closes the grid
     * through Selector.restoreScreen and repaints.
     */
    public final void handlePointerPressed(int touchX, int touchY) {
        if (!Selector.isInitialized()) {
            super.handlePointerPressed(touchX, touchY);
            return;
        }
        if (selector.contains(touchX, touchY)) {
            selector.onPointerPressed(touchX, touchY);
            return;
        }
        if (!selectCell(touchX, touchY)) {
            Selector.restoreScreen();
        } else {
            Selector.activateSelected(selector);
        }
        repaint();
    }

    /**
     * Acts on a touch at touchY: it finds the item whose vertical band holds it, strictly inside
     * the area between title and soft keys. Touching another enabled item focuses it; touching the
     * focused one runs onMidAction; the release then goes to the focused item. With a single item
     * the release goes straight to it, and while the selector is open the event is swallowed.
     */
    public final boolean onContentDragged(int touchX, int touchY) {
        if (!Selector.isInitialized()) {
            if (items != null) {
                if (items.length > 1) {
                    int top = titleHeight;
                    int bottom = screenHeight - softKeyHeight;
                    int index = 0;
                    boolean handled = false;
                    while (index < items.length) {
                        ImageGrid cell = items[index];
                        if (cell.getY() >= touchY || touchY >= cell.getY() + cell.getLayoutHeight() || touchY <= top
                                || touchY >= bottom) {
                            index++;
                            continue;
                        }
                        if (index != selectedItem) {
                            if (cell.isEnabled()) {
                                focusItemRef(cell);
                            }
                        } else {
                            onMidAction();
                        }
                        handled = true;
                        break;
                    }
                    if (handled && selectedItem != -1) {
                        items[selectedItem].onPointerReleased(touchX, touchY);
                        AppController.requestRepaint();
                        return true;
                    }
                    return false;
                }
                if (items.length == 1 && items[0].onPointerReleased(touchX, touchY)) {
                    AppController.requestRepaint();
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only commands 2 and 3 remain, and the left label is cleared.
     */
    private void showRetryMenu() {
        setRootMenuItems(new MenuPanel[]{new MenuPanel(2, AppState.getString((short) 12)), new MenuPanel(3, AppState.getString((short) 7))});
        setLeftLabel((String) null);
    }

    public final void refreshInputState() {
        updateInputState();
    }

    /**
     * noSelection whenever the stored index is out of range, including past the last line.
     */
    public final int getCurrentIndex() {
        if (!hasValidSelection()) {
            return noSelection;
        }
        return selectedIndex;
    }

    public final int getMode() {
        return mode;
    }

    public final CaretWatcher getView() {
        return inputHandler;
    }

    public final void onRightAction() {
        switch (mode) {
            case MODE_LIST:
                // the list's Back is on the right key (the left one opens the menu)
                AppController.clearScreen();
                // The selected chat is recorded before the main screen shows, and its OTHER lines
                // are dropped afterwards.
                AppController.resetChatState();
                ChatLog.record(listManager.getSelected());
                display.showMainScreen();
                listManager.removeLinesWithPrefix(listManager.getSelected(), "OTHER");
                break;
            // Nickname mode has no right key action; confirm mode runs commitPending.
            case MODE_CONFIRM:
                commitPending();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the moderation call chosen by lastCommand for the selected name: kick uses the
     * lowercased nickname, the others the address, and command 17 both; "Bob" gives nick "bob" and
     * address "bob@d". The screen then returns to list mode; with nothing selected nothing
     * happens.
     */
    private void commitPending() {
        int selectedIndex = listView.getSelectedIndex();
        if (selectedIndex != -1) {
            String nick = names[selectedIndex].toLowerCase();
            String jid = nick + "@" + AppData.getDomain();
            switch (lastCommand) {
                case 14:
                    AppController.kickParticipant(contactId, nick);
                    break;
                case 15:
                    AppController.liftBan(contactId, jid);
                    break;
                case 16:
                    AppController.removeAdmin(contactId, jid);
                    break;
                case 17:
                    AppController.demoteOwner(contactId, jid, nick);
                    break;
                default:
                    break;
            }
            mode = MODE_LIST;
            updateInputState();
            repaint();
        }
    }

    /**
     * A null list shows notice 40 with the title and keeps the mode; otherwise confirm mode is
     * entered and goBack follows.
     */
    private void showMemberList(String title) {
        if (names == null) {
            display.showMessage(40, null, title, this);
            return;
        }
        mode = MODE_CONFIRM;
        updateInputState();
        repaint();
        display.goBack();
    }

    /**
     * Typing is switched off first. Non-empty text is added to the log as an own line, with an id
     * only for contacts, and then sent: groups and rooms by address, contacts directly or, for
     * room occupants, privately. Input is closed and the composer reset even for empty or null
     * text.
     */
    public final void onTextEntered(String text) {
        AppController.setTyping(false);
        if (text != null && text.length() > 0) {
            String id = createUniqueName();
            if (id != null) {
                sendMessageToCurrent(text, id);
            } else {
                sendMessageToCurrent(text, (String) null);
            }
            if (!(listManager.getSelected() instanceof Contact2)) {
                String target = null;
                if (!(listManager.getSelected() instanceof ContactGroup)) {
                    if (listManager.getSelected() instanceof ChatRoom) {
                        target = ((ChatRoom) listManager.getSelected()).jid;
                    }
                } else {
                    target = ((ContactGroup) listManager.getSelected()).jid;
                }
                if (target != null) {
                    AppController.sendMessage(target, text);
                }
            } else {
                Contact2 contact = (Contact2) listManager.getSelected();
                // Messages to a pinned contact are shown locally only. Room occupants go through
                // the private-send path.
                if (!contact.pinned) {
                    if (!contact.isRoomOccupant()) {
                        AppController.sendTo(contact, text, 11, false, id);
                    } else {
                        AppController.sendPrivate(contact, text);
                    }
                }
            }
        }
        display.closeInput(this);
        AppController.resetComposer();
    }

    /**
     * Opens the text input for the selected chat, up to 560 characters for contacts and 200 for
     * groups and rooms. A contact that is offline, or has presence 5 without subscription, and a
     * group without members get no input. The caret watcher starts except for room occupants and
     * rooms; with nothing selected the input opens with a null name and the 560 limit.
     */
    public final void openSelectionMenu() {
        boolean canOpen = true;
        Object selectedItem = listManager.getSelected();
        int maxLength = 560;
        boolean startCaret = true;
        String name = null;
        if (selectedItem != null) {
            if (selectedItem instanceof Contact2) {
                Contact2 contact = (Contact2) listManager.getSelected();
                if (!contact.isRoomOccupant() && inputHandler != null) {
                    inputHandler.setListener(contact);
                }
                if (contact.isOnline() && (contact.getPresence() != 5 || contact.isSubscribed())) {
                    if (contact.isRoomOccupant()) {
                        startCaret = false;
                    } else {
                        AppController.sendChatState(contact, null, 12, false);
                    }
                } else {
                    canOpen = false;
                }
                name = contact.getDisplayName();
            } else if (selectedItem instanceof ContactGroup) {
                if (((ContactGroup) selectedItem).hasItems()) {
                    maxLength = 200;
                    name = ((ContactGroup) listManager.getSelected()).name;
                } else {
                    canOpen = false;
                }
            } else if (selectedItem instanceof ChatRoom) {
                maxLength = 200;
                startCaret = false;
                name = ((ChatRoom) listManager.getSelected()).jid;
            }
        }
        if (canOpen) {
            if (startCaret && inputHandler != null) {
                inputHandler.start();
            }
            display.showTextInput(null, this, AppState.getString((short) 422, name), null, maxLength, 0, true, null,
                    null, AppState.hasEmoticons());
        }
    }

    /**
     * The chat is passed to display.addMessage, a copy of non-null text is added to the log, and
     * sendToSelected runs with the same id even when text is null; contacts go through sendTo
     * whether pinned or room occupants.
     */
    public final void onTextPicked(String text) {
        AppController.setTyping(false);
        String sent = null;
        display.addMessage(listManager.getSelected());
        String id = createUniqueName();
        if (text != null) {
            sent = text;
            if (id == null) {
                sendMessageToCurrent(text, (String) null);
            } else {
                sendMessageToCurrent(text, id);
            }
        }
        sendToSelected(sent, id);
    }

    /** A quick text picked from the templates (setCommandTarget 2 of command 1) goes out like a typed message. */
    public final void onItemSelected(Option item) {
        String text = null;
        AppController.setTyping(false);
        display.addMessage(listManager.getSelected());
        String id = createUniqueName();
        if (item != null) {
            text = item.key;
            if (id == null) {
                sendMessageToCurrent(item.key, (String) null);
            } else {
                sendMessageToCurrent(item.key, id);
            }
        }
        sendToSelected(text, id);
    }

    /**
     * Contacts go through sendTo with the message id, groups and rooms by address without one; any
     * other selection sends nothing.
     */
    private static void sendToSelected(String text, String id) {
        Object selectedItem = listManager.getSelected();
        if (selectedItem instanceof Contact2) {
            AppController.sendTo((Contact2) selectedItem, text, 11, false, id);
        } else if (selectedItem instanceof ContactGroup) {
            AppController.sendMessage(((ContactGroup) selectedItem).jid, text);
        } else if (selectedItem instanceof ChatRoom) {
            AppController.sendMessage(((ChatRoom) selectedItem).jid, text);
        }
    }

    /**
     * Soft keys show for an online contact, a group with members, any room, and always in the
     * nickname and confirm modes; a null log also shows them. With nothing selected the previous
     * value is kept.
     */
    private void updateInputState() {
        switch (mode) {
            case MODE_LIST:
                if (listManager != null) {
                    Object selectedItem = listManager.getSelected();
                    if (selectedItem != null) {
                        if (selectedItem instanceof Contact2) {
                            hasSoftKeys = ((Contact2) selectedItem).isOnline();
                        } else if (selectedItem instanceof ContactGroup) {
                            hasSoftKeys = ((ContactGroup) selectedItem).hasItems();
                        } else if (selectedItem instanceof ChatRoom) {
                            hasSoftKeys = true;
                        }
                    }
                    break;
                }
                hasSoftKeys = true;
                return;
            case MODE_NICKNAMES:
            case MODE_CONFIRM:
                hasSoftKeys = true;
                return;
            default:
                break;
        }
    }

    /**
     * In list mode the log is laid out again and its width refreshed, once more after the
     * overlay's width when an overlay exists; other modes use the base class.
     */
    public final void resetItems() {
        switch (mode) {
            case MODE_LIST:
                if (listManager != null) {
                    listManager.relayoutLines();
                    listManager.updateWidth();
                    if (ChatLog.getOverlay() != null) {
                        ChatLog.getOverlay().updateWidth();
                        listManager.updateWidth();
                    }
                }
                return;
            default:
                super.resetItems();
                return;
        }
    }

    /**
     * Log position in list mode, the ChoiceGroup's in nickname mode, and 0 while that view is not
     * built; confirm mode uses the base class.
     */
    protected final int getScrollOffset() {
        switch (mode) {
            case MODE_LIST:
                if (listManager != null) {
                    return listManager.getScrollPos();
                }
                break;
            case MODE_NICKNAMES:
                if (listView != null) {
                    return listView.getScrollOffset();
                }
                break;
            default:
                return super.getScrollOffset();
        }
        return 0;
    }

    protected final int getScrollableHeight() {
        switch (mode) {
            case MODE_LIST:
                if (listManager != null) {
                    return listManager.getContentLength();
                }
                break;
            case MODE_NICKNAMES:
                if (listView != null) {
                    return listView.getScrollableHeight();
                }
                break;
            default:
                return super.getScrollableHeight();
        }
        return 0;
    }

    /**
     * Thumb size is the track squared over the content height, at least 1, and 0 when everything
     * fits; a 100 px track over 400 px of content gives 25.
     */
    public final int getScrollThumbHeight() {
        switch (mode) {
            case MODE_LIST: {
                int track = getTrackHeight();
                if (getScrollableHeight() != 0 && getScrollableHeight() > track) {
                    int size = track * track / getScrollableHeight();
                    if (size <= 0) {
                        return 1;
                    }
                    return size;
                }
                return 0;
            }
            default:
                return super.getScrollThumbHeight();
        }
    }

    public final int getScrollThumbY() {
        switch (mode) {
            case MODE_LIST: {
                int track = getTrackHeight();
                getScrollOffset();
                getScrollableHeight();
                // Subtracting -1 times the product adds offset * track / content to titleHeight:
                // title 20, offset 100, track 100 and content 400 give 45, then 46 after the one
                // pixel step, then the overlay height plus 1 is added. A thumb reaching within 2
                // px of the soft keys is pinned to end 1 px above them.
                int pos = titleHeight - -1 * getScrollOffset() * track / getScrollableHeight();
                if (pos != titleHeight) {
                    pos++;
                }
                if (listManager != null && ChatLog.getOverlay() != null) {
                    pos += ChatLog.getOverlay().getLayoutHeight() + 1;
                }
                if (pos + scrollThumbHeight > screenHeight - softKeyHeight - 2) {
                    return screenHeight - softKeyHeight - 1 - scrollThumbHeight;
                }
                return pos;
            }
            default:
                return super.getScrollThumbY();
        }
    }

    /**
     * In list mode the scroll bar's separator line starts below the overlay and runs down to the
     * soft keys.
     */
    public final void drawSeparator(GraphicsPainter g, int x) {
        switch (mode) {
            case MODE_LIST: {
                int bottom = screenHeight - softKeyHeight;
                g.drawLine(x, titleHeight + ChatLog.getOverlay().getLayoutHeight() + 1, x, bottom);
                return;
            }
            default:
                super.drawSeparator(g, x);
                return;
        }
    }

    /**
     * Unless heights are kept, content height is the room between title and soft keys minus the
     * overlay: a 320 px screen, 20 px title, 30 px soft keys and a 40 px overlay leave 230.
     */
    public final void onShow(boolean keepHeights) {
        super.onShow(keepHeights);
        if (!keepHeights) {
            int overlayHeight = 0;
            int available = screenHeight - titleHeight - softKeyHeight;
            if (ChatLog.getOverlay() != null) {
                overlayHeight = ChatLog.getOverlay().getLayoutHeight();
            }
            contentHeight = available - overlayHeight;
            scrollableHeight = contentHeight;
        }
    }

    /**
     * The track is the content height less 2 px.
     */
    private int getTrackHeight() {
        if (listManager != null && ChatLog.getOverlay() != null) {
            ChatLog.getOverlay().getLayoutHeight();
        }
        return contentHeight - 2;
    }

    /**
     * Only chats in the log react: type 2 drops their STATUS lines, and type 3 adds a STATUS
     * notice when presence is 5; both then rebuild menus and soft keys.
     */
    public final void onPresence(Contact2 contact, ScreenEvent event, int type) {
        if (contact != null && contains(contact)) {
            switch (type) {
                case 2:
                    listManager.removeLinesWithPrefix(contact, "STATUS");
                    setCurrentMenuItems();
                    updateInputState();
                    break;
                case 3:
                    if (contact.getPresence() == 5) {
                        listManager.appendLines(contact, "STATUS", AppState.getString((short) 170, contact.getDisplayName()));
                        setCurrentMenuItems();
                        updateInputState();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The contact's CHATSTATE lines are always cleared and a new one is added only for state 12,
     * so this path leaves at most one.
     */
    public static void showChatState(Contact2 contact, int state) {
        listManager.removeLinesWithPrefix(contact, "CHATSTATE");
        if (state == 12) {
            listManager.appendLines(contact, "CHATSTATE", AppState.getString((short) 169, contact.getDisplayName()));
        }
    }

    /**
     * Join, leave and invitation notices are tagged GROUP on the room's lines.
     */
    public static void addJoinNotice(ChatRoom room, String username) {
        listManager.appendLines(room, "GROUP", AppState.getString((short) 132, username));
    }

    public static void addLeaveNotice(ChatRoom room, String username) {
        listManager.appendLines(room, "GROUP", AppState.getString((short) 136, username));
    }

    public static void addInvitationNotice(ChatRoom room, String message) {
        listManager.appendLines(room, "GROUP", AppState.getString((short) 119, message));
    }

    /**
     * The notice also goes to the first room contact with that username, which is then pinned,
     * changing how onTextEntered sends to it.
     */
    public static void addToGroup(ChatRoom room, String username) {
        listManager.appendLines(room, "GROUP", AppState.getString((short) 167, username));
        Contact2[] associates = AppData.getContactsOf(room.jid);
        if (associates != null) {
            for (int j = 0; j < associates.length; j++) {
                Contact2 contact = associates[j];
                if (contact.getUsername().equals(username)) {
                    listManager.appendLines(contact, "GROUP", AppState.getString((short) 167, username));
                    contact.pinned = true;
                    return;
                }
            }
        }
    }

    /**
     * Unpins the first room contact with that username and adds the notice to its lines too, then
     * rebuilds menus and soft keys.
     */
    public final void removeFromGroup(ChatRoom room, String username) {
        listManager.appendLines(room, "GROUP", AppState.getString((short) 164, username));
        Contact2[] contacts = AppData.getContactsOf(room.jid);
        if (contacts != null) {
            for (int j = 0; j < contacts.length; j++) {
                Contact2 contact = contacts[j];
                if (contact.getUsername().equals(username)) {
                    listManager.appendLines(contact, "GROUP", AppState.getString((short) 164, username));
                    contact.pinned = false;
                    break;
                }
            }
        }
        setCurrentMenuItems();
        updateInputState();
    }

    /**
     * The buddy is added to the group through ChatLog, then a GROUP notice follows and menus and
     * soft keys are rebuilt.
     */
    public final void addBuddyToGroup(ContactGroup group, RosterItem buddy) {
        ChatLog.addMember(group, buddy);
        listManager.appendLines(group, "GROUP", AppState.getString((short) 164, buddy.getDisplayName()));
        setCurrentMenuItems();
        updateInputState();
    }

    /**
     * Menus and soft keys are rebuilt only when the selected group has no members left, which also
     * adds notice 675.
     */
    public final void removeBuddyFromGroup(Object item, RosterItem buddy) {
        ChatLog.removeMember(item, buddy);
        listManager.appendLines(item, "GROUP", AppState.getString((short) 167, buddy.getDisplayName()));
        if (((ContactGroup) listManager.getSelected()).getItems().size() == 0) {
            listManager.appendLines(item, "GROUP", AppData.getString((short) 675));
            setCurrentMenuItems();
            updateInputState();
        }
    }

    /**
     * Null or empty text adds nothing; addEntry below needs non-null text and also passes a stamp.
     */
    public static void addLine(Object item, String tag, String text) {
        if (text != null && text.length() > 0) {
            listManager.appendLines(item, tag, text);
        }
    }

    public static void addEntry(Object item, String tag, String text, String stamp) {
        if (text.length() > 0) {
            listManager.addEntry(item, tag, text, stamp);
        }
    }

    /**
     * Own messages go into the log only; sending is left to the caller.
     */
    public static void sendMessageToCurrent(String text, String id) {
        if (text != null && text.length() > 0) {
            listManager.addOwnMessage(text, id);
        }
    }

    public static void addItem(Object item) {
        listManager.addItem(item);
    }

    public static void removeItem(Object item) {
        if (listManager != null) {
            listManager.removeItem(item);
        }
    }

    /**
     * Removes the selected chat. A contact is removed from data only when it belongs to a group; a
     * room is marked inactive and not joined and dropped from data. Rooms and groups lose their
     * contacts, and removal is requested only when showQuery is false. When no chat is left the
     * selector is released and the main screen shows.
     */
    public final void removeSelected(boolean showQuery) {
        Object selectedItem = listManager.getSelected();
        if (selectedItem instanceof Contact2) {
            Contact2 contact = (Contact2) selectedItem;
            if (contact.getGroup() != null) {
                AppData.removeContact(contact);
            }
        } else if ((selectedItem instanceof ChatRoom) || (selectedItem instanceof ContactGroup)) {
            String groupId = null;
            if (selectedItem instanceof ContactGroup) {
                groupId = ((ContactGroup) listManager.getSelected()).jid;
            } else if (selectedItem instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) listManager.getSelected();
                room.active = false;
                room.joined = false;
                groupId = room.jid;
                AppData.removeRoom(room);
            }
            AppData.removeRoomContacts(groupId, !showQuery, true);
            if (groupId != null && !showQuery) {
                AppController.requestRemoval(groupId);
            }
        }
        listManager.removeSelectedItem();
        if (listManager.getItems().size() <= 0) {
            Selector.release();
            AppController.clearScreen();
            display.showMainScreen();
            return;
        }
        setCurrentMenuItems();
        updateInputState();
    }

    public static String getItemText(Object item) {
        return listManager.getItemText(item);
    }

    /**
     * When addAndSelectItem returns true for a contact with presence 5 and feature notifiable-on,
     * a PINGSEND line names it by nickname, or by username when the nickname is null or empty; any
     * other case asks ChatLog for a scroll reset.
     */
    public final void selectItem(Object item) {
        if (listManager.addAndSelectItem(item) && item instanceof Contact2) {
            Contact2 contact = (Contact2) item;
            if (contact.getPresence() == 5 && contact.hasFeature("notifiable-on")) {
                String name;
                if (contact.nickname != null && !contact.nickname.equals("")) {
                    name = contact.nickname;
                } else {
                    name = contact.getUsername();
                }
                addLine(item, "PINGSEND", AppState.getString((short) 751, name));
            }
        } else {
            ChatLog.requestScrollReset();
        }
        setCurrentMenuItems();
        updateInputState();
    }

    public final void updateMaxScroll() {
        // The maximum scroll is the content height beyond what fits between the title and the soft
        // keys. It replaces the value BaseScreen.reload sets.
        maxScroll = scrollableHeight - screenHeight + softKeyHeight + titleHeight;
    }

    public static Object getCurrentItem() {
        return listManager.getSelected();
    }

    // no chat has been opened yet: no items
    public static Vector getItems() {
        return listManager == null ? new Vector() : listManager.getItems();
    }

    public static void resetLists() {
        if (listManager.getItems() != null) {
            listManager.resetLists();
        }
    }

    /**
     * A new vector of the non-room chats in log order, empty when the log holds no list.
     */
    public static Vector getNonRoomItems() {
        Vector items = new Vector();
        if (listManager.getItems() == null) {
            return items;
        }
        Vector list = listManager.getItems();
        Vector lst = new Vector(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object chatroom = list.elementAt(i);
            if (!(chatroom instanceof ChatRoom)) {
                lst.addElement(chatroom);
            }
        }
        return lst;
    }

    /** The open conversations with messages not seen yet. */
    public static Vector getUnreadChats() {
        // Contacts count through hasUnread(), rooms and groups through their unread flag.
        Vector unread = new Vector();
        Vector list = listManager.getItems();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object o = list.elementAt(i);
                if (o instanceof Contact2 && ((Contact2) o).hasUnread() || o instanceof ChatRoom && ((ChatRoom) o).unread
                        || o instanceof ContactGroup && ((ContactGroup) o).unread) {
                    unread.addElement(o);
                }
            }
        }
        return unread;
    }

    public static void removeMarked() {
        listManager.removeMarkedItems();
    }

    public static ChatLog getListManager() {
        return listManager;
    }

    /**
     * Rebuilds the content for the mode after setting the thumb height to -1; list mode reuses the
     * shared log, creating it if missing, and builds a new Selector each time.
     */
    public final void onLoad() {
        scrollThumbHeight = -1;
        updateInputState();
        switch (mode) {
            case MODE_LIST:
                setTitle(AppCanvas.truncate(font, screenWidth, AppState.getString((short) 9)));
                if (listManager == null) {
                    listManager = new ChatLog(screenWidth, contentHeight, this);
                }
                addItem(listManager);
                selector = new Selector(this);
                break;
            case MODE_NICKNAMES:
                setTitle(AppCanvas.truncate(font, screenWidth, AppState.getString((short) 515)));
                // Each nickname or confirm attach builds a new ChoiceGroup, so listView is null until
                // one of these modes is first shown.
                listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, 3, smallFont);
                addItem(listView);
                listView.setHeader(AppState.getString((short) 162, contactId), smallFont);
                listView.setItems(names);
                break;
            case MODE_CONFIRM:
                setTitle(AppCanvas.truncate(font, screenWidth, AppState.getString((short) 160)));
                listView = new ChoiceGroup(screenWidth, contentHeight, 4, this, 3, smallFont);
                addItem(listView);
                listView.setItems(names);
                break;
            default:
                break;
        }
        setCurrentMenuItems();
    }

    /**
     * The shared log is pointed at this screen and sized before the old items are cleared; then
     * labels, menus and selection are reset, and the log is added and laid out, ending with the
     * list menus.
     */
    public final void restoreList() {
        ChatLog log = listManager;
        log.setScreen(this);
        log.setViewHeight(contentHeight);
        log.recalcContentHeight();
        clearItems();
        setRootMenuItems((MenuPanel[]) null);
        setRightLabel((String) null);
        setLeftLabel((String) null);
        resetSelection();
        setTitle(AppCanvas.truncate(font, screenWidth, AppState.getString((short) 9)));
        addItem(log);
        layoutItems();
        setCurrentMenuItems();
    }

    /**
     * An empty group gets its content area cleared and the background painted. In list mode with
     * no popup and the grid closed the keyboard hint is painted, otherwise the middle-key hint,
     * each only when it is not already the current hint image.
     */
    public final void onPaint(GraphicsPainter g) {
        if (!popupOpen) {
            Object selectedItem = listManager.getSelected();
            if (selectedItem != null && selectedItem instanceof ContactGroup && !((ContactGroup) selectedItem).hasItems()) {
                g.clearRect(0, titleHeight, screenWidth, screenHeight - titleHeight - softKeyHeight);
                paintBackground(g);
            }
        }
        switch (mode) {
            case MODE_LIST:
                if (display.getPopup() == null && !popupOpen && !ImageGrid.isInitialized()) {
                    if (hintImage != keyboardImage) {
                        paintKeyboardHint(g);
                        return;
                    }
                    break;
                }
                if (hintImage != midHintImage) {
                    paintMidHint(g);
                }
                break;
            case MODE_NICKNAMES:
            case MODE_CONFIRM:
                if (hintImage != midHintImage) {
                    paintMidHint(g);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A contact's avatar makes the title bar at least its height plus 1 and is drawn at x 2,
     * centred; a 30 px avatar with a 20 px title gives a 31 px bar and centre y 16.
     */
    public final void paintTitle(GraphicsPainter g) {
        Object selectedItem = listManager.getSelected();
        Image avatar = selectedItem instanceof Contact2 ? AvatarCache.getInstance().getAvatar(((Contact2) selectedItem).getAvatarKey()) : null;
        if (avatar != null) {
            int heightOfTitle = Math.max(titleHeight, avatar.getHeight() + 1);
            String titleText = AppCanvas.truncate(font, screenWidth, AppState.getString((short) 9));
            setTitle(titleText);
            AppCanvas.drawTitleBar(g, screenWidth, heightOfTitle, lineHeight, titleText, font, null, connectionIcon,
                    ImageLoader.getCachedImage("connection"));
            g.drawImage(avatar, 2, (heightOfTitle + 1) / 2, Graphics.VCENTER | Graphics.LEFT);
            return;
        }
        AppCanvas.drawTitleBar(g, screenWidth, titleHeight, lineHeight, title, font, null, connectionIcon,
                ImageLoader.getCachedImage("connection"));
    }

    /**
     * The caret watcher resets once no menu is left open; stopCaret below resets it whether or not
     * menus are open.
     */
    public final void onSubMenuItemChosen() {
        super.onSubMenuItemChosen();
        if (menuStack == null && inputHandler != null) {
            inputHandler.reset(true);
        }
    }

    public final void resumeCaret() {
        if (menuStack == null && inputHandler != null) {
            inputHandler.reset(true);
        }
    }

    public final void stopCaret() {
        if (inputHandler != null) {
            inputHandler.reset(true);
        }
    }

    public final void onStanza(XmlElement event) {
    }

    /**
     * showQuery is true here, so no removal request is made for a group or room.
     */
    public final void selectAndClose(Object selectedItem) {
        selectItem(selectedItem);
        removeSelected(true);
    }

    /**
     * An open selector is painted over the content, with background and hint.
     */
    public final void render(GraphicsPainter g) {
        super.render(g);
        if (Selector.isInitialized()) {
            paintBackground(g);
            selector.paint(g);
            paintHint(g);
        }
    }

    /**
     * Any index other than noSelection sets moving, so -1 stops stepping.
     */
    public static void setSelectedIndex(int selectedIndex) {
        ChatRoomManager.selectedIndex = selectedIndex;
        moving = selectedIndex != noSelection;
    }
}
