/*
 * Language picker with two modes set by the constructor: mode 1 uses built-in English text and its
 * right key exits the application, while mode 2 uses localized strings and its right key opens
 * screen 7. onLoad lists the installed languages by title and checks the one whose code matches
 * the current language. onLeftAction applies the first checked item and opens screen 19, but only
 * while confirmEnabled is set. In mode 2, confirmation starts disabled, and onMidAction enables it
 * only when the selection differs from the active language.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import launcher.Launcher;

public final class LanguageScreen extends BaseScreen
{
    private int mode = -1;
    private ChoiceGroup languageList = null;
    /**
     * Gates onLeftAction and, in mode 1, the Ok label; false whenever no languages are installed.
     */
    private boolean confirmEnabled = true;

    public final boolean onContentDragged(final int x, final int y)
    {
        return false;
    }

    public final boolean onContentReleased(final int key, final int repeatCount)
    {
        return false;
    }

    public final boolean handleSelectKey(final int key, final int repeatCount)
    {
        return false;
    }

    public final boolean onContentPressed(final int key, final int repeatCount)
    {
        return false;
    }

    protected final int getScrollOffset()
    {
        if (languageList != null)
            return languageList.getScrollOffset();
        else
            return 0;
    }

    protected final int getScrollableHeight()
    {
        if (languageList != null)
            return languageList.getScrollableHeight();
        else
            return 0;
    }

    public final void onMidAction()
    {
        if (languageList != null && mode == 2)
        {
            // Picking the already active language hides the left label, so nothing is re-applied.
            if (languageList.getSelectedIndex() == ImageLoader.getActiveLanguage())
            {
                setLeftLabel(null);
                confirmEnabled = false;
            }
            else
            {
                setLeftLabel(AppData.getString((short) 42));
                confirmEnabled = true;
            }
        }
    }

    public final void onLoad()
    {
        String pageTitle = null;

        String emptyMessage = null;
        // Mode 1 preselects row 0 when no installed code matches the current language; mode 2
        // keeps -1, so nothing is checked.
        int selected = -1;

        switch (mode)
        {
            case 2:
                setTitle(AppController.truncate(smallFont, screenWidth, AppState.getString((short) 518)));

                emptyMessage = AppData.getString((short) 287);
                pageTitle = AppController.truncate(smallFont, screenWidth, AppState.getString((short) 619));
                confirmEnabled = false;
            break;

            case 1:
                setTitle(AppController.truncate(smallFont, screenWidth, "Languages"));

                selected = 0;
                emptyMessage = "There are no languages available.";
                pageTitle = AppController.truncate(smallFont, screenWidth, "Choose your Language");
            break;
        }

        // no languages loaded
        if (ImageLoader.installedLanguages == null || ImageLoader.installedLanguages.size() <= 0)
        {
            addItem(new TextItem((getScreenWidth() / 2), Graphics.HCENTER | Graphics.BASELINE, (font.getHeight() << 1), 0, 0, 0, this, emptyMessage, font));
            confirmEnabled = false;
            hasHint = false;
        }
        // load languages
        else
        {
        	languageList  = new ChoiceGroup(screenWidth, contentHeight, 4, this, 2, font);

            languageList.setHeader(pageTitle, font);
            addItem(languageList);

            String[] titles = new String[ImageLoader.installedLanguages.size()];
            String activeCode = ImageLoader.getCurrentLanguage();

            for (int i = 0; i < ImageLoader.installedLanguages.size(); i++)
            {
                // each entry holds the title at 0 and the code at 1
                final String[] language = (String[])ImageLoader.installedLanguages.elementAt(i);
                // For example, if the current code matches the third entry, selected becomes 2,
                // and that row is checked, selected and scrolled into view.
                if ((activeCode != null) && (language[1].compareTo(activeCode)) == 0)
                    selected = i;
                titles[i] = language[0];
            }

            languageList.setItems(titles);
            if (selected != -1)
            {
                languageList.setChecked(selected, true);
                languageList.setSelectedIndex(selected);
                languageList.scrollToSelected();
            }
        }
        onReload();
    }

    public final void onReload()
    {
        switch (mode)
        {
            // Mode 2 starts without a left label; onMidAction adds it once a different language is
            // selected.
            case 2:
                setLeftLabel(null);
                setRightLabel(AppData.getString((short) 6));
            break;

            case 1:
                if (!confirmEnabled)
                    setLeftLabel(null);
                else
                    setLeftLabel("Ok");
                setRightLabel("Exit");
            break;
        }
    }

    public final void onPaint(final GraphicsPainter g)
    {
    }

    public final void onRightAction()
    {
        switch (mode)
        {
        	case 1:
        		Launcher.exit();
        	break;
        	
            case 2:
                display.openScreen((short) 7);
            break;
        }
    }

    public final void onLeftAction()
    {
        switch (mode)
        {
        	case 1:
            case 2:
                if (confirmEnabled)
                {
                    // Applies the checked item, whereas onMidAction compares the highlighted
                    // index.
                    ImageLoader.setSelectedLanguage(languageList.getFirstChecked());
                    display.openScreen((short) 19);
                }
            break;
        }
    }

    public final void onMenuItemChosen(final MenuPanel item)
    {
    }

    public LanguageScreen(final int mode)
    {
        this.mode = mode;
        hasHint = true;
    }
}
