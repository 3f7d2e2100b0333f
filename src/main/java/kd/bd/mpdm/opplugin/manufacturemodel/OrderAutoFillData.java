/*
 * Fills in defaults on a batch of manufacturing order bills and their tree entries, and rejects
 * bills whose required data cannot be resolved. AutoFillData first walks every entry to gather
 * production-info, material and version IDs. It then checks which bills already exist in the
 * database and bulk-loads production and material records into maps. A second walk sets, for each
 * bill and entry, dates, statuses, departments, inward organization, warehouse, production
 * version, process route, BOM, receipt limits, yield and plan quantities through the private
 * helpers. Transaction types and inward organizations share one per-call map. setInv runs last
 * because it reads the materielmasterid and inwardept values that the second walk writes.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.MftOrderSetManuVersionHelper;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no state besides a constant and a logger; each AutoFillData call builds its own lookup
 * maps and clears them at the end.
 */
public class OrderAutoFillData {
    /**
     * Property on a production-info record that points at its material master record.
     */
    private static final String MASTERID = "masterid";
    Log logger = LogFactory.getLog(OrderAutoFillData.class);

    /**
     * Runs two passes over the same array and throws KDBizException at the first entry or bill
     * that fails a check, so bills earlier in the array may already have been changed when it
     * throws.
     */
    public void AutoFillData(DynamicObject[] dataEntities) {

        // Null or empty input changes nothing and runs no queries.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // Loaded with only the id property; it is set as creator on bills that have none.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        Date currentDate = new Date();
        Set<Object> idSet = new HashSet<>(dataEntities.length);
        // The entity name of the first bill is used for the existence query of all bills, so the
        // array is assumed to hold a single bill type.
        String eneityName = dataEntities[0].getDataEntityType().getName();
        Set<Object> materialIDSet = new HashSet<>(16);
        Set<Object> mftIDSet = new HashSet<>(16);
        Set<Object> versionIDSet = new HashSet<>(16);
        // First pass: only collects IDs and checks that each entry has production info; it changes
        // no data.
        for (DynamicObject data : dataEntities) {
            idSet.add(data.getPkValue());
            DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject entry : treeentryentity) {
                // 预缓存生产信息，物料基本信息，
                DynamicObject mftmaterial = entry.getDynamicObject("material");
                // Failing here on an entry without a production-info record, before any query
                // runs, is what lets the second pass read the material pk without a null check.
                if (null == mftmaterial) {
                    ErrorCode ec = new ErrorCode("MFTINFO",
                        String.format(
                            ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。", "OrderAutoFillData_6", "bd-mpdm-opplugin"),
                            entry.getInt("seq")));
                    throw new KDBizException(ec);
                }
                mftIDSet.add(mftmaterial.getPkValue());
                DynamicObject material = mftmaterial.getDynamicObject(MASTERID);
                if (material != null) {
                    materialIDSet.add(material.getPkValue());
                }
                // Versions are collected only for entries that have no process route, since only
                // those read the route and BOM from the version later; versions defaulted in the
                // second pass are added there.
                DynamicObject processroute = (DynamicObject)entry.get("processroute");
                // 未指定工艺路线时收集生产版本ID
                if (processroute == null && entry.get("manuversion") != null) {
                    DynamicObject version = (DynamicObject)entry.get("manuversion");
                    versionIDSet.add(version.getPkValue());
                }

            }

        }
        // 判断所有单据在数据库中是否存在
        idSet = this.getExistsIDSet(idSet, eneityName);

