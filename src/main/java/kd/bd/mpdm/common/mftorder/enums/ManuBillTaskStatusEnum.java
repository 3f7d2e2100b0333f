/*
 * Task status codes of an order entry, from not started through started, finished and partly
 * finished, each pairing a stored code with a localized name.
 */
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生产工单分录任务状态
 */
public enum ManuBillTaskStatusEnum {
    NOBEGINWORK("A", "未开工", "ManuBillTaskStatusEnum_0"),
    BEGINWORK("B", "开工", "ManuBillTaskStatusEnum_1"),
    ENDWORK("C", "完工", "ManuBillTaskStatusEnum_2"),
    SOMEENDWORK("D", "部分完工", "ManuBillTaskStatusEnum_3");

    private final String value;
    private final String name;
    private final String resId;

    ManuBillTaskStatusEnum(String value, String name, String resId) {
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
