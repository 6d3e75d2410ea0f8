/*
 * Runs the chat-room flow as a state machine on mode. Form modes 1 and 5 send a paged room query.
 * List modes 6 and 7 show the returned page, and mode 8 asks for a room password. Modes 2 and 3
 * take a new room name, mode 4 sets a password for it, and mode 9 lists rooms from the app's
 * stored search results. Requests go out through AppController, and onIq reads each reply's result
 * code, switches mode and calls refresh; onLoad builds the items for the mode and ends in
 * onReload, which sets the labels. The paging state (offset, totalRooms, rooms and the two page
 * flags) is shared by onLoad, onLeftAction and the menu handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen for listing, searching, creating and joining chat rooms; mode selects which form is
 * shown, and the handlers branch on it throughout.
 */
public final class ChatRoomScreen extends BaseScreen implements DialogListener, Listener {
    public final boolean onContentPressed(int x, int y) {
        return false;
    }

    public final boolean handleSelectKey(int x, int y) {
        return false;
    }

    public final boolean onContentReleased(int x, int y) {
        return false;
    }

    public final boolean onContentDragged(int x, int y) {
        return false;
    }

    /**
     * Static, so it is shared by all instances. It is set to the mode that opened the password
     * form (mode 8), and onRightAction reads it to return there.
     */
    private static int savedMode;
    /**
     * The four icons are loaded into statics by the first constructor and reused by every later
     * instance. roomIcon and unlockedIcon are derived from joinedIcon and lockIcon through
     * AppCanvas.getDisabledImage.
     */
    private static Image roomIcon;
    private static Image joinedIcon;
    private static Image unlockedIcon;
    private static Image lockIcon;
    private int mode;
    /**
     * The room that the next password, join, create or leave step acts on. It must be set before
     * modes 4 and 8 or the leave paths run, because they read its name directly.
     */
    private ChatRoom selectedRoom = null;
    /**
     * The current page of ChatRoom objects from parseRooms; its indices match the list view's
     * rows.
     */
    private Vector rooms = null;
    /**
     * Zero-based index of the first room on the current page, sent as the start of each page
     * request.
     */
    private int offset;
    /**
     * Total room count from the last non-empty page; used for the header and for hasNextPage.
     */
    private int totalRooms;
    /**
     * Both page flags are recomputed in onLoad for list modes, and they drive onReload's labels
     * and onLeftAction's page turn.
     */
    private boolean hasPrevPage;
    private boolean hasNextPage;
    private InputField nameField;
    private InputField searchField;
    private InputField passwordField;
    private InputField confirmField;
    /**
     * Built only in modes 6 and 7 and null until then, which is why the scroll getters and
     * onDialogConfirmed check it.
     */
    private ChoiceGroup listView;
    /**
     * Built in modes 1 and 5 and checked at the start; the field is read again in list modes, so
     * every page turn sends the same checked state.
     */
    private CheckItem navItem;
    /**
     * Only the ChatRoom entries of AppState's search results, in the order their items are added,
     * so selectedItem indexes it directly. It stays null when there are none, and mode 9 then
     * shows a hint instead.
     */
    private Vector searchResults = null;

    public final void onPaint(GraphicsPainter g) {
    }

    public final void onStanza(XmlElement message) {
    }

    /**
     * Shows a type-1 message, registers this screen as the connection's listener, then asks for 10
     * rooms matching query from index start. onIq's result-0 branch parses such a page with the
     * same limit of 10.
     */
    private void requestRooms(String query, int start, boolean checked) {
        display.showMessage(1, null, AppState.getString((short) 154), this);
        AppState.getConnection().setListener(this);
        AppController.requestRoomList(query, 10, start, checked);
    }

    /**
     * Stores room as the joining room and starts the join by name. onIq's result-2 branch later
     * reads the joining room back from AppState, opens its chat and marks it joined.
     */
    private void enterRoom(ChatRoom room) {
        display.showMessage(1, null, AppState.getString((short) 127, room.name), this);
        AppState.setJoiningRoom(room);
        AppState.beginJoin();
        AppController.joinRoom(room.name);
    }

