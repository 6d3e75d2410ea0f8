package unnamed;

import java.util.Vector;

/**
 * The live contact: wraps a RosterItem (whose session field points back here) and adds what
 * presence brings in: availability, show, status message, resources, features, chat state and
 * unread mark. Chat windows, roster rows and room occupants all hold Contact2 objects.
 */
public final class Contact2 {

	/** 2 while the contact is available, 3 otherwise (RosterItem.isReachable reads it). */
	public int presence = 3;

	/** The availability shown while presence is 2: 1 online, 2 away, 3 extended away, 4 busy. */
	public int show = 1;

	public String statusMessage = "";

	public String nickname;

	public boolean hasChatState;

	/** Set while the contact has left the room it was met in; messages then stay local. */
	public boolean pinned;

	/** The features announced in presence (for example "notifiable-on"). */
	public Vector features = new Vector(2);

	public Object extra;

	private final RosterItem rosterItem;

	private String resource;

	private Vector resources;

	private boolean unread;

	private RosterRow row;

	/** The kind passed by the creating code: 0 for a plain contact, 8 for one made from an authorization request. */
	private final int kind;

	/**
	 * Wrapping an existing item leaves kind at 0 and the resource unknown, unlike the other
	 * constructors.
	 */
	public Contact2(final RosterItem item) {
		this.rosterItem = item;
		this.kind = 0;
	}

	public Contact2(final String jid, final String name, final String statusText, final String subscriptionType, final int kind, final String[] groups) {
		// The resource is split off the jid by default.
		this(jid, name, statusText, subscriptionType, kind, groups, true);
	}

	/**
	 * With stripResource false the jid is kept whole, as for a room occupant `room@conference.dom/nick`.
	 * Otherwise a resource in the jid becomes this contact's resource.
	 */
	public Contact2(final String jid, final String name, final String statusText, final String subscriptionType, final int kind, final String[] groups, final boolean stripResource) {
		// The RosterItem gets this contact as its back-pointer before kind is set.
		this.rosterItem = new RosterItem(jid, name, statusText, subscriptionType, groups, this, stripResource);
		this.kind = kind;
		if (stripResource && jid != null) {
			// "a@b/phone" gives the resource "phone". It is not added to the resource list;
			// setResource does that.
			this.resource = extractResource(jid);
		}
	}

	// ---- JID helpers ----

	/** The bare jid without a resource, lower-cased; null stays null. */
	public static String toBareJid(final String jid) {
		if (jid == null) {
			return null;
		}
		final int slash = jid.indexOf('/');
		// Lower-casing makes "A@B/x" and "a@b" the same key for the avatar cache and roster
		// lookups.
		return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
	}

	/** The part after the first "/", or null when there is none. */
	public static String extractResource(final String jid) {
		if (jid == null) {
			return null;
		}
		final int slash = jid.indexOf('/');
		// A trailing slash, as in "a@b/", counts as no resource.
		if (slash == -1 || slash == jid.length() - 1) {
			return null;
		}
		// Only the first slash splits: "a@b/x/y" gives "x/y".
		return jid.substring(slash + 1);
	}

	/** The domain part: after "@" (or the whole jid without "@") up to any "/". */
	public static String extractDomain(final String jid) {
		if (jid == null) {
			return null;
		}
		String bare = jid;
		final int slash = bare.indexOf('/');
		if (slash != -1) {
			bare = bare.substring(0, slash);
		}
		final int at = bare.indexOf('@');
		// "a@b/r" gives "b", and "b/r" gives "b".
		return at == -1 ? bare : bare.substring(at + 1);
	}

	/** The local part before "@", or the jid without resource when it has no "@". */
	public static String getNameFromJid(final String jid) {
		if (jid == null) {
			return "";
		}
		String bare = jid;
		final int slash = bare.indexOf('/');
		if (slash != -1) {
			bare = bare.substring(0, slash);
		}
		final int at = bare.indexOf('@');
		// "a@b/r" gives "a". Without an "@" the whole bare jid comes back.
		return at == -1 ? bare : bare.substring(0, at);
	}

