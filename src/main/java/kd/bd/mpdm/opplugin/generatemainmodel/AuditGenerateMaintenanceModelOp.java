/*
 * Runs during the audit of a bill that carries up to four maintenance model levels (modelone,
 * modelmpdone, modeltwo, modeltrd) and makes sure each filled level exists as a
 * mpdm_maintenequipmodel record linked to the level above it. Before the loop it caches existing
 * models by group number plus name, and reads the type configuration table both ways (number to
 * id, id to number). Inside one transaction, each bill's level values are checked by the tree
 * utility. Missing models are then created and saved, existing ones get their parent node id
 * rewritten, and the resulting ids are written back to the bill's f7 reference fields. modelMap is
 * shared across bills, so a model created for one bill is reused by later bills in the same call.
 */
package kd.bd.mpdm.opplugin.generatemainmodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.modeltype.utils.MrTypeInsertDeleteTreeCheckUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 审核时生成保养机型的操作插件
 */
public class AuditGenerateMaintenanceModelOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the four text level fields read by getSourceMap and the four matching f7 reference
     * fields that the audit writes back.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("modelone");
        e.getFieldKeys().add("modelmpdone");
        e.getFieldKeys().add("modeltwo");
        e.getFieldKeys().add("modeltrd");
        e.getFieldKeys().add("modeltrdf7");
        e.getFieldKeys().add("modelonef7");
        e.getFieldKeys().add("modelmpdonef7");
        e.getFieldKeys().add("modeltwof7");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 1:创建保养机型辅助集合及保养机型类型配置基础资料集合
        HashMap<String, Long> modelMap = getModelMap();
        // configMap maps a type configuration number to its id and sets the group of new models;
        // resConfigMap maps that id back to the number so saved models can be keyed by field
        // again.
        HashMap<String, Long> configMap = new HashMap<>(8);
        HashMap<Long, String> resConfigMap = new HashMap<>(8);
        getConfigMap(configMap, resConfigMap);
        // 2:循环单据更新机型字段
        DynamicObject[] dataEntities = e.getDataEntities();
        // One required transaction spans the loop over all bills, so marking it for rollback on a
        // cancel also covers models already saved for earlier bills in this call.
        try (TXHandle tx = TX.required()) {
            for (DynamicObject dataEntity : dataEntities) {
                // 2.1:调用树形插件校验，并获取新增的机型字段
                HashMap<String, String> sourceMap = getSourceMap(dataEntity);
                HashMap<String, Long> resultMap = new HashMap<>(8);
                List<String> errorinfo = new ArrayList<>(2);
                // The tree utility receives the four field values. When it returns false, the
                // whole operation is cancelled with the bill number and the first entry it put
                // into errorinfo, and the remaining bills are not processed.
                if (!MrTypeInsertDeleteTreeCheckUtil.insert(sourceMap, errorinfo)){
                    e.setCancelMessage(String.format(ResManager.loadKDString("%s   处有多个上级，请修改数据。", "AuditGenerateMaintenanceModelOp_3", "bd-mpdm-opplugin", new Object[0]),dataEntity.get("number")+"，"+errorinfo.get(0)));
                    e.setCancel(true);
                    tx.markRollback();
                    return;
                }

                // 2.2:创建可引用的动态对象
                HashMap<String, DynamicObject> needCreateDObjsMap = createNewMaintenDynamicObject(sourceMap, modelMap, resultMap, configMap, dataEntity);
                // 2.3:获取新增的保养机型对象集合保存到数据库
                if (!ObjectUtils.isEmpty(needCreateDObjsMap) && needCreateDObjsMap.size() > 0) {
                    // Only models missing from modelMap are saved here. The array returned by save
                    // is used below because it carries the generated primary keys.
                    DynamicObject[] saveCollection = (DynamicObject[]) SaveServiceHelper.save(needCreateDObjsMap.values().toArray(new DynamicObject[0]));
                    for (DynamicObject dobj : saveCollection) {
                        // Registers the new model under group number plus number, the same shape
                        // as the keys from getModelMap, since number and name are equal for new
                        // models. A later bill with the same value then finds it instead of
                        // creating a duplicate.
                        modelMap.put(resConfigMap.get(dobj.getLong("group")) + dobj.getString("number"), (Long) dobj.getPkValue());
                        // The group number is the field key the model was created for, so
                        // resultMap stays keyed by field, e.g. modeltwo to the new id.
                        resultMap.put(resConfigMap.get(dobj.getLong("group")), (Long) dobj.getPkValue());
                    }
                    // 2.4:tracehandler保存
                    BaseDataServiceHelper.baseDataAddnewHandler(saveCollection);
                }
                // 2.5:更新上级编码
                List<DynamicObject> updateObjs = new ArrayList<>(8);
                // Only models that already existed get their parent rewritten here, because new
                // models received pnodeid when created; modelone is the top level and has no call.
                // After the update, each resultMap key k is written to bill field k plus f7, e.g.
                // modeltrd to modeltrdf7.
                setParentId(needCreateDObjsMap, sourceMap, "modelmpdone", "modelone", resultMap, updateObjs);
                setParentId(needCreateDObjsMap, sourceMap, "modeltwo", "modelmpdone", resultMap, updateObjs);
                setParentId(needCreateDObjsMap, sourceMap, "modeltrd", "modeltwo", resultMap, updateObjs);
                // 2.6:保存更新后的保养机型字段对象
                SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
                // 2.7:更新生成单据的保养机型对象引用字段
                resultMap.keySet().forEach(key -> dataEntity.set(key + "f7", resultMap.get(key)));
            }
        }
    }

    /**
     * 功能描述:设置上级编码(该字段无法直接填写，只能根据上级字段填写上下级编码)
     *
     * @param needCreateDObjsMap:新增保养机型动态对象集合
     * @param sourceMap：单据字段map
     * @param model：对应的当前字段
     * @param pmodel：对应的父级字段
     * @param resultMap：保存后的机型对应字段map
     * @param updateObjs：需要更新的对象集合
     */
    private void setParentId(HashMap<String, DynamicObject> needCreateDObjsMap, HashMap<String, String> sourceMap, String model, String pmodel,
                             HashMap<String, Long> resultMap, List<DynamicObject> updateObjs) {
        // Acts only on a level that was found in modelMap rather than created (it has an id but no
        // entry in needCreateDObjsMap) and whose parent level on the bill is filled in.
        if (!needCreateDObjsMap.containsKey(model) && resultMap.get(model) != null && !isEmpty(sourceMap.get(pmodel)) && !"".equals(sourceMap.get(pmodel))) {
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle(resultMap.get(model), "mpdm_maintenequipmodel");
            // The parent node id is the parent field key followed by its value, e.g. modelmpdone
            // with value X gives modelmpdoneX, the same shape as the lookup keys.
            dObj.set("pnodeid", pmodel + sourceMap.get(pmodel));
            updateObjs.add(dObj);
        }
    }

    /**
     * 功能描述:判空
     *
     * @param obj：
     * @return java.lang.boolean
     */
    private boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    private void getConfigMap(HashMap<String, Long> configMap, HashMap<Long, String> resConfigMap) {
        // Reads every configuration row without a filter. createNewMaintenDynamicObject looks up a
        // group by the field key itself, so a field key with no matching configuration number
        // leaves the group null.
        DynamicObjectCollection filterCollection = QueryServiceHelper.query("mpdm_mrtypeconfigtable", "number,id", null);
        for (DynamicObject dObj : filterCollection) {
            configMap.put(dObj.getString("number"), dObj.getLong("id"));
            resConfigMap.put(dObj.getLong("id"), dObj.getString("number"));
        }
    }

    /**
     * 功能描述:获取保养机型对象
     *
     * @return java.util.HashMap<java.lang.String, java.lang.Long>
     */
    private HashMap<String, Long> getModelMap() {
        HashMap<String, Long> modelMap = new HashMap<>(16);
        // Keys are group number concatenated with model name, e.g. group modeltwo and name A1 give
        // modeltwoA1; a later row with the same key overwrites an earlier one.
        DynamicObjectCollection filterCollection = QueryServiceHelper.query("mpdm_maintenequipmodel", "concat(group.number,name) as nodeid,id", null);
        for (DynamicObject dObj : filterCollection) {
            modelMap.put(dObj.getString("nodeid"), dObj.getLong("id"));
        }
        return modelMap;
    }

    /**
     * 功能描述:创建保养机型动态对象
     *
     * @param sourceMap：单据字段map
     * @param modelMap：机型对象集合
     * @param resultMap：机型-id集合
     * @param configMap：机型type-id集合
     * @return java.util.HashMap<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
     */
    private HashMap<String, DynamicObject> createNewMaintenDynamicObject(Map<String, String> sourceMap, Map<String, Long> modelMap,
                                                                         Map<String, Long> resultMap, Map<String, Long> configMap, DynamicObject dataEntity) {
        // Returns new, unsaved models keyed by field key. Values already found in modelMap go into
        // resultMap instead, and null or empty values are skipped.
        HashMap<String, DynamicObject> needCreateDObjsMap = new HashMap<>(8);
        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            if (sourceMap.get(entry.getKey()) == null || "".equals(sourceMap.get(entry.getKey()))) {
                continue;
            }
            // The lookup key is field key plus value, which matches the group number plus name in
            // modelMap when the group number equals the field key.
            if (!ObjectUtils.isEmpty(modelMap) && modelMap.containsKey(entry.getKey() + sourceMap.get(entry.getKey()))) {
                resultMap.put(entry.getKey(), modelMap.get(entry.getKey() + sourceMap.get(entry.getKey())));
                continue;
            }
            // Number and name both take the bill value. The record gets status C, enable 1 and
            // control strategy 5, the bill's org as creating org, the current user as creator and
            // auditor, and the current time as audit time.
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mpdm_maintenequipmodel");
            data.set("number", sourceMap.get(entry.getKey()));
            data.set("name", sourceMap.get(entry.getKey()));
            data.set("group", configMap.get(entry.getKey()));
            data.set("status", 'C');
            data.set("createorg", ((DynamicObject) dataEntity.get("org")).getPkValue());
            data.set("enable", '1');
            data.set("ctrlstrategy", '5');
            data.set("creator", RequestContext.get().getCurrUserId());
            data.set("auditor", RequestContext.get().getCurrUserId());
            data.set("audittime", new Date());
            // 设置上级编码
            if ("modelmpdone".equals(entry.getKey()) && !"".equals(sourceMap.get("modelone"))) {
                data.set("pnodeid", "modelone" + sourceMap.get("modelone"));
            }
            if ("modeltwo".equals(entry.getKey()) && !"".equals(sourceMap.get("modelmpdone"))) {
                data.set("pnodeid", "modelmpdone" + sourceMap.get("modelmpdone"));
            }
            if ("modeltrd".equals(entry.getKey()) && !"".equals(sourceMap.get("modeltwo"))) {
                data.set("pnodeid", "modeltwo" + sourceMap.get("modeltwo"));
            }

            needCreateDObjsMap.put(entry.getKey(), data);
        }
        return needCreateDObjsMap;
    }

    /**
     * 功能描述:获取单据机型信息
     *
     * @param dataEntity：源单据动态对象
     * @return java.util.HashMap<java.lang.String, java.lang.String>
     */
    private HashMap<String, String> getSourceMap(DynamicObject dataEntity) {
        // The map holds all four level keys even when a value is null; the callers skip null and
        // empty values.
        HashMap<String, String> sourceMap = new HashMap<>(8);
        sourceMap.put("modelone", dataEntity.getString("modelone"));
        sourceMap.put("modelmpdone", dataEntity.getString("modelmpdone"));
        sourceMap.put("modeltwo", dataEntity.getString("modeltwo"));
        sourceMap.put("modeltrd", dataEntity.getString("modeltrd"));
        return sourceMap;
    }
}
