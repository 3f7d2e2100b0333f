/*
 * Resolves the accounting organization behind an organization and derives default data from it for
 * inventory bills created by push-down. getAccountOrgId is the shared resolver: getAccountByOrg
 * loads the resolved org from cache, and getCurrencyAndExRateTable reads that org's base currency
 * and exchange-rate table. getInvScheme separately loads inventory transaction schemes with their
 * type and status entries.
 */
package kd.bd.mpdm.business.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 下推库存单据的默认值：组织的核算组织（收发货方）、本位币与汇率表、库存事务方案
 */
public class InvBillBotpHelper {

    /**
     * 组织作为某职能（viewType）时的核算组织：本身是核算组织取本身，否则取默认的业务关系、任一业务关系，最后取所属公司
     */
    public static DynamicObject getAccountByOrg(Long orgId, String viewType) {
        Long accountOrgId = getAccountOrgId(orgId, viewType);
        // Both null (no input org) and 0 (nothing resolved) give null instead of a cache load.
        return accountOrgId == null || accountOrgId == 0L ? null
            : BusinessDataServiceHelper.loadSingleFromCache(accountOrgId, "bos_org");
    }

    /**
     * @return 组织所属核算组织的 baseCurrencyID（本位币）、exchangeRateTableID（汇率表）
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // The view type is fixed to "05" here, so the currency lookup always resolves through that
        // relation.
        Long accountOrgId = getAccountOrgId(orgId, "05");
        if (accountOrgId == null || accountOrgId == 0L) {
            return Collections.emptyMap();
        }
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(accountOrgId);
        // A null platform result becomes an empty immutable map, so callers must not write to it.
        return map == null ? Collections.emptyMap() : map;
    }

    /**
     * @return 库存事务方案id -> 方案（含库存类型、库存状态分录）
     */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> invSchemeIds) {
        // Results come from the cache keyed by scheme id, and only the listed entry fields are
        // populated.
        return BusinessDataServiceHelper.loadFromCache("im_invscheme",
            "id,invtypeentry,invtypeentry.invtype,invtypeentry.invtypeisdefault,invstatusentry,"
                + "invstatusentry.invstatus,invstatusentry.invstatusisdefault",
            new QFilter[] {new QFilter("id", "in", invSchemeIds)});
    }

    /**
     * 组织作为某职能（viewType）时的核算组织id，没有时为0（组织为空时为null）
     */
    public static Long getAccountOrgId(Long orgId, String viewType) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // An org flagged fisaccounting is its own accounting organization and no relation lookup
        // is made; a missing org record falls through to the relation lookups.
        if (org != null && org.getBoolean("fisaccounting")) {
            return orgId;
        }
        // The relation is searched from the accounting view to the requested view type, on the
        // fromorg side, for this org.
        OrgRelationParam param = new OrgRelationParam();
        param.setToViewType(viewType);
        param.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        param.setDirectViewType("fromorg");
        param.setOrgId(orgId);
        long accountOrgId = OrgUnitServiceHelper.getDefaultOrgRelation(param);
        if (accountOrgId == 0L) {
            // With no default relation, the first of any business relations is taken, so list
            // order decides which one.
            List<Long> orgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (orgIds != null && !orgIds.isEmpty()) {
                accountOrgId = orgIds.get(0);
            }
        }
        if (accountOrgId == 0L) {
            // The last fallback is the org's company; the id is cast to Long, so the map must hold
            // a Long there.
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (company != null && company.get("id") != null) {
                accountOrgId = (Long)company.get("id");
            }
        }
        // Returns 0 when no step found an organization; null comes only from a null or zero input.
        return accountOrgId;
    }
}
