/*
 * Operation plugin for process routes: it requests the fields it needs, attaches a route
 * validator, and updates each route according to the operation key when the transaction begins.
 * Audit and disable stamp the current user and time into auditor/audittime or canceler/canceltime,
 * while unaudit and enable clear them. Save and submit first make sure the route has a version,
 * reusing or creating one numbered 0 for the route's creating organization. They then reorder the
 * process entries and renumber their seq. The user record is loaded once and shared by every
 * entity in the batch.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工艺路线 插件类
 */
public class ProcessRouteOp extends AbstractOperationServicePlugIn {

    /**
     * Declares the header and entry fields to load for the operation. Values read later, such as
     * createorg.number, version and processentry.seq, must be listed here to be available on the
     * data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("canceler");
        e.getFieldKeys().add("canceltime");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("ismainprocess");
        e.getFieldKeys().add("bomversion");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("routereplace");
        e.getFieldKeys().add("configcode");
        e.getFieldKeys().add("entryentity.processseq");
        e.getFieldKeys().add("entryentity.processseqname");
        e.getFieldKeys().add("entryentity.processseqtype");
        e.getFieldKeys().add("entryentity.reference");
        e.getFieldKeys().add("entryentity.output");
        e.getFieldKeys().add("entryentity.input");
        e.getFieldKeys().add("entryentity.relation");
        e.getFieldKeys().add("processentry");
        e.getFieldKeys().add("processentry.seq");
        e.getFieldKeys().add("processentry.parent");
        e.getFieldKeys().add("processentry.operationno");
        e.getFieldKeys().add("processentry.machiningtype");
        e.getFieldKeys().add("processentry.purchaseorg");
        e.getFieldKeys().add("processentry.productionorg");
        e.getFieldKeys().add("processentry.workcenter");
        e.getFieldKeys().add("processentry.productionworkshop");
        e.getFieldKeys().add("processentry.operation");
        e.getFieldKeys().add("processentry.operationdesc");
        e.getFieldKeys().add("processentry.oprctrlstrategy");
        e.getFieldKeys().add("processentry.upperratio");
        e.getFieldKeys().add("processentry.floorratio");
        e.getFieldKeys().add("processentry.basebatchqty");
        e.getFieldKeys().add("processentry.headqty");
        e.getFieldKeys().add("processentry.headunit");
        e.getFieldKeys().add("processentry.operationqty");
        e.getFieldKeys().add("processentry.operationunit");
        e.getFieldKeys().add("processentry.issplit");
        e.getFieldKeys().add("processentry.splitqty");
        e.getFieldKeys().add("processentry.minworktime");
        e.getFieldKeys().add("processentry.isprocessoverlap");
        e.getFieldKeys().add("processentry.minoverlaptime");
        e.getFieldKeys().add("processentry.overlapqty");
        e.getFieldKeys().add("processentry.settlementunit");
        e.getFieldKeys().add("processentry.settlementcoefficient");
        e.getFieldKeys().add("processentry.supplier");
        e.getFieldKeys().add("processentry.entrymaterial");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.resource");
        e.getFieldKeys().add("actentryentity");
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula");
        e.getFieldKeys().add("actentryentity.standardformula1");
        e.getFieldKeys().add("actentryentity.baseqty");
        e.getFieldKeys().add("actentryentity.activity");
        e.getFieldKeys().add("processentry.overlapunit");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        // The context user id is a string, and Long.parseLong throws NumberFormatException if it
        // is not numeric, which aborts the whole batch.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The user is loaded once before the loop, so every audited or disabled route in the batch
        // references the same user object.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject obj = dataArray[i];
            // The operation key is the same for every entity, so each one takes the same branch;
            // unknown keys leave the entity untouched.
            switch (e.getOperationKey()) {
                case "audit":
                    obj.set("auditor", userObj);
                    obj.set("audittime", new Date());
                    break;
                case "unaudit":
                    obj.set("auditor", null);
                    obj.set("audittime", null);
                    break;
                case "enable":
                    obj.set("canceler", null);
                    obj.set("canceltime", null);
                    break;
                case "disable":
                    obj.set("canceler", userObj);
                    obj.set("canceltime", new Date());
                    break;
                // Version assignment runs before sorting. The two steps do not interact, because
                // createRouteVersion only sets the header version and sort only touches
                // processentry.
                case "save":
                    createRouteVersion(obj);
                    // 保存时对工序分录排序，并按排序结果重新生成序号
                    sort(obj);
                    break;
                case "submit":
                    createRouteVersion(obj);
                    sort(obj);
                    break;
                default:
                    break;
            }
        }


    }



    /**
     * The ordering comes entirely from ProcessRouteComparatorImpl. Afterwards seq is rewritten to
     * the row position, so three rows get seq 1, 2 and 3 whatever values they had before; an empty
     * collection is left as it is.
     */
    private void sort(DynamicObject obj) {
        DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
        objCol.sort(new ProcessRouteComparatorImpl());

        for (int i = 0; i < objCol.size(); i++) {
            objCol.get(i).set("seq", i+1);
        }

    }

    /**
     * 创建虚拟版本
     * @param obj the obj
     */
    public void createRouteVersion(DynamicObject obj) {

        // The lookup is scoped per creating organization, so all routes of one organization that
        // lack a version share that organization's version numbered 0.
        String org = obj.getString("createorg.number");
        QFilter[] filter = new QFilter[2];
        filter[0] = new QFilter("number", "=", "0");
        filter[1] = new QFilter("createorg.number", "=", org);
        // Routes that already carry a version are never changed; the query and any creation happen
        // only for routes without one.
        if (obj.get("version") == null) {

            DynamicObject[] versionInfo = BusinessDataServiceHelper.load("mpdm_processversion", "id,number,name,remark,status,enable,creator,createtime,effectivedate,expirationdate,createorg.number", filter);
            // When no matching version exists, a new one is built and saved on its own through
            // SaveServiceHelper before being linked, so the route refers to a persisted record.
            if (versionInfo.length == 0) {
                DynamicObject versionObj = ORM.create().newDynamicObject("mpdm_processversion");
                versionObj.set("createorg", obj.getDynamicObject("createorg"));

                versionObj.set("number", "0");
                versionObj.set("name", "0");
                // The remark records the number of the route that caused the creation, formatted
                // from a localized template.
                String info = String.format(ResManager.loadKDString("工艺路线:%1$s", "ProcessRouteOp_1", "bd-mpdm-opplugin"), obj.getString("number"));

                versionObj.set("remark", info);
                versionObj.set("status", "C");
                versionObj.set("enable", "1");
                versionObj.set("creator", RequestContext.get().getUserId());
                versionObj.set("createtime", new Date());
                versionObj.set("effectivedate", new Date());

                // The expiration date is set far in the future, leaving the version's validity
                // window open-ended in practice.
                versionObj.set("expirationdate", new Date("9999/01/01"));
                SaveServiceHelper.save(new DynamicObject[]{versionObj});
                obj.set("version", versionObj);

            } else {
                // If several records match, the first one returned is used.
                obj.set("version", versionInfo[0]);
            }

        }
    }

    /**
     * Registers ProcessRouteValidator so its checks run for this operation's data entities.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProcessRouteValidator());
    }
}
