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

/**
 * The application's global store (log tag "SessionController"), base of AppState: the string
 * table of the installed language pack, the settings, the accounts, the history lists, the roster
 * and the contacts. Everything is static and reachable as AppState.x as well; the instance (an
 * AppState) only receives the connection notices of ServerConnectionController.
 *
 * Record stores (one record each): NSettings, NLang (pack data), NLangInfo, NAccounts, NTmpl,
 * NRoster, NPhnLst, NPhnSync and the lists NInbx (1), NSnt (2), NSubscReq (5), NIncomingFile (6),
 * NVcclps (7).
 */
public class AppData {

	/** The client's own service domain; the system property chat.domain points it elsewhere. */
	static final String DEFAULT_DOMAIN = "chatapp.example";

	/**
	 * The installed language pack's texts by id; null until a pack is set.
	 */
	static String[] strings;
	static String[] languageInfo;
	static Settings settings;
	static Vector accounts;
	static Account currentAccount;
	/**
	 * Loaded history lists by Integer type; a type is read from its store once, then kept here.
	 */
	static Hashtable lists = new Hashtable();
	static Vector sentRequests;
	static Vector rosterItems = new Vector();
	static Vector contacts = new Vector();
	static Vector groupChats = new Vector();
	static Vector groups = new Vector();
	static ContactGroup currentGroup;
	static ContactGroup defaultGroup;
	static Vector joinedRooms = new Vector();
	static Vector phoneEntries;
	static long trafficBytes;
	static long lastActivity;
	static Image adImage;

	// ========== STRINGS ==========

	/** The text of id in the installed language pack, "" when there is none. */
	public static String getString(short id) {
		String[] table = strings;
		// A missing table, an id out of range or a missing text all give "", never null.
		if (table == null || id < 0 || id >= table.length || table[id] == null) {
			return "";
		}
		return table[id];
	}

	/** The text of id with {0} replaced by arg. */
	public static String getString(short id, String arg) {
		return getString(id, new String[] {arg});
	}

	/** The text of id with {0}, {1}.. replaced by the arguments in order. */
	public static String getString(short id, String[] args) {
		String text = getString(id);
		for (int i = 0; args != null && i < args.length; i++) {
			// Placeholders are replaced in index order; a null argument becomes "". With "{0}
			// joined" and "Ann": "Ann joined".
			text = replace(text, "{" + i + "}", args[i] == null ? "" : args[i]);
		}
		return text;
	}

	/** text with every occurrence of from replaced by to. */
	public static String replace(String text, String from, String to) {
		// from must be non-empty: an empty from is found again at the same position, and the loop
		// never advances.
		int pos = text.indexOf(from);
		if (pos == -1) {
			return text;
		}
		// Only a starting capacity; the buffer grows as needed.
		StringBuffer b = new StringBuffer(text.length() + to.length());
		int start = 0;
		while (pos != -1) {
			b.append(text.substring(start, pos)).append(to);
			start = pos + from.length();
			pos = text.indexOf(from, start);
		}
		b.append(text.substring(start));
		return b.toString();
	}

	public static byte[] getLanguageData() {
		return readStore("NLang");
	}

