/*
 * Represents one roster contact. The constructor lower-cases the jid, optionally drops its
 * resource, derives a name and network when absent and maps the subscription type. The query
 * methods combine the network string with either the attached session or the stored status to
 * decide availability. When a session is present, its presence and display name take precedence
 * over the stored fields.
 */
package unnamed;


public final class RosterItem {

	public final String getDisplayName() {
		if (this.session != null) {
			return this.session.getDisplayName();
		}
		return this.name;
	}

	public final int getStatusCode() {
		// Without a session the code is computed from the stored status and subscription.
		if (this.session == null) {
			return Contact2.computeStatusCode(this.status, this.subscription, 3, 0, this.network);
		}
		return this.session.getPresence();
	}

	public final boolean isExternal() {
		final String domain = Contact2.extractDomain(this.jid);
		return domain != null && !this.isNimbuzzNetwork() && !domain.endsWith(AppState.getDomain());
	}

	public final boolean isReachable() {
		// On the default network a non-zero status code is enough. Networks other than that and
		// "widget" need presence 2, which a missing session never gives, and a contact that is
		// neither external nor a bot.
		if (this.network.equals("nimbuzz") && this.getStatusCode() != 0) {
			return true;
		}
		if (!this.network.equals("nimbuzz") && !this.network.equals("widget")) {
			short presence;
			if (this.session != null) {
				presence = (short)this.session.presence;
			}
			else {
				presence = 3;
			}
			return presence == 2 && !this.isExternal() && !this.isBot();
		}
		return false;
	}

	public final boolean isAvailable() {
		return this.isNimbuzzNetwork() && this.getStatusCode() != 0 && !this.isBot();
	}

	/**
	 * Delivery marks come from the own server's receipts, so only contacts on its networks get
	 * them; bots don't answer with receipts.
	 */
	public final boolean supportsDelivery() {
		return this.isNimbuzzNetwork() && !this.isBot();
	}

	/** Without a session the contact counts as offline. */
	public final boolean isOffline() {
		return this.session == null || this.session.isOffline();
	}

	public final boolean isBot() {
		return this.network.equals("bot");
	}

	/**
	 * Four network strings count here, "bot" among them, so isAvailable and supportsDelivery
	 * exclude bots separately.
	 */
	public final boolean isNimbuzzNetwork() {
		return this.network.equals("nimbuzz") 
			|| this.network.equals("buzzaa") 
			|| this.network.equals("voipnim") 
			|| this.network.equals("bot");
	}

	public RosterItem(final String jid, final String name, final String statusText, final String subscriptionType, final String[] groups, final Contact2 session, final boolean stripResource) {
		this.jid = "";
		this.name = "";
		// These defaults stay when the jid or name is null or the network cannot be derived.
		this.network = "nimbuzz";
		if (jid != null && stripResource) {
			final int index = jid.indexOf("/");
			if (index != -1) {
				this.jid = jid.substring(0, index).toLowerCase();
			}
			else {
				this.jid = jid.toLowerCase();
			}
		}
		else if (jid != null) {
			this.jid = jid.toLowerCase();
		}
		this.status = (byte)Contact2.parseStatus(statusText);
		if (name != null && name.length() > 0) {
			this.name = name;
		}
		else {
			// The name fallback and the network below are derived from the jid as passed,
			// including any resource part and original case: a room occupant's jid kept whole
			// (room@conference.dom/nick) is named by the nick.
			String nick = stripResource ? null : Contact2.extractResource(jid);
			this.name = nick != null ? nick : Contact2.getNameFromJid(jid);
		}
		if (groups != null) {
			this.groups = groups;
		}
		this.session = session;
		if (subscriptionType != null) {
			// Only "subscribe" (1) and "unsubscribe" (2) are recorded; anything else leaves 0.
			if (subscriptionType.equals("subscribe")) {
				this.subscription = 1;
			}
			else if (subscriptionType.equals("unsubscribe")) {
				this.subscription = 2;
			}
		}
		final String network = Contact2.getNetworkFromJid(jid);
		if (network != null) {
			this.network = network;
		}
	}

	public RosterItem(final String jid, final String name, final String statusText, final String subscriptionType, final String[] groups, final Contact2 contact) {
		this(jid, name, statusText, subscriptionType, groups, contact, true);
	}

	public RosterItem(final String jid, final String name, final String[] groups) {
		this(jid, name, null, null, groups, null, true);
	}

	public final boolean matchesJid(String other) {
		// The argument loses its resource, but this.jid is compared as stored. Example: jid "a@b"
		// matches "A@B/phone". A null argument throws NullPointerException.
		final int index = other.indexOf("/");
		if (index != -1) {
			other = other.substring(0, index);
		}
		return this.jid.toLowerCase().equals(other.toLowerCase());
	}

	/**
	 * Lower-cased; it holds the bare jid unless the item was built with stripResource false.
	 */
	public String jid;
	
	public byte status;
	
	public byte subscription;
	
	public String name;
	
	public String[] groups;
	
	public String network;
	
	public Contact2 session;
}
