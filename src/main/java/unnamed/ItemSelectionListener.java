package unnamed;

/**
 * Receives the Option chosen in a selection list; the caller may pass null.
 */
public interface ItemSelectionListener {
   void onItemSelected(Option item);
}
