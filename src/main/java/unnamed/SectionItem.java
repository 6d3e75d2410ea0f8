package unnamed;

import java.util.Vector;

public final class SectionItem extends ListItem {
    public Vector items = new Vector(5);

    public SectionItem(String name) {
        super(name);
    }

    /**
     * Matches case-insensitively and returns the first hit, or null when nothing matches. Every
     * element must be a ChatRoom with a non-null jid.
     */
    public final ChatRoom findByName(String name) {
        if (items != null) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                ChatRoom item = (ChatRoom) items.elementAt(i);
                if (item.jid.toLowerCase().equals(name.toLowerCase())) {
                    return item;
                }
            }
        }
        return null;
    }

    public final int countOnline() {
        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ChatRoom item = (ChatRoom) items.elementAt(i);
                // Null entries are skipped, not counted.
                if (item != null && item.joined) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }
}
