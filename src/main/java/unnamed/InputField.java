package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A labelled text-entry item: the label over a framed box with the text (stars for a password).
 * Fire, or a tap on the focused field, opens the system text editor with the field's limits; the
 * text entered comes back through onTextEntered.
 */
public class InputField extends ImageGrid implements ActionListener {
    public String text = "";
    public boolean notifyOnChange;
    public BaseScreen changeListener;
    private Font font;
    private int constraints;
    private int maxSize;
    private String label;
    private int labelHeight;
    private int boxHeight;

    public InputField(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen, Font font, int constraints, int maxSize, String label) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        if (font == null) {
            // A null font means the default, so measuring and drawing never meet a null font.
            this.font = ImageLoader.getDefaultFont();
        } else {
            this.font = font;
        }
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.label = label;
        // A field can be chosen until its screen says otherwise (setFocused(false)).
        this.focused = true;
        this.labelHeight = 0;
        if (label != null && label.length() > 0) {
            // The label takes one line plus 2 pixels; with no label it takes no space.
            this.labelHeight = this.font.getHeight() + 2;
        }
        // One text line plus 6 pixels: the text is drawn 3 pixels below the top of the box.
        this.boxHeight = this.font.getHeight() + 6;
        this.height = this.labelHeight + this.boxHeight;
    }

    /**
     * Null counts as empty; text longer than the field's maximum size is cut. A change is passed
     * on to changeListener when notifyOnChange is set.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // maxSize 0 or less means no limit; maxSize 5 cuts "abcdefg" to "abcde".
        if (this.maxSize > 0 && text.length() > this.maxSize) {
            text = text.substring(0, this.maxSize);
        }
        // Compared before storing, so setting the same text again does not notify the listener.
        boolean changed = !text.equals(this.text);
        this.text = text;
        if (changed && this.notifyOnChange && this.changeListener != null) {
            this.changeListener.flush();
        }
        AppCanvas.requestRepaint();
    }

    /** The editor's result; null means it was cancelled and the text stays. */
    public void onTextEntered(String text) {
        if (text != null) {
            this.setText(text);
        }
    }

    private void openEditor() {
        AppCanvas.getInstance().showTextInput(null, this, this.label, this.text, this.maxSize, this.constraints, false, null, null, false);
    }

    public int getLayoutHeight() {
        return this.height + this.paddingTop + this.paddingBottom;
    }

    public boolean isVisible() {
        // An unfocused field counts as not visible.
        return this.focused;
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        // Fire opens the editor; key 5 is left to the screen, as the other items do.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            this.openEditor();
            return true;
        }
        return false;
    }

    /** A release on the field opens the editor (the screen sends it only to the focused item). */
    public boolean onPointerReleased(int x, int y) {
        // Only y is tested, edges included; any x on the field's rows opens the editor.
        if (y >= this.top + this.paddingTop && y <= this.top + this.paddingTop + this.height) {
            this.openEditor();
            return true;
        }
        return false;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public void paint(GraphicsPainter g) {
        int x = this.left + this.marginLeft;
        int y = this.top + this.paddingTop;
        // The item's width less its left offset and both margins.
        int boxWidth = this.width - this.left - this.marginLeft - this.marginRight;
        if (this.enabled) {
            // The frame is drawn only when enabled, one pixel outside the label and box.
            ImageLoader.drawGrayFrame(g, x - 1, y - 1, boxWidth + 2, this.height + 2);
        }
        g.setFont(this.font);
        if (this.labelHeight > 0) {
            // The label is white when enabled, black when not.
            g.setColor(this.enabled ? 16777215 : 0);
            g.drawString(this.label, x, y, Graphics.TOP | Graphics.LEFT);
            y += this.labelHeight;
        }
        g.setColor(16777215);
        g.fillRect(x, y, boxWidth, this.boxHeight - 1);
        g.setColor(this.enabled ? 16737792 : 10066329);
        g.drawRect(x, y, boxWidth, this.boxHeight - 1);
        String shown = this.text;
        // One star per character; only the drawing is masked, text keeps what was entered.
        if ((this.constraints & TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < shown.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        g.setColor(0);
        // Cut to the box width less 3 pixels each side.
        g.drawString(AppCanvas.truncate(this.font, boxWidth - 6, shown), x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
    }
}
