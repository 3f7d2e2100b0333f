/* Stand-in of the Kingdee Cosmic platform (kd.bos): copying of data entities */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A copy of the object: its entries copied, its references shared; the ids cleared when asked. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(dataEntity.getDataEntityType());
        for (String name : dataEntity.valueNames()) {
            Object v = dataEntity.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(name))) {
                copy.set(name, v);
            }
        }
        return copy;
    }
}
