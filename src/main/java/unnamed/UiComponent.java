package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all UI elements.
 */
public class UiComponent {
    
    /** X-coordinate of the top left corner of this component. */
    public int positionX;

    /** Y-coordinate of the top left corner of this component. */
    public int positionY;

    /** Width of this component (in pixels). */
    public int width;

    /** Height of this component (in pixels). */
    public int height;
    
    /** unique id of this component, to be able to cross-reference it from other components. */ 
    public String componentId;

    /** Font style used for drawing text in this component. */
    public Font font;

    /** Foreground color of this component (initialized from "fg.color"). */
    public int foregroundColor;

    /** Background color of this component (initialized from "bg.color"). */
    public int backgroundColor;
    
    /** The command triggered by this component. */ 
    public Command command;

    /** Indicates whether the current layout of this component is valid. */ 
    public boolean layoutValid;

    /** Indicates whether a border is drawn around this component. */ 
    public boolean border;

    /** Indicates whether this Component is selected. */
    public boolean selected;
    
    /** Parent of this component (or null if it has none). */
    protected UiComponent parent;
    
    /** Listener for component-specific command events (non-PointerEvent or KeyEvent events). */
    public ComponentCommandListener commandListener;
    
    /** Listener that key events are passed to by this component. */
    protected ComponentKeyListener listener;
    
    /** Specifies this component has interactive logic (a command, command listener or key listener). */
    boolean interactive;
    
    /** Specifies whether this component is painted by its container. */
    boolean visible = true;

    /**
     * The layout and alignment flags for this component.
     */
    public int flags;

    /**
     * -1 means no preferred size has been set. Both values must be set for getPreferredSize to
     * return non-null.
     */
    private int preferredWidth = -1;
    private int preferredHeight = -1;

    /**
     * Gets the preferred width; this class returns 0.
     */
    public int getPreferredWidth() {
        // These getters ignore preferredWidth; setPreferredSize values are returned only by
        // getPreferredSize.
        return 0;
    }
    
    /**
     * Gets the preferred height; this class returns 0.
     */
    public int getPreferredHeight() {
        return 0;
    }

    /**
     * Sets the font style used for drawing text in this component.
     * @param f the new font style for this component.
     */
    public final void setFont(Font f) {
        font = f;
    }

    /**
     * Sets whether a border is drawn around this component.
     * @param border true to draw the border, false otherwise.
     */
    public final void setBorder(boolean border) {
        this.border = border;
    }

    /**
     * Sets whether or not this Component is selected.
     * @param selected true to select this Component, false to de-select.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets the foreground color of this component. 
     * @param color the new foreground color to use for this component.
     */
    public final void setForegroundColor(int color) {
        foregroundColor = color;
    }

    /**
     * Modifies the layout flags for this component.
     * @param flags the new layout flags for this component.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Sets the background color of this component. 
     * @param color the new background color to use for this component.
     */
    public final void setBackgroundColor(int color) {
        backgroundColor = color;

    }

    /**
     * Sets the height of this component.
     * @param h the new height of the component.
     * @throws IllegalArgumentException as a runtime error thrown if the height passed in is negative.
     */
    public final void setHeight(int h) {
        if (h < 0) {
            throw new IllegalArgumentException("Height cannot be negative.");
        }
        height = h;
    }

