/*
 * Shared steps for merging manufacturing orders: push source rows through a conversion rule,
 * derive an entry's field list from metadata, collect operation errors, and query component lists
 * and merge bills. On close, it also copies the main product's status to its dependent rows and
 * zeroes component work-in-process quantities. updateStatusByMainProduct only changes entry
 * objects in memory, while clearStockWipqty saves its own changes.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单合并公共方法：下推、元数据取分录字段、组件清单查询、按主产品同步联副产品状态、关闭清零
 */
public class OrderMergeHelper {

    /** 业务状态：关闭 */
    private static final String BIZSTATUS_CLOSE = "C";
    /** 操作类型：关闭 */
    public static final int OPTYPE_CLOSE = 5;

    /**
     * 按转换规则下推
     *
     * @param appId 应用（可空）
     * @param selectedRows 选中的源单（行）
     * @param ruleId 转换规则
     * @param sourceEntity 源单
     * @param targetEntity 目标单
     * @param pushArgs 已设好是否自动保存、自定义参数的下推参数
     */
    public static ConvertOperationResult pushTo(String appId, List<ListSelectedRow> selectedRows, String ruleId,
        String sourceEntity, String targetEntity, PushArgs pushArgs) {
        // appId is set only when non-empty, so otherwise a value already on pushArgs is kept.
        if (StringUtils.isNotEmpty(appId)) {
            pushArgs.setAppId(appId);
        }
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        // Rights checking is marked as passed; source, target, rule and rows always overwrite what
        // the caller set.
        pushArgs.setHasRight(true);
        pushArgs.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 分录的全部字段，带分录前缀，逗号分隔（用于查询）
     */
    public static String getAllEntryFields(String entityNumber, String entryKey) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty property : getEntityType(entityNumber, entryKey).getProperties()) {
            // Nested entry properties are left out and only the entry's own fields are listed, so
            // entry "e" with fields a and b gives "e.a,e.b".
            if (property instanceof EntryProp) {
                continue;
            }
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append(entryKey).append('.').append(property.getName());
        }
        return fields.toString();
    }

    /**
     * 单据分录的实体类型
     */
    public static EntityType getEntityType(String entityNumber, String entryKey) {
        IDataEntityProperty entryProp = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey);
        // entryKey must name an entry property of the bill, otherwise the cast fails.
        return (EntityType) ((EntryProp) entryProp).getItemType();
    }

    /**
     * 操作结果中的错误信息
     */
    public static String getOperationResultErrorInfos(OperationResult operationResult) {
        StringBuilder errors = new StringBuilder();
        // Messages are joined with single spaces, then trimmed.
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            errors.append(info.getMessage()).append(' ');
        }
        // The operation's general message is used only when there are no error or validation
        // entries.
        if (errors.length() == 0 && operationResult.getMessage() != null) {
            errors.append(operationResult.getMessage());
        }
        return errors.toString().trim();
    }

    /**
     * 源工单分录的组件清单
     *
     * @param orderIds 工单分录id -> 工单id
     */
    public static DynamicObject[] queryStocks(Map<Long, String> orderIds) {
        // Only the map's keys, the order entry ids, are used to filter.
        QFilter filter = new QFilter("orderentryid", QCP.in, orderIds.keySet());
        return BusinessDataServiceHelper.load("pom_mftstock",
            "id,billno,org,billtype,billstatus,transactiontypeid,productid,configuredcode,tracknumber,mftdeptorgid,"
                + "billauxunit,bomid,processroute,orderid,orderentryid,stockentry",
            new QFilter[] {filter});
    }

    /**
     * @param billnos 来源单据编号
     * @return 其中是合并单（pom_ordermerge）的单据编号
     */
    public static Set<String> queryMergeOrder(Set<String> billnos) {
        Set<String> found = new HashSet<>(16);
        if (billnos == null || billnos.isEmpty()) {
            return found;
        }
        // Returns only the numbers that exist as pom_ordermerge bills; null or empty input returns
        // an empty set without querying.
        for (DynamicObject row : QueryServiceHelper.query("pom_ordermerge", "billno",
            new QFilter[] {new QFilter("billno", "in", billnos)})) {
            found.add(row.getString("billno"));
        }
        return found;
    }

    /**
     * 主产品分录状态变化时，同步其联副产品分录（pid 为主产品分录）的业务状态
     *
     * @param entryCol 工单分录
     * @param mainEntryId 主产品分录id
     * @param opType 操作类型（5 关闭）
     * @param isUpdateTime 是否同时更新时间与账期
     * @param bookDateEqualsBizDate 账期是否等于业务日期
     * @param bookDate 账期
     */
    public static void updateStatusByMainProduct(DynamicObjectCollection entryCol, String mainEntryId, int opType,
        boolean isUpdateTime, boolean bookDateEqualsBizDate, Date bookDate) {
        // Only the close operation (5) is handled; other types return without changes.
        if (opType != OPTYPE_CLOSE) {
            return;
        }
        DynamicObject mainEntry = null;
        for (DynamicObject entry : entryCol) {
            // Entries are matched by primary key text; if several matched, the last would be used.
            if (StringUtils.equals(mainEntryId, entry.getPkValue().toString())) {
                mainEntry = entry;
            }
        }
        // Nothing is copied unless the main entry's producttype is "C".
        if (mainEntry == null || !StringUtils.equals("C", mainEntry.getString("producttype"))) {
            return;
        }
        for (DynamicObject entry : entryCol) {
            // Rows whose pid text equals the main entry id are the dependent rows; the main entry
            // itself is not changed here.
            if (!StringUtils.equals(mainEntryId, entry.getString("pid"))) {
                continue;
            }
            entry.set("bizstatus", BIZSTATUS_CLOSE);
            if (isUpdateTime) {
                // The close time is copied from the main entry, so the caller must set it first;
                // the close book date is that time when bookDateEqualsBizDate, else the given
                // bookDate.
                Date closeTime = mainEntry.getDate("closetime");
                entry.set("closetime", closeTime);
                entry.set("closebookdate", bookDateEqualsBizDate ? closeTime : bookDate);
            }
        }
    }

    /**
     * 关闭清零：工单分录的组件清单在制数量清零
     */
    public static void clearStockWipqty(long orderEntryId, String orderEntity) {
        // The stock entity name is derived from the order entity, so pom_mftorder gives
        // pom_mftstock.
        String stockEntity = orderEntity.replace("_mftorder", "_mftstock");
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity, "id,stockentry,stockentry.wipqty",
            new QFilter[] {new QFilter("orderentryid", QCP.equals, orderEntryId)});
        // No save is issued when the entry has no component list.
        if (stocks.length == 0) {
            return;
        }
        for (DynamicObject stock : stocks) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockEntry.set("wipqty", BigDecimal.ZERO);
            }
        }
        // All loaded component lists are saved in one update call.
        SaveServiceHelper.update(stocks);
    }
}
