/*
 * Rejects saving a BOM type that a record in pdm_mftbom already refers to when its number, purpose
 * or configuration type differs from the stored row in mpdm_bomtype. The check runs only for the
 * "save" operation key. For each entity it first looks for one referencing row, and only then
 * loads the stored values and compares the three fields as strings.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能描述：被BOM维护引用的BOM类型不允许修改编码、用途和配置方式
 */
public class MFTBOMTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if ("save".equals(operateKey)) {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bomType = obj.getDataEntity();
                if (bomType != null) {
                    QFilter qFilter = QFilter.isNotNull("id").and(new QFilter("type.id", "=", bomType.getLong("id")));
                    // Only whether a row comes back matters; the selected "type" field is not
                    // read.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pdm_mftbom", "type", qFilter.toArray());
                    QFilter typeQFilter = new QFilter("id", "=", bomType.getLong("id"));
                    if (dynamicObject != null) {
                        // The stored row is read by the same id as the entity being saved, so the
                        // comparison is against what is currently in the database.
                        DynamicObject bomTypeContent = QueryServiceHelper.queryOne("mpdm_bomtype", "purpose,configtype,number", typeQFilter.toArray());

                        // Null is turned into "" on both sides, so a field that is null in the
                        // database and null in the entity counts as unchanged, and so does one
                        // that is null on one side and "" on the other.
                        String nowPurpose = bomType.getString("purpose")==null?"":bomType.getString("purpose");
                        String dbPurpose = bomTypeContent.getString("purpose")==null?"":bomTypeContent.getString("purpose");
                        String nowConfigtype = bomType.getString("configtype")==null?"":bomType.getString("configtype");
                        String dbConfigtype = bomTypeContent.getString("configtype")==null?"":bomTypeContent.getString("configtype");
                        String nowNumber = bomType.getString("number")==null?"": bomType.getString("number");
                        String dbNumber = bomTypeContent.getString("number")==null?"": bomTypeContent.getString("number");

                        // A change in any one of the three fields adds a single error for the
                        // entity; other fields may change freely even while the type is
                        // referenced.
                        if(!dbPurpose.equals(nowPurpose)||!dbConfigtype.equals(nowConfigtype)||!nowNumber.equals(dbNumber)){
                            this.addErrorMessage(obj, String.format((ResManager.loadKDString("BOM类型被BOM维护引用，不允许修改BOM类型的编码、用途和配置方式。", "MFTBOMTypeSaveValidator_0", "bd-mpdm-opplugin", new Object[0])),new Object[0]));
                        }

                    }
                }
            }
        }
    }

}
