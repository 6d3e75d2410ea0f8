/*
 * In mode 1, lists named icon entries from AppState and hands the chosen row's label to
 * AppController's current text target through onTextPicked; back hands null instead. Key and
 * pointer input goes to the base screen first; in mode 1 the chat view, when there is one, is then
 * flagged as having its caret moved. Other modes build no items and set no labels.
 */
package unnamed;

public final class ItemListScreen extends BaseScreen {
    private int mode;
    private String[] emoticonCodes = null;

    /**
     * Base handling runs before the caret flag is set; handlePointerPressed follows the same order
     * for presses.
     */
    public final void onKey(int keyCode, int gameAction) {
        super.onKey(keyCode, gameAction);
        if (mode == 1) {
            AppController.getInstance();
            if (AppController.getChatScreen().getView() != null) {
                AppController.getInstance();
                AppController.getChatScreen().getView().markCaretMoved(true);
            }
        }
    }

    public final void onLeftAction() {

    }

    public final void handlePointerPressed(int x, int y) {
        super.handlePointerPressed(x, y);
        if (mode == 1) {
            AppController.getInstance();
            if (AppController.getChatScreen().getView() != null) {
                AppController.getInstance();
                AppController.getChatScreen().getView().markCaretMoved(true);
            }
        }
    }

    public final void onPaint(GraphicsPainter g) {
    }

    public final void onLoad() {
        switch (mode) {
            case 1:
                setTitle(AppCanvas.truncate(smallFont, BaseScreen.screenWidth, AppState.getString((short) 516)));
                // getItemNames only gives the count. Each row's label and image name come from
                // getEntry(i), and a null entry adds no row.
                emoticonCodes = AppState.getItemNames(false);
                if (emoticonCodes != null && emoticonCodes.length > 0)
                    for (int i = 0; i < emoticonCodes.length; ++i) {
                        String[] entry = AppState.getEntry(i);
                        if (entry != null) {
                            addItem(new CheckItem(0, 20, 1, 0, 2, 2, this, font, ImageLoader.loadImage(entry[1]), null, null, entry[0]));
                        }
                    }
        }
        onReload();
    }

    public final void onMidAction() {
        switch (mode) {
            case 1:
                if (emoticonCodes != null) {
                    // the chosen row's own label: a row skipped for a null entry shifts the rows after it
                    String name = ((CheckItem) items[selectedItem]).label;
                    if (AppController.getTextTarget() != null) {
                        AppController.getTextTarget().onTextPicked(name);
                    }
                }
            default:
        }
    }

    public final void onRightAction() {
        switch (mode) {
            case 1:
                // Back passes null to the text target instead of a label.
                AppController.getTextTarget().onTextPicked(null);
            default:
        }
    }

    public final void onMenuItemChosen(MenuPanel item) {
    }

    public final void onReload() {
        switch (mode) {
            case 1:
                setLeftLabel(null);
                setRightLabel(AppState.getString((short) 6));
            default:
        }
    }

    /**
     * Only mode 1 turns the hint on.
     */
    public ItemListScreen(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 1:
                hasHint = true;
                return;
            default:
                hasHint = false;
        }
    }

    public final boolean onContentDragged(int x, int y) {
        return false;
    }

    public final boolean onContentReleased(int x, int y) {
        return false;
    }

    public final boolean handleSelectKey(int keyCode, int gameAction) {
        return false;
    }

    public final boolean onContentPressed(int x, int y) {
        return false;
    }

}
