/*
 * Shared helpers for work-order operations. They load orders in bulk into an id map, flatten an
 * operation result into error text, and check each entry's BOM type against the BOM types allowed
 * by the order's transaction type. An empty-string return means no error.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单操作公共方法
 */
public class OrderOpUtils {

    /**
     * 按id加载工单（完整数据包）
     *
     * @return 工单id -> 工单
     */
    public static Map<Long, DynamicObject> getMftOrderDataMap(Set<Long> ids, String entityNum) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return orderMap;
        }
        // The map holds what load returns, keyed by each order's own id field.
        DynamicObject[] orders =
            BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNum));
        for (DynamicObject order : orders) {
            orderMap.put(order.getLong("id"), order);
        }
        return orderMap;
    }

    /**
     * 操作结果的错误明细，每条一行
     */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder();
        // A null result gives an empty string.
        if (result == null) {
            return "";
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.append(info.getMessage()).append('\n');
        }
        // The overall message is used only when there are no detail messages.
        if (detail.length() == 0 && result.getMessage() != null) {
            detail.append(result.getMessage());
        }
        return detail.toString().trim();
    }

    /**
     * 校验分录BOM的类型属于工单生产事务类型的BOM类型（事务类型未设BOM类型时不校验）
     *
     * @param bomMap BOM id -> BOM（含 type）
     * @return 错误信息，无错误时为空串
     */
    public static String validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap) {
        DynamicObject order = extendedDataEntity.getDataEntity();
        DynamicObject transactionType = order.getDynamicObject("transactiontype");
        if (transactionType == null) {
            return "";
        }
        // A transaction type loaded without bomtypes is read again from the cache by pk to get
        // that collection.
        if (!transactionType.containsProperty("bomtypes")) {
            transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
        }
        DynamicObjectCollection bomTypes = transactionType.getDynamicObjectCollection("bomtypes");
        List<Long> bomTypeIds = MulBaseDataUtils.getPkValuesByMulData(bomTypes);
        // No configured BOM types means every BOM is accepted.
        if (bomTypeIds.isEmpty()) {
            return "";
        }
        List<Integer> rows = new ArrayList<>(16);
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject bom = entrys.get(i).getDynamicObject("bomid");
            if (bom == null) {
                continue;
            }
            DynamicObject fullBom = bomMap == null ? null : bomMap.get(bom.getPkValue());
            // The fuller BOM from bomMap is preferred for reading type; otherwise the entry's own
            // reference is used.
            DynamicObject bomType = (fullBom == null ? bom : fullBom).getDynamicObject("type");
            // A BOM with no type also fails the check.
            if (bomType == null || !bomTypeIds.contains((Long)bomType.getPkValue())) {
                // Row numbers are 1-based: failures in the first and third entries give [1, 3] in
                // the message.
                rows.add(i + 1);
            }
        }
        if (rows.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("第%s行分录BOM的类型不属于生产事务类型的BOM类型。", "OrderOpUtils_0",
            "bd-mpdm-common", new Object[0]), rows.toString());
    }
}
