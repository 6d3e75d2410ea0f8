/*
 * Receives entered text; TextEntryBox passes null when Cancel is chosen.
 */
package unnamed;

public interface ActionListener {
    void onTextEntered(String text);
}
