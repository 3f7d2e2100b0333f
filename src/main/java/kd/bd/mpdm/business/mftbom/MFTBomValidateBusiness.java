/*
 * Decides whether auxiliary attributes must be entered on a BOM line and leaves the material check
 * to MaterialHelper.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM校验业务
 */
public class MFTBomValidateBusiness {

    private MFTBomValidateBusiness() {
    }

    /**
     * 辅助属性是否必录：业务类型BOM(用途B)不要求辅助属性，其余BOM类型下启用了辅助属性的物料必录
     *
     * @param material  产品、组件或联副产品的物料(物料或物料生产信息)
     * @param bomType   BOM类型
     * @param createOrg 创建组织
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        // Parsed as material null, or bomType present with purpose "B"; a null bomType does not
        // exempt the line.
        if (material == null || bomType != null && "B".equals(bomType.getString("purpose"))) {
            return false;
        }
        return MaterialHelper.isUseAuxpty(material);
    }
}
