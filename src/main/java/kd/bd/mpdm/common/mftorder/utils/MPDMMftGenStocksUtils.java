/*
 * Calculation and lookup helpers for component-list entries. They link substitute rows to their
 * main row, copy operation and work center from a process plan, and derive consumed, in-process,
 * issuable, unissued, standard and demand quantities from entry fields. Divisions use 10 decimal
 * places with HALF_UP. getDemandQty reads the entry's standqty, so the result of getStandQty must
 * be stored on the entry first. The other helpers load app parameters, unit conversion rates and
 * the field list a process plan query needs.
 */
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
            // Per list: replace-plan pk -> pk of the entry flagged as main; if two main rows share
            // a plan, the later one wins.
            Map<Object, Object> mainEntryIds = new HashMap<>(16);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && stockEntry.getBoolean("ismainreplace")) {
                    mainEntryIds.put(replacePlan.getPkValue(), stockEntry.getPkValue());
                }
            }
            // A second pass is needed because a substitute can come before its main row; rows
            // whose plan has no main row keep their pid.
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && mainEntryIds.containsKey(replacePlan.getPkValue())) {
                    // The main row gets pid 0 and each substitute gets the main row's pk.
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
            // An empty process sequence on the entry matches any sequence, and only the first
            // matching operation row is used.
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
     * 组件行的已消耗数量 = 需求数量 × 工单行已入库数量(合格+不合格，事务类型扣减时含报废) / 工单行基本数量
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
        String orderEntity) {
        DynamicObject row = QueryServiceHelper.queryOne(orderEntity,
            "treeentryentity.baseqty baseqty,treeentryentity.quainwaqty quainwaqty,"
                + "treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
            new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        // No entry or a zero base quantity returns zero, which also avoids dividing by zero.
        if (row == null || row.getBigDecimal("baseqty").signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal inQty = row.getBigDecimal("quainwaqty").add(row.getBigDecimal("unquainwaqty"));
        if (transactionType != null && transactionType.getBoolean("deduction")) {
            inQty = inQty.add(row.getBigDecimal("scrinwaqty"));
        }
        // Example: demand 10, qualified 30, unqualified 10, base 100 gives 10 × 40 / 100 = 4.
        return stockEntry.getBigDecimal("demandqty").multiply(inQty)
            .divide(row.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 组件行的在制数量 = 领料 + 补料 - 退料 - 耗用；不允许负数时最小为0
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        BigDecimal wipQty = stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
            .subtract(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("useqty"));
        // Example: issued 5, feeding 1, rejected 2, used 6 gives -2, returned as 0 unless
        // iscannegative is set.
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
        // The entity key must contain an underscore; otherwise indexOf gives -1 and substring
        // throws.
        String appId = stockEntity.substring(0, stockEntity.indexOf('_'));
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
        // A null parameter result becomes an empty map, so callers can call get without a null
        // check.
        return params == null ? new HashMap<>(0) : (Map<String, Object>) params;
    }

    /**
     * 物料的单位换算率（源单位 -> 目标单位），相同单位为1，没有换算关系时为0
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        // A missing unit gives 0, the same value as no conversion, so 0 means no usable rate.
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
        // Example: numerator 1, denominator 3 gives 0.3333333333.
        return muConv.getBigDecimal("numerator").divide(muConv.getBigDecimal("denominator"), 10,
            RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 可发数量 = 超领比例数量 + 退料 - 实发 - 补料 - 报废，为负数时置零
     */
    public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
        // Example: extra-ratio 12, issued 8, feeding 2, scrap 1, rejected 3 gives 12 - 8 = 4; a
        // negative result becomes 0.
        BigDecimal canSend = stockEntry.getBigDecimal("extraratioqty").subtract(issuedQty(stockEntry));
        return canSend.signum() < 0 ? BigDecimal.ZERO : canSend;
    }

    /**
     * 未发数量 = 需求数量 + 退料 - 实发 - 补料 - 报废
     */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        // Unlike the issuable quantity, this is not clamped, so over-issuing gives a negative
        // value.
        return stockEntry.getBigDecimal("demandqty").subtract(issuedQty(stockEntry));
    }

    /** 实发 + 补料 + 报废 - 退料 */
    private static BigDecimal issuedQty(DynamicObject stockEntry) {
        return stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
            .add(stockEntry.getBigDecimal("scrapqty")).subtract(stockEntry.getBigDecimal("rejectedqty"));
    }

    /**
     * 标准用量：变动用量 = 工单行基本数量 × 分子 / 分母，固定用量(qtytype B) = 分子 / 分母；分录上已有分子分母时用分录的
     */
    public static BigDecimal getStandQty(DynamicObject bomEntry, DynamicObject orderEntry, DynamicObject stockEntry) {
        // Entry values are used only when the entry numerator is non-zero; then the denominator
        // and quantity type also come from the entry, otherwise all three come from the BOM entry.
        boolean fromEntry = stockEntry.getBigDecimal("qtynumerator").signum() != 0;
        BigDecimal numerator = fromEntry ? stockEntry.getBigDecimal("qtynumerator") : bomEntry.getBigDecimal("entryqtynumerator");
        BigDecimal denominator = fromEntry ? stockEntry.getBigDecimal("qtydenominator")
            : bomEntry.getBigDecimal("entryqtydenominator");
        String qtyType = fromEntry ? stockEntry.getString("qtytype") : bomEntry.getString("entryqtytype");
        if (denominator.signum() == 0) {
            denominator = BigDecimal.ONE;
        }
        BigDecimal qty = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
        // Any type other than B scales by baseqty, or by qty when baseqty is zero: numerator 2,
        // denominator 4, baseqty 100 gives 50, while type B gives 0.5.
        if (!"B".equals(qtyType)) {
            BigDecimal productQty = orderEntry.getBigDecimal("baseqty");
            qty = qty.multiply(productQty.signum() == 0 ? orderEntry.getBigDecimal("qty") : productQty);
        }
        return qty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 需求用量：不考虑损耗或无损耗率公式时 = 标准用量；公式 A：标准用量 / (1 - 损耗率%) + 固定损耗；
     * 公式 B：标准用量 × (1 + 损耗率%) + 固定损耗
     */
    public static BigDecimal getDemandQty(DynamicObject bomEntry, boolean isConsiderLoss, DynamicObject stockEntry,
        String wastageRateFormula) {
        BigDecimal standQty = stockEntry.getBigDecimal("standqty");
        if (!isConsiderLoss || StringUtils.isEmpty(wastageRateFormula)) {
            return standQty;
        }
        // Scrap rate is a percentage, so 5 becomes 0.05.
        BigDecimal rate = stockEntry.getBigDecimal("scraprate").divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
        BigDecimal qty;
        if ("A".equals(wastageRateFormula)) {
            // A rate of 100% or more keeps the standard quantity instead of dividing by zero or a
            // negative; for example, 95 / (1 - 0.05) = 100 before fixscrap is added.
            qty = BigDecimal.ONE.compareTo(rate) <= 0 ? standQty
                : standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP);
        } else {
            // Any formula other than A multiplies: 100 × 1.05 = 105, then fixscrap is added.
            qty = standQty.multiply(BigDecimal.ONE.add(rate));
        }
        return qty.add(stockEntry.getBigDecimal("fixscrap")).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 子项单位：BOM子项的单位，没有时取物料的基本单位
     */
    public static DynamicObject getEntryUnit(DynamicObject bomEntry, DynamicObject materialMftInfo) {
        DynamicObject unit = bomEntry == null ? null : bomEntry.getDynamicObject("entryunit");
        if (unit == null && materialMftInfo != null && materialMftInfo.getDynamicObject("masterid") != null) {
            unit = materialMftInfo.getDynamicObject("masterid").getDynamicObject("baseunit");
        }
        // The result is null when neither the BOM entry nor the material's master gives a unit.
        return unit;
    }

    /**
     * 工序计划中更新清单分录工序所需的字段
     */
    public static StringBuilder manftechSelectProperties() {
        // The oprentryentity fields listed here are the ones updateMftStockEntry reads; the
        // StringBuilder lets callers append more.
        return new StringBuilder("id,mftentryseq,oprentryentity.oprno,oprentryentity.processseq,oprentryentity.oprworkcenter");
    }

    /**
     * 调拨子项：调入方为生产组织，调入仓库为工单行的仓库
     */
    public static void setStockEntryWarehouse(DynamicObject org, DynamicObject stockEntry, DynamicObject orderEntry,
        DynamicObject warehouse) {
        stockEntry.set("supplyorgid", org);
        // A given warehouse takes precedence over the order entry's, and location is always
        // cleared.
        stockEntry.set("warehouseid", warehouse != null ? warehouse : orderEntry.get("warehouse"));
        stockEntry.set("location", null);
    }
}