    /**
     * Processes a key event with this component.
     * This default implementation passes the key to the key listener, if any.
     * @param keyCode the integer code of the key that happened as part of the key event. 
     */
    public void handleKey(int keyCode) {
        // an arrow selects an interactive component (a link, a form control), or leaves it selected
        // no more so that the next arrow goes on to the next one
        int action = interactive ? ErrorLogger.getGameAction(keyCode) : 0;
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            setSelected(!selected);
            repaint();
        }
        if (listener != null) {
            listener.onKey(keyCode, this);
        }
    }
    
    /** A key released: fire on the selected component runs its command. */
    public void handleKeyReleased(int keyCode) {
        if (selected && ErrorLogger.getGameAction(keyCode) == Canvas.FIRE) {
            fireCommand();
        }
    }

    /** Passes the component's command to its command listener. */
    protected final void fireCommand() {
        if (command != null && commandListener != null) {
            commandListener.onCommand(command, this);
        }
    }

    /**
     * Gets the font style used for drawing text in this component.
     * @return the current font style of this component.
     */
    public final Font getFont() {
        return font;
    }

    /**
     * Gets the command currently associated with this component.
     * @return the command if there is one, or null if there is no command associated with this component. 
     */
    public final Command getCommand() {
        return command;
    }

    /**
     * Gets whether or not this is an interactive component.
     * @return true if this component is interactive, or false if not.
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Gets the height of this component.
     * @return the height of this component.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Gets the foreground color of this component. 
     * @return the current foreground color of this component.
     */
    public final int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Gets the layout flags of this component.
     * @return the current layout flags of this component.
     */
    public final int getFlags() {
        return flags;
    }
    
    /**
     * Gets the horizontal alignment flag of this Component: 1 if set, else 4 if set, else 2 if set, else 4.
     * @return the horizontal alignment flag of this Component.
     */
    public final int getHorizontalAlign() {
        if ((flags & 1) == 1) {
            return 1;
        }
        if ((flags & 4) == 4) {
            return 4;
        }
        if ((flags & 2) == 2) {
            return 2;
        }
        // Bit 1 wins over 4, and 4 wins over 2. With none of them set, the result is 4, the same
        // as when bit 4 is set.
        return 4;
    }
    
    /**
     * Gets the vertical alignment flag of this Component: 32 if set, else 8 if set, else 16 if set, else 8.
     * @return the vertical alignment flag of this Component.
     */
    public final int getVerticalAlign() {
        if ((flags & 32) == 32) {
            return 32;
        }
        if ((flags & 8) == 8) {
            return 8;
        }
        if ((flags & 16) == 16) {
            return 16;
        }
        // Checks bit 32 first, then 8, then 16. When none is set it returns 8, the same as when
        // bit 8 is set.
        return 8;
    }

    /**
     * Gets the width of this component.
     * @return the current width of the component, in pixels.
     */
    public final int getWidth() {
        return width;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Handles the event when a pointer has been pressed on this component.
     * @param x the horizontal position of the event, relative to this component.
     * @param y the vertical position of the event, relative to this component.
     */
    public void onPointerPressed(int x, int y) {
        // a tap (the containers call the release of a tap pointerPressed) runs the command
        fireCommand();
    }

    /**
     * Handles the event when a pointer has been dragged on this component.
     * @param x the horizontal position of the event, relative to this component.
     * @param y the vertical position of the event, relative to this component.
     */
    protected void onPointerDragged(int x, int y) {
        // just consume the event
    }

    /**
     * Handles the event when a pointer has been released on this component.
     * @param x the horizontal position of the event, relative to this component.
     * @param y the vertical position of the event, relative to this component.
     */
    protected void onPointerReleased(int x, int y) {
        // just consume the event
    }

    /**
     * Paints this UI component to the given Graphics instance.
     * @param g the 2D graphics context to paint to.
     */
    public void paint(Graphics g) {
    }

    /**
     * Layout the contents of this UI Component according to its implementation-dependant policies.
     */
    public void layout() {
    }

    /**
     * Gets the minimum size of this component.
     * In this class, the minimum size is 0 x 0.
     * @return the minimum width and height.
     */
    public int[] getMinimumSize() {
        // A new array on each call, so callers may change it.
        return new int[] {0, 0};
    }


    /**
     * Returns null unless both dimensions have been set through setPreferredSize.
     */
    public final int[] getPreferredSize() {
        int[] size = null;
        if (this.preferredWidth != -1 && this.preferredHeight != -1) {
            size = new int[] {this.preferredWidth, this.preferredHeight};
        }
        return size;
    }

    /**
     * Creates a component with no preferred size and the configured colors.
     */
    public UiComponent() {
        preferredWidth = -1;
        preferredHeight = -1;

        // initialize the colors from the configuration
        Theme theme = ErrorLogger.getResources();
        // ErrorLogger's app state must be ready before any component is built, because the
        // constructor reads colors from it.
        backgroundColor = theme.getColor("bg.color");
        foregroundColor = theme.getColor("fg.color");
    }

    /**
     * Requests that this entire component be repainted.
     */
    public final void repaint() {
        repaintRelative(0, 0, width, height);
    }
    
    /**
     * Repaints the given region, given in the parent's coordinates.
     * Without a parent, the whole display is flushed.
     */
    private void repaintRegion(int x, int y, int w, int h) {
        if (parent == null) {
            // A full repaint of the browser layer, then of the canvas.
            ErrorLogger.requestRepaint(true);
            ErrorLogger.repaintCanvas();
        } else {
            // x and y are already in the parent's coordinates, and the parent adds its own
            // position to them on the way up.
            parent.repaintRelative(x, y, w, h);
        }
    }

    /**
     * Schedule a repaint event of a region contained in this component.
     * @param x1 the x-axis start point of the area to redraw, relative to this component's left topmost point.
     * @param y1 the y-axis start point of the area to redraw, relative to this component's left topmost point.
     * @param width the width of the paint region.
     * @param height the height of the paint region.
     */
    private void repaintRelative(int x1, int y1, int width, int height) {
        // pass a request to repaint the given area of this Component
        repaintRegion(positionX + x1, positionY + y1, width, height);
    }

    /**
     * Sets the position of this UI component to the given coordinates and repaints the old and new areas.
     * @param x a horizontal position used for this UI component.
     * @param y a vertical position used for this UI component.
     */
    public final void setPosition(int x, int y) {
        int oldX = this.positionX;
        int oldY = this.positionY;
        
        positionX = x;
        positionY = y;
        
        // The old coordinates are passed on to the parent as they are, so the area left behind is
        // repainted. repaint() then covers the new position.
        repaintRegion(oldX, oldY, width, height);
        repaint();
    }

    /**
     * Checks whether this Component intersects at all with the given rectangular area.
     * @param paintX the horizontal coordinate in relation to this component's parent's left-most point.
     * @param paintY the vertical coordinate in relation to this component's parent's top-most point.
     * @param paintWidth the width of the region being painted.
     * @param paintHeight the height of the region being painted.
     * @return <tt>true</tt> if it does intersect at all, <tt>false</tt> otherwise.
     */
    public final boolean overlaps(int paintX, int paintY, int paintWidth, int paintHeight) {
        int width = this.width;
        int height = this.height;
        // Empty rectangles never overlap anything, including a component with zero width or
        // height.
        if (paintWidth <= 0 || paintHeight <= 0 || width <= 0 || height <= 0) {
            return false;
        }

        int x1 = this.positionX;
        int y1 = this.positionY;
        int y2 = (y1 + height);
        int x2 = (x1 + width);

        int paintX2 = (paintX + paintWidth);
        int paintY2 = (paintY + paintHeight);
        // the "end < start" checks allow for integer overflow
        if ((paintX2 < paintX || paintX2 > x1)
                && (paintY2 < paintY || paintY2 > y1)
                && (x2 < x1 || x2 > paintX)
                && (y2 < y1 || y2 > paintY)) {
            // Edges are exclusive: a region ending exactly at x1 does not overlap. For example, a
            // component at x 10 with width 5 against a paint region 0..10 gives false.
            return true;
        }
        return false;
    }

    /**
     * Returns true if a given relative coordinate point is within this component's shape, using
     * coordinates relative to its top-most left corner.
     * @param x the horizontal position of the point, relative to this component.
     * @param y the vertical position of the point, relative to this component.
     * @return true if the point is contained within this Component's bounds, or false if not.
     */
    public boolean contains(int x, int y) {
        // check whether the request point lies outside of this component's contents
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /** {@inheritDoc} */
    public String toString() {
        StringBuffer b = new StringBuffer().append(super.toString());
        String elementInfo = "";
        if (componentId != null) {
            // Output looks like "UiComponent@1a2b [id]" when an id is set, and just the Object
            // text otherwise.
            elementInfo = new StringBuffer().append(" [").append(componentId).append("]").toString();
        }
        return b.append(elementInfo).toString();
    }

    /**
     * Sets the preferred size of this UI component.
     * @param w the preferred width of this component, which must be non-negative.
     * @param h the preferred height of this component, which must be non-negative.
     * @throws IllegalArgumentException if a value is negative.
     */
    public final void setPreferredSize(int w, int h) {
        if (w < 0 || h < 0) {
            throw new IllegalArgumentException("Dimensions can not be negative: " + w + "/" + h);
        }
        this.preferredWidth = w;
        this.preferredHeight = h;

        // Marks the layout as invalid so the next paint by a container stops and asks for a
        // repaint.
        layoutValid = false;
    }

    /**
     * Sets the command to invoke when an action event happens to this component.
     * @param command the new command to execute for this component.
     */
    public final void setCommand(Command command) {
        this.command = command;
        // interactive only ever becomes true; setting the command back to null does not clear it.
        interactive = interactive || commandListener != null || listener != null || this.command != null;
    }

    /**
     * Sets the key listener instance to pass key events to.
     * @param listener the new listener instance to use for dispatching pressed keys from.
     */
    public final void setListener(ComponentKeyListener listener) {
        this.listener = listener;
        interactive = interactive || commandListener != null || this.listener != null || command != null;
    }

    /**
     * Sets the CommandListener instance to pass command events to for this component.
     * @param listener the new listener instance to use with this component.
     */
    public final void setCommandListener(ComponentCommandListener listener) {
        commandListener = listener;
        interactive = interactive || commandListener != null || this.listener != null || command != null;
    }

}
