/*
 * Changes the close time, release time, opening book date or closing book date of selected
 * production order entries, and the operation key decides which of these it changes.
 * onPreparePropertys loads the header and entry fields that the two validators and the transaction
 * step read. onAddValidators registers those validators. In beginOperationTransaction the entry
 * ids and the new time arrive as operation variables, and the time is parsed once and written to
 * each matching entry. For the two time operations the book date is either set to the same value
 * or recomputed from organization book-date maps, and then all loaded orders are saved in one
 * update.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModBookDateVal;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModTimeVal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产订单：关闭时间、下达时间操作插件
 */
public class OrderModTimeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // Header fields and the entry collection; the entry fields below are also listed one by
        // one, so that the validators and beginOperationTransaction can read them from the loaded
        // data.
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("auditdate");

        // 分录entity
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.producttype");
        e.getFieldKeys().add("treeentryentity.closetime");
        e.getFieldKeys().add("treeentryentity.transmittime");
        e.getFieldKeys().add("treeentryentity.beginbookdate");
        e.getFieldKeys().add("treeentryentity.closebookdate");
        e.getFieldKeys().add("treeentryentity.inwardept");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.startworktime");
        e.getFieldKeys().add("treeentryentity.endworktime");
        e.getFieldKeys().add("treeentryentity.transmittime");
        e.getFieldKeys().add("treeentryentity.pid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // 增加关闭/下达时间操作校验 OrderModTimeVal
        e.addValidator(new OrderModTimeVal());
        // 增加账期校验 OrderModBookDateVal
        e.addValidator(new OrderModBookDateVal());
    }

    /**
     * 按选择的时间对待修改的生产订单分录进行赋值，并保存
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);

        // 操作
        String opKey = e.getOperationKey();

        // 获取要修改的生产订单分录id
        String toBeModEntrysIdsStr = getOption().getVariableValue("toBeModEntrysIds");

        // 数据
        if (StringUtils.isNotBlank(toBeModEntrysIdsStr)) {

            // Parsed as strings, so that matching later compares them with each entry primary key
            // turned into a string; for example ["101","102"] selects the entries whose ids print
            // as 101 and 102.
            List<String> toBeModEntrysIds = JSONArray.parseArray(toBeModEntrysIdsStr, String.class);

            // 待修改的时间值
            String dateValue = getOption().getVariableValue("modCloseTimeOp");
            // The same variable carries the new value for all four operation keys, not only for
            // close time. It must match this pattern, or the operation stops with a business
            // exception before any entry is changed.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sf.parse(dateValue);
            } catch (ParseException e2) {
                throw new KDBizException(ResManager.loadKDString(
                    "\u751f\u4ea7\u5de5\u5355\u4fee\u6539\u5173\u95ed\u65f6\u95f4/\u4e0b\u8fbe\u65f6\u95f4\u6570\u636e\u8f6c\u6362\u5f02\u5e38\uff0c\u64cd\u4f5c\u7ec8\u6b62\u3002", "OrderModTimeOp_0",
                    "bd-mpdm-opplugin", new Object[0]));
            }

            final DynamicObject[] dataEntities = e.getDataEntities();

            // 获取单据类型-下达即开工的值
            Map<Long, Boolean> transactiontypeMap = getTransactiontype(dataEntities);

            // 判断【单据业务日期是否等于账期】参数值，决定是否计算账期
            boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();

            Map<Long, Date> productOrgAndBookDateMap = null;
            Map<Long, Date> maxInvOrgAndBookDateMap = null;

            // The organization book-date maps are built only for the two time operations and only
            // when book dates are calculated. For the book-date operations, and when the parameter
            // is on, the maps stay null, and no path reads them.
            if (!bookDateEqualsBizDate && (StringUtils.equals("modclosetimeop", opKey)
                    || StringUtils.equals("modtransmittimeop", opKey))) {
                Set<Long> entryIds = new HashSet<>(10);

                for (String entryId : toBeModEntrysIds) {
                    // Long.parseLong throws NumberFormatException on a non-numeric id, which ends
                    // the operation.
                    entryIds.add(Long.parseLong(entryId));
                }
                DynamicObject[] manuBills = OrderCommonService.queryManuBills(entryIds, billEntityType.getName());
                // The orders are queried by the requested entry ids under this plugin's entity
                // name. makeupOrgDates returns a map whose two entries are read by name on the
                // next lines.
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, manuBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
            }

            // This map is built before the loop changes any entry, so it holds each entry's book
            // date from before this operation. That value is passed to the book-date calculation
            // as oldBookDate.
            Map<Long, Date> mainProIdAndBookDateMaps = new HashMap<>(16);

            // 根据操作编码，给需要的map赋值
            if ("modclosetimeop".equals(opKey)) {
                mainProIdAndBookDateMaps =
                    OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities, "closebookdate");
            } else if ("modtransmittimeop".equals(opKey)) {
                mainProIdAndBookDateMaps =
                    OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities, "beginbookdate");
            }

            for (DynamicObject manubill : dataEntities) {

                final DynamicObjectCollection orderEntries =
                    manubill.getDynamicObjectCollection("treeentryentity");
                DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
                // An order without a transaction type gets id 0, which getTransactiontype never
                // adds. For such orders a release time change never touches the start work time.
                Long transactiontypeId = transactiontype == null ? 0L : transactiontype.getLong("id");
                for (DynamicObject entry : orderEntries) {

                    Date oldBookDate = null;

                    // 当前循环行的id
                    String pkValue = entry.getPkValue().toString();

                    // 将"修改提交"的工单分录id与当前循环行的分录id进行比较
                    for (String toBeModEntrysId : toBeModEntrysIds) {

                        // Each entry is compared with every requested id, and entries that are not
                        // listed keep their values.
                        if (StringUtils.equals(pkValue, toBeModEntrysId)) {
                            DynamicObject entryTemp = null;
                            // 根据操作编号，决定赋值的时间或账期字段
                            switch (opKey) {
                                // 关闭时间
                                case "modclosetimeop":
                                    oldBookDate = mainProIdAndBookDateMaps.get(entry.getLong("id"));
                                    entry.set("closetime", date);

                                    // With the parameter on, the book date equals the new time.
                                    // The continue skips the calculation below and moves on to the
                                    // next requested id.
                                    if (bookDateEqualsBizDate) {
                                        entry.set("closebookdate", date);
                                        continue;
                                    }

                                    // 计算账期
                                    entryTemp = OrderCommonService.matchEntryInfo(entry, orderEntries);

                                    Date closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entryTemp,
                                        productOrgAndBookDateMap, maxInvOrgAndBookDateMap, date, "closebookdate", true,
                                        oldBookDate, false);

                                    // A null result leaves the old closing book date in place,
                                    // while the close time has already been updated.
                                    if (null != closeBookDate) {
                                        entry.set("closebookdate", closeBookDate);
                                    }

                                    break;
                                // 下达时间
                                case "modtransmittimeop":
                                    oldBookDate = mainProIdAndBookDateMaps.get(entry.getLong("id"));
                                    entry.set("transmittime", date);

                                    // Release also sets the start work time and the opening book
                                    // date only when the order's transaction type maps to true;
                                    // for example, type 5 mapped to true sets both. Otherwise only
                                    // the release time changes.
                                    if (transactiontypeMap.containsKey(transactiontypeId)
                                        && transactiontypeMap.get(transactiontypeId)) {
                                        entry.set("startworktime", date);

                                        if (bookDateEqualsBizDate) {
                                            entry.set("beginbookdate", date);
                                            continue;
                                        }

                                        // 计算账期
                                        entryTemp = OrderCommonService.matchEntryInfo(entry, orderEntries);

                                        Date beginBookDate =
                                            OrderBookDateService.queryBookDateWithCompare(manubill, entryTemp,
                                                productOrgAndBookDateMap, maxInvOrgAndBookDateMap, date,
                                                "beginbookdate", true, oldBookDate, false);

                                        if (null != beginBookDate) {
                                            entry.set("beginbookdate", beginBookDate);
                                        }
                                    }
                                    break;
                                // 开账账期
                                case "modbeginbookdateop":
                                    // The book-date operations write the parsed value directly,
                                    // with no calculation.
                                    entry.set("beginbookdate", date);
                                    break;
                                // 关账账期
                                case "modclosebookdateop":
                                    entry.set("closebookdate", date);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // 保存修改后的生产订单
            SaveServiceHelper.update(dataEntities);

            OperationResult result = this.getOperationResult();

            // The message is shown only when the operation result reports success.
            if (result.isSuccess()) {
                result.setShowMessage(true);
            }
        }
    }

    /**
     * 获取单据类型，判断是否获取并修改开工时间
     *
     * @param dataEntities 生产订单
     * @return transactiontypeMap
     */
    private Map<Long, Boolean> getTransactiontype(final DynamicObject[] dataEntities) {

        // Collects the distinct transaction type ids of the given orders and loads them through
        // the cached query helper. Each loaded id is mapped to its transmitbeginwork flag, and
        // orders without a type add nothing.
        Map<Long, Boolean> transactiontypeMap = new HashMap<>(16);
        Set<Object> transactionIds = new HashSet<>(16);

        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
            if (transactiontype != null) {
                transactionIds.add(transactiontype.getLong("id"));
            }
        }

        Map<Object, DynamicObject> transactionTypes = TransactionTypeQueryHelper.getDataCacheBySet(transactionIds);

        for (Map.Entry<Object, DynamicObject> entrys : transactionTypes.entrySet()) {
            DynamicObject trans = entrys.getValue();
            transactiontypeMap.put(trans.getLong("id"), trans.getBoolean("transmitbeginwork"));
        }

        return transactiontypeMap;
    }

}
