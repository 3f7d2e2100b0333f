/*
 * Sets a bill's bookdate: it keeps an existing bookdate, else falls back to biztime, else today.
 * It then raises the result to the organization's open date when the result is earlier. The open
 * date comes from OrderBookDateService for the single org on the bill, and a bill with no org is
 * left unadjusted. srcMainType only feeds the log message.
 */
package kd.bd.mpdm.business.helper;

import java.util.Collections;
import java.util.Date;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 库存单据账务日期：取下推带来的记账日期（无则取业务日期、当天），库存组织已关账时不早于关账日次日
 */
public class CloseDateHelper {
    private static final Log logger = LogFactory.getLog(CloseDateHelper.class);

    public static void initBookDate(String billEntity, DynamicObject bill, MainEntityType srcMainType) {
        Date bookDate = bill.getDate("bookdate");
        if (bookDate == null) {
            bookDate = bill.getDate("biztime");
        }
        if (bookDate == null) {
            bookDate = TimeServiceHelper.today();
        }
        DynamicObject org = bill.getDynamicObject("org");
        // The service is asked with a one-element id set and the result is looked up by that id; a
        // missing entry leaves openDate null, which skips the adjustment.
        Date openDate = org == null ? null
            : OrderBookDateService.getOrgOpenDates(Collections.singleton(org.getLong("id"))).get(org.getLong("id"));
        // before is strict, so a date equal to the open date is kept.
        if (openDate != null && bookDate.before(openDate)) {
            logger.info(String.format("CloseDateHelper.initBookDate：单据%s（源单%s）的组织%s已关账，记账日期%s改为开账日期%s",
                billEntity, srcMainType == null ? "" : srcMainType.getName(), org.getPkValue(), bookDate, openDate));
            bookDate = openDate;
        }
        bill.set("bookdate", bookDate);
    }
}
