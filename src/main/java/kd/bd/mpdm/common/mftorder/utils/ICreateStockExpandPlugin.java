package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成组件清单的扩展插件：扩展配置(classpath)指定的实现类在按BOM子项生成清单分录后调用
 */
public interface ICreateStockExpandPlugin {

    /**
     * 按子项设置组件清单分录
     *
     * @param stockEntry 组件清单分录
     * @param stock 组件清单
     */
    void setStockEntryByChild(DynamicObject stockEntry, DynamicObject stock);
}
