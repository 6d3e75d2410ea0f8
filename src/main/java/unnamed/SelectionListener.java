package unnamed;

/**
 * Receives a panel's soft keys (with its id) and the row chosen in a menu.
 */
public interface SelectionListener {
	
  public void onItemSelected(int id);
  
  public void onCancelled(int id);
  
  public void onRowChosen(MenuPanel item);

}
