package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import launcher.Launcher;

/**
 * The store's members that the files call as AppState (the members also called as AppData are in
 * AppData): language pack, settings records, templates, session state and the connection notices.
 *
 * Language pack data (the part after the 2-byte length and the xor byte): UTF-8 text, one string
 * per line as "id=text", id a decimal number. In the text "\n" stands for a line break and "\\"
 * for a backslash; "{0}", "{1}".. are the places of the arguments. Empty lines and lines starting
 * with '#' are skipped.
 */
public final class AppState extends AppData {

	private static Vector templates;
	private static Vector pendingRequests = new Vector();
	private static Vector pendingMessages;
	private static Hashtable connectedAccounts = new Hashtable();
	private static Vector searchResults = new Vector();
	private static Vector messageHistory = new Vector();
	private static Vector invites = new Vector();
	private static ChatRoom joiningRoom;
	private static ChatRoom createdRoom;
	private static Timer timer;
	private static boolean digestAuth;
	// the sign-in on the stream: 0 none yet, 1 auth sent, 2 restarting, 3 bind, 4 session, 5 roster asked, 6 signed in
	private static int signInStep;
	private static boolean loginPending;
	private static boolean retrying;
	private static boolean syncing;
	private static boolean online;
	private static boolean loading;
	private static Launcher application;
	private static int status;
	private static String nickname;
	private static String statusMessage;
	private static String deviceProfile;

	/** The own profile as last saved from the profile screen. */
	public static UserProfile profile;

	/** Splash logo; null selects the built-in splash image. */
	public static Image logoImage;

	/** Error line of the splash screen; null shows none. */
	public static String statusText;

	/** The address of a chat link kept from the chat's menu (ChatRoomManager dialog 92), opened by the settings' account menu; null for none. */
	public static String pendingUrl;

	/** Time of the first and of the last offline session, 0 while there is no record of it. */
	public static long firstOnlineTime;

	public static long lastOfflineTime;
	public static String firstOnlineRecord;
	public static String lastOfflineRecord;

	public static boolean hasLanguage() {
		return strings != null;
	}

