/*
 * Gets the book dates of production order entries. getOrgOpenDates reads im_closeaccount per org,
 * and makeupOrgDates collects the production and receipt orgs of the chosen entries and fetches
 * both open-date maps. queryBookDateWithCompare then combines those maps with the business date
 * for each entry. modBookDate runs the begin and unbegin work flow: it loads the order bills, sets
 * or clears the field, saves them, and only then passes the new dates to X bills and split orders
 * through updateBookDate.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生产工单账期（账务日期）：业务日期落在组织已关账期间时，账期取组织当前开账日（关账日次日）；
 * 生产组织与入库组织的开账日取晚者。参数“单据业务日期等于账期”启用时账期即业务日期。
 */
public class OrderBookDateService {

    /** 应用参数：单据业务日期是否等于账期 */
    public static final String PARAM_BOOKDATE_EQUALS_BIZDATE = "bookdateequalsbizdate";
    /** 组织关账记录：org 组织，closedate 关账日期 */
    public static final String CLOSE_ENTITY = "im_closeaccount";

    public static boolean bookDateEqualsBizDate() {
        Object value = SystemParamServiceHelper.getAppParameter("pom", null, 0L, PARAM_BOOKDATE_EQUALS_BIZDATE);
        // A missing value counts as enabled, as do "true" in any letter case and "1". Any other
        // value turns on the org-based calculation.
        return value == null || Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
    }

    /**
     * 选中分录所在工单的生产组织、选中分录入库组织的开账日
     *
     * @return "productOrgAndBookDateMap" / "maxInvOrgAndBookDateMap" -> 组织id -> 开账日
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] manuBills) {
        Set<Long> productOrgIds = new HashSet<>(16);
        Set<Long> invOrgIds = new HashSet<>(16);
        for (DynamicObject bill : manuBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // A null entryIds selects every entry. A bill with no selected entry adds no
                // production org, and the sets keep one copy of each org.
                if (entryIds != null && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                productOrgIds.add(MpdmDyObjUtils.getDyObjId(bill.get("org")));
                Long invOrgId = MpdmDyObjUtils.getDyObjId(entry.get("inwardept"));
                // An entry without a receipt org adds nothing here, so its receipt side later
                // reads as null and only the production org counts.
                if (MpdmDyObjUtils.isNotEmptyId(invOrgId)) {
                    invOrgIds.add(invOrgId);
                }
            }
        }
        Map<String, Map<Long, Date>> result = new HashMap<>(2);
        result.put("productOrgAndBookDateMap", getOrgOpenDates(productOrgIds));
        result.put("maxInvOrgAndBookDateMap", getOrgOpenDates(invOrgIds));
        return result;
    }

    /**
     * 计算分录账期：业务日期与生产组织、入库组织开账日取晚者；关闭时不早于开工账期。
     * 修改时间（isModify）时原账期已在关账期间内则保持原账期。
     */
    public static Date queryBookDateWithCompare(DynamicObject manubill, DynamicObject entry,
        Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap, Date bizDate,
        String bookDateField, boolean isModify, Date oldBookDate, boolean isClose) {
        // later() skips nulls. If only one org has a close record, its open date is used alone. If
        // neither has one, openDate stays null.
        Date openDate = later(get(productOrgAndBookDateMap, MpdmDyObjUtils.getDyObjId(manubill.get("org"))),
            get(maxInvOrgAndBookDateMap, MpdmDyObjUtils.getDyObjId(entry.get("inwardept"))));
        // When modifying, an old book date earlier than the open date already lies in a closed
        // period, so it is kept. For example, old day 5 against open day 11 returns day 5.
        if (isModify && oldBookDate != null && openDate != null && oldBookDate.before(openDate)) {
            return oldBookDate;
        }
        // A null bizDate yields the open date, and both null yield null.
        Date bookDate = later(bizDate, openDate);
        if (isClose) {
            // On close, the result is also held no earlier than the entry's begin-work book date.
            bookDate = later(bookDate, entry.getDate("beginbookdate"));
        }
        return bookDate;
    }

