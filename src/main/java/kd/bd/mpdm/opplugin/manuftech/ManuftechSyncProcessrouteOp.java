/*
 * After the operation's transaction, rebuilds the process-sequence and operation entries of each
 * selected technics bill from the process route it references, checks the result and saves the
 * bills that pass. The after-transaction handler first collects order-entry ids and route ids from
 * every selected row, so routes and order entries are each loaded in one batch. It then runs
 * syncProcessRoute on each row in four fixed passes: update or delete sequences, add missing
 * sequences, update or delete operations, add missing operations. validateManuftech rejects
 * duplicate numbers and reports them through operationResult, and only rows that pass are saved
 * together.
 */
package kd.bd.mpdm.opplugin.manuftech;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 该操作插件类的基本功能描述：
 * 生产技术中心-同步工艺路线操作插件
 * </p>
 *
 */
public class ManuftechSyncProcessrouteOp extends AbstractOperationServicePlugIn {

    /**
     * Runs before the selected rows are loaded, so the helper can widen the property list to cover
     * the entry fields this plug-in reads and writes later.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 更新数据包时，需要添加工序字段
        ManuftechUtil.setEntityColumn(e);
    }

    /**
     * Works in two passes over the selected rows: the first gathers ids for batched loading, and
     * the second syncs, validates and queues each row for saving.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // 获取需要更新的单据
        List<DynamicObject> manuFactureTechnicsDyObjs = new ArrayList<>();
        List<ExtendedDataEntity> manuFactureTechnicsObjs = e.getSelectedRows();
        // A null or empty selection skips all work; the save list stays empty and nothing is
        // saved.
        if (manuFactureTechnicsObjs != null && manuFactureTechnicsObjs.size() > 0) {
            Map<Object, DynamicObject> entrymap = new HashMap<>(16);
            Set<Object> entryIds = new HashSet<>(16);
            Set<Object> processRouteIds = new HashSet<>(16);

            // 获取需要查询的工艺路线信息Id
            for (ExtendedDataEntity manuFactureTechnicsObj : manuFactureTechnicsObjs) {
                DynamicObject manuFactureTechnicsDyObj = manuFactureTechnicsObj.getDataEntity();
                // A row without an order entry or a route adds no id here and is also skipped by
                // the second loop.
                if (null != manuFactureTechnicsDyObj.getDynamicObject("mftentryseq")) {
                    Long orderEntryId = (Long) manuFactureTechnicsDyObj.getDynamicObject("mftentryseq").getPkValue();
                    entryIds.add(orderEntryId);
                }
                if (null != manuFactureTechnicsDyObj.getDynamicObject("processroute")) {
                    processRouteIds.add(manuFactureTechnicsDyObj.getDynamicObject("processroute").getPkValue());
                }

            }
            // 获取工艺路线信息缓存
            Map<Object, DynamicObject> processRoutes = BusinessDataServiceHelper.loadFromCache(
                    processRouteIds.toArray(new Object[processRouteIds.size()]),
                    "pdm_route");

            // The order entity defaults to pom_mftorder and switches to om_mftorder only when this
            // plug-in runs on om_mfttechnics, so the entries are read from the matching order
            // type.
            String entity = "pom_mftorder";
            String name = billEntityType.getName();
            if ("om_mfttechnics".equals(name)) {
                entity = "om_mftorder";
            }
            // 获取订单分录信息缓存
            ManuftechCreateBillUtil.getOrderEntityMap(entity, entryIds, entrymap);
            // 更新生产技术中心工艺序列、工序信息
            for (ExtendedDataEntity manuFactureTechnicsObj : manuFactureTechnicsObjs) {
                DynamicObject manuFactureTechnicsDyObj = manuFactureTechnicsObj.getDataEntity();
                DynamicObject processRouteObj = manuFactureTechnicsDyObj.getDynamicObject("processroute");
                // Both references are required; a row missing either keeps its entries unchanged
                // and is never saved.
                if (null != processRouteObj && null != manuFactureTechnicsDyObj.getDynamicObject("mftentryseq")) {
                    DynamicObject orderEntryObj =
                            entrymap.get(manuFactureTechnicsDyObj.getDynamicObject("mftentryseq").getPkValue());
                    syncProcessRoute(manuFactureTechnicsDyObj, orderEntryObj,
                            processRoutes.get(processRouteObj.getPkValue()));
                    // Validation runs on the synced data, so a row that fails keeps its in-memory
                    // changes but is left out of the save and gets an error message.
                    if (validateManuftech(manuFactureTechnicsDyObj, manuFactureTechnicsObj)) {
                        manuFactureTechnicsDyObjs.add(manuFactureTechnicsDyObj);
                    }
                }
            }
        }
        // All bills that passed are saved in a single call.
        if (manuFactureTechnicsDyObjs.size() > 0) {
            DynamicObject[] dynamicObjects = manuFactureTechnicsDyObjs
                    .toArray(new DynamicObject[manuFactureTechnicsDyObjs.size()]);
            //sfc同步工艺路线时，需要设置核算组织
            if ("sfc_manftech".equals(billEntityType.getName())) {
                // Only sfc_manftech bills get the accounting organization set before saving.
                ManuftechUtil.setAccountingOrg(dynamicObjects);
            }
            // 更新生产技术中心
            SaveServiceHelper.save(dynamicObjects);
        }

    }

    /**
     * 校验生产技术中心页面
     *
     * @param manuFactureTechnicsDyObj
     * @param manuFactureTechnicsObj
     */
    private Boolean validateManuftech(DynamicObject manuFactureTechnicsDyObj, ExtendedDataEntity manuFactureTechnicsObj) {
        // 校验工序序列
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        // Holds the processseq values seen so far; the first repeat stops the check, so a bill
        // reports at most one message. Example: sequences "1", "2", "1" fail on the third row.
        List<Object> proList = new ArrayList<>();
        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            String processseq = proentryentity.getString("processseq");
            if (proList.contains(processseq)) {
                addErrMessage(manuFactureTechnicsObj, ResManager.loadKDString("同步后存在相同序列号的数据，同步失败", "ManuftechSyncProcessrouteOp_0", "bd-mpdm-opplugin", new Object[0]));
                return false;
            }
            proList.add(processseq);
        }

