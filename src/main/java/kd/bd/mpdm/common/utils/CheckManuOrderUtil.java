/*
 * Keeps production order entries in step with their process plan. checkManuOrderEntryStatus reads
 * one order entry's task and business status and returns error text for the caller to show.
 * changeEntryStatus edits one operation row and saves the plan, then recomputes the linked order
 * entry's task status and start and end times from all non-void operations. Entries whose status
 * moves into or out of not-started are recorded by id in a per-account distributed cache, under
 * separate begin and unbegin keys. updateManuStock writes operation sequence, number and id back
 * onto component list rows, falling back to the first operation of the main sequence.
 */
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序计划与其工单分录的状态联动
 */
public class CheckManuOrderUtil {

    private static final Log logger = LogFactory.getLog(CheckManuOrderUtil.class);

    /** 工单分录任务状态：取消、保留、暂停、废弃时不是有效状态 */
    private static final List<String> INVALID_TASK_STATUS = Arrays.asList("E", "F", "H", "J");

    /** 随工序联动的工单分录任务状态：未开工、开工、完工、部分完工 */
    private static final List<String> PROCEDURE_TASK_STATUS = Arrays.asList("A", "B", "C", "D");

    /** 已开工的工序状态：开工、完工、关闭 */
    private static final List<String> STARTED_OPR_STATUS = Arrays.asList("E", "F", "G");

    /** 已完工的工序状态：完工、关闭 */
    private static final List<String> FINISHED_OPR_STATUS = Arrays.asList("F", "G");

