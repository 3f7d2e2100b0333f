/*
 * Validation for splitting a manufacturing order. The query methods use the shared queryEntryIds
 * to collect, in bulk, entry ids that block a split: process plans already pushed, or unaudited
 * adjustment transfer-out or transfer-in bills. The check methods then test one bill or entry
 * against those sets and other fields. Each check returns an empty string when it passes, and
 * otherwise a localized message naming the bill number or entry seq, so callers can collect the
 * non-empty results.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单拆分校验
 */
public class OrderSplitValidateService {

    private static final String RES = "bd-mpdm-business";

    /**
     * 已下推工序计划（制造工艺）的工单分录id
     */
    public static Set<Long> queryPushedManftechMftentryPkvalus(String orderEntity, Set<Long> orderEntryIds) {
        // om_mftorder orders use om_mfttechnics; any other order entity uses sfc_manftech.
        String techEntity = "om_mftorder".equals(orderEntity) ? "om_mfttechnics" : "sfc_manftech";
        // No extra condition: any plan that references the entry counts, whatever its status.
        return queryEntryIds(techEntity, "mftentryseq", null, orderEntryIds);
    }

    /**
     * 有未审核调整转出单（pom_xmftorder）的工单分录id
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds) {
        // "!=" "C" keeps bills not yet in status C. The list is copied to a set, which drops
        // duplicates.
        return queryEntryIds("pom_xmftorder", "treeentryentity.srcbillentryid",
            new QFilter("billstatus", "!=", "C"), new HashSet<>(orderEntryIds));
    }

    /**
     * 有未审核调整转入单（pom_xmftstock）的工单分录id
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds) {
        return queryEntryIds("pom_xmftstock", "orderentryid", new QFilter("billstatus", "!=", "C"),
            new HashSet<>(orderEntryIds));
    }

    public static String checkUnAuditXmftorderInfo(DynamicObject orderEntry, Set<Long> entryIds) {
        // entryIds is expected from queryUnAuditXmftorderBill for the same entries.
        if (!entryIds.contains(orderEntry.getLong("id"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%s行分录存在未审核的调整转出单，不能拆分。", "OrderSplitValidateService_0",
            RES, new Object[0]), orderEntry.getInt("seq"));
    }

    public static String checkUnAuditXmftstockInfo(DynamicObject orderEntry, Set<Long> entryIds) {
        if (!entryIds.contains(orderEntry.getLong("id"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%s行分录存在未审核的调整转入单，不能拆分。", "OrderSplitValidateService_1",
            RES, new Object[0]), orderEntry.getInt("seq"));
    }

    /**
     * 工单须已审核
     */
    public static String checkOrderBillStatus(DynamicObject orderBill) {
        // Only status "C" passes.
        if ("C".equals(orderBill.getString("billstatus"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("工单%s未审核，不能拆分。", "OrderSplitValidateService_2", RES,
            new Object[0]), orderBill.getString("billno"));
    }

    /**
     * 分录业务状态须为正常、任务状态须为未开工或开工
     */
    public static String checkOrderEntrysStatus(DynamicObject orderEntry) {
        String taskstatus = orderEntry.getString("taskstatus");
        // Both must hold: task status not started or started, and business status normal.
        boolean taskOk = ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus)
            || ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus);
        if (taskOk && ManuBillBizStatusEnum.NORMAL.getValue().equals(orderEntry.getString("bizstatus"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%1$s行分录不满足业务状态为%2$s，任务状态为%3$s、%4$s，不能拆分。",
            "OrderSplitValidateService_3", RES, new Object[0]), orderEntry.getInt("seq"),
            ManuBillBizStatusEnum.NORMAL.getName(), ManuBillTaskStatusEnum.NOBEGINWORK.getName(),
            ManuBillTaskStatusEnum.BEGINWORK.getName());
    }

    /**
     * 已下推工序计划的分录不能拆分
     */
    public static String checkSfcMaInfo(DynamicObject orderEntry, Set<Long> pushedEntryIds) {
        if (!pushedEntryIds.contains(orderEntry.getLong("id"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%s行分录已生成工序计划，不能拆分。", "OrderSplitValidateService_4", RES,
            new Object[0]), orderEntry.getInt("seq"));
    }

    /**
     * 只能拆分主产品分录
     */
    public static String checkOrderEntryProductType(DynamicObject orderEntry) {
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(orderEntry.getString("producttype"))) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%s行分录不是主产品，不能拆分。", "OrderSplitValidateService_5", RES,
            new Object[0]), orderEntry.getInt("seq"));
    }

    /**
     * 可操作数量 = 基本数量 - 已汇报数量 - 已调整转出数量，须大于0
     */
    public static String checkOrderEntryQtyNew(DynamicObject orderEntry, DynamicObject orderBill,
        Map<Long, BigDecimal> transferMap, DynamicObject techBill, String opName) {
        // Entries missing from transferMap count as nothing transferred. With baseqty 10 and
        // rptqty 4, a transfer of 5 leaves 1 and passes, while a transfer of 6 leaves 0 and fails.
        BigDecimal transfer = transferMap.getOrDefault(orderEntry.getLong("id"), BigDecimal.ZERO);
        BigDecimal left = orderEntry.getBigDecimal("baseqty").subtract(orderEntry.getBigDecimal("rptqty"))
            .subtract(transfer);
        if (left.compareTo(BigDecimal.ZERO) > 0) {
            return "";
        }
        // opName names the operation in the message.
        return String.format(ResManager.loadKDString("工单%1$s第%2$s行分录没有可%3$s的数量。", "OrderSplitValidateService_6", RES,
            new Object[0]), orderBill.getString("billno"), orderEntry.getInt("seq"), opName);
    }

    private static Set<Long> queryEntryIds(String entity, String field, QFilter more,
        Set<Long> orderEntryIds) {
        Set<Long> result = new HashSet<>(16);
        // Null or empty input returns an empty set without querying.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(field, "in", orderEntryIds);
        if (more != null) {
            filter.and(more);
        }
        // The field is aliased entryid so one read works for both plain fields and entry-path
        // fields. Ids are converted with getDyObjId and kept only if they were requested.
        for (DynamicObject row : QueryServiceHelper.query(entity, field + " entryid", new QFilter[] {filter})) {
            long id = MpdmDyObjUtils.getDyObjId(row.get("entryid"));
            if (orderEntryIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
