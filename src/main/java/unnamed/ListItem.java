package unnamed;

public abstract class ListItem {
    public String name;
    public boolean expanded;
    public ErrorLogger view;
    public boolean visible;

    public ListItem(String name) {
        this.name = name;
    }

    public final void createView() {
        // Each call replaces any earlier view with a new one built for this item.
        view = new ErrorLogger(this);
    }
}
