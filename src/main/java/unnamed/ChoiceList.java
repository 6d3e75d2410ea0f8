package unnamed;

public final class ChoiceList extends MenuItem
{

    /**
     * Static state shared by all instances, set when a font is loaded and read through the
     * accessors below.
     */
    private static boolean fontLoaded;
    private static int loadedFontId;

    public static int getLoadedFontId()
    {
        return loadedFontId;
    }

    public static boolean isFontLoaded()
    {
        return fontLoaded;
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

    public static void clearFontLoaded(boolean unused)
    {
        // Always clears the flag, whatever argument is passed.
        fontLoaded = false;
    }

    public ChoiceList(MenuPanel items[], int left, SelectionListener listener, BaseScreen screen, boolean selected, int index, int align)
    {
        super(items, listener, screen, left, BaseScreen.getScreenWidth() - 20, null, selected, index, align);
    }

    protected final void loadFont()
    {
        fontId = ImageLoader.getSelectedMode();
        loadedFontId = fontId;
        font = ImageLoader.getFontByStyle(fontId);
        fontLoaded = true;
    }

    protected final boolean updateLayout(BaseScreen screen)
    {
        final boolean shrunk = layout(screen, (AppCanvas.getCanvasHeight() - screen.getSoftKeyHeight()) - screen.getTitleHeight() - 5, 2);
        // Caps panelWidth at the canvas width less 11 pixels, then clamps left so the panel fits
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
        return shrunk;
    }

}
