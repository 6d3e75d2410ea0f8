package unnamed;

/**
 * Interface for creating document handlers from tags.
 */
public abstract interface ElementFactory {

    /**
     * Returns the handler built for the given tag.
     */
    DocumentHandler createNode(Tag tag);
}