    public final void onDialogDismissed(int amount) {
        display.closeDialog();
    }

    /**
     * After the dialog closes, moves the list back to its first row and scrolls there, but only if
     * the list exists.
     */
    public final void onDialogConfirmed(int amount) {
        display.closeDialog();
        if (listView != null) {
            listView.setSelectedIndex(0);
            listView.scrollToSelected();
        }
    }

    /**
     * Only list modes 6 and 7 report the list's scroll height; every other mode gives 0, and
     * getScrollOffset follows the same rule.
     */
    protected final int getScrollableHeight() {
        if (listView != null && (mode == 7 || mode == 6)) {
            return listView.getScrollableHeight();
        } else {
            return 0;
        }
    }

    protected final int getScrollOffset() {
        if (listView != null && (mode == 7 || mode == 6)) {
            return listView.getScrollOffset();
        } else {
            return 0;
        }
    }

    /**
     * Sets soft-key labels per mode. In list modes, when both page flags are set, a root menu
     * offers back-a-page (id 3) and forward-a-page (id 4), which onMenuItemChosen handles. With
     * one flag there is only a left label, and with neither flag the left label is not set here.
     */
    public final void onReload() {
        switch (mode) {
            case 1:
            case 5:
                setLeftLabel(AppState.getString((short) 48));
                setRightLabel(AppState.getString((short) 8));
                return;
            case 2:
            case 3:
                setLeftLabel(AppState.getString((short) 14));
                setRightLabel(AppState.getString((short) 8));
                return;
            case 4:
            case 8:
                setLeftLabel(AppState.getString((short) 42));
                setRightLabel(AppState.getString((short) 8));
                return;
            case 6:
            case 7:
                if (hasPrevPage && hasNextPage) {
                    setRootMenuItems(new MenuPanel[]{new MenuPanel(3, AppState.getString((short) 44), null, true, false), new MenuPanel(4, AppState.getString((short) 39), null, true, false)});
                    setLeftLabel(AppState.getString((short) 38));
                } else if (!hasPrevPage) {
                    if (hasNextPage) {
                        setLeftLabel(AppState.getString((short) 39));
                    }
                } else {
                    setLeftLabel(AppState.getString((short) 44));
                }
                setRightLabel(AppState.getString((short) 6));
                return;
            case 9:
                // The pick (id 1) and clear (id 2) menu entries are offered only when there are
                // room results to act on.
                if (searchResults != null) {
                    setRootMenuItems(new MenuPanel[]{new MenuPanel(1, AppState.getString((short) 587), null, true, false), new MenuPanel(2, AppState.getString((short) 586), null, true, false)});
                    setLeftLabel(AppState.getString((short) 38));
                } else {
                    setLeftLabel((String) null);
                }
                setRightLabel(AppState.getString((short) 6));
                return;
            default:
        }
    }

    /**
     * Order matters: joinedIcon and lockIcon must be loaded before the derived icons are made from
     * them.
     */
    public ChatRoomScreen(int mode) {
        this.mode = mode;
        hasHint = true;
        if (joinedIcon == null) {
            joinedIcon = ImageLoader.loadImage("chatroomjoined");
        }
        if (lockIcon == null) {
            lockIcon = ImageLoader.loadImage("lock");
        }
        if (roomIcon == null) {
            roomIcon = AppCanvas.getDisabledImage(joinedIcon);
        }
        if (unlockedIcon == null) {
            unlockedIcon = AppCanvas.getDisabledImage(lockIcon);
        }
    }

    /**
     * Always closes the dialog and forgets the created room. Modes 1, 5, 6 and 7 detach this
     * screen as connection listener. Modes 2 to 4 do so, and leave selectedRoom, only when choice
     * is 1. Modes 8 and 9, and other choices, do nothing more.
     */
    public final void onLeave(int choice) {
        display.closeDialog();
        AppState.setCreatedRoom((ChatRoom) null);
        switch (mode) {
            case 1:
            case 5:
            case 6:
            case 7:
                AppState.getConnection().setListener((Listener) null);
                return;
            case 2:
            case 3:
            case 4:
                switch (choice) {
                    case 1:
                        AppState.getConnection().setListener((Listener) null);
                        AppController.leaveRoom(selectedRoom.name);
                        return;
                }
            default:
        }
    }