    /**
     * @return 分录id -> 分录上该账期字段的原值
     */
    public static Map<Long, Date> orderEntryIdAndOldBookDateMap(DynamicObject[] manuBills, String bookDateField) {
        Map<Long, Date> map = new HashMap<>(16);
        for (DynamicObject bill : manuBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // No selection is applied here: an empty field maps to null, and a repeated entry
                // id keeps the last value.
                map.put(entry.getLong("id"), entry.getDate(bookDateField));
            }
        }
        return map;
    }

    /**
     * 按工单分录的开工账期，更新来源于这些分录的X单（调整单）分录与拆分出的工单分录的开工账期
     */
    public static void updateXBillAndSBills(Map<Long, Date> orderEntryIdAndBookDateMap,
        Map<Long, DynamicObject> orderMap, String orderEntity) {
        // For example, pom_mftorder gives pom_xmftorder. A name without _mftorder is used
        // unchanged.
        String xEntity = orderEntity.replace("_mftorder", "_xmftorder");
        updateBookDate(xEntity, "srcbillentryid", orderEntryIdAndBookDateMap);
        updateBookDate(orderEntity, "srcorderentryid", orderEntryIdAndBookDateMap);
    }

    /**
     * 服务方法（bd/mpdm OrderBookDateService）：工序计划开工/反开工后修改工单分录账期
     *
     * @param orderEntryIds 工单分录id
     * @param bookDateField 账期字段
     * @param orderEntity 工单实体
     * @param opKey beginwork 按开工时间计算账期；其他（unbeginwork）清空账期
     */
    public void modBookDate(Set<?> orderEntryIds, String bookDateField, String orderEntity, String opKey) {
        Set<Long> entryIds = new HashSet<>(orderEntryIds.size());
        for (Object id : orderEntryIds) {
            // Ids of any type are parsed from their string form, so a non-numeric id throws
            // NumberFormatException.
            entryIds.add(Long.valueOf(id.toString()));
        }
        DynamicObject[] bills = OrderCommonService.queryManuBills(entryIds, orderEntity);
        boolean beginWork = "beginwork".equals(opKey);
        boolean equalsBizDate = bookDateEqualsBizDate();
        // Open dates are fetched only for begin work with the parameter off. Otherwise orgDates
        // stays null, and the ternary below never reads it in that case.
        Map<String, Map<Long, Date>> orgDates = beginWork && !equalsBizDate ? makeupOrgDates(entryIds, bills) : null;
        Map<Long, Date> entryBookDates = new HashMap<>(16);
        Date now = new Date();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // Loaded bills can hold entries outside the request; those are skipped and keep
                // their value.
                if (!entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                Date bookDate = null;
                if (beginWork) {
                    Date bizDate = entry.getDate("startworktime") == null ? now : entry.getDate("startworktime");
                    bookDate = equalsBizDate ? bizDate
                        : queryBookDateWithCompare(bill, entry, orgDates.get("productOrgAndBookDateMap"),
                            orgDates.get("maxInvOrgAndBookDateMap"), bizDate, bookDateField, false, null, false);
                    // Only begin work records dates. After unbegin the map stays empty, so nothing
                    // is passed on.
                    entryBookDates.put(entry.getLong("id"), bookDate);
                }
                // For any opKey other than beginwork, bookDate is still null here, which clears
                // the field.
                entry.set(bookDateField, bookDate);
            }
        }
        SaveServiceHelper.update(bills);
        if (!entryBookDates.isEmpty()) {
            updateXBillAndSBills(entryBookDates, null, orderEntity);
        }
    }

    private static void updateBookDate(String entity, String srcEntryField, Map<Long, Date> bookDates) {
        // The first pass loads only the ids of bills that have at least one entry pointing at a
        // key.
        QFilter filter = new QFilter("treeentryentity." + srcEntryField, "in", bookDates.keySet());
        DynamicObject[] heads = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter});
        if (heads.length == 0) {
            return;
        }
        Object[] ids = new Object[heads.length];
        for (int i = 0; i < heads.length; i++) {
            ids[i] = heads[i].getPkValue();
        }
        // The second pass loads whole bills by primary key. Only entries whose source id is a key
        // are changed; the rest are saved as they were.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids,
            EntityMetadataCache.getDataEntityType(entity));
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                long srcEntryId = MpdmDyObjUtils.getDyObjId(entry.get(srcEntryField));
                if (bookDates.containsKey(srcEntryId)) {
                    // The target is always beginbookdate, whatever book date field the caller
                    // used.
                    entry.set("beginbookdate", bookDates.get(srcEntryId));
                }
            }
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * 组织开账日：最近关账日期的次日
     */
    public static Map<Long, Date> getOrgOpenDates(Set<Long> orgIds) {
        Map<Long, Date> map = new HashMap<>(16);
        // Empty input returns an empty mutable map and skips the query.
        if (orgIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(CLOSE_ENTITY, "org,closedate",
            new QFilter[] {new QFilter("org", "in", orgIds)})) {
            Date closeDate = row.getDate("closedate");
            if (closeDate == null) {
                continue;
            }
            // Truncating to midnight and adding a day turns a close at 15:30 on day D into an open
            // date of day D+1 at 00:00, in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(closeDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // An org with several close records keeps the latest open date, because merge combines
            // values with later().
            map.merge(row.getLong("org"), cal.getTime(), OrderBookDateService::later);
        }
        return map;
    }

    private static Date get(Map<Long, Date> map, Long key) {
        return map == null ? null : map.get(key);
    }

    private static Date later(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Equal dates return a.
        return a.before(b) ? b : a;
    }
}
