/*
 * Confirms the plan of the manufacturing orders being audited and drives the audit of their linked
 * bills. Before the transaction it marks every entry as plan-confirmed with a time. It then
 * submits and audits the linked stock bills, and after that the linked process plan bills. Any
 * order with an entry whose linked bill failed is dropped from the operation with an error, and
 * orders failing at the process plan step have their already audited stock bills unaudited. After
 * the transaction, orders whose transaction type enables it go to a transmit operation, with each
 * type's flags read from the loaded reference or from a cache keyed by its id.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.HashedMap;

/**
 * 制造生产工单订单审核
 */
public class OrderAuditAfterExeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderAuditAfterExeOp.class);

    /**
     * Requests the fields the later steps read or write, so the entities given to the transaction
     * events carry them; the entry field brings in the entry rows whose ids link orders to stock
     * and process plan bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("plansuretime");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("treeentryentity.seq");
    }

    /**
     * Edits entries in memory, runs the downstream audits, then replaces the operation's data
     * entities with the orders that passed, so only those are audited. If the stock step yields no
     * passing order, the data entities become empty and no order in the batch is audited.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<Object, DynamicObject> orders = loadMtfOrders(e.getDataEntities());
        Set<Object> transactionTypeIds = new HashSet<>(16);

        // Taken once, so every entry of every order in the batch gets the same plan confirmation
        // time.
        Date date = new Date();

        //初始化单据的计划确认时间取组织最早启用日期
        //否则：当前系统时间
        Map<Long, Date> orgId_earliestBeginDate = getCostDateMap(orders);

        // Collects transaction type ids for one cache lookup and sets the plan status on every
        // entry, even for orders that later steps drop.
        for (DynamicObject order : orders.values()) {
            if (order.getDynamicObject("transactiontype") != null) {
                transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
            }

            //获取分录集合
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            // containsProperty guards against entity types without the isinitbill field; such
            // orders count as not initial.
            boolean isinitbill = order.containsProperty("isinitbill") && order.getBoolean("isinitbill");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entry = entryCol.get(j);
                entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                entry.set("plansuretime", date);

                // For an initial bill the current time is overwritten by the date mapped to the
                // order's org; when the map has no date for that org, the current time stays.
                if (isinitbill) {
                    Long orgID = MpdmDyObjUtils.getDyObjId(order.get("org"));
                    Date earliestBeginDate = orgId_earliestBeginDate.get(orgID);
                    if (earliestBeginDate != null) {
                        entry.set("plansuretime", earliestBeginDate);
                    }
                }
            }
        }

        // One batch lookup for all referenced types, passed to both audit steps to resolve flags
        // missing from the loaded reference.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        //需要审核备货
        List<DynamicObject> successObjs = new ArrayList<>();
        long auditStockBegin = System.currentTimeMillis();
        // Stock bills are handled first: successObjs then holds only orders whose stock step
        // passed, and only those reach the process plan step.
        auditStock(orders, successObjs, transactionTypeMap);
        long auditStockEnd = System.currentTimeMillis();
        logger.info("auditStock cost time:" + (auditStockEnd - auditStockBegin));
        if (successObjs.size() > 0) {
            Map<Object, DynamicObject> successOrders = loadMtfOrders(successObjs.toArray(new DynamicObject[0]));
            List<DynamicObject> success = new ArrayList<>();
            // 审核工序计划，存在失败分录时反审核对应的已审核备货单
            Map<Object, String> audittechnis = audittechnis(successOrders, success, transactionTypeMap);
            // The returned map holds only failed entry ids, so it is non-empty only when some
            // process plan bill failed to submit or audit.
            if (MapUtils.isNotEmpty(audittechnis)) {

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("ignorewarn", "true");
                operateOption.setVariableValue("ignoreinteraction", "true");
                operateOption.setVariableValue("orderBillType", "pom_mftorder");
                operateOption.setVariableValue("stockBillType", "pom_mftstock");
                // Only the keys, the ids of stock bills in status C linked to failed entries, are
                // sent to unaudit; the entry ids in the values are not used here, and the unaudit
                // result is not checked.
                Map<Object, Object> unauditStockIdtoOrderEntryIds = buildUnauditData(audittechnis.keySet(), transactionTypeMap);

                String stockname = this.getOption().getVariableValue("manustock");

                OperationServiceHelper.executeOperate("unaudit", stockname, unauditStockIdtoOrderEntryIds.keySet().toArray(), operateOption);
            }

            // Orders rejected at either step leave the operation; their errors were already added
            // to operationResult.
            e.setDataEntities(success.toArray(new DynamicObject[success.size()]));
        } else {
            // With no order passing the stock step, the operation continues with an empty set.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    /**
     * Runs over the orders that stayed in the operation and triggers the cross-organization
     * transmit for those whose type asks for it.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        Map<Object, DynamicObject> orders = loadMtfOrders(e.getDataEntities());
        Set<Object> transactionTypeIds = new HashSet<>(16);

        for (DynamicObject order : orders.values()) {
            if (order.getDynamicObject("transactiontype") != null) {
                transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
            }
        }

        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        // 跨组织下达
        auditTransmit(orders, transactionTypeMap);
    }

    /**
     * Keys entities by primary key, so two entities sharing a key keep only the later one; null or
     * empty input gives an empty map and callers loop zero times.
     */
    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashedMap(0);
        }

        Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            orders.put(dataEntity.getPkValue(), dataEntity);
        }
        return orders;
    }

    /**
     * 审核备货，业务类型 需要审核备货
     *
     * @param orders
     * @param successObjs
     * @param transactionTypeMap
     */
    private void auditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs, Map<Object, DynamicObject> transactionTypeMap) {
        // Maps each entry id to its order id; only the key set is used, as the filter for the
        // stock query.
        Map<Object, Object> orderEntryIdtoBillIds = new HashedMap(orders.size());
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // When the loaded reference lacks the isauditstock property, the full type from the
            // cache is used; if the cache has none, the order is treated as not needing stock
            // audit.
            if (transactiontype != null && !transactiontype.getDataEntityType().getProperties().containsKey("isauditstock")) {
                transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
            }
            boolean isAuditStock = transactiontype != null && transactiontype.getBoolean("isauditstock");
            if (isAuditStock) {
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entryCol) {
                    Object orderEntryId = entry.getPkValue();
                    orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
                }
            }
        }
        // 无需配备备货直接返回
        if (orderEntryIdtoBillIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }
        // <备货单ID,分录行ID> --> 待提交的
        Map<Object, Object> submitStockIdtoOrderEntryIds = new HashedMap(orders.size());
        // <备货单ID,分录行ID> --> 待审核的
        Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap(orders.size());
        // Entry id to error message; any entry found here fails its whole order.
        Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
        // Ids to send to audit: bills already in status B, plus those whose submit succeeds below.
        Set<Object> auditStockId = new HashSet<>(orders.size());
        String stockname = this.getOption().getVariableValue("manustock");
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname, "id,billstatus,orderentryid", new QFilter[] {stockqfilter}, "");) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                Object orderEntryId = row.get("orderentryid");
                // Status A bills are submitted first and status B bills go straight to audit;
                // bills in any other status are left alone and do not fail their entry.
                if ("A".equals(row.get("billstatus"))) {
                    submitStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                } else if ("B".equals(row.get("billstatus"))) {
                    auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                    auditStockId.add(stockId);
                }
            }
        }

        // No linked bill needs action, so every order passes.
        if (submitStockIdtoOrderEntryIds.isEmpty() && auditStockIdtoOrderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }
        // The same option is used for submit and audit; the audit call later adds autoaudit to it.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("orderBillType", "pom_mftorder");
        option.setVariableValue("stockBillType", "pom_mftstock");
        // 提交部分
        if (!submitStockIdtoOrderEntryIds.isEmpty()) {
            long stockSubmitStart = System.currentTimeMillis();
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", stockname, submitStockIdtoOrderEntryIds.keySet().toArray(), option);
            long stockSubmitEnd = System.currentTimeMillis();
            logger.info("stock Submit cost time:" + (stockSubmitEnd - stockSubmitStart) + ";IdsSize:" + submitStockIdtoOrderEntryIds.size());
            Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
            // When no submit succeeds, every submitted bill's entry is recorded as failed.
            // Otherwise successes join the audit set and the rest are recorded; for example,
            // submitting S1 and S2 where only S1 succeeds sends S1 to audit and records S2's error
            // under its entry.
            if (submitSuccessIds.isEmpty()) {
                setFailMes(submitResult, submitStockIdtoOrderEntryIds, failOrderEntryIds);
            } else { // 部分提交成功
                auditStockId.addAll(submitSuccessIds);
                for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
                    Object stockId = stockIdtoOrderEntryId.getKey();
                    Object orderEntryId = stockIdtoOrderEntryId.getValue();
                    if (!submitSuccessIds.contains(stockId)) {
                        failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
                    } else {
                        auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                    }
                }
            }
        }

        if (!auditStockId.isEmpty()) {
            option.setVariableValue("autoaudit", "1"); //标记为自动审核
            long stockAuditStart = System.currentTimeMillis();
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", stockname, auditStockId.toArray(), option);
            long stockAuditEnd = System.currentTimeMillis();
            logger.info("stock audit cost time:" + (stockAuditEnd - stockAuditStart) + ";IdsSize:" + auditStockId.size());
            Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
            // Walks the audit map, which holds B bills and submit successes; a failed audit
            // records its error under the bill's entry.
            for (Map.Entry<Object, Object> stockIdtoOrderEntryId : auditStockIdtoOrderEntryIds.entrySet()) {
                Object stockId = stockIdtoOrderEntryId.getKey();
                Object orderEntryId = stockIdtoOrderEntryId.getValue();
                if (!auditSuccessIds.contains(stockId)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, auditResult));
                }
            }
        }
        // 分录行ID --> 错误信息，提交或者审核有一个失败都会导致审核失败
        if (!failOrderEntryIds.isEmpty()) {
            // Each failed entry adds one error row; i is 1-based for the message and turned back
            // to 0-based inside buildErrMessage. For an order of three entries whose second
            // failed, one error shows row 2 with row index 1 and the order is kept out of
            // successObjs.
            for (DynamicObject order : orders.values()) {
                //定义错误标记，为单据的错误信息弹出做准备
                boolean errBoolean = false;
                //获取分录集合
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
                for (int i = 1; i <= entryCol.size(); i++) {
                    Object orderEntryId = entryCol.get(i - 1).getPkValue();
                    String err = failOrderEntryIds.get(orderEntryId);
                    if (err != null) {
                        errBoolean = true;
                        operationResult.addErrorInfo(buildErrMessage(order, err, i));
                    }
                }
                if (!errBoolean) {
                    successObjs.add(order);
                }
            }
        } else {
            successObjs.addAll(orders.values());
        }
    }

    /**
     * 跨组织下达
     *
     * @param orders
     * @param transactionTypeMap
     */
    private void auditTransmit(Map<Object, DynamicObject> orders, Map<Object, DynamicObject> transactionTypeMap) {
        // Ids of orders whose transaction type has audittransmit set.
        Set<Object> manuBillid = new HashSet<>(16);
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            if (null != transactiontype) {
                // The loaded reference may lack the flag, so the full type is taken from the
                // cache.
                if (!transactiontype.getDataEntityType().getProperties().containsKey("audittransmit")) {
                    transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
                }
                boolean audittransmit = transactiontype.getBoolean("audittransmit");
                if (audittransmit) {
                    // The cast needs the order's primary key to be a Long.
                    Long billPkId = (Long) order.getPkValue();
                    manuBillid.add(billPkId);
                }
            }
        }

        if (!manuBillid.isEmpty()) {
            logger.info("audittransmit------transactiontype--row--billPkId--:" + manuBillid.toString());
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("ignorewarn", "true");
            operateOption.setVariableValue("ignoreinteraction", "true");
            operateOption.setVariableValue("strictvalidation", "false");
            // Runs transmit on the operation's own entity type with strict validation turned off;
            // the result is not inspected.
            OperationServiceHelper.executeOperate("transmit", billEntityType.getName(), manuBillid.toArray(), operateOption);
        }
    }

    /**
     * Builds an error-level entry at data index 0, with i as the 1-based row shown in the
     * localized message and i - 1 as the row index; for example i = 2 shows row 2 and sets row
     * index 1.
     */
    private OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {

        Object pkId = order.getPkValue();
        int dataIndex = 0;
        int rowIndex = i - 1;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = String.format(ResManager.loadKDString("工单编号%1$s的第%2$s行分录组件清单自动审核失败:%3$s", "OrderAuditAfterExeOp_0", "bd-mpdm-opplugin", new Object[0]), order.getString("billno"), i, err);
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderAuditAfterExeOp_auditStock_Fail", "order", msg, errorLevel);
    }

    /**
     * Records, for each submitted bill missing from the success ids, the first error found for it
     * under its entry id.
     */
    private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds, Map<Object, String> failOrderEntryIds) {
        Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
        for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
            Object stockId = stockIdtoOrderEntryId.getKey();
            Object orderEntryId = stockIdtoOrderEntryId.getValue();
            if (!submitSuccessIds.contains(stockId)) {
                failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
            }
        }
    }

    /**
     * Matches errors by the string form of primary keys, so ids of different boxed types still
     * compare equal, and returns the first match's message. With no match it returns an empty
     * string, which is non-null, so the entry still counts as failed.
     */
    private String getErrorBystockId(Object stockId, OperationResult submitResult) {
        List<IOperateInfo> allErrorOrValidateInfo = submitResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errInfo : allErrorOrValidateInfo) {
            if (errInfo.getPkValue().toString().equals(stockId.toString())) {
                return errInfo.getMessage();
            }
        }
        return "";
    }

    /**
     * 审核工序计划弹出所有的错误信息和弹出错误成功的数据
     *
     * @param orders
     * @param successObjs
     * @param transactionTypeMap
     */
    private Map<Object, String> audittechnis(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs, Map<Object, DynamicObject> transactionTypeMap) {
        // Mirrors the stock step for process plan bills, whose entity key comes from the manuftech
        // option and which link to entries through mftentryseq. Adds orders with no failed entry
        // to successObjs and returns the failed entry map, empty when all passed.
        Set<Object> orderEntryIds = new HashSet<>(orders.size());
        Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            if (transactiontype != null && !transactiontype.getDataEntityType().getProperties().containsKey("isaudittechnis")) {
                transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
            }
            boolean isaudittechnis = transactiontype != null && transactiontype.getBoolean("isaudittechnis");
            if (isaudittechnis) {
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entryCol) {
                    Object orderEntryId = entry.getPkValue();
                    orderEntryIds.add(orderEntryId);
                }
            }
        }
        // 无需审核工序计划直接返回
        if (orderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return failOrderEntryIds;
        }

        //审核工艺计划
        QFilter technisqfilter = new QFilter("mftentryseq", "in", orderEntryIds);
        Set<Object> submitIds = new HashSet<>();
        Set<Object> auditIds = new HashSet<>();
        String manuftechKey = getOption().getVariableValue("manuftech");
        // Maps each plan bill id to its entry id so audit failures, known only by bill id, trace
        // back to an entry.
        Map<Object, Object> billIdsToOrderEntryId = new HashedMap(orders.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderTechnicsCreateBillUtil.audittechnis", manuftechKey, "id,billstatus,mftentryseq.id", new QFilter[] {technisqfilter}, "");) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object id = row.get("id");
                if ("A".equals(row.get("billstatus"))) {
                    submitIds.add(id);
                } else if ("B".equals(row.get("billstatus"))) {
                    auditIds.add(id);
                }
                // Filled for every row, including statuses other than A and B.
                billIdsToOrderEntryId.put(id, row.getLong("mftentryseq.id"));
            }
        }

        if (CollectionUtils.isEmpty(submitIds) && CollectionUtils.isEmpty(auditIds)) {
            successObjs.addAll(orders.values());
            return failOrderEntryIds;
        }
        // Unlike the stock step, validation is skipped and autoAudit is set up front, for both
        // submit and audit.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("orderBillType", billEntityType.getName());
        operateOption.setVariableValue("stockBillType", getOption().getVariableValue("manustock"));
        operateOption.setVariableValue("autoAudit", "true");
        // 提交部分
        if (CollectionUtils.isNotEmpty(submitIds)) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", manuftechKey, submitIds.toArray(), operateOption);
            Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
            auditIds.addAll(submitSuccessIds);
            for (Map.Entry<Object, Object> entry : billIdsToOrderEntryId.entrySet()) {
                Object id = entry.getKey();
                Object orderEntryId = entry.getValue();
                // Only bills that were submitted and failed are recorded; the map also holds B
                // bills and bills in other statuses.
                if (submitIds.contains(id) && !submitSuccessIds.contains(id)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(id, submitResult));
                }
            }
        }

        if (CollectionUtils.isNotEmpty(auditIds)) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", manuftechKey, auditIds.toArray(), operateOption);
            Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
            for (Object id : auditIds) {
                if (!auditSuccessIds.contains(id)) {
                    // Audit failures, for B bills and for submit successes alike, are traced to
                    // their entry through the id map.
                    failOrderEntryIds.put(billIdsToOrderEntryId.get(id), getErrorBystockId(id, auditResult));
                }
            }
        }

        if (MapUtils.isNotEmpty(failOrderEntryIds)) {
            for (DynamicObject order : orders.values()) {
                //定义错误标记，为单据的错误信息弹出做准备
                boolean errBoolean = false;
                //获取分录集合
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
                // i is 0-based here: the message shows i + 1 and the row index is i, matching what
                // buildErrMessage produces for the stock step.
                for (int i = 0; i < entryCol.size(); i++) {
                    Object orderEntryId = entryCol.get(i).getPkValue();
                    String err = failOrderEntryIds.get(orderEntryId);
                    if (err != null) {
                        errBoolean = true;
                        String msg = String.format(ResManager.loadKDString("工单编号%1$s的第%2$s行分录工序计划自动审核失败:%3$s", "OrderAuditAfterExeOp_1", "bd-mpdm-opplugin", new Object[0]),
                                order.getString("billno"), i + 1, err);
                        operationResult.addErrorInfo(new ValidationErrorInfo("", order.getPkValue(), 0, i, "OrderAuditAfterExeOp_audittechnis_Fail", "order", msg, ErrorLevel.Error));
                    }
                }
                if (!errBoolean) {
                    successObjs.add(order);
                }
            }
        } else {
            successObjs.addAll(orders.values());
        }
        return failOrderEntryIds;
    }

    // 查询这些分录下已审核的备货单
    private Map<Object, Object> buildUnauditData(Set<Object> failOrderEntryIds, Map<Object, DynamicObject> transactionTypeMap) {
        // <备货单ID,分录行ID> --> 待反审核的
        Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap();
        // Queries stock bills linked to the given entry ids and keeps only those in status C,
        // mapping each bill id to its entry id.
        String stockname = this.getOption().getVariableValue("manustock");
        QFilter stockqfilter = new QFilter("orderentryid", "in", failOrderEntryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname, "id,billstatus,orderentryid.id", new QFilter[] {stockqfilter}, "");) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                Object orderEntryId = row.getLong("orderentryid.id");
                if ("C".equals(row.get("billstatus"))) {
                    auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                }

            }
        }
        return auditStockIdtoOrderEntryIds;
    }

    /**
     * 取最早启用(会计主体)
     */
    private Map<Long, Date> getCostDateMap(Map<Object, DynamicObject> orders) {
        // Only initial bills with a non-empty org id contribute; the helper's per-org dates become
        // plansuretime, and an empty set is passed when no order is initial.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject order : orders.values()) {
            boolean isinitbill = order.containsProperty("isinitbill") && order.getBoolean("isinitbill");
            if (isinitbill) {
                Long orgID = MpdmDyObjUtils.getDyObjId(order.get("org"));
                if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                    orgIds.add(orgID);
                }
            }
        }
        return CostRelateHelper.getCostSubOneDateMap(orgIds);
    }
}
