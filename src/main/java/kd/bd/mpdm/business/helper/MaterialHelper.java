/*
 * Answers per-material flags by reading them from the material master. getMaster follows masterid
 * when the object's type has that property and it is filled, and otherwise uses the object itself.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料相关判断：物料(生产信息时取其物料主档)是否启用物料版本、是否启用辅助属性
 */
public class MaterialHelper {

    private static final String MASTERID = "masterid";

    private MaterialHelper() {
    }

    /**
     * 物料是否启用了版本管理
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        DynamicObject master = getMaster(material);
        // A null material gives false, never null, despite the Boolean return type.
        return master != null && master.getBoolean("isenablematerialversion");
    }

    /**
     * 物料是否启用了辅助属性
     */
    public static Boolean isUseAuxpty(DynamicObject material) {
        DynamicObject master = getMaster(material);
        return master != null && master.getBoolean("isuseauxpty");
    }

    /**
     * 物料生产信息、物料计划信息等通过masterid引用物料主档，物料本身直接返回
     */
    private static DynamicObject getMaster(DynamicObject material) {
        if (material == null) {
            return null;
        }
        // The check uses the entity type's declared properties, so types without masterid are read
        // directly.
        if (material.getDataEntityType().getProperties().containsKey(MASTERID)) {
            DynamicObject master = material.getDynamicObject(MASTERID);
            if (master != null) {
                return master;
            }
        }
        return material;
    }
}
