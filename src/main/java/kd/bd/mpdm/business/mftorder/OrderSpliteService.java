/*
 * Gathers data for splitting a manufacturing order: quantities already transferred out by audited
 * adjustment bills, and the process plans (sfc_manftech) linked to order entries, with a lookup of
 * one plan by entry id.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单拆分服务
 */
public class OrderSpliteService {

    /**
     * 已调整转出数量：已审核的调整转出单（pom_xmftorder）按来源工单分录汇总的基本数量
     *
     * @return 工单分录id -> 已转出数量
     */
    public static Map<Long, BigDecimal> queryTransferQtyMap(Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return map;
        }
        // Only bills with billstatus "C" are counted.
        QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", orderEntryIds);
        filter.and(new QFilter("billstatus", "=", "C"));
        for (DynamicObject row : QueryServiceHelper.query("pom_xmftorder",
            "treeentryentity.srcbillentryid srcentryid,treeentryentity.baseqty baseqty", new QFilter[] {filter})) {
            long srcEntryId = row.getLong("srcentryid");
            // Rows are rechecked against the requested ids before summing, so two rows of 3 and 5
            // for one entry give 8. Entries with no transfers are absent from the map, so callers
            // default them to zero.
            if (orderEntryIds.contains(srcEntryId)) {
                map.merge(srcEntryId, row.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        return map;
    }

    /**
     * 这些工单分录的工序计划
     */
    public static DynamicObject[] queryTechBillcol(Set<Long> orderEntryIds) {
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Null or empty input returns an empty array without querying.
        return BusinessDataServiceHelper.load("sfc_manftech", "id,billstatus,mftentryseq,oprentryentity",
            new QFilter[] {new QFilter("mftentryseq", "in", orderEntryIds)});
    }

    public static DynamicObject matchTechBill(DynamicObject[] techBills, long orderEntryId) {
        if (techBills == null) {
            return null;
        }
        for (DynamicObject techBill : techBills) {
            // mftentryseq is converted with MpdmDyObjUtils.getDyObjId before comparing. The first
            // matching plan wins, and null is returned when none matches or the array is null.
            if (MpdmDyObjUtils.getDyObjId(techBill.get("mftentryseq")) == orderEntryId) {
                return techBill;
            }
        }
        return null;
    }
}
