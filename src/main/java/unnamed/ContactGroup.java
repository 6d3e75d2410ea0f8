/*
 * Holds a group's contacts in two vectors: items keeps insertion order and is the membership list,
 * while sortedItems is a sorted view built from it, either all at once by rebuildSortedList's heap
 * sort or one element at a time by insertSorted's binary search. Both orderings use compareItems.
 * It puts contacts counted online (presence 2 or an active session) first, groups them by network
 * when sortByResource is set, and finally sorts by lower-cased name. With onlineOnly set, offline
 * contacts stay in items but are left out of sortedItems. Both sorted paths lock items, and
 * addItem touches only items, so a new member appears in the sorted view only after insertSorted
 * or a rebuild.
 */
package unnamed;

import java.util.Vector;

public final class ContactGroup extends ListItem {

	public ContactGroup(final String title, final boolean priorityMarker) {
		// The flag only selects this overload; such a group is always a priority group.
		this(title, 50, true);
	}

	/**
	 * Default capacity of 50 for both vectors; the group is not a priority group.
	 */
	public ContactGroup(final String title) {
		this(title, 50, false);
	}

	public final void addItem(final Object item) {
		this.items.addElement(item);
	}
	
	public final void removeItem(final Object item) {
		// Removing from both vectors keeps the sorted view from holding a contact that is no
		// longer a member.
		this.items.removeElement(item);
		this.sortedItems.removeElement(item);
	}
	
	public final void insertSorted(final RosterItem item) {
		// Items that are not members are ignored, and any earlier copy in sortedItems is removed
		// first, so re-inserting after a presence change moves the item rather than duplicating
		// it.
		if (this.items.indexOf(item) != -1) {
			this.sortedItems.removeElement(item);
			final Contact2 session = item.session;
			synchronized (this.items) {
			    boolean skip = (session == null || (session.presence != 2 && !session.isActive()));
			    // Under onlineOnly an offline item is left out of the sorted view, and its
			    // session, if any, is refreshed instead.
			    if (this.onlineOnly && skip) {
				if (session != null) session.refresh();
				return;
			    }
			    if (this.sortedItems.size() == 0) {
				this.sortedItems.addElement(item);
			    }
			    else {
				// Binary search for the insertion point.
				int first = 0;
				int last = this.sortedItems.size() - 1;
				// Lower-bound search: an order of zero or less moves left, so the item lands
				// before equal entries. Example: sorted [a, c], inserting b: middle 0 gives b > a,
				// so first = 1; middle 1 gives b < c, so last = 0; the loop ends and b goes in at
				// index 1.
				while (first <= last) {
					int middle = (first + last) / 2;
					final int order = this.compareItems(item, (RosterItem)this.sortedItems.elementAt(middle));
					if (order <= 0) {
						last = middle - 1;
					}
					else {
						first = middle + 1;
					}
				}
				this.sortedItems.insertElementAt(item, first);
			    }
			}
		}
	}

