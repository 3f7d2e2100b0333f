package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MPDMMftGenStocksUtils {

    /**
     * 替代行的pid指向同一替代方案的主料行,主料行pid为0
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            Map<Object, Object> mainEntryIds = new HashMap<>(16);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && stockEntry.getBoolean("ismainreplace")) {
                    mainEntryIds.put(replacePlan.getPkValue(), stockEntry.getPkValue());
                }
            }
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && mainEntryIds.containsKey(replacePlan.getPkValue())) {
                    stockEntry.set("pid", stockEntry.getBoolean("ismainreplace") ? Long.valueOf(0L)
                            : mainEntryIds.get(replacePlan.getPkValue()));
                }
            }
        }
    }

    /**
     * 按工序计划中工序号(及工序序列)相同的工序行,更新清单分录的工序与工作中心
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        String oprNo = stockEntry.getString("oprno");
        if (StringUtils.isEmpty(oprNo)) {
            return;
        }
        String processSeq = stockEntry.getString("processseq");
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            if (oprNo.equals(opr.getString("oprno"))
                    && (StringUtils.isEmpty(processSeq) || processSeq.equals(opr.getString("processseq")))) {
                stockEntry.set("workprocedureid", opr);
                stockEntry.set("oprworkcenter", opr.get("oprworkcenter"));
                return;
            }
        }
    }

    /**
     * 组件行的耗用数量：需求数量按工单分录的完工比例（合格、不合格入库数量，事务类型扣减报废时加报废入库数量）/基本数量）折算
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
        String orderEntity) {
        DynamicObject row = QueryServiceHelper.queryOne(orderEntity,
            "treeentryentity.baseqty baseqty,treeentryentity.quainwaqty quainwaqty,"
                + "treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
            new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        if (row == null || row.getBigDecimal("baseqty").signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal inQty = row.getBigDecimal("quainwaqty").add(row.getBigDecimal("unquainwaqty"));
        if (transactionType != null && transactionType.getBoolean("deduction")) {
            inQty = inQty.add(row.getBigDecimal("scrinwaqty"));
        }
        return stockEntry.getBigDecimal("demandqty").multiply(inQty)
            .divide(row.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 组件行的在制数量 = 领料 + 补料 - 退料 - 耗用；不允许负数时最小为0
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        BigDecimal wipQty = stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
            .subtract(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("useqty"));
        if (wipQty.signum() < 0 && !stockEntry.getBoolean("iscannegative")) {
            return BigDecimal.ZERO;
        }
        return wipQty;
    }

    /**
     * 组件清单所属应用（实体标识的前缀，如 pom_mftstock 为 pom）在组织下的应用参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String stockEntity) {
        String appId = stockEntity.substring(0, stockEntity.indexOf('_'));
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
        return params == null ? new HashMap<>(0) : (Map<String, Object>) params;
    }

    /**
     * 物料的单位换算率（源单位 -> 目标单位），相同单位为1，没有换算关系时为0
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (muConv == null || muConv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return muConv.getBigDecimal("numerator").divide(muConv.getBigDecimal("denominator"), 10,
            RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
