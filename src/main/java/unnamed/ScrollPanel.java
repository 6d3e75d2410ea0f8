/*
 * Shows one child container through a viewport and scrolls it by moving that child, not by drawing
 * at an offset: content.positionX is minus the horizontal scroll and content.positionY is
 * topMargin minus the vertical scroll, and getScrollX/getScrollY read those values back. layout()
 * sets the view size, the margins and every step size, and it resets the scroll to the top-left,
 * so scrolling and painting depend on it having run. Arrow keys let the content move focus, scroll
 * the panel by a step, or hand the key outward when the panel is at an end. Pointer events are
 * either translated into content coordinates or turned into drag scrolling. paint draws the
 * clipped content, an optional border and scrollbar thumbs, and the pointer code reuses the thumb
 * positions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollPanel extends UiContainer {

    /**
     * Key-scroll steps, which layout sets to 35% of the view height and width.
     */
    protected int scrollStepX;
    protected int scrollStepY;

    /**
     * Vertical page step, 60% of the view height; left and right also use it when they fall back
     * to vertical scrolling.
     */
    protected int pageStepY;

    /**
     * Last clamped scroll offset from scrollBy; layout moves the content back to its origin and
     * then re-reads these, which sets both to zero.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Bit flags: 1 enables vertical scrolling and 0x100 horizontal scrolling. scrollBy drops the
     * delta on a disabled axis, and paint draws thumbs only for enabled axes.
     */
    private int scrollPolicy = 0;

    /**
     * When set, layout reserves the current screen's title height and soft-key height as the top
     * and bottom margins.
     */
    private boolean fullScreen = false;

    /**
     * Thumb centers along each scrollbar. paint writes them and onPointerPressed reads them to
     * decide which way a tap near a bar scrolls.
     */
    private int hThumbPos;
    private int vThumbPos;
    /**
     * The single scrolled child; null means the panel is empty.
     */
    private UiContainer content = null;
    /**
     * Viewport size from layout: the full panel width, and the panel height minus both margins.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * When true, a qualifying press outside the panel's bounds calls ErrorLogger's removeComponent
     * with this panel.
     */
    public boolean releaseOnOutside = true;

    /**
     * Thumb image, built on first use and cached.
     */
    private Image scrollbarImage = null;
    public Theme resources;

    /**
     * Pixels above and below the viewport that are excluded from content painting and pointer
     * forwarding.
     */
    private int topMargin;
    private int bottomMargin;
    /**
     * Origin of the current drag scroll. -1 on both means no drag has started, and each press
     * resets them.
     */
    private int dragStartX = -1;
    private int dragStartY = -1;

    /**
     * When true, drags scroll the panel instead of reaching the content, and taps on the
     * scrollbars are ignored.
     */
    public boolean dragScroll = false;

    /**
     * Percentage of the screen size that layout uses as the lowest drag threshold. The thresholds
     * start at 4 pixels and are only ever raised.
     */
    private int thresholdPercent = 5;
    private int dragThresholdY = 4;
    private int dragThresholdX = 4;

    /**
     * Horizontal page step (60% of the view width), which handleKey passes to scrollToFocus as the
     * per-move limit.
     */
    private int pageStepX;
    /**
     * Distance scrolled per drag step, 10% of the view size on each axis.
     */
    private int dragStepX;
    private int dragStepY;

    public final void scrollVertically(int dy) {
        this.scrollBy(0, dy);
    }

    public final void scrollHorizontally(int dx) {
        this.scrollBy(dx, 0);
    }

    /**
     * Only index 0 is valid; the result may be null when the panel has no content.
     */
    public final UiComponent getChild(int index) {
        if (index != 0) {
            throw new ArrayIndexOutOfBoundsException("A panel has at most one container on index 0.");
        } else {
            return content;
        }
    }

    /**
     * A top-level panel with no parent asks for the whole screen; otherwise the container's own
     * rule applies.
     */
    public final int[] getMinimumSize() {
        if (this.parent == null) {
            ErrorLogger display = ErrorLogger.getInstance();
            return new int[]{display.getScreenWidth(), display.getScreenHeight()};
        } else {
            return super.getMinimumSize();
        }
    }

    /**
     * Loaded once from the theme's "scrollbar.icon" path. If the load fails or no path is set, a
     * plain 5x15 rectangle filled with the theme's scrollbar color is used instead, and the result
     * is cached for later calls.
     */
    private Image getScrollbarImage() {
        if (scrollbarImage == null) {
            String scrollbarPath = this.resources.getString("scrollbar.icon");
            if (scrollbarPath != null) {
                try {
                    scrollbarImage = Image.createImage(Theme.loadResource(scrollbarPath));
                } catch (Exception e) {
                    // do nothing if it fails just continue with the simple solution
                    // at the bottom of this method
                }
            }

            if (scrollbarImage == null) {
                scrollbarImage = Image.createImage(5, 15);
                Graphics g = scrollbarImage.getGraphics();
                g.setColor(this.resources.getColor("scrollbar.color"));
                g.fillRect(0, 0, 5, 15);
            }

            return scrollbarImage;
        }

        return scrollbarImage;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getScrollPolicy() {
        return scrollPolicy;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    /**
     * Delegates to the content, so this reports the content's children rather than the single slot
     * this panel holds.
     */
    public final int getChildCount() {
        if (content != null) {
            return content.getChildCount();
        } else {
            return 0;
        }
    }

    /**
     * Inverse of the position set by scrollBy. A content top at topMargin means scroll 0; a
     * content top at topMargin-100 means scroll 100.
     */
    public final int getScrollY() {
        if (content != null) {
            return -(content.positionY - topMargin);
        }
        return 0;
    }

    public final int getScrollX() {
        if (content != null) {
            return -content.positionX;
        }
        return 0;
    }

    public final Vector getFocusableChildren(boolean children) {
        if (content != null) {
            return content.getFocusableChildren(children);
        }
        return new Vector();
    }

    /**
     * Key releases are passed to the content unchanged.
     */
    public final void handleKeyReleased(int keyCode) {
        if (content != null) {
            content.handleKeyReleased(keyCode);
        }

        if (listener != null) {
        }
    }

    /**
     * Only the current content may be removed, and any other argument throws. Passing null when
     * there is no content returns false. On success the content is detached and the layout is
     * marked invalid.
     */
    public final boolean removeChild(UiComponent child) {
        if (content != child) {
            throw new IllegalArgumentException(new StringBuffer().append("Container ").append(child).append(" is not inside this panel.").toString());
        } else if (content != null) {
            content.parent = null;
            content = null;
            layoutValid = false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes over the given content. If the content already sits in another UiContainer, it is
     * removed from there first, so it ends up with a single parent.
     */
    public ScrollPanel(UiContainer content, int scrollPolicy, boolean fullScreen) {
        super();
        this.scrollPolicy = scrollPolicy;
        this.fullScreen = fullScreen;
        if (content != null) {
            if (this.content != null) {
                this.content.parent = null;
            }

            this.content = content;
            if (content.parent != null) {
                if (content.parent instanceof UiContainer) {
                    UiContainer c = (UiContainer) content.parent;
                    c.removeChild(content);
                }
            }
            content.parent = this;
            layoutValid = false;
        }

        this.topMargin = 0;
        this.bottomMargin = 0;

        // Theme used for colors and the scrollbar icon; layout refreshes it again.
        this.resources = ErrorLogger.getResources();

    }

    /**
     * Drops the delta on any disabled axis, then clamps the new offset to 0..contentSize-viewSize.
     * Example: viewHeight 200, content height 500, offsetY 250, y=+100. Then 350+200 exceeds 500,
     * so the offset becomes 300 and content.positionY becomes topMargin-300.
     */
    public final void scrollBy(int x, int y) {
        if ((this.scrollPolicy & 0x100) != 0x100) {
            x = 0;
        }

        if ((this.scrollPolicy & 1) != 1) {
            y = 0;
        }

        int oldX = x;
        int oldY = y;
        if (oldX != 0 || oldY != 0) {
            boolean moved = false;

            x = offsetX + oldX;
            y = offsetY + oldY;
            if (x + this.viewWidth <= content.getWidth()) {
                if (x < 0) {
                    x = 0;
                }
            } else {
                x = content.getWidth() - this.viewWidth;
            }

            if (y + this.viewHeight <= content.getHeight()) {
                if (y < 0) {
                    y = 0;
                }
            } else {
                y = content.getHeight() - this.viewHeight;
            }

            offsetX = x;
            offsetY = y;
            x = offsetX;
            y = offsetY;
            // The offset is checked again against the content's width and height fields. It is
            // then compared with the scroll read back from the content's position, so a request
            // already at an edge moves nothing and causes no repaint.
            if (content != null) {
                int currentX = -content.positionX;
                int currentY = -content.positionY + topMargin;
                if (x + this.viewWidth <= content.width) {
                    if (x < 0) {
                        x = 0;
                    }
                } else {
                    x = content.width - this.viewWidth;
                }

                if (y + this.viewHeight <= content.height) {
                    if (y < 0) {
                        y = 0;
                    }
                } else {
                    y = content.height - this.viewHeight;
                }

                if (x != currentX || y != currentY) {
                    moved = true;
                    content.positionX = -x;
                    content.positionY = -y + topMargin;
                }
            }

            if (moved) {
                this.repaint();
            }
        }
    }

    /**
     * Left/right scroll horizontally while there is room on that side, otherwise they fall back
     * to vertical scrolling in the same direction.
     */
    private void scrollForKey(int keyAction, int value) {
        // scrollX is read before scrolling to decide whether horizontal room remains. Example:
        // content width 300, view 240, scrollX 60. Since 60+240 is not below 300, RIGHT scrolls
        // down instead.
        int scrollX = getScrollX();

        if (keyAction == Canvas.RIGHT) {
            if (content.width > viewWidth && (scrollX + viewWidth) < content.width) {
                scrollBy(value, 0);
            } else {
                scrollBy(0, value);
            }
        } else if (keyAction == Canvas.DOWN) {
            scrollBy(0, value);
        } else if (keyAction == Canvas.UP) {
            scrollBy(0, -value);
        } else if (keyAction == Canvas.LEFT) {
            if (content.width > viewWidth && scrollX > 0) {
                scrollBy(-value, 0);
            } else {
                scrollBy(0, -value);
            }
        }

        // After the scroll, the focused component, if there is one, is marked selected.
        ErrorLogger err = ErrorLogger.getInstance();
        UiComponent comp = err.getFocused();
        if (comp != null) {
            if (!comp.selected) {
                comp.setSelected(true);
            }
        }
    }

    /**
     * Scrolls toward the focused component's top-left corner, by at most limitX and limitY per
     * call. A negative limit removes the cap on that axis.
     */
    private void scrollToFocus(int limitX, int limitY) {
        ErrorLogger err = ErrorLogger.getInstance();
        UiComponent comp = err.getFocused();
        if (comp != null) {
            if (!comp.selected) {
                comp.setSelected(true);
            }

            int[] coords = UiContainer.getCoordsInContainer(comp, content);
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            // dx and dy are the component's offset from the view's top-left in content
            // coordinates. dy is not zeroed for a component that is already visible, so it is
            // still pulled toward the top, within the limit.
            int dx = coords[0] - scrollX;
            int dy = coords[1] - scrollY;

            // No horizontal move when the component already lies inside the view's width.
            if (dx >= 0 && dx + comp.width <= viewWidth) {
                dx = 0;
            }

            // A small component above the view (shorter than 25% of the view height) gets an extra
            // 20% of the view scrolled past it, so some context shows above it. Example:
            // viewHeight 200, component height 40, dy -30; dy becomes -70.
            if (dy < 0 && comp.height < (25 * viewHeight / 100)) {
                dy -= 20 * viewHeight / 100;
            }

            // Example with limitY 120, the page step for a 200-pixel view: dy 300 becomes 120, and
            // dy -150 becomes -120.
            if (limitY >= 0) {
                if (dy > 0 && dy > limitY) {
                    dy = limitY;
                } else {
                    if (dy < 0 && -dy > limitY) {
                        dy = -limitY;
                    }
                }
            }

            if (limitX >= 0) {
                if (dx > 0 && dx > limitX) {
                    dx = limitX;
                } else {
                    if (dx < 0 && -dx > limitX) {
                        dx = -limitX;
                    }
                }
            }

            scrollBy(dx, dy);
        }
    }

    /**
     * Scans content.focusableCache from the first entry (forward) or from the last. It returns the
     * index of the first component whose center lies in the half-open view rectangle, or -1 if
     * none does. handleKey builds the cache before calling this.
     */
    private int findVisibleIndex(boolean forward) {
        int add;
        int index;

        if (!forward) {
            index = content.focusableCache.size() - 1;
            add = -1;
        } else {
            add = 1;
            index = 0;
        }

        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int width = scrollX + viewWidth;
        int height = scrollY + viewHeight;

        while ((index >= 0) && (index < content.focusableCache.size())) {
            UiComponent node = (UiComponent) content.focusableCache.elementAt(index);
            int[] coords = UiContainer.getCoordsInContainer(node, content);
            coords[0] += node.width / 2;    // coords hold the component's top-left corner; test its center.
            coords[1] += node.height / 2;

            if ((coords[0] >= scrollX && coords[0] < width) &&
                (coords[1] >= scrollY && coords[1] < height)) {
                return index;
            }

            index += add;
        }

        return -1;
    }

    /**
     * Only the LEFT, RIGHT, UP and DOWN game actions are handled here, and only when there is
     * content; every other key goes straight to the listener.
     */
    public final void handleKey(int code) {
        ErrorLogger err = ErrorLogger.getInstance();
        int action = ErrorLogger.getGameAction(code);

        if (content != null && (action == Canvas.LEFT ||
                                action == Canvas.RIGHT ||
                                action == Canvas.UP ||
                                action == Canvas.DOWN)) {
            // Focusable children are collected once here, on first use, and then reused.
            if (content.focusableCache == null) {
                content.focusableCache = content.getFocusableChildren(true);
            }

            int focusIndex = -1;
            UiComponent comp = err.getFocused();
            int focusableCount = content.focusableCache.size();

            // focusIndex stays -1 when nothing is focused or when the focused component is not
            // among the content's focusable children.
            if (comp != null) {
                focusIndex = content.focusableCache.indexOf(comp);
            }

            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // width and height here are the right and bottom edges of the view in content
            // coordinates, not sizes.
            int width = scrollX + viewWidth;
            int height = scrollY + viewHeight;

            // At the start (UP/LEFT with focus on the first focusable or none, and vertical scroll
            // 0) or at the end (DOWN/RIGHT on the last focusable or none, and the view bottom at
            // the content bottom), the panel takes focus and gives up the key. A nested panel
            // passes it to its parent; a top-level panel re-dispatches it through ErrorLogger only
            // if it has focusables. The listener is not notified.
            if (((action == Canvas.UP || action == Canvas.LEFT) &&
                 (focusIndex == 0 || focusableCount == 0) && scrollY == 0) ||
                ((action == Canvas.DOWN || action == Canvas.RIGHT) &&
                 (focusIndex == focusableCount - 1 || focusableCount == 0) && height == content.height)) {
                err.setFocus(this);
                if (this.parent == null) {
                    if (focusableCount > 0) {
                        err.dispatchKey(code);
                    }
                } else {
                    this.parent.handleKey(code);
                }
                return;
            }

            // LEFT and RIGHT never move focus here. They scroll horizontally by scrollStepX when
            // horizontal scrolling is on and the content is wider than the view; otherwise they
            // scroll vertically by a page step.
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                if (content.width > viewWidth && (scrollPolicy & 0x100) == 0x100) {
                    if (action == Canvas.LEFT) {
                        this.scrollBy(-scrollStepX, 0);
                    } else {
                        this.scrollBy(scrollStepX, 0);
                    }
                } else if (action == Canvas.LEFT) {
                    this.scrollBy(0, -pageStepY);
                } else {
                    this.scrollBy(0, pageStepY);
                }
            } else if (focusableCount <= 0) {
                int step;
                if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                    step = scrollStepX;
                } else {
                    step = scrollStepY;
                }
                scrollForKey(action, step);
            } else {
                // A focused component that is not among this panel's focusables is dropped, so the
                // visible search below picks a new one.
                if (focusIndex == -1) {
                    comp = null;
                    err.setFocus(null);
                }
                if (comp != null) {
                    // Center of the focused component. The x center is used only when it lies
                    // before the view's right edge; otherwise the left x is kept.
                    int[] coords = UiContainer.getCoordsInContainer(comp, content);
                    if (width > coords[0] + comp.width / 2) {
                        coords[0] += (comp.width / 2);
                    }
                    coords[1] += (comp.height / 2);

                    // When the focused component is visible, the content moves focus itself. If
                    // focus stays put or is lost, the panel scrolls a step instead. If focus moved
                    // to a component that is not fully in view, the panel scrolls toward it by at
                    // most a page.
                    if (coords[0] >= scrollX && coords[0] < width &&
                        coords[1] >= scrollY && coords[1] < height) {
                        content.handleKey(code);
                        UiComponent next = err.getFocused();
                        if (next == null || next == comp) {
                            int step;
                            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                                step = scrollStepX;
                            } else {
                                step = scrollStepY;
                            }
                            scrollForKey(action, step);
                        } else {
                            coords = getCoordsInContainer(next, content);
                            if (coords[0] < scrollX || coords[0] + next.width > width ||
                                coords[1] < scrollY || coords[1] + next.height > height) {
                                scrollToFocus(pageStepX, pageStepY);
                            }
                        }
                    } else if ((action == Canvas.UP && coords[1] > height)
                               || (action == Canvas.DOWN && coords[1] < scrollY)
                               || (action == Canvas.LEFT && coords[0] > width)
                               || (action == Canvas.RIGHT && coords[0] < scrollX)) {
                        // The focused component lies off-screen on the side opposite the key (for
                        // example below the view on UP). Focus is cleared and the key is
                        // dispatched again through ErrorLogger, without notifying the listener.
                        err.setFocus(null);
                        err.dispatchKey(code);
                        return;
                    } else {
                        // The focused component lies off-screen in the key's direction, so the
                        // panel scrolls toward it by at most a page.
                        scrollToFocus(pageStepX, pageStepY);
                    }
                }

                // With no usable focus, the first visible focusable from the top (DOWN) or from
                // the bottom (UP) gets focus and receives the key itself. If none is visible, the
                // view scrolls a step instead.
                if (comp == null) {
                    int index;
                    if (action == Canvas.DOWN || action == Canvas.RIGHT) {
                        index = findVisibleIndex(true);
                    } else {
                        index = findVisibleIndex(false);
                    }

                    if (index == -1) {
                        int step;
                        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                            step = scrollStepX;
                        } else {
                            step = scrollStepY;
                        }
                        scrollForKey(action, step);
                    } else {
                        comp = (UiComponent) content.focusableCache.elementAt(index);
                        err.setFocus(comp);

                        comp.handleKey(code);
                    }
                }
            }
        }

        // The listener sees every key that did not return early above.
        if (listener != null) {
            listener.onKey(code, this);
        }
    }

    /**
     * Translation and clip are saved so they can be restored exactly after the content paints with
     * its own translation and a tighter clip.
     */
    public final void paint(Graphics g) {
        int ox = g.getTranslateX();
        int oy = g.getTranslateY();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // paint content
        UiComponent comp = content;
        if (comp != null) {
            // An invalid content layout is redone before painting, so its size and children are
            // current.
            if (!comp.layoutValid) {
                comp.layout();
            }

            if (comp.visible && comp.overlaps(cx, cy, cw, ch)) {
                // The clip is the viewport below topMargin intersected with the content's own
                // rectangle, so the content never paints into the margins.
                g.clipRect(0, topMargin, viewWidth, viewHeight);
                g.clipRect(comp.positionX, comp.positionY, comp.width, comp.height);

                g.translate(comp.positionX, comp.positionY);
                comp.paint(g);
                // Graphics offers only relative translation, so the difference back to the saved
                // origin is applied.
                g.translate(ox - g.getTranslateX(), oy - g.getTranslateY());
                g.setClip(cx, cy, cw, ch);
            }
        }

        if (this.fullScreen) {
            int size = width;
        }

        // paint border
        if (this.border) {
            g.setColor(resources.getColor("border.color"));
            g.drawRect(0, 0, width - 1, height - 1);
        }

        // paint scroll thumbs.
        if (this.content != null) {
            // paint vertical scrollbar.
            if ((scrollPolicy & 1) == 1) {
                if (content.height > viewHeight) {
                    Image img = getScrollbarImage();

                    g.setColor(resources.getColor("scrollbar.color"));

                    int scrollY = getScrollY();
                    // thumbHeight = 8*viewHeight/content.height, at least 1, and it is then scaled
                    // by viewHeight*scrollY/content.height. Example: view 200, content 500,
                    // scrollY 150 gives thumbHeight 3 and vThumbPos 3*30000/500 = 180.
                    int thumbHeight = 8 * viewHeight / content.height;
                    if (thumbHeight <= 0) {
                        thumbHeight = 1;
                    }

                    vThumbPos = thumbHeight * (viewHeight * scrollY) / content.height;

                    // The thumb is kept fully inside the bar. It is pinned to half its image
                    // height at the top or when unscrolled, and to viewHeight minus that half at
                    // the bottom or when fully scrolled.
                    int half = img.getHeight() / 2;
                    if (vThumbPos < half || scrollY == 0) {
                        vThumbPos = half;
                    } else if ((vThumbPos + half) > viewHeight || scrollY == content.height - viewHeight) {
                        vThumbPos = viewHeight - half;
                    }

                    // Drawn against the right edge, centered vertically on vThumbPos, offset below
                    // the top margin.
                    g.drawImage(img, width - img.getWidth(), vThumbPos + topMargin, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            // paint horizontal scrollbar.
            if ((scrollPolicy & 0x100) == 0x100) {
                if (content.width > viewWidth) {
                    Image img = getScrollbarImage();

                    int size = width;

                    g.setColor(resources.getColor("scrollbar.color"));

                    int scrollX = getScrollX();
                    // Same formula as the vertical bar, applied along the width.
                    int thumbWidth = 8 * viewWidth / content.width;
                    if (thumbWidth <= 0) {
                        thumbWidth = 1;
                    }

                    hThumbPos = thumbWidth * (viewWidth * scrollX) / content.width;

                    // The image is rotated 90 degrees for this bar, so its height becomes its
                    // drawn width. Half of that height bounds hThumbPos within the panel width.
                    int half = img.getHeight() / 2;
                    if (hThumbPos < half || scrollX == 0) {
                        hThumbPos = half;
                    } else if (hThumbPos > size - half || scrollX == content.width - viewWidth) {
                        hThumbPos = size - half;
                    }

                    int imageWidth = img.getWidth();
                    // Drawn just above the bottom margin and centered horizontally on hThumbPos.
                    // The rotated image's drawn height equals imageWidth.
                    g.drawRegion(img, 0, 0, imageWidth, img.getHeight(), Sprite.TRANS_ROT90, hThumbPos, height - imageWidth - bottomMargin, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

    }

    public final void layout() {
        this.resources = ErrorLogger.getResources();

        // Margins come from the current screen, which is cast to BaseScreen.
        if (this.fullScreen) {
            this.topMargin = ((BaseScreen) AppController.getInstance().getCurrentScreen()).getTitleHeight();
            this.bottomMargin = ((BaseScreen) AppController.getInstance().getCurrentScreen()).getSoftKeyHeight();
        }

        // The panel's own size is its preferred size, or its minimum size (the full screen for a
        // top-level panel) when no preferred size is set.
        int[] size = getPreferredSize();
        if (size == null) {
            size = getMinimumSize();
        }

        this.width = size[0];
        this.height = size[1];

        if (content != null) {
            this.viewHeight = this.height - bottomMargin - topMargin;
            this.viewWidth = this.width;

            // When the content has a preferred size, it is raised to at least the view size, so
            // the scroll range contentSize-viewSize does not go below zero.
            size = content.getPreferredSize();
            if (size != null) {
                if (size[0] < this.viewWidth) {
                    size[0] = this.viewWidth;
                }

                if (size[1] < this.viewHeight) {
                    size[1] = this.viewHeight;
                }

                content.setPreferredSize(size[0], size[1]);
            }

            // Laying out the content and moving it back to (0, topMargin) resets the scroll to the
            // top-left.
            content.layout();
            content.positionX = 0;
            content.positionY = topMargin;
            // Example: a 240x250 view gives scrollStepY 87, scrollStepX 84, pageStepY 150,
            // pageStepX 144, dragStepY 25 and dragStepX 24.
            this.scrollStepY =  35 * viewHeight / 100;
            this.scrollStepX = 35 * viewWidth / 100;
            this.pageStepY = 60 * viewHeight / 100;
            this.pageStepX = 60 * viewWidth / 100;

            this.dragStepY =  10 * viewHeight / 100;
            this.dragStepX = 10 * viewWidth / 100;

            offsetX = getScrollX();
            offsetY = getScrollY();

            ErrorLogger display = ErrorLogger.getInstance();
            // Drag thresholds are raised to at least 5% of the screen size. A 240x320 screen gives
            // 12 pixels horizontally and 16 vertically.
            int part = display.getScreenWidth() * thresholdPercent / 100;
            if (dragThresholdX < part) {
                this.dragThresholdX = part;
            }

            part = display.getScreenHeight() * thresholdPercent / 100;
            if (dragThresholdY < part) {
                this.dragThresholdY = part;
            }

            this.layoutValid = true;
        } else {
            this.layoutValid = true;
        }
    }

    /**
     * Last pointer position, recorded by onPointerReleased. It starts at -1, and drags and presses
     * are measured against it.
     */
    private int lastPressX = -1;
    private int lastPressY = -1;

    /**
     * Records the position, then forwards it to the content in content coordinates (x minus
     * content.positionX, y minus content.positionY), but only when it lies strictly inside the
     * viewport.
     */
    protected final void onPointerReleased(int x, int y) {
        lastPressX = x;
        lastPressY = y;

        // forward to the content when inside the visible area.
        if (content != null) {
            if (x > 0 && x < width && y > topMargin && y < height - bottomMargin) {
                content.onPointerReleased(x - content.positionX, y - content.positionY);
            }
        }

        super.onPointerReleased(x, y);
    }

    protected final void onPointerDragged(int x, int y) {
        // set if this is an actual drag or if it is just a register to be similar to the last press.
        boolean dragged = false;
        if (lastPressX == x && lastPressY == y) {
            dragged = false;
        } else {
            // Only one axis is measured: with x unchanged the y distance decides, otherwise only
            // the x distance does, and it must exceed 2 pixels. Example from (100,100): (100,104)
            // counts as a drag, (101,150) does not.
            if (lastPressX == x) {
                if ((y < lastPressY && y + 2 < lastPressY) ||
                    (y > lastPressY && y - 2 > lastPressY)) {
                    dragged = true;
                } else {
                    dragged = false;
                }
            } else {
                if ((x < lastPressX && x + 2 < lastPressX) ||
                    (x > lastPressX && x - 2 > lastPressX)) {
                    dragged = true;
                } else {
                    dragged = false;
                }
            }
        }

        if (dragged) {
            if (content != null) {
                if (dragScroll) {
                    // The first real drag only records the origin. Later drags scroll once an axis
                    // moves past its threshold, opposite to the pointer's direction, and that
                    // axis's origin moves to the current point. Example: threshold 16, origin y
                    // 200, y now 180; diff -20 scrolls down by dragStepY.
                    if (dragStartX == -1 && dragStartY == -1) {
                        dragStartX = x;
                        dragStartY = y;
                    } else {
                        int scrollX = 0;
                        int scrollY = 0;
                        int diffX = x - dragStartX;
                        int diffY = y - dragStartY;

                        if (Math.abs(diffX) > dragThresholdX) {
                            dragStartX = x;
                            if (diffX < 0) {
                                scrollX = dragStepX;
                            } else if (diffX > 0) {
                                scrollX = -dragStepX;
                            }
                        }

                        if (Math.abs(diffY) > dragThresholdY) {
                            dragStartY = y;
                            if (diffY < 0) {
                                scrollY = dragStepY;
                            } else if (diffY > 0) {
                                scrollY = -dragStepY;
                            }
                        }

                        if (scrollX != 0 || scrollY != 0) {
                            scrollBy(scrollX, scrollY);
                        }
                    }
                } else {
                    if (x > 0 && x < width && y > topMargin && y < height - bottomMargin) {
                        content.onPointerDragged(x - content.positionX, y - content.positionY);
                    }
                }
            }

            // The container's own drag handling runs only for movements counted as drags.
            super.onPointerDragged(x, y);
        }
    }

    /**
     * Acts only within 10 pixels on each axis, inclusive, of the position recorded by
     * onPointerReleased. Until that position has been recorded, only a press near (-1,-1)
     * qualifies.
     */
    public final void onPointerPressed(int x, int y) {
        // the drag ends with this release: the next drag records its own origin
        dragStartX = dragStartY = -1;
        // only react when the pointer is still close to the last recorded position.
        if ((lastPressX >= x - 10 && lastPressX <= x + 10) &&
            (lastPressY >= y - 10 && lastPressY <= y + 10)) {
            // notify when the pointer is outside this panel.
            if (releaseOnOutside && (x < 0 || x > width || y < 0 || y > height)) {
                ErrorLogger.getInstance().removeComponent(this);
            }

            if (content != null) {
                if (x > 0 && x < width && y > topMargin && y < height - bottomMargin) {
                    // The press reaches the content only when it lies strictly inside the
                    // viewport, translated into content coordinates.
                    content.onPointerPressed(x - content.positionX, y - content.positionY);
                }

                if (!dragScroll) {
                    // check if a vertical scroll has been attempted.
                    if ((scrollPolicy & 1) == 1 &&
                        x > width - width / 10 &&
                        (y > topMargin && y < height - bottomMargin)) {
                        // A tap in the rightmost tenth of the panel, within the viewport rows,
                        // scrolls one step down when it is below the thumb drawn by paint, and up
                        // otherwise.
                        if (y > vThumbPos + topMargin) {
                            scrollBy(0, scrollStepY);
                        } else {
                            scrollBy(0, -scrollStepY);
                        }
                    }

                    // check if a horizontal scroll has been attempted.
                    if ((scrollPolicy & 0x100) == 0x100 &&
                        y > height - bottomMargin - height / 10 &&
                        y < height - bottomMargin) {
                        // A tap in the strip of height/10 just above the bottom margin scrolls
                        // left when it is at or left of the thumb, and right otherwise.
                        if (x <= hThumbPos) {
                            scrollBy(-scrollStepX, 0);
                        } else {
                            scrollBy(scrollStepX, 0);
                        }
                    }
                }
            }
        }
    }
}
