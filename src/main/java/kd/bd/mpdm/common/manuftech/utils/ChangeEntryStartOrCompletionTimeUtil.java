/*
 * Stamps or clears the actual begin and finish times on the selected operation rows of the given
 * bills, according to the state operation key. Only the in-memory objects change, so the caller
 * has to save them.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序状态流转时记录工序的实际开工、完工时间
 */
public class ChangeEntryStartOrCompletionTimeUtil {

    /**
     * 执行至开工记实际开工时间，执行至完工记实际完工时间；反执行回到开工之前清空两者，反执行至开工清空实际完工时间
     *
     * @param oprEntryIds 选中的工序分录id
     */
    public static void changeEntryStartOrCompletionTime(Date now, String operateKey, Set<Long> oprEntryIds,
        DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject opr : bill.getDynamicObjectCollection("oprentryentity")) {
                // Rows outside the selection are untouched, so one bill can hold rows at different
                // stages.
                if (!oprEntryIds.contains(opr.getLong("id"))) {
                    continue;
                }
                switch (operateKey) {
                    case "donothing_start":
                        opr.set("opractbegintime", now);
                        break;
                    case "donothing_finish":
                        opr.set("opractfinishtime", now);
                        break;
                    // Reverting to started keeps the begin time and clears only the finish time.
                    case "donothing_unstart":
                        opr.set("opractfinishtime", null);
                        break;
                    case "donothing_unrelease":
                    case "donothing_unconfirm":
                    case "donothing_unplan":
                        opr.set("opractbegintime", null);
                        opr.set("opractfinishtime", null);
                        break;
                    // Unknown keys leave rows unchanged; operateKey must not be null, since
                    // switching on a null String throws NullPointerException.
                    default:
                        break;
                }
            }
        }
    }
}
