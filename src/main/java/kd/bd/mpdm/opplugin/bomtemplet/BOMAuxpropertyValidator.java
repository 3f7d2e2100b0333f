/*
 * Checks that a BOM fills in an auxiliary property wherever its material requires one, on the
 * header, the co/by-product rows and the component rows. validate walks each entity. A BOM type is
 * required, and type purpose "B" is exempt from everything after that. For other BOMs it checks
 * the header material and its auxiliary property, then calls copEntryValidate and entryValidate.
 * Whether a property is required comes from MFTBomValidateBusiness.isAuxpMustInput, given the
 * material, the BOM type and the creating org. A header failure skips the row checks for that BOM.
 * The row checks report every failing row.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BOMAuxpropertyValidator extends AbstractValidator {

    /**物料主档**/
    private static final String MASTERID = "masterid";
    /**物料编码字段**/
    private static final String NUMBER = "number";

    @Override
    public void validate(){
        ExtendedDataEntity[] objs = this.getDataEntities();
        if(objs != null && objs.length > 0){
            // 循环校验数据
            for(ExtendedDataEntity obj : objs){
                DynamicObject bom = obj.getDataEntity();
                // 主表->产品编码
                DynamicObject matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"material");
                if(bom.getDataEntityType().getProperties().containsKey("materialid")){
                    matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"materialid");
                }
                // 主表->BOM类型
                DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,"type");
                // 判断产品编码、BOM类型是否为空，不能为空
                if(typeObj == null){
                    // Without a type there is no purpose to test and nothing to pass to
                    // isAuxpMustInput, so the BOM gets this one error and is skipped.
                    this.addErrorMessage(obj,ResManager.loadKDString("产品编码、BOM类型必录。","BOMAuxpropertyValidator_6","bd-mpdm-opplugin"));
                    continue;
                }
                // 判断BOM类型是否为‘业务类型BOM’，如果不是‘业务类型BOM’则执行该校验
                String purpose = typeObj.getString("purpose");
                // BOMs whose type purpose is "B" skip the material check, the auxiliary property
                // check and both row checks.
                if(!"B".equals(purpose)) {
                    // 主表-->创建组织
                    DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                    // 判断产品编码、BOM类型是否为空，不能为空
                    if (matInfoObj == null) {
                        this.addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。", "BOMAuxpropertyValidator_6", "bd-mpdm-opplugin"));
                        // A BOM with a missing material is not checked further, because
                        // isAuxpMustInput needs a material.
                        continue;
                    }
                    // 判断辅助属性是否必录
                    boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, typeObj, createOrg);
                    // 主表->辅助属性
                    DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                    // 辅助属性必录但未填写
                    if (auxpty == null && isAuxpMustInput) {
                        // The number is only used in the message; for production-info materials
                        // (bd_materialmftinfo) it is read from the master record under masterid.
                        String number = "";
                        // 判断物料是否为生产信息
                        if ("bd_materialmftinfo".equals(matInfoObj.getDataEntityType().getName())) {
                            DynamicObject matObj = matInfoObj.getDynamicObject(MASTERID);
                            number = DynamicObjDataUtil.getDynamicObjectStringData(matObj, NUMBER);
                        } else {
                            number = DynamicObjDataUtil.getDynamicObjectStringData(matInfoObj, NUMBER);
                        }
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码[%1$s]启用了辅助属性，请填写“辅助属性”。", "BOMAuxpropertyValidator_3", "bd-mpdm-opplugin"), number));
                        // After a header error the row checks are skipped, so at most one
                        // header-level message is added per BOM.
                        continue;
                    }
                    // 联副产品校验
                    copEntryValidate(bom, obj);
                    // 组件校验
                    entryValidate(bom,obj);
                }
            }
        }
    }

    /**
     * 组件分录校验
     * @param bom
     * @param obj
     */
    public void entryValidate(DynamicObject bom,  ExtendedDataEntity obj){
        // 主表-->BOM类型
        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
        // 主表-->创建组织
        DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
        // 接收带包装的组件分录
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
        // 定义组件分录集合，默认值null
        DynamicObjectCollection entrys = null;
        // 获取组件分录集合
        if (entryObj instanceof DynamicObjectCollection) {
            // The entry value is read as a plain Object and cast only when it is a collection; any
            // other value leaves entrys null and is reported as empty.
            entrys = (DynamicObjectCollection) entryObj;
        }
        // 判断组件分录集合是否为空，如果为空则添加错误信息
        if(entrys == null || entrys.isEmpty()){
            this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件分录不能为空。","BOMAuxpropertyValidator_1","bd-mpdm-opplugin")));
            // With no component rows there is nothing to check row by row.
            return;
        }
        // 循环组件分录，校验分录辅助属性是否录入
        for(int i = 0;i < entrys.size(); i++){
            DynamicObject entry = entrys.get(i);
            // 获取分录中的物料
            DynamicObject entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrymaterial");
            // Same override as the header: "entrymaterialid", when the row type has it, wins over
            // "entrymaterial".
            if(entry.getDataEntityType().getProperties().containsKey("entrymaterialid")){
                entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrymaterialid");
            }
            // 如果组件为空，则添加错误信息
            if(entryMatInfoObj == null){
                this.addErrorMessage(obj,ResManager.loadKDString("请填写组件编码。","BOMAuxpropertyValidator_5","bd-mpdm-opplugin"));
                // The loop goes on after a missing component, so one save can report several rows.
                continue;
            }
            // 判断辅助属性是否必录
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatInfoObj, typeObj, createOrg);
            DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entryauxproperty");
            // 辅助属性必录但未填写
            if(entryauxproperty == null && isAuxpMustInput){
                String number = "";
                // 判断物料是否为生产信息
                if("bd_materialmftinfo".equals(entryMatInfoObj.getDataEntityType().getName())){
                    DynamicObject entryMatObj = entryMatInfoObj.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatObj,NUMBER);
                }else{
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatInfoObj,NUMBER);
                }
                // Row numbers are one-based: the row at index 2 is reported as row 3.
                this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]启用了辅助属性，请填写“辅助属性”。","BOMAuxpropertyValidator_4","bd-mpdm-opplugin"),i + 1,number));
            }
        }
    }

    /**
     * 联副产品分录校验
     */
    public void copEntryValidate(DynamicObject bom, ExtendedDataEntity obj){
        // 主表-->BOM类型
        DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
        // 主表-->创建组织
        DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
        // Unlike the component rows, no co/by-product rows is not an error; a null collection
        // returns and an empty one just loops zero times.
        DynamicObjectCollection copEntryCol = bom.getDynamicObjectCollection("copentry");
        if(copEntryCol == null){
            return;
        }
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject entry = copEntryCol.get(i);
           // "copentrymaterial" is read directly from the row, then replaced by
           // "copentrymaterialid" when the row type defines it.
           DynamicObject copEntryMaterial = entry.getDynamicObject("copentrymaterial");
            if(entry.getDataEntityType().getProperties().containsKey("copentrymaterialid")){
                copEntryMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "copentrymaterialid");
            }
            // Rows without a material are skipped silently here, whereas a component row without
            // one gets an error.
            if(copEntryMaterial != null){
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterial, typeObj, createOrg);
                DynamicObject copEntryAuxProperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "copentryauxproperty");
                // 辅助属性必录但未填写
                if(copEntryAuxProperty == null && isAuxpMustInput){
                    String number = "";
                    // 判断物料是否为生产信息
                    if("bd_materialmftinfo".equals(copEntryMaterial.getDataEntityType().getName())){
                        DynamicObject copEntryMatObj = copEntryMaterial.getDynamicObject(MASTERID);
                        number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMatObj,NUMBER);
                    }else{
                        number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMaterial,NUMBER);
                    }
                    // As with components, the reported row is i + 1, one-based.
                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("联副产品分录第%1$s行,物料编码[%2$s]启用了辅助属性，请填写“辅助属性”。","BOMAuxpropertyValidator_7","bd-mpdm-opplugin"),(i + 1),number));
                }
            }
        }
    }
}
