/* Stand-in of the Kingdee Cosmic platform (kd.bos): loads the referenced records of data entities from the store. */
package kd.bos.data;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class BusinessDataReader {
    /** Replaces each reference (on the header and in the entries) by the stored record it names. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            load((DynamicObject) obj);
        }
    }

    private static void load(DynamicObject obj) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    load(row);
                }
            } else if (p instanceof BasedataProp && obj.get(p.getName()) instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) obj.get(p.getName());
                obj.set(p.getName(), Store.ref(((BasedataProp) p).getBaseEntityId(), ref.getPkValue()));
            }
        }
    }
}
