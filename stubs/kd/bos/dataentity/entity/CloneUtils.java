/* Stand-in of the Kingdee Cosmic platform (kd.bos): deep copies of data entities; references stay references. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject dataEntity) {
        DynamicObject copy = Store.copy(dataEntity, -1);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    /** Clears the ids of the object and of its entry rows, so that saving gives them new ones. */
    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (IDataEntityProperty p : new java.util.ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }
}
