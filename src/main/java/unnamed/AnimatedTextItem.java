/*
 * Draws a row with one animation frame followed by a single line of text cut to fit, and cycles
 * the frames on a background thread. The public constructor slices a horizontal sprite sheet into
 * equal frames, picks a font and truncates the message. startAnimation then launches an
 * AnimationThread that advances frameIndex and asks the canvas to repaint, while paint reads
 * frameIndex to pick the image. The stopped flag is shared by both: startAnimation clears it and
 * stopAnimation sets it, which ends the thread's loop.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedTextItem extends ImageGrid {
    // ===== FIELDS =====
    int frameDelay;
    /**
     * Advanced by AnimationThread and read by paint, so it is written from another thread while
     * painting goes on.
     */
    int frameIndex = 0;
    /**
     * Starts true so the first startAnimation launches a thread; the thread loops only while it is
     * false.
     */
    boolean stopped = true;
    private String text;
    private int rowHeight;

    private int frameHeight;
    private boolean centered;
    private boolean paused;
    /**
     * Width of one frame; text starts 4 pixels to its right, and truncation reserves the same
     * space.
     */
    private int frameWidth = 0;
    private Font font;
    private int baseline;

    Image[] frames;
    // ===== POINTER HANDLING (not supported for animation) =====
    public final boolean onPointerDragged(int x, int y) {
        return false;
    }
    public final boolean onPointerPressed(int x, int y) {
        return false;
    }
    public final boolean onPointerReleased(int x, int y) {
        return false;
    }

    // ===== KEY HANDLING =====
    public final boolean onKeyReleased(int keyCode, int gameAction) {
        return false;
    }
    // ===== VISIBILITY AND REFRESH =====
    public final boolean isVisible() {
        // Returning false makes the inherited contains report no hit for this item.
        return false;
    }

    // Frame height plus top and bottom padding
    public final int getLayoutHeight() {
        return this.frameHeight + this.paddingTop + this.paddingBottom;
    }

    // Paint the current frame only
    public final void paintFrame(GraphicsPainter painter) {
        Image frame = this.frames != null ? this.frames[this.frameIndex] : null;
        if (frame != null) {
            painter.drawImage(frame, this.left, this.top + this.paddingTop, this.anchor);
        }
    }

    // ===== DRAW METHOD =====
    public final void paint(GraphicsPainter painter) {
        int xSpacingOffset = 0;
        if (this.centered && this.canvas != null) {
            int canvasHalfWidth = AppCanvas.getCanvasWidth() / 2;
            if (this.left == canvasHalfWidth) {
                int scrollSpace = BaseScreen.getScrollbarSpace();
                // Scrollbar space is rounded up to even, then halved: 5 gives 3 and 4 gives 2. It
                // applies only when a centred item sits exactly at the canvas middle.
                xSpacingOffset = (scrollSpace % 2 != 0 ? scrollSpace + 1 : scrollSpace) / 2;
            }
        }
        String text = this.text;
        if (text != null) {
            painter.setColor(0);
            painter.setFont(this.font);
            int textBaselineY = this.top + this.paddingTop + this.baseline;
            int offsetAdjust = this.rowHeight - 10;
            // rowHeight - 10 is the font height, so this centres the line in the frame height: a
            // height of 20 and a font of 12 move the baseline down 4.
            int adjustedTextY = textBaselineY + (this.height - offsetAdjust) / 2;
            painter.drawString(text,
                    this.left-xSpacingOffset + this.frameWidth + 4,
                    adjustedTextY, Graphics.BASELINE | Graphics.LEFT);
        }
        // The frame is drawn after the text, at the item's left edge shifted by the same offset.
        Image currentFrame = this.frames != null ? this.frames[this.frameIndex] : null;
        if (currentFrame != null) {
            painter.drawImage(currentFrame, this.left-xSpacingOffset, this.top + this.paddingTop, this.anchor);
        }
    }

    // ===== CONSTRUCTORS =====

    // Base constructor: layout, frame delay and frame metrics
    private AnimatedTextItem(int x, int anchor, int paddingTop, int paddingBottom,
                     int paddingLeft, int paddingRight, BaseScreen screen,
                     Image[] images, int frameDelay) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);

        this.frameHeight = 0;
        this.centered = false;
        this.paused = false;
        this.frames = null;
        this.frameDelay = frameDelay;

        if (this.frames != null) {
            int i = 0;
            do {
                if (!(i < this.frames.length)) {
                    break;
                } else {
                    if (this.frames[i].getHeight() > this.height) {
                        this.height = this.frames[i].getHeight();
                    }

                    if (this.frames[i].getWidth() > this.frameWidth) {
                        this.frameWidth = this.frames[i].getWidth();
                    }

                    i++;
                }
            } while (true);
        }

        // Leaves 6 pixels at the right for a scrollbar and measures from the item's left edge.
        this.width = BaseScreen.getScreenWidth() - 5 - 1 - this.left;
        this.centered = (this.anchor & 1) == 1;

        this.updateFrameHeight();
    }

    // Slices the sprite sheet into equally wide frames
    public AnimatedTextItem(int x, int anchor, int paddingTop, int paddingBottom,
                    int paddingLeft, int paddingRight,
                    BaseScreen screen,
                    javax.microedition.lcdui.Image spriteSheet, int totalFrames,
                    boolean drawString, int frameDelay,
                    String message, Font font) {

        // Passes anchor 20, for which (20 & 1) is 0, so the item starts uncentred; the delay
        // becomes 250 and the side padding 0.
        this(x, 20, paddingTop, paddingBottom, 0, 0, screen, null, 250);

        if (font == null) {
            this.font = FontUtil.getFontByStyle(FontUtil.getCachedMode());
        } else {
            this.font = font;
        }
        // Must follow the font choice, since the baseline depends on it.
        this.baseline = FontUtil.getBaselineForFont(this.font);

        if (spriteSheet != null && totalFrames > 0) {
            this.height = spriteSheet.getHeight();
            // Integer division drops leftover columns: a 62 pixel sheet of 3 frames gives frames
            // 20 pixels wide.
            this.frameWidth = spriteSheet.getWidth() / totalFrames;

            this.frames = new javax.microedition.lcdui.Image[totalFrames];
            for (int i = 0; i < totalFrames; i++) {
                Image frameImage = Image.createImage(this.frameWidth, this.height);
                Graphics g = frameImage.getGraphics();

                // Frame 2 of 20 pixel frames draws the sheet at x -40, so sheet columns 40 to 59
                // land in the frame image.
                int srcX = -(this.frameWidth * i); // move sheet left per frame
                g.drawImage(spriteSheet, srcX, 0, Graphics.LEFT | Graphics.TOP);

                this.frames[i] = frameImage;
            }
        }

        this.rowHeight = this.font.getHeight() + 10;
        // Truncation comes after the font and frameWidth are known, because both set the available
        // width.
        this.truncateText(message);
        this.updateFrameHeight();
    }

    // ===== SETTERS =====
    public final void setFrames(javax.microedition.lcdui.Image[] frames, int frameDelay) {
        if (frames != null) {
            // A non-null array must hold at least one image; only the first one sets the height
            // and frameWidth.
            this.height = frames[0].getHeight();
            this.frameWidth = frames[0].getWidth();
            this.frames = frames;
            this.updateFrameHeight();
        }
    }

    /**
     * Sets the anchor the frames are drawn with; an anchor with HCENTER (1) also shifts the item
     * for the scrollbar when it sits at the canvas middle.
     */
    public final void setAlignment(int anchor) {
        this.anchor = anchor;
        this.centered = (anchor & 1) == 1;
    }

    // ===== INTERNAL HELPERS =====
    private void updateFrameHeight() {
        this.frameHeight = 0;
        if (this.frames != null && this.frames.length > 0) {
            this.frameHeight = this.frames[0].getHeight();
        }
    }

    // ===== ANIMATION CONTROL =====
    public final void startAnimation() {
        // The stopped guard keeps a second call from starting a second thread while one runs.
        if (this.stopped) {
            this.paused = false;
            this.stopped = false;
            new Thread(new AnimationThread(this)).start();
        }
    }

    public final void stopAnimation() {
        // The thread sees stopped at its next loop test, after its current sleep.
        this.paused = true;
        this.stopped = true;
    }

    // ===== TEXT MANAGEMENT =====
    public final void setText(String newText) {
        // Null keeps the old text, but a repaint is still requested.
        this.truncateText(newText);
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
    }

    static void refresh(AnimatedTextItem item) {
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
    }

    /**
     * Cuts to the width left after padding, the frame and a 4 pixel gap; null input keeps the old
     * text.
     */
    private void truncateText(String input) {
        if (input != null) {
            // Example: a width of 200 and a frameWidth of 20 with zero margins leave 200 - 4 - 20
            // = 176 pixels for text.
            this.text = AppCanvas.truncate(
                    this.font,
                    this.width - this.marginLeft - this.marginRight - 4 - this.frameWidth,
                    input);
        }}
}