	/** Reads a language pack's data (format in the class comment) into the string table. */
	public static void loadLanguage(byte[] data) {
		String text;
		try {
			// UTF-8 is required of every Java ME platform; the default encoding is only a
			// fallback.
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(data);
		}
		// 800 slots suit the usual ids; a larger id grows the table.
		String[] table = new String[800];
		int pos = 0;
		// A leading byte-order mark (U+FEFF) would otherwise become part of the first id and make
		// it unparsable.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			pos = 1;
		}
		while (pos < text.length()) {
			int end = text.indexOf('\n', pos);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(pos, end);
			pos = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// Skips lines without '=', lines with an empty id ("=x") and comments. A line that is
			// only "#" has no '=' and is skipped too.
			if (eq <= 0 || line.charAt(0) == '#') {
				continue;
			}
			int id;
			try {
				id = Integer.parseInt(line.substring(0, eq).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			// Ids are capped at Short.MAX_VALUE because strings are looked up with a short id.
			if (id < 0 || id > Short.MAX_VALUE) {
				continue;
			}
			if (id >= table.length) {
				// Grows to 100 past the id. Id 900 gives a table of 1000 slots.
				String[] bigger = new String[id + 100];
				System.arraycopy(table, 0, bigger, 0, table.length);
				table = bigger;
			}
			// A repeated id keeps the last line's text.
			table[id] = unescape(line.substring(eq + 1));
		}
		// The new table replaces the old one whole; ids the new pack lacks become null.
		strings = table;
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') == -1) {
			return s;
		}
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A lone backslash at the end is kept. "\n" gives a line break, and any other escaped
			// character stands for itself: "\\" gives "\" and "\=" gives "=".
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				b.append(next == 'n' ? '\n' : next);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Keeps a language pack's data in the record store, so the next start finds it. */
	public static void saveLanguage(byte[] data) {
		writeStore("NLang", data);
	}

	public static void setSettings(Settings s) {
		settings = s;
	}

	/** Makes sure the stored state is loaded before anything reads it. */
	public static void ensureInitialized() {
		// Only the first call reads the record stores; later calls keep the settings in memory.
		if (settings == null) {
			applySettings(loadSettings());
		}
	}

	/**
	 * Reads the stored settings (defaults when there are none), and with them the stored language
	 * pack, accounts and templates.
	 */
	public static Settings loadSettings() {
		// The language pack is loaded first; the accounts and roster follow, then the settings
		// record.
		byte[] pack = readStore("NLang");
		if (pack != null) {
			loadLanguage(pack);
		}
		loadAccounts();
		loadRoster();
		Settings s = new Settings();
		byte[] data = readStore("NSettings");
		if (data != null) {
			try {
				readSettings(new DataInputStream(new ByteArrayInputStream(data)), s);
			} catch (IOException e) {
				ErrorLogger.log(e, "AppState.loadSettings()");
				// A record that is short or damaged discards every value read so far, so the
				// settings start again from defaults.
				s = new Settings();
			}
		}
		return s;
	}

	public static void applySettings(Settings s) {
		settings = s;
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeSettings(new DataOutputStream(bytes), getSettings());
			writeStore("NSettings", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveSettings()");
		}
	}

	/** Every field of Settings, in declaration order. */
	private static void writeSettings(DataOutputStream out, Settings s) throws IOException {
		out.writeBoolean(s.debug);
		out.writeBoolean(s.verbose);
		out.writeInt(s.listWidth);
		out.writeInt(s.listHeight);
		out.writeInt(s.iconWidth);
		out.writeInt(s.iconHeight);
		out.writeInt(s.thumbWidth);
		out.writeInt(s.thumbHeight);
		writeString(out, s.username);
		writeString(out, s.password);
		out.writeBoolean(s.autoConnect);
		out.writeBoolean(s.useProxy);
		writeString(out, s.proxyHost);
		out.writeBoolean(s.useSsl);
		out.writeBoolean(s.reconnect);
		writeString(out, s.proxyUser);
		out.writeInt(s.retryCount);
		out.writeInt(s.screenFontSize);
		out.writeInt(s.menuFontSize);
		out.writeBoolean(s.sendReceipts);
		out.writeBoolean(s.confirmMessages);
		out.writeBoolean(s.encrypted);
		writeString(out, s.version);
		out.writeBoolean(s.vibrate);
		out.writeBoolean(s.showTime);
		out.writeBoolean(s.autoLogin);
		writeString(out, s.language);
		out.writeBoolean(s.compactMode);
		writeString(out, s.theme);
		out.writeBoolean(s.showStatus);
		out.writeBoolean(s.showAvatars);
		out.writeBoolean(s.fullScreen);
		out.writeBoolean(s.lockKeypad);
		out.writeBoolean(s.playSound);
		out.writeBoolean(s.silent);
		out.writeBoolean(s.showOnline);
		writeString(out, s.lastServer);
		out.writeInt(s.fontSize);
		out.writeBoolean(s.dirty);
		out.writeInt(s.timeout);
		out.writeInt(s.maxItems);
		out.writeInt(s.selectedIndex);
		out.writeBoolean(s.showPresence);
		out.writeBoolean(s.keepAlive);
		out.writeBoolean(s.hideInvisiblePrompt);
		out.writeBoolean(s.sessionActive);
		writeString(out, s.email);
		writeString(out, s.phoneNumber);
		writeString(out, s.countryName);
		writeString(out, s.countryCode);
		out.writeBoolean(s.returnToMain);
		out.writeBoolean(s.regionSelected);
		out.writeInt(s.accountMode);
		out.writeBoolean(s.registered);
		out.writeBoolean(s.confirmed);
		out.writeInt(s.signupType);
		writeString(out, s.snapshotEncoding);
		out.writeBoolean(s.useDefaultEncoding);
	}

	/**
	 * Must read exactly the fields writeSettings writes, in the same order and types. A field
	 * added at the end makes an older, shorter record hit the end of its data. That IOException
	 * sends loadSettings back to all defaults, not only the new field's.
	 */
	private static void readSettings(DataInputStream in, Settings s) throws IOException {
		s.debug = in.readBoolean();
		s.verbose = in.readBoolean();
		s.listWidth = in.readInt();
		s.listHeight = in.readInt();
		s.iconWidth = in.readInt();
		s.iconHeight = in.readInt();
		s.thumbWidth = in.readInt();
		s.thumbHeight = in.readInt();
		s.username = readString(in);
		s.password = readString(in);
		s.autoConnect = in.readBoolean();
		s.useProxy = in.readBoolean();
		s.proxyHost = readString(in);
		s.useSsl = in.readBoolean();
		s.reconnect = in.readBoolean();
		s.proxyUser = readString(in);
		s.retryCount = in.readInt();
		s.screenFontSize = in.readInt();
		s.menuFontSize = in.readInt();
		s.sendReceipts = in.readBoolean();
		s.confirmMessages = in.readBoolean();
		s.encrypted = in.readBoolean();
		s.version = readString(in);
		s.vibrate = in.readBoolean();
		s.showTime = in.readBoolean();
		s.autoLogin = in.readBoolean();
		s.language = readString(in);
		s.compactMode = in.readBoolean();
		s.theme = readString(in);
		s.showStatus = in.readBoolean();
		s.showAvatars = in.readBoolean();
		s.fullScreen = in.readBoolean();
		s.lockKeypad = in.readBoolean();
		s.playSound = in.readBoolean();
		s.silent = in.readBoolean();
		s.showOnline = in.readBoolean();
		s.lastServer = readString(in);
		s.fontSize = in.readInt();
		s.dirty = in.readBoolean();
		s.timeout = in.readInt();
		s.maxItems = in.readInt();
		s.selectedIndex = in.readInt();
		s.showPresence = in.readBoolean();
		s.keepAlive = in.readBoolean();
		s.hideInvisiblePrompt = in.readBoolean();
		s.sessionActive = in.readBoolean();
		s.email = readString(in);
		s.phoneNumber = readString(in);
		s.countryName = readString(in);
		s.countryCode = readString(in);
		s.returnToMain = in.readBoolean();
		s.regionSelected = in.readBoolean();
		s.accountMode = in.readInt();
		s.registered = in.readBoolean();
		s.confirmed = in.readBoolean();
		s.signupType = in.readInt();
		s.snapshotEncoding = readString(in);
		s.useDefaultEncoding = in.readBoolean();
	}

	/** The first start (no language pack yet) goes through setup; later starts go straight on. */
	public static boolean isConfigured() {
		return hasLanguage();
	}

	/** First start: the splash shows, and AppCanvas.proceed() opens the language list from it. */
	public static void showSetup() {
		AppCanvas.requestRepaint();
	}

	/** Saves everything that is kept in record stores. */
	public static void saveAll() {
		saveSettings();
		saveAccounts();
		saveTemplates();
		saveRoster();
		// Lists are keyed by their Integer type, and only lists held here are saved.
		Enumeration types = lists.keys();
		while (types.hasMoreElements()) {
			saveList(((Integer) types.nextElement()).intValue());
		}
		if (sentRequests != null) {
			saveSentRequests();
		}
		if (phoneEntries != null) {
			savePhoneEntries();
		}
	}

	/** Deletes a record store and forgets the copy of it held here. */
	public static void clearStore(String storeName) {
		deleteStore(storeName);
		// List stores exist for types 1 to 7; a matching name drops that list's cached copy.
		for (int type = 1; type <= 7; type++) {
			if (storeName.equals(listStoreName(type))) {
				lists.remove(new Integer(type));
			}
		}
		if (storeName.equals("NSubscReq")) {
			sentRequests = null;
		}
		if (storeName.equals("NPhnLst")) {
			// the phone list and its last synchronised copy go together
			phoneEntries = null;
			deleteStore("NPhnSync");
		}
	}

	// ========== ACCOUNTS ==========

	/** Adds the account, or replaces the equal one, and keeps the list. */
	public static void addAccount(Account account) {
		loadAccounts();
		int index = accounts.indexOf(account);
		if (index != -1) {
			// The equal account is replaced by the new object; if it was current, current follows,
			// so currentAccount stays an element of the list.
			if (accounts.elementAt(index) == currentAccount) {
				currentAccount = account;
			}
			accounts.setElementAt(account, index);
		} else {
			accounts.addElement(account);
		}
		saveAccounts();
	}

	public static void setCurrentAccount(Account account) {
		loadAccounts();
		// Null clears the current account and leaves the list as it is.
		if (account != null && !accounts.contains(account)) {
			accounts.addElement(account);
		}
		currentAccount = account;
		saveAccounts();
	}

	/** Keeps the accounts after a change of one of them. */
	public static void saveAccount(Account account) {
		loadAccounts();
		if (!accounts.contains(account)) {
			accounts.addElement(account);
		}
		saveAccounts();
	}

	/**
	 * Forgets what belonged to the previous user (roster, groups, requests and their notice, rooms, gateways, own
	 * nickname, status and profile); the account list and the current account stay.
	 */
	public static void resetAccount() {
		rosterItems.removeAllElements();
		deleteStore("NRoster");
		// Groups and defaultGroup are cleared under the same lock on groups.
		synchronized (groups) {
			groups.removeAllElements();
			defaultGroup = null;
		}
		currentGroup = null;
		pendingRequests.removeAllElements();
		// Slot 3 of the notices counts the pending contact requests, as in processPresence.
		AppCanvas.notificationCounts[3] = 0;
		pendingMessages = null;
		groupChats.removeAllElements();
		joinedRooms.removeAllElements();
		searchResults.removeAllElements();
		messageHistory.removeAllElements();
		connectedAccounts.clear();
		joiningRoom = null;
		createdRoom = null;
		nickname = null;
		statusMessage = null;
		profile = null;
	}

	/** The own nickname as last set; "" when none is set. */
	public static String getNickname() {
		return nickname == null ? "" : nickname;
	}

	public static void setNickname(String name) {
		nickname = name;
	}

	/** The own status message; "" when none is set. */
	public static String getStatusText() {
		return statusMessage == null ? "" : statusMessage;
	}

	public static void setStatus(String text) {
		statusMessage = text;
	}

	/** The number of unread entries of that type. */
	public static int getCount(int type) {
		Vector v = list(type);
		int count = 0;
		for (int i = 0; i < v.size(); i++) {
			if (!((HistoryEntry) v.elementAt(i)).read) {
				count++;
			}
		}
		return count;
	}

	public static void setRead(int type, int id, boolean read) {
		HistoryEntry e = findEntry(type, id);
		if (e != null) {
			e.read = read;
			saveList(type);
		}
	}

	/** Marks every entry of that type from that jid. */
	public static void setReadFrom(int type, String from, boolean read) {
		Vector v = list(type);
		boolean changed = false;
		for (int i = 0; i < v.size(); i++) {
			HistoryEntry e = (HistoryEntry) v.elementAt(i);
			// The jid is compared ignoring case; only entries that change make the list be saved.
			if (e.read != read && e.from != null && e.from.equalsIgnoreCase(from)) {
				e.read = read;
				changed = true;
			}
		}
		if (changed) {
			saveList(type);
		}
	}

	/** The text of the newest entry of that type from that jid; null when there is none. */
	public static String getLastText(int type, String from) {
		Vector v = list(type);
		for (int i = 0; i < v.size(); i++) {
			HistoryEntry e = (HistoryEntry) v.elementAt(i);
			// Returns the first match in list order.
			if (e.from != null && e.from.equalsIgnoreCase(from)) {
				return e.title;
			}
		}
		return null;
	}

	// ========== TEMPLATES ==========

	/** The message templates (Option: key is the text); the defaults until any are stored. */
	public static Vector getTemplates() {
		if (templates != null) {
			return templates;
		}
		Vector v = new Vector();
		byte[] data = readStore("NTmpl");
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					v.addElement(new Option(readString(in), readString(in)));
				}
			} catch (IOException e) {
				// A record that fails part way keeps the templates read before the error, and
				// those are cached.
				ErrorLogger.log(e, "AppState.getTemplates()");
			}
		} else if (hasLanguage()) {
			Option[] defaults = Option.createDefaults();
			for (int i = 0; i < defaults.length; i++) {
				v.addElement(defaults[i]);
			}
		} else {
			// the defaults are texts of the language pack: keep nothing until one is installed
			return v;
		}
		templates = v;
		return templates;
	}

	/** Adds the templates that are not kept yet (a renamed one is the same object) and keeps them all. */
	public static void saveTemplates(Option[] items) {
		Vector v = getTemplates();
		for (int i = 0; i < items.length; i++) {
			// Contains compares with equals, so an equal template is not added twice.
			if (!v.contains(items[i])) {
				v.addElement(items[i]);
			}
		}
		saveTemplates();
	}

	public static void deleteTemplate(Option item) {
		getTemplates().removeElement(item);
		saveTemplates();
	}

	public static void deleteAllTemplates() {
		getTemplates().removeAllElements();
		saveTemplates();
	}

	private static void saveTemplates() {
		// Nothing is written while templates were never cached, for example before any language
		// pack.
		if (templates == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(templates.size());
			for (int i = 0; i < templates.size(); i++) {
				Option o = (Option) templates.elementAt(i);
				writeString(out, o.title);
				writeString(out, o.key);
			}
			writeStore("NTmpl", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveTemplates()");
		}
	}

	/**
	 * Applies roster items (a roster push, or the roster reply): the item with the same jid takes the
	 * new values (items[i] becomes that item), a new one gets its live contact; an item with status
	 * -1 is removed. Each goes into its groups; the roster is kept and the listeners hear 8.
	 */
	public static void setRosterItems(RosterItem[] items) {
		// A null array changes nothing but still saves the roster and notifies listeners.
		for (int i = 0; items != null && i < items.length; i++) {
			RosterItem old = findRosterItem(items[i].jid);
			// Status -1 marks an item to remove. If the jid is unknown, nothing is added.
			if (old != null && items[i].status != -1) {
				// the item stays the same object (groups, rows and the live contact hold it): it takes the new values
				old.name = items[i].name;
				old.groups = items[i].groups;
				old.status = items[i].status;
				old.subscription = items[i].subscription;
				// Callers see the kept object in items: onSignInReply removes items[i] from the
				// old roster by this identity.
				items[i] = old;
			} else if (old != null) {
				rosterItems.removeElement(old);
				dropFromGroups(old);
			} else if (items[i].status != -1) {
				rosterItems.addElement(items[i]);
			}
			if (items[i].status != -1) {
				// Items read from the record store have no live contact until they pass through
				// here.
				if (items[i].session == null) {
					items[i].session = new Contact2(items[i]);
				}
				placeInGroups(items[i]);
			}
		}
		saveRoster();
		notifyListeners(null, null, 8);
	}

	/** Puts the item in the all-contacts group and in each of its groups (a missing one is made), and out of the others; each in its sorted place. */
	static void placeInGroups(RosterItem item) {
		ContactGroup all = getDefaultGroup();
		// The last element of groups is never touched here; new groups go in before it, so it
		// stays last.
		for (int i = 0; i < groups.size() - 1; i++) {
			ContactGroup g = (ContactGroup) groups.elementAt(i);
			boolean member = g == all;
			// Group names are compared case-sensitively; the all-contacts group always takes the
			// item.
			for (int k = 0; !member && item.groups != null && k < item.groups.length; k++) {
				member = g.name.equals(item.groups[k]);
			}
			if (!member) {
				g.removeItem(item);
			} else {
				if (!g.getItems().contains(item)) {
					g.addItem(item);
				}
				g.getSortedItems();
				g.insertSorted(item);
			}
		}
		for (int k = 0; item.groups != null && k < item.groups.length; k++) {
			if (findGroup(item.groups[k]) == null) {
				// After a missing group is made the whole placement runs again, so the new group
				// gets the item. Each run adds at most one group, so there are no more runs than
				// the item has groups.
				groups.insertElementAt(new ContactGroup(item.groups[k]), groups.size() - 1);
				placeInGroups(item);
				return;
			}
		}
	}

	static void dropFromGroups(RosterItem item) {
		for (int i = 0; i < groups.size() - 1; i++) {
			((ContactGroup) groups.elementAt(i)).removeItem(item);
		}
	}

	public static void deleteContact(RosterItem item) {
		RosterItem old = findRosterItem(item.jid);
		if (old != null) {
			rosterItems.removeElement(old);
			dropFromGroups(old);
			saveRoster();
		}
	}

	private static void loadRoster() {
		byte[] data = readStore("NRoster");
		if (data == null) {
			return;
		}
		// The roster is cleared only when a record exists. If reading fails part way, the items
		// read before the error stay.
		rosterItems.removeAllElements();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String jid = readString(in);
				String name = readString(in);
				String[] itemGroups = new String[in.readInt()];
				for (int g = 0; g < itemGroups.length; g++) {
					itemGroups[g] = readString(in);
				}
				RosterItem item = new RosterItem(jid, name, itemGroups);
				// Status and subscription are stored as single bytes, so both must stay within
				// -128..127.
				item.status = in.readByte();
				item.subscription = in.readByte();
				rosterItems.addElement(item);
			}
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.loadRoster()");
		}
	}

	/** Replaces the live contacts; null forgets them all. */
	public static void setContacts(Contact2[] list) {
		contacts.removeAllElements();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				contacts.addElement(list[i]);
			}
		}
	}

	public static void addGroupChat(Contact2 chat) {
		if (!groupChats.contains(chat)) {
			groupChats.addElement(chat);
		}
	}

	/** Incoming subscription requests (RosterItem), oldest first. */
	public static Vector getPendingRequests() {
		return pendingRequests;
	}

	public static int getRequestCount() {
		return pendingRequests.size();
	}

	public static Vector getPendingMessages() {
		return pendingMessages;
	}

	public static void setPendingMessages(Vector messages) {
		pendingMessages = messages;
	}

	/** The gateways (network names) the user has an account on, as keys. */
	public static Hashtable getConnectedAccounts() {
		return connectedAccounts;
	}

	public static void rememberAccount(String gateway) {
		connectedAccounts.put(gateway, gateway);
	}

	public static ContactGroup getSelectedGroup() {
		return currentGroup;
	}

	// ========== ROOMS ==========

	public static ChatRoom getJoiningRoom() {
		return joiningRoom;
	}

	public static void setJoiningRoom(ChatRoom room) {
		joiningRoom = room;
	}

	public static void setCreatedRoom(ChatRoom room) {
		createdRoom = room;
	}

	public static void addJoinedRoom(ChatRoom room) {
		if (!joinedRooms.contains(room)) {
			joinedRooms.addElement(room);
		}
	}

	/** Rooms found by the last room search (ChatRoom). */
	public static Vector getSearchResults() {
		return searchResults;
	}

	public static void clearSearch() {
		searchResults.removeAllElements();
	}

	public static boolean isConnected() {
		return getConnection().isConnected();
	}

	public static boolean isConnecting() {
		return getConnection().isConnecting();
	}

	/** The connection attempts gave up (MenuPanel after its rounds): the sign-in shows the failed connection. */
	final void onConnecting() {
		showSignInState(2);
	}

	/** A connection attempt of the sign-in begins (MenuPanel): it starts over, with the status chosen on the form. */
	final void onConnected() {
		signInStep = 0;
		// Each attempt starts with the status last chosen for the account.
		status = getAccount().loginMode;
		showSignInState(3);
	}

	/** A connection test opens a new stream (ConnectionTester): the connection is down, the sign-in starts over. */
	final void onDisconnected() {
		signInStep = 0;
	}

	/** The connection is not allowed (SecurityException). */
	final void onConnectFailed() {
		showSignInState(9);
	}

	/**
	 * The stream is up, or has restarted: the next step of the sign-in. A new stream authenticates
	 * (PLAIN); the server's <success/> restarts the stream; the restarted stream binds a resource,
	 * and the replies to the bind, session and roster queries go on in onSignInReply.
	 */
	final void resetStreams() {
		// Each stream start moves the sign-in one step: step 0 sends the auth, 1 restarts the
		// stream, 2 sends the bind. Steps 3 to 6 come only from onSignInReply, so a stream start
		// at those steps does nothing.
		if (signInStep == 0) {
			signInStep = 1;
			showSignInState(4);
			AppCanvas.storeStanza(AppCanvas.buildAuth(getAccount().username, getAccount().password));
		} else if (signInStep == 1) {
			signInStep = 2;
			getConnection().restartStream();
		} else if (signInStep == 2) {
			signInStep = 3;
			AppCanvas.storeStanza(AppCanvas.buildQuery("set", "signin3", "bind", "urn:ietf:params:xml:ns:xmpp-bind"));
		}
	}

	/** A reply to the sign-in's bind (step 3), session (4) or roster (5) query; false for any other iq. */
	static boolean onSignInReply(IqStanza iq, int type) {
		// Each sign-in query's id is "signin" plus the step it was sent at, so only the reply to
		// the current step is taken. At step 4 a reply with id "signin3" returns false.
		if (signInStep < 3 || signInStep > 5 || !("signin" + signInStep).equals(iq.getAttribute("id"))) {
			return false;
		}
		// A reply of type 4 to any of the three queries stops the sign-in and shows state 7.
		if (type == 4) {
			cancelLogin();
			showSignInState(7);
		} else if (signInStep == 3) {
			signInStep = 4;
			AppCanvas.storeStanza(AppCanvas.buildQuery("set", "signin4", "session", "urn:ietf:params:xml:ns:xmpp-session"));
		} else if (signInStep == 4) {
			signInStep = 5;
			showSignInState(5);
			AppCanvas.storeStanza(AppCanvas.buildQuery("get", "signin5", "query", "jabber:iq:roster"));
		} else {
			// the roster reply replaces the roster; the items that stay are kept with their live contacts
			Vector old = getRosterItems(false);
			RosterItem[] items = AppCanvas.parseRosterItems(iq);
			setRosterItems(items);
			for (int i = 0; i < items.length; i++) {
				old.removeElement(items[i]);
			}
			for (int i = 0; i < old.size(); i++) {
				rosterItems.removeElement(old.elementAt(i));
				dropFromGroups((RosterItem) old.elementAt(i));
			}
			saveRoster();
			signInStep = 6;
			showSignInState(6);
			// Event 1 sends the own presence, as in setStatus; the keep-alive and the queued
			// stanzas follow it.
			getConnection().handleEvent(1);
			getConnection().startKeepAlive();
			getConnection().flushSendQueue();
			// the networks of other services (the settings' accounts) and the own profile (the profile form's fields)
			AppCanvas.refreshAccounts();
			AppCanvas.getProfileManager().refreshProfile(getOwnJid());
			getSettings().autoLogin = getAccount().rememberPassword;
			getSettings().username = getAccount().username;
			saveSettings();
			// With -1 this only asks whether the sign-in screen is showing; the main screen opens
			// only then, so a reconnection from another screen stays where it is.
			if (showSignInState(-1)) {
				InitialScreen.dismissBusy(InitialScreen.create(AppCanvas.getInstance()));
				AppCanvas.getInstance().showMainScreen();
			}
		}
		return true;
	}

	/** Whether the session is up: signed in, the roster fetched and the presence sent. */
	public static boolean isSignedIn() {
		// Both are needed: the step stays 6 after the connection drops, until a new stream resets
		// it to 0.
		return signInStep == 6 && isConnected();
	}

	/**
	 * Shows the sign-in screen in that state while it is showing a sign-in step (3-6) or the failed
	 * connection whose Retry reconnects (2); -1 only tells whether it is. A reconnection from
	 * another screen shows nothing.
	 */
	private static boolean showSignInState(int state) {
		int current = InitialScreen.getState();
		// Only states 2 to 6 of the sign-in screen take a new state. Any other screen, or an
		// earlier state, keeps what it shows.
		if (!(AppCanvas.getCurrentScreen() instanceof InitialScreen) || current < 2 || current > 6) {
			return false;
		}
		if (state != -1) {
			InitialScreen.create(AppCanvas.getInstance()).setScreen((short) state);
			AppCanvas.requestRepaint();
		}
		return true;
	}

	/** Both connection types timed out on the sign-in (MenuPanel/ReconnectionManager): the timed-out failure. */
	final void onLoginReset() {
		cancelLogin();
		showSignInState(8);
	}

	/** The connection is down (an attempt failed, or a reconnection begins): a new stream starts the sign-in over. */
	final void onConnectionCleared() {
		signInStep = 0;
	}

	final void onConnectionChange(boolean closing) {
		throw new RuntimeException("unwritten");
	}

	/** A reconnection begins (ServerConnectionController.reconnect): its stream signs in again. */
	final void onAuthenticating() {
		signInStep = 0;
	}

	/** Calls target.handleEvent(eventId) once, delayMs from now. */
	public static void schedule(final short eventId, int delayMs, final ServerConnectionController target) {
		// One-shot task on the shared Timer. Its single thread runs tasks one after another, so a
		// slow handleEvent delays the tasks behind it.
		getTimer().schedule(new TimerTask() {
			public void run() {
				target.handleEvent(eventId);
			}
		}, delayMs);
	}

	/** The application's one Timer. */
	public static Timer getTimer() {
		// Made on demand; after shutdown a later call makes a new Timer.
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	public static boolean isDigestAuthEnabled() {
		return digestAuth;
	}

	public static void enableDigestAuth() {
		digestAuth = true;
	}

	public static boolean isLoginPending() {
		return loginPending;
	}

	public static void setLoginPending(boolean pending) {
		loginPending = pending;
	}

	public static void setRetrying(boolean flag) {
		retrying = flag;
	}

	public static void setSyncing(boolean flag) {
		syncing = flag;
	}

	public static void setOnline(boolean flag) {
		online = flag;
	}

	public static void setLoading(boolean flag) {
		loading = flag;
	}

	public static void setApplication(Launcher midlet) {
		application = midlet;
	}

	/** The own presence: 0 online, 2 away, 4 busy, 5 invisible. */
	public static int getStatus() {
		return status;
	}

	/** The own presence goes out with the new status; a later sign-in starts with it. */
	public static void setStatus(int code) {
		status = code;
		// The account keeps the status, so a later sign-in starts with it.
		getAccount().loginMode = code;
		if (isConnected()) {
			getConnection().handleEvent(1);
		}
	}

	/** True in offline mode: alert sounds are off (kept in settings.silent); RosterScreen then offers item 118 to end it. */
	public static boolean isOfflineMode() {
		return getSettings().silent;
	}

	public static void setOfflineMode(boolean flag) {
		getSettings().silent = flag;
		saveSettings();
	}

	public static boolean isRegistered() {
		return getSettings().registered;
	}

	/** Saves everything and stops the timer; called once before the application exits. */
	public static void shutdown() {
		saveAll();
		if (timer != null) {
			// A cancelled Timer takes no more tasks, so it is dropped and not reused.
			timer.cancel();
			timer = null;
		}
	}

	/** Keeps the phone book entries last synchronised with the server (record store NPhnSync). */
	public static void savePhonebook(ContactEntry[] entries) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Null is stored as zero entries.
			int count = entries == null ? 0 : entries.length;
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				ContactEntry r = entries[i];
				out.writeInt(r.guid);
				out.writeInt(r.flags);
				writeString(out, r.firstName);
				writeString(out, r.lastName);
				int tags = r.numbers == null ? 0 : r.numbers.length;
				out.writeInt(tags);
				for (int t = 0; t < tags; t++) {
					writeString(out, r.numbers[t]);
					// A number without an attribute is stored with attribute 0.
					out.writeInt(r.numberAttributes == null || t >= r.numberAttributes.length ? 0 : r.numberAttributes[t]);
				}
			}
			writeStore("NPhnSync", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.savePhonebook()");
		}
	}

	/** Chat history entries shown by the contact list. */
	public static Vector getMessageHistory() {
		return messageHistory;
	}

	public static void clearHistory() {
		throw new RuntimeException("unwritten");
	}

	public static void saveHistory() {
		throw new RuntimeException("unwritten");
	}

	public static int getState() {
		throw new RuntimeException("unwritten");
	}

	public static Object getPendingReply() {
		throw new RuntimeException("unwritten");
	}

	public static void onTimeout() {
		throw new RuntimeException("unwritten");
	}

	public static void sendContacts(RosterItem[] items, String group, boolean resend) {
		throw new RuntimeException("unwritten");
	}

	public static void startSession() {
		throw new RuntimeException("unwritten");
	}

	public static void onEmptyRoster() {
		throw new RuntimeException("unwritten");
	}

	/** Signs out: the stream is closed, the next start does not sign in by itself, and the next sign-in starts online (the status chosen in the session ends with it). */
	public static void logout() {
		// The settings are saved before the disconnect, so the next start does not sign in even if
		// the disconnect fails.
		getSettings().autoLogin = false;
		getAccount().loginMode = 0;
		saveSettings();
		cancelLogin();
	}

	/** Stops the sign-in in progress; the next one takes its connection type from the settings. */
	public static void cancelLogin() {
		loginPending = false;
		getConnection().disconnect();
		// State -1 makes the next sign-in take its connection type from the settings.
		getConnection().setConnectionState(-1);
	}

	public static void finishSetup(boolean first, boolean second) {
		throw new RuntimeException("unwritten");
	}

	// the splash's start-up job: the stored state is loaded before the first screen reads it
	public static void init(BaseScreen mainScreen) {
		ensureInitialized();
		// the splash ads (text, then image) take ErrorLogger's one request after another; on a first start (no
		// language yet) the splash's timer asks for the language list instead, so the ads wait for a later start
		if (hasLanguage()) {
			ErrorLogger.requestTextAd(AppCanvas.getInstance());
		}
	}

	/** Keeps the device profile (Launcher.getDeviceProfile()) the language pack was installed with. */
	public static void setDeviceProfile(String profile) {
		deviceProfile = profile;
	}

	// the contact list's section of open chats and rooms, relabelled when the language changes
	public static ListItem getChatsSection() {
		if (chatsSection == null) {
			// The label is taken once when the section is made; items is joinedRooms itself, so
			// joined rooms show without rebuilding.
			chatsSection = new SectionItem(getString((short) 9));
			chatsSection.items = joinedRooms;
		}
		return chatsSection;
	}

	/**
	 * Applies a presence stanza. Available (2) and unavailable (3) update the contact it comes from
	 * (presence, show, status message, resource, features from the caps "ext") and tell the
	 * listeners; a presence from someone with no contact here changes nothing. A subscription
	 * request (5) is kept in getPendingRequests() for the user to answer.
	 */
	public static void processPresence(ScreenEvent presence, int type) {
		String from = presence.getAttribute("from");
		if (from == null) {
			return;
		}
		// a room's presence (its occupants, its answer to a join) is the rooms' business
		if (from.indexOf("@conference.") != -1) {
			AppController.onRoomPresence(presence, type);
			return;
		}
		if (type == 5) {
			String bare = Contact2.toBareJid(from);
			// A second request from the same bare jid is ignored while the first is pending.
			for (int i = 0; i < pendingRequests.size(); i++) {
				if (((RosterItem) pendingRequests.elementAt(i)).matchesJid(bare)) {
					return;
				}
			}
			pendingRequests.addElement(new RosterItem(bare, presence.getNick(), null));
			// the request is also a row of the contact requests list (type 5) until it is answered
			if (!sentRequests().contains(bare)) {
				addSentRequest(bare);
			}
			AppCanvas.notificationCounts[3] = pendingRequests.size();
			notifyListeners(null, presence, 8);
			// noticed as a new message is: the contact list's notice blinks, the alert sounds
			RosterScreen.getInstance().onIncomingMessage(2);
			AppCanvas.getInstance().playAlert(2);
			return;
		}
		if (type == 7 || type == 8) {
			// the contact answered our request: its row leaves the requests list (the roster push tells the rest)
			removeRequest(from);
			return;
		}
		if (type != 2 && type != 3) {
			// errors, probes and unsubscribe change nothing here: the server's roster pushes carry the subscription
			return;
		}
		Contact2 contact = findContact(from);
		// A presence whose full jid has no live contact falls back to the roster item's own
		// contact.
		if (contact == null) {
			RosterItem item = findRosterItem(from);
			if (item != null) {
				contact = item.session;
			}
		}
		if (contact == null) {
			return;
		}
		contact.presence = type;
		if (type == 2) {
			String show = presence.getShow();
			if ("away".equals(show)) {
				contact.show = 2;
			} else if ("xa".equals(show)) {
				contact.show = 3;
			} else if ("dnd".equals(show)) {
				contact.show = 4;
			} else {
				// No show, or any other value such as "chat", counts as 1.
				contact.show = 1;
			}
			String status = presence.getStatus();
			contact.statusMessage = status == null ? "" : status;
			contact.setResource(Contact2.extractResource(from));
			// Features are replaced on every available presence, not merged.
			contact.features = new Vector(2);
			String ext = presence.getCapsExtension();
			int pos = 0;
			// The caps extension is split on spaces and empty tokens are skipped: "a  b" gives [a,
			// b].
			while (ext != null && pos < ext.length()) {
				int end = ext.indexOf(' ', pos);
				if (end == -1) {
					end = ext.length();
				}
				if (end > pos) {
					contact.features.addElement(ext.substring(pos, end));
				}
				pos = end + 1;
			}
		} else {
			// Unavailable keeps show and status message and only updates the resource.
			contact.updateResource(Contact2.extractResource(from));
		}
		if (findRosterItem(from) != null) {
			placeInGroups(findRosterItem(from));
		}
		notifyListeners(contact, presence, type);
	}

	/** A contact request answered (either way): it leaves the pending requests and the requests list. */
	public static void removeRequest(String jid) {
		String bare = Contact2.toBareJid(jid);
		// Walks backwards so removing an element does not skip the next one.
		for (int i = pendingRequests.size() - 1; i >= 0; i--) {
			if (((RosterItem) pendingRequests.elementAt(i)).matchesJid(bare)) {
				pendingRequests.removeElementAt(i);
			}
		}
		if (sentRequests().removeElement(bare)) {
			saveSentRequests();
		}
		AppCanvas.notificationCounts[3] = pendingRequests.size();
	}

	// a queued contact-list transaction (TransactionManager); true: the screen it opened releases the queue.
	// 3: the phone book's contacts that are accounts, {all, added}: those not on the roster yet are offered (AccountWizard 20);
	// 4: the note of the offered contacts being added (its text), over the current screen
	public static boolean processTransaction(Object operation, int type) {
		if (type == 4) {
			AppCanvas.getInstance().showMessage(4, getString((short) 637), (String) operation, null);
			return false;
		}
		// Types other than 4 carry an Object[] whose element 1 is the Vector of added contacts.
		Vector added = (Vector) ((Object[]) operation)[1];
		if (added == null || added.isEmpty()) {
			return false;
		}
		// in front of the open dialog, as a screen of its own (the import's notice closes, and the import is left as its OK leaves it)
		AppCanvas.getInstance().closeDialog();
		// Only a confirmed phone list is left before the wizard opens.
		if (AppCanvas.getCurrentScreen() == PhoneListScreen.getInstance() && PhoneListScreen.isConfirmed(PhoneListScreen.getInstance())) {
			AppCanvas.getInstance().goBack();
		}
		AppCanvas.getInstance().setScreen(new AccountWizard(20, added));
		return true;
	}

	// roster items a contact or service sends (XEP-0144): noticed with the alert, as a contact request is
	public static void onRosterPush() {
		AppCanvas.getInstance().playAlert(2);
	}

	// a message from the server itself: noticed with the alert, as a message is
	public static void onServerNotice() {
		AppCanvas.getInstance().playAlert(3);
	}

	// a message to many goes to the inbox: counted as a normal message is
	public static void onBroadcast() {
		onNormalMessage();
	}

	// a message for the inbox arrives: the inbox's notice slot counts it with the unread ones (saveList keeps the count after)
	public static void onNormalMessage() {
		// The +1 counts the arriving message, which is not yet an unread entry of type 1.
		AppCanvas.notificationCounts[0] = getCount(1) + 1;
	}

	public static void process() {
		throw new RuntimeException("unwritten");
	}

	// the room's answer to the join that follows goes to the screen that waits for it
	public static void beginJoin() {
		AppController.joinPending = true;
	}

	// the room being created is one of "my chat rooms"
	public static void addCreatedRoom() {
		if (!searchResults.contains(createdRoom)) {
			searchResults.addElement(createdRoom);
		}
	}

	/** A status chosen while the connection is down signs in again (with that status). */
	public static void beginStatusChange() {
		if (!isConnected() && !isConnecting()) {
			getConnection().requestReconnect();
		}
	}

	/** The menu's Reconnect: the session's connection is closed. */
	public static void clearSession() {
		cancelLogin();
	}

	public static void clearCache() {
		ErrorLogger.repaintCanvas();
	}

	/** The menu's Reconnect (its only caller, both flags true): signs in again on the connecting screen (state 3), which shows the contact list once signed in. */
	public static void restart(boolean first, boolean second) {
		AppCanvas.getInstance().openScreen((short) 3);
	}

	/** Asks the server for the roster again (its reply replaces the roster as at sign-in); signed out, signs in again. */
	public static void reloadRoster() {
		if (isSignedIn()) {
			// Setting step 5 lets onSignInReply take the reply to "signin5" and replace the roster
			// as at sign-in. isSignedIn is false until that reply comes.
			signInStep = 5;
			AppCanvas.storeStanza(AppCanvas.buildQuery("get", "signin5", "query", "jabber:iq:roster"));
		} else if (!isConnecting()) {
			getConnection().requestReconnect();
		}
	}

	/** The service that takes the server's answers to a file upload's chunks (FileTransferTask). */
	public static AppData getTransferService() {
		return getInstance();
	}

	/** The handler of iq replies that need error handling (AccountSetupForm). */
	public static AppData getErrorHandler() {
		throw new RuntimeException("unwritten");
	}

	/** Pending room invitations (RoomInvite), oldest first. */
	public static Vector getInvites() {
		return invites;
	}

	/** The contact list's tabs in order: the roster groups with the open chats group, the rooms section, the other lists. */
	public static Vector getTabs() {
		// The shared vector is rebuilt under its lock on every call, and callers get that same
		// vector.
		synchronized (tabs) {
			tabs.removeAllElements();
			// the open chats and rooms come before the group's header: the list makes chat rows of the contacts above it
			tabs.addElement(getChatsSection());
			tabs.addElement(getShownGroup());
		}
		return tabs;
	}

	private static final Vector tabs = new Vector(2);
	private static SectionItem chatsSection;

	/** The group the contact list shows (chosen in the group list): the all-contacts group until one is chosen. */
	public static ContactGroup getShownGroup() {
		// A chosen group that has since been removed falls back to the all-contacts group.
		if (currentGroup == null || !groups.contains(currentGroup)) {
			return getDefaultGroup();
		}
		return currentGroup;
	}

	/** Lists show contact avatars. */
	public static boolean isExtendedLayout() {
		return getSettings().showAvatars;
	}

	// the emoticons the editor's list offers: their codes
	public static String[] getItemNames(boolean all) {
		return emoticonCodes;
	}

	/** The contact that the roster's send commands (items 48 and 49) go to; null while none is chosen. */
	public static Object currentTarget;

	/** The emoticon codes, index for index with AppData.getEmoticonImages(); set with those images. */
	public static String[] emoticonCodes = { ":)", ":(", ";)", ":D", ":P", ":O", ":*", ":'(", ":@", ":$", ":S", ":|", "B)",
			"8)", "(y)", "(n)", "(l)", "(u)", "(h)", ":/", "^_^", "-_-", "o.O", "xD", ":3" };

	AppState() {
	}
}