	/**
	 * Replaces sortedItems with a freshly sorted copy of items, or of only its online members
	 * under onlineOnly; when items is empty nothing happens and sortedItems keeps what it held.
	 */
	private void rebuildSortedList() {
		synchronized (this.items) {
			if (this.items.size() > 0) {
				this.items.trimToSize();
				int size = this.items.size();
				Vector vector = this.items;
				if (this.onlineOnly) {
					vector = new Vector(size);
					for (int i = 0; i < size; ++i) {
						final Contact2 session = ((RosterItem)this.items.elementAt(i)).session;
						if (session != null && (session.presence == 2 || session.isActive())) {
							vector.addElement(this.items.elementAt(i));
						}
					}
					size = vector.size();
				}
				vector.trimToSize();
				final Object[] array = new Object[size];
				vector.copyInto(array);
				// The new vector is installed before sorting, so if the sort throws, sortedItems
				// stays empty rather than half filled.
				this.sortedItems = new Vector(array.length);
				try {
					// Heap sort using compareItems.
					int j = array.length;
					// Builds a max-heap over the 1-based positions j/2 down to 1. Each later pass
					// swaps the largest remaining element to the end and sifts the new root,
					// leaving the array in ascending compareItems order. Example: three items give
					// one build call, siftDown(array, 1, 3), then two swap passes.
					int n = j / 2;
					while (n > 0) {
						this.siftDown(array, n, j);
						--n;
					}
					if (j > 0) {
						do {
							final Object o = array[0];
							array[0] = array[j - 1];
							array[j - 1] = o;
							--j;
							this.siftDown(array, 1, j);
						} while (j > 1);
					}
					for (int k = 0; k < array.length; ++k) {
						this.sortedItems.addElement(array[k]);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts members with presence 2, or presence 3 with an active session; this test is narrower
	 * than the online test used for sorting, which accepts any active session.
	 */
	public final int countOnline() {
		int n = 0;
		if (this.items != null) {
			for (int size = this.items.size(), i = 0; i < size; ++i) {
				final Contact2 session = ((RosterItem)this.items.elementAt(i)).session;
				if (session != null && (session.presence == 2 || (session.presence == 3 && session.isActive()))) {
					++n;
				}
			}
		}
		return n;
	}

	public final void refreshAll() {
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); ++i) {
				final Contact2 session = ((RosterItem)this.items.elementAt(i)).session;
				if (session != null) session.refresh();
			}
		}
	}
	
	/**
	 * True on the first non-bot member that passes the network check and has a non-zero status
	 * code; hasOnlineContact is the same test with bots allowed.
	 */
	public final boolean hasActiveContact() {
		final int itemCount = this.getItemCount();
		if (itemCount > 0) {
			for (int i = 0; i < itemCount; ++i) {
				final RosterItem rosterItem = (RosterItem)this.items.elementAt(i);
				if (rosterItem != null && rosterItem.isNimbuzzNetwork() && rosterItem.getStatusCode() != 0 && !rosterItem.isBot()) return true;
			}
		}
		return false;
	}
	
	public final boolean hasOnlineContact() {
		final int itemCount = this.getItemCount();
		if (itemCount > 0) {
			for (int i = 0; i < itemCount; ++i) {
				final RosterItem rosterItem = (RosterItem)this.items.elementAt(i);
				if (rosterItem != null && rosterItem.isNimbuzzNetwork() && rosterItem.getStatusCode() != 0) return true;
			}
		}
		return false;
	}

	/**
	 * Scans the sorted view, or items when the sorted view is empty, and stops at the first
	 * reachable member.
	 */
	public final boolean hasReachable() {
		Vector vector = this.sortedItems;
		if (vector.isEmpty()) {
			vector = this.items;
		}
		for (int size = vector.size(), i = 0; i < size; ++i) {
			if (((RosterItem)vector.elementAt(i)).isReachable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks its source vector the same way as hasReachable; the result keeps that vector's order,
	 * so it is sorted whenever sortedItems is non-empty.
	 */
	public final RosterItem[] getReachable() {
		Vector vector = this.sortedItems;
		if (vector.isEmpty()) {
			vector = this.items;
		}
		final int size = vector.size();
		final Vector reachable = new Vector();
		for (int i = 0; i < size; ++i) {
			final RosterItem rosterItem = (RosterItem)vector.elementAt(i);
			if (rosterItem.isReachable()) {
				reachable.addElement(rosterItem);
			}
		}
		final RosterItem[] array = new RosterItem[reachable.size()];
		reachable.copyInto(array);
		return array;
	}

	/**
	 * Every other constructor delegates here; capacity only sizes the two vectors.
	 */
	public ContactGroup(final String title, final int capacity, final boolean priority) {
		super(title);
		this.items = new Vector(capacity);
		this.sortedItems = new Vector(capacity);
		this.priority = priority;
	}

	public final int compareGroups(final ContactGroup other) {
		// Returns -1 when this is the special group, or when other is a priority group and this is
		// not. Otherwise it returns 1 when this is priority and other is not, or when other is
		// special. Otherwise the lower-cased display names from ImageLoader decide. Two special
		// groups each return -1 against the other.
		if (!this.isSpecialGroup() && (this.priority || !other.priority)) {
			if (this.priority && !other.priority || other.isSpecialGroup()) {
				return 1;
			}
			return ImageLoader.getServiceDisplayName(this.name).toLowerCase().compareTo(ImageLoader.getServiceDisplayName(other.name).toLowerCase());
		}
		return -1;
	}

	/**
	 * Each side gets a flag that is 1 when offline (no presence 2 and no active session), and the
	 * smaller flag wins with -1. With equal flags and sortByResource set, differing networks put
	 * the network string RosterItem uses as its default first, then sort alphabetically; otherwise
	 * names decide. The session branch reads the session's network and display name, the other the
	 * item's own fields, and there a missing session counts as offline.
	 */
	private int compareItems(final RosterItem rosterItem, final RosterItem rosterItem2) {
		final Contact2 session = rosterItem.session;
		final Contact2 session2 = rosterItem2.session;
		if (session != null && session2 != null) {
		    boolean skip = (session.presence != 2 && !session.isActive());
		    final short n = (short)(skip ? 1 : 0);
			skip = (session2.presence != 2 && !session2.isActive());
			final short n2 = (short)(skip ? 1 : 0);
			if (n == n2) {
				if (this.sortByResource && session.getNetwork().compareTo(session2.getNetwork()) != 0) {
					if (session.getNetwork().compareTo("nimbuzz") != 0) {
						if (session2.getNetwork().compareTo("nimbuzz") == 0) {
							return 1;
						}
						return session.getNetwork().toLowerCase().compareTo(session2.getNetwork().toLowerCase());
					}
				}
				else {
					return session.getDisplayName().toLowerCase().compareTo(session2.getDisplayName().toLowerCase());
				}
			}
			else if (n >= n2) {
				return 1;
			}
		}
		else {
		    boolean skip = session == null || (session.presence != 2 && !session.isActive());
			final short n3 = (short)(skip ? 1 : 0);
			skip = (session2 == null || (session2.presence != 2 && !session2.isActive()));
			final short n4 = (short)(skip ? 1 : 0);
			if (n3 == n4) {
				if (this.sortByResource && rosterItem.network.compareTo(rosterItem2.network) != 0) {
					if (rosterItem.network.compareTo("nimbuzz") != 0) {
						if (rosterItem2.network.compareTo("nimbuzz") == 0) {
							return 1;
						}
						return rosterItem.network.toLowerCase().compareTo(rosterItem2.network.toLowerCase());
					}
				}
				else {
					return rosterItem.name.toLowerCase().compareTo(rosterItem2.name.toLowerCase());
				}
			}
			else if (n3 >= n4) {
				return 1;
			}
		}
		return -1;
	}

	// Restores the heap property below the 1-based position i within the first n elements.
	private void siftDown(final Object[] array, int i, final int n) {
		final Object o = array[i - 1];
		int n2;
		for (n2 = i; n2 <= n / 2; n2 = i) {
			i = n2 + n2;
			// Picks the larger child, moving to the right one when it exists and the left one is
			// not greater.
			if (i < n && this.compareItems((RosterItem)array[i - 1], (RosterItem)array[i]) <= 0) {
				++i;
			}
			// Stops once the saved element is not smaller than that child; otherwise the child
			// moves up and the walk continues from its slot.
			if (this.compareItems((RosterItem)o, (RosterItem)array[i - 1]) >= 0) {
				break;
			}
			array[n2 - 1] = array[i - 1];
		}
		array[n2 - 1] = o;
	}

	/**
	 * Changing either option filters and sorts again at once.
	 */
	public final void setSortOptions(final boolean onlineOnly, final boolean sortByResource) {
		this.onlineOnly = onlineOnly;
		this.sortByResource = sortByResource;
		rebuildSortedList();
	}

	public final void setJid(final String jid) {
		this.jid = jid;
	}

	public final boolean hasItems() {
		return this.items != null && this.items.size() > 0;
	}

	public final boolean hasGroupChatItems() {
		return this.getItemCount() > 0 && AppCanvas.filterByFeatures(this.items, true,
				new String[] { "groupchat-v1" }, true).size() > 0;
	}

	public final boolean isSpecialGroup() {
		return this.name != null && this.name.equals(AppState.getString((short)257));
	}

	public final boolean isPriority() {
		return this.priority;
	}

	public final Vector getItems() {
		return this.items;
	}

	public final Vector getSortedItems() {
		// An empty sorted view is rebuilt lazily; the returned vector is the field itself, so
		// changes made through it alter the group's sorted view.
		if (this.sortedItems.isEmpty()) {
			this.rebuildSortedList();
		}
		return this.sortedItems;
	}

	public final int getItemCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	/**
	 * Membership list in insertion order; every filtering and sorting step reads it, and the
	 * sorting methods lock on it.
	 */
	private Vector items;
	
	/**
	 * Sorted, possibly filtered view of items; rebuildSortedList replaces the vector, so
	 * references obtained before a rebuild no longer track the group.
	 */
	private Vector sortedItems;
	
	private boolean onlineOnly;
	
	private boolean sortByResource;
	
	private boolean priority;
	
	/**
	 * Shared by all groups; being a byte, it wraps from 127 to -128.
	 */
	private static byte idCounter = 1;
	
	// Unique id built from the account name and a running counter.
	public String jid = new StringBuffer().append(AppState.getAccount().username.toLowerCase()).append(ContactGroup.idCounter++).toString();
	
	public String tag;

	/** Set on the group the user picked as the current one. */
	public boolean selected;

	/** Records the owner's own jid as the group's tag, so the owner is never offered as a member. */
	public final void setOwner(final String gateway, final String userName) {
		this.tag = userName + "@" + gateway;
	}
}
