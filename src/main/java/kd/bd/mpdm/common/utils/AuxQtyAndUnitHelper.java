/*
 * Fills an entry's auxiliary quantity from its base quantity by converting through the material's
 * units. Callers pass the field keys, so the same routine serves different entry layouts.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 辅助单位与辅助数量：按物料的辅助单位和换算方向，由基本数量换算分录的辅助数量
 */
public class AuxQtyAndUnitHelper {
    private static final Log logger = LogFactory.getLog(AuxQtyAndUnitHelper.class);

    /** 换算方向：辅助单位换算基本单位（辅助数量已录入时不再由基本数量反算） */
    private static final String CONVERT_AUX_TO_BASE = "B";

    /**
     * @param entry 分录
     * @param material 物料（含 auxptyunit、unitconvertdir）
     * @param auxptyUnit 分录的辅助单位，为空时取物料的辅助单位
     * @param baseQtyKey 基本数量字段
     * @param baseUnitKey 基本单位字段
     * @param auxQtyKey 辅助数量字段
     */
    public static void changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxptyUnit,
        String baseQtyKey, String baseUnitKey, String auxQtyKey) {
        if (entry == null || material == null) {
            return;
        }
        // A unit given by the entry takes precedence over the material's default auxiliary unit.
        DynamicObject auxUnit = auxptyUnit != null ? auxptyUnit : material.getDynamicObject("auxptyunit");
        DynamicObject baseUnit = entry.getDynamicObject(baseUnitKey);
        // Without both units no conversion is possible, so the auxiliary quantity is reset to zero
        // instead of keeping an old value.
        if (auxUnit == null || baseUnit == null) {
            entry.set(auxQtyKey, BigDecimal.ZERO);
            return;
        }
        // In auxiliary-to-base direction a nonzero auxiliary quantity was entered by the user and
        // is kept. A zero one is still derived from the base quantity.
        if (CONVERT_AUX_TO_BASE.equals(material.getString("unitconvertdir"))
            && entry.getBigDecimal(auxQtyKey).compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        BigDecimal auxQty = UnitConvertHelper.calculateNewQty(entry.getBigDecimal(baseQtyKey), (Long)auxUnit.getPkValue(),
            (Long)baseUnit.getPkValue(), (Long)material.getPkValue(), msg);
        // The converter reports problems only through msg. A failure is just logged, and a null
        // result is stored as zero below.
        if (msg.length() > 0) {
            logger.info("AuxQtyAndUnitHelper.changeUntAndQty：辅助数量换算失败，" + msg);
        }
        entry.set(auxQtyKey, auxQty == null ? BigDecimal.ZERO : auxQty);
    }
}