    /**
     * List modes 6 and 7 step back to the form that started the query (1 or 5) without leaving the
     * screen. Mode 4 leaves the new room before going back. Mode 8 returns to savedMode.
     */
    public final void onRightAction() {
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 9:
                display.goBack();
                return;
            case 4:
                AppState.getConnection().setListener((Listener) null);
                AppController.leaveRoom(selectedRoom.name);
                break;
            case 6:
                mode = 1;
                refresh();
                return;
            case 7:
                mode = 5;
                refresh();
                return;
            case 8:
                // For example, when the password form was opened from list mode 6, savedMode is 6
                // and back returns to the list. If savedMode is 8, the switch exits and the screen
                // goes back instead.
                if (savedMode != 8) {
                    mode = savedMode;
                    refresh();
                    return;
                }
                break;
            default:
                return;
        }
        display.goBack();
    }

    /**
     * A joined room opens its chat at once. A locked room goes to the password form (mode 8),
     * remembering the current mode so back can return to it. Any other room is joined directly.
     */
    private void selectRoom(ChatRoom room) {
        if (!room.joined) {
            if (room.locked) {
                selectedRoom = room;
                savedMode = mode;
                mode = 8;
                refresh();
                return;
            } else {
                enterRoom(room);
                return;
            }
        } else {
            display.openChat(room);
            return;
        }
    }

    /**
     * In list modes, when a chat screen exists, the chosen row is matched by name against
     * ChatRoomManager's rooms. A known joined room opens directly and a known unjoined room goes
     * through selectRoom. Otherwise the page's own room is joined or, if locked, sent to the
     * password form.
     */
    public final void onMidAction() {
        switch (mode) {
            case 6:
            case 7:
                int index = listView.getSelectedIndex();
                // An index of -1 means no row is selected, and nothing happens.
                if (index != -1) {
                    ChatRoom room = (ChatRoom) rooms.elementAt(index);
                    // selectedRoom is first set to the page's room; selectRoom replaces it with
                    // the known copy only on its locked path.
                    selectedRoom = room;
                    ChatRoom known = null;
                    if (AppController.getChatScreen() != null) {
                        AppController.getChatScreen();
                        known = (ChatRoom) ChatRoomManager.findByName(room.name);
                    }
                    if (known != null) {
                        if (known.joined) {
                            display.openChat(known);
                        } else {
                            selectRoom(known);
                        }
                    } else if (!room.locked) {
                        enterRoom(room);
                    } else {
                        // Same as selectRoom's locked path, with selectedRoom already set above.
                        savedMode = mode;
                        mode = 8;
                        refresh();
                    }
                    return;
                }
                return;
            case 9:
                if (searchResults != null) {
                    // Valid because mode 9 adds exactly one item per result room, in searchResults
                    // order.
                    selectRoom((ChatRoom) searchResults.elementAt(selectedItem));
                    return;
                }
            default:
        }
    }

    /**
     * Menu ids: 1 picks the selected search result, 2 clears the search and leaves, 3 goes back a
     * page, 4 goes forward a page.
     */
    public final void onMenuItemChosen(MenuPanel item) {
        switch (item.top) {
            case 1:
                if (searchResults != null) {
                    selectRoom((ChatRoom) searchResults.elementAt(selectedItem));
                    return;
                } else {
                    return;
                }
            case 2:
                // ChatRoomManager's lists are reset only when a chat screen exists and holds
                // rooms. The stored search is then cleared in AppState and in its result vector
                // before going back.
                if (AppController.getChatScreen() != null && ChatRoomManager.getItems().size() > 0) {
                    ChatRoomManager.resetLists();
                }
                AppState.clearSearch();
                AppState.getSearchResults().removeAllElements();
                display.goBack();
                return;
            case 3:
                String prevQuery = "";
                // Only the search list (mode 7) resends its search text; the browse list (mode 6)
                // sends an empty query.
                if (mode == 7) {
                    prevQuery = searchField.text;
                }
                // Steps back one page of 10 rooms, clamped at zero; e.g. offset 20 on a short last
                // page becomes 10.
                offset -= 10;
                if (offset < 0) {
                    offset = 0;
                }
                requestRooms(prevQuery, offset, navItem.checked);
                return;
            case 4:
                String nextQuery = "";
                if (mode == 7) {
                    nextQuery = searchField.text;
                }
                // Moves forward by the size of the current page; for example, offset 10 with 10
                // rooms becomes 20.
                offset += rooms.size();
                requestRooms(nextQuery, offset, navItem.checked);
                return;
            default:
        }
    }

    public final void onLoad() {
        // scrollThumbHeight is reset to -1 before this mode's items are built.
        scrollThumbHeight = -1;
        switch (mode) {
            case 1:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 512)));
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 137), font));
                navItem = new CheckItem(0, 20, 4, 0, 2, 2, this, font, 1, AppState.getString((short) 133));
                navItem.setChecked(true);
                addItem(navItem);
                break;
            case 2:
            case 3:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 510)));
                String prompt;
                // Mode 3 and mode 2 differ only in the prompt text; both then share a name field
                // of up to 50 characters.
                if (mode != 2) {
                    prompt = AppState.getString((short) 122);
                } else {
                    prompt = AppState.getString((short) 123);
                }
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, prompt, font));
                nameField = new InputField(0, 20, 8, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 50, AppState.getString((short) 124));
                addItem(nameField);
                break;
            case 4:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 510)));
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 121), font));
                // Both password fields of the new-room form are limited to 25 characters.
                passwordField = new InputField(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 25, AppState.getString((short) 108));
                addItem(passwordField);
                confirmField = new InputField(0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 25, AppState.getString((short) 110));
                addItem(confirmField);
                break;
            case 5:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 513)));
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 156), font));
                searchField = new InputField(0, 20, 8, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 50, AppState.getString((short) 157));
                addItem(searchField);
                navItem = new CheckItem(0, 20, 4, 0, 2, 2, this, font, 1, AppState.getString((short) 133));
                navItem.setChecked(true);
                addItem(navItem);
                break;
            case 6:
            case 7:
                int index;
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 514)));
                listView = new ChoiceGroup(BaseScreen.screenWidth, contentHeight, 4, this, joinedIcon, lockIcon, true, font);
                addItem(listView);
                // Header arguments are the first and last shown positions and the total; for
                // example, offset 10 with 7 rooms out of 17 gives 11, 17 and 17.
                String[] headerArgs = new String[]{"" + (offset + 1), "" + (offset + rooms.size()), "" + totalRooms};
                listView.setHeader(AppState.getString((short) 155, headerArgs), font);
                String[] labels = new String[rooms.size()];
                for (int i = 0; i < labels.length; ++i) {
                    ChatRoom room = (ChatRoom) rooms.elementAt(i);
                    // For example, a room named lobby with 3 of 20 users shows as lobby (3/20).
                    labels[i] = room.name + " (" + room.userCount + "/" + room.maxUsers + ")";
                }
                listView.setItems(labels);
                // Each row's check mark shows whether that room is locked.
                for (index = 0; index < rooms.size(); ++index)
                    listView.setChecked(index, ((ChatRoom) rooms.elementAt(index)).locked);

                listView.setLocked(true);
                // With the same numbers (10, 7, 17), 17 < 17 is false, so there is no next page;
                // offset 10 > 0 gives a previous page.
                hasNextPage = offset + rooms.size() < totalRooms;
                hasPrevPage = offset > 0;
                break;
            case 8:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 511)));
                addItem(new TextItem(0, 20, 2, 0, 2, 2, this, AppState.getString((short) 128), font));
                passwordField = new InputField(0, 20, 8, 0, 2, 2, this, font, TextField.PASSWORD, 25, AppState.getString((short) 108));
                addItem(passwordField);
                break;
            case 9:
                CheckItem item;
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 316)));
                Vector entries = AppState.getSearchResults();
                // The first pass counts ChatRoom entries so the vector is sized exactly; other
                // entry types are skipped in both passes.
                if (entries != null && entries.size() > 0) {
                    int count = 0;
                    int i;
                    for (i = 0; i < entries.size(); ++i)
                        if (entries.elementAt(i) instanceof ChatRoom) {
                            ++count;
                        }

                    if (count != 0) {
                        searchResults = new Vector(count);
                        for (i = 0; i < entries.size(); ++i) {
                            Object entry = entries.elementAt(i);
                            if (entry instanceof ChatRoom) {
                                searchResults.addElement(entry);
                                // Joined rooms get joinedIcon and lockIcon; unjoined rooms get the
                                // derived roomIcon and unlockedIcon. The check mark still follows
                                // locked.
                                Image icon = joinedIcon;
                                if (!((ChatRoom) entry).joined) {
                                    icon = roomIcon;
                                }
                                Image stateIcon = lockIcon;
                                if (!((ChatRoom) entry).joined) {
                                    stateIcon = unlockedIcon;
                                }
                                item = new CheckItem(0, 20, 1, 0, 2, 2, this, font, icon, stateIcon, null, ((ChatRoom) entry).name);
                                item.setChecked(((ChatRoom) entry).locked);
                                item.locked = true;
                                addItem(item);
                            }
                        }
                    }
                }
                // With no ChatRoom entries, hasHint is cleared and one text item placed at half
                // the screen width is shown. searchResults stays null, so the mid action and the
                // menu do nothing.
                if (searchResults == null) {
                    hasHint = false;
                    addItem(new TextItem(BaseScreen.getScreenWidth() / 2, 65, font.getHeight() << 1, 0, 2, 2, this, AppState.getString((short) 588), font));
                }
            default:
        }
        onReload();
    }

    /**
     * Modes 1 and 5 start a new query from offset 0. Modes 2 to 4 and 8 check their input and
     * start a create or join. List modes turn a page.
     */
    public final void onLeftAction() {
        String query = "";
        switch (mode) {
            case 1:
                break;
            case 2:
            case 3:
                // The name is trimmed first, so a name of only spaces counts as empty and gets the
                // empty-name error.
                String name = nameField.text.trim();
                if (name.length() != 0) {
                    if (AppController.isValidRoomName(name)) {
                        // The new room's name doubles as its jid. The room is stored as both the
                        // created and the joining room before the join. onIq's result 1 then leads
                        // to the password form (from mode 3) or straight to creation (from mode
                        // 2).
                        selectedRoom = new ChatRoom();
                        selectedRoom.name = name;
                        selectedRoom.jid = name;
                        ChatRoom room = selectedRoom;
                        display.showMessage(1, null, AppState.getString((short) 125, room.name), this);
                        AppState.setCreatedRoom(room);
                        AppState.setJoiningRoom(room);
                        AppState.addCreatedRoom();
                        AppState.beginJoin();
                        AppController.joinRoom(room.name);
                        return;
                    } else {
                        display.showError(AppState.getString((short) 152), true, false);
                        return;
                    }
                } else {
                    display.showError(AppState.getString((short) 143), true, false);
                    return;
                }
            case 4:
                String password = passwordField.text;
                String confirmation = confirmField.text;
                // Checks run in order: password filled, confirmation filled, then match. Each
                // failure focuses the field to fix and shows a type-3 message; a mismatch focuses
                // the password field.
                if (password.length() != 0) {
                    if (confirmation.length() != 0) {
                        if (confirmation.equals(password)) {
                            // The password is stored on selectedRoom before createRoom sends it
                            // with the name.
                            selectedRoom.setPassword(password);
                            display.showMessage(1, null, AppState.getString((short) 120, selectedRoom.name), this);
                            AppController.createRoom(selectedRoom.name, selectedRoom.password);
                            return;
                        } else {
                            focusItemRef(passwordField);
                            display.showMessage(3, null, AppState.getString((short) 109), this);
                            return;
                        }
                    } else {
                        focusItemRef(confirmField);
                        String label = AppState.getString((short) 110);
                        display.showMessage(3, null, AppState.getString((short) 107, label), this);
                        return;
                    }
                } else {
                    focusItemRef(passwordField);
                    String label = AppState.getString((short) 108);
                    display.showMessage(3, null, AppState.getString((short) 107, label), this);
                    return;
                }
            case 5:
                query = searchField.text;
                break;
            case 7:
                // Mode 7 takes the search text and falls into mode 6, so only the search list
                // resends it.
                query = searchField.text;
            case 6:
                // With a previous page, the left key goes back even when a next page also exists;
                // it goes forward only when there is no previous page. For example, offset 0 with
                // 10 of 25 rooms moves to 10.
                if (hasPrevPage || hasNextPage) {
                    if (hasPrevPage) {
                        offset -= 10;
                        if (offset < 0) {
                            offset = 0;
                        }
                    } else {
                        offset += rooms.size();
                    }
                    requestRooms(query, offset, navItem.checked);
                    return;
                } else {
                    return;
                }
            case 8:
                String enteredPassword = passwordField.text;
                // An empty password is refused with a type-3 message; otherwise it is set on
                // selectedRoom before the join starts.
                if (enteredPassword.length() == 0) {
                    focusItemRef(passwordField);
                    String label = AppState.getString((short) 108);
                    display.showMessage(3, null, AppState.getString((short) 107, label), this);
                    return;
                } else {
                    selectedRoom.setPassword(enteredPassword);
                    enterRoom(selectedRoom);
                    return;
                }
            default:
                return;
        }
        // Reached only from modes 1 and 5, so every new query starts at the first room.
        offset = 0;
        requestRooms(query, offset, navItem.checked);
    }

    /**
     * result comes from AppController.getResultCode and is read per requestType. Under 3, 0 is a
     * room page, 1 moves on to the password form or creation, and 2 completes a join. Under 4, 2
     * drops selectedRoom, and any other result shows an error.
     */
    public final void onIq(IqStanza message, int requestType) {
        int result = AppController.getResultCode(message);
        switch (requestType) {
            case 3:
                switch (result) {
                    case 0:
                        // A page holds at most 10 rooms, matching the size requested in
                        // requestRooms.
                        rooms = AppController.parseRooms(message, 10);
                        // An empty page shows an error and keeps the current mode; totalRooms is
                        // updated only for a non-empty page.
                        if (rooms.size() > 0) {
                            totalRooms = AppController.getTotalCount(message);
                            // The search form or search list goes to list mode 7 and anything else
                            // goes to 6, so the right key later returns to the matching form.
                            if (mode != 5 && mode != 7) {
                                mode = 6;
                            } else {
                                mode = 7;
                            }
                            refresh();
                            display.closeDialog();
                            return;
                        } else {
                            display.showError(AppState.getString((short) 144), false, false);
                            return;
                        }
                    case 1:
                        // Mode 2 creates the room at once with selectedRoom's current password;
                        // other modes show the password form (mode 4) first.
                        if (mode != 2) {
                            mode = 4;
                            refresh();
                            display.closeDialog();
                            return;
                        } else {
                            AppController.createRoom(selectedRoom.name, selectedRoom.password);
                            return;
                        }
                    case 2:
                        ChatRoom room = AppState.getJoiningRoom();
                        display.openChat(room);
                        // A room joined while in mode 4, the new-room password form, is marked
                        // locked.
                        if (mode == 4) {
                            room.locked = true;
                        }
                        AppState.addJoinedRoom(room);
                        room.joined = true;
                        display.closeDialog();
                        return;
                    default:
                        return;
                }
            case 4:
                switch (result) {
                    case 2:
                        AppController.dropRoom(selectedRoom.name);
                        int category = AppCanvas.getErrorCategory((XmlElement) message);
                        int code = AppCanvas.getErrorCode((XmlElement) message);
                        // Only error category 1 with code 11 goes back and shows a message filled
                        // with the value 5; other errors with this result only drop the room.
                        if (category == 1 && code == 11) {
                            display.goBack();
                            display.showMessage(3, null, AppState.getString((short) 651, String.valueOf(5)), this);
                        }
                        return;
                    default:
                        String errorText = AppController.getErrorText(message);
                        // With no error text in the reply, a fixed fallback string is shown.
                        if (errorText == null) {
                            errorText = AppState.getString((short) 226);
                        }
                        display.showError(errorText, true, false);
                        return;
                }
            default:
        }
    }
}
