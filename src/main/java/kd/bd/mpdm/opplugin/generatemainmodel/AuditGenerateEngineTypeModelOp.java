/*
 * On audit, makes sure each non-blank level value on an engine-type bill (modelone, modeltwo,
 * modeltrd) exists as an mpdm_engineequipmodel record, and writes the ids back into the bill's f7
 * fields. Existing records are found by level key plus name. Missing ones are created under the
 * mpdm_enginetypeconfig group whose number equals the level key, with pnodeid naming the parent
 * level. All bills run in one transaction, and a rejected bill cancels the whole operation.
 */
package kd.bd.mpdm.opplugin.generatemainmodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.modeltype.utils.EngineTypeInsertDeleteTreeCheckUtil;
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
 * 机型主模型审核生成机型编码主模型
 */
public class AuditGenerateEngineTypeModelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The three level values build the source map, and the three f7 fields receive the
        // resolved ids, so all six must be loaded.
        e.getFieldKeys().add("modelone");
        e.getFieldKeys().add("modeltwo");
        e.getFieldKeys().add("modeltrd");
        e.getFieldKeys().add("modelonef7");
        e.getFieldKeys().add("modeltwof7");
        e.getFieldKeys().add("modeltrdf7");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取存在的机型字符
        Map<String, Long> engineMap = getEngineMap();
        // 是否有一级、二级、三级，同步后的一级、二级、三级的配置的id
        HashMap<String, Long> configMap = new HashMap<>(8);
        // 根据配置的id查询是一级、二级还是三级
        HashMap<Long, String> resConfigMap = new HashMap<>(8);

        // Both maps assume each config number equals a level key: new records take their group
        // from configMap.get(levelKey), and saved records map back to a level through
        // resConfigMap.
        getConfigMap(configMap, resConfigMap);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Saves for every bill run inside this transaction, so marking rollback for one bill also
        // rolls back records saved for earlier bills in the loop.
        try (TXHandle tx = TX.required()) {
            for (DynamicObject dataEntity : dataEntities) {
                // 获取一级、二级、三级信息
                HashMap<String, String> sourceMap = getSourceMap(dataEntity);
                // 查看层级新增情况
                HashMap<String, Long> resultMap = new HashMap<>(9);
                // 校验插入的信息
                List<String> errorinfo = new ArrayList<>(1);
                // On a failed tree check, the bill number and the check's first message form the
                // cancel text, and the method returns, so later bills are not processed.
                if (!EngineTypeInsertDeleteTreeCheckUtil.insert(sourceMap, errorinfo)) {
                    e.setCancelMessage(String.format(ResManager.loadKDString("单据：%s   处有多个上级，请修改数据。", "AuditGenerateEngineTypeModelOp_0", "bd-mpdm-opplugin", new Object[0]),
                        dataEntity.get("number") + "，" + errorinfo.get(0)));
                    e.setCancel(true);
                    tx.markRollback();
                    return;
                }

                // 获取一级、二级、三级新数据对象集合
                HashMap<String, DynamicObject> needCreateDObjsMap = createNewEngineDynamicObject(sourceMap, engineMap, resultMap, configMap, dataEntity);
                // 保存并获取新保存的一级、二级、三级数据对象集合
                if (!ObjectUtils.isEmpty(needCreateDObjsMap) && needCreateDObjsMap.size() > 0) {
                    // Each saved record is mapped back to its level through its group id; for
                    // example, a new modeltwo record with value "B" is stored in engineMap as
                    // "modeltwoB" and in resultMap under "modeltwo".
                    DynamicObject[] saveCollection = (DynamicObject[]) SaveServiceHelper.save(needCreateDObjsMap.values().toArray(new DynamicObject[0]));
                    for (DynamicObject dobj : saveCollection) {
                        engineMap.put(resConfigMap.get(dobj.getLong("group")) + dobj.getString("number"), (Long) dobj.getPkValue());
                        resultMap.put(resConfigMap.get(dobj.getLong("group")), (Long) dobj.getPkValue());
                    }
                    BaseDataServiceHelper.baseDataAddnewHandler(saveCollection);
                }
                // 判断二级上级是否为空，
                List<DynamicObject> updateObjs = new ArrayList<>(8);
                // Parent links are strings such as "modeloneA", not ids, so they stay valid
                // whether the parent was created now or earlier.
                setParentId(needCreateDObjsMap, sourceMap, "modeltwo", "modelone", resultMap, updateObjs);
                setParentId(needCreateDObjsMap, sourceMap, "modeltrd", "modeltwo", resultMap, updateObjs);
                // 保存修改的上级关系
                SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));

                // For example, the resultMap key "modeltwo" writes its id into modeltwof7; blank
                // levels have no entry, so their f7 field is not set.
                resultMap.keySet().forEach(s -> dataEntity.set(s + "f7", resultMap.get(s)));
            }
        }
    }

    private Map<String, Long> getEngineMap() {
        HashMap<String, Long> engineMap = new HashMap<>(50);
        // nodeid joins the group number and the record name, so group "modelone" with name "A"
        // gives "modeloneA", the same form used for lookups when records are created.
        DynamicObjectCollection filterCollection = QueryServiceHelper.query("mpdm_engineequipmodel", "concat(group.number,name) as nodeid,id", null);
        for (DynamicObject dObj : filterCollection) {
            engineMap.put(dObj.getString("nodeid"), dObj.getLong("id"));
        }
        return engineMap;
    }

    private void setParentId(HashMap<String, DynamicObject> needCreateDObjsMap, HashMap<String, String> sourceMap, String model, String pmodel, HashMap<String, Long> resultMap,
                             List<DynamicObject> updateObjs) {
        // Applies only to a level that resolved to an existing record and whose parent value on
        // the bill is non-blank. That record is loaded, and its pnodeid is pointed at the bill's
        // parent level.
        if (!needCreateDObjsMap.containsKey(model) && resultMap.get(model) != null && !isEmpty(sourceMap.get(pmodel)) && !"".equals(sourceMap.get(pmodel))) {
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle(resultMap.get(model), "mpdm_engineequipmodel");
            String pnodeId = "".equals(sourceMap.get(pmodel)) ? "" : pmodel + sourceMap.get(pmodel);
            dObj.set("pnodeid", pnodeId);
            updateObjs.add(dObj);
        }
    }

    private boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    private HashMap<String, DynamicObject> createNewEngineDynamicObject(HashMap<String, String> sourceMap, Map<String, Long> engineMap, HashMap<String, Long> resultMap,
                                                                        HashMap<String, Long> configMap, DynamicObject dataEntity) {
        // 创建新的一级、二级或三级只需要知道level
        HashMap<String, DynamicObject> needCreateDObjsMap = new HashMap<>(8);
        // Blank levels are skipped, and levels already in engineMap only record their id in
        // resultMap; the rest become unsaved objects keyed by level.
        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            if (sourceMap.get(entry.getKey()) == null || "".equals(sourceMap.get(entry.getKey()))) {
                continue;
            }
            if (!isEmpty(engineMap) && engineMap.containsKey(entry.getKey() + sourceMap.get(entry.getKey()))) {
                resultMap.put(entry.getKey(), engineMap.get(entry.getKey() + sourceMap.get(entry.getKey())));
                continue;
            }
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mpdm_engineequipmodel");
            // 编码和名称一样
            data.set("number", sourceMap.get(entry.getKey()));
            data.set("name", sourceMap.get(entry.getKey()));
            data.set("group", configMap.get(entry.getKey()));
            data.set("status", 'C');
            // The bill's org must be set, because its primary key is written into createorg.
            data.set("createorg", ((DynamicObject) dataEntity.get("org")).getPkValue());// 机型编码母版 -> 发布的组织
            data.set("enable", '1');
            data.set("ctrlstrategy", '5');
            data.set("creator", RequestContext.get().getCurrUserId());
            data.set("auditor", RequestContext.get().getCurrUserId());
            data.set("audittime", new Date());
            // 设置新database的直接父级
            if ("modeltwo".equals(entry.getKey()) && (!"".equals(sourceMap.get("modelone")))) {
                data.set("pnodeid", "modelone" + sourceMap.get("modelone"));
            }
            if ("modeltrd".equals(entry.getKey()) && (!"".equals(sourceMap.get("modeltwo")))) {
                data.set("pnodeid", "modeltwo" + sourceMap.get("modeltwo"));
            }
            needCreateDObjsMap.put(entry.getKey(), data);
        }
        return needCreateDObjsMap;
    }

    private HashMap<String, String> getSourceMap(DynamicObject dataEntity) {
        // 生成的一级到三级
        HashMap<String, String> sourceMap = new HashMap<>(8);
        sourceMap.put("modelone", dataEntity.getString("modelone"));
        sourceMap.put("modeltwo", dataEntity.getString("modeltwo"));
        sourceMap.put("modeltrd", dataEntity.getString("modeltrd"));
        return sourceMap;
    }

    private void getConfigMap(HashMap<String, Long> configMap, HashMap<Long, String> resConfigMap) {
        // Loads all configs without a filter and keeps the map in both directions, number to id
        // and id to number.
        DynamicObjectCollection filterCollection = QueryServiceHelper.query("mpdm_enginetypeconfig", "number,id", null);
        for (DynamicObject dObj : filterCollection) {
            configMap.put(dObj.getString("number"), dObj.getLong("id"));
            resConfigMap.put(dObj.getLong("id"), dObj.getString("number"));
        }
    }
}