	/**
	 * null for the server's own domain (a RosterItem keeps its own network then), the first label
	 * of a gateway subdomain (`x@yahoo.<domain>` gives "yahoo", `x@bot.<domain>` gives "bot"), and
	 * the domain itself for any other server.
	 */
	public static String getNetworkFromJid(final String jid) {
		final String domain = extractDomain(jid);
		final String own = AppState.getDomain();
		// The domain is lower-cased before comparing; own is used as AppState returns it.
		if (domain == null || domain.length() == 0 || domain.toLowerCase().equals(own)) {
			return null;
		}
		final String lower = domain.toLowerCase();
		if (lower.endsWith("." + own)) {
			return lower.substring(0, lower.indexOf('.'));
		}
		return lower;
	}

	/** A contact on another network reached through a gateway subdomain, `user%host@gw.<domain>`. */
	public static boolean isGatewayJid(final String jid) {
		final String network = getNetworkFromJid(jid);
		final String domain = extractDomain(jid);
		// Other servers also yield a network, but only our own subdomains other than bot count as
		// gateways.
		return network != null && !network.equals("bot")
			&& domain != null && domain.toLowerCase().endsWith("." + AppState.getDomain());
	}

	/** The subscription text of a roster item: "to" 1, "from" 2, "both" 3, anything else 0. */
	public static int parseStatus(final String subscription) {
		if ("to".equals(subscription)) {
			return 1;
		}
		if ("from".equals(subscription)) {
			return 2;
		}
		if ("both".equals(subscription)) {
			return 3;
		}
		return 0;
	}

	/**
	 * The status code 0 unknown, 1 online, 2 away, 3 extended away, 4 busy, 5 offline. A contact
	 * we have asked to subscribe to (subscription 1) is unknown until it answers; an available one
	 * shows its show value; every other one is offline.
	 */
	public static int computeStatusCode(final byte status, final byte subscription, final int presence, final int show, final String network) {
		// Subscription is checked first, so a pending contact shows unknown even while available.
		if (subscription == 1) {
			return 0;
		}
		if (presence == 2) {
			// A show outside 1 to 4 falls back to online.
			return (show >= 1 && show <= 4) ? show : 1;
		}
		return 5;
	}

	public final String getJid() {
		return this.rosterItem.jid;
	}

	public final String getBareJid() {
		return toBareJid(this.rosterItem.jid);
	}

	/** The jid with "/resource" when a resource is known. */
	public final String getFullJid() {
		if (this.resource == null) {
			return this.rosterItem.jid;
		}
		return this.rosterItem.jid + "/" + this.resource;
	}

	/** Records the resource a message or presence came from, and keeps it in the resource list. */
	public final void setResource(final String resource) {
		this.resource = resource;
		this.updateResource(resource);
	}

	/** The resource's record takes the contact's presence as its major (2 available, 3 not) and its show as its minor (the details' status of it). */
	public final void updateResource(final String resource) {
		if (resource == null) {
			return;
		}
		if (this.resources == null) {
			this.resources = new Vector(2);
		}
		Resource record = null;
		for (int i = 0; i < this.resources.size(); i++) {
			// Names are unique because records are added only when missing, so at most one
			// matches.
			if (resource.equals(((Resource)this.resources.elementAt(i)).name)) {
				record = (Resource)this.resources.elementAt(i);
			}
		}
		if (record == null) {
			record = new Resource(this, resource);
			this.resources.addElement(record);
		}
		// The record copies presence and show at the time of the call. Callers must set them
		// before calling.
		record.major = (byte)this.presence;
		record.minor = (byte)this.show;
	}

	/** The Resource records of the resources seen; null while none. */
	public final Vector getResources() {
		return this.resources;
	}

	// ---- names ----

