/* Stand-in of the Kingdee Cosmic platform (kd.bos): unit conversion from the stored conversion records */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {

    /** The quantity in the old unit expressed in the new unit, by the conversion record bd_measureunitconv (material
     *  or none for all materials, srcunit, desunit, numerator, denominator: 1 srcunit = numerator/denominator desunit,
     *  read both ways), rounded to the new unit's precision (bd_measureunits.precision, half up). Without a conversion
     *  the message says so and the answer is zero. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long newUnitId, Long oldUnitId, Long materialId,
        StringBuilder errMsg) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal[] rate = {BigDecimal.ONE, BigDecimal.ONE};
        if (!newUnitId.equals(oldUnitId)) {
            rate = rate(materialId, oldUnitId, newUnitId);
            if (rate == null) {
                BigDecimal[] back = rate(materialId, newUnitId, oldUnitId);
                rate = back == null ? null : new BigDecimal[] {back[1], back[0]};
            }
        }
        if (rate == null || rate[1].signum() == 0) {
            errMsg.append("no conversion from unit ").append(oldUnitId).append(" to ").append(newUnitId);
            return BigDecimal.ZERO;
        }
        BigDecimal newQty = qty.multiply(rate[0]).divide(rate[1], MathContext.DECIMAL64);
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(newUnitId, "bd_measureunits");
        return unit != null && unit.containsProperty("precision")
            ? newQty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP) : newQty;
    }

    /** {numerator, denominator} of the material's own conversion record, else of a general one, or null. */
    private static BigDecimal[] rate(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        BigDecimal[] general = null;
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator",
            filter.toArray())) {
            BigDecimal[] ratio = {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
            if (conv.getLong("material") == materialId) {
                return ratio;
            }
            if (conv.getLong("material") == 0L) {
                general = ratio;
            }
        }
        return general;
    }
}
