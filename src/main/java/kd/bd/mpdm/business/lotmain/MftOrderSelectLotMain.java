/*
 * Links bill entries to lot master records (bd_lot) by lot number and material master.
 * isUseLotMainFile reads the bd application parameter that turns this on, and matchBillLotId
 * rewrites the lot field on every entry of the named entry collection.
 */
package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生产单据批号主档：启用批号主档时按分录批号与物料匹配批号主档（bd_lot）
 */
public class MftOrderSelectLotMain {

    /** 应用参数：启用批号主档 */
    public static final String PARAM_LOTMAINFILE = "lotmainfile";

    public static boolean isUseLotMainFile() {
        Object value = SystemParamServiceHelper.getAppParameter("bd", null, 0L, PARAM_LOTMAINFILE);
        // Accepts "true" in any letter case or "1"; any other value, or a missing parameter, means
        // off.
        return value != null && (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 分录批号匹配批号主档，写入分录的 lot；批号为空或无对应主档时清空
     */
    public static void matchBillLotId(DynamicObject[] bills, String opKey, String entryName) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                String lotNumber = entry.getString("batchno");
                DynamicObject master = entry.getDynamicObject("materielmasterid");
                // The master comes from materielmasterid, else from the material's masterid.
                if (master == null && entry.getDynamicObject("material") != null) {
                    master = entry.getDynamicObject("material").getDynamicObject("masterid");
                }
                DynamicObject lot = null;
                // A blank number or a missing master skips the query, so lot is cleared.
                if (lotNumber != null && !lotNumber.trim().isEmpty() && master != null) {
                    QFilter filter = new QFilter("number", "=", lotNumber.trim());
                    filter.and(new QFilter("material", "=", master.getPkValue()));
                    // One query per entry; the number is trimmed before matching, and when several
                    // lots match the first returned is used.
                    DynamicObject[] lots = BusinessDataServiceHelper.load("bd_lot", "id,number,material",
                        new QFilter[] {filter});
                    lot = lots.length == 0 ? null : lots[0];
                }
                // Written on every entry, so an earlier lot is overwritten with null when nothing
                // matches.
                entry.set("lot", lot);
            }
        }
    }
}
