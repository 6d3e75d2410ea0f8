package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A container of child components.
 */
public class UiContainer extends UiComponent {
    
    /** Component children of this container (the children in the hierarchy). */
    public Vector children;
    
    /** Cached list of children that are focusable, to improve traversal. */
    protected Vector focusableCache = null;
    
    /** Listener which lays out the child components. */ 
    public ContainerLayoutListener layoutListener = ErrorLogger.getDefaultLayout();

    /**
     * A container is never interactive itself.
     */
    public final boolean isInteractive() {
        // Containers are never added to focus lists as interactive components; their children are
        // searched instead.
        return false;
    }

    /**
     * Gets the number of child components inside this container.
     * @return the quantity of child components in this container.
     */
    public int getChildCount() {
        return children.size();
    }

    /** {@inheritDoc} */
    public String toString() {
        return new StringBuffer().append(super.toString()).append(" (").append(children.size()).append(")").toString();
    }

    /** Default constructor for a new Container with the default layout listener. */
    public UiContainer() {
        // null selects ErrorLogger.getDefaultLayout(), which is read when the field is
        // initialized.
        this(null);
    }

    /** 
     * Main constructor that takes any layout listener.
     * @param layout layout listener, or null to use the default one. 
     */
    public UiContainer(ContainerLayoutListener layout) {
        children = new Vector();
        if (layout != null) {
            layoutListener = layout;
        }
    }
    
    /**
     * Removes the specified child from this container. 
     * @param child the child to remove; specified by the reference.
     * @return true if the child was found, or false if the child is not in this container.
     */
    public boolean removeChild(UiComponent child) {
        boolean success = false;
        int index = children.indexOf(child);
        if (index >= 0) {
            UiComponent component = (UiComponent) children.elementAt(index);
            if (component != null) {
                // detach the component from this container
                component.parent = null;
                children.removeElementAt(index);
                layoutValid = false;
            }
            // Returns true for a null element found in the list, even though nothing is detached.
            success = true;
        }
        return success;
    }
    
    /**
     * Gets the child at the specified index.
     * @param index the index of the child.
     * @return the child at the specified index.
     */
    public UiComponent getChild(int index) {
        return (UiComponent) children.elementAt(index);
    }
    
    /** {@inheritDoc} */
    public void layout() {
        // drop the focusable cache so that it is rebuilt on the next key navigation
        focusableCache = null;
        
        UiComponent component;
        for (int i = 0; i < children.size(); i++) {
            // lay out all children first
            component = (UiComponent) children.elementAt(i);
            // Children are laid out before the listener runs, so it can see their sizes.
            component.layout();
        }
        
        layoutListener.layoutChildren(this);
        layoutValid = true;
    }
    
    /**
     * Adds the given component at the end of this container's list of children.
     * @param child the component to add to this container.
     */
    public final void addChild(UiComponent child) {
        // Removing the child from its old container first keeps it from being listed in two
        // containers.
        if (child.parent != null) {
            if (child.parent instanceof UiContainer) {
                UiContainer oldParent = (UiContainer) child.parent;
                oldParent.removeChild(child);
            }
        }
        // attach the child to this container and invalidate the layout
        child.parent = this;
        // Inserting at the size after the removal appends the child at the end, which also puts it
        // in front for pointer hit testing.
        children.insertElementAt(child, children.size());
        layoutValid = false;
    }
    
    /**
     * Container's minimum size is its scroll panel's view size, or the screen size for a top-most container.
     */
    public int[] getMinimumSize() {
        if (parent != null) {
            // Inside a ScrollPanel, the container is at least as large as the panel's visible
            // view.
            if (parent instanceof ScrollPanel) {
                ScrollPanel s = (ScrollPanel) parent;
                return new int[] {s.getViewWidth(), s.getViewHeight()};
            }
            // otherwise use the default minimum size of 0x0
            return super.getMinimumSize();
        }
        ErrorLogger s = ErrorLogger.getInstance();
        // top-most container uses the screen size as its minimum size
        return new int[] {s.getScreenWidth(), s.getScreenHeight()};
    }

