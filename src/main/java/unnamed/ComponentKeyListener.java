package unnamed;

/**
 * Listener for key events on UI components.
 */
public interface ComponentKeyListener {
    /**
     * Invoked when a key is pressed.
     * @param keyCode the int code of the key that was pressed. 
     * @param source the component on which the key was pressed.
     */
    public void onKey(int keyCode, UiComponent source);
}