        // 校验工序序列下面的工序号
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");

        // For each sequence, operation numbers must be unique only among operations whose
        // oprparent equals that sequence's processseq. The same oprno under two different
        // sequences passes, and operations with a null parent are never checked.
        for (int i = 0; i < proentryentitys.size(); i++) {
            List<Object> oprNos = new ArrayList<>();
            DynamicObject proentryentity = proentryentitys.get(i);
            for (DynamicObject oprentry : oprentryentitys) {
                String oprparent = oprentry.getString("oprparent");
                String oprno = oprentry.getString("oprno");
                if (oprparent != null && oprparent.equals(proentryentity.getString("processseq"))) {
                    if (!oprNos.contains(oprno)) {
                        oprNos.add(oprno);
                    } else {
                        addErrMessage(manuFactureTechnicsObj, ResManager.loadKDString("同步后存在同一序列相同工序号的数据，同步失败", "ManuftechSyncProcessrouteOp_1", "bd-mpdm-opplugin", new Object[0]));
                        return false;
                    }
                }
            }

        }

        // Reached only when neither check found a duplicate.
        return true;
    }

    /**
     * Sequences are synced before operations, so isDelProentryentity reads the operations as they
     * were before this sync. The delete pass runs before the add pass, so rows added from the
     * route are never candidates for deletion.
     */
    private void syncProcessRoute(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj,
                                  DynamicObject processRouteObj) {
        DynamicObjectCollection entryCol = processRouteObj.getDynamicObjectCollection("entryentity");
        // 更新或者删除工序序列
        updateOrDelProentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        // 除已存在序列依次新增
        updateOrAddProentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        // The same variable now holds the route's operation entries for the two operation passes.
        entryCol = processRouteObj.getDynamicObjectCollection("processentry");
        // 更新或者删除工序
        updateOrDelOprentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        // 更新或者添加工序
        updateOrAddOprentryentity(manuFactureTechnicsDyObj, orderEntryObj, entryCol);
        // 设置单据头的主工序序列
        ManuftechCreateBillUtil.setPorValue(manuFactureTechnicsDyObj, "processseq");

    }

    /**
     * 判断是否删除序列
     *
     * @param manuFactureTechnicsDyObj
     * @param proentryentity
     * @return
     */
    private Boolean isDelProentryentity(DynamicObject manuFactureTechnicsDyObj,
                                        DynamicObject proentryentity) {
        // A sequence may be deleted unless at least one operation under it is invalidated or has
        // status D, E, F or G. Example: one child with status E keeps the sequence.
        Boolean canDelete = Boolean.TRUE;
        String processseq = (String) proentryentity.get("processseq");
        Set<String> statusSet = Sets.newHashSet("D", "E", "F", "G");
        DynamicObjectCollection oprs = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {
            // Only operations whose oprparent matches this sequence's processseq affect the
            // decision.
            if (!processseq.equals(opr.getString("oprparent"))) {
                continue;
            }
            String oprstatus = opr.getString("oprstatus");
            Boolean oprinvalid = opr.getBoolean("oprinvalid");
            if (oprinvalid || statusSet.contains(oprstatus)) {
                canDelete = Boolean.FALSE;
                break;
            }
        }
        return canDelete;
    }

    /**
     * 更新或者删除工序序列
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrDelProentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj,
                                           DynamicObjectCollection entryCol) {
        // Each existing sequence row is matched to a route sequence by comparing the route entry's
        // primary key, as a string, with the row's sourceseqid. A matched row is updated in place.
        // An unmatched row is removed only if isDelProentryentity allows it.
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        List<DynamicObject> delRows = new ArrayList<>();
        for (int i = 0; i < proentryentitys.getRowCount(); i++) {
            Boolean isDel = Boolean.TRUE;
            DynamicObject proentryentity = proentryentitys.get(i);

            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject routeSeq = entryCol.get(j);
                // Because of the string conversion, a sourceseqid stored as a non-string value
                // never matches.
                if (routeSeq.getPkValue().toString().equals(proentryentity.get("sourceseqid"))) {
                    ManuftechCreateBillUtil.setProEntryEntityValue(routeSeq, orderEntryObj, proentryentity);
                    isDel = Boolean.FALSE;
                }
            }
            if (isDel && isDelProentryentity(manuFactureTechnicsDyObj, proentryentity)) {
                delRows.add(proentryentity);
            }
        }
        // Rows are removed after the loop, so the indexes stay stable while iterating.
        if (!delRows.isEmpty()) {
            proentryentitys.removeAll(delRows);
        }
    }

    /**
     * 除已存在序列依次新增
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrAddProentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj,
                                           DynamicObjectCollection entryCol) {
        // Adds a row for each route sequence that no existing row references by sourceseqid. Rows
        // kept or updated by the previous pass already match, so they are not added twice.
        DynamicObjectCollection proentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("proentryentity");
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject routeSeq = entryCol.get(j);
            Boolean isAdd = Boolean.TRUE;
            for (int i = 0; i < proentryentitys.getRowCount(); i++) {
                DynamicObject proentryentity = proentryentitys.get(i);
                if (routeSeq.getPkValue().toString().equals(proentryentity.get("sourceseqid"))) {
                    isAdd = Boolean.FALSE;
                }
            }
            if (isAdd) {
                DynamicObject newEntryObj = proentryentitys.addNew();
                ManuftechCreateBillUtil.setProEntryEntityValue(routeSeq, orderEntryObj, newEntryObj);
                // After addNew the row count is the new row's 1-based position; with three
                // existing rows the new row gets seq 4.
                newEntryObj.set("seq", proentryentitys.getRowCount());
            }
        }
    }

    /**
     * 更新或者删除工序
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrDelOprentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj,
                                           DynamicObjectCollection entryCol) {
        // Only operations that are not invalidated and have status A, B or C are updated from the
        // route or deleted. All others stay exactly as they are, even if the route no longer
        // contains them.
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");
        List<DynamicObject> delRows = new ArrayList<>();
        Set<String> statusSet = Sets.newHashSet("A", "B", "C");
        for (int i = 0; i < oprentryentitys.getRowCount(); i++) {
            Boolean isDel = Boolean.TRUE;
            DynamicObject oprentryentity = oprentryentitys.get(i);
            // 只更新未作废且状态为A、B、C的工序
            String oprstatus = oprentryentity.getString("oprstatus");
            boolean oprinvalid = oprentryentity.getBoolean("oprinvalid");
            if (!oprinvalid && statusSet.contains(oprstatus)) {
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject routeOpr = entryCol.get(j);
                    if (routeOpr.getPkValue().toString().equals(oprentryentity.get("oprsourceentryid"))) {
                        // Passing 0 as seq tells createOprentryentityRow to keep this row's
                        // existing seq.
                        createOprentryentityRow(manuFactureTechnicsDyObj, oprentryentity, orderEntryObj, routeOpr, 0);
                        isDel = Boolean.FALSE;
                    }
                }
            } else {
                // A protected operation is never deleted, whether or not the route still has it.
                isDel = Boolean.FALSE;
            }
            if (isDel) {
                // 删除该行
                delRows.add(oprentryentity);
            }
        }
        if (!delRows.isEmpty()) {
            oprentryentitys.removeAll(delRows);
        }
    }

    /**
     * 更新或者添加工序
     *
     * @param manuFactureTechnicsDyObj
     * @param orderEntryObj
     * @param entryCol
     */
    private void updateOrAddOprentryentity(DynamicObject manuFactureTechnicsDyObj, DynamicObject orderEntryObj,
                                           DynamicObjectCollection entryCol) {
        // Adds a row for each route operation that no existing row references by oprsourceentryid.
        // Protected operations kept by the previous pass still count as existing, so their route
        // operations are not added again.
        DynamicObjectCollection oprentryentitys = manuFactureTechnicsDyObj.getDynamicObjectCollection("oprentryentity");

        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject routeOpr = entryCol.get(j);
            Boolean isAdd = Boolean.TRUE;
            for (int i = 0; i < oprentryentitys.getRowCount(); i++) {
                DynamicObject oprentryentity = oprentryentitys.get(i);
                if (routeOpr.getPkValue().toString().equals(oprentryentity.get("oprsourceentryid"))) {
                    isAdd = Boolean.FALSE;
                }
            }
            if (isAdd) {
                DynamicObject newEntryObj = oprentryentitys.addNew();
                // The row count after addNew is always at least 1, so the new row always gets its
                // position as seq.
                createOprentryentityRow(manuFactureTechnicsDyObj, newEntryObj, orderEntryObj, routeOpr,
                        oprentryentitys.getRowCount());
            }
        }

    }

    /**
     * Fills one operation row from the route operation and the order entry; it is used both to
     * refresh an existing row (seq 0) and to fill a new one (seq greater than 0).
     */
    private void createOprentryentityRow(DynamicObject orderTechnicsObj, DynamicObject oprentryentity,
                                         DynamicObject orderEntryObj,
                                         DynamicObject routeOpr, int seq) {
        // The bill header's qty becomes the operation production quantity before the helper copies
        // values from the route.
        oprentryentity.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
        ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntryObj, oprentryentity);
        // Zero means keep the current seq; any other value overwrites it.
        if (seq != 0) {
            oprentryentity.set("seq", seq);
        }
        // 清空活动及资源子分录后重新添加
        oprentryentity.getDynamicObjectCollection("actsubentryentity")
                .removeAll(oprentryentity.getDynamicObjectCollection("actsubentryentity"));
        oprentryentity.getDynamicObjectCollection("ressubentryentity")
                .removeAll(oprentryentity.getDynamicObjectCollection("ressubentryentity"));
        ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntryObj, oprentryentity);

    }

    /**
     * 向前台返回错误信息
     *
     * @param dataEntity
     * @param errMsg
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {

        // A non-empty bill number is put in front of the message, for example "MO001:" followed by
        // the text, so the user can tell which bill failed.
        String billNo = dataEntity.getBillNo();
        if (StringUtils.isNotEmpty(billNo)) {
            errMsg = billNo + ":" + errMsg;
        }
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        // The error carries the row's primary key and data index, with entry row index 0 and empty
        // field and message-id arguments.
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;

        ValidationErrorInfo errInfo =
                new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "ManuftechSyncProcessrouteOp", "", errMsg,
                        errorLevel);
        // Adding the error to operationResult is the only way a validation failure reaches the
        // caller; validateManuftech then returns false so the bill is not saved.
        operationResult.addErrorInfo(errInfo);

    }
}
