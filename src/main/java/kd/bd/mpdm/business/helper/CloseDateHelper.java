package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 库存单据账务日期：取下推带来的记账日期（无则取业务日期、当天），库存组织已关账时不早于关账日次日
 */
public class CloseDateHelper {
    private static final Log logger = LogFactory.getLog(CloseDateHelper.class);

    /** 库存关账记录：org 库存组织，closedate 关账日期 */
    public static final String CLOSE_ENTITY = "im_closeaccount";

    public static void initBookDate(String billEntity, DynamicObject bill, MainEntityType srcMainType) {
        Date bookDate = bill.getDate("bookdate");
        if (bookDate == null) {
            bookDate = bill.getDate("biztime");
        }
        if (bookDate == null) {
            bookDate = TimeServiceHelper.today();
        }
        DynamicObject org = bill.getDynamicObject("org");
        Date openDate = org == null ? null : getOpenDate(org.getLong("id"));
        if (openDate != null && bookDate.before(openDate)) {
            logger.info(String.format("CloseDateHelper.initBookDate: %s from %s, org %s closed, book date %s -> %s",
                billEntity, srcMainType == null ? "" : srcMainType.getName(), org.getPkValue(), bookDate, openDate));
            bookDate = openDate;
        }
        bill.set("bookdate", bookDate);
    }

    /**
     * @return 组织最近关账日期的次日，未关过账为空
     */
    private static Date getOpenDate(long orgId) {
        Date closeDate = null;
        for (DynamicObject row : QueryServiceHelper.query(CLOSE_ENTITY, "org,closedate",
            new QFilter[] {new QFilter("org", "=", orgId)})) {
            Date date = row.getDate("closedate");
            if (date != null && (closeDate == null || date.after(closeDate))) {
                closeDate = date;
            }
        }
        if (closeDate == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(closeDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
}
