/*
 * Validates a request to split production order entries. The selected entry ids arrive as a JSON
 * list in the operation variable billSelectRowList. Everything keyed by those ids is queried once
 * up front: entries already pushed to manufacturing process, entries in unaudited transfer-out and
 * transfer-in bills, the reloaded orders, transferred quantities and process bills. Each selected
 * entry of each order is then swapped for its reloaded copy and run through a series of
 * OrderSplitValidateService checks, each returning a message or blank. Finally, all orders in the
 * batch must belong to one production organization.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产订单拆分校验器
 */
public class OrderSplitVal extends AbstractValidator {

    @Override
    public void validate() {

        final String billSelectRowList = this.getOption().getVariableValue("billSelectRowList");
        // A set gives fast membership tests; entries of an order that are not in it are skipped
        // below.
        final Set<Long> entryIds = new HashSet<>(JsonUtils.jsonToList(billSelectRowList));

        // 查询已下推制造工艺的工单分录id
        final Set<Long> mftentryPkvalus = OrderSplitValidateService
            .queryPushedManftechMftentryPkvalus("pom_mftorder", entryIds);

        // 查询未审核的相关调整转出单的工单分录id集合
        final Set<Long> orderEntryIdsInUnAuditXmftorderBill = OrderSplitValidateService
            .queryUnAuditXmftorderBill(new ArrayList<>(entryIds));

        // 查询未审核的相关调整转入单的工单分录id集合
        final Set<Long> orderEntryIdsInUnAuditXmftstockBill = OrderSplitValidateService
            .queryUnAuditXmftstockBill(new ArrayList<>(entryIds));

        // 0 marks that no organization has been seen yet; the first order reached sets it.
        long orgId = 0L;

        // 2.加载拟拆分的分录所在的工单
        final String selectProperties =
            "treeentryentity,billstatus,billno,transactiontype,"
                + "treeentryentity.id,treeentryentity.seq,treeentryentity.taskstatus,treeentryentity.bizstatus,"
                + "treeentryentity.producttype,treeentryentity.qty,treeentryentity.rptqty,treeentryentity.baseqty,"
                + "treeentryentity.material,treeentryentity.unit,treeentryentity.baseunit,treeentryentity.baseqty,"
                + "treeentryentity.stockqty";
        // Loads every order holding a selected entry, with only the header and entry fields named
        // above.
        final QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);
        final DynamicObject[] orderBills =
            BusinessDataServiceHelper.load("pom_mftorder", selectProperties, new QFilter[] {qFilter});

        // 已调整转出数量
        Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(entryIds);

        final DynamicObject[] techBillcol = OrderSpliteService.queryTechBillcol(entryIds);

        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            if ((null == dataEntity) || (null == dataEntity.getDataEntity())) {
                continue;
            }

