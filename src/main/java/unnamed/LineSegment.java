package unnamed;

/**
 * A piece of a chat line: kind 2 text, 3 link (linkIndex), 4 icon (iconId); iconId -1 = no icon.
 */
public final class LineSegment {
    public int kind;
    public String text;
    public int iconId;
    public int linkIndex;

    public LineSegment(int type, String text, int width, int height, int defaultLinkIndex) {
        // linkIndex is always -1 after this call, so every kind 3 segment takes defaultLinkIndex;
        // width and height are not kept.
        this(type, text, -1, -1);
        if (kind == 3 && linkIndex == -1) {
            linkIndex = defaultLinkIndex;
        }
    }

    public LineSegment(int kind, String text, int iconId, int unused) {
        linkIndex = -1;
        this.kind = kind;
        this.text = text;
        this.iconId = iconId;
    }
}
