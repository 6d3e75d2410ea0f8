package unnamed;

public abstract class ListItem {
    public String name;
    public boolean expanded;
    public ListHeader header;
    public boolean visible;
    public boolean unread;

    public ListItem(String name) {
        this.name = name;
    }

    public final void createHeader() {
        // Each call replaces any earlier header with a new one built for this item.
        header = new ListHeader();
    }
}
