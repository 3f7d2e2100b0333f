/*
 * Validates BOM records during save, submit and audit. For each entity it checks the required
 * fields and fills a blank control strategy. It then builds two filter lists: one finds other BOMs
 * that share the same key fields, so they can be reported as duplicates, and the other requires
 * that a BOM with a replacement number has a matching base BOM without one. For pdm_ecobom, the
 * duplicate query runs only when isEcoInitVersion finds an initial-version entry, and the base-BOM
 * check is skipped. The BomUtils caches that were used are cleared in a finally block.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM校验
 *
 */
public class BOMSaveValidator extends AbstractValidator {

    /**
     * Route to the scm database, used by the raw SQL in isEcoInitVersion.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * 数据校验
     */
    public void validate() {

        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        // A null or empty batch has nothing to check.
        if (objs == null || objs.length <= 0) {
            return;
        }
        //保存、提交、审核
        if (!"save".equalsIgnoreCase(operate) && !"submit".equalsIgnoreCase(operate) && !"audit".equalsIgnoreCase(operate)) {
            return;
        }
        // qFilterList drives the duplicate search and repFilterList drives the base-BOM check;
        // both are reused for every entity in the batch.
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        List<QFilter> repFilterList = new ArrayList<>();
        // These flags record which BomUtils caches were touched, so the finally block clears only
        // those.
        boolean isUseBomCtrlStrategyCache = false;
        boolean isUseBomOrgFilterCache = false;

        try {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom == null) {
                    continue;
                }
                IDataEntityType mainEntityType = bom.getDataEntityType();
                if (mainEntityType == null) {
                    continue;
                }
                String entityKey = mainEntityType.getName();
                // Clearing is required because the lists are shared; otherwise filters from the
                // previous entity would narrow this entity's queries.
                qFilterList.clear();
                repFilterList.clear();

                //fid=0的保存不排除自身
                Long id = (Long) bom.getPkValue();
                // An unsaved record has pk 0 and cannot match itself, so only a saved record is
                // excluded by id from the duplicate search; repFilterList gets no such exclusion.
                if (!"0".equalsIgnoreCase(id.toString())) {
                    QFilter qFilter = new QFilter("id", "!=", id);
                    qFilterList.add(qFilter);
                }

                // 检验：有【创建组织、产品编码、BOM类型、版本号、替代号、辅助属性】等字段确定唯一性
                String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
                if(StringUtils.isBlank(ctrlStrategy)) {
                    // A blank strategy is taken from the cache for this entity key and written
                    // back onto the BOM, so later steps and the saved data see it.
                    ctrlStrategy = BomUtils.getBomCtrlStrategyCache(entityKey);
                    isUseBomCtrlStrategyCache = true;
                    bom.set("ctrlstrategy",ctrlStrategy);
                }
                DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                if (createOrg == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“创建组织”。", "BOMSaveValidator_6", "bd-mpdm-opplugin")));
                    continue;
                }
                // The org scope of the duplicate search depends on the control strategy; a null
                // filter adds no org restriction.
                QFilter qFilter = BomUtils.getBomOrgFilterCache(createOrg, entityKey, ctrlStrategy);
                isUseBomOrgFilterCache = true;
                if(qFilter !=null){
                    qFilterList.add(qFilter);
                }


                // The base-BOM check uses plain equality on the create org instead of the cached
                // org filter.
                qFilter = new QFilter("createorg", "=", createOrg.getLong("id"));
                repFilterList.add(qFilter);

                String fieldName = "material";
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
                // Entities that have a materialid property are matched on that field instead of
                // material.
                if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                    material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                    fieldName = "materialid";
                }

