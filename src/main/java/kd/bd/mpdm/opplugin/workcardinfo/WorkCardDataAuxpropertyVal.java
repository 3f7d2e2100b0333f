/*
 * Validator that, for the save and submit operations only, adds one error per data entity whose
 * material has isuseauxpty set but whose auxproperty is empty, naming the material by its number.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 作业卡片辅助属性校验：物料启用了辅助属性时，保存、提交须填写辅助属性。
 */
public class WorkCardDataAuxpropertyVal extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if (!"save".equals(operate) && !"submit".equals(operate)) {
            return;
        }
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObject material = dataEntity.getDynamicObject("material");
            // A row with no material is skipped, so only rows with a material that needs auxiliary
            // properties are reported.
            if (material != null && material.getBoolean("isuseauxpty") && dataEntity.getDynamicObject("auxproperty") == null) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                        "物料%1$s启用了辅助属性，请填写辅助属性。", "WorkCardDataAuxpropertyVal_0", "bd-mpdm-opplugin",
                        new Object[0]), material.getString("number")));
            }
        }
    }
}
