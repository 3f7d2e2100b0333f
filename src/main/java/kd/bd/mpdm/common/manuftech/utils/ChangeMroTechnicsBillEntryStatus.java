/*
 * Loads the repair process plans whose mftentryseq is among the given order entry ids. It sets
 * status, modify time and modifier on every operation row not marked invalid, then saves all
 * loaded plans in one call.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检修工单状态变化时同步检修工序计划的工序状态
 */
public class ChangeMroTechnicsBillEntryStatus {

    public static final String ENTITY = "sfc_mromanuftech";

    /**
     * 检修工单分录的工序计划：未作废工序的状态置为 status，记修改时间与修改人
     */
    public static void changeGroEntryEntityStatusByOrderEntryId(Set<Long> orderEntryIds, String status, Date date,
        long userId) {
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return;
        }
        // The status is not checked here; whatever string is passed is written as is.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY,
            "id,mftentryseq,oprentryentity.oprstatus,oprentryentity.oprinvalid,oprentryentity.oprmodifytime,oprentryentity.oprmodifier",
            new QFilter[] {new QFilter("mftentryseq", "in", orderEntryIds)});
        if (bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject opr : bill.getDynamicObjectCollection("oprentryentity")) {
                // Invalid rows keep their old status and modify fields.
                if (opr.getBoolean("oprinvalid")) {
                    continue;
                }
                opr.set("oprstatus", status);
                opr.set("oprmodifytime", date);
                opr.set("oprmodifier", userId);
            }
        }
        // Plans are saved even when every row was invalid and nothing changed.
        SaveServiceHelper.save(bills);
    }
}
