/*
 * Resolves the accounting organization of a production organization by passing its id and the
 * production view type to the inventory push-down helper.
 */
package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 核算组织工具
 */
public class AcctOrgUtil {

    /**
     * 生产组织所属的核算组织：与下推库存单据取核算组织同一规则（本身是核算组织取本身，否则取业务关系，最后取所属公司）
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        return InvBillBotpHelper.getAccountOrgId(mftOrgId, OrgViewTypeEnum.IS_PRODUCE.getViewType());
    }
}
