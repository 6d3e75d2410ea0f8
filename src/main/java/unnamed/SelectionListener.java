package unnamed;

/**
 * Receives selection, scroll and item-change notices from a list.
 */
public interface SelectionListener {
	
  public void onItemSelected(int index);
  
  public void onScroll(int position);
  
  public void onItemChanged(MenuPanel item);

}
