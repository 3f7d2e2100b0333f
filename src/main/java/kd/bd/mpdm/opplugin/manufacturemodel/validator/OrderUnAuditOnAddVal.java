/*
 * Checks manufacturing orders before they are unaudited. For each order, every tree entry must
 * first have a plan status of plan-confirmed or plan. Only if all rows pass does it check
 * downstream documents. Those checks cover the order's component lists (through the BOTP tracker
 * and a direct SQL check on an scm entry table), any downstream bill other than the excluded
 * component-list and process-plan types, and component lists or process plans whose status is not
 * "A" when the transaction type leaves their audit flag off.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *  反审核时校验
 *  1. 分录计划状态须为计划确认或计划，否则提示对应行号。
 *  2. 组件清单及工单不能存在下游单据。
 * </p>
 */
public class OrderUnAuditOnAddVal extends AbstractValidator {
    @Override
    public void validate() {
        // The list is reused for every order and cleared at the start of each one.
        List<Integer> rows = new ArrayList<>();
        // 循环遍历所有传入数据。
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 从扩展实体数据中获取数据包实体。
            DynamicObject manufactureBill = this.dataEntities[i].getDataEntity();
            Object orderid = manufactureBill.getPkValue();
            // 分录集合
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            // Clearing here keeps row numbers from the previous order out of this order's message.
            rows.clear();
            // 循环分录,校验分录计划状态。
            for (int j = 0; j < dyCol.size(); j++) {
                DynamicObject entry = dyCol.get(j);
                String planstatus = (String) entry.get("planstatus");
                if (!(ManuBillPlanStatusEnum.PLANSURE.getValue().equals(planstatus)
                        || ManuBillPlanStatusEnum.PLAN.getValue().equals(planstatus))) {
                    // Row numbers are 1-based. For example, failing entries at indexes 0 and 2
                    // give [1, 3], which List.toString puts into the message.
                    rows.add(j +1);
                }
            }
            // The downstream checks run only when every row passes, so an order gets either the
            // status error or the downstream errors, never both.
            if (!rows.isEmpty()) {
                this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("第%1$s行分录不是计划确认或计划状态。", "OrderUnAuditOnAddVal_11", "bd-mpdm-opplugin"),
                                rows.toString()));
            } else {

                // 判断组件清单是否已生成下游单据
                if(checkStockIsPush(orderid)){
                    this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("对应的组件清单已生成下游单据，不允许反审核。", "OrderUnAuditOnAddVal_1", "bd-mpdm-opplugin"));;
                }
                // 检查下游单据是否存在
                String checkPushBillResult = checkPushBills(manufactureBill);
                // This message can be added on top of the component-list error above, because the
                // two checks are independent.
                if (StringUtils.isNotBlank(checkPushBillResult)) {
                    this.addErrorMessage(dataEntities[i], checkPushBillResult);
                }
            }
        }
    }

    /**
     * Returns true when any component list of the order has a BOTP target bill or is referenced by
     * a row in the scm entry table.
     */
    private boolean checkStockIsPush(Object orderid) {
        String stockName = getStockName();
        // A blank name means the order type is neither pom_mftorder nor om_mftorder, so there is
        // no component list to check.
        if(StringUtils.isBlank(stockName)){
            return false;
        }
        QFilter qFilter = new QFilter("orderid", "=", orderid.toString());
        DynamicObjectCollection query = QueryServiceHelper.query(stockName, "id", new QFilter[]{qFilter});
        Set<Long> stockids = new HashSet<>(query.size());
        if (query != null) {
            for (DynamicObject queryOne : query) {
                long stockid = queryOne.getLong("id");
                stockids.add(stockid);
            }
            if(stockids.isEmpty()){
                return false;
            }
            Map<String, HashSet<Long>> targetBills =
                    BFTrackerServiceHelper.findTargetBills(stockName, stockids.toArray(new Long[]{}));
            // Any tracked target bill settles the answer at once, and the SQL query is skipped.
            if(!targetBills.isEmpty()){// 判断组件清单存在下游单据
                return true;
            }
            SqlBuilder sql = new SqlBuilder();
            Set<String> collect = stockids.stream().map(k -> k.toString()).collect(Collectors.toSet());
            // getStockName returns only these two names or a blank, and blanks have already
            // returned, so one of these branches always builds the SQL.
            if(StringUtils.equals("pom_mftstock",stockName)){
                sql.appendIn("select fstockid from t_pom_xmanustockentry_b where fstockid",collect.toArray());
            }else if(StringUtils.equals("om_mftstock",stockName)){
                sql.appendIn("select fstockid from t_om_xmftstockentry_a where fstockid",collect.toArray());
            }
            // try-with-resources closes the DataSet. A single result row means at least one entry
            // row references one of the order's component lists.
            try(DataSet dataSet = DB.queryDataSet(this.getClass().getName() + "checkStockIsPush", DBRoute.of("scm"),sql)){
                if(dataSet.hasNext()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The type is read from the first data entity only, so every order in the batch is mapped the
     * same way. For example, pom_mftorder gives pom_mftstock.
     */
    private String getStockName() {
        String name = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
        if(StringUtils.equals("pom_mftorder",name)){
            return "pom_mftstock";
        }
        if(StringUtils.equals("om_mftorder",name)){
            return "om_mftstock";
        }
        return "";
    }

    /**
     * 下游单据判断
     * 判断条件：工单是否存在组件清单、工序计划等以外的下游单据
     * 判断条件: 对应的组件清单或工序计划是否存在非暂存状态
     */
    private String checkPushBills(DynamicObject manufactureBill) {
        String result = "";
        // When a general downstream bill exists, its message wins and the component-list and
        // process-plan status check is skipped.
        if (checkIsNormalBillPush(manufactureBill)) {// 检查工单是否存在组件清单、工序计划等以外的下游单据
            result = ResManager.loadKDString("存在下游单据，不能反审核。", "OrderUnAuditOnAddVal_2", "bd-mpdm-opplugin");
        }else{
            // 判断对应的组件清单及工序计划状态
            result = checkIsParticularBillPush(manufactureBill);
        }
        return result;
    }

    /**
     * 检查工单是否存在组件清单、工序计划等以外的下游单据
     */
    private boolean checkIsNormalBillPush(DynamicObject manufactureBill) {
        boolean result = false;
        if (null != manufactureBill) {
            // The tracker result is keyed by target entity name, with the ids of the downstream
            // bills as values.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills(getEntityKey(),
                    new Long[] {manufactureBill.getLong("id")});
            if (null != map) {
                // Removing through keySet removes entries from the map itself. For example,
                // {pom_mftstock, X} becomes {X}, which makes the result true.
                map.keySet().removeIf(key -> StringUtils.equals("pom_mftstock",key)||StringUtils.equals("sfc_manftech",key)||
                                        StringUtils.equals("om_mftstock",key)||StringUtils.equals("om_mfttechnics",key)||
                        StringUtils.equals("pom_mrostock",key)||StringUtils.equals("sfc_mromanuftech",key)||
                        StringUtils.equals("pom_mrotool",key)||StringUtils.equals("pom_mroeleccontrol",key));

                if (map.size() > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 判断对应的组件清单及工序计划状态
     * 判断条件：
     * 事务类型未勾选审核组件清单时，判断对应的组件清单是否存在非暂存状态。
     * 事务类型未勾选审核工序计划时，判断对应的工序计划是否存在非暂存状态。
     */
    private String checkIsParticularBillPush(DynamicObject manufactureBill) {
        String result = "";
        if (null != manufactureBill) {
            DynamicObject transactiontype = manufactureBill.getDynamicObject("transactiontype");
            // Both flags default to true, so an order with no transaction type skips both status
            // queries.
            boolean isauditstock = true;
            boolean isaudittechnis = true;
            if (null != transactiontype) {
                isauditstock = transactiontype.getBoolean("isauditstock");
                isaudittechnis = transactiontype.getBoolean("isaudittechnis");
            }
            // 未勾选审核组件清单
            if (!isauditstock) {
                List<QFilter> qFilterList = new ArrayList<>();
                // Any component list whose billstatus is not "A" fails the order.
                QFilter qFilter = new QFilter("billstatus", "!=", "A");
                qFilterList.add(qFilter);

                // Component lists link to the order through orderid, while process plans use
                // manufactureorderid.
                QFilter orderFilter = new QFilter("orderid", "=", manufactureBill.getPkValue().toString());
                qFilterList.add(orderFilter);

                String billId = "pom_mftstock";
                String billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
                String stockBillName = ResManager.loadKDString("生产组件清单", "OrderUnAuditOnAddVal_4", "bd-mpdm-opplugin");
                // Only om_mftorder switches to the outsourcing bill type and names. Any other key
                // keeps the production ones.
                if (StringUtils.equals("om_mftorder", getEntityKey())) {
                    billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
                    stockBillName = ResManager.loadKDString("委外组件清单", "OrderUnAuditOnAddVal_6", "bd-mpdm-opplugin");
                    billId = "om_mftstock";
                }
                boolean isExist = QueryServiceHelper.exists(billId,
                        qFilterList.toArray(new QFilter[qFilterList.size()]));
                if (isExist) {
                    // Returning here skips the process-plan check, so at most one status message
                    // is produced.
                    return String.format(
                            ResManager.loadKDString("对应的%1$s存在非暂存状态，%2$s反审核失败。", "OrderUnAuditOnAddVal_7", "bd-mpdm-opplugin"),
                            stockBillName, billName);
                }
            }
            // 未勾选审核工序计划
            if (!isaudittechnis) {
                List<QFilter> qFilterList = new ArrayList<>();
                QFilter qFilter = new QFilter("billstatus", "!=", "A");
                qFilterList.add(qFilter);

                QFilter orderFilter = new QFilter("manufactureorderid", "=", manufactureBill.getPkValue().toString());
                qFilterList.add(orderFilter);

                String billId = "sfc_manftech";
                String billName = ResManager.loadKDString("生产工单", "OrderUnAuditOnAddVal_3", "bd-mpdm-opplugin");
                if (StringUtils.equals("om_mftorder", getEntityKey())) {
                    billName = ResManager.loadKDString("委外工单", "OrderUnAuditOnAddVal_5", "bd-mpdm-opplugin");
                    billId = "om_mfttechnics";
                }
                boolean isExist = QueryServiceHelper.exists(billId,
                        qFilterList.toArray(new QFilter[qFilterList.size()]));
                if (isExist) {
                    return String.format(ResManager.loadKDString("对应的工序计划存在非暂存状态，%1$s反审核失败。", "OrderUnAuditOnAddVal_12", "bd-mpdm-opplugin"),
                            billName);
                }
            }

        }
        // An empty string means no blocking downstream document was found.
        return result;
    }
}
