/*
 * List item created with an empty name, adding nothing to ListItem.
 */
package unnamed;

public final class TitledItem extends ListItem {

    public TitledItem() {
        super("");
    }

}
