/*
 * Product type codes of an order entry; only the main product code "C" is defined.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录产品类型
 */
public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
