package unnamed;

import java.util.Vector;

/**
 * The UI controller under the name many files call it by. The one instance is a MainCanvas;
 * every member is AppCanvas's, but for the chat screen's statics declared here.
 */
public class AppController extends AppCanvas {
	AppController() {
	}

	// before a message goes out (or the editor is cancelled): the typing watch ends, telling the contact
	public static void setTyping(boolean typing) {
		// Only the end of typing resets the view (true: the watch is reset as well); a call with
		// true changes nothing here.
		if (!typing) {
			getChatScreen().getView().reset(true);
		}
	}

	// the message editor is closed: the typing watch no longer reads its caret
	public static void resetComposer() {
		getChatScreen().getView().setTextBox(null);
	}

	// the chat screen is left: no line of it stays selected
	public static void clearScreen() {
		ChatRoomManager.setSelectedIndex(ChatRoomManager.noSelection);
	}

	// the chat screen is left: the typing watch ends, telling the contact
	public static void resetChatState() {
		getChatScreen().stopCaret();
	}
	// ===== rooms (XEP-0045 at conference.<domain>): the requests of the room screens and the replies they read =====

	private static final String MUC = "http://jabber.org/protocol/muc";
	/**
	 * Counts every room query sent, so each id differs: "rooms0", "member1", "save2". isReply
	 * reads the kind back from the id's front.
	 */
	private static int requestCounter;

	/** Set by AppState.beginJoin and AppData.prepareGroupChat: the room's answer to the next join goes to the screen that waits. */
	public static boolean joinPending;

	private static String roomJid(String room) {
		return room.indexOf('@') != -1 ? room : room + "@conference." + AppState.getDomain();
	}

	/**
	 * The child is appended last under parent; the xmlns attribute is set only when one is given,
	 * so null leaves the parent's namespace.
	 */
	private static XmlElement add(XmlElement parent, String name, String xmlns) {
		XmlElement child = new XmlElement(name);
		if (xmlns != null) {
			child.setAttribute("xmlns", xmlns);
		}
		parent.addChild(child);
		return child;
	}

	private static void addText(XmlElement parent, String name, String text) {
		add(parent, name, null).setText(text);
	}

	private static void addField(XmlElement form, String var, String value) {
		XmlElement field = add(form, "field", null);
		field.setAttribute("var", var);
		addText(field, "value", value);
	}

