/* Stand-in of sfc's (shop floor control) MftOrderTechnicsService: creates, deletes, releases and unreleases the stored
 * process plans (sfc_manftech, om_mfttechnics, sfc_mromanuftech) of production orders from the order rows and their routes.
 * A new plan is saved in status A; plans that exist are left alone (their submit and audit are the plan's own operations,
 * which the order's audit runs when its transaction type asks). Values that nothing in the data names:
 * - bill type: the stored bos_billtype whose billformid is the plan's entity; where none is stored, the plan form's
 *   standard bill type (number "<plan entity>_BT_S") is stored once as that record;
 * - plan type: "A". */
package kd.bos.stand.sfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftOrderTechnicsService {
    private static final List<String> STARTED = Arrays.asList("E", "F", "G");

    /**
     * "delete": deletes the plans of the orders (through the plan's delete operation); otherwise creates a plan (in
     * status A) for each main-product row with a route that has none.
     * Gives null, or the error of a delete that failed.
     */
    public ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String option) {
        for (DynamicObject order : orders) {
            String planEntity = new OrderManuftechTypeInfo(order.getDataEntityType().getName()).getTarname();
            QFilter byOrder = new QFilter("manufactureorderid", "=", order.getPkValue().toString());
            if ("delete".equals(option)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject plan : QueryServiceHelper.query(planEntity, "id", new QFilter[] {byOrder})) {
                    ids.add(plan.get("id"));
                }
                if (ids.isEmpty()) {
                    continue;
                }
                OperationResult result = OperationServiceHelper.executeOperate("delete", planEntity, ids.toArray(),
                    OperateOption.create());
                if (!result.isSuccess()) {
                    StringBuilder msg = new StringBuilder();
                    for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                        msg.append(info.getMessage());
                    }
                    return new ErrorCode("MftOrderTechnicsService_delete", msg.toString());
                }
                continue;
            }
            createPlans(order, planEntity);
        }
        return null;
    }

    /** Plans of inner (split-off) orders are made the same way. */
    public ErrorCode createInnerTechnicsBill(DynamicObject[] orders, String option) {
        return createMftOrderTechnicsBill(orders, option);
    }

    /** Releases the plan's valid operations in status A, B or C (to D); an unaudited plan is refused. */
    public List<String> autoDoRelease(DynamicObject manuftech) {
        List<String> errors = new ArrayList<>();
        if (!"C".equals(manuftech.getString("billstatus"))) {
            errors.add(String.format("工序计划[%1$s]未审核，不能下达。", manuftech.getString("billno")));
            return errors;
        }
        for (DynamicObject opr : manuftech.getDynamicObjectCollection("oprentryentity")) {
            if (!opr.getBoolean("oprinvalid") && "ABC".contains(opr.getString("oprstatus"))) {
                opr.set("oprstatus", "D");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {manuftech});
        return errors;
    }

    /** Takes the plan's released operations back to C; refused when an operation has started. */
    public List<String> autoDoUnRelease(DynamicObject manuftech) {
        List<String> errors = autoDoUnReleaseVal(manuftech);
        if (!errors.isEmpty()) {
            return errors;
        }
        for (DynamicObject opr : manuftech.getDynamicObjectCollection("oprentryentity")) {
            if ("D".equals(opr.getString("oprstatus"))) {
                opr.set("oprstatus", "C");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {manuftech});
        return errors;
    }

    /** Why the plan cannot be unreleased: started operations (they have downstream documents), or all operations void. */
    public List<String> autoDoUnReleaseVal(DynamicObject manuftech) {
        List<String> errors = new ArrayList<>();
        boolean allInvalid = true;
        for (DynamicObject opr : manuftech.getDynamicObjectCollection("oprentryentity")) {
            allInvalid &= opr.getBoolean("oprinvalid");
            if (STARTED.contains(opr.getString("oprstatus"))) {
                errors.add(String.format("工序计划[%1$s]工序[%2$s]已开工，存在下游单据。", manuftech.getString("billno"),
                    opr.getString("oprno")));
            }
        }
        if (allInvalid && !manuftech.getDynamicObjectCollection("oprentryentity").isEmpty()) {
            errors.add(String.format("工序计划[%1$s]已作废", manuftech.getString("billno")));
        }
        return errors;
    }

    public List<String> autoDoUnReleaseOp(DynamicObject manuftech) {
        return autoDoUnRelease(manuftech);
    }

    private void createPlans(DynamicObject order, String planEntity) {
        List<DynamicObject> plans = new ArrayList<>();
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject route = entry.getDynamicObject("processroute");
            if (!"C".equals(entry.getString("producttype")) || route == null
                || QueryServiceHelper.exists(planEntity, new QFilter[] {new QFilter("mftentryseq", "=", entry.getPkValue())})) {
                continue;
            }
            plans.add(newPlan(order, entry, BusinessDataServiceHelper.loadSingle(route.getPkValue(), "pdm_route"),
                planEntity));
        }
        if (!plans.isEmpty()) {
            DynamicObject billType = billType(planEntity);
            for (DynamicObject plan : plans) {
                plan.set("billtype", billType);
            }
            SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        }
    }

    /** The plan form's bill type: the stored one, or its standard bill type, stored the first time. */
    private DynamicObject billType(String planEntity) {
        DynamicObject stored = QueryServiceHelper.queryOne("bos_billtype", "id",
            new QFilter[] {new QFilter("billformid", "=", planEntity)});
        if (stored != null) {
            return BusinessDataServiceHelper.loadSingle(stored.get("id"), "bos_billtype");
        }
        DynamicObject billType = BusinessDataServiceHelper.newDynamicObject("bos_billtype");
        billType.set("number", planEntity + "_BT_S");
        billType.set("billformid", planEntity);
        SaveServiceHelper.save(new DynamicObject[] {billType});
        return billType;
    }

    private DynamicObject newPlan(DynamicObject order, DynamicObject entry, DynamicObject route, String planEntity) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(planEntity);
        // the plan takes its id as it is made, before its bill type may be stored
        plan.set("id", ID.genLongId());
        plan.set("billno", order.getString("billno") + "-" + entry.getInt("seq"));
        plan.set("billstatus", "A");
        plan.set("plantype", "A");
        plan.set("org", order.getDynamicObject("org"));
        plan.set("transactiontype", order.getDynamicObject("transactiontype"));
        plan.set("material", entry.getDynamicObject("material"));
        plan.set("qty", entry.getBigDecimal("qty"));
        plan.set("processroute", route);
        plan.set("manufactureorderid", order.getPkValue().toString());
        plan.set("planstarttime", entry.getDate("planbegintime"));
        plan.set("planfinishtime", entry.getDate("planendtime"));
        DynamicObject entrySeq = BusinessDataServiceHelper.newDynamicObject(order.getDataEntityType().getName() + "_entry");
        entrySeq.set("id", entry.getPkValue());
        entrySeq.set("entryseq", entry.getInt("seq"));
        plan.set("mftentryseq", entrySeq);

        Map<Object, DynamicObject> entryInfo = new HashMap<>(1);
        ManuftechCreateBillUtil.getOrderEntityMap(order.getDataEntityType().getName(),
            new java.util.HashSet<>(Arrays.asList(entry.getPkValue())), entryInfo);
        DynamicObject orderEntry = entryInfo.get(entry.getPkValue());
        for (DynamicObject seq : route.getDynamicObjectCollection("entryentity")) {
            DynamicObject pro = plan.getDynamicObjectCollection("proentryentity").addNew();
            ManuftechCreateBillUtil.setProEntryEntityValue(seq, orderEntry, pro);
        }
        for (DynamicObject routeOpr : route.getDynamicObjectCollection("processentry")) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprproductionqty", entry.getBigDecimal("qty"));
            ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntry, opr);
            ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntry, opr);
        }
        ManuftechCreateBillUtil.setPorValue(plan, "processseq");
        return plan;
    }
}
