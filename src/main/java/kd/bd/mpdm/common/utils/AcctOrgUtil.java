package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算组织工具
 */
public class AcctOrgUtil {

    /**
     * 生产组织所属的核算组织：组织上指定的核算组织，未指定时组织自身即核算组织
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        if (mftOrgId == null || mftOrgId == 0L) {
            return mftOrgId;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(mftOrgId, "bos_org");
        if (org != null && org.getDynamicObject("acctorg") != null) {
            return (Long) org.getDynamicObject("acctorg").getPkValue();
        }
        return mftOrgId;
    }
}