            final DynamicObject orderBill = dataEntity.getDataEntity();
            final DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject orderEntry : orderEntrys) {
                if (null == orderEntry) {
                    continue;
                }
                final long orderEntryId = orderEntry.getLong("id");
                // 不是选中行，则跳过不处理
                if (!entryIds.contains(orderEntryId)) {
                    continue;
                }
                // 获取分录
                orderEntry = this.matchOrderEntry(orderEntryId, orderBills);
                if (null == orderEntry) {// 正常来说不应该发生
                    continue;
                }

                // 检查是否存在未审核的相关调整转出单
                final String unAuditXmftorderInfo =
                    OrderSplitValidateService.checkUnAuditXmftorderInfo(orderEntry, orderEntryIdsInUnAuditXmftorderBill);
                if (StringUtils.isNotBlank(unAuditXmftorderInfo)) {
                    this.addErrorMessage(dataEntity, unAuditXmftorderInfo);
                }

                // 检查是否存在未审核的相关调整转入单
                final String unAuditXmftstockInfo =
                    OrderSplitValidateService.checkUnAuditXmftstockInfo(orderEntry, orderEntryIdsInUnAuditXmftstockBill);
                if (StringUtils.isNotBlank(unAuditXmftstockInfo)) {
                    this.addErrorMessage(dataEntity, unAuditXmftstockInfo);
                }

                // 检查工单状态
                final String checkOrderBillStatus = OrderSplitValidateService.checkOrderBillStatus(orderBill);
                if (StringUtils.isNotBlank(checkOrderBillStatus)) {
                    this.addErrorMessage(dataEntity, checkOrderBillStatus);
                }

                // 检查工单子项的状态
                final String checkOrderEntrysStatus = OrderSplitValidateService.checkOrderEntrysStatus(orderEntry);
                if (StringUtils.isNotBlank(checkOrderEntrysStatus)) {
                    this.addErrorMessage(dataEntity, checkOrderEntrysStatus);
                }

                // 校验已下推制造工艺
                final String checkSfcMaInfo = OrderSplitValidateService.checkSfcMaInfo(orderEntry, mftentryPkvalus);
                if (StringUtils.isNotBlank(checkSfcMaInfo)) {
                    this.addErrorMessage(dataEntity, checkSfcMaInfo);
                }

                // 检查工单主产品
                final String checkOrderEntryProductType = OrderSplitValidateService.checkOrderEntryProductType(orderEntry);
                if (StringUtils.isNotBlank(checkOrderEntryProductType)) {
                    this.addErrorMessage(dataEntity, checkOrderEntryProductType);
                }

                // 检查数量

                //工艺分录
                DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, orderEntryId);

                // 操作描述
                String opName = ResManager.loadKDString("拆分工单", "OrderSplitVal_1",
                    "bd-mpdm-opplugin");
                // Receives the data-entity order rather than the reloaded one, plus the
                // transferred quantities, the matched process bill and the operation name used in
                // its message.
                final String checkOrderEntryQty = OrderSplitValidateService
                    .checkOrderEntryQtyNew(orderEntry, orderBill, transferMap,techBill,opName);
                if (StringUtils.isNotBlank(checkOrderEntryQty)) {
                    this.addErrorMessage(dataEntity, checkOrderEntryQty);
                }

            }

            // 检查是否存在不同组织的选择分录
            final long orgIdTemp = orderBill.getDynamicObject("org").getLong("id");
            if (0L == orgId) {
                orgId = orgIdTemp;
            } else if (orgId != orgIdTemp) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "不支持不同生产组织的工单分录进行拆分。", "OrderSplitVal_0", "bd-mpdm-opplugin"));
            }
        }
    }

    /**
     * 找到 orderEntryId 对应的生产订单分录
     *
     * @param orderEntryId 分录pkid
     * @param orderBills 分录所在工单数组
     * @return DynamicObject 分录行;如果没有对应的分录行，则返回null 正常来说不应该发生
     */
    private DynamicObject matchOrderEntry(final long orderEntryId, final DynamicObject[] orderBills) {
        // Scans every entry of every reloaded order. break leaves only the inner loop, so the scan
        // continues through later orders and the last match wins. An id of 0 or a null array
        // yields null at once.
        DynamicObject orderBillEntry = null;
        if ((0L == orderEntryId) || (null == orderBills)) {
            return orderBillEntry;
        }

        final int length = orderBills.length;
        for (int i = 0; i < length; ++i) {
            if ((null == orderBills[i])
                || (null == orderBills[i].getDynamicObjectCollection("treeentryentity"))) {
                continue;
            }
            final DynamicObjectCollection orderEntrys =
                orderBills[i].getDynamicObjectCollection("treeentryentity");
            for (final DynamicObject orderEntry : orderEntrys) {
                if ((null != orderEntry) && (orderEntryId == orderEntry.getLong("id"))) {
                    orderBillEntry = orderEntry;
                    break;
                }
            }
        }
        return orderBillEntry;
    }

}
