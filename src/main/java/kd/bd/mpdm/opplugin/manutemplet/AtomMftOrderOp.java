/*
 * Operation plugin for work order entities that applies a status change inside the operation
 * transaction and, after it, starts follow-up work for transmit, shut and calmaterial. Before
 * loading, AtomServiceUtilsOp chooses the fields to read; the transaction step loads the current
 * order rows by id through OrderOpUtils and passes them with the "status" option to
 * AtomServiceUtilsOp.saveData. After shut or calmaterial it works out which entry ids are to be
 * costed, turns error lists passed in through options into operation errors, and publishes an
 * auditCalMaterial event carrying a JSON parameter map.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class AtomMftOrderOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(AtomMftOrderOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The "status" option is the status key that saveData applies to every order in the batch.
        String key = this.getOption().getVariableValue("status");
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("开始修改工单状态：" + key);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject mftorder : dataEntities) {
            ids.add(mftorder.getLong("id"));
        }
        String entityNum = this.billEntityType.getName();
        // 查询工单数据
        long start = System.currentTimeMillis();
        // Orders are loaded fresh by id and entity name so saveData works on stored data alongside
        // the incoming entities.
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(ids, entityNum);
        long end = System.currentTimeMillis();
        logger.info("save query data:" + (end - start));
        // 执行保存
        start = System.currentTimeMillis();
        AtomServiceUtilsOp.saveData(orderMap, dataEntities, key, this.getOption(), entityNum);
        end = System.currentTimeMillis();
        logger.info("save  data:" + (end - start));
        logger.info("修改工单状态完成：" + key);

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Lets AtomServiceUtilsOp add the columns the later steps read, such as treeentryentity,
        // to the loaded entities.
        AtomServiceUtilsOp.setEntityColumn(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("transmit".equals(operationKey)) {
            String entityNum = this.billEntityType.getName();
            AtomServiceUtilsOp.transBeginWork(e.getDataEntities(), this.getOption(), entityNum);
        }
        //生产工单关闭,重算标准成本
        if ("shut".equals(operationKey) || "calmaterial".equals(operationKey)) {
            //分录ID
            String forceclose = "";
            // Without a forceclose option the string stays "", so the exclusion test below
            // excludes no entry.
            if (this.getOption().containsVariable("forceclose")) {
                forceclose = this.getOption().getVariableValue("forceclose");
            }
            Set<String> orderids = new HashSet<>(16);
            String selectRowStr = this.getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:" + selectRowStr);
            // Entry ids chosen by the user are carried in the operateOption variable and parsed
            // into a set of strings.
            Set<String> orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
            logger.info("工单关闭，ID集合" + orderEntryids);
            Set<String> successEntryids = new HashSet<>(orderEntryids.size());

            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dynamicObject : dataEntities) {
                orderids.add(dynamicObject.getPkValue().toString());
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entryrow : entrys) {
                    String entryid = entryrow.getPkValue().toString();
                    // An entry is costed only if it was selected and its id text does not occur
                    // within the forceclose string.
                    if (orderEntryids.contains(entryid) && forceclose.indexOf(entryid) < 0) {
                        successEntryids.add(entryid);
                    }
                }
            }
            logger.info("工单关闭后调用标准成本计算服务begin，successEntryids集合" + successEntryids);
            //多行主产品关闭
            if (this.getOption().containsVariable("autoclose")) {
                // When autoclose is present it replaces the computed set entirely; it is split on
                // "@@@" with empty pieces dropped, so "1@@@@@@2" gives {"1", "2"}.
                successEntryids = new HashSet<>(16);
                String autoclose = this.getOption().getVariableValue("autoclose");
                String[] split = autoclose.split("@@@");
                for (String entryid : split) {
                    if (StringUtils.isNotEmpty(entryid)) {
                        successEntryids.add(entryid);
                    }
                }
                logger.info("工单关闭存在多行主产品关闭，successEntryids集合" + successEntryids);
            }
            //提示有问题的数据
            this.showError("valclose");
            this.showError("tplvalclose");

            //调用核算服务
            if (!successEntryids.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(16);
                calparam.put("orderentryids", successEntryids);
                calparam.put("orderids", orderids);
                calparam.put("operate", operationKey);
                // iscloseorder is "1" for shut and "0" for calmaterial, telling the costing
                // service whether the order is being closed.
                if ("shut".equals(operationKey)) {
                    calparam.put("iscloseorder", "1");
                } else if ("calmaterial".equals(operationKey)) {
                    calparam.put("iscloseorder", "0");
                }
                calparam.put("isautocal", "1");
                calparam.put("isautoflag", "1");
                // pageId falls back to "0" when the caller supplied no operatePageId.
                calparam.put("pageId", this.getOption().getVariableValue("operatePageId", "0"));
                calparam.put("appId", "mpdm");
                //模式 1:生产工单关闭，2:委外工单关闭,7:维修工单关闭
                calparam.put("modetype", "1");
                // pom_mftorder keeps mode 1, pom_mroorder ends as 7 by overwriting the 2 set here,
                // and any other entity gets 2.
                if (!"pom_mftorder".equals(this.billEntityType.getName())) {
                    calparam.put("modetype", "2");
                }

                if ("pom_mroorder".equals(this.billEntityType.getName())) {
                    calparam.put("modetype", "7");
                }
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", JSON.toJSONString(calparam));
            }
        }
    }

    /**
     * Reads the option named by closeflag as a JSON array of objects with id, billno and msg, and
     * adds one Error-level entry per object to the operation result, with the message "billno：msg"
     * and the work order close title.
     */
    private void showError(String closeflag) {
        // 校验信息
        if (this.getOption().containsVariable(closeflag)) {
            String valclose = this.getOption().getVariableValue(closeflag);
            if (StringUtils.isNotEmpty(valclose)) {
                JSONArray parseArray = JSONArray.parseArray(valclose);
                for (int i = 0; i < parseArray.size(); i++) {
                    JSONObject obj = (JSONObject) parseArray.get(i);
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AtomMftOrderOp", ErrorLevel.Error, obj.get("id"));
                    String billno = obj.get("billno").toString();
                    errorInfo.setMessage(billno + "：" + obj.get("msg").toString());
                    errorInfo.setTitle(ResManager.loadKDString("工单关闭","AtomMftOrderOp_1",
                            "bd-mpdm-opplugin", new Object[0]));
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }

}
