/*
 * Validates component-list records before an update and adds an error to each record that may not
 * be updated. validate first collects the referenced order entry ids, then reads their split,
 * no-expand-BOM and source-bill flags from the order entity into sets. A second pass checks each
 * record against those sets, against the order status via validMftOrder, against push tracking and
 * against order-merge rows. A final SQL lookup on the change entry tables flags records that
 * already have change rows. The messages for one record are gathered in a StringBuilder and
 * reported together with a failure suffix.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/*
 * 组件清单更新校验器
 */
public class StockUpdateOnAddVal extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(StockUpdateOnAddVal.class);

    @Override
    public void validate() {

        Set<Long> orderEntryIds = new HashSet<>(10);
        Set<Long> orderSplitEntryIds = new HashSet<>(10);// 已拆分、改制过的工单行
        Set<Long> orderEntryIdsBySplit = new HashSet<>(10);// 拆分、改制产生的生产工单或行
        Set<Long> orderEntryIdsNoExBom = new HashSet<>(10);// 生产工单不展开bom的行
        // Entries whose source bill type is mps_scheduleplan. These entries are exempt from the
        // split-produced error.
        Set<Long> orderEntryIdsSourcePlan = new HashSet<>(10);
        // Defaults to the production order. Once any record is an om_mftstock, the whole batch is
        // queried against om_mftorder.
        String entityType = "pom_mftorder";
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("om_mftstock".equals(dataEntity.getDataEntityType().getName())) {
                entityType = "om_mftorder";
            }
            DynamicObject orderentryf7 = dataEntity.getDynamicObject("orderentryid");
            if (null != orderentryf7) {
                orderEntryIds.add(orderentryf7.getLong("id"));
            }
        }
        // When no record references an order entry, every flag set stays empty, and the per-record
        // checks below raise none of the split or BOM errors.
        if (orderEntryIds.size() > 0) {
            QFilter qf = new QFilter("treeentryentity.id", "in", orderEntryIds);
            // Only this branch reads totalsplitqty, so orderSplitEntryIds stays empty for
            // outsourcing orders. The already-split error can therefore arise only for production
            // orders.
            if ("pom_mftorder".equals(entityType)) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType,
                        "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.totalsplitqty,treeentryentity.srcsplitbillseq",
                        qf.toArray(), null)) {
                    for (Row row : dataSet) {
                        BigDecimal totalsplitqty = row.getBigDecimal("treeentryentity.totalsplitqty");
                        Long orderEntryid = row.getLong("treeentryentity.id");
                        // A positive total split quantity marks the entry as already split. For
                        // example, 5 adds the entry and 0 leaves it out.
                        if (totalsplitqty.compareTo(BigDecimal.ZERO) > 0) {
                            orderSplitEntryIds.add(orderEntryid);
                        }
                        // 拆分的生产工单
                        long srcsplitbillseq = row.getLong("treeentryentity.srcsplitbillseq");
                        if (srcsplitbillseq > 0) {
                            orderEntryIdsBySplit.add(orderEntryid);
                        }
                        // 不展开BOM
                        Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom");
                        if (noextendbom) {
                            orderEntryIdsNoExBom.add(orderEntryid);
                        }
                        // 源头单据类型
                        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
                        if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {
                            orderEntryIdsSourcePlan.add(orderEntryid);
                        }
                    }
                }
            } else if ("om_mftorder".equals(entityType)) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("StockSplitVal", entityType,
                        "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.srcsplitbillseq",
                        qf.toArray(), null)) {
                    for (Row row : dataSet) {
                        // 拆分的生产工单
                        long srcsplitbillseq = row.getLong("treeentryentity.srcsplitbillseq");
                        Long orderEntryid = row.getLong("treeentryentity.id");
                        if (srcsplitbillseq > 0) {
                            orderEntryIdsBySplit.add(orderEntryid);
                        }
                        // 不展开BOM
                        Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom");
                        if (noextendbom) {
                            orderEntryIdsNoExBom.add(orderEntryid);
                        }
                        // 源头单据类型
                        String sourceBillType = row.getString("treeentryentity.sourcebilltype");
                        if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {
                            orderEntryIdsSourcePlan.add(orderEntryid);
                        }
                    }
                }
            }

        }

        String entityName = null;
        Set<Long> stockid = new HashSet<>(16);
        // 单据状态是否为允许修改的状态,单据是否下推
        for (int i = 0; i < this.dataEntities.length; i++) {
            StringBuilder err = new StringBuilder(300);
            DynamicObject stock = this.dataEntities[i].getDataEntity();
            entityName = stock.getDataEntityType().getName();
            // A simple outsourcing component list ends the whole validate call here. This record
            // and every later one go unchecked, and the change table lookup after the loop is
            // skipped.
            if ("om_componentlist".equals(entityName)) {
                logger.info("是简单委外组件清单。");
                return;
            }
            validMftOrder(stock, err);

            boolean isPush = false;
            // Push tracking is checked only when validMftOrder found nothing, so a record that
            // already fails gets no downstream message from here.
            if ("".equals(err.toString()) && BFTrackerServiceHelper.isPush(entityName, (Long) stock.getPkValue())) {
                err.append(ResManager.loadKDString("存在下游单据", "StockUpdateOnAddVal_0", "bd-mpdm-opplugin"));
                isPush = true;
            }
            // Records without a tracked downstream bill are kept for the change table lookup after
            // the loop, including records that failed other checks.
            if (!isPush) {
                stockid.add(stock.getLong("id"));
            }
            long orderid = 0;
            // orderid is held as text. Null or blank text leaves it at 0 and skips the merge
            // lookup; any other text is parsed as a long.
            if (stock.get("orderid") != null && !StringUtils.equals("", stock.getString("orderid").trim())) {
                orderid = Long.parseLong(stock.getString("orderid"));
            }
            if (orderid != 0) {
                QFilter qFilter = new QFilter("mergeorderid", "=", orderid);
                // A pom_ordermerge row whose mergeorderid equals this order marks the list as one
                // produced by a merged order.
                boolean exists = QueryServiceHelper.exists("pom_ordermerge", qFilter.toArray());
                if (exists) {
                    err.append(ResManager.loadKDString("合并工单产生的生产组件清单不允许更新组件清单", "StockUpdateOnAddVal_11", "bd-mpdm-opplugin"));
                }
            }

            if ("pom_mftstock".equals(entityName)
                    || "om_mftstock".equals(entityName)) {
                DynamicObject orderentryf7 = stock.getDynamicObject("orderentryid");
                if (null != orderentryf7) {
                    long orderEntryid = orderentryf7.getLong("id");
                    // No-expand-BOM takes precedence over the split-produced case. A
                    // split-produced entry is excused when its source bill is a schedule plan: for
                    // example, srcsplitbillseq 2 with source mps_scheduleplan raises nothing here.
                    if (orderEntryIdsNoExBom.contains(orderEntryid)) {
                        err.append(ResManager.loadKDString("生产工单行的字段【不展开BOM】= 是，不允许更新组件清单。",
                                "StockUpdateOnAddVal_14", "bd-mpdm-opplugin"));
                    } else if (orderEntryIdsBySplit.contains(orderEntryid)
                            && !orderEntryIdsSourcePlan.contains(orderEntryid)) {
                        err.append(ResManager.loadKDString("拆分、改制产生的组件清单不允许更新组件清单",
                                "StockUpdateOnAddVal_13", "bd-mpdm-opplugin"));
                    }

                    // This check runs independently of the branch above, so one entry can carry
                    // two messages. These messages are appended without the comma that addError
                    // inserts.
                    if (orderSplitEntryIds.contains(orderEntryid)) {
                        err.append(ResManager.loadKDString("拆分、改制过的生产组件清单不允许更新组件清单",
                                "StockUpdateOnAddVal_12", "bd-mpdm-opplugin"));
                    }
                }
            }
            // Any collected message fails the record, and the update-failed suffix is appended
            // once.
            if (!"".equals(err.toString())) {
                err.append(ResManager.loadKDString(",更新失败。", "StockUpdateOnAddVal_1", "bd-mpdm-opplugin"));
                addErrorMessage(this.dataEntities[i], err.toString());
            }
        }
        // entityName holds the type of the last record checked. The lookup therefore runs only
        // when that record is a production or outsourcing component list.
        if (!stockid.isEmpty() && ("pom_mftstock".equals(entityName) || "om_mftstock".equals(entityName))) {
            Set<Long> hasStockChangeId = new HashSet<>(16);
            SqlBuilder sql = new SqlBuilder();
            // The ids go into the IN clause as strings, and the fstockid values read back are
            // parsed to longs for matching.
            Set<String> stockIdStrs = stockid.stream().map(k -> k.toString()).collect(Collectors.toSet());

            if (StringUtils.equals("pom_mftstock", entityName)) {
                sql.appendIn("select fstockid from t_pom_xmanustockentry_b where fstockid", stockIdStrs.toArray());
            } else if (StringUtils.equals("om_mftstock", entityName)) {
                sql.appendIn("select fstockid from t_om_xmftstockentry_a where fstockid", stockIdStrs.toArray());
            }
            // The query runs on the scm route. Each returned fstockid is a component list that
            // already has rows in the matching entry table.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + "validate", DBRoute.of("scm"), sql)) {
                for (Row row : dataSet) {
                    hasStockChangeId.add(Long.parseLong(row.getString("fstockid")));
                }
            }
            if (!hasStockChangeId.isEmpty()) {
                for (int i = 0; i < this.dataEntities.length; i++) {
                    StringBuilder err = new StringBuilder(100);
                    DynamicObject stock = this.dataEntities[i].getDataEntity();
                    // A match adds a separate error message, even for a record that already
                    // received one in the main loop.
                    if (hasStockChangeId.contains(stock.getLong("id"))) {
                        err.append(ResManager.loadKDString("存在下游单据", "StockUpdateOnAddVal_0", "bd-mpdm-opplugin"));
                        err.append(ResManager.loadKDString(",更新失败。", "StockUpdateOnAddVal_1", "bd-mpdm-opplugin"));
                        addErrorMessage(this.dataEntities[i], err.toString());
                    }
                }
            }
        }
    }

    /**
     * Appends errorStr, with a comma before it unless err is still empty, so the messages read as
     * a comma-separated list.
     */
    private void addError(StringBuilder err, String errorStr) {
        if ("".equals(err.toString())) {
            err.append(errorStr);
        } else {
            err.append(",");
            err.append(errorStr);
        }
    }

    /**
     * Checks the order entry's business status and the transaction type's expansion setting,
     * adding each failure through addError. A missing order entry leaves bizstatus empty, so the
     * status check fails. transactiontypeid is read without a null check, so it must be set.
     */
    private void validMftOrder(DynamicObject stock, StringBuilder err) {
        String entityName = stock.getDataEntityType().getName();
        DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
        DynamicObject transactionType = stock.getDynamicObject("transactiontypeid");
        String stockmaterials = transactionType.getString("stockmaterials");
        boolean isExpandStock = false;

        String bizstatus = "";
        if (orderEntry != null)
            bizstatus = orderEntry.getString("bizstatus");
        if (!"A".equals(bizstatus)) {
            addError(err, ResManager.loadKDString("工单业务状态不为正常", "StockUpdateOnAddVal_8", "bd-mpdm-opplugin"));
        }
        // Work-card lists (pom_mrostock) require expandstock to be "A". Every other type requires
        // stockmaterials to be "A" instead.
        if (entityName.equals("pom_mrostock")) {// 工卡
            isExpandStock = "A".equals(transactionType.getString("expandstock"));
            if (!isExpandStock) {
                addError(err, ResManager.loadKDString("组件清单展开不为工卡", "StockUpdateOnAddVal_10", "bd-mpdm-opplugin"));
            }
        } else {
            if (!"A".equals(stockmaterials)) {
                addError(err, ResManager.loadKDString("用料清单不为按BOM展开", "StockUpdateOnAddVal_9", "bd-mpdm-opplugin"));
            }
        }
    }
}
