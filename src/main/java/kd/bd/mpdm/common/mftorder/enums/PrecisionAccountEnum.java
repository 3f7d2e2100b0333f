/*
 * Maps a unit's precision account code to a RoundingMode: 1 is half up, 2 is down, 3 is up.
 */
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式（precisionaccount）：1 四舍五入，2 舍位，3 进位
 */
public enum PrecisionAccountEnum {
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    ROUND_DOWN(2, RoundingMode.DOWN),
    ROUND_UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * @return 精度处理方式对应的舍入方式，未知值按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        // Codes outside 1 to 3, such as 0, fall back to half up instead of failing.
        return RoundingMode.HALF_UP;
    }
}