                if (material == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "BOMSaveValidator_7", "bd-mpdm-opplugin")));
                    continue;
                }
                String entityName = material.getDynamicObjectType().getName();
                // A manufacturing-info material is matched through its masterid on materialid,
                // whatever fieldName holds.
                if ("bd_materialmftinfo".equals(entityName)) {
                    DynamicObject matObj = material.getDynamicObject("masterid");
                    QFilter materialFilter = new QFilter("materialid", "=", matObj.getLong("id"));
                    qFilterList.add(materialFilter);
                    repFilterList.add(materialFilter);
                } else {
                    Long matId = (Long) material.getPkValue();
                    QFilter materialFilter = new QFilter(fieldName, "=", matId);
                    qFilterList.add(materialFilter);
                    repFilterList.add(materialFilter);
                }


                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                if (type == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "BOMSaveValidator_8", "bd-mpdm-opplugin")));
                    continue;
                }
                QFilter typeFilter = new QFilter("type", "=", type.getPkValue());
                qFilterList.add(typeFilter);
                repFilterList.add(typeFilter);

                String purpose = type.getString("purpose");
                DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
                // This is true only when purpose is "C" and configuredcode is null; the entity
                // then skips the remaining checks without an error.
                if (!(!"C".equals(purpose) || configuredcode != null)) {
                    continue;
                }

                if (configuredcode != null && "C".equals(purpose)) {
                    QFilter configuredCodeFilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                    qFilterList.add(configuredCodeFilter);
                    repFilterList.add(configuredCodeFilter);
                }

                Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");

                // BOM版本号不为空
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");

                // A version is mandatory when the material has versioning enabled or the BOM type
                // has isversion set.
                if (version == null && (isEnableMaterVersion || isVersion)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "BOMSaveValidator_9", "bd-mpdm-opplugin")));
                    continue;
                }
                // A missing version becomes 0, so the filter matches records that also have no
                // version.
                Long versionPK = 0L;
                if (version != null) {
                    versionPK = Long.parseLong(version.getPkValue().toString());
                }
                QFilter versionFilter = new QFilter("version", "=", versionPK);
                qFilterList.add(versionFilter);
                repFilterList.add(versionFilter);


                // 检验是否有辅助属性
                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                // 检验是否有替代号
                DynamicObject replace = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "replaceno");

                // A missing replacement number becomes 0. This filter goes only into qFilterList,
                // because the base-BOM check adds its own replaceno = 0 below.
                Long replacepk = 0L;
                if (replace != null) {
                    replacepk = Long.parseLong(replace.getPkValue().toString());
                }
                QFilter replaceNoFilter = new QFilter("replaceno", "=", replacepk);
                qFilterList.add(replaceNoFilter);

                // 检验是否有辅助属性
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                // The aux-property filter is added when a value is set or the material does not
                // use aux properties. If the material uses them but none is set, no filter is
                // added and every aux value matches.
                if (auxpty != null || !isUseAuxpty) {
                    Long auxptypk = 0L;
                    if (auxpty != null) {
                        auxptypk = Long.parseLong(auxpty.getPkValue().toString());
                    }
                    QFilter auxptyFilter = new QFilter("auxproperty", "=", auxptypk);
                    qFilterList.add(auxptyFilter);
                    repFilterList.add(auxptyFilter);
                }


                if (StringUtils.isNotBlank(entityKey) && !qFilterList.isEmpty()) {

                    DynamicObjectCollection exists = null;
                    // For pdm_ecobom, exists stays an empty collection unless the ECO entry is an
                    // initial version, in which case no duplicate error can arise.
                    if ("pdm_ecobom".equals(entityKey)) {
                        exists = new DynamicObjectCollection();

                        if (isEcoInitVersion(bom)) {
                            exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName",
                                    qFilterList.toArray(new QFilter[qFilterList.size()]));
                        }
                    } else {
                        exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName",
                                qFilterList.toArray(new QFilter[qFilterList.size()]));
                    }

                    StringBuilder error = new StringBuilder();
                    StringBuilder msg = new StringBuilder();
                    if ("pdm_ecobom".equals(entityKey)) {
                        msg.append(ResManager.loadKDString("工程变更单为初始版本时,", "BOMSubmitValidator_61", "bd-mpdm-opplugin"));
                    }
                    // %1$s receives the create org name and %2$s the joined list of matching BOMs.
                    msg.append(ResManager.loadKDString("在使用组织[%1$s]下存在“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”", "BOMSaveValidator_17", "bd-mpdm-opplugin"));
                    if ("C".equals(purpose)) {
                        msg.append(ResManager.loadKDString("、“配置号”", "BOMSaveValidator_19", "bd-mpdm-opplugin"));
                    }
                    msg.append(ResManager.loadKDString("相同的BOM数据[%2$s]，请至少修改一项。", "BOMSaveValidator_18", "bd-mpdm-opplugin"));

                    // Each match is shown as number(org), joined with "、". For example, two hits
                    // give "B01(OrgA)、B02(OrgA)".
                    for (DynamicObject o : exists) {
                        if (error.length() > 0) {
                            error.append("、");
                        }
                        error.append(String.format("%1$s(%2$s)", o.getString("number"), o.getString("orgName")));
                    }
                    // Only found duplicates raise an error; an empty result passes.
                    if (error.length()> 0) {
                        this.addErrorMessage(obj,
                                String.format(msg.toString(),
                                        DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"),
                                        error.toString()));
                    }
                }

                DynamicObject replaceno = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "replaceno");
                // The base-BOM check runs only when the BOM carries a replacement number.
                if (replaceno != null && StringUtils.isNotBlank(entityKey) && !repFilterList.isEmpty()) {
                    // The query looks for a base BOM with the same create org, material, type,
                    // version, aux property and configured code, but with no replacement number.
                    QFilter noReplaceNoFilter = new QFilter("replaceno", "=", 0L);
                    repFilterList.add(noReplaceNoFilter);

                    DynamicObjectCollection exists = null;
                    // For pdm_ecobom, no query runs and exists stays null, so the check below
                    // never reports an error for it.
                    if (!"pdm_ecobom".equals(entityKey)) {
                        exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName",
                                repFilterList.toArray(new QFilter[repFilterList.size()]));
                    }

                    StringBuilder msg = new StringBuilder();
                    msg.append(ResManager.loadKDString("不存在相同\"创建组织\"、\"产品编码\"、\"BOM类型\"、\"版本号\"、\"辅助属性\"", "BOMSaveValidator_21", "bd-mpdm-opplugin"));
                    if ("C".equals(purpose)) {
                        msg.append(ResManager.loadKDString("、\"配置号\"", "BOMSaveValidator_22", "bd-mpdm-opplugin"));
                    }

                    msg.append(ResManager.loadKDString("相同的BOM数据，请至少修改一项。", "BOMSaveValidator_20", "bd-mpdm-opplugin"));
                    // The error is raised when the query ran and found no base BOM.
                    if (exists != null && exists.isEmpty()) {
                        this.addErrorMessage(obj, msg.toString());
                    }

                }
            }
        } finally {
            // Clearing happens in finally, so the caches are released even when validation throws.
            if(isUseBomOrgFilterCache){
                BomUtils.removeBomOrgFilterCeche();
            }
            if(isUseBomCtrlStrategyCache){
                BomUtils.removeBomCtrlStrategyCeche();
            }
        }

    }

    /**
     * 工程变更单选择FENTRYVERSIONCONTROL ->初始版本:D
     */
    private boolean isEcoInitVersion(DynamicObject bom) {
        boolean isExists = false;
        // Entries with version control 'D' mark the initial version, as the method comment states.
        String querySql = "select fentryid from t_pdm_bomecopentry where fecobomid  = ? and fentryversioncontrol  = 'D' ";
        try (DataSet ds = DB.queryDataSet(BOMSaveValidator.class.getName() + "_isEcoInitVersion", scmDBRoute, querySql, new Object[]{bom.getPkValue()})) {
            // Any returned row means an initial-version entry exists, so the result is true; no
            // rows leave it false.
            for (Row row : ds) {
                isExists = true;
            }
        }
        return isExists;
    }
}
