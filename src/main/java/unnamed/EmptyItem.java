/*
 * Holds an entry made of a prefix, a name and argument strings, and renders it as text. getTitle
 * joins the prefix and the name, and toString appends each argument after a space.
 */
package unnamed;

public final class EmptyItem {
    public int flags;
    /** Number of this entry in the stored phone list (AppState.removeEntry). */
    public int id;
    public String prefix;
    public String name;
    public String[] args;
    public int[] argOffsets;

    public EmptyItem(String prefix, String name, String[] args, int[] argOffsets) {
        this.prefix = prefix;
        this.name = name;
        this.args = args;
        this.argOffsets = argOffsets;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getTitle());
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                sb.append(" ");
                sb.append(args[i]);
            }
        }
        return sb.toString();
    }

    /**
     * If name is null or empty, the prefix is returned as it is, even when it is null. E.g. prefix
     * "A", name "B" gives "A B", and with args {"x","y"} toString gives "A B x y".
     */
    public final String getTitle() {
        if (name != null && name.length() != 0) {
            if (prefix != null && prefix.length() != 0) {
                return new StringBuffer().append(prefix).append(" ").append(name).toString();
            }
            return name;
        }
        return prefix;
    }
}
