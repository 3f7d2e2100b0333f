/*
 * Fills fields on the target bills after a conversion, using lookups that do not depend on the
 * source bill: shipper and settlement currency per organization, the default inventory type and
 * status from each bill's inventory scheme, auxiliary quantities from material settings, and book
 * dates. A first pass over all target bills collects org and scheme ids into sets, so each
 * distinct id is looked up once. A second pass writes the values into each bill. Only for target
 * type "im_mdc_mftmanuinbill", a third pass stamps every entry with a settlement org, resolved
 * from the bill's production org through getSettleOrgMapByMftOrg.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class OrderToInBillInvPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        // Only the target bills of the main target entity are processed; sub-entities in the set
        // are not looked at here.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // These are sets, so bills that share an org or scheme add one id and cause one remote
        // lookup, not one per bill.
        Set<Long> orgIds = new HashSet<>(entitys.length);
        Set<Long> productionorgIds = new HashSet<>(entitys.length);
        Set<Long> invSchemeIds = new HashSet<>(entitys.length);
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject obj = entitys[i].getDataEntity();
            if (obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getLong("id"));
            }
            if (obj.getDynamicObject("productionorg") != null) {
                productionorgIds.add(obj.getDynamicObject("productionorg").getLong("id"));
            }
            if (obj.getDynamicObject("invscheme") != null) {
                invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
            }
        }
        Map<Long, DynamicObject> shipperMap = new HashMap<>(128);// 收发货方
        Map<Long, Long> currencyMap = new HashMap<>(128);// 币别
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                shipperMap.put(orgId, InvBillBotpHelper.getAccountByOrg(orgId, "05"));
                Map<String, Long> currencyAndExRateMap = InvBillBotpHelper.getCurrencyAndExRateTable(orgId);
                // Orgs that return no accounting info get no entry in currencyMap, so their bills
                // get no base currency id in the second pass.
                if (MapUtils.isNotEmpty(currencyAndExRateMap)) {
                    currencyMap.put(orgId, currencyAndExRateMap.get("baseCurrencyID"));
                }
            }
        }

        // Several orgs can share a base currency; collapsing the ids to a set loads each currency
        // record once in a single cached query.
        Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
        QFilter filter = new QFilter("id", "in", baseCurrencyIds);
        Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});
        Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();
            DynamicObject shipper = obj.getDynamicObject("shipper");
            DynamicObject org = obj.getDynamicObject("org");
            // A shipper filled by field mapping is kept; the org's shipper only fills an empty
            // one.
            if (org != null && shipper == null) {
                obj.set("shipper", shipperMap.get(org.getLong("id")));
            }
            if (org != null) {
                // Unlike shipper, settlecurrency is overwritten whenever org is set, even if field
                // mapping already gave it a value.
                Long currencyId = currencyMap.get(org.getLong("id"));
                obj.set("settlecurrency", bdCurrency.get(currencyId));
            }
            DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
            if (obj.getDynamicObject("invscheme") != null) {
                // invSchemeMap is keyed by primary key value, so the lookup uses getPkValue()
                // rather than getLong("id").
                DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
                DynamicObjectCollection invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
                // If the scheme flags several rows as default, only the first (get(0)) is used
                // below; if none is flagged, entries are left as they are.
                List<DynamicObject> invtypeisdefault =
                    invTypeEntry.stream().filter(item -> item.getBoolean("invtypeisdefault")).collect(Collectors.toList());
                // 获取默认的库存状态
                DynamicObjectCollection invStatusEntry = invScheme.getDynamicObjectCollection("invstatusentry");
                List<DynamicObject> invstatusisdefault =
                    invStatusEntry.stream().filter(item -> item.getBoolean("invstatusisdefault")).collect(Collectors.toList());
                for (DynamicObject dynamicObject : entrycols) {
                    DynamicObject invtype = dynamicObject.getDynamicObject("invtype");
                    // Only empty entry fields get the default, so types and statuses carried over
                    // from the source survive.
                    if (CollectionUtils.isNotEmpty(invtypeisdefault) && invtype == null) {
                        dynamicObject.set("invtype", invtypeisdefault.get(0).get("invtype"));
                    }
                    DynamicObject invstatus = dynamicObject.getDynamicObject("invstatus");
                    if (CollectionUtils.isNotEmpty(invstatusisdefault) && invstatus == null) {
                        dynamicObject.set("invstatus", invstatusisdefault.get(0).get("invstatus"));
                    }

                }
            }
            // This runs for every bill, including those without an inventory scheme.
            convertAuxptyQty(entrycols);
            // 初始化账务日期相关字段
            CloseDateHelper.initBookDate(tgtMainType, obj, this.getSrcMainType());
        }
        // Only manufacturing inbound bills get entry settlement orgs, so the org-relation queries
        // are skipped for other target types.
        if ("im_mdc_mftmanuinbill".equals(tgtMainType)) {
            Map<Long, Long> settleOrgIdMap = this.getSettleOrgMapByMftOrg(productionorgIds);
            Map<Object, DynamicObject> settleOrgMap = BusinessDataServiceHelper.loadFromCache(settleOrgIdMap.values().toArray(), "bos_org");
            for (int i = 0; i < entitys.length; i++) {
                ExtendedDataEntity entity = entitys[i];
                DynamicObject obj = entity.getDataEntity();
                DynamicObject productionOrg = obj.getDynamicObject("productionorg");
                if (productionOrg != null) {
                    // A production org with no entry in the map leaves the bill's entries
                    // untouched.
                    Long settleOrgId = settleOrgIdMap.get(productionOrg.getLong("id"));
                    if (settleOrgId != null) {
                        DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
                        for (DynamicObject dynamicObject : entrycols) {
                            dynamicObject.set("entrysettleorg", settleOrgMap.get(settleOrgId));
                        }
                    }
                }
            }
        }
    }

    /**
     * For each entry that has a material, reloads only the material's auxiliary unit and
     * conversion direction from cache, then lets AuxQtyAndUnitHelper recompute the entry's
     * auxiliary unit and quantity from base quantity and base unit. Entries without a material are
     * skipped. The cache is hit once per entry.
     */
    private void convertAuxptyQty(DynamicObjectCollection entrycols) {
        for (DynamicObject entry : entrycols) {
            DynamicObject material = entry.getDynamicObject("material");
            if (null != material) {
                String selectProperties = "auxptyunit,unitconvertdir";
                material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material", selectProperties);
                DynamicObject auxptyUnit = entry.getDynamicObject("unit2nd");
                AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit, "baseqty", "baseunit", "qtyunit2nd");

            }
        }
    }

    /**
     * Maps each production org id to a settlement org id. An org flagged fisaccounting maps to
     * itself. Otherwise the default produce-to-accounting relation is used, then the first
     * business relation, then the org's company, else 0. Example: org 100 with fisaccounting true
     * gives 100→100; org 200 with no default relation and business relations [300, 400] gives
     * 200→300.
     */
    private Map<Long, Long> getSettleOrgMapByMftOrg(Set<Long> mftOrgId) {
        Map<Long, Long> map = new HashMap(16);
        // A null or empty input returns an empty map, so no query is issued.
        if (mftOrgId == null) {
            return map;
        } else if (mftOrgId.isEmpty()) {
            return map;
        } else {
            String algoKey = "query-bos_org";
            QFilter[] qfs = new QFilter[] {new QFilter("id", "in", mftOrgId)};
            // Ids not found in bos_org yield no row and therefore no map entry.
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,fisaccounting", qfs, null);
            Throwable primaryError = null;

            // This block works like try-with-resources: the dataset is always closed, and a close
            // failure during an exception is added as suppressed instead of hiding the first
            // error.
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long orgId = row.getLong("id");
                    if (row.getBoolean("fisaccounting")) {
                        map.put(orgId, orgId);
                    } else {
                        OrgRelationParam orgParam = new OrgRelationParam();
                        orgParam.setToViewType(OrgViewTypeEnum.IS_PRODUCE.getViewType());
                        orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
                        orgParam.setDirectViewType("fromorg");
                        orgParam.setOrgId(orgId);
                        long defaultOrgRelation = OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
                        // A result of 0 means no default relation exists, so the fallbacks below
                        // are tried in turn.
                        if (defaultOrgRelation == 0L) {
                            List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgParam);
                            if (bizRelationOrgIds != null && bizRelationOrgIds.size() != 0) {
                                defaultOrgRelation = bizRelationOrgIds.get(0);
                            }
                        }

                        if (defaultOrgRelation == 0L) {
                            Map<String, Object> orgmap = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
                            // An empty or null company result yields 0L, so the org is still
                            // mapped, with value 0.
                            Object fromOrg = orgmap != null && !orgmap.isEmpty() ? orgmap.get("id") : 0L;
                            defaultOrgRelation = ((Long)fromOrg);
                        }

                        map.put(orgId, defaultOrgRelation);
                    }
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (dataSet != null) {
                    if (primaryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }

            return map;
        }
    }
}
