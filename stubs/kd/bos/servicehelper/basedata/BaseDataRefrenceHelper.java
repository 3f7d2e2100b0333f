/* Stand-in of the Kingdee Cosmic platform (kd.bos): whether a base-data record is named by another stored record. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityName, Object pk) {
        for (String other : Store.entities()) {
            for (DynamicObject obj : Store.all(other)) {
                if (names(obj, entityName, DynamicObject.toLong(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean names(DynamicObject obj, String entityName, long pk) {
        for (String name : obj.valueNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (names(row, entityName, pk)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (entityName.equals(ref.getDataEntityType().getName()) && DynamicObject.toLong(ref.getPkValue()) == pk) {
                    return true;
                }
            }
        }
        return false;
    }
}