	// an iq to the room (or the room service) with its query; the id names what it asks for, which the replies are told apart by
	private static IqStanza roomQuery(String type, String kind, String to, String xmlns) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", type);
		iq.setAttribute("to", to);
		// The kind followed by the counter, e.g. "occupants7"; the reply carries the same id back.
		iq.setAttribute("id", kind + requestCounter++);
		add(iq, "query", xmlns);
		return iq;
	}

	private static void sendItem(String kind, String room, String jid, String nick, String affiliation, String role) {
		// A "list" is a get whose id names the affiliation, or the role when no affiliation is
		// given (requestParticipants: "participant3"); any other kind is a set whose id is the
		// kind ("change4").
		IqStanza iq = roomQuery(kind.equals("list") ? "get" : "set", kind.equals("list") ? affiliation != null ? affiliation : role : kind, roomJid(room), MUC + "#admin");
		// Only the attributes given are set; a null one is left off the item.
		XmlElement item = add(iq.getChild("query"), "item", null);
		if (jid != null) {
			item.setAttribute("jid", jid);
		}
		if (nick != null) {
			item.setAttribute("nick", nick);
		}
		if (affiliation != null) {
			item.setAttribute("affiliation", affiliation);
		}
		if (role != null) {
			item.setAttribute("role", role);
		}
		AppCanvas.storeStanza(iq);
	}

	private static boolean isReply(XmlElement result, String kind) {
		String id = result.getAttribute("id");
		// The kind must be followed directly by a digit: this keeps one kind from matching an id
		// whose kind merely begins with it, and keeps an id of just the kind from matching.
		return id != null && id.startsWith(kind) && id.length() > kind.length() && Character.isDigit(id.charAt(kind.length()));
	}

	// the nicks of a list reply (the local part of each item's jid where it names no nick); null when it lists none
	private static String[] getNames(XmlElement result, String attribute) {
		XmlElement query = result.getChild("query");
		Vector items = query == null ? null : query.getChildrenNamed("item");
		// No query, or a query without items, gives null rather than an empty array.
		if (items == null || items.size() == 0) {
			return null;
		}
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String name = item.getAttribute(attribute);
			// An item without the attribute falls back to the name part of its jid.
			names[i] = name != null ? name : Contact2.getNameFromJid(item.getAttribute("jid"));
		}
		return names;
	}

	// one page of the public rooms: disco#items with a result set, narrowed by a form to names with query and, checked, to rooms with occupants
	public static void requestRoomList(String query, int count, int start, boolean checked) {
		// The id is "rooms<n>"; the reply's disco#items query makes getResultCode return 0.
		IqStanza iq = roomQuery("get", "rooms", "conference." + AppState.getDomain(), "http://jabber.org/protocol/disco#items");
		XmlElement set = add(iq.getChild("query"), "set", "http://jabber.org/protocol/rsm");
		// Result set paging: max is the page size, index the position of the page's first room in
		// the whole list.
		addText(set, "max", String.valueOf(count));
		addText(set, "index", String.valueOf(start));
		XmlElement form = add(iq.getChild("query"), "x", "jabber:x:data");
		form.setAttribute("type", "submit");
		addField(form, "name", query);
		// The form sends "1" or "0", not true/false.
		addField(form, "nonempty", checked ? "1" : "0");
		AppCanvas.storeStanza(iq);
	}

	// the rooms of a list reply, at most count: <item jid="name@conference.dom" name users max locked/>
	public static Vector parseRooms(XmlElement result, int count) {
		Vector rooms = new Vector();
		// The reply must hold a query. Every item must carry numeric users and max attributes, as
		// Integer.parseInt takes no missing or non-numeric value.
		Vector items = result.getChild("query").getChildrenNamed("item");
		// Items beyond count are not read, even when the server sends more.
		for (int i = 0; items != null && i < items.size() && i < count; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			ChatRoom room = new ChatRoom();
			room.jid = Contact2.getNameFromJid(item.getAttribute("jid"));
			// A room without a name is shown by the name part of its jid.
			room.name = item.getAttribute("name") != null ? item.getAttribute("name") : room.jid;
			room.userCount = Integer.parseInt(item.getAttribute("users"));
			room.maxUsers = Integer.parseInt(item.getAttribute("max"));
			room.locked = "1".equals(item.getAttribute("locked"));
			rooms.addElement(room);
		}
		return rooms;
	}

	// the number of rooms the whole list has (the result set's count)
	public static int getTotalCount(XmlElement result) {
		// The reply must hold query/set/count with a number; the count is the whole list's size,
		// not this page's.
		return Integer.parseInt(result.getChild("query").getChild("set").getChild("count").getText());
	}

	/**
	 * What a room reply says: 0 a room list, 1 the room did not exist (our join made it: status
	 * 201), 2 we are in it (status 110) or its set-up was answered (a muc#owner query, also in the
	 * error that refuses it); -1 anything else.
	 */
	public static int getResultCode(XmlElement stanza) {
		XmlElement query = stanza.getChild("query");
		String xmlns = query == null ? null : query.getAttribute("xmlns");
		// The query's namespace decides before any status: a list reply is 0 whatever else it
		// holds.
		if ("http://jabber.org/protocol/disco#items".equals(xmlns)) {
			return 0;
		}
		// The owner query is echoed in an error reply too, so a refused set-up also gives 2.
		if ((MUC + "#owner").equals(xmlns)) {
			return 2;
		}
		Vector statuses = stanza.getChild("x") == null ? null : stanza.getChild("x").getChildrenNamed("status");
		int code = -1;
		for (int i = 0; statuses != null && i < statuses.size(); i++) {
			String status = ((XmlElement) statuses.elementAt(i)).getAttribute("code");
			// 201 returns at once, so a room we made counts as made even when 110 comes with it,
			// in either order.
			if ("201".equals(status)) {
				return 1;
			}
			if ("110".equals(status)) {
				// 110 is only remembered; a later 201 in the same list still wins.
				code = 2;
			}
		}
		return code;
	}

	// joins the room of that name with the user's name as nick, with the password of the room being joined
	public static void joinRoom(String roomName) {
		ChatRoom joining = AppState.getJoiningRoom();
		// The password is used only when the room being joined is the one named; any other room is
		// joined without one.
		String password = joining != null && roomName.equals(joining.name) ? joining.password : null;
		joinRoom(roomJid(roomName), AppState.getAccount().username, true, password);
	}

	// a room our join made is set up (muc#owner form): with a password, or open; the room is then kept and listed
	public static void createRoom(String name, String password) {
		IqStanza iq = roomQuery("set", "create", roomJid(name), MUC + "#owner");
		XmlElement form = add(iq.getChild("query"), "x", "jabber:x:data");
		form.setAttribute("type", "submit");
		// Without a password the room is made open: flag "0" and an empty secret.
		addField(form, "muc#roomconfig_passwordprotectedroom", password != null ? "1" : "0");
		addField(form, "muc#roomconfig_roomsecret", password != null ? password : "");
		AppCanvas.storeStanza(iq);
	}

	public static boolean isValidRoomName(String name) {
		for (int i = 0; i < name.length(); i++) {
			// A character passes when it is a digit or has distinct lower and upper case; spaces,
			// punctuation and letters without case fail. An empty name passes, as the loop never
			// runs.
			if (!Character.isDigit(name.charAt(i)) && Character.toLowerCase(name.charAt(i)) == Character.toUpperCase(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	// text to a room (its name, or a group chat's room) goes to the room's jid
	public static void sendMessage(String to, String text) {
		// A name without '@' is taken as a room name; a full jid (a group chat's room) is sent to
		// unchanged.
		AppCanvas.sendMessage(to.indexOf('@') == -1 ? roomJid(to) : to, text);
	}

	// to a room occupant (room@conference.dom/nick) alone
	public static void sendPrivate(Contact2 contact, String text) {
		MessageStanza message = new MessageStanza(contact.getJid(), text);
		message.setType(2);
		AppCanvas.storeStanza(message);
	}

	// mediated invitations (the room passes them on) to each jid
	public static void inviteToGroupChat(String roomJid, String[] jids) {
		// One message per jid; an empty array sends nothing.
		for (int i = 0; i < jids.length; i++) {
			// roomJid leaves a jid that already holds '@' as it is.
			MessageStanza message = new MessageStanza(roomJid(roomJid));
			add(add(message, "x", MUC + "#user"), "invite", null).setAttribute("to", jids[i]);
			AppCanvas.storeStanza(message);
		}
	}

	// a room or group chat is left
	public static void requestRemoval(String groupId) {
		leaveRoom(groupId);
	}

	// the participants of a room: first the members (to mark them), then the occupants
	public static void requestMembers(String room) {
		// The member list's id is "member<n>", which isAffiliationResponse matches; the occupants
		// query's "occupants<n>" is matched by isMembersResponse.
		sendItem("list", room, null, null, "member", null);
	}

	public static void requestOccupants(String room) {
		AppCanvas.storeStanza(roomQuery("get", "occupants", roomJid(room), "http://jabber.org/protocol/disco#items"));
	}

	// the admin menu's lists: participants (to kick), banned users, admins, owners
	public static void requestParticipants(String room) {
		sendItem("list", room, null, null, null, "participant");
	}

	public static void requestBanned(String room) {
		sendItem("list", room, null, null, "outcast", null);
	}

	public static void requestAdmins(String room) {
		sendItem("list", room, null, null, "admin", null);
	}

	public static void requestOwners(String room) {
		sendItem("list", room, null, null, "owner", null);
	}

	// the change picked from a list: the participant is kicked, the ban lifted, the admin or owner demoted
	public static void kickParticipant(String room, String nick) {
		// Role none on a nick removes the occupant from the room now without changing their
		// affiliation.
		sendItem("change", room, null, nick, null, "none");
	}

	/**
	 * Lifting a ban and removing an admin send the same change: affiliation none for that jid.
	 */
	public static void liftBan(String room, String jid) {
		sendItem("change", room, jid, null, "none", null);
	}

	public static void removeAdmin(String room, String jid) {
		sendItem("change", room, jid, null, "none", null);
	}

	public static void demoteOwner(String room, String jid, String nick) {
		// The owner keeps admin affiliation instead of losing all of it.
		sendItem("change", room, jid, nick, "admin", null);
	}

	// the marked participants become the room's members
	public static void saveMembers(String room) {
		// One item per picked jid, all in one set; with no names picked the query goes out empty.
		// The id "save<n>" is matched by isSaveAck.
		IqStanza iq = roomQuery("set", "save", roomJid(room), MUC + "#admin");
		for (int i = 0; i < ChatRoomManager.selectedNames.size(); i++) {
			XmlElement item = add(iq.getChild("query"), "item", null);
			item.setAttribute("jid", (String) ChatRoomManager.selectedNames.elementAt(i));
			item.setAttribute("affiliation", "member");
		}
		AppCanvas.storeStanza(iq);
	}

	public static boolean isMembersResponse(XmlElement result) {
		return isReply(result, "occupants");
	}

	public static String[] getMembers(XmlElement result) {
		return getNames(result, "name");
	}

	public static boolean isAffiliationResponse(XmlElement result) {
		return isReply(result, "member");
	}

	// the members' nicks; their jids are kept in currentNames, which the marks are compared with
	public static String[] getAffiliations(XmlElement result) {
		String[] names = getNames(result, "nick");
		// Made anew on every call, so a reply without members leaves currentNames empty rather
		// than the previous list.
		currentNames = new Vector();
		for (int i = 0; names != null && i < names.length; i++) {
			currentNames.addElement(names[i].toLowerCase() + "@" + AppState.getDomain());
		}
		return names;
	}

	public static boolean isSaveAck(XmlElement result) {
		return isReply(result, "save");
	}

	public static boolean isNicknameResponse(XmlElement result) {
		return isReply(result, "participant");
	}

	public static String[] getNicknames(XmlElement result) {
		return getNames(result, "nick");
	}

	public static boolean isOwnerResponse(XmlElement result) {
		return isReply(result, "owner");
	}

	public static String[] getOwners(XmlElement result) {
		return getNames(result, "nick");
	}

	public static boolean isAdminResponse(XmlElement result) {
		return isReply(result, "admin");
	}

	public static String[] getAdmins(XmlElement result) {
		return getNames(result, "nick");
	}

	public static boolean isBanResponse(XmlElement result) {
		return isReply(result, "outcast");
	}

	public static String[] getBanned(XmlElement result) {
		return getNames(result, "nick");
	}

	/**
	 * A presence from a room (AppState.processPresence hands them here). While a join waits, the
	 * room's answer (our own presence back, or its error) goes to the screen that asked as the
	 * reply to its request. Otherwise an occupant comes or goes in an open room or group chat,
	 * and our own presence tells our place in the room, or that we are out of it.
	 */
	public static void onRoomPresence(ScreenEvent presence, int type) {
		String from = presence.getAttribute("from");
		String nick = Contact2.extractResource(from);
		XmlElement x = presence.getChild("x");
		XmlElement item = x == null ? null : x.getChild("item");
		// Own means our own presence: status 201 or 110 in its x.
		boolean own = getResultCode(presence) > 0;
		// The first own presence or error after a join answers it; joinPending is cleared so later
		// presences are handled as usual.
		if (joinPending && (own || type == 1)) {
			joinPending = false;
			IqStanza reply = new IqStanza();
			reply.setAttribute("type", type == 1 ? "error" : "result");
			reply.setAttribute("from", from);
			// The presence's children go into an iq reply, so the waiting screen reads the join's
			// statuses (and getResultCode works) as for any other iq answer.
			reply.children = presence.children;
			ChatRoom joining = AppState.getJoiningRoom();
			// The affiliation and role are copied before the reply is processed, so the screen
			// that receives it already sees them.
			if (joining != null && item != null) {
				joining.affiliation = item.getAttribute("affiliation");
				joining.role = item.getAttribute("role");
			}
			AppState.getConnection().processStanza(reply);
			return;
		}
		// Only a from with a resource (room/nick) is looked up, and only while the list manager
		// exists.
		Object room = ChatRoomManager.getListManager() == null || nick == null ? null : ChatRoomManager.findById(from);
		Contact2 occupant = AppState.findContact(from) != null ? AppState.findContact(from) : AppState.findGroupChat(from);
		if (occupant != null && (type == 2 || type == 3)) {
			occupant.presence = type;
		}
		// Our own checks come before the join and leave notices, so our own presence is not shown
		// as another occupant coming or going.
		if (room instanceof ChatRoom && own && type == 3 && ((ChatRoom) room).joined) {
			// we are put out of the room (kicked: 307): told, with OK, and the room closed as when we leave it
			getChatScreen().selectAndClose(room);
			AppCanvas.getInstance().showMessage(4, ((ChatRoom) room).name, AppState.getString((short) 135), null);
		} else if (room instanceof ChatRoom && own && item != null) {
			((ChatRoom) room).affiliation = item.getAttribute("affiliation");
			((ChatRoom) room).role = item.getAttribute("role");
		} else if (room instanceof ChatRoom && type == 2) {
			ChatRoomManager.addJoinNotice((ChatRoom) room, nick);
		} else if (room instanceof ChatRoom && type == 3) {
			ChatRoomManager.addLeaveNotice((ChatRoom) room, nick);
		} else if (room instanceof ContactGroup && !own && (type == 2 || type == 3)) {
			// Occupants are taken as users of the own domain by nick; an unknown one gets a new
			// RosterItem that is not added to the roster.
			RosterItem member = AppState.findRosterItem(nick + "@" + AppState.getDomain());
			if (member == null) {
				member = new RosterItem(nick + "@" + AppState.getDomain(), nick, null);
			}
			if (type == 2) {
				getChatScreen().addBuddyToGroup((ContactGroup) room, member);
			} else if (ChatRoomManager.getCurrentItem() instanceof ContactGroup) {
				getChatScreen().removeBuddyFromGroup(room, member);
			} else {
				ChatLog.removeMember(room, member);
				ChatRoomManager.addLine(room, "GROUP", AppState.getString((short) 167, member.getDisplayName()));
			}
		}
	}
}
