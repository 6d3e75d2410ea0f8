package unnamed;

/**
 * The header row of a group or section in the contact list: the text as drawn (name, counts,
 * already cut to width) and the count it shows.
 */
public final class ListHeader {
    public String text = "";
    public int count;
}
