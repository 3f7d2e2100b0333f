/*
 * Checks work-order entries before closing for downstream documents whose billstatus is not C, by
 * order mode. getDownstream picks the document table for the mode. checkPushInfoAndClose queries
 * each document type by the field that links it to the order entry, then gathers one localized
 * message per entry and document type that lists the document numbers.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单关闭核查：工单分录存在未审核的下游单据时给出提示
 */
public class OrderCloseTplUtils {

    /** 模式 -> 下游单据：实体, 关联工单分录的字段, 单据名称 */
    private static String[][] getDownstream(String modetype) {
        // These two names are loaded up front because modes 1 and 7 both use these documents.
        String proOrder = ResManager.loadKDString("生产领料单", "OrderCloseTplUtils_1", "bd-mpdm-common");
        String report = ResManager.loadKDString("工单汇报单", "OrderCloseTplUtils_2", "bd-mpdm-common");
        if ("1".equals(modetype)) {
            return new String[][] {
                {"im_mdc_mftproorder", "billentry.manuentryid", proOrder},
                {"im_mdc_mftfeedorder", "billentry.manuentryid",
                    ResManager.loadKDString("生产补料单", "OrderCloseTplUtils_3", "bd-mpdm-common")},
                {"im_mdc_mftreturnorder", "billentry.manuentryid",
                    ResManager.loadKDString("生产退料单", "OrderCloseTplUtils_4", "bd-mpdm-common")},
                {"im_mdc_mftmanuinbill", "billentry.manuentryid",
                    ResManager.loadKDString("完工入库单", "OrderCloseTplUtils_5", "bd-mpdm-common")},
                {"pom_mftorderreport", "sumentry.mftentryid", report}};
        }
        if ("2".equals(modetype)) {
            return new String[][] {
                {"im_mdc_omproorder", "billentry.manuentryid",
                    ResManager.loadKDString("委外领料单", "OrderCloseTplUtils_6", "bd-mpdm-common")},
                {"im_mdc_omfeedorder", "billentry.manuentryid",
                    ResManager.loadKDString("委外补料单", "OrderCloseTplUtils_7", "bd-mpdm-common")},
                {"im_mdc_omreturnorder", "billentry.manuentryid",
                    ResManager.loadKDString("委外退料单", "OrderCloseTplUtils_8", "bd-mpdm-common")},
                {"im_mdc_omcmplinbill", "billentry.manuentryid",
                    ResManager.loadKDString("委外完工入库单", "OrderCloseTplUtils_9", "bd-mpdm-common")}};
        }
        if ("7".equals(modetype)) {
            return new String[][] {
                {"im_mdc_mftproorder", "billentry.manuentryid", proOrder},
                {"pom_mftorderreport", "sumentry.mftentryid", report},
                {"sfc_processreportbill", "sumentry.mroorderentryid",
                    ResManager.loadKDString("检修工序汇报单", "OrderCloseTplUtils_10", "bd-mpdm-common")}};
        }
        // Any other mode gives null, which makes the check return an empty map.
        return null;
    }

    /**
     * 核查工单分录的下游单据
     *
     * @param orderEntryIds 要关闭的工单分录
     * @param modetype 1 生产工单，2 委外工单，7 检修工单
     * @param isAutoClose 调用方的自动关闭标识（核查内容与之无关）
     * @param pageId 调用页面（核查内容与之无关）
     * @return 工单分录id -> 提示信息
     */
    public static Map<Long, List<String>> checkPushInfoAndClose(Set<Long> orderEntryIds, String modetype,
        boolean isAutoClose, String pageId) {
        Map<Long, List<String>> infoMap = new HashMap<>(16);
        String[][] downstream = getDownstream(modetype);
        // Empty input or an unknown mode skips all queries.
        if (orderEntryIds == null || orderEntryIds.isEmpty() || downstream == null) {
            return infoMap;
        }
        for (String[] bill : downstream) {
            // 工单分录id -> 未审核单据编号
            Map<Long, List<String>> billnos = new TreeMap<>();
            // Only the report's sumentry.mftentryid link is filtered with ids as strings; the
            // other links use Long ids.
            boolean stringRef = bill[1].startsWith("sumentry.mftentryid");
            List<Object> ids = new ArrayList<>(orderEntryIds.size());
            for (Long id : orderEntryIds) {
                ids.add(stringRef ? id.toString() : id);
            }
            QFilter filter = new QFilter(bill[1], "in", ids);
            filter.and(new QFilter("billstatus", "!=", "C"));
            for (DynamicObject row : QueryServiceHelper.query(bill[0], "billno," + bill[1] + " orderentryid",
                new QFilter[] {filter})) {
                // The link value is read as a string and parsed back to Long, so string and
                // numeric links map to the same key.
                List<String> nos = billnos.computeIfAbsent(Long.valueOf(row.getString("orderentryid")),
                    k -> new ArrayList<>());
                // A document with several rows on the same entry is listed once.
                if (!nos.contains(row.getString("billno"))) {
                    nos.add(row.getString("billno"));
                }
            }
            for (Map.Entry<Long, List<String>> entry : billnos.entrySet()) {
                String info = String.format(ResManager.loadKDString("存在未审核的下游单据%1$s：%2$s。",
                    "OrderCloseTplUtils_0", "bd-mpdm-common", new Object[0]),
                    bill[2],
                    String.join("、", entry.getValue()));
                // An entry can collect one message per downstream document type, e.g. one for pick
                // lists and one for reports.
                infoMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(info);
            }
        }
        return infoMap;
    }
}