        // One bulk query each for production info and material master records, keyed by primary
        // key; the second pass reads these records only from the two maps.
        Map<Object, DynamicObject> mftInfoCacheMap = getMftInfoCacheMap(mftIDSet);
        Map<Object, DynamicObject> materialInfoCacheMap = getMaterialInfoCacheMap(materialIDSet);
        // 此缓存交给getInOrgID。getTransactionType 共享，该方法可以做个规范的调用缓存
        Map<String, Object> loopCacheMap = new HashMap<>(16);
        // 版本缓存map
        Map<Object, DynamicObject> versionCacheMap = null;
        // 生产工艺路线缓存map,生产组织是多个，所以要保存一个map
        Map<String, DynamicObject> materialProcessRoutMap = null;
        // versionCacheMap, materialProcessRoutMap and mBomCacheMap stay null here; each helper
        // they are passed to creates its own map when it gets null.
        Map<String, DynamicObject> mBomCacheMap = null;
        // Overwritten from each bill's transaction type; the value "A" turns on the BOM lookup and
        // the empty-BOM checks below.
        String stockmaterials = "";
        // Fetched once per call from the planning service; when true, a missing production version
        // is defaulted on every bill whatever its transaction type.
        boolean isEnablePlanScope = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IPlanScopeService", "isEnablePlanScope", new Object[] {});
        for (DynamicObject data : dataEntities) {
            DynamicObject billTransactionType = data.getDynamicObject("transactiontype");
            // Reads the transaction type as it sits on the bill, before the full record is loaded
            // through getTransactionType.
            boolean isVersionReq = billTransactionType != null && billTransactionType.getBoolean("versionreq");
            boolean isSetVersion = isEnablePlanScope || isVersionReq;
            // Entity name of each bill, used to skip repair orders and to build the version
            // filters.
            String typename = data.getDataEntityType().getName();
            // Bills not found in the database count as new, which decides whether receipt limits
            // are copied from production info.
            boolean exists = idSet.contains(data.getPkValue());
            DynamicObject org = data.getDynamicObject("org");
            if (org == null) {
                data.set("org", null);
            }
            Date billdate = data.getDate("billdate");
            if (billdate == null) {
                data.set("billdate", currentDate);
            }

            Object creator = data.get("creator");
            if (creator == null) {
                data.set("creator", currentUser);
            }
            Object createtime = data.get("createtime");
            if (createtime == null) {
                data.set("createtime", currentDate);
            }
            // 后面代码频繁使用到业务类型 缓存起来
            DynamicObject transactiontype = (DynamicObject)data.get("transactiontype");
            // A missing transaction type stops the whole call, since the version, route and BOM
            // rules all depend on it.
            if (transactiontype == null) {
                ErrorCode ec = new ErrorCode("TRANSACTION",
                    String.format(ResManager.loadKDString("%s对应的生产事务类型为空。", "OrderAutoFillData_11", "bd-mpdm-opplugin"),
                        data.get("billno")));
                throw new KDBizException(ec);
            }
            // Replaces the reference with the full record, cached in loopCacheMap under
            // TRANSACTIONTYPE_ plus its pk, so bills sharing a type query it once.
            transactiontype = getTransactionType(transactiontype, loopCacheMap);
            stockmaterials = transactiontype.getString("stockmaterials");
            DynamicObject dept = (DynamicObject)data.get("org");
            // 0 stands for no organization; getInOrgID is only reached when dept is not null.
            long deptId = dept == null ? 0L : ((Long)dept.getPkValue()).longValue();
            boolean ispomorder = StringUtils.equals("pom_mftorder", data.getDataEntityType().getName());
            DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                // 分录时间及状态默认值
                Date expendbomtime = (Date)entry.get("expendbomtime");
                Date planpreparetime = (Date)entry.get("planpreparetime");
                Date planbegintime = (Date)entry.get("planbegintime");
                Date planendtime = (Date)entry.get("planendtime");
                // The local copy is updated too because the BOM lookup below filters by this date.
                if (expendbomtime == null) {
                    expendbomtime = currentDate;
                    entry.set("expendbomtime", currentDate);
                }
                if (planbegintime == null) {
                    entry.set("planbegintime", currentDate);
                }
                if (planendtime == null) {
                    entry.set("planendtime", currentDate);
                }
                if (planpreparetime == null) {
                    entry.set("planpreparetime", currentDate);
                }

                Object planstatus = entry.get("planstatus");
                Object taskstatus = entry.get("taskstatus");
                Object bizstatus = entry.get("bizstatus");
                Object pickstatus = entry.get("pickstatus");
                // Each status that is unset starts as "A".
                if (planstatus == null) {
                    entry.set("planstatus", "A");
                }
                if (taskstatus == null) {
                    entry.set("taskstatus", "A");
                }
                if (bizstatus == null) {
                    entry.set("bizstatus", "A");
                }
                if (pickstatus == null) {
                    entry.set("pickstatus", "A");
                }
                DynamicObject material = entry.getDynamicObject("material");
                // Looked up by the production-info pk; the first pass guarantees material is not
                // null here, but the map may still lack the record.
                DynamicObject mftmaterial = mftInfoCacheMap.get(material.getPkValue());
                if (mftmaterial == null) {
                    ErrorCode ec = new ErrorCode("MFTINFO",
                        String.format(
                            ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。", "OrderAutoFillData_6", "bd-mpdm-opplugin"),
                            entry.getInt("seq")));
                    throw new KDBizException(ec);
                }
                // 生产部门默认取生产信息的生产部门
                DynamicObject producedept = entry.getDynamicObject("producedept");
                if (producedept == null) {
                    entry.set("producedept", mftmaterial.get("departmentorgid"));
                }
                // material now switches from the production-info record to its master record from
                // the basic-info map; the error messages and materielmasterid use this record.
                material = mftmaterial.getDynamicObject(MASTERID);
                material = materialInfoCacheMap.get(material.getPkValue());
                if (material == null) {
                    ErrorCode ec = new ErrorCode("MATERIALINFO",
                        String.format(
                            ResManager.loadKDString("当第%s行产品对应的物料基本信息为空。", "OrderAutoFillData_7", "bd-mpdm-opplugin"),
                            entry.getInt("seq")));
                    throw new KDBizException(ec);
                }
                // setInv later groups entries by this master record.
                entry.set("materielmasterid", material);
                // 入库组织为空时取生产信息的入库组织
                DynamicObject inwarorgInEntry = (DynamicObject)entry.get("inwardept");
                DynamicObject inwarorgInMftmaterial = mftmaterial.getDynamicObject("inwarorg");
                // inwarorg is the entry's own inward organization, or else the one on production
                // info.
                DynamicObject inwarorg = inwarorgInEntry;
                if (inwarorg == null) {
                    inwarorg = inwarorgInMftmaterial;
                }
                if (inwarorg != null) {
                    DynamicObject inwarehouse = mftmaterial.getDynamicObject("inwarehouse");
                    DynamicObject inwarelocation = mftmaterial.getDynamicObject("inwarelocation");
                    // 入库信息按照生产信息中的来取
                    entry.set("inwardept", inwarorg);
                    // Warehouse and location are filled only when the entry has no warehouse. They
                    // come straight from production info when the entry had no inward
                    // organization, otherwise only when both organizations have the same pk,
                    // compared as strings. Example: entry org 100 with production-info org 100
                    // copies them; entry org 100 with production-info org 200 leaves them empty.
                    if (entry.getDynamicObject("warehouse") == null) {
                        if (null == inwarorgInEntry) {
                            entry.set("warehouse", inwarehouse);
                            entry.set("location", inwarelocation);
                        } else if (null != inwarorgInEntry && null != inwarorgInEntry.getPkValue()) {
                            // 如果单身上的入库组织跟生产这边的一致，才取生产信息的仓库
                            if (null != inwarorgInMftmaterial && null != inwarorgInMftmaterial.getPkValue()) {
                                if (StringUtils.equals(inwarorgInEntry.getPkValue().toString(),
                                    inwarorgInMftmaterial.getPkValue().toString())) {
                                    entry.set("warehouse", inwarehouse);
                                    entry.set("location", inwarelocation);
                                }
                            }
                        }
                    }
                } else if (dept != null) {
                    entry.set("inwardept", getInOrgID(deptId, loopCacheMap));
                }
                // 生产版本，默认填写
                DynamicObject manuVer = (DynamicObject)entry.get("manuversion");
                // A version is defaulted only when none is set and either planning scope is on or
                // the bill's transaction type requires a version.
                if (isSetVersion && manuVer == null) {
                    MftOrderSetManuVersionHelper setVerHelper = new MftOrderSetManuVersionHelper();
                    List<QFilter> qfList = setVerHelper.getManuVersionFilters(typename, entry, org);
                    List<Object> manuIds = setVerHelper.manuVerSetIds(qfList);
                    List<QFilter> manuRemovePro = new ArrayList<>(16);
                    // If the first query finds nothing, it is retried with every filter except the
                    // one on workcenter.
                    if (manuIds.size() == 0) {// 如果默认取的生产版本为空，去掉工作中心条件再取一次
                        for (QFilter qFilter : qfList) {
                            String property = qFilter.getProperty();
                            if (!"workcenter".equals(property))
                                manuRemovePro.add(qFilter);
                        }
                        manuIds = setVerHelper.manuVerSetIds(manuRemovePro);
                    }

                    if (manuIds.size() != 0) {
                        // The chosen ID is added to versionIDSet before the lookup because
                        // getVersionDynamicObject loads the whole set in one query and then picks
                        // this ID; only the first returned ID is used.
                        versionIDSet.add(manuIds.get(0));
                        DynamicObject version =
                            getVersionDynamicObject(versionIDSet, versionCacheMap, manuIds.get(0));
                        entry.set("manuversion", version);
                    }
                }
                // 生产计划单带出的要根据生产版本取工作中心
                if (manuVer != null && "mrp_planorder".equals(entry.get("sourcebilltype"))) {
                    DynamicObject workCenter = (DynamicObject)manuVer.get("workcenter");
                    if (workCenter != null)
                        entry.set("workcenter", workCenter);
                }
                // 返修单不校验生产版本
                if (!"pom_mroorder".equals(typename)) {
                    // 当前事务类型启用版本时候校验生产版本不能为空
                    if (transactiontype.getBoolean("versionreq")
                        && StringUtils.equals("C", entry.getString("producttype"))
                        && entry.get("manuversion") == null) {
                        ErrorCode ec = new ErrorCode("manuversion",
                            String.format(
                                ResManager.loadKDString("%1$s:当前事务类型，第%2$s行主产品[%3$s]生产版本不允许为空。",
                                    "OrderAutoFillData_10", "bd-mpdm-opplugin"),
                                data.get("billno"), entry.getInt("seq"), material.getString("number")));
                        throw new KDBizException(ec);
                    }
                }
                DynamicObject processroute = (DynamicObject)entry.get("processroute");
                // Route and BOM come from the version only when the entry has no route yet.
                if (processroute == null && !"pom_mroorder".equals(typename)) {
                    if (entry.get("manuversion") != null) {
                        DynamicObject version = (DynamicObject)entry.get("manuversion");
                        // Reloads the version so its route and BOM references can be read.
                        version =
                            getVersionDynamicObject(versionIDSet, versionCacheMap, version.getPkValue());
                        processroute = version.getDynamicObject("processroute");
                        if (processroute != null) {
                            // The reference is replaced by the full route record so its enable
                            // value can be read.
                            processroute =
                                MsProcessRouteQueryHelper.getDataCacheByID(processroute.getPkValue());
                            // 生产版本的工艺路线未启用时，工艺路线不赋值
                            String processrouteEnable = processroute.getString("enable");
                            // A route whose enable value is not "1" is cleared from the entry, but
                            // processroute still holds it, so the fallback route lookup below does
                            // not run for this entry.
                            if (StringUtils.equals("1", processrouteEnable)) {
                                entry.set("processroute", processroute);
                            } else {
                                entry.set("processroute", null);
                            }
                        }
                        DynamicObject bomDyn = version.getDynamicObject("bom");
                        // 版本中BOM的类型必须属于事务类型中的BOM类型
                        if (null != bomDyn) {
                            // The version BOM's type must appear among the transaction type's
                            // bomtypes; when the type lists none, the list stays empty and any
                            // version BOM fails. Example: type BOM types 7 and 9 with a version
                            // BOM of type 8 throws.
                            DynamicObjectCollection transBomTypes =
                                transactiontype.getDynamicObjectCollection("bomtypes");
                            DynamicObject bomType = bomDyn.getDynamicObject("type");
                            List<Long> transBomTypePkValues = new ArrayList<>();
                            if (CollectionUtils.isNotEmpty(transBomTypes)) {
                                transBomTypePkValues = MulBaseDataUtils.getPkValuesByMulData(transBomTypes);
                            }
                            if (!transBomTypePkValues.contains(bomType.getPkValue())) {
                                ErrorCode ec = new ErrorCode("bomverision",
                                    String.format(
                                        ResManager.loadKDString(
                                            "引入失败，生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
                                            "OrderAutoFillData_1", "bd-mpdm-opplugin")));
                                throw new KDBizException(ec);
                            }
                            // A BOM that cannot be loaded leaves bomid as it was, so the BOM
                            // lookup below may still run.
                            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(bomDyn.getPkValue());
                            if (null != bom) {
                                String versionBomEnable = bom.getString("enable");
                                // An enabled version BOM becomes bomid; a disabled one clears
                                // bomid and fails only for stockmaterials "A", product type "C"
                                // and noextendbom not set.
                                if (StringUtils.equals("1", versionBomEnable)) {
                                    entry.set("bomid", bom);
                                } else {
                                    entry.set("bomid", null);
                                    String productType = entry.getString("producttype");
                                    if ("A".equals(stockmaterials) && "C".equals(productType)
                                        && !entry.getBoolean("noextendbom")) {
                                        ErrorCode ec = new ErrorCode("bomid",
                                            String.format(ResManager.loadKDString(
                                                "当前事务类型，第%1$s行主产品[%2$s]BOM不允许为空。", "OrderAutoFillData_8",
                                                "bd-mpdm-opplugin"),
                                                entry.getInt("seq"), material.getString("number")));
                                        throw new KDBizException(ec);
                                    }
                                }
                            }
                        }
                    }
                    // 工艺路线
                    if (processroute == null && dept != null) {
                        processroute = getProcessRoute(mftmaterial, dept, materialProcessRoutMap);
                        if (null != processroute) {
                            entry.set("processroute", processroute);
                        }
                    }
                }
                // 计算bomid
                if (entry.get("bomid") == null && !"pom_mroorder".equals(typename)) {
                    if (!transactiontype.getBoolean("isinnerprocess")) {
                        DynamicObject entryManuversion = entry.getDynamicObject("manuversion");
                        DynamicObject configCode = entry.getDynamicObject("configuredcode");
                        // 0 stands for no organization or no configured code in the BOM lookup.
                        long orgPkValue = 0l;
                        if (null != org) {
                            orgPkValue = org.getLong("id");
                        }
                        long configCodeid = 0l;
                        if (null != configCode) {
                            configCodeid = configCode.getLong("id");
                        }
                        DynamicObject entryAuxproperty = entry.getDynamicObject("auxproperty");
                        DynamicObject bom = null;
                        // The BOM is searched only for stockmaterials "A"; for other values bom
                        // stays null and the error below cannot fire, so bomid is just cleared.
                        if ("A".equals(stockmaterials)) {
                            bom = getBomDynamicObject(material, orgPkValue, entryManuversion, transactiontype,
                                expendbomtime, mBomCacheMap, entryAuxproperty, configCodeid);
                        }
                        if (null != bom) {
                            bom.getString("enable");
                            entry.set("bomid", bom);

                            if (ispomorder) {
                                bom.getDynamicObject("ecn");
                            }
                        } else {
                            entry.set("bomid", null);
                            // 如果当前事务类型对应的BOM为母BOM、主产品类型为主产品且不允许无BOM，则保存时，提示当前事务类型对应的BOM不允许为空，请修改。
                            String productType = entry.getString("producttype");
                            if ("A".equals(stockmaterials) && "C".equals(productType)
                                && !entry.getBoolean("noextendbom")) {
                                ErrorCode ec = new ErrorCode("bomid",
                                    String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品[%2$s]BOM不允许为空。",
                                        "OrderAutoFillData_8", "bd-mpdm-opplugin"),
                                        entry.getInt("seq"), material.getString("number")));
                                throw new KDBizException(ec);
                            }
                        }
                    }
                }
                // For new bills with iscontrolqty off, the switch and both limits are copied from
                // production info before they are turned into quantities; existing bills keep
                // their own limits.
                if (!exists) {
                    // 新单据未控制入库数量时，取生产信息的入库上下限
                    boolean iscontrol = (boolean)entry.get("iscontrolqty");
                    if (!iscontrol) {
                        Object highlimit = mftmaterial.get("rcvinhighlimit");
                        Object lowlimit = mftmaterial.get("rcvinlowlimit");
                        entry.set("iscontrolqty", mftmaterial.get("isstoragelimit"));
                        entry.set("rcvinhighlimit", highlimit);
                        entry.set("rcvinlowlimit", lowlimit);
                    }
                    this.propChangeQty(data, entry);
                } else {
                    this.propChangeQty(data, entry);
                }
                BigDecimal planqty = entry.getBigDecimal("planqty");
                BigDecimal planbaseqty = entry.getBigDecimal("planbaseqty");
                // A plan quantity that is null, zero or negative falls back to the entry quantity,
                // so planqty 0 with qty 50 becomes 50; planbaseqty follows baseqty the same way.
                if (null == planqty || planqty.compareTo(BigDecimal.ZERO) <= 0) {
                    entry.set("planqty", entry.getBigDecimal("qty"));
                }
                if (null == planbaseqty || planbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
                    entry.set("planbaseqty", entry.getBigDecimal("baseqty"));
                }
            }

        }
        // Called after every bill is filled, because it groups entries by the materielmasterid and
        // inwardept set above.
        setInv(dataEntities);
        // clearMap skips any map that is still null.
        clearMap(mftInfoCacheMap);
        clearMap(materialInfoCacheMap);
        clearMap(loopCacheMap);
        clearMap(versionCacheMap);
        clearMap(materialProcessRoutMap);
        clearMap(mBomCacheMap);
        return;
    }

    /**
     * 给物料可用量及批号启用
     * 
     * @param dataEntities
     */
    public static void setInv(DynamicObject[] dataEntities) {
        // Groups entries by inward organization, batch-loads their inventory info, then sets
        // materielinv per entry and clears batchno where lot numbers are not enabled. If any bill
        // has no entry collection, the method returns at once, leaving later bills untouched.
        Map<Long, List<Long>> orgMasterMap = new HashMap<>(16);
        for (DynamicObject obj : dataEntities) {
            // 校验单据分录
            DynamicObjectCollection orderEntrys = obj.getDynamicObjectCollection("treeentryentity");
            if (orderEntrys == null) {
                return;
            }
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject supply = orderEntry.getDynamicObject("inwardept");
                // Entries missing a material master or an inward organization are left out of the
                // inventory query.
                if (masterid == null || supply == null) {
                    continue;
                }
                Long orgId = (Long)supply.getPkValue();
                // Master IDs are appended per organization, so a material on two rows of the same
                // organization appears twice.
                List<Long> list = orgMasterMap.get(orgId);
                if (list == null) {
                    list = new ArrayList<>(16);
                }
                list.add((Long)masterid.getPkValue());
                orgMasterMap.put(orgId, list);
            }
        }
        // 批量查询物料库存信息
        Map<Long, Map<Long, DynamicObject>> res =
            MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMasterMap);
        for (DynamicObject obj : dataEntities) {
            // 校验单据分录
            DynamicObjectCollection orderEntrys = obj.getDynamicObjectCollection("treeentryentity");
            if (orderEntrys == null) {
                return;
            }
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject supply = orderEntry.getDynamicObject("inwardept");
                if (masterid != null && supply != null) {
                    Long orgId = (Long)supply.getPkValue();
                    // 拿到物料基本信息的id给物料可用量赋值
                    Long masterId = (Long)masterid.getPkValue();
                    // getMaterialByRes picks the record for this organization and master ID from
                    // the batch result.
                    orderEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
                }
                // 物料库存信息未启用批号时清空批号
                boolean enablelot = false;
                DynamicObject materielinv = orderEntry.getDynamicObject("materielinv");
                if (null != materielinv) {
                    enablelot = materielinv.getBoolean("enablelot");
                }
                if (!enablelot) {
                    orderEntry.set("batchno", null);
                }
            }
        }
    }

    /**
     * Returns candidate inward organization IDs for a production organization. An accounting
     * organization is itself the source for getAllToOrg. Otherwise the source is the first
     * organization from getFromOrgs, or, when that list is empty, the organization's company, or 0
     * if no company is found. The list is empty when the source has no results.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Object fromOrg;
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                if (map != null && !map.isEmpty()) {
                    fromOrg = map.get("id");
                } else {
                    fromOrg = 0L;
                }
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", (Long)fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    private boolean checkOrgIsAccount(Long orgid) {
        // Loaded from cache with only fisaccounting selected.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org", "fisaccounting");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * Recomputes the receipt bounds and the yield figures for one entry; calHighQty runs first and
     * throws when the entry has no base unit.
     */
    private void propChangeQty(DynamicObject data, DynamicObject entry) {
        this.calHighQty(data, entry);
        this.calLowQty(data, entry);
        this.setOhterEntryYieldrate(data, entry, false);
    }

    /**
     * 子表计算预估损耗数
     * 
     * @param data
     *            单据
     * @param entry
     *            单据分录
     * @param isSetDefault
     *            是否设置默认值
     */
    private void setOhterEntryYieldrate(DynamicObject data, DynamicObject entry, boolean isSetDefault) {
        // With isSetDefault false, the only value propChangeQty passes, a yield above zero is kept
        // and only the scrap quantity is recomputed. Example: qty 200 and yield 0.95 give 200 ×
        // 0.05 = 10.
        if (!isSetDefault) {
            DynamicObject bom = (DynamicObject)entry.get("bomid");
            BigDecimal qty = (BigDecimal)entry.get("qty");
            BigDecimal yield = (BigDecimal)entry.get("yieldrate");
            if (BigDecimal.ZERO.compareTo(yield) < 0) {
                // A zero quantity gives zero scrap without multiplying.
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
                    : qty.multiply(BigDecimal.ONE.subtract(yield));
                entry.set("estscrapqty", estscrapqty);
                return;
            }
            // A zero or negative yield is replaced from the material's plan info when there is no
            // BOM, otherwise from the BOM; without plan info the yield becomes 1 and the scrap 0.
            if (bom == null) {
                DynamicObject planinfo = this.getMaterialPlanInfo(data, entry);
                if (planinfo != null) {
                    BigDecimal yieldrate = (BigDecimal)planinfo.get("yield");
                    entry.set("yieldrate", yieldrate);
                    BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
                        : qty.multiply(BigDecimal.ONE.subtract(new BigDecimal(yieldrate.toString())));

                    entry.set("estscrapqty", estscrapqty);
                } else {
                    entry.set("yieldrate", 1);
                    entry.set("estscrapqty", 0);
                }
            } else {
                BigDecimal yieldrate = (BigDecimal)bom.get("yieldrate");
                entry.set("yieldrate", bom.get("yieldrate"));
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
                    : qty.multiply(BigDecimal.ONE.subtract(yieldrate));
                entry.set("estscrapqty", estscrapqty);
            }
        }
    }

    /**
     * Finds plan info by the entry's material master and the bill's organization; returns null
     * when the entry has no production-info material or no plan record exists.
     */
    private DynamicObject getMaterialPlanInfo(DynamicObject data, DynamicObject entry) {
        DynamicObject mftMaterial = (DynamicObject)entry.get("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            DynamicObject mftorg = (DynamicObject)data.get("org");
            DynamicObject planInfo =
                MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * 明细生产数量高于%qty
     * 
     * @param entry
     */
    private boolean calHighQty(DynamicObject data, DynamicObject entry) {
        // inwarmax = baseqty × (1 + rcvinhighlimit / 100), with the ratio rounded half up to 4
        // decimals and the result to the base unit's precision. Example: baseqty 100, limit 5 and
        // precision 2 give 100 × 1.0500 = 105.00. Returns true whenever it does not throw.
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)entry.get("baseqty");
        BigDecimal highlimit = (BigDecimal)entry.get("rcvinhighlimit");
        DynamicObject unit = (DynamicObject)entry.get("baseunit");
        if (unit == null) {
            ErrorCode ec = new ErrorCode("qty",
                String.format(ResManager.loadKDString("请先录入第%s行分录基本单位", "OrderAutoFillData_9", "bd-mpdm-opplugin"),
                    entry.getInt("seq")));
            throw new KDBizException(ec);
        }
        int precision = unit.getInt("precision");
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(
            highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));

        extraratioqty = extraratioqty.setScale(precision, BigDecimal.ROUND_HALF_UP);
        entry.set("inwarmax", extraratioqty);
        flag = true;
        return flag;
    }

    /**
     * 明细生产数量低于%qty
     * 
     * @param entry
     */
    private boolean calLowQty(DynamicObject data, DynamicObject entry) {
        // Mirrors calHighQty for inwarmin using 1 − rcvinlowlimit / 100. Example: baseqty 100,
        // limit 3 and precision 2 give 97.00. Returns false, changing nothing, when there is no
        // base unit.
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)entry.get("baseqty");
        BigDecimal highlimit = (BigDecimal)entry.get("rcvinlowlimit");
        DynamicObject unit = (DynamicObject)entry.get("baseunit");
        if (unit == null) {
            return flag;
        }
        int precision = unit.getInt("precision");
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(
            highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));

        extraratioqty = extraratioqty.setScale(precision, BigDecimal.ROUND_HALF_UP);
        entry.set("inwarmin", extraratioqty);
        flag = true;
        return flag;
    }

    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org,
        Map<String, DynamicObject> materialProcessRoutMap) {
        // The key joins the production-info and organization pks, as in PR_11_22. A map passed in
        // serves as a cache, nulls included; a null map is replaced by a local one that lasts only
        // for this call.
        String mapKeys = "PR_" + mftmaterial.getPkValue() + "_" + org.getPkValue();
        if (materialProcessRoutMap != null && materialProcessRoutMap.containsKey(mapKeys)) {
            return materialProcessRoutMap.get(mapKeys);
        } else {
            if (materialProcessRoutMap == null) {
                materialProcessRoutMap = new HashMap<>(16);
            }
        }
        DynamicObject processRoute = null;
        String selectProperties = "id,version.effectivedate";
        Object routes =
            MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (routes != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>)routes;
            OrderCommonService orderCommonService = new OrderCommonService();
            // filterByorderBy picks one route out of all routes found for the material and
            // organization.
            processRoute = orderCommonService.filterByorderBy(processrouteMap);
        }
        materialProcessRoutMap.put(mapKeys, processRoute);
        return materialProcessRoutMap.get(mapKeys);
    }

    private DynamicObject getTransactionType(DynamicObject oldTransactionType,
        Map<String, Object> loopCacheMap) {

        if (oldTransactionType == null) {
            return null;
        }
        // Cached under TRANSACTIONTYPE_ plus the pk, in the same map getInOrgID uses with its
        // ORGIN_ prefix, so the prefixes keep the two kinds apart.
        String mapKeys = "TRANSACTIONTYPE_" + oldTransactionType.getPkValue();
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject)loopCacheMap.get(mapKeys);
        }
        DynamicObject transactiontype =
            TransactionTypeQueryHelper.getDataCacheByID(oldTransactionType.getPkValue());
        if (null != loopCacheMap) {
            loopCacheMap.put(mapKeys, transactiontype);
        }
        return transactiontype;
    }

    private Set<Object> getExistsIDSet(Set<Object> idSet, String eneityName) {
        String selectProperties = "id";
        // The same set is emptied and refilled with the IDs the query returns, as Long values, so
        // the caller gets back only the bills already stored; the DataSet is closed by
        // try-with-resources.
        QFilter idQFilters = new QFilter("id", "in", idSet);
        idSet.clear();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MMC_POMOrder_OrderAutoFillData_AutoFillData",
            eneityName, selectProperties, new QFilter[] {idQFilters}, null);) {
            while (ds.hasNext()) {
                Row idRow = ds.next();
                idSet.add(idRow.getLong("id"));
            }
        }
        return idSet;
    }

    private Map<Object, DynamicObject> getMftInfoCacheMap(Set<Object> idSet) {
        return MaterialMftQueryHelper.getDataCacheBySet(idSet);
    }

    private Map<Object, DynamicObject> getMaterialInfoCacheMap(Set<Object> idSet) {
        return MaterialQueryHelper.getDataCacheBySet(idSet);
    }

    private DynamicObject getInOrgID(Long deptId, Map<String, Object> loopCacheMap) {

        // The result, null included, is cached under ORGIN_ plus the organization ID. The
        // organization itself is kept when it is a candidate, else the first candidate: for
        // candidates 12 and 30, organization 30 gives 30 and organization 5 gives 12. No
        // candidates gives 0, which yields null.
        String mapKeys = "ORGIN_" + deptId;
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject)loopCacheMap.get(mapKeys);
        }
        List<Long> inwareOrgFilter = this.getInwareOrgFilter(deptId);

        Long inOrgID = 0L;
        if (!inwareOrgFilter.isEmpty()) {
            if (inwareOrgFilter.contains(deptId)) {
                inOrgID = deptId;
            } else {
                inOrgID = inwareOrgFilter.get(0);
            }
        }
        DynamicObject inOrgDy = null;
        if (inOrgID != null && !inOrgID.equals(0L)) {
            inOrgDy = OrgQueryHelper.getDataCacheByID(inOrgID);
        }
        if (null != loopCacheMap) {
            loopCacheMap.put(mapKeys, inOrgDy);
        }
        return inOrgDy;
    }

    /**
     * 根据版本ID集合获取版本信息
     * 
     * @param versionIDSet
     *            版本ID集合
     * @param versionCacheMap
     *            版本缓存Map
     * @param thisID
     *            版本ID
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getVersionDynamicObject(Set<Object> versionIDSet,
        Map<Object, DynamicObject> versionCacheMap, Object thisID) {
        // A non-null map is only read, and an ID missing from it returns null without a query.
        // With a null map, the whole versionIDSet is loaded in one query and the requested ID
        // picked from the result; an empty or null set returns null. The loaded map is held only
        // in the parameter, so each call given null queries again.
        if (versionCacheMap != null) {
            if (versionCacheMap.containsKey(thisID)) {
                return versionCacheMap.get(thisID);
            } else {
                return null;
            }
        } else {
            versionCacheMap = new HashMap<>(16);
        }
        if (versionIDSet != null && versionIDSet.size() >= 1) {
            versionCacheMap = MsManuVersionQueryHelper.getDataCacheBySet(versionIDSet);
            return versionCacheMap.get(thisID);
        } else {
            return null;
        }
    }

    /**
     * 获取BOM
     * 
     * @param material
     *            产品
     * @param orgID
     *            生产组织id
     * @param entryManuversion
     *            版本
     * @param transactionType
     *            事务类型
     * @param expendbomtime
     *            展开日期
     * @param mBomCacheMap
     *            bom缓存
     * @param auxproperty
     *            辅助属性单据体信息
     * @param configCode
     *            配置属性
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getBomDynamicObject(DynamicObject material, Long orgID,
        DynamicObject entryManuversion, DynamicObject transactionType, Date expendbomtime,
        Map<String, DynamicObject> mBomCacheMap, DynamicObject auxproperty, Long configCode) {
        // The key joins material, organization, transaction type and version pks (0 without a
        // version) with underscores; the yyyy-MM-dd expansion date is appended with no separator.
        String keys = material.getPkValue() + "_" + orgID + "_" + transactionType.getPkValue() + "_"
            + (entryManuversion == null ? 0l : entryManuversion.getPkValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        keys += dateFormat.format(expendbomtime);
        if (mBomCacheMap != null && mBomCacheMap.containsKey(keys)) {
            return mBomCacheMap.get(keys);
        }
        String selectProperties =
            "auxproperty,number,enable,id,ecn,type,version,iscoproduct,copentry,copentry.copentrymaterial,yieldrate";
        String orderByStr = "";
        DynamicObjectCollection bomtypes =
            transactionType.getDynamicObjectCollection("bomtypes");
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(bomtypes);
        // bomTypeIDSet stays null when the transaction type lists no BOM types, and is passed to
        // the query that way.
        Set<Long> bomTypeIDSet = null;
        if (CollectionUtils.isNotEmpty(pkValues)) {
            bomTypeIDSet = new HashSet<>(pkValues);
        }
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(material, orgID, entryManuversion,
            bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproperty, configCode);
        // Null results are cached too; when null was passed in, the map is local to this call.
        if (mBomCacheMap == null) {
            mBomCacheMap = new HashMap<>(16);
        }
        mBomCacheMap.put(keys, bom);
        return mBomCacheMap.get(keys);
    }

    /**
     * 清理map
     * 
     * @param map
     *            需要清理的map
     */
    @SuppressWarnings("rawtypes")
    private void clearMap(Map map) {
        // Empties the map's entries; a null map is ignored.
        if (map != null) {
            map.clear();
            map = null;
        }
    }

}
