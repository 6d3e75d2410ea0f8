package unnamed;

/**
 * Interface for custom UI component child layout implementations. 
 */
public interface ContainerLayoutListener {
    /**
     * Lays out the children of the given container.
     * @param parent the Container whose children to layout.
     */
    public void layoutChildren(UiContainer parent);
    
}
