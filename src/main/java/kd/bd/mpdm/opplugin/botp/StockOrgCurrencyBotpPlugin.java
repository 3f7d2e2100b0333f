/*
 * Fills target bills after field mapping in a conversion. For "im_mdc_mftreturnapplybill" it sets
 * each entry's quality org and return-inspection flag. For every bill it sets accountorg to the
 * company of org, applydept from the current user's departments under org, settlecurrency from the
 * accounting org's base currency, and each entry's unpicked quantities as audited minus used-out.
 * The static helpers wrap the org, inspection-config and accounting-info queries used along the
 * way.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class StockOrgCurrencyBotpPlugin extends AbstractConvertPlugIn  {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // Null slots in the found array are skipped.
        for(int i=0;i<entitys.length;i++) {
            ExtendedDataEntity entity = entitys[i];
            if (entity != null){
                DynamicObject obj = entity.getDataEntity();
                if("im_mdc_mftreturnapplybill".equals(tgtMainType)){
                    setInspectOrg(obj);
                }
                // setOrg must come before setCurrency, because setCurrency reads the accountorg
                // that setOrg writes.
                setOrg(obj);
                applyUserInit(obj);
                if (obj.getDynamicObject("accountorg") != null)
                    setCurrency(obj,obj.getDynamicObject("accountorg").getLong("id"));
                for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
                    // The unpicked quantity is audited minus already used out; for example,
                    // auditqty 10 and useoutqty 3 give unpickqty 7. Base quantities are handled
                    // the same way.
                    dyn.set("unpickqty",dyn.getBigDecimal("auditqty").subtract(dyn.getBigDecimal("useoutqty")));
                    dyn.set("unpickbaseqty",dyn.getBigDecimal("auditbaseqty").subtract(dyn.getBigDecimal("useoutbaseqty")));
                }
            }
        }
    }

    /**
     * For each entry, clears qcorg and then, if the header has an invorg, chooses one of three
     * values. It uses invorg itself when invorg is flagged fisqc. Otherwise it uses the first org
     * returned by getAllToOrg from invorg in view "06". Failing that, it uses the first org of
     * view "06" overall. It then marks checkback when the entry's material needs return inspection
     * at invorg.
     */
    private void setInspectOrg(DynamicObject obj){
        for(DynamicObject dyn : obj.getDynamicObjectCollection("billentry")){
            // Clearing first means a mapped qcorg never survives; it stays null when no rule below
            // matches.
            dyn.set("qcorg",null);
            DynamicObject entryReqOrg = obj.getDynamicObject("invorg");
            // Without a header invorg, the checkback step is skipped as well.
            if(entryReqOrg == null) {continue;}
            Object invorg = obj.get("invorg");
            Long invOrgId = getDyObjId(invorg);
            if (checkOrgWithFisqc(invOrgId,"fisqc")) {
                dyn.set("qcorg",invorg);
            } else {
                List<Long> toOrgIds = OrgUnitServiceHelper.getAllToOrg("","06",invOrgId,Boolean.TRUE);
                if(toOrgIds.size()>0){
                    // This sets the org id (a Long) directly, not a loaded org object.
                    dyn.set("qcorg",toOrgIds.get(0));
                } else {
                    List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06",Boolean.FALSE);
                    if(orgIds.size()>0){
                        dyn.set("qcorg",orgIds.get(0));
                    }
                }
            }
            Object material = dyn.get("materielmasterid");
            Long materialMasterId = getDyObjId(material);
            // The set holds one material per entry, so the inspection config is queried once per
            // entry.
            Set<Object> materialMasterIds = new HashSet(16);
            materialMasterIds.add(materialMasterId);
            Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds,invOrgId);
            if (materialQCIsTrueInfo != null && materialQCIsTrueInfo.size() > 0){
                dyn.set("checkback",Boolean.TRUE);
            }
        }
    }

    /**
     * 查询物料是否退货检验物料
     * @param materialIDSet 物料ID
     * @param orgID 组织ID
     * @return 需退货检验的物料，格式为"物料主档ID_组织ID"
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet,Long orgID){
        // Null here means invalid input, which is not the same as an empty set meaning no match.
        // Callers check for both.
        if (materialIDSet == null || materialIDSet.size() < 1 || orgID == null || orgID == 0){
            return null;
        }
        QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        // The base-data filter limits the configs to those that orgID is allowed to use.
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg",orgID));
        Map<Object, DynamicObject> dyMap =
                BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
                        "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());

        if (dyMap == null){
            return null;
        }
        Set<String> returnMaterialIDSet = new HashSet(10);
        for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
            // A config qualifies if at least one of its rows has inspection type number
            // "qcpp-005_S" and nocheckflag false.
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryeEntity) {
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                if ("qcpp-005_S".equals(number) && !nocheckflag){
                    isUpdateFlag = true;
                }
            }
            if (isUpdateFlag){
                // The key has the form masterId_orgId; for example, master 123 and org 456 give
                // "123_456".
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue()+"_"+orgID);
            }
        }
        return returnMaterialIDSet;
    }

    //判断组织上是否勾选：是否可检
    public static boolean checkOrgWithFisqc(Long orgId,String orgRole) {
        // The org is loaded with only the orgRole field, which is then read as a boolean; a
        // missing org gives false.
        boolean result = false;
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                "bos_org", orgRole);
        if (null != org) {
            result = org.getBoolean(orgRole);
        }
        return result;
    }

    /**
     * Returns the id of a DynamicObject, the value itself for a Long, and null for anything else,
     * including null.
     */
    public static Long getDyObjId(Object dyObj) {
        if(dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject)dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long) dyObj;
        } else {
            return null;
        }
    }

    private void setOrg(DynamicObject obj){
        DynamicObject bizOrg = obj.getDynamicObject("org");
        if(bizOrg != null) {
            // The company of the business org becomes accountorg, loaded as a bos_org holding only
            // its id.
            Long bizOrgId = (Long) bizOrg.getPkValue();
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (map != null) {
                settleOrgId = map.get("id");
            }
            obj.set("accountorg", BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org", "id"));
        }
    }

    private void applyUserInit(DynamicObject obj) {
        DynamicObject applyOrg = obj.getDynamicObject("org");
        if(applyOrg == null){
            return;
        }
        // The current user's department rows are matched against the org's departments to pick
        // applydept.
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{qFilter});
        List<DynamicObject> union = getUserDeptAndOrgDeptUnion(user,applyOrg);
        if (CollectionUtils.isNotEmpty(union)) {
            // The first element is a main-job department when one matches; otherwise applydept is
            // cleared, so no mapped value remains.
            obj.set("applydept",union.get(0));
        } else {
            obj.set("applydept", null);
        }
    }

    /**
     * Keeps the user's departments that are among the org's admin departments; an empty org list
     * keeps them all. Main-job departments go to the front and part-job ones to the back. For
     * example, rows [D1 part-job, D2 main] give [D2, D1].
     */
    private List<DynamicObject> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        List<Long> orgDepts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long)applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<DynamicObject> depts = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if(dpt == null) { continue; }
            Long id = dpt.getLong("id");
            if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
                continue;
            }
            if (isPartJob) {
                depts.add(dpt);
            } else {
                depts.add(0, dpt);
            }
        }
        return depts;
    }

    private void setCurrency(DynamicObject obj,Long orgId){
        Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
        Map<Long, Long> currencyMap = new HashMap<>(128);// 币别
        // When the accounting org has no base currency, or it is 0, settlecurrency is left as
        // field mapping set it.
        if(null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)){
            Long currency = currencyinfo.get("baseCurrencyID");
            if(currency!=null && !currency.equals(0L)){
                currencyMap.put(orgId, currency);
            }else{
                return;
            }

            Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
            QFilter filter = new QFilter("id", "in", baseCurrencyIds);
            Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});
            if (MapUtils.isNotEmpty(bdCurrency)) {
                // 结算组织
                Long currencyId = currencyMap.get(orgId);
                obj.set("settlecurrency", bdCurrency.get(currencyId));
            }
        }
    }

    /**
     * Returns the accounting info of the company of orgId, which setCurrency reads through the key
     * "baseCurrencyID". Org 0, no company found, or no accounting info each give an empty
     * immutable map.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId){
        if(orgId.longValue() != 0){
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (mapOrg == null || mapOrg.get("id") == null) {
                return Collections.emptyMap();
            }
            Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
            if (map == null || map.size() == 0) {
                return Collections.emptyMap();
            }
            return map;
        }
        return Collections.emptyMap();
    }
}