	public final String getDisplayName() {
		return this.rosterItem.name;
	}

	/** The local part of the jid (in a room, the occupant's nick). */
	public final String getUsername() {
		return getNameFromJid(this.rosterItem.jid);
	}

	public final String getNickname() {
		return this.nickname;
	}

	/** The nickname also becomes the roster item's name, which callers then store. */
	public final void setNickname(final String nickname) {
		this.nickname = nickname;
		// A null or empty nickname is still stored here but leaves the roster name untouched.
		if (nickname != null && nickname.length() > 0) {
			this.rosterItem.name = nickname;
		}
	}

	public final String getAvatarKey() {
		return this.getBareJid();
	}

	// ---- state ----

	public final int getPresence() {
		return computeStatusCode(this.rosterItem.status, this.rosterItem.subscription, this.presence, this.show, this.rosterItem.network);
	}

	public final String getStatusMessage() {
		return this.statusMessage == null ? "" : this.statusMessage;
	}

	public final boolean isOnline() {
		return this.presence == 2;
	}

	public final boolean isOffline() {
		return this.presence != 2;
	}

	/** A contact with an open chat stays in an online-only view while offline. */
	public final boolean isActive() {
		return ChatRoomManager.getItems().contains(this);
	}

	public final boolean isReachable() {
		return this.rosterItem.isReachable();
	}

	/** We receive this contact's presence (subscription "to" or "both"). */
	public final boolean isSubscribed() {
		// Status 1 is "to" and 3 is "both", as parseStatus maps them.
		return this.rosterItem.status == 1 || this.rosterItem.status == 3;
	}

	/** The contact has withdrawn our subscription (subscription 2, "unsubscribe"). */
	public final boolean isBlocked() {
		return this.rosterItem.subscription == 2;
	}

	/** A room occupant reached through the room (`room@conference.<domain>/nick`). */
	public final boolean isRoomOccupant() {
		// Any jid containing "@conference" counts, whatever its domain.
		return this.rosterItem.jid.indexOf("@conference") != -1;
	}

	/** Offline but reachable through notifications. */
	public final boolean isNotifiable() {
		return this.hasFeature("notifiable-on");
	}

	public final boolean hasFeature(final String feature) {
		return this.features != null && this.features.contains(feature);
	}

	/** Someone met in a room and not yet in the roster. */
	public final boolean canBeAdded() {
		return AppState.findRosterItem(this.getBareJid()) == null;
	}

	/** A live exchange needs the contact online at a known resource (the reply must come from it). */
	public final boolean canChat() {
		// The exchange needs a known resource, because the reply must come from it.
		return this.isOnline() && this.resource != null;
	}

	/** A chat can be opened when one is open already or the contact can get messages. */
	public final boolean canSend(final boolean chatOpen) {
		return chatOpen || this.isOnline() || this.isReachable();
	}

	public final boolean isSameAs(final Contact2 other) {
		// Jids are compared exactly, case and resource included, unlike toBareJid.
		return other != null && this.rosterItem.jid.equals(other.rosterItem.jid);
	}

	public final boolean hasUnread() {
		return this.unread;
	}

	public final void setUnread(final boolean unread) {
		this.unread = unread;
	}

	public final void setExtra(final Object extra) {
		this.extra = extra;
	}

	/** Drops the cached roster row, so the next paint builds it again. */
	public final void refresh() {
		// The row stays null until createBounds builds a new one.
		this.row = null;
	}

	// ---- other ----

	public final RosterItem getBuddy() {
		return this.rosterItem;
	}

	public final String getNetwork() {
		return this.rosterItem.network;
	}

	/** The roster groups of the contact; null for a contact outside the roster. */
	public final String[] getGroup() {
		return this.rosterItem.groups;
	}

	/** The cached roster row, or null until createBounds. */
	public final RosterRow getBounds() {
		return this.row;
	}

	public final void createBounds() {
		this.row = new RosterRow();
	}
}
