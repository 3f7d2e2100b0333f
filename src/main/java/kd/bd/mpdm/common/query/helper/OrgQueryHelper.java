/*
 * Loads one organisation from the cache by id; a null or zero id returns null without a lookup.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织查询
 */
public class OrgQueryHelper {

    public static DynamicObject getDataCacheByID(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