    /**
     * Gets the x-y coordinates of the top left position of the given component inside the given container.
     * @param component the Component whose coordinates need to be determined.
     * @param container the Container to whose coordinates the Component's coordinates need to be calculated.
     * @return an array of two int values representing the x (0 index) and y (1 index) values, respectively.
     * @throws NullPointerException if the given child is null.
     */
    public static int[] getCoordsInContainer(UiComponent component, UiContainer container) {
        if (component != null) {
            int newX = 0;
            int newY = 0;
            
            // Positions are summed up to the given container without it. If the container is not
            // an ancestor, the sum goes up to the root.
            for(; component != null && component != container; component = component.parent) {
                newX += component.positionX;
                newY += component.positionY;

            }
            return new int[] {newX, newY};
        } else {
            throw new NullPointerException("Container.getCoordsOfComponentInContainer(Component,Container) Component parameter cannot be null");
        }
    }

    /**
     * Returns the UI Component instance with the given id, inside this container, if one exists.
     * @param id the id of the component to look for in this container.
     * @param container the Container, whose children to search recursively for a Component object representation of, given the specified id.
     * @return the reference to the Component that has the given id, or null if no Component in the container's children has the same id.
     * @throws NullPointerException if the given id is null, or the container is null.
     */
    public static UiComponent getComponentById(String id, UiContainer container) {
        if (id != null && container != null) {
            // recursively search for the correct child to return
            UiComponent component;
            UiComponent found;
            for (int i = 0; i < container.getChildCount(); i++) {
                component = container.getChild(i);
                // This component is checked before its children, so the first match in depth-first
                // order is returned.
                if (id.equals(component.componentId)) {
                    // found it
                    return component;
                } 
                if (component instanceof UiContainer) {
                    found = getComponentById(id, (UiContainer) component);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        } else {
            throw new NullPointerException("Container.getComponentById(String,Container) parameters cannot be null");
        }
    }

    /**
     * Gets a list of all focusable children in this container, optionally including all focusable children among this container's children,
     * i.e. including nested components.
     * @param nested indicates whether nested component containers and their children should be searched or not.
     * @return the list of focusable child components as a vector.
     */
    public Vector getFocusableChildren(boolean nested) {
        Vector v = new Vector();
        UiComponent component;
        Vector nestedChildren;
        for (int i = 0; i < children.size(); i++) {
            component = (UiComponent) children.elementAt(i);
            
            // if the component is focusable, then add it to the list
            if (component.isInteractive() || component instanceof ScrollPanel) {
                v.addElement(component);
            } else if (nested && component instanceof UiContainer) {
                // if nested operation is allowed, then recursively add nested focusable elements to this container
                nestedChildren = ((UiContainer) component).getFocusableChildren(nested);
                for (int j = 0; j < nestedChildren.size(); j++) {
                    v.addElement(nestedChildren.elementAt(j));
                }
            }
        }
        return v;
    }

    /**
     * Paints this container, and all of its children.
     * If a child has an invalid layout, painting stops and a repaint is requested.
     * @param g the Graphics instance to paint to.
     */
    public void paint(Graphics g) {        
        // save the transformations applied from any parent
        int originalTranslateX = g.getTranslateX();
        int originalTranslateY = g.getTranslateY();

        // store the clipping values since each component needs a default clip to start with
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();

        // paint the background, if specified
        if (backgroundColor != 0xFF000000) {
            // 0xFF000000 stands for no background, so containers with that value are left
            // transparent.
            g.setColor(backgroundColor);                

            // paint just the current clip area
            g.fillRect(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
        }

        UiComponent component;
        for (int i = 0; i < children.size(); i++) {
            // paint each child separately on top 
            component = (UiComponent) children.elementAt(i);
            // A single invalid child stops all painting and requests a repaint from the parent, so
            // children after it are not drawn in this pass.
            if (!component.layoutValid) {
                // once a layout issue is found on any one component, the container becomes invalid
                layoutValid = false;
                if (parent != null) {
                    parent.repaint();
                } else {
                    repaint();
                }
                
                // stop painting once an invalid layout is found
                return;
            } else if (component.visible) {
                // Children outside the current clip are skipped. The clip is compared against the
                // child's position in this container's coordinates.
                if (component.overlaps(originalClipX, originalClipY, originalClipWidth, originalClipHeight)) {
                    // restrict the clip rectangle to be painted in to that of the child
                    g.clipRect(component.positionX, component.positionY, component.width, component.height);

                    // apply the child's location offset and paint it 
                    g.translate(component.positionX, component.positionY);
                    component.paint(g);

                    // restore the original translation and clip, since the child may have changed them
                    g.translate(originalTranslateX - g.getTranslateX(), originalTranslateY - g.getTranslateY());
                    g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                }
            }
        }

        if (backgroundColor != 0xFF000000) {
            // draw a one-pixel wide rectangle in the background color along the edge of the container
            int color = g.getColor();
            g.setColor(backgroundColor);
            // width - 1 and height - 1 keep the outline inside the container's bounds.
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(color);
        }

        // paint the border using the border flag (only) to decide whether a border should be visually added or not
        if (border) {
            g.setColor(ErrorLogger.getResources().getColor("border.color"));
            g.drawRect(0, 0, width - 1, height - 1);
        }

    }

    /** {@inheritDoc} */
    public void handleKey(int keyCode) {
        
        // process key action navigation
        ErrorLogger current = ErrorLogger.getInstance();
        int action = (ErrorLogger.getGameAction(keyCode));
        if (action == Canvas.UP || action == Canvas.RIGHT || action == Canvas.LEFT || action == Canvas.DOWN) {
            // if no cached focusable component list exists yet, create one now
            if (focusableCache == null) {
                // Nested focusable components are included, in child order. The list is reused
                // until the next layout() call.
                focusableCache = getFocusableChildren(true);
            }
            if (focusableCache.size() > 0) {
                // determine the component to transfer focus to
                UiComponent toFocus;
                int i = 0;
                int dir = 1;
                if (action == Canvas.UP || action == Canvas.LEFT) {
                    // jump backwards
                    dir = -1;
                    // UP and LEFT start from the last component when nothing in this list has
                    // focus.
                    i = focusableCache.size() - 1;
                } 
                
                // find out whether the currently focused component is in our children list
                UiComponent focused = current.getFocused();
                if (focused != null) {
                    int oldIndex = focusableCache.indexOf(focused);
                    if (oldIndex >= 0) {
                        // move relative to the currently focused component
                        i = oldIndex + dir;
                        
                        // clamp only when the focused component is not at either end of the list
                        if(oldIndex > 0 && oldIndex < focusableCache.size() - 1){
                            if (i < 0) {
                                i = 0;
                            }
                            if (i > focusableCache.size() - 1) {
                                // constrain i so it can't leave the array bounds
                                i = focusableCache.size() - 1;
                            }
                        }                            
                    }
                } 
                // An index in range means focus moves, and the key is passed on to the newly
                // focused component.
                if (i >= 0 && i < focusableCache.size()) {
                    // found a new component to use, so move the focus to it
                    toFocus = (UiComponent) focusableCache.elementAt(i);
                    current.setFocus(toFocus);
                    toFocus.handleKey(keyCode);
                } else if (parent != null && parent instanceof ScrollPanel) {
                	ScrollPanel scrollablePanel = (ScrollPanel) parent;
                    
                    // no further component to focus, so scroll the parent scroll panel instead
                    // (bit 0x100 of the scroll policy enables horizontal scrolling)
                    int scrollPolicy = scrollablePanel.getScrollPolicy();
                	switch (action) {
                    case Canvas.LEFT:
                        // With bit 0x100 set, LEFT and RIGHT scroll horizontally by scrollStepX.
                        // Otherwise they page vertically by pageStepY.
                        if ((scrollPolicy & 0x100) == 0x100) {
                        	scrollablePanel.scrollHorizontally(-scrollablePanel.scrollStepX);
                        } else {
                        	scrollablePanel.scrollVertically(-scrollablePanel.pageStepY);
                        }
                        return;
                    case Canvas.RIGHT:
                        if ((scrollPolicy & 0x100) == 0x100) {
                        	scrollablePanel.scrollHorizontally(scrollablePanel.scrollStepX);
                        } else {
                        	scrollablePanel.scrollVertically(scrollablePanel.pageStepY);
                        }
                        return;
                    case Canvas.UP:	
                    	scrollablePanel.scrollVertically(-scrollablePanel.scrollStepY);
                        return;
                    case Canvas.DOWN:
                    	scrollablePanel.scrollVertically(scrollablePanel.scrollStepY);
                    	return;
                    default: 
                        break;
                    }
                } else if(parent == null && focusableCache.size() > 0){
                    current.setFocus(null);
                    current.dispatchKey(keyCode);
                    return;
                }
            }
        } 
        
        // let the superclass perform the default key handling
        super.handleKey(keyCode);
        
    }

    /** {@inheritDoc} */ 
    public void onPointerPressed(int x, int y) {
    	
        // traverse all children from last to first and forward the event to the first child that can receive it
    	UiComponent candidate;
    	int childCount = children.size();
        // Goes from the last child to the first, so components added later are hit first.
        for (int i = childCount - 1; i >= 0; i--) {
            // process the first match, which depends on which position is the most front
            candidate = (UiComponent) children.elementAt(i);
            
            // calculate the correct position of the pointer inside the component
            int eventX = x - candidate.positionX;
            int eventY = y - candidate.positionY;
            if (candidate.contains(eventX, eventY)) {
            	// A hit on a non-interactive leaf still stops the search, so components behind it
            	// get nothing.
            	if (candidate.isInteractive() || candidate instanceof UiContainer) {
                    // The press moves focus to the hit child; drag and release below do not change
                    // focus.
                    ErrorLogger.getInstance().setFocus(candidate);
                    candidate.onPointerPressed(eventX, eventY);
                }
                break;
            }
        }
        
        super.onPointerPressed(x, y);
    }

    /** {@inheritDoc} */
    protected void onPointerDragged(int x, int y) {
    	
        // traverse all children from last to first and forward the event to the first child that can receive it
    	UiComponent candidate;
    	int childCount = children.size();
        for (int i = childCount - 1; i >= 0; i--) {
            // process the first match, which depends on which position is the most front
            candidate = (UiComponent) children.elementAt(i);
            
            // calculate the correct position of the pointer inside the component
            int eventX = x - candidate.positionX;
            int eventY = y - candidate.positionY;
            if (candidate.contains(eventX, eventY)) {
            	if (candidate.isInteractive() || candidate instanceof UiContainer) {
                    candidate.onPointerDragged(eventX, eventY);
                }
                break;
            }
        }
        
        super.onPointerDragged(x, y);
    }

    /** {@inheritDoc} */
    protected void onPointerReleased(int x, int y) {
    	
        // traverse all children from last to first and forward the event to the first child that can receive it
    	UiComponent candidate;
    	int childCount = children.size();
        for (int i = childCount - 1; i >= 0; i--) {
            // process the first match, which depends on which position is the most front
        	candidate = (UiComponent) children.elementAt(i);
            
            // calculate the correct position of the pointer inside the component
            int eventX = x - candidate.positionX;
            int eventY = y - candidate.positionY;
            if (candidate.contains(eventX, eventY)) {
                if (candidate.isInteractive() || candidate instanceof UiContainer) {
                    candidate.onPointerReleased(eventX, eventY);
                }
                break;
            }
        }
        
        super.onPointerReleased(x, y);
    }

}
