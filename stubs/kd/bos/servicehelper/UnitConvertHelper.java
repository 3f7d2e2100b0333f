/* Stand-in of the Kingdee Cosmic platform (kd.bos): unit conversion from the stored conversion records */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {

    /** The quantity in the old unit expressed in the new unit, by the conversion record bd_measureunitconv (material
     *  or none for all materials, srcunit, desunit, numerator, denominator: 1 srcunit = numerator/denominator desunit,
     *  read both ways, as BaseDataServiceHelper.getMUConv gives it), rounded to the new unit's precision (bd_measureunits.precision, half up). Without a conversion
     *  the message says so and the answer is zero. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long newUnitId, Long oldUnitId, Long materialId,
        StringBuilder errMsg) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, oldUnitId, newUnitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            errMsg.append("no conversion from unit ").append(oldUnitId).append(" to ").append(newUnitId);
            return BigDecimal.ZERO;
        }
        BigDecimal newQty = qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
            MathContext.DECIMAL64);
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(newUnitId, "bd_measureunits");
        return unit != null && unit.containsProperty("precision")
            ? newQty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP) : newQty;
    }
}
