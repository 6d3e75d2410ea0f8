package unnamed;

/**
 * A rectangle on the screen (x, y, width, height in pixels, kept as shorts); items record one per
 * row, tab or button when they paint and test pointer positions against it afterwards.
 */
public class ItemBounds {
    /**
     * Kept as shorts: values outside -32768..32767 do not fit.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    /** A hidden rectangle (an arrow with nothing to scroll to) contains no point. */
    public boolean visible = true;

    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    /** Edges count as inside. */
    public final boolean contains(int px, int py) {
        // Inclusive at both ends: x 0 with width 10 accepts px 0 to 10.
        return this.visible && px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
    }

    /** Back to an empty, visible rectangle, so a kept instance can be filled again. */
    public final void reset() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.visible = true;
    }
}
