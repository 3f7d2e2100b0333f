/* Stand-in of the Kingdee Cosmic platform (kd.bos): the main type of an entity number. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName();
    }

    /** The number of the form (an extension keeps its own number); here the entity number. */
    public String getExtendName() {
        return getName();
    }
}
