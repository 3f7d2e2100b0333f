/*
 * Checks process plan records before their process route is synchronised, adding one error per
 * rule broken. A first pass collects the order entry ids referenced through mftentryseq and picks
 * the order entity to query: om_mftorder if any data entity is om_mfttechnics, otherwise
 * pom_mftorder. One batch query then sorts those entries into three sets: produced by a split,
 * marked as not expanding the BOM, and sourced from mps_scheduleplan. A second pass checks each
 * entity against bill status, operation split quantities, those sets, and whether its manufacture
 * order is a merge result in pom_ordermerge.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManuftechSyncValidator extends AbstractValidator {
    @Override
    public void validate() {

        Set<Long> orderEntryIds = new HashSet<>(10);
        String entityType = "pom_mftorder";
        Set<Long> orderEntryIdsBySplit = new HashSet<>(10);
        Set<Long> orderEntryIdsNoExBom = new HashSet<>(10);
        Set<Long> orderEntryIdsSourcePlan = new HashSet<>(10);
        for (ExtendedDataEntity extendedDataEntity : super.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // entityType is set for the whole batch, so once any entity is om_mfttechnics every
            // entry id is looked up in om_mftorder.
            if ("om_mfttechnics".equals(dataEntity.getDataEntityType().getName())) {
                entityType = "om_mftorder";
            }
            DynamicObject orderentryf7 = dataEntity.getDynamicObject("mftentryseq");
            if (null != orderentryf7) {
                orderEntryIds.add(orderentryf7.getLong("id"));

            }
        }

        // With no referenced entries the query is skipped, the three sets stay empty, and only the
        // status, split-quantity and merge checks can fail.
        if (orderEntryIds.size() > 0) {
            QFilter qf = new QFilter("treeentryentity.id", "in", orderEntryIds);
            // 查询工单分录的拆分、不展开BOM及来源单据信息
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("ManuftechSyncValidator", entityType,
                    "treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.srcsplitbillseq"
                    , qf.toArray(), null)) {
                for (Row row : dataSet) {
                    // A positive split sequence means the order entry was created by splitting
                    // another entry.
                    long srcsplitbillseq = row.getLong("treeentryentity.srcsplitbillseq");// 拆分产生的工单
                    Long orderEntryid = row.getLong("treeentryentity.id");
                    if (srcsplitbillseq > 0) {
                        orderEntryIdsBySplit.add(orderEntryid);
                    }
                    Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom"); // 不展开BOM为是
                    if (noextendbom) {
                        orderEntryIdsNoExBom.add(orderEntryid);
                    }
                    String sourceBillType = row.getString("treeentryentity.sourcebilltype");
                    if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {//生成来源工序计划
                        orderEntryIdsSourcePlan.add(orderEntryid);
                    }

                }
            }
        }

        // Errors are added rather than returned early, so one entity can collect several messages.
        for (int i = 0; i < super.dataEntities.length; i++) {
            DynamicObject obj = super.dataEntities[i].getDataEntity();
            // Per the error text, only bills in the temporary-save status "A" may be synced.
            if (!"A".equals(obj.get("billstatus"))) {
                this.addErrorMessage(super.dataEntities[i], ResManager.loadKDString("单据状态不为暂存。", "ManuftechSyncValidator_0", "bd-mpdm-opplugin", new Object[0]));
            }
            DynamicObjectCollection oprentryentitys = obj.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprentry : oprentryentitys) {
                if (oprentry.getBigDecimal("oprtotalsplitqty").compareTo(BigDecimal.ZERO) > 0) {
                    this.addErrorMessage(super.dataEntities[i], ResManager.loadKDString("执行过工序拆分的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_1", "bd-mpdm-opplugin", new Object[0]));
                    // Stops after the first operation with a positive split quantity, so the
                    // entity gets this message at most once.
                    break;
                }
            }
            DynamicObject orderentryf7 = obj.getDynamicObject("mftentryseq");
            // With no order entry the lookup uses 0 as the id.
            long orderEntryid = orderentryf7 == null ? 0L : orderentryf7.getLong("id");
            // The else-if makes the no-expand-BOM rule take precedence: an entry that is both
            // split and marked no-expand gets only the no-expand message. A split entry whose
            // source bill type is mps_scheduleplan passes this block.
            if (orderEntryIdsNoExBom.contains(orderEntryid)) {
                this.addErrorMessage(super.dataEntities[i], ResManager.loadKDString("生产工单行的字段【不展开BOM】= 是，不允许同步工艺路线。", "ManuftechSyncValidator_4", "bd-mpdm-opplugin", new Object[0]));
            } else if (null != orderentryf7 && orderEntryIdsBySplit.contains(orderentryf7.getLong("id")) && !orderEntryIdsSourcePlan.contains(orderEntryid)) { // 包含&&不是生成来源工序计划
                this.addErrorMessage(super.dataEntities[i], ResManager.loadKDString("拆分产生的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_2", "bd-mpdm-opplugin", new Object[0]));
            }

            long orderid;
            // A missing or blank manufactureorderid gives 0 and skips the merge check; any other
            // value is parsed as a long.
            if (obj.get("manufactureorderid") != null && !StringUtils.equals("", obj.getString("manufactureorderid").trim())) {
                orderid = Long.parseLong(obj.getString("manufactureorderid"));
            } else {
                orderid = 0L;
            }
            if (0L != orderid) {
                QFilter qFilter = new QFilter("mergeorderid", "=", orderid);
                // A pom_ordermerge row whose mergeorderid equals this order means the order was
                // produced by merging orders.
                boolean exists = QueryServiceHelper.exists("pom_ordermerge", qFilter.toArray());
                if (exists) {
                    this.addErrorMessage(super.dataEntities[i], ResManager.loadKDString("合并工单产生的工序计划不允许同步工艺路线", "ManuftechSyncValidator_3", "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
    }
}
