/*
 * Drives process-plan services in sfc from order operations. After the transaction ends, transmit
 * or untransmit looks up each order's transaction type. Where that type enables release, it loads
 * the process plans linked to the selected entry rows and calls the release or unrelease service
 * on each one. After the operation transaction, for save, submit and audit it drops pom_mftorder
 * orders whose entries come from an existing merge order. It then splits procedure-type orders
 * into those with inner operation entries and the rest, and sends each group to its own creation
 * service. Delete asks the same service for a delete check.
 */
package kd.bd.mpdm.opplugin.manuftech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CreateManftechBill extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CreateManftechBill.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure asyncstatussfc is loaded on the entities handed to this plugin's events.
        e.getFieldKeys().add("asyncstatussfc");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation key comes from the option variables, not from the event, and picks between
        // transmit and untransmit below.
        String operateKey = getOption().getVariableValue("operateKey");
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) {
            return;
        }
        // Transaction type ids are collected only for transmit and untransmit; for other keys the
        // set stays empty and the switch below does nothing.
        Set<Object> transactionTypeIds = new HashSet<>(16);
        if (operateKey.equals("transmit") || operateKey.equals("untransmit")) {
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                // 根据业务类型是否下达工序计划，来判断是否自动下达
                if (obj.getDynamicObject("transactiontype") != null) {
                    transactionTypeIds.add(obj.getDynamicObject("transactiontype").getPkValue());
                }
            }
        }
        // Loads the transaction types once by id, so the loop below reads isreleasetechnis from
        // the cached record instead of querying per order.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
        Set<String> orderEntryids = new HashSet<>();
        // operateOption carries the selected rows; without it orderEntryids stays empty, so
        // autoDoRelease collects no entry ids and filters process plans on an empty id list.
        if (getOption().containsVariable("operateOption")) {
            String selectRowStr = getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:" + selectRowStr);
            orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
        }
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            DynamicObject transaction = obj.getDynamicObject("transactiontype");
            switch (operateKey) {
                // transmit maps to the service function autoDoRelease and untransmit to
                // autoDoUnRelease; an order with no transaction type passes null, so autoDoRelease
                // skips it.
                case "transmit":
                    // 根据业务类型是否下达工序计划，来判断是否自动下达
                    autoDoRelease(orderEntryids, obj, transaction == null ? null : transactionTypeMap.get(transaction.getPkValue()), "autoDoRelease");
                    break;
                case "untransmit":
                    autoDoRelease(orderEntryids, obj, transaction == null ? null : transactionTypeMap.get(transaction.getPkValue()), "autoDoUnRelease");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 执行面操作事务完成后事件
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) {
            return;
        }
        String operateKey = getOption().getVariableValue("operateKey");
        ErrorCode ec = null;
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                // Merge-order filtering applies only to pom_mftorder bills; other entity types go
                // straight to classification with all their orders.
                String entityName = this.billEntityType.getName();
                if (StringUtils.equals("pom_mftorder", entityName)) {
                    // The first pass gathers every non-null sourcebillnumber across all orders, so
                    // the merge lookup is a single call.
                    Set<String> mergeOrderNos = new HashSet<>(16);
                    List<DynamicObject> passCheckObjs = new ArrayList<>(10);
                    for (DynamicObject manubill : objs) {
                        passCheckObjs.add(manubill);
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null) {
                                mergeOrderNos.add(orderEntry.getString("sourcebillnumber"));
                            }
                        }
                    }
                    // An order is dropped when any of its entries has a source number in the
                    // returned set: entries sourced from A and B, with B a merge order, remove the
                    // whole order.
                    Set<String> existsMergeOrderids = OrderMergeHelper.queryMergeOrder(mergeOrderNos);
                    for (DynamicObject manubill : objs) {
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null && existsMergeOrderids
                                    .contains(orderEntry.getString("sourcebillnumber"))) {
                                // The break stops scanning this order's entries once it has been
                                // removed.
                                passCheckObjs.remove(manubill);
                                break;
                            }
                        }
                    }
                    // objs is replaced so only the orders that passed continue to the creation
                    // step.
                    objs = passCheckObjs.toArray(new DynamicObject[passCheckObjs.size()]);
                }
                List<DynamicObject> innerOrders = new ArrayList<>(10);
                List<DynamicObject> orders = new ArrayList<>(10);
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    // Only orders whose transaction type has isprocedure set are classified; all
                    // others get no process plan created here.
                    if (obj.getDynamicObject("transactiontype") != null && obj
                            .getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                        // An entry counts as inner when it has an oprentryid property and both
                        // oprentryid and srcorderentryid are positive; one such entry puts the
                        // whole order in innerOrders.
                        Set<DynamicObject> innerEntrys = obj.getDynamicObjectCollection("treeentryentity").stream().filter(
                                x -> x.containsProperty("oprentryid") && x.getLong("oprentryid") > 0 && x.getLong("srcorderentryid") > 0)
                                .collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(innerEntrys)) {
                            orders.add(obj);
                        } else {
                            innerOrders.add(obj);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(orders)) {
                    // Regular orders are always sent with "audit" as the operation key, whether
                    // the real key was save, submit or audit; the returned error code is held
                    // until the inner call has run.
                    ec = createMftOrderTechnicsBill(orders.toArray(new DynamicObject[orders.size()]), "audit");
                }
                if (CollectionUtils.isNotEmpty(innerOrders)) {
                    try {
                        // Inner orders go to createInnerTechnicsBill, whose return value is
                        // ignored; any throwable is logged and rethrown as KDBizException carrying
                        // only its message.
                        DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                                "createInnerTechnicsBill",
                                new Object[] {innerOrders.toArray(new DynamicObject[innerOrders.size()]), "audit"});
                    } catch (Throwable throwable) {
                        logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
                        throw new KDBizException(throwable.getMessage());
                    }

                }
                // A creation error code is raised only after both groups have been sent to their
                // services.
                if (ec != null) {
                    throw new KDBizException(ec);
                }
                break;
            // Delete sends every order, unfiltered, to deleteMftOrderTechnicsBill; a non-null
            // error code aborts the operation.
            case "delete":
                // 调用生单接口
                ec = deleteMftOrderTechnicsBill(objs, operateKey);
                if (ec != null) {
                    throw new KDBizException(ec);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 调用工序计划生成插件
     */
    private ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String operateKey) {
        logger.info("开始调用sfc生成工序计划服务 ");
        try {
            // The caller treats the returned ErrorCode as a failure only when it is non-null; any
            // throwable, Errors included, is logged and rethrown as KDBizException with just the
            // message.
            ErrorCode ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                    "createMftOrderTechnicsBill", new Object[] {orders, operateKey});
            logger.info("调用sfc生成工序计划服务结束 ");
            return ec;
        } catch (Throwable throwable) {
            logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
            throw new KDBizException(throwable.getMessage());
        }

    }

    /**
     * 调用工序计划是否存在过滤删除条件方法
     */
    private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] orders, String operateKey) {
        ErrorCode ec = null;
        try {
            logger.info("开始调用sfc判断是否存满足删除条件服务 ");
            // Uses the same createMftOrderTechnicsBill service method as creation but always
            // passes "delete", ignoring the operateKey argument; only Exception is caught here, so
            // Errors propagate unchanged.
            ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService",
                    "createMftOrderTechnicsBill", new Object[] {orders, "delete"});
            logger.info("调用sfc判断是否存满足删除条件服务结束 ");
        } catch (Exception ex) {
            logger.error("调用工序计划删除服务出现异常" + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        return ec;
    }

    /**
     * 自动下达/撤回工序计划
     *
     * @param obj 工单对象
     */
    private void autoDoRelease(Set<String> orderEntryids, DynamicObject obj, DynamicObject transaction, String function) {
        String manuftechType = "sfc_manftech";
        // Nothing happens unless the order and its transaction type are present and
        // isreleasetechnis is true; the target entity is then taken from OrderManuftechTypeInfo
        // for the order's entity type.
        if (obj != null && transaction != null && transaction.getBoolean("isreleasetechnis")) {
            manuftechType = new OrderManuftechTypeInfo(obj.getDataEntityType().getName()).getTarname();
            List<Long> idList = new ArrayList<>();
            for (DynamicObject orderEntry : obj.getDynamicObjectCollection("treeentryentity")) {
                String entryId = orderEntry.getPkValue().toString();
                // Entries are matched by the string form of their primary key against the selected
                // row ids, and the key is then cast to Long for the query.
                if (orderEntryids.contains(entryId)) {
                    idList.add((Long) orderEntry.getPkValue());
                }
            }
            // Process plans are linked through mftentryseq holding the order entry id: selected
            // entries 101 and 102 load every plan whose mftentryseq is 101 or 102.
            QFilter qfilter = new QFilter("mftentryseq", "in", idList);
            String selectProperties =
                    "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime," + "oprentryentity.id,oprentryentity.oprinvalid,"
                            + "oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprstatus," + "oprentryentity.oprmodifytime,"
                            + "oprentryentity.oprmodifier";
            DynamicObject[] manuftechs = BusinessDataServiceHelper.load(manuftechType, selectProperties, new QFilter[] {qfilter});
            for (DynamicObject manuftech : manuftechs) {
                // Each plan is processed separately; the first failure throws and leaves the
                // remaining plans untouched.
                doRelease(manuftech, function);
            }
        }
    }

    /**
     * 下达调用工艺计划下达服务
     *
     * @param manuftech 要下达的数据
     */
    private void doRelease(DynamicObject manuftech, String function) {
        logger.info("开始调用sfc自动下达工序计划服务 ");
        // The service returns a list of error messages; null or empty means success, while a
        // non-empty list aborts with a localized message that includes the whole list.
        List<String> returnList = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", function,
                new Object[] {manuftech});
        if (returnList != null && returnList.size() > 0) {
            throw new KDBizException(new ErrorCode("CreateManftechBill_doRelease", String
                    .format(ResManager.loadKDString("操作失败,对工序计划进行操作发生错误：%s", "CreateManftechBill_0", "bd-mpdm-opplugin"), returnList.toString())));
        }
        logger.info("调用sfc自动下达工序计划服务结束 ");
    }
}