    /**
     * 工序流转前校验工单分录状态
     *
     * @param checkType checkTaskStatus 任务状态须为有效状态；checkBizStatus 业务状态须为正常
     * @return 错误信息，没有错误时为空
     */
    public static StringBuffer checkManuOrderEntryStatus(String orderEntity, String checkType, String operateName,
        Object orderEntryId, String orderName) {
        // Each error is appended as its own line, so an empty buffer means the entry passed.
        StringBuffer error = new StringBuffer();
        QFilter filter = new QFilter("treeentryentity.id", "=", orderEntryId);
        // Querying by entry id yields one flattened row holding the header bill number and that
        // entry's seq and statuses. Null means no entry has that id.
        DynamicObject row = QueryServiceHelper.queryOne(orderEntity,
            "billno,treeentryentity.seq seq,treeentryentity.taskstatus taskstatus,treeentryentity.bizstatus bizstatus",
            new QFilter[] {filter});
        if (row == null) {
            error.append(String.format(ResManager.loadKDString("%1$s分录不存在，不允许%2$s。", "CheckManuOrderUtil_0",
                "bd-mpdm-common", new Object[0]), orderName, operateName)).append('\n');
            return error;
        }
        // Only the check named by checkType runs. Any other checkType returns an empty buffer once
        // the entry exists.
        if ("checkTaskStatus".equals(checkType) && INVALID_TASK_STATUS.contains(row.getString("taskstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s[%2$s]第%3$s行任务状态不是有效状态，不允许%4$s。",
                "CheckManuOrderUtil_1", "bd-mpdm-common", new Object[0]), orderName, row.getString("billno"),
                row.getInt("seq"), operateName)).append('\n');
        }
        // Anything but A, including an empty business status, fails this check.
        if ("checkBizStatus".equals(checkType) && !"A".equals(row.getString("bizstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s[%2$s]第%3$s行业务状态不为正常，不允许%4$s。",
                "CheckManuOrderUtil_2", "bd-mpdm-common", new Object[0]), orderName, row.getString("billno"),
                row.getInt("seq"), operateName)).append('\n');
        }
        return error;
    }

    /**
     * 改变选中工序的状态（作废/反作废时改作废标识），保存工序计划，并按全部工序的状态更新工单分录的任务状态：
     * 有工序开工则工单分录开工，工序全部完工则工单分录完工；反执行后未全部完工则退回开工，没有开工的工序则退回未开工
     *
     * @param status 目标工序状态，作废/反作废时为空
     * @param oprEntryId 选中的工序分录id
     */
    public static void changeEntryStatus(String orderEntity, String status, boolean cancel, String operateKey,
        Object oprEntryId, DynamicObject technicsBill, DynamicObjectCollection entryCol, String orderName) {
        // Rows are matched by the string form of their keys, so a Long id and a String id compare
        // equal. If no row matches, nothing is changed or saved.
        DynamicObject opr = null;
        for (DynamicObject entry : entryCol) {
            if (entry.getPkValue().toString().equals(String.valueOf(oprEntryId))) {
                opr = entry;
                break;
            }
        }
        if (opr == null) {
            return;
        }
        Date now = new Date();
        // cancel takes priority. With no target status the call is a restore that clears the void
        // flag. Otherwise only oprstatus changes and the void flag stays as it is.
        if (cancel) {
            opr.set("oprinvalid", true);
        } else if (StringUtils.isEmpty(status)) {
            opr.set("oprinvalid", false);
        } else {
            opr.set("oprstatus", status);
        }
        // The same timestamp is reused below for the order entry's start and end times.
        opr.set("oprmodifytime", now);
        opr.set("oprmodifier", RequestContext.get().getCurrUserId());
        // The recompute below reads the in-memory entryCol, not the saved plan.
        SaveServiceHelper.save(new DynamicObject[] {technicsBill});
        logger.info(operateKey + "：工序计划" + technicsBill.getString("billno") + "，" + orderName);

        DynamicObject mftEntrySeq = technicsBill.getDynamicObject("mftentryseq");
        // A plan with no linked order entry stops after saving itself.
        if (mftEntrySeq == null) {
            return;
        }
        // 反执行、作废才会让工单分录退回未开工
        boolean backward = operateKey.startsWith("donothing_un") || "donothing_cancel".equals(operateKey);
        // Any key starting with donothing_un, or donothing_cancel, gives backward true. Only then
        // can an order entry with no started operation fall back to A.
        updateOrderEntryTaskStatus(orderEntity, mftEntrySeq.getPkValue(), entryCol, now, backward);
    }

    /**
     * Example: valid operations F and G give started and allFinished, so the status becomes C.
     * Operations A and E give started only, so A or C becomes B. No started operation keeps the
     * status unless backward, which sets A.
     */
    private static void updateOrderEntryTaskStatus(String orderEntity, Object orderEntryId,
        DynamicObjectCollection entryCol, Date now, boolean backward) {
        boolean started = false;
        boolean finished = false;
        boolean allFinished = true;
        for (DynamicObject entry : entryCol) {
            if (entry.getBoolean("oprinvalid")) {
                continue;
            }
            String oprStatus = entry.getString("oprstatus");
            started |= STARTED_OPR_STATUS.contains(oprStatus);
            finished = true;
            allFinished &= FINISHED_OPR_STATUS.contains(oprStatus);
        }
        // allFinished starts true, so with no valid operation it would stay true. ANDing with
        // finished, which is set only inside the loop, makes a plan whose operations are all void
        // never count as finished.
        allFinished &= finished;
        // Loads the bills containing the entry, with only the fields this update touches.
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity,
            "id,treeentryentity.taskstatus,treeentryentity.startworktime,treeentryentity.endworktime",
            new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        for (DynamicObject order : orders) {
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                // The load returns whole bills, so the other entries of the same bill are skipped.
                if (!orderEntry.getPkValue().toString().equals(orderEntryId.toString())) {
                    continue;
                }
                String taskStatus = orderEntry.getString("taskstatus");
                // Entries in E, F, H, J or any status outside A to D keep their status and times.
                if (!PROCEDURE_TASK_STATUS.contains(taskStatus)) {
                    continue;
                }
                String newStatus = taskStatus;
                if (started && allFinished) {
                    newStatus = "C";
                } else if (started) {
                    // Partially finished D stays D while started. A completed C drops back to B
                    // once some operation is no longer finished.
                    newStatus = "A".equals(taskStatus) || "C".equals(taskStatus) ? "B" : taskStatus;
                } else if (backward) {
                    newStatus = "A";
                }
                // Leaving A stamps the start time and records the entry in the begin list.
                // Returning to A clears the start time and records it in the unbegin list.
                if ("A".equals(taskStatus) && !"A".equals(newStatus)) {
                    orderEntry.set("startworktime", now);
                    cacheOrderEntryId("beginWorkOrderEntryIds", orderEntry.getLong("id"));
                } else if (!"A".equals(taskStatus) && "A".equals(newStatus)) {
                    orderEntry.set("startworktime", null);
                    cacheOrderEntryId("unBeginWorkOrderEntryIds", orderEntry.getLong("id"));
                }
                // The end time changes only when the status crosses into or out of C, so a C that
                // stays C keeps its original end time.
                if ("C".equals(newStatus) != "C".equals(taskStatus)) {
                    orderEntry.set("endworktime", "C".equals(newStatus) ? now : null);
                }
                orderEntry.set("taskstatus", newStatus);
            }
        }
        // Every loaded bill is saved, even when no entry changed.
        SaveServiceHelper.save(orders);
    }

    /**
     * 记下开工/反开工的工单分录，操作完成后按其更新工单分录的开工账期
     */
    private static void cacheOrderEntryId(String key, Long orderEntryId) {
        // The cache region is per account. Ids accumulate across calls as a JSON array, so the
        // later period update sees every entry touched during the operation.
        String cacheKey = RequestContext.get().getAccountId() + "bd-mpdm-technicstplop";
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
        String old = (String) cache.get(key);
        // The set drops duplicates, so an entry touched twice is stored once.
        Set<Long> ids = new HashSet<>(16);
        if (StringUtils.isNotEmpty(old)) {
            for (Object id : JSONArray.parseArray(old)) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        ids.add(orderEntryId);
        cache.put(key, JSON.toJSONString(ids));
    }

    /**
     * 工序计划审核后回写组件清单：组件行的工序序列、工序号在工序计划中不存在时取主工序序列的首道工序，并记工序分录id
     *
     * @param mftechMap 工单分录id -> 工序计划
     */
    public static void updateManuStock(String stockEntity, Map<Long, DynamicObject> mftechMap, Set<Long> mftSeqIDSet) {
        // With a null or empty set there is nothing to update, and no query is made.
        if (mftSeqIDSet == null || mftSeqIDSet.isEmpty()) {
            return;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity,
            "id,orderentryid,stockentry.processseq,stockentry.oprno,stockentry.oprentryid",
            new QFilter[] {new QFilter("orderentryid", "in", mftSeqIDSet)});
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            // Component lists whose order entry has no plan in mftechMap are left unchanged.
            DynamicObject manuftech = orderEntry == null ? null : mftechMap.get((Long) orderEntry.getPkValue());
            if (manuftech == null) {
                continue;
            }
            // Found once per component list and used as the fallback for each of its rows.
            DynamicObject firstOpr = getFirstOpr(manuftech);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject opr = null;
                // A row keeps its operation only if a non-void operation matches both its sequence
                // and its operation number.
                for (DynamicObject entry : manuftech.getDynamicObjectCollection("oprentryentity")) {
                    if (!entry.getBoolean("oprinvalid")
                        && entry.getString("oprparent").equals(stockEntry.getString("processseq"))
                        && entry.getString("oprno").equals(stockEntry.getString("oprno"))) {
                        opr = entry;
                        break;
                    }
                }
                if (opr == null) {
                    opr = firstOpr;
                }
                // If the main sequence has no valid operation, unmatched rows stay as they are.
                if (opr != null) {
                    stockEntry.set("processseq", opr.getString("oprparent"));
                    stockEntry.set("oprno", opr.getString("oprno"));
                    stockEntry.set("oprentryid", opr.getPkValue());
                }
            }
        }
        // Saves only when something was loaded.
        if (stocks.length > 0) {
            SaveServiceHelper.save(stocks);
        }
    }

    /**
     * 主工序序列（单据头 processseq，未填时第一个工序序列）中工序号最小的未作废工序
     */
    private static DynamicObject getFirstOpr(DynamicObject manuftech) {
        // Example: the header sequence is empty and the first sequence row holds 1. Among the
        // valid operations of sequence 1 numbered 20, 10 and 30, the one with oprnonum 10 is
        // returned. On a tie the earlier row wins.
        String mainSeq = manuftech.getString("processseq");
        DynamicObjectCollection pros = manuftech.getDynamicObjectCollection("proentryentity");
        if (StringUtils.isEmpty(mainSeq) && !pros.isEmpty()) {
            mainSeq = pros.get(0).getString("processseq");
        }
        DynamicObject first = null;
        for (DynamicObject entry : manuftech.getDynamicObjectCollection("oprentryentity")) {
            if (entry.getBoolean("oprinvalid") || !entry.getString("oprparent").equals(mainSeq)) {
                continue;
            }
            if (first == null || entry.getInt("oprnonum") < first.getInt("oprnonum")) {
                first = entry;
            }
        }
        return first;
    }
}