	/** {language code, text direction} of the installed pack; {"en", "LTR"} before one is set. */
	public static String[] getLanguage() {
		// Read once and kept. When the stored data cannot be read, the defaults stay for what was
		// not read.
		if (languageInfo == null) {
			languageInfo = new String[] {"en", "LTR"};
			byte[] data = readStore("NLangInfo");
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					languageInfo[0] = readString(in);
					languageInfo[1] = readString(in);
				} catch (IOException e) {
					ErrorLogger.log(e, "AppState.getLanguage()");
				}
			}
		}
		return languageInfo;
	}

	public static void setLanguage(String[] info) {
		languageInfo = info;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Written in the order getLanguage reads: code, then direction.
			writeString(out, info[0]);
			writeString(out, info[1]);
			writeStore("NLangInfo", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.setLanguage()");
		}
	}

	// ========== SETTINGS ==========

	public static Settings getSettings() {
		if (settings == null) {
			settings = new Settings();
		}
		return settings;
	}

	public static Account getAccount() {
		loadAccounts();
		return currentAccount;
	}

	static void loadAccounts() {
		// Loaded at most once per run: even a missing or unreadable store leaves a non-null,
		// possibly empty list.
		if (accounts != null) {
			return;
		}
		accounts = new Vector();
		byte[] data = readStore("NAccounts");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Layout: the current account's index, the count, then each account as saveAccounts
			// writes it.
			int current = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Java evaluates arguments left to right, so the three strings are read in stored
				// order: username, password, domain.
				Account a = new Account(readString(in), readString(in), readString(in), in.readBoolean());
				a.loginMode = in.readInt();
				a.state = in.readInt();
				a.aboutText = readString(in);
				a.statusText = readString(in);
				accounts.addElement(a);
			}
			// An index of -1 or out of range leaves no current account.
			if (current >= 0 && current < accounts.size()) {
				currentAccount = (Account) accounts.elementAt(current);
			}
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.loadAccounts()");
		}
	}

	static void saveAccounts() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// -1 when there is no current account, which loadAccounts reads back as none.
			out.writeInt(currentAccount == null ? -1 : accounts.indexOf(currentAccount));
			out.writeInt(accounts.size());
			for (int i = 0; i < accounts.size(); i++) {
				Account a = (Account) accounts.elementAt(i);
				writeString(out, a.username);
				writeString(out, a.password);
				writeString(out, a.domain);
				out.writeBoolean(a.rememberPassword);
				out.writeInt(a.loginMode);
				out.writeInt(a.state);
				writeString(out, a.aboutText);
				writeString(out, a.statusText);
			}
			writeStore("NAccounts", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveAccounts()");
		}
	}

	/** The own bare jid: the current account's user at the service domain; null when signed out. */
	public static String getOwnJid() {
		Account account = getAccount();
		if (account == null || account.username == null || account.username.length() == 0) {
			return null;
		}
		if (account.username.indexOf('@') != -1) {
			return account.username;
		}
		return account.username + "@" + getDomain();
	}

	// ========== DOMAIN ==========

	/** The service domain: jids, conference and gateway hosts and the HTTP service hosts. */
	public static String getDomain() {
		String domain = null;
		try {
			// A platform that refuses the property read is treated like one without it.
			domain = System.getProperty("chat.domain");
		} catch (SecurityException e) {
		}
		if (domain == null || domain.length() == 0) {
			return DEFAULT_DOMAIN;
		}
		return domain;
	}

	// ========== HISTORY LISTS ==========

	static String listStoreName(int type) {
		// Types without a name here (5 among them, kept in NSubscReq by its own code) are kept in
		// memory only and never saved.
		switch (type) {
			case 1:
				return "NInbx";
			case 2:
				return "NSnt";
			case 6:
				return "NIncomingFile";
			case 7:
				return "NVcclps";
			default:
				return null;
		}
	}

	/** The stored list of that type, read from its record store on first use. */
	static Vector list(int type) {
		Integer key = new Integer(type);
		Vector v = (Vector) lists.get(key);
		if (v != null) {
			return v;
		}
		v = new Vector();
		String name = listStoreName(type);
		byte[] data = name == null ? null : readStore(name);
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int id = in.readInt();
					String from = readString(in);
					String sender = readString(in);
					String timestamp = readString(in);
					boolean read = in.readBoolean();
					HistoryEntry e = new HistoryEntry(id, from, sender, timestamp, read);
					e.type = type;
					e.title = readString(in);
					v.addElement(e);
				}
			} catch (IOException e) {
				ErrorLogger.log(e, "AppState.list()");
			}
		}
		// Cached even when empty or unreadable, so the store is read only on a list's first use.
		lists.put(key, v);
		return v;
	}

	static void saveList(int type) {
		String name = listStoreName(type);
		Vector v = (Vector) lists.get(new Integer(type));
		if (name == null || v == null) {
			return;
		}
		// the notice slots of the inbox, the received files (5) and the voice mail (6); a file's message counted itself as the inbox's (onNormalMessage)
		if (type == 1 || type == 6 || type == 7) {
			// Slot 0 always holds the inbox count; for type 1 both lines write slot 0, type 6 also
			// writes slot 5, type 7 slot 6.
			AppCanvas.notificationCounts[0] = AppState.getCount(1);
			AppCanvas.notificationCounts[type - 1] = AppState.getCount(type);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: the count, then per entry id, from, sender, timestamp, read and title, the
			// order list() reads them.
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				HistoryEntry e = (HistoryEntry) v.elementAt(i);
				out.writeInt(e.id);
				writeString(out, e.from);
				writeString(out, e.sender);
				writeString(out, e.timestamp);
				out.writeBoolean(e.read);
				writeString(out, e.title);
			}
			writeStore(name, bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveList()");
		}
	}

	/** Records an entry first in the list of that type: its type, text, number and time are set here. */
	public static void logMessage(int type, HistoryEntry entry, String body) {
		Vector v = list(type);
		int id = 0;
		// One more than the highest id in the list, 0 for an empty one: ids {0, 4, 2} give 5.
		for (int i = 0; i < v.size(); i++) {
			int other = ((HistoryEntry) v.elementAt(i)).id;
			if (other >= id) {
				id = other + 1;
			}
		}
		entry.id = id;
		entry.type = type;
		entry.title = body == null ? "" : body;
		if (entry.timestamp == null) {
			entry.timestamp = formatStamp(System.currentTimeMillis());
		}
		// Inserted at the front, so the lists stay newest first.
		v.insertElementAt(entry, 0);
		saveList(type);
	}

	/** "yyyy-mm-dd hh:mm" in local time. */
	static String formatStamp(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		StringBuffer b = new StringBuffer(16);
		b.append(c.get(Calendar.YEAR)).append('-');
		// Calendar counts months from 0, hence the +1.
		appendTwoDigits(b, c.get(Calendar.MONTH) + 1);
		b.append('-');
		appendTwoDigits(b, c.get(Calendar.DAY_OF_MONTH));
		b.append(' ');
		appendTwoDigits(b, c.get(Calendar.HOUR_OF_DAY));
		b.append(':');
		appendTwoDigits(b, c.get(Calendar.MINUTE));
		return b.toString();
	}

	static void appendTwoDigits(StringBuffer b, int n) {
		// Pads 0..9 to two digits: 5 -> "05". Values of three or more digits are written whole.
		if (n < 10) {
			b.append('0');
		}
		b.append(n);
	}

	/** The entries of that type, newest first (only the unread ones if asked); null when there are none. Type 8 is all of them. */
	public static Vector getList(int type, boolean unreadOnly) {
		Vector v;
		if (type == 8) {
			// type 8 is every list together: inbox, files, voice mail, then the sent requests
			v = new Vector();
			int[] types = {1, 6, 7};
			for (int t = 0; t < types.length; t++) {
				Vector part = list(types[t]);
				for (int i = 0; i < part.size(); i++) {
					v.addElement(part.elementAt(i));
				}
			}
			Vector requests = HistoryEntry.wrapList(sentRequests());
			for (int i = 0; i < requests.size(); i++) {
				v.addElement(requests.elementAt(i));
			}
		} else {
			// The cached list itself, not a copy, unless unreadOnly filters it; a caller that
			// changes it changes the cache.
			v = list(type);
		}
		if (unreadOnly) {
			Vector unread = new Vector();
			for (int i = 0; i < v.size(); i++) {
				if (!((HistoryEntry) v.elementAt(i)).read) {
					unread.addElement(v.elementAt(i));
				}
			}
			v = unread;
		}
		// An empty result is null, never an empty Vector.
		return v.size() == 0 ? null : v;
	}

	static HistoryEntry findEntry(int type, int id) {
		Vector v = list(type);
		for (int i = 0; i < v.size(); i++) {
			HistoryEntry e = (HistoryEntry) v.elementAt(i);
			// Ids are unique within a list (logMessage), so the first match is the only one.
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	/** The text of that entry; null when there is none. */
	public static String getLabel(int type, int id) {
		HistoryEntry e = findEntry(type, id);
		return e == null ? null : e.title;
	}

	/** Removes one entry of a history list. */
	public static void removeHistoryEntry(int type, int id) {
		HistoryEntry e = findEntry(type, id);
		if (e != null) {
			list(type).removeElement(e);
			saveList(type);
		}
	}

	public static void clearList(int type) {
		list(type).removeAllElements();
		saveList(type);
	}

	/** The jids of the sent contact requests, oldest first; null when there are none. */
	public static Vector getSentRequests() {
		Vector v = sentRequests();
		return v.size() == 0 ? null : v;
	}

	public static void addSentRequest(String jid) {
		sentRequests().addElement(jid);
		saveSentRequests();
	}

	static Vector sentRequests() {
		if (sentRequests == null) {
			sentRequests = new Vector();
			byte[] data = readStore("NSubscReq");
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						// Stored with plain readUTF/writeUTF, without writeString's null flag:
						// unlike the other stores, no entry can be null.
						sentRequests.addElement(in.readUTF());
					}
				} catch (IOException e) {
					ErrorLogger.log(e, "AppState.sentRequests()");
				}
			}
		}
		return sentRequests;
	}

	static void saveSentRequests() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// sentRequests must have been loaded first; addSentRequest does so through
			// sentRequests().
			out.writeInt(sentRequests.size());
			for (int i = 0; i < sentRequests.size(); i++) {
				out.writeUTF((String) sentRequests.elementAt(i));
			}
			writeStore("NSubscReq", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveSentRequests()");
		}
	}

	// ========== ROSTER AND CONTACTS ==========

	public static RosterItem findRosterItem(String jid) {
		if (jid == null) {
			return null;
		}
		for (int i = 0; i < rosterItems.size(); i++) {
			RosterItem item = (RosterItem) rosterItems.elementAt(i);
			if (item.matchesJid(jid)) {
				return item;
			}
		}
		return null;
	}

	public static RosterItem[] getBuddies() {
		RosterItem[] items = new RosterItem[rosterItems.size()];
		rosterItems.copyInto(items);
		return items;
	}

	/** The roster items; without the ones whose subscription request is still pending if asked. */
	public static Vector getRosterItems(boolean skipPending) {
		Vector v = new Vector(rosterItems.size());
		for (int i = 0; i < rosterItems.size(); i++) {
			RosterItem item = (RosterItem) rosterItems.elementAt(i);
			// Subscription 1 is the pending request that skipPending leaves out.
			if (!skipPending || item.subscription != 1) {
				v.addElement(item);
			}
		}
		return v;
	}

	public static int getContactCount() {
		return rosterItems.size();
	}

	/** Stores a new or changed roster item (same jid replaces) and keeps the roster. */
	public static void saveRosterItem(RosterItem item) {
		RosterItem old = findRosterItem(item.jid);
		if (old == null) {
			rosterItems.addElement(item);
		} else if (old != item) {
			// Replaced in place, so the roster's order is kept; the same object again is only
			// saved.
			rosterItems.setElementAt(item, rosterItems.indexOf(old));
		}
		saveRoster();
	}

	public static void saveRoster() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(rosterItems.size());
			for (int i = 0; i < rosterItems.size(); i++) {
				RosterItem item = (RosterItem) rosterItems.elementAt(i);
				writeString(out, item.jid);
				writeString(out, item.name);
				int count = item.groups == null ? 0 : item.groups.length;
				out.writeInt(count);
				for (int g = 0; g < count; g++) {
					writeString(out, item.groups[g]);
				}
				// writeByte keeps only the low eight bits of status and subscription.
				out.writeByte(item.status);
				out.writeByte(item.subscription);
			}
			writeStore("NRoster", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.saveRoster()");
		}
	}

	/** The live contact with that jid (resource ignored); null when there is none. */
	// a live contact: one kept here, else the roster's own (its session)
	public static Contact2 findContact(String jid) {
		Contact2 contact = findIn(contacts, jid);
		// A contact kept here wins over the roster's session for the same jid.
		return contact != null || findRosterItem(jid) == null ? contact : findRosterItem(jid).session;
	}

	static Contact2 findIn(Vector v, String jid) {
		if (jid == null) {
			return null;
		}
		// Compared without case; the resource of jid is ignored for contacts kept without one.
		String bare = bareJid(jid);
		for (int i = 0; i < v.size(); i++) {
			Contact2 c = (Contact2) v.elementAt(i);
			String cJid = c.getJid();
			// a contact kept with its resource (a room occupant "room/nick") matches only the full jid
			if (cJid != null && (cJid.equalsIgnoreCase(jid) || (cJid.indexOf('/') == -1 && cJid.equalsIgnoreCase(bare)))) {
				return c;
			}
		}
		return null;
	}

	static String bareJid(String jid) {
		int slash = jid.indexOf('/');
		return slash == -1 ? jid : jid.substring(0, slash);
	}

	public static void addContact(Contact2 contact) {
		if (!contacts.contains(contact)) {
			contacts.addElement(contact);
		}
	}

	public static void removeContact(Contact2 contact) {
		contacts.removeElement(contact);
	}

	/** The live contacts inside a room ("room@host/nick"); null when there are none. */
	public static Contact2[] getContactsOf(String roomJid) {
		Vector found = new Vector();
		// The '/' ends the room part, so "room@host" does not match occupants of "room@host2".
		String prefix = roomJid.toLowerCase() + "/";
		for (int i = 0; i < contacts.size(); i++) {
			Contact2 c = (Contact2) contacts.elementAt(i);
			if (c.getJid() != null && c.getJid().toLowerCase().startsWith(prefix)) {
				found.addElement(c);
			}
		}
		if (found.size() == 0) {
			return null;
		}
		Contact2[] result = new Contact2[found.size()];
		found.copyInto(result);
		return result;
	}

	public static Contact2 findGroupChat(String jid) {
		return findIn(groupChats, jid);
	}

	// ========== PHONE LIST ==========

	/** The app's own phone list (EmptyItem), read from record store NPhnLst on first use. */
	static Vector phoneEntries() {
		if (phoneEntries == null) {
			phoneEntries = new Vector();
			byte[] data = readStore("NPhnLst");
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						int id = in.readInt();
						int flags = in.readInt();
						String prefix = readString(in);
						String name = readString(in);
						int n = in.readInt();
						// A count of -1 stands for no numbers (null arrays), as savePhoneEntries
						// writes it.
						String[] numbers = n < 0 ? null : new String[n];
						int[] attributes = n < 0 ? null : new int[n];
						for (int k = 0; k < n; k++) {
							numbers[k] = readString(in);
							attributes[k] = in.readInt();
						}
						EmptyItem e = new EmptyItem(prefix, name, numbers, attributes);
						e.id = id;
						e.flags = flags;
						phoneEntries.addElement(e);
					}
				} catch (IOException e) {
					ErrorLogger.log(e, "AppState.phoneEntries()");
				}
			}
		}
		return phoneEntries;
	}

	static void savePhoneEntries() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(phoneEntries.size());
			for (int i = 0; i < phoneEntries.size(); i++) {
				EmptyItem e = (EmptyItem) phoneEntries.elementAt(i);
				out.writeInt(e.id);
				out.writeInt(e.flags);
				writeString(out, e.prefix);
				writeString(out, e.name);
				// -1 marks null numbers; a missing attribute for a number is written as 0.
				int n = e.args == null ? -1 : e.args.length;
				out.writeInt(n);
				for (int k = 0; k < n; k++) {
					writeString(out, e.args[k]);
					out.writeInt(e.argOffsets == null || k >= e.argOffsets.length ? 0 : e.argOffsets[k]);
				}
			}
			writeStore("NPhnLst", bytes.toByteArray());
		} catch (IOException e) {
			ErrorLogger.log(e, "AppState.savePhoneEntries()");
		}
	}

	/** Adds an entry to the phone list with the next free id, and keeps the list. */
	public static void addPhoneEntry(EmptyItem entry) {
		Vector v = phoneEntries();
		int id = 0;
		// Same rule as logMessage: one more than the highest id, 0 for an empty list.
		for (int i = 0; i < v.size(); i++) {
			int other = ((EmptyItem) v.elementAt(i)).id;
			if (other >= id) {
				id = other + 1;
			}
		}
		entry.id = id;
		v.addElement(entry);
		savePhoneEntries();
	}

	/** Removes the phone list entry with that id, and keeps the list. */
	public static void removeEntry(int id) {
		Vector v = phoneEntries();
		// Only the first entry with that id goes; an unknown id leaves the store unwritten.
		for (int i = 0; i < v.size(); i++) {
			if (((EmptyItem) v.elementAt(i)).id == id) {
				v.removeElementAt(i);
				savePhoneEntries();
				return;
			}
		}
	}

	public static EmptyItem[] getPhoneEntries() {
		Vector v = phoneEntries();
		EmptyItem[] entries = new EmptyItem[v.size()];
		v.copyInto(entries);
		return entries;
	}

	// ========== GROUPS ==========

	/** The contact groups (ContactGroup), the all-contacts group and the chats section last (new groups go before them). */
	public static Vector getGroups() {
		// Makes sure the all-contacts group and the chats section are in the list before it is
		// handed out.
		getDefaultGroup();
		return groups;
	}

	public static ContactGroup findGroup(String name) {
		// The last element, the chats section, is not searched; the all-contacts group is.
		for (int i = 0; i < groups.size() - 1; i++) {
			ContactGroup g = (ContactGroup) groups.elementAt(i);
			if (g.name != null && g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	public static void setCurrentGroup(ContactGroup group) {
		currentGroup = group;
	}

	public static void removeRoom(ChatRoom room) {
		joinedRooms.removeElement(room);
	}

	// ========== CONNECTION ==========

	/** The one connection controller; it reports its state changes to this class. */
	public static ServerConnectionController getConnection() {
		return ServerConnectionController.getInstance(AppCanvas.getInstance(), getInstance());
	}

	/** Counts bytes sent or received. */
	public static void addTraffic(int bytes) {
		trafficBytes += bytes;
	}

	/** Notes activity of the user or the network (the idle time starts again). */
	public static void resetIdle() {
		lastActivity = System.currentTimeMillis();
	}

	public static void setAdImage(Image image) {
		adImage = image;
		AppState.logoImage = image;
	}

	/** Forgets the names picked in the last contact picker (setNames). */
	public static void clearSelection() {
		pickedNames = null;
	}

	/** The all-contacts group (name: string 257): every roster item is in it; made on first use, with the chats section after it in getGroups(). */
	public static ContactGroup getDefaultGroup() {
		// made once: the list's paint and the connection's roster may ask at the same time (twice made, a group stood after the section)
		synchronized (groups) {
			if (defaultGroup == null) {
				defaultGroup = new ContactGroup(getString((short) 257));
				groups.addElement(defaultGroup);
				groups.addElement(AppState.getChatsSection());
			}
			return defaultGroup;
		}
	}

	// the chat's emoticon codes, index for index with getEntry (ChatRoomManager inserts groupNames[i] for entry i): AppState.emoticonCodes
	public static String[] getEmoticonCodes(boolean all) {
		return AppState.emoticonCodes;
	}

	/** The group edits go to the server as roster updates: they are offered while signed in. */
	public static boolean canEditGroups() {
		return AppState.isSignedIn();
	}

	// a room or group chat is closed: the private chats with its occupants go too
	public static void removeRoomContacts(String groupId, boolean flag, boolean save) {
		String prefix = groupId + "@";
		// Backwards, so removing an element does not skip the next. The prefix is compared with
		// case, and every kept jid must be non-null.
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (((Contact2) contacts.elementAt(i)).getJid().startsWith(prefix)) {
				contacts.removeElementAt(i);
			}
		}
		for (int i = groupChats.size() - 1; i >= 0; i--) {
			if (((Contact2) groupChats.elementAt(i)).getJid().startsWith(prefix)) {
				groupChats.removeElementAt(i);
			}
		}
	}

	// the roster's items in a new Vector (the contacts a group chat can invite); all: with the requests not yet answered
	public static Vector getRosterKeys(boolean all) {
		return getRosterItems(!all);
	}

	/** The networks contacts can be added on besides the own: those the user has a gateway account on. */
	public static Hashtable getSupportedProtocols() {
		return AppState.getConnectedAccounts();
	}

	/** The names picked in a contact picker; null when none. */
	static String[] pickedNames;

	public static void setNames(String[] names) {
		pickedNames = names;
	}

	// the contacts checked to add are recorded as sent requests, as the wizard records one it sends
	public static void saveChecked(Vector checked) {
		for (int i = 0; i < checked.size(); i++) {
			addSentRequest(((Contact2) checked.elementAt(i)).getJid());
		}
	}

	// the group chat's room answers the join that follows: the answer goes to the group chat's starter
	public static void prepareGroupChat() {
		AppController.joinPending = true;
	}

	// a byte array (picture, voice note) is about to be streamed: memory for its chunks first
	public static void prepareTransfer() {
		System.gc();
	}

	/** The network access was refused (SecurityException from an HTTP request). */
	public static void handleSecurityError() {
		throw new RuntimeException("unwritten");
	}

	// the message editor offers the emoticon list (its Info command) once their images are there
	public static boolean hasEmoticons() {
		return getEmoticonImages() != null;
	}

	// the emoticon images, index for index with AppState.emoticonCodes: "emoticon<i>"; loaded on first use
	public static Image[] getEmoticonImages() {
		if (emoticons == null) {
			Image[] images = new Image[AppState.emoticonCodes.length];
			for (int i = 0; i < images.length; i++) {
				// One image per code: code i is shown by "emoticon<i>".
				images[i] = ImageLoader.loadImage("emoticon" + i);
			}
			emoticons = images;
		}
		return emoticons;
	}

	private static Image[] emoticons;

	/** {label, icon name} of entry i, null for none: an emoticon, labelled with its code. */
	public static String[] getEntry(int i) {
		// Any i outside the emoticon codes gives null.
		if (i < 0 || i >= AppState.emoticonCodes.length) {
			return null;
		}
		return new String[] { AppState.emoticonCodes[i], "emoticon" + i };
	}

	// ========== RECORD STORES ==========

	static void writeString(DataOutputStream out, String s) throws IOException {
		// A flag first, so null survives the round trip. writeUTF takes at most 65535 encoded
		// bytes and throws UTFDataFormatException beyond.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	static String readString(DataInputStream in) throws IOException {
		// Must read exactly what writeString wrote: the flag, then the text only when it is set.
		return in.readBoolean() ? in.readUTF() : null;
	}

	/** The first record of the store, null when the store does not exist or is empty. */
	static byte[] readStore(String name) {
		RecordStore store = null;
		try {
			// false: a missing store is not created, and gives null.
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			// Only the first record is read; every store here holds one.
			byte[] data = e.hasNextElement() ? e.nextRecord() : null;
			e.destroy();
			return data;
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (Exception e) {
			ErrorLogger.log(e, "AppState.readStore()");
			return null;
		} finally {
			// Closed on every path, the not-found case included.
			closeStore(store);
		}
	}

	static void writeStore(String name, byte[] data) {
		RecordStore store = null;
		try {
			// Created on first write.
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			// Overwrites the one record, or adds it to an empty store, so a store never grows
			// beyond one record.
			if (e.hasNextElement()) {
				store.setRecord(e.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			e.destroy();
		} catch (Exception e) {
			ErrorLogger.log(e, "AppState.writeStore()");
		} finally {
			closeStore(store);
		}
	}

	static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			ErrorLogger.log(e, "AppState.deleteStore()");
		}
	}

	static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				ErrorLogger.log(e, "AppState.closeStore()");
			}
		}
	}

	static AppState instance;
	static Vector listeners = new Vector();

	/** The square splash ad image (set with the ad); null while there is none. */
	public static Image adIcon;

	/** The listener registered with the transfer service (FileTransferTask). */
	private Object transferListener;

	AppData() {
	}

	/** The one instance; ServerConnectionController reports its state changes to it. */
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	/** The own contact: the current account's user at the service domain; null when signed out. */
	public static RosterItem getOwnContact() {
		Account account = getAccount();
		if (account == null || account.username == null || account.username.length() == 0) {
			return null;
		}
		// A new object on every call; it is not the roster's item.
		return new RosterItem(getOwnJid(), account.username, null);
	}

	/** Registers a listener with this service (AppState.getTransferService()). */
	public void register(Object listener) {
		this.transferListener = listener;
	}

	/** Handles an iq reply (AppState.getErrorHandler()). */
	public void handleResponse(IqStanza data, int type) {
		throw new RuntimeException("unwritten");
	}

	/** Adds a listener for presence changes and roster replacements. */
	public static void setListener(PresenceListener listener) {
		// A listener registered twice is told only once.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/** Tells every presence listener; type 2 available, 3 unavailable, 8 roster replaced. */
	static void notifyListeners(Contact2 contact, ScreenEvent presence, int type) {
		// Listeners are told in the order they were added.
		for (int i = 0; i < listeners.size(); i++) {
			((PresenceListener) listeners.elementAt(i)).onPresence(contact, presence, type);
		}
	}
}
