/*
 * Rebuilds a multi-select base data value for a target entity. A new object of entityNumber
 * supplies the empty collection for propertyName, and each source row's fbasedataid is re-pointed
 * at the cached proEntityNum record with the same primary key.
 */
package kd.bd.mpdm.business.workcardinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作业卡片业务工具。
 */
public class CardBusinessUtils {

    private CardBusinessUtils() {
    }

    /**
     * 把源单的多选基础资料值转换为目标单据同名多选基础资料字段的集合，各行引用基础资料proEntityNum中同ID的资料。
     */
    public static DynamicObjectCollection trasnsMulBaseDynamicObjectCollection(String entityNumber, Object sourceData,
                                                                               String propertyName, String proEntityNum) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        DynamicObjectCollection rows = target.getDynamicObjectCollection(propertyName);
        // Anything other than a collection, null included, yields the empty collection.
        if (!(sourceData instanceof DynamicObjectCollection)) {
            return rows;
        }
        for (DynamicObject source : (DynamicObjectCollection) sourceData) {
            DynamicObject base = source.getDynamicObject("fbasedataid");
            // Source rows without a base object add no row.
            if (base == null) {
                continue;
            }
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(base.getPkValue(), proEntityNum);
            // If the cache lookup returns null, the source's own base object is kept so the row is
            // not lost.
            rows.addNew().set("fbasedataid", loaded == null ? base : loaded);
        }
        return rows;
    }
}
