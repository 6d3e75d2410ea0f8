package unnamed;

public final class ChoiceList extends MenuItem
{

    /**
     * Static state shared by all instances, set when a font is loaded and read through the
     * accessors above.
     */
    private static boolean expanded;
    private static int selectedIndex2;

    public static int initHeader()
    {
        return selectedIndex2;
    }

    public static boolean tryConnect()
    {
        return expanded;
    }

    protected final void updatePosition()
    {
        if(selected)
            adjustPosition();
    }

    // Opens the menu again at its first selectable row, scrolled to the top.
    public final void show()
    {
        selectFirst();
    }

    public static void collapse(boolean collapse)
    {
        // Always clears the flag, whatever argument is passed.
        expanded = false;
    }

    public ChoiceList(MenuPanel items[], int width, SelectionListener parent, BaseScreen container, boolean drawOuterFrame, int innerBorderWidth, int innerBorderColor)
    {
        super(items, parent, container, width, BaseScreen.getScreenWidth() - 20, null, drawOuterFrame, innerBorderWidth, innerBorderColor);
    }

    protected final void loadFont()
    {
        fontId = ImageLoader.getSelectedMode();
        selectedIndex2 = fontId;
        font = ImageLoader.getFontByStyle(fontId);
        expanded = true;
    }

    protected final boolean updateLayout(BaseScreen screen)
    {
        final boolean width_changed = layout(screen, (AppCanvas.getCanvasHeight() - screen.getSoftKeyHeight()) - screen.getTitleHeight() - 5, 2);
        // Caps panelWidth at the menu height less 11 pixels, then clamps left so the panel fits
        // and never starts before 2.
        final int max = (AppCanvas.getCanvasWidth() - 5 - 1) - 5;
        if(panelWidth > max)
            panelWidth = max;
        if(align == 3 && !selected)
        {
            left = (AppCanvas.getCanvasWidth() - 5 - 1 - 5) - panelWidth;
        } else
        if(align == 3 && selected)
        {
            if(left < 2)
            {
                left = 2;
            }
        } else
        if(align == 2 && (left + panelWidth) > max)
        {
            // Shifts the panel left by the overflow so its far edge meets max, then clamps at 2.
            int displace = (left + panelWidth) - max;
            left -= displace;
            if(left < 2)
            {
                left = 2;
            }
        }
        return width_changed;
    }

}
