/*
 * Adds no behaviour of its own: each of its eight constructors hands its arguments, unchanged and
 * in the same order, to the MenuPanel constructor with the same parameter list, so a MenuItem can
 * stand wherever a MenuPanel is expected.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The name the screens use for MenuPanel when they build menu rows and menus: all behaviour is
 * MenuPanel's; the id of a row is in top.
 */
public class MenuItem extends MenuPanel {

    public MenuItem(int id, String text, Image icon, Image secondaryIcon, int overlayX, int overlayY, boolean selectable, boolean withArrow) {
        super(id, text, icon, secondaryIcon, overlayX, overlayY, selectable, withArrow);
    }

    /**
     * The shortest form: only the row id and its text.
     */
    public MenuItem(int id, String text) {
        super(id, text);
    }

    public MenuItem(int id, String text, Image icon, boolean selectable, boolean hasArrow) {
        super(id, text, icon, selectable, hasArrow);
    }

    public MenuItem(int id, String text, int align, boolean selectableFlag, boolean arrowFlag) {
        super(id, text, align, selectableFlag, arrowFlag);
    }

    public MenuItem(int id, String text, boolean unusedFlag, boolean hasArrow) {
        super(id, text, unusedFlag, hasArrow);
    }

    /**
     * Takes the separator flag alone, with no id, text or icon.
     */
    public MenuItem(boolean separator) {
        super(separator);
    }

    /**
     * Takes an array of MenuPanel rows, which may themselves be MenuItems.
     */
    public MenuItem(MenuPanel[] items, SelectionListener listener, BaseScreen screen, int left, int width, String label, boolean selected, int index, int align) {
        super(items, listener, screen, left, width, label, selected, index, align);
    }

    public MenuItem(int id, String text, SelectionListener listener, BaseScreen screen, boolean modal, int width, String label, String title, String subtitle, Image icon) {
        super(id, text, listener, screen, modal, width, label, title, subtitle, icon);
    }
}
