/*
 * Plan status codes of an order entry, each pairing a stored code with a localized display name
 * looked up in bd-mpdm-common.
 */
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生产工单分录计划状态
 */
public enum ManuBillPlanStatusEnum {
    PLAN("A", "计划", "ManuBillPlanStatusEnum_0"),
    PLANSURE("B", "计划确认", "ManuBillPlanStatusEnum_1"),
    TRANSMIT("C", "下达", "ManuBillPlanStatusEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    ManuBillPlanStatusEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looked up by resId on each call, with the built-in text as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "bd-mpdm-common", new Object[0]);
    }
}
