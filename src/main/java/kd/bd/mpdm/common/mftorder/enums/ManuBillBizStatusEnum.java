/*
 * Business status codes of an order entry, each pairing a stored code with a localized display
 * name.
 */
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生产工单分录业务状态
 */
public enum ManuBillBizStatusEnum {
    NORMAL("A", "正常", "ManuBillBizStatusEnum_0"),
    HANGUP("B", "挂起", "ManuBillBizStatusEnum_1");

    private final String value;
    private final String name;
    private final String resId;

    ManuBillBizStatusEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is looked up by resId on each call, with the built-in text as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "bd-mpdm-common", new Object[0]);
    }
}
