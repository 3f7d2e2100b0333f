/*
 * Audits order-merge bills. Inside the audit transaction, each bill is pushed through a conversion
 * rule into one new manufacturing order. The bill records that order's id and bill number, and
 * every source order listed in its source entries is closed with a close time and a close book
 * date. After the transaction, for audit or genmantech, the merged order is taken from the shared
 * mergeOrderMap field or reloaded. Only for transaction types flagged isprocedure, a remote sfc
 * service is called to build process plans from the entries of product type C, and the outcome is
 * written to fisgentechok.
 */
package kd.bd.mpdm.opplugin.ordermerge;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.botp.MergeOrderSrcToTargetConvertPlugin;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单合并单-审核
 * 审核时下推生成合并工单并关闭源工单，之后调用sfc服务生成工序计划
 */
public class OrderMergeTplAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderMergeTplAuditOp.class);
    /**
     * Maps a merge bill's pk to the order generated for it. It is written in
     * beginOperationTransaction and read in afterExecuteOperationTransaction. Each bill in the
     * loop replaces the whole map, so after the loop it holds at most the last bill's order.
     */
    Map<Object, DynamicObject> mergeOrderMap = new HashMap<>(1);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the fields loaded on the data entities: srcentry.orderid for closing
        // sources, the mergeetentry fields for plan generation, and mergeorderid and isgentechok
        // for status.
        List<String> filds = e.getFieldKeys();
        filds.add("id");
        filds.add("mergeorderid");
        filds.add("billno");
        filds.add("isgentechok");
        filds.add("transactiontype");
        filds.add("srcentry");
        filds.add("srcentry.orderid");
        filds.add("mergeetentry.mergeordeno");
        filds.add("mergeetentry.ipidmerge");
        filds.add("mergeetentry.producttypemerge");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("orderMerge audit beginOperationTransaction begin");
        long begintime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        // Only audit generates the order and closes sources here; genmantech reaches only the
        // after-transaction step.
        if (!StringUtils.equals("audit",operationKey)){
            return;
        }
        DynamicObject[] orderMerges = e.getDataEntities();
        for (DynamicObject orderMerge:orderMerges) {
        	long auditBegintime = System.currentTimeMillis();
            DynamicObjectCollection srcEntrys = orderMerge.getDynamicObjectCollection("srcentry");
            // The set collapses a source order that appears in several source entries; the string
            // ids are parsed to Long in closeSrcOrder.
            Set<String> orderids = new HashSet<>(16);
            // 获取参与合并的工单 id 集合
            for (DynamicObject srcEntry:srcEntrys) {
                orderids.add(srcEntry.getString("orderid"));
            }

            logger.info("orderMerge audit begin generate order");
            // The push runs first, so a failed push throws before any source order is closed.
            mergeOrderMap = genOrder(orderMerge);
            long genOrdertime = System.currentTimeMillis();
            logger.info("orderMerge audit end generate order,cost time :"+ TimeUnit.MILLISECONDS.toSeconds(genOrdertime - auditBegintime) + " s");

            logger.info("orderMerge audit end colse src order");
            closeSrcOrder(orderids);

            long end = System.currentTimeMillis();
            logger.info("orderMerge audit end colse src order,cost time :"+ TimeUnit.MILLISECONDS.toSeconds(end - genOrdertime) + "s");
        }

        long endtime = System.currentTimeMillis();
        logger.info("orderMerge audit beginOperationTransaction end cost："+ TimeUnit.MILLISECONDS.toSeconds(endtime - begintime) + "s");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("工单合并生成工序计划开始进入 afterExecuteOperationTransaction ");
        String operationKey = e.getOperationKey();
        // 审核或者重新生成工序计划时生成工序计划
        if (!StringUtils.equals("audit",operationKey) && !StringUtils.equals("genmantech",operationKey)){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject mergeOrder:dataEntities) {
            // For genmantech, or for any bill that is not the last one audited in this call, there
            // is no map hit and the order is reloaded by its id.
            DynamicObject targetOrder = mergeOrderMap.get(mergeOrder.getPkValue());
            // 未取到时按合并工单id重新加载
            if (targetOrder == null){
                targetOrder = getOrder(mergeOrder);
            }
            if (targetOrder == null) {
                continue;
            }
            DynamicObjectCollection orderEntrys = targetOrder.getDynamicObjectCollection("treeentryentity");
            // A null mergeorderid is treated as "0", meaning no merged order was recorded, so the
            // bill is skipped.
            String mergedOrderid = mergeOrder.get("mergeorderid") == null ? "0" : mergeOrder.getString("mergeorderid");
            if (StringUtils.equals("0",mergedOrderid)){
                continue;
            }
            boolean isprocedure = false;
            DynamicObject transactionType = mergeOrder.getDynamicObject("transactiontype");
            if (transactionType != null){
                // A missing isprocedure value counts as false.
                isprocedure = transactionType.get("isprocedure") == null ? false : transactionType.getBoolean("isprocedure");
            }
            // 事务类型为工序管理时才生成工序计划
            if (!isprocedure){
            	continue;
            }
            // 遍历合并单明细，仅处理产品类型为 C 的明细
            DynamicObjectCollection mergeetentrys = mergeOrder.getDynamicObjectCollection("mergeetentry");
            List<Map<String, Object>> entryList = new ArrayList<>(mergeetentrys.size());
            for (DynamicObject mergeetentry:mergeetentrys){
                // Stays "0" when no entry of the merged order has a srcorderentryid equal to this
                // merge entry's id.
                String targetEntryid = "0";
                String productType = mergeetentry.getString("producttypemerge");
                if (!StringUtils.equals("C",productType)){
                    continue;
                }
                String mergeEntryid = mergeetentry.get("id") == null ? "0" : mergeetentry.getString("id");
        		// ipidmerge 可能为null
                Object ipid = mergeetentry.get("ipidmerge");
                // The loop does not stop at a match, so if several entries match, the last one
                // wins.
                for (DynamicObject orderEntry:orderEntrys){
                    String srcorderentryid = orderEntry.get("srcorderentryid") == null ? "0" : orderEntry.getString("srcorderentryid");
                    if (StringUtils.equals(mergeEntryid,srcorderentryid)){
                        targetEntryid = orderEntry.getPkValue().toString();
                    }
                }
                // Filled by getSrcOrderIds as a second output, mapping source order id to order
                // number.
                Map<Object, String> idNoMapping = new HashMap<>(16);
                Map<Long, String> srcOrderIds = getSrcOrderIds(mergeOrder.getPkValue(),ipid,idNoMapping);
                Map<String, Object> entryParams = new HashMap<>(5);
                entryParams.put("mergedOrderid",mergedOrderid);
                entryParams.put("targetEntryid",targetEntryid);
                entryParams.put("srcOrderIds",srcOrderIds);
                entryParams.put("idNoMapping", idNoMapping);
                entryParams.put("mergeOrder", mergeOrder);
                entryList.add(entryParams);
                
            }
            // Called once per merge bill with all of its C entries; an empty list returns inside
            // genManuftech without changing status.
            genManuftech(entryList);
        }
        logger.info("工单合并生成工序计划结束 afterExecuteOperationTransaction ");

    }

    // 加载合并生成的工单
    private DynamicObject getOrder(DynamicObject mergeOrder) {
        // Only the entry fields needed to match srcorderentryid are loaded.
        Object orderid = mergeOrder.get("mergeorderid");
        return BusinessDataServiceHelper.loadSingle(orderid,
                "pom_mftorder",
                "id,treeentryentity,treeentryentity.id,treeentryentity.srcorderentryid");
    }

    private void genManuftech(List<Map<String, Object>> params) {
        logger.info("工单合并生成工序计划开始调用sfc微服务。");
        // With no entries, the service is not called and fisgentechok is left unchanged.
        if (params == null || params.size() < 1){
            return;
        }
        // Every map in the list carries the same merge bill, so the first one supplies it for
        // logging and status updates.
        Map<String, Object> entryParams = params.get(0);
        DynamicObject mergeOrder = (DynamicObject) entryParams.get("mergeOrder");
        try {
            // The whole list is passed as the single argument of genManuftech.
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "MergeOrderGenTechnicsService", "genManuftech", new Object[]{params});
        }catch (Exception e){ 
        	logger.error("工单合并单["+ mergeOrder.get("billno")+"]生成合并工序计划异常："+e.getMessage()); 
        	//设置状态 生成工序计划失败
             SqlBuilder sql = new SqlBuilder();
             // Flips the flag only from '1' to '0', then rethrows as a business exception carrying
             // the original message.
             sql.append("update t_pom_ordermerge set fisgentechok = '0' where fid = ? and fisgentechok = '1'", new Object[]{mergeOrder.getPkValue()});
             DB.update(DBRoute.of("scm"), sql);
             mergeOrder.set("isgentechok",false);
             throw new KDBizException(e.getMessage()); 
        	}
        //设置状态 已经生成工序计划
        SqlBuilder sql = new SqlBuilder();
        // Mirrors the failure path: the flag is set to '1' only if it is currently '0', and the
        // in-memory value is set to true.
        sql.append("update t_pom_ordermerge set fisgentechok = '1' where fid = ? and fisgentechok = '0'", new Object[]{mergeOrder.getPkValue()});
        DB.update(DBRoute.of("scm"), sql);
        mergeOrder.set("isgentechok",true);
        logger.info("工单合并单["+ mergeOrder.get("billno")+"]生成工序计划结束调用sfc微服务。");
    }

    private void closeSrcOrder(Set<String> orderids){
        // The string ids are parsed to Long; an id that is not numeric throws
        // NumberFormatException before anything is closed.
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(orderids.stream().map(k ->Long.parseLong(k)).collect(Collectors.toSet()), "pom_mftorder");
        final Date now = new Date();
        // When true, the close book date is simply the current time; otherwise it is computed per
        // entry from the organisation date maps.
        final boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
        // 收集源工单分录id和事务类型id
        Set<Long> entryIds = new HashSet<>(16);
        Set<Object> transIDSet = new HashSet<>(16);
        for (DynamicObject order : orderMap.values()) {
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                entryIds.add(Long.parseLong(orderEntry.getPkValue().toString()));
            }
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // Each transaction type id is collected so all types are read in one cached lookup.
            transIDSet.add(transactiontype.getLong("id"));
        }

        // 获得事务类型缓存
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transIDSet);

        // Built once for all entries; the two maps it returns are used only when the book date
        // differs from the business date.
        Map<String, Map<Long , Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, orderMap.values().toArray(new DynamicObject[orderMap.size()]));
        Map<Long , Date> productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
        Map<Long , Date> maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
        for (DynamicObject manubill : orderMap.values()) {
            // The header is set to status D and each entry's bizstatus to C, all with the same
            // close time.
            manubill.set("billstatus", "D");//关闭
            DynamicObject transactiontype = transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
            final DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                String entityentryid = entry.getPkValue().toString();
                entry.set("bizstatus", "C");// 关闭
                entry.set("closetime", now);
                final Date closeBookDate;
                if (bookDateEqualsBizDate) {
                    closeBookDate = now;
                } else {
                    closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, now, "closebookdate", false, null, true);
                }
                entry.set("closebookdate", closeBookDate);
                // Called once per entry, after closebookdate is set, with the full entry
                // collection, the entry id and the same close book date.
                OrderMergeHelper.updateStatusByMainProduct(entryCol, entityentryid, OrderMergeHelper.OPTYPE_CLOSE, true, bookDateEqualsBizDate, closeBookDate);
                
                // 事务类型勾选“关闭清零”时，对源工单分录做清零处理
                if (null != transactiontype && transactiontype.getBoolean("closeclear")) {
                    OrderMergeHelper.clearStockWipqty(Long.parseLong(entityentryid), "pom_mftorder");
                }
            }
        }
		// All changed source orders are saved in one batch.
		SaveServiceHelper.update(orderMap.values().toArray(new DynamicObject[orderMap.size()]));
    }

    private Map<Object, DynamicObject> genOrder(DynamicObject orderMerge){
        Object pkValue = orderMerge.getPkValue();
        Long orderMergeId = Long.parseLong(pkValue.toString());
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        selectedRows.add(new ListSelectedRow(orderMergeId));

        PushArgs pushArgs = new PushArgs();
        // The push does not save the target; the loaded order is used and saved later along the
        // calling flow.
        pushArgs.setAutoSave(false);
        // Pushes from pom_ordermerge to pom_mftorder using a fixed conversion rule id, with this
        // bill as the only selected row.
        ConvertOperationResult pushResult = OrderMergeHelper.pushTo(null, selectedRows, "1487756624004214784", "pom_ordermerge", "pom_mftorder", pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            // 构造失败消息
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("工单合并单生成工单失败:%1$s", "OrderMergeTplAuditOp_2",
                    "bd-mpdm-opplugin", new Object[0]), errMessage + billMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mftorder");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);
        DynamicObjectCollection mergeEntryCollection = orderMerge.getDynamicObjectCollection("mergeetentry");
        Map<Object, DynamicObject> mergeOrderMap = new HashMap<>(mergeEntryCollection.size());
        // Only the first generated order is used. If none comes back, mergeorderid is not set and
        // the returned map is empty.
        if (targetBillObjs != null && targetBillObjs.size() > 0) {
            DynamicObject mergeOrder = targetBillObjs.get(0);
            orderMerge.set("mergeorderid", mergeOrder.getPkValue());
            for (DynamicObject mergeEntry:mergeEntryCollection){
                // Every merge entry gets the same bill number of the generated order.
                mergeEntry.set("mergeordeno",targetBillObjs.get(0).get("billno"));
            }
            mergeOrderMap.put(pkValue,mergeOrder);
        }
        // The merge bill is saved even when no order was returned, which stores only the changes
        // that were made.
        SaveServiceHelper.update(orderMerge);
        return mergeOrderMap;
    }

    private Map<Long,String> getSrcOrderIds(Object orderMergeId,Object ipid,Map<Object, String> idNoMapping){
        // Returns source order entry id → source order id as a string, and fills idNoMapping with
        // source order id → order number.
        Map<Long,String> orderIds = new HashMap<>(16);
        // 通过合并单的id 和 物料ipid 找到相同ipid的来源工单id
        if(orderMergeId == null || ipid == null){
            return orderIds;
        }

        DataSet dataSet = null;
        try {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select forderid,forderno,forderentryid from t_pom_mgsrcentry where fid = ? and fipid = ? ",
                    new Object[]{orderMergeId,ipid});
            // The query runs on the scm route; the first argument only names the query.
            dataSet = DB.queryDataSet(MergeOrderSrcToTargetConvertPlugin.class.getName(),DBRoute.of("scm"), sql);
            for (Row row:dataSet){
                // Rows with the same forderentryid overwrite one another, so the last row read
                // wins.
                orderIds.put(row.getLong("forderentryid"),row.get("forderid").toString());
                idNoMapping.put(row.getString("forderid"), row.getString("forderno"));
            }
        } finally {
            // The DataSet is closed even when reading a row throws.
            if (dataSet != null){
                dataSet.close();
            }
        }
        return orderIds;
    }
}
