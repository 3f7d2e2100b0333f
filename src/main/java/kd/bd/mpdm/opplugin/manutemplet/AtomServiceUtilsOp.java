/*
 * Validates and applies status changes to production order entries: transmit, begin work, end
 * work, hang up, close, keep, cancel, hold, retransmit, error, and their reversals. AtomUtilsOp
 * checks one bill's selected entries against their plan, task and business statuses and returns
 * the messages it collects. saveData writes the new statuses onto the bills held in orderMap and
 * saves them in one batch. Both read the selection from the option variable "operateOption", a
 * list of "billno,entryId" pairs joined by "@@@", and updateStatusByMainProduct copies each change
 * onto the child entries. Helpers query downstream bills, call the remote operation-plan service,
 * adjust stock-list quantities, fire the close event and compare dates with the accounting close
 * date.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.manuftech.utils.ChangeMroTechnicsBillEntryStatus;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.service.GetAcctCloseDate;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * All members are static and the only field is the logger, so calls share no state of their own.
 * They share only the bills, option variables and services passed in or called.
 */
public class AtomServiceUtilsOp {

    private static final Log logger = LogFactory.getLog(AtomServiceUtilsOp.class);

    // 工单操作校验
    public static String AtomUtilsOp(Map<Long, DynamicObject> orderMap, ExtendedDataEntity extendedDataEntity,
                                     String key, OperateOption context, int index,
                                     Set<Long> orderEntryIdsWithUnAuditXBill) {
        // Returns every problem found for the selected entries of one bill as text, with one
        // newline-ended message per problem; an empty string means nothing was found. Setup
        // failures return at once with a single message: no option, no selection, no matching
        // entry ids, an unaudited bill, a blocking remote check or a missing transaction type.
        // Per-entry problems only leave the switch, so several rows can be reported together. Some
        // branches also write to their inputs: the shut check stores ids in option variables, and
        // the begin-work check can change taskstatus on initial bills.
        logger.info("AtomUtilsOp 校验--------" + key);
        StringBuilder errors = new StringBuilder();
        DynamicObject row = extendedDataEntity.getDataEntity();
        // name is the entity type name of the row; "pom_mroorder" selects the maintenance-order
        // rules in several cases below and the daily-plan check at the end.
        String name = row.getDataEntityType().getName();
        if (null == context) {
            String info = ResManager.loadKDString("生产工单：context参数传递异常。",
                "AtomServiceUtilsOp_107", "bd-mpdm-opplugin", new Object[] {}) + "\n";
            errors.append(info);
            return errors.toString();
        }
        // operateOption carries the whole selection across all bills of the operation; an absent
        // or empty value is treated as nothing selected.
        String selectRowStr = context.getVariableValue("operateOption");
        String billno = "";
        if (null == selectRowStr || "".equals(selectRowStr)) {
            String info = ResManager.loadKDString("生产工单：未选中数据。",
                "AtomServiceUtilsOp_108", "bd-mpdm-opplugin", new Object[] {}) + "\n";
            errors.append(info);
            return errors.toString();
        } else {
            // The primary key is cast to Long, so the bill must use a long key for the orderMap
            // lookup to work.
            Long billPkId = (Long)row.getPkValue();
            billno = row.getString("billno");
            String billStatus = row.getString("billstatus");
            // Only pairs whose bill number equals this bill's billno are kept. With
            // "A,1@@@B,2@@@A,3" and billno "A" the list is ["1","3"]; an empty list means none of
            // the selection belongs to this bill.
            List<String> entityentryidList = getBillSelectRowInfo(selectRowStr, billno);
            if (entityentryidList.size() < 1) {
                String info = ResManager.loadKDString("数据不完整。", "AtomServiceUtilsOp_109",
                    "bd-mpdm-opplugin", new Object[] {}) + "\n";
                errors.append(info);
                return errors.toString();
            }
            // Every key except calmaterial requires bill status "C", which is reported as not
            // audited; calmaterial goes on without it.
            if (!"calmaterial".equals(key) && !"C".equals(billStatus)) {
                String info = ResManager.loadKDString("未审核。", "AtomServiceUtilsOp_110",
                    "bd-mpdm-opplugin", new Object[] {}) + "\n";
                errors.append(info);
                return errors.toString();
            }
            // Before any entry is checked, reverse transmit asks the operation-plan service to
            // validate un-release for all entries of the bill, not only the selected ones. The
            // reply is examined only when it is a List of messages. A null reply, returned when no
            // plan exists or no service call was needed, skips these checks.
            if ("untransmit".equals(key)) {
                // 工单反下达
                Object checkAutoDoUnReleaseValResult = autoDoRelease(row,
                    row.getDynamicObject("transactiontype"), "autoDoUnReleaseVal");
                if (checkAutoDoUnReleaseValResult instanceof List) {
                    List<String> list = (List)checkAutoDoUnReleaseValResult;
                    if (list != null && list.size() > 0) {
                        // 不能存在下达、开工、完工、关闭状态
                        for (String str : list) {
                            // Each message is matched by substring against localized fragments, so
                            // the outcome depends on the returned text containing these same
                            // fragments. The first match ends validation with a single message.
                            if (str.contains(ResManager.loadKDString("存在下游单据", "AtomServiceUtilsOp_44",
                                "bd-mpdm-opplugin", new Object[] {}))) {
                                String info =
                                    ResManager.loadKDString("工单反下达失败，工序计划存在下游单据。",
                                        "AtomServiceUtilsOp_111", "bd-mpdm-opplugin",
                                        new Object[] {})
                                        + "\n";
                                errors.append(info);
                                return errors.toString();
                            }
                            if (str.contains(ResManager.loadKDString("]已作废", "AtomServiceUtilsOp_46",
                                "bd-mpdm-opplugin", new Object[] {}))) {
                                String info = ResManager.loadKDString("工单反下达失败，工序计划已作废。",
                                    "AtomServiceUtilsOp_112", "bd-mpdm-opplugin", new Object[] {})
                                    + "\n";
                                errors.append(info);
                                return errors.toString();
                            }
                            // The default text of the message built in getTechnicsService
                            // (AtomServiceUtilsOp_144) contains this fragment. A blocked operation
                            // status is therefore passed through unchanged, carrying the order
                            // entry sequence it was built with.
                            if (str.contains(ResManager.loadKDString("不能存在下达、开工、完工、关闭状态",
                                "AtomServiceUtilsOp_60", "bd-mpdm-opplugin", new Object[] {}))) {
                                errors.append(str);
                                return errors.toString();
                            }
                        }
                    }
                }
            }
            // Bills missing from orderMap get no entry checks and no daily-plan check; only the
            // bill-level checks above apply to them.
            if (orderMap.containsKey(billPkId)) {
                DynamicObject manubill = orderMap.get(billPkId);
                DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
                // The selected ids drive the outer loop and each is compared with every entry, so
                // the work grows with selected × entries. Ids that match no entry are ignored
                // without a message. The reported row number j+1 is the 1-based position in
                // treeentryentity.
                for (String entityentryid : entityentryidList) {
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entry = entryCol.get(j);
                        // A selected id matches an entry by comparing the entry key as text, so
                        // "101" matches an entry whose key is 101L.
                        if (entry != null && entry.getPkValue().toString().equals(entityentryid)) {
                            // 已选中数据对应的东东
                            String planstatus = entry.getString("planstatus");
                            String taskstatus = entry.getString("taskstatus");
                            String bizstatus = entry.getString("bizstatus");
                            String productty = entry.getString("producttype");
                            // Only entries with product type "C" are validated. Any other entry
                            // gets a message and the loop moves on, so none of the operation
                            // checks run for it.
                            if (!"C".equals(productty)) {
                                String info = String.format(
                                    ResManager.loadKDString("第%1$s行分录操作失败，原因：产品类型不为主产品。",
                                        "AtomServiceUtilsOp_125", "bd-mpdm-opplugin",
                                        new Object[] {}),
                                    (j + 1))
                                    + "\n";
                                errors.append(info);
                                continue;
                            }
                            // A bill without a transaction type stops validation with one message,
                            // because isprocedure and the later flags are read from that type.
                            DynamicObject billTransactionType =
                                (DynamicObject)manubill.get("transactiontype");
                            if (billTransactionType == null) {
                                String info = String.format(
                                    ResManager.loadKDString("第%1$s行生产事物类型未找到。",
                                        "AtomServiceUtilsOp_126", "bd-mpdm-opplugin",
                                        new Object[] {}),
                                    (j + 1))
                                    + "\n";
                                errors.append(info);
                                return errors.toString();
                            }
                            // The transaction type is read again from the cache by id. The flags
                            // used below, such as isprocedure, transmitbeginwork and isforceclose,
                            // come from that cached object rather than from the bill's reference.
                            DynamicObject transactiontype =
                                TransactionTypeQueryHelper.getDataCacheByID(billTransactionType.getPkValue());
                            // 是否启用工序
                            boolean isprocedure = transactiontype.getBoolean("isprocedure");
                            // Each case ends with break, which leaves only this switch. The entry
                            // loop then continues, so one bad row does not hide problems on the
                            // other selected rows.
                            switch (key) {
                                // An entry passes when planstatus is PLANSURE, or when it is PLAN
                                // with task status NOBEGINWORK and business status NORMAL. For
                                // example, PLAN with a started task fails, while PLANSURE passes
                                // whatever the other two statuses are.
                                case "transmit": {
                                    // 下达校验
                                    // 计划状态应该为计划确认
                                    if (!ManuBillPlanStatusEnum.PLANSURE.getValue().equals(planstatus)
                                        && (!ManuBillPlanStatusEnum.PLAN.getValue().equals(planstatus)
                                            || (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue()
                                                .equals(taskstatus)
                                                || !ManuBillBizStatusEnum.NORMAL.getValue()
                                                    .equals(bizstatus)))) {
                                        logger.info("AtomUtilsOp--------原因：计划状态不是计划确认状态。");
                                        String info = String.format(
                                            ResManager.loadKDString(
                                                "第%1$s行分录下达失败，原因：不满足计划状态为计划确认，任务状态为未开工，业务状态为正常。",
                                                "AtomServiceUtilsOp_127", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                            (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Only entries that are transmitted, not begun and normal are
                                // examined further. Those are then checked for downstream issue,
                                // feed and return bills; any other status combination gets the
                                // status message instead.
                                case "untransmit": {
                                    // 反下达校验
                                    // 计划状态应该为下达
                                    // 任务状态应该未开工
                                    // 业务状态为正常
                                    // 不能存在下游单据
                                    if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                        && ManuBillTaskStatusEnum.NOBEGINWORK.getValue()
                                            .equals(taskstatus)
                                        && ManuBillBizStatusEnum.NORMAL.getValue()
                                            .equals(bizstatus)) {
                                        boolean existsNextpro = false;
                                        boolean existsNextfeed = false;
                                        boolean existsNextreturn = false;
                                        StringBuilder strError = new StringBuilder();
                                        if (entry != null) {
                                            // Runs three existence queries per entry, one for each
                                            // of issue, feed and return bills, each limited to its
                                            // named bill type number and linked through
                                            // billentry.manuentryid.
                                            existsNextpro =
                                                findImOrderExistById(entry.getPkValue(),
                                                    "im_mdc_mftproorder", "im_mdc_mftproorder_BT_S");
                                            existsNextfeed =
                                                findImOrderExistById(entry.getPkValue(),
                                                    "im_mdc_mftfeedorder", "im_mdc_mftfeedorder_BT_R");
                                            existsNextreturn = findImOrderExistById(entry.getPkValue(),
                                                "im_mdc_mftreturnorder",
                                                "im_mdc_mftreturnorder_BT_S_R");
                                            if (existsNextpro) {
                                                strError.append(ResManager.loadKDString(
                                                    "生产领料单、 ", "AtomServiceUtilsOp_7",
                                                    "bd-mpdm-opplugin", new Object[] {}));
                                            }
                                            if (existsNextfeed) {
                                                strError.append(ResManager.loadKDString(
                                                    "生产补料单、 ", "AtomServiceUtilsOp_8",
                                                    "bd-mpdm-opplugin", new Object[] {}));
                                            }
                                            if (existsNextreturn) {
                                                strError
                                                    .append(ResManager.loadKDString("生产退料单、 ",
                                                        "AtomServiceUtilsOp_9", "bd-mpdm-opplugin",
                                                        new Object[] {}));
                                            }
                                            // Each label ends in "、" and a space, so removing the
                                            // last two characters drops only the final separator.
                                            // With issue and return bills found, the text becomes
                                            // "生产领料单、 生产退料单".
                                            if (strError.length() > 0) {
                                                String billNames = strError.toString()
                                                    .substring(0, strError.length() - 2);
                                                String info = String.format(
                                                    ResManager.loadKDString(
                                                        "第%1$s行分录反下达失败，原因：已存在下游单据%2$s。",
                                                        "AtomServiceUtilsOp_128",
                                                        "bd-mpdm-opplugin", new Object[] {}),
                                                    (j + 1), billNames) + "\n";
                                                errors.append(info);
                                            }
                                        }
                                    } else {
                                        String info = String.format(
                                            ResManager.loadKDString(
                                                "第%1$s行分录反下达失败，原因：不满足计划状态为下达，任务状态为未开工，业务状态为正常。",
                                                "AtomServiceUtilsOp_129", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                            (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // ishandbeginwork defaults to "0" when the option does not carry
                                // it. Only "1" marks a manual begin, which is refused below when
                                // the transaction type uses operation management.
                                case "beginwork": {
                                    // 开工校验
                                    // 1.是否启用工序
                                    // 2.如果单据是后台批量触发的不需要验证
                                    String ishandbeginwork = "0";
                                    if (context.containsVariable("ishandbeginwork")) {
                                        ishandbeginwork = context.getVariableValue("ishandbeginwork");
                                    }
                                    logger.info(
                                        "开工 ishandbeginwork：" + ishandbeginwork + "isprocedure：" + isprocedure);
                                    // 保养工单开工状态 正常
                                    if ("pom_mroorder".equals(name)) {
                                        if (!ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                            || (!(ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus)
                                                || "G".equals(taskstatus))
                                                || !ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus))) {
                                            String info = String.format(ResManager.loadKDString(
                                                "第%1$s行分录开工失败，原因：不满足计划状态为%2$s，任务状态为未开工、重下达，业务状态为%3$s。",
                                                "AtomServiceUtilsOp_146", "bd-mpdm-opplugin",
                                                new Object[] {}), (j + 1),
                                                ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                ManuBillBizStatusEnum.NORMAL.getName())
                                                + "\n";
                                            errors.append(info);
                                            break;
                                        }
                                    } else {
                                        // For other orders, a manual begin under operation
                                        // management is refused before any status check. A
                                        // background begin, or a type without operation
                                        // management, goes on to the status check.
                                        if ("1".equals(ishandbeginwork) && isprocedure) {
                                            String info =
                                                String.format(ResManager.loadKDString(
                                                    "第%1$s行分录不能手工开工，原因：启用工序管理，不允许手工开工。",
                                                    "AtomServiceUtilsOp_130", "bd-mpdm-opplugin",
                                                    new Object[] {}),
                                                    (j + 1))
                                                    + "\n";
                                            errors.append(info);
                                            break;
                                        } else {
                                            // 计划状态应该为下达
                                            // 任务状态应该为未开工
                                            // 业务状态应该为正常
                                            if (!ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                                || !ManuBillTaskStatusEnum.NOBEGINWORK.getValue()
                                                    .equals(taskstatus)
                                                || !ManuBillBizStatusEnum.NORMAL.getValue()
                                                    .equals(bizstatus)) {
                                                String info =
                                                    String.format(ResManager.loadKDString(
                                                        "第%1$s行分录开工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                                        "AtomServiceUtilsOp_131",
                                                        "bd-mpdm-opplugin", new Object[] {}),
                                                        (j + 1),
                                                        ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                        ManuBillTaskStatusEnum.NOBEGINWORK.getName(),
                                                        ManuBillBizStatusEnum.NORMAL.getName())
                                                        + "\n";
                                                errors.append(info);
                                                break;
                                            }
                                        }
                                    }
                                    // 存在未审核工单变更单
                                    if (null != orderEntryIdsWithUnAuditXBill
                                        && orderEntryIdsWithUnAuditXBill.contains(entry.getLong("id"))) {
                                        // Reached only when the set is non-null and holds this
                                        // entry's id field; a null set skips the check entirely.
                                        String info = String.format(
                                            ResManager.loadKDString("第%1$s行分录开工失败，原因：存在未审核的工单变更单。",
                                                "AtomServiceUtilsOp_132", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                            (j + 1))
                                            + "\n";
                                        errors.append(info);
                                        break;
                                    }
                                    // 开工时间>=下达时间
                                    Date transmittime = entry.getDate("transmittime");
                                    boolean transmitbeginwork =
                                        transactiontype.getBoolean("transmitbeginwork");
                                    if (!transmitbeginwork && null != transmittime
                                        && transmittime.after(new Date())) {
                                        String info =
                                            String.format(ResManager.loadKDString("第%1$s行分录开工失败，原因：开工时间不能早于下达时间。",
                                                "AtomServiceUtilsOp_133", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                                (j + 1))
                                                + "\n";
                                        errors.append(info);
                                        break;
                                    }

                                    // 执行开工时，计算任务状态
                                    boolean isinitbill = manubill.containsProperty("isinitbill")
                                        && manubill.getBoolean("isinitbill");
                                    if (isinitbill) {
                                        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
                                        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
                                        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
                                        BigDecimal baseqty = entry.getBigDecimal("baseqty");
                                        BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);
                                        if (sum.compareTo(BigDecimal.ZERO) > 0
                                            && sum.compareTo(baseqty) < 0) {
                                            entry.set("taskstatus",
                                                ManuBillTaskStatusEnum.SOMEENDWORK.getValue());
                                            break;
                                        } else if (sum.compareTo(baseqty) >= 0) {
                                            entry.set("taskstatus",
                                                ManuBillTaskStatusEnum.ENDWORK.getValue());
                                        }
                                    }
                                    break;
                                }
                                // Maintenance orders need plan TRANSMIT, task BEGINWORK or
                                // SOMEENDWORK, and business NORMAL. An unaudited downstream order
                                // report or operation report for the entry then still blocks the
                                // end.
                                case "endwork": {
                                    // 完工校验
                                    // 计划状态应该为下达
                                    // 任务状态应该为开工、部分完工
                                    // 业务状态应该为正常
                                    if ("pom_mroorder".equals(name)) {
                                        // 保养工单完工状态校验
                                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                            && (ManuBillTaskStatusEnum.BEGINWORK.getValue()
                                                .equals(taskstatus)
                                                || ManuBillTaskStatusEnum.SOMEENDWORK.getValue()
                                                    .equals(taskstatus))
                                            && ManuBillBizStatusEnum.NORMAL.getValue()
                                                .equals(bizstatus)) {
                                            // 下游存在未审核的工单汇报单或工序汇报单时不允许完工
                                            String mftentryidExist = findOrderReportExistNoAudit(
                                                "sumentry.mftentryid", entry.getPkValue(),
                                                "pom_mftorderreport");
                                            String mroorderentryidExist =
                                                findOrderReportExistNoAudit("sumentry.mroorderentryid",
                                                    entry.getPkValue(), "sfc_processreportbill");
                                            String endworkName =
                                                context.getVariableValue("opkeyname");
                                            // Only one report message is added: an unaudited order
                                            // report takes precedence over an unaudited operation
                                            // report. The operation name shown comes from the
                                            // opkeyname option variable, and these messages carry
                                            // no row number or trailing newline.
                                            if (mftentryidExist != null) {
                                                String info = String.format(
                                                    ResManager.loadKDString(
                                                        "%1$s：下游存在未审核的检修工单汇报单%2$s，不允许%3$s。",
                                                        "AtomServiceUtilsOp_156",
                                                        "bd-mpdm-opplugin", new Object[] {}),
                                                    manubill.getString("billno"), mftentryidExist,
                                                    endworkName);
                                                errors.append(info);
                                                break;
                                            } else if (mroorderentryidExist != null) {
                                                String info = String.format(
                                                    ResManager.loadKDString(
                                                        "%1$s：下游存在未审核的检修工序汇报单%2$s，不允许%3$s。",
                                                        "AtomServiceUtilsOp_157",
                                                        "bd-mpdm-opplugin", new Object[] {}),
                                                    manubill.getString("billno"), mroorderentryidExist,
                                                    endworkName);
                                                errors.append(info);
                                            }

                                        } else {
                                            String info =
                                                String.format(ResManager.loadKDString(
                                                    "第%1$s行分录完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                                    "AtomServiceUtilsOp_135", "bd-mpdm-opplugin",
                                                    new Object[] {}),
                                                    (j + 1), ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                    ManuBillTaskStatusEnum.BEGINWORK.getName(),
                                                    ManuBillBizStatusEnum.NORMAL.getName())
                                                    + "\n";
                                            errors.append(info);
                                        }
                                        break;
                                    }
                                    // Other orders are refused outright when the transaction type
                                    // uses operation management; otherwise the same status triple
                                    // as above applies. Every path here ends in break, so control
                                    // never reaches the unendwork case.
                                    if (isprocedure) {
                                        String info =
                                            String.format(ResManager.loadKDString(
                                                "第%1$s行分录不能手工完工，原因：启用工序管理，不允许手工完工。",
                                                "AtomServiceUtilsOp_134", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                                (j + 1))
                                                + "\n";
                                        errors.append(info);
                                        break;
                                    } else {
                                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                            && (ManuBillTaskStatusEnum.BEGINWORK.getValue()
                                                .equals(taskstatus)
                                                || ManuBillTaskStatusEnum.SOMEENDWORK.getValue()
                                                    .equals(taskstatus))
                                            && ManuBillBizStatusEnum.NORMAL.getValue()
                                                .equals(bizstatus)) {
                                            break;
                                        } else {
                                            String info = String.format(ResManager.loadKDString(
                                                "第%1$s行分录完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                                "AtomServiceUtilsOp_135", "bd-mpdm-opplugin",
                                                new Object[] {}), (j + 1),
                                                ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                ManuBillTaskStatusEnum.BEGINWORK.getName(),
                                                ManuBillBizStatusEnum.NORMAL.getName())
                                                + "\n";
                                            errors.append(info);
                                            break;
                                        }
                                    }
                                }
                                // Reverse end needs plan TRANSMIT, task ENDWORK and business
                                // NORMAL. Non-maintenance orders are refused first when operation
                                // management is on, and every path ends in break.
                                case "unendwork": {
                                    // 反完工校验
                                    // 计划状态应该为下达
                                    // 任务状态应该为完工
                                    // 业务状态应该为正常
                                    if ("pom_mroorder".equals(name)) {
                                        if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                            && ManuBillTaskStatusEnum.ENDWORK.getValue()
                                                .equals(taskstatus)
                                            && ManuBillBizStatusEnum.NORMAL.getValue()
                                                .equals(bizstatus)) {
                                            break;
                                        } else {
                                            String info = String.format(ResManager.loadKDString(
                                                "第%1$s行分录反完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                                "AtomServiceUtilsOp_137", "bd-mpdm-opplugin",
                                                new Object[] {}), (j + 1),
                                                ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                ManuBillTaskStatusEnum.ENDWORK.getName(),
                                                ManuBillBizStatusEnum.NORMAL.getName())
                                                + "\n";
                                            errors.append(info);
                                            break;
                                        }
                                    } else {
                                        if (isprocedure) {
                                            String info =
                                                String.format(ResManager.loadKDString(
                                                    "第%1$s行分录不能手工反完工，原因：启用工序管理，不允许手工反完工。",
                                                    "AtomServiceUtilsOp_136", "bd-mpdm-opplugin",
                                                    new Object[] {}),
                                                    (j + 1))
                                                    + "\n";
                                            errors.append(info);
                                            break;
                                        } else {
                                            if (ManuBillPlanStatusEnum.TRANSMIT.getValue()
                                                .equals(planstatus)
                                                && ManuBillTaskStatusEnum.ENDWORK.getValue()
                                                    .equals(taskstatus)
                                                && ManuBillBizStatusEnum.NORMAL.getValue()
                                                    .equals(bizstatus)) {
                                                break;
                                            } else {
                                                String info = String.format(ResManager.loadKDString(
                                                    "第%1$s行分录反完工失败，原因：不满足计划状态为%2$s，任务状态为%3$s，业务状态为%4$s。",
                                                    "AtomServiceUtilsOp_137", "bd-mpdm-opplugin",
                                                    new Object[] {}), (j + 1),
                                                    ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                    ManuBillTaskStatusEnum.ENDWORK.getName(),
                                                    ManuBillBizStatusEnum.NORMAL.getName())
                                                    + "\n";
                                                errors.append(info);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Passes with plan TRANSMIT, any task status except NOBEGINWORK,
                                // and business NORMAL. The empty then-branch means nothing is
                                // reported.
                                case "hangup": {
                                    // 挂起校验：计划状态为下达，任务状态不为未开工，业务状态为正常
                                    if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                        && !ManuBillTaskStatusEnum.NOBEGINWORK.getValue()
                                            .equals(taskstatus)
                                        && ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
                                    } else {
                                        String info =
                                            String.format(ResManager.loadKDString(
                                                "第%1$s行分录挂起失败，原因：不满足计划状态为%2$s，任务状态为开工/完工，业务状态为%3$s。",
                                                "AtomServiceUtilsOp_138", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                                (j + 1), ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                                ManuBillBizStatusEnum.NORMAL.getName())
                                                + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Same test as hang up, except the business status must already be
                                // HANGUP.
                                case "unhangup": {
                                    // 工单反挂起
                                    // 计划状态应该为下达
                                    // 任务状态应该为开工/部分完工/完工
                                    // 业务状态应该为暂停
                                    if (ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(planstatus)
                                        && !ManuBillTaskStatusEnum.NOBEGINWORK.getValue()
                                            .equals(taskstatus)
                                        && ManuBillBizStatusEnum.HANGUP.getValue().equals(bizstatus)) {
                                    } else {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录反挂起失败，原因：不满足计划状态为%2$s，任务状态为%3$s/%4$s/%5$s，业务状态为%6$s。",
                                            "AtomServiceUtilsOp_139", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1),
                                            ManuBillPlanStatusEnum.TRANSMIT.getName(),
                                            ManuBillTaskStatusEnum.BEGINWORK.getName(),
                                            ManuBillTaskStatusEnum.SOMEENDWORK.getName(),
                                            ManuBillTaskStatusEnum.ENDWORK.getName(),
                                            ManuBillBizStatusEnum.HANGUP.getName())
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Entries already closed ("C") are reported. Otherwise nothing
                                // fails here; the entry id is only recorded in the option variable
                                // "forceclose" or "autoclose", chosen by the transaction type's
                                // isforceclose flag.
                                case "shut": {
                                    // 工单关闭
                                    // 如果已为关闭状态，不需要再进行关闭操作
                                    if ("C".equals(bizstatus)) {
                                        String info =
                                            String.format(ResManager.loadKDString("第%1$s行分录不能关闭，原因：业务状态已经为关闭。",
                                                "AtomServiceUtilsOp_140", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                                (j + 1))
                                                + "\n";
                                        errors.append(info);
                                        break;
                                    }
                                    Boolean isforceclose = transactiontype.getBoolean("isforceclose");
                                    if (isforceclose) {
                                        // New ids are placed in front with "@@@", so after entries
                                        // 101 and then 102 the variable reads "102@@@101". The
                                        // list keeps growing across entries and across calls that
                                        // share this option.
                                        String forceclose = entityentryid;
                                        if (context.containsVariable("forceclose")) {
                                            forceclose += "@@@"
                                                + context.getVariableValue("forceclose");
                                        }
                                        context.setVariableValue("forceclose", forceclose);
                                        break;
                                    } else {
                                        String autoclose = entityentryid;
                                        if (context.containsVariable("autoclose")) {
                                            autoclose += "@@@" + context.getVariableValue("autoclose");
                                        }
                                        context.setVariableValue("autoclose", autoclose);
                                        break;
                                    }
                                }
                                // Only closed entries can be reopened. A closed entry whose close
                                // book date lies in an accounting period that is already closed is
                                // also refused, with a message that has no trailing newline.
                                case "unshut": {
                                    // 工单反关闭
                                    // 验证业务状态是否为关闭状态
                                    if (!"C".equals(bizstatus)) {
                                        String info =
                                            String.format(ResManager.loadKDString("第%1$s行分录不能反关闭，原因：业务状态不为关闭。",
                                                "AtomServiceUtilsOp_141", "bd-mpdm-opplugin",
                                                new Object[] {}),
                                                (j + 1))
                                                + "\n";
                                        errors.append(info);
                                        break;
                                    }
                                    if (checkCloseDate(manubill, entry)) {
                                        errors.append(String.format(ResManager.loadKDString(
                                            "第%1$s行分录关闭日期所在期间已关账，不允许反关闭。",
                                            "AtomServiceUtilsOp_142", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1)));
                                    }
                                    break;
                                }
                                // Task status must be BEGINWORK and business status must not be
                                // HANGUP; for non-maintenance orders, operation management also
                                // blocks. Even when the statuses pass, an existing order report
                                // for the entry blocks the reversal.
                                case "unbeginwork": {
                                    // 工单反开工
                                    // 验证任务状态是否为开工状态
                                    if ("pom_mroorder".equals(name)) {
                                        if (!ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus)
                                            || ManuBillBizStatusEnum.HANGUP.getValue().equals(bizstatus)) {
                                            errors.append(ResManager.loadKDString(
                                                "选择的数据中存在任务状态不为开工状态的数据。", "AtomServiceUtilsOp_43",
                                                "bd-mpdm-opplugin", new Object[] {}));
                                            break;
                                        }
                                    } else {
                                        if (isprocedure) {
                                            String info =
                                                String.format(ResManager.loadKDString(
                                                    "第%1$s行分录不能反开工，原因：启用工序管理，不允许反开工。",
                                                    "AtomServiceUtilsOp_143", "bd-mpdm-opplugin",
                                                    new Object[] {}),
                                                    (j + 1))
                                                    + "\n";
                                            errors.append(info);
                                            break;
                                        } else {
                                            if (!ManuBillTaskStatusEnum.BEGINWORK.getValue()
                                                .equals(taskstatus)
                                                || ManuBillBizStatusEnum.HANGUP.getValue()
                                                    .equals(bizstatus)) {
                                                errors.append(ResManager.loadKDString(
                                                    "选择的数据中存在任务状态不为开工状态的数据。",
                                                    "AtomServiceUtilsOp_43", "bd-mpdm-opplugin",
                                                    new Object[] {}));
                                                break;
                                            }
                                        }
                                    }
                                    if (findOrderReportExistById(entry.getPkValue(), "pom_mftorderreport")) {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录反开工失败，原因：已存在下游单据工单汇报单。",
                                            "AtomServiceUtilsOp_147", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Keep, cancel, retransmit and hold check only the task status.
                                // The letters "E", "F", "G", "H" and "J" are the codes saveData
                                // assigns for cancel, keep, retransmit, hold and error.
                                case "keep": {
                                    //保留
                                    // 保留时，验证任务状态是否为未开工、开工
                                    if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus)
                                        && !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus)) {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录保留失败，原因：不满足任务状态为未开工、开工。",
                                            "AtomServiceUtilsOp_159", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Cancel accepts not begun, begun, "F" (kept), "H" (held) and "G"
                                // (retransmitted), which is also what the message lists.
                                case "cancel": {
                                    //取消
                                    // 取消时，验证任务状态是否为未开工、开工、暂停、保留、重下达
                                    if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus)
                                        && !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus)
                                        && !"F".equals(taskstatus)
                                        && !"H".equals(taskstatus)
                                        && !"G".equals(taskstatus)) {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录取消失败，原因：不满足任务状态为未开工、开工、暂停、保留、重下达。",
                                            "AtomServiceUtilsOp_154", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Retransmit accepts cancelled ("E"), kept ("F"), error ("J"),
                                // ended and held ("H") entries, which are the states the other
                                // operations leave closed or stopped.
                                case "multransmit": {
                                    //重下达
                                    // 重下达时，验证任务状态是否为完工、保留、取消、暂停、废弃
                                    if (!"E".equals(taskstatus)
                                        && !"F".equals(taskstatus)
                                        && !"J".equals(taskstatus)
                                        && !ManuBillTaskStatusEnum.ENDWORK.getValue().equals(taskstatus)
                                        && !"H".equals(taskstatus)) {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录重下达失败，原因：不满足任务状态为完工、保留、取消、暂停、废弃。",
                                            "AtomServiceUtilsOp_150", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Hold accepts not begun, begun and retransmitted ("G") entries.
                                case "hold": {
                                    //暂停
                                    // 暂停时，验证任务状态是否为未开工、开工、重下达
                                    if (!ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus)
                                        && !ManuBillTaskStatusEnum.BEGINWORK.getValue().equals(taskstatus)
                                        && !"G".equals(taskstatus)) {
                                        String info = String.format(ResManager.loadKDString(
                                            "第%1$s行分录暂停失败，原因：不满足任务状态为未开工、开工、重下达。",
                                            "AtomServiceUtilsOp_151", "bd-mpdm-opplugin",
                                            new Object[] {}), (j + 1))
                                            + "\n";
                                        errors.append(info);
                                    }
                                    break;
                                }
                                // Keys with no case here, such as "error" and "calmaterial", pass
                                // through the entry loop without any status check.
                                default:
                                    break;
                            }
                        }
                    }
                }
                // After the entries, maintenance orders being kept, cancelled, ended, held or set
                // to error are also checked against daily plans. Any operation row linked to a
                // selected entry whose report has started but not ended blocks the change.
                if ("pom_mroorder".equals(name)) {
                    switch (key) {
                        case "keep":
                        case "cancel":
                        case "endwork":
                        case "hold":
                        case "error":
                            // 验证工单下游日计划记录是否存在未收工的
                            SqlBuilder sql = new SqlBuilder();
                            sql.append(
                                "select distinct o.fid,h.fbillno,o.fentryid,o.fmroorderentryid,o.forderno\r\n");
                            sql.append("from t_sfc_dpentry_opr o \r\n");
                            sql.append(
                                "inner join t_sfc_dpsubentry_rpt g on g.fentryid = o.fentryid\r\n");
                            sql.append("inner join t_sfc_dailyplan_new h on o.fid = h.fid where\r\n");
                            // The selected ids are parsed as longs for the IN clause, so a
                            // non-numeric id throws NumberFormatException here.
                            sql.appendIn("o.fmroorderentryid", entityentryidList.stream()
                                .map(k -> Long.parseLong(k)).collect(Collectors.toList()));
                            sql.append("and g.freportbegintime is not null and g.freportendtime is null");
                            // The query runs on the "scm" route. Each distinct result row adds one
                            // message naming this bill and the daily plan number, and the finally
                            // block closes the DataSet even if iteration fails.
                            DataSet dataSet = DB.queryDataSet(AtomServiceUtilsOp.class.getName(),
                                DBRoute.of("scm"), sql);
                            try {
                                for (Row dataRow : dataSet) {
                                    String info = String.format(
                                        ResManager.loadKDString(
                                            "检修工单%1$s在日计划%2$s，存在未收工记录，不允许将任务状态变成“废弃”、“保留”、“取消”、“完工”、“暂停”\n",
                                            "AtomServiceUtilsOp_152", "bd-mpdm-opplugin",
                                            new Object[] {}),
                                        billno, dataRow.get("fbillno"));
                                    errors.append(info);
                                }
                            } finally {
                                if (dataSet != null) {
                                    dataSet.close();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        logger.info("AtomUtilsOp 校验结束--------");
        return errors.toString();
    }

    // 下游单据查询
    private static boolean findImOrderExistById(Object pkValue, String entityId, String billtype) {
        // Answers whether any bill of entityId with the given bill type number has an entry whose
        // manuentryid equals the order entry id. A null id answers false without querying.
        if (pkValue == null) {
            return false;
        }
        QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
        qfilter.and(new QFilter("billtype.number", "=", billtype));
        return QueryServiceHelper.exists(entityId, new QFilter[] {qfilter});

    }

    // 根据工单分录ID查询是否存在工单汇报单
    private static boolean findOrderReportExistById(Object pkValue, String entityId) {
        // Matches sumentry.mftentryid against the id as text and counts a report of any status, so
        // even an unaudited report blocks reverse begin.
        if (pkValue == null) {
            return false;
        }
        QFilter qfilter = new QFilter("sumentry.mftentryid", "=", pkValue.toString());
        return QueryServiceHelper.exists(entityId, new QFilter[] {qfilter});

    }

    // 根据工单分录ID查询未审核的汇报单，返回其单据编号，不存在时返回null
    private static String findOrderReportExistNoAudit(String field, Object pkValue, String entityId) {
        // Collects the numbers of unaudited bills (billstatus other than "C") whose report entry
        // field matches the order entry. The id is compared as text for pom_mftorderreport and as
        // passed for other entities. Returns null when there is none, otherwise the distinct
        // numbers joined by "、", such as "R001、R002", in set iteration order.
        if (pkValue == null) {
            return null;
        }
        QFilter qfilter = new QFilter("billstatus", "!=", "C");
        if ("pom_mftorderreport".equals(entityId)) {
            qfilter.and(new QFilter(field, "=", pkValue.toString()));
        } else {
            qfilter.and(new QFilter(field, "=", pkValue));
        }
        Set<String> billnoSet = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id,billno", new QFilter[] {qfilter});
        for (DynamicObject row : query) {
            billnoSet.add(row.getString("billno"));
        }
        if (billnoSet.isEmpty()) {
            return null;
        }
        return String.join("、", billnoSet);
    }

    // 获取生产事物类型
    public static Map<Object, DynamicObject> getTransactionTypeMap(Map<Long, DynamicObject> orderMap) {
        // Returns null for a null map. Every bill must carry a transaction type, because its id is
        // read without a check. Ids go into a set so a shared type is fetched once, and saveData
        // looks the result up by the type's key.
        if (orderMap == null) {
            return null;
        }
        Set<Object> transIDSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entrys : orderMap.entrySet()) {
            DynamicObject manubill = entrys.getValue();
            DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
            transIDSet.add(transactiontype.getLong("id"));
        }
        return TransactionTypeQueryHelper.getDataCacheBySet(transIDSet);
    }

    // 保存生产工单数据
    public static void saveData(Map<Long, DynamicObject> orderMap, DynamicObject[] data, String key,
                                OperateOption context, String orderEntity) {
        // Applies the operation named by key to each selected entry of every bill in data that
        // also appears in orderMap, changing the orderMap copies. The bills with at least one
        // change are saved in one update at the end.
        logger.info("AtomUtilsOp 保存--------" + key);
        List<DynamicObject> updateList = new ArrayList<>(data.length);
        String selectRowStr = context.getVariableValue("operateOption");
        logger.info("selectRowStr:" + selectRowStr);
        // Unlike getBillSelectRowInfo, this set ignores the bill number, so an entry changes
        // whenever its id appears under any bill in the selection.
        Set<String> selectedEntryIds = getBillSelectRowInfoSet(selectRowStr);
        if (selectedEntryIds == null || selectedEntryIds.size() <= 0) {
            logger.info("AtomUtilsOp 保存结束--------" + updateList.size());
            return;
        }
        // calmaterial changes nothing here even when entries are selected; its validation above
        // also skipped the audit check.
        if ("calmaterial".equals(key)) {
            return;
        }
        // When book date and business date coincide, the operation time doubles as the book date.
        // Otherwise, book dates per production org and inventory org are prepared once for all
        // selected entries and looked up per entry for begin and close.
        boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
        Map<Long, Date> productOrgAndBookDateMap = null;
        Map<Long, Date> maxInvOrgAndBookDateMap = null;
        Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>(16);
        Set<Long> entryIds = null;
        if (!bookDateEqualsBizDate) {
            entryIds = new HashSet<>(10);
            // selectRowStr 格式：工单编号,工单分录ID1@@@工单编号,工单分录ID2
            for (String entryId : selectedEntryIds) {
                entryIds.add(Long.parseLong(entryId));
            }
            Map<String, Map<Long, Date>> bookdates =
                OrderBookDateService.makeupOrgDates(entryIds, data);
            // Both maps stay null when the dates coincide. They are read only in the branches that
            // compute separate book dates, and the same flag guards those branches.
            productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
        }
        // One timestamp serves every selected entry in this call, so they share the same transmit,
        // begin, end and close times.
        Date now = new Date();
        Map<Object, DynamicObject> transactionTypeMap = getTransactionTypeMap(orderMap);
        // 适配期初开工 用的
        Set<Long> orgIds = new HashSet<>(16);
        // 适配期初开工
        for (int i = 0; i < data.length; i++) {
            // The first pass only gathers the orgs of initial bills, so that the earliest allowed
            // begin dates for all of them come from a single CostRelateHelper call.
            DynamicObject row = data[i];
            // 生产工单内码
            Long billPkId = (Long)row.getPkValue();
            if (orderMap.containsKey(billPkId)) {
                DynamicObject manubill = orderMap.get(billPkId);
                boolean isinitbill = manubill.containsProperty("isinitbill")
                    && manubill.getBoolean("isinitbill");
                if (isinitbill) {
                    Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                    if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                        orgIds.add(orgID);
                    }
                }
            }
        }
        // Holds the earliest begin date per org, used below to backdate the transmit and begin
        // times of initial bills; orgs without a date keep the current time.
        Map<Long, Date> orgId_costSubOneDateMap = CostRelateHelper.getCostSubOneDateMap(orgIds);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            // 生产工单内码
            Long billPkId = (Long)row.getPkValue();
            String billno = row.getString("billno");
            String name = row.getDataEntityType().getName();
            boolean isDataChange = false;
            // Changes go to the bill from orderMap, not to data[i]. data[i] supplies only the key,
            // bill number and entity name, and it is the object handed to autoDoRelease on reverse
            // transmit.
            if (orderMap.containsKey(billPkId)) {
                DynamicObject manubill = orderMap.get(billPkId);
                boolean isinitbill = manubill.containsProperty("isinitbill")
                    && manubill.getBoolean("isinitbill");
                // Each bill needs a transaction type reference here. The cached type can still be
                // missing from the map, which is why the untransmit and shut cases test it for
                // null.
                DynamicObject transactiontype = transactionTypeMap
                    .get(manubill.getDynamicObject("transactiontype").getPkValue());
                logger.info("[saveData]单据编号：" + billno);
                DynamicObjectCollection entryCol =
                    manubill.getDynamicObjectCollection("treeentryentity");
                String billstatus = manubill.getString("billstatus");
                // 保养工单完工 变更领料检修领料路线
                Set<Long> orderEntryIds = new HashSet<>(8);
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entry = entryCol.get(j);
                    String entityentryid = entry.getPkValue().toString();
                    // Unselected entries are skipped here, but they still change through
                    // updateStatusByMainProduct when their parent entry is selected.
                    if (selectedEntryIds.contains(entityentryid)) {
                        orderEntryIds.add((Long)entry.getPkValue());
                        // Each case sets the selected entry's statuses and times, then passes an
                        // operation code to updateStatusByMainProduct, with true to apply and
                        // false to reverse. The codes are 1 transmit, 2 begin, 3 end, 4 hang up, 5
                        // close, 6 keep, 7 cancel, 8 retransmit, 9 hold and 10 error.
                        switch (key) {
                            case "transmit":
                                logger.info(
                                    "单据编号：" + billno + " 下达 开始，entityentryid：" + entityentryid);
                                entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                                entry.set("transmittime", now);
                                // 适配期初开工
                                if (isinitbill) {
                                    // For initial bills, the transmit time moves back to the org's
                                    // earliest begin date when one exists; child entries still get
                                    // the current time from updateStatusByMainProduct.
                                    Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                                    Date earliestBeginDate = orgId_costSubOneDateMap.get(orgID);
                                    if (earliestBeginDate != null) {
                                        entry.set("transmittime", earliestBeginDate);
                                    }
                                }
                                updateStatusByMainProduct(entryCol, entityentryid, 1, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Reverse transmit returns the plan status to PLANSURE and clears the
                            // transmit time on the entry and its children.
                            case "untransmit":
                                // 反下达清空下达时间
                                entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                                // 下达时间
                                entry.set("transmittime", null);
                                updateStatusByMainProduct(entryCol, entityentryid, 1, false,
                                    bookDateEqualsBizDate, null);
                                // The un-release call runs only when the cached transaction type
                                // releases operations. Its return value is ignored, but a failure
                                // of the remote call is rethrown from getTechnicsService and
                                // aborts the save.
                                if (null != transactiontype) {
                                    // 是否释放工艺
                                    boolean isreleasetechnis =
                                        transactiontype.getBoolean("isreleasetechnis");
                                    if (isreleasetechnis) {
                                        autoDoRelease(data[i], data[i].getDynamicObject("transactiontype"),
                                            "autoDoUnReleaseOp");
                                    }
                                }
                                isDataChange = true;
                                break;
                            case "beginwork":
                                logger.info(
                                    "单据编号：" + billno + " 开工 开始，entityentryid：" + entityentryid);
                                entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                                // 开工时间：当前服务器日期+时间
                                entry.set("startworktime", now);
                                // 设置账务日期
                                Date beginBookDate = null;
                                // The begin book date is the current time when book and business
                                // dates coincide. Otherwise it is the value computed from the org
                                // date maps prepared above.
                                if (bookDateEqualsBizDate) {
                                    beginBookDate = now;
                                } else {
                                    beginBookDate = OrderBookDateService.queryBookDateWithCompare(manubill,
                                        entry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, now,
                                        "beginbookdate", false, null, false);
                                }
                                // 适配期初开工
                                if (isinitbill) {
                                    // Initial bills use the org's earliest begin date as both
                                    // start time and book date. Their task status is then
                                    // recalculated from inward quantities exactly as in
                                    // validation, so 40 of 100 gives SOMEENDWORK.
                                    Long orgID = MpdmDyObjUtils.getDyObjId(manubill.get("org"));
                                    Date earliestBeginDate = orgId_costSubOneDateMap.get(orgID);
                                    if (earliestBeginDate != null) {
                                        beginBookDate = earliestBeginDate;
                                        entry.set("startworktime", earliestBeginDate);
                                    }
                                    BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
                                    BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
                                    BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
                                    BigDecimal baseqty = entry.getBigDecimal("baseqty");
                                    BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);
                                    if (sum.compareTo(BigDecimal.ZERO) > 0
                                        && sum.compareTo(baseqty) < 0) {
                                        entry.set("taskstatus",
                                            ManuBillTaskStatusEnum.SOMEENDWORK.getValue());
                                    } else if (sum.compareTo(baseqty) >= 0) {
                                        entry.set("taskstatus",
                                            ManuBillTaskStatusEnum.ENDWORK.getValue());
                                    }
                                }
                                // Every begun entry is recorded, even with a null book date, so
                                // change bills and stock bills can be updated after the loop; a
                                // null date is not written to the entry itself.
                                orderEntryIdAndBookDateMap.put(entry.getLong("id"), beginBookDate);
                                if (null != beginBookDate) {
                                    entry.set("beginbookdate", beginBookDate);
                                }
                                updateStatusByMainProduct(entryCol, entityentryid, 2, true,
                                    bookDateEqualsBizDate, beginBookDate);
                                isDataChange = true;
                                break;
                            // End work sets ENDWORK and the end time on the entry and, through
                            // code 3, on its children.
                            case "endwork":
                                entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                                // 完工时间：当前服务器日期+时间
                                entry.set("endworktime", now);
                                updateStatusByMainProduct(entryCol, entityentryid, 3, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                // 保养工单完工时更新工艺分录状态
                                if ("pom_mroorder".equals(name)) {
                                    // Maintenance orders also mark their operation steps "C" for
                                    // the selected entries seen so far in this bill, recording the
                                    // current user.
                                    ChangeMroTechnicsBillEntryStatus
                                        .changeGroEntryEntityStatusByOrderEntryId(orderEntryIds,
                                            "C", new Date(),
                                            RequestContext.get().getCurrUserId());
                                }
                                break;
                            case "unendwork":
                                // 反完工清空完工时间
                                entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                                // 完工时间
                                entry.set("endworktime", null);
                                updateStatusByMainProduct(entryCol, entityentryid, 3, false,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Hang up and its reversal change only the business status, to HANGUP
                            // and back to NORMAL, on the entry and its children.
                            case "hangup":
                                entry.set("bizstatus", ManuBillBizStatusEnum.HANGUP.getValue());
                                updateStatusByMainProduct(entryCol, entityentryid, 4, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            case "unhangup":
                                entry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());
                                updateStatusByMainProduct(entryCol, entityentryid, 4, false,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // A close is written only when the transaction type forces close, the
                            // bill status is "C" and the entry is a main product ("C"). Entries
                            // without forced close are not changed here, and isforceclose must be
                            // present in the cached type for the unboxing.
                            case "shut":
                                if (null != transactiontype) {
                                    Boolean isforceclose = transactiontype.getBoolean("isforceclose");
                                    String productty = entry.getString("producttype");
                                    if (isforceclose && "C".equals(billstatus) && "C".equals(productty)) {
                                        entry.set("bizstatus", "C");
                                        entry.set("closetime", now);
                                        Date closeBookDate = null;
                                        if (bookDateEqualsBizDate) {
                                            closeBookDate = now;
                                        } else {
                                            closeBookDate = OrderBookDateService.queryBookDateWithCompare(
                                                manubill, entry, productOrgAndBookDateMap,
                                                maxInvOrgAndBookDateMap, now, "closebookdate", false,
                                                null, true);
                                        }
                                        // The close book date is written even when it is null, and
                                        // it is then passed on so the children get it too.
                                        entry.set("closebookdate", closeBookDate);
                                        updateStatusByMainProduct(entryCol, entityentryid, 5, true,
                                            bookDateEqualsBizDate, closeBookDate);
                                        isDataChange = true;
                                        // With closeclear set, work-in-process is cleared on the
                                        // entry's stock list. The close event is fired for each
                                        // closed entry separately, with one entry id and one bill
                                        // number per event.
                                        if (null != transactiontype
                                            && transactiontype.getBoolean("closeclear")) {
                                            clearStockWipqty(Long.parseLong(entityentryid), orderEntity);
                                        }
                                        // 关闭工单调用核算库存计算
                                        calMaccService(Long.parseLong(entityentryid), billno);
                                    }
                                }
                                break;
                            // Reopening sets business status "A" and clears the close time. The
                            // close book date is cleared only when book and business dates
                            // coincide, so a separately computed book date stays. Stock quantities
                            // are recalculated before the children are reopened.
                            case "unshut":
                                entry.set("bizstatus", "A");
                                entry.set("closetime", null);
                                if (bookDateEqualsBizDate) {
                                    entry.set("closebookdate", null);
                                }
                                reCulStockWipqty(Long.parseLong(entityentryid), orderEntity);
                                updateStatusByMainProduct(entryCol, entityentryid, 5, false,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Reverse begin returns the entry to NOBEGINWORK and clears its start
                            // time; the begin book date follows the same rule as the close book
                            // date on reopening.
                            case "unbeginwork":
                                entry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());
                                entry.set("startworktime", null);
                                if (bookDateEqualsBizDate) {
                                    entry.set("beginbookdate", null);
                                }
                                updateStatusByMainProduct(entryCol, entityentryid, 2, false,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Keep, cancel and error close the entry with business status "C".
                            // Keep and cancel also push their task code to the operation steps for
                            // the selected entries seen so far in this bill, for every order type.
                            case "keep":
                                entry.set("taskstatus", "F");
                                entry.set("bizstatus", "C");
                                entry.set("closetime", now);
                                updateStatusByMainProduct(entryCol, entityentryid, 6, true,
                                    bookDateEqualsBizDate, null);
                                ChangeMroTechnicsBillEntryStatus
                                    .changeGroEntryEntityStatusByOrderEntryId(orderEntryIds,
                                        "F", new Date(),
                                        RequestContext.get().getCurrUserId());
                                isDataChange = true;
                                break;
                            case "cancel":
                                entry.set("taskstatus", "E");
                                entry.set("bizstatus", "C");
                                entry.set("closetime", now);
                                updateStatusByMainProduct(entryCol, entityentryid, 7, true,
                                    bookDateEqualsBizDate, null);
                                ChangeMroTechnicsBillEntryStatus
                                    .changeGroEntryEntityStatusByOrderEntryId(orderEntryIds,
                                        "E", new Date(),
                                        RequestContext.get().getCurrUserId());
                                isDataChange = true;
                                break;
                            // Retransmit reopens the entry with task "G", business "A" and plan
                            // TRANSMIT, and clears its close time.
                            case "multransmit":
                                entry.set("taskstatus", "G");
                                entry.set("bizstatus", "A");
                                entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                                entry.set("closetime", null);
                                updateStatusByMainProduct(entryCol, entityentryid, 8, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Hold sets task "H" and business "B" on the entry and its children
                            // without touching close time.
                            case "hold":
                                entry.set("taskstatus", "H");
                                entry.set("bizstatus", "B");
                                updateStatusByMainProduct(entryCol, entityentryid, 9, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            // Error sets task "J" and business "C" on the entry; its children
                            // additionally get a close time from code 10.
                            case "error":
                                entry.set("taskstatus", "J");
                                entry.set("bizstatus", "C");
                                updateStatusByMainProduct(entryCol, entityentryid, 10, true,
                                    bookDateEqualsBizDate, null);
                                isDataChange = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Only bills with at least one selected and changed entry are queued; the list
                // holds the orderMap copies.
                if (isDataChange) {
                    updateList.add(manubill);
                    logger.info("单据编号：" + billno + " isDataChange: " + isDataChange);
                }
            }
        }
        // 按开工账务日期更新X工单以及S工单
        if (!orderEntryIdAndBookDateMap.isEmpty()) {
            // Runs before the bills are saved, using the begin book dates collected in the
            // beginwork case and the same orderMap.
            OrderBookDateService.updateXBillAndSBills(orderEntryIdAndBookDateMap, orderMap, orderEntity);
        }
        if (updateList.size() > 0) {
            // One batch update saves all changed bills after every status change has been applied.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
        logger.info("AtomUtilsOp 保存结束--------" + updateList.size());
    }

    private static void reCulStockWipqty(long orderEntryid, String orderEntity) {

        // Recalculates use and work-in-process quantities on the stock list of one order entry
        // when it is reopened. The stock entity is om_mftstock for om_mftorder and pom_mftstock
        // for any other order entity; if no stock list is found, nothing happens.
        QFilter filter = new QFilter("orderentryid", "=", orderEntryid);
        String stockEntityName;
        if (StringUtils.equals("om_mftorder", orderEntity)) {
            stockEntityName = "om_mftstock";
        } else {
            stockEntityName = "pom_mftstock";
        }
        DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(stockEntityName,
            "transactiontypeid,orderentryid,baseqty,transactiontypeid.deduction,stockentry,stockentry.demandqty,stockentry.wipqty,stockentry.useqty,stockentry.iscannegative,stockentry.qtytype,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.oprno,stockentry.processseq",
            new QFilter[] {filter});
        if (stockDym != null) {
            boolean isupdate = false;
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    // Missing old quantities count as zero, so a null useqty against a computed 0
                    // is not treated as a change.
                    BigDecimal olduseqty =
                        stockEntry.getBigDecimal("useqty") == null ? BigDecimal.ZERO
                            : stockEntry.getBigDecimal("useqty");
                    BigDecimal oldwipqty =
                        stockEntry.getBigDecimal("wipqty") == null ? BigDecimal.ZERO
                            : stockEntry.getBigDecimal("wipqty");
                    // Use quantity comes from the shared stock utility, given the order entry id
                    // and the stock list's transaction type. The WIP quantity is then computed
                    // from the stock entry after its useqty has already been overwritten.
                    BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry,
                        stockDym.getDynamicObject("orderentryid").getPkValue(),
                        stockDym.getDynamicObject("transactiontypeid"), orderEntity);
                    stockEntry.set("useqty", useQty);
                    if (olduseqty.compareTo(useQty) != 0) {
                        stockEntry.set("useqty", useQty);
                        isupdate = true;
                    }
                    BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
                    stockEntry.set("wipqty", wipQty);
                    if (oldwipqty.compareTo(wipQty) != 0) {
                        stockEntry.set("wipqty", wipQty);
                        isupdate = true;
                    }
                }
                // The stock list is saved after the loop even when no quantity changed.
                SaveServiceHelper.update(stockDym);
                if (isupdate) {
                    SaveServiceHelper.update(stockDym);
                }
            }
        }
    }

    // 单据自动反下达释放或者反下达反释放
    private static Object autoDoRelease(DynamicObject obj, DynamicObject transaction, String function) {
        // Finds the operation plans (sfc_manftech) linked to any entry of the bill through
        // mftentryseq and hands each plan to getTechnicsService. Returns null when there is no
        // transaction type or no plan. Otherwise it returns the last result, stopping at the first
        // non-empty List, which the validation reads as messages.
        Object service = null;
        if (transaction != null) {
            boolean isreleasetechnis = transaction.getBoolean("isreleasetechnis");
            // 生产工单分录ID
            List<Long> idList = new ArrayList<>();
            // Every entry of the bill is included, not only the selected ones.
            for (DynamicObject orderEntry : obj.getDynamicObjectCollection("treeentryentity")) {
                idList.add((Long)orderEntry.getPkValue());
            }
            // 根据工单分录查到对应的工序计划
            QFilter qfilter = new QFilter("mftentryseq", "in", idList);
            String selectProperties =
                "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime,oprentryentity.id,oprentryentity.oprinvalid,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprstatus";
            DynamicObject[] manuftechs = BusinessDataServiceHelper.load("sfc_manftech",
                selectProperties, new QFilter[] {qfilter});
            if (manuftechs == null || manuftechs.length < 1) {
                return service;
            }
            for (DynamicObject manuftech : manuftechs) {
                service = getTechnicsService(service, function, manuftech, isreleasetechnis);
                // Any other result is passed into the next plan's call and returned as it is when
                // that plan needs no service call.
                if (service instanceof List && !((List) service).isEmpty()) {
                    break;
                }
            }
        }
        return service;
    }

    // 校验工序状态并调用工序计划服务
    private static Object getTechnicsService(Object service, String function,
                                             DynamicObject manuftech, boolean isreleasetechnis) {
        // When the type does not release operations, an operation in status D, E, F or G makes the
        // method return a one-message list at once, using the plan's order entry sequence.
        // Operations in A, B or C are skipped, and the first operation in any other status sets
        // invokeService and ends the scan. For example, [A, B, D] without release returns the
        // error, and with release it calls the service. Without a call, the incoming value is
        // returned.
        DynamicObjectCollection oprEntryEntity = manuftech.getDynamicObjectCollection("oprentryentity");
        boolean invokeService = Boolean.FALSE;
        List<String> errors = new ArrayList<>();
        for (DynamicObject oprEntry : oprEntryEntity) {
            String oprStatus = oprEntry.getString("oprstatus");
            if (!isreleasetechnis && (StringUtils.equals("D", oprStatus)
                || StringUtils.equals("E", oprStatus) || StringUtils.equals("F", oprStatus)
                || StringUtils.equals("G", oprStatus))) {
                errors.add(String.format(
                    ResManager.loadKDString(
                        "第%1$s行分录反下达失败，原因：工序计划的工序状态不能存在下达、开工、完工、关闭状态。",
                        "AtomServiceUtilsOp_144", "bd-mpdm-opplugin", new Object[] {}),
                    manuftech.getDynamicObject("mftentryseq").getInt("entryseq")));
                return errors;
            }
            // 存在A、B、C以外状态的工序时才调用服务
            if ("A".equals(oprStatus) || "B".equals(oprStatus) || "C".equals(oprStatus)) {
                continue;
            }
            invokeService = Boolean.TRUE;
            break;
        }
        try {
            logger.info("开始调用sfc自动下达工序计划服务 ");
            if (invokeService) {
                service = DispatchServiceHelper.invokeBizService("mmc", "sfc",
                    "MftOrderTechnicsService", function, new Object[] {manuftech});
            }
            logger.info("调用sfc自动下达工序计划服务结束 ");
        } catch (Exception ex) {
            logger.error("调用自动下达工序计划服务出现异常" + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        return service;
    }

    // 同步更新主产品下的分录状态
    private static void updateStatusByMainProduct(DynamicObjectCollection entryCol,
                                                  String entityentryid, int opType, boolean flag,
                                                  boolean bookDateEqualsBizDate, Date bookDate) {
        // Applies the same change to entries whose pid equals the selected entry id, that is, rows
        // hung directly below it; deeper descendants are not reached. Times come from one
        // timestamp taken per call, not from the caller's timestamp.
        Date now = new Date();
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entry = entryCol.get(j);
            if (entry.get("pid").toString().equals(entityentryid)) {
                // Codes 1 to 5 reverse the change when flag is false, while codes 6 to 10 act only
                // when flag is true. bookDate is used only by codes 2 and 5, and only when it is
                // not null.
                switch (opType) {
                    case 1:
                        if (flag) {
                            entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                            entry.set("transmittime", now);
                        } else {
                            entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
                            entry.set("transmittime", null);
                        }
                        break;
                    case 2:
                        if (flag) {
                            entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                            entry.set("startworktime", now);
                            if (null != bookDate) {
                                entry.set("beginbookdate", bookDate);
                            }
                        } else {
                            entry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());
                            entry.set("startworktime", null);
                            // Reversing a begin clears beginbookdate only when book and business
                            // dates coincide, matching what saveData does for the main entry.
                            if (bookDateEqualsBizDate) {
                                entry.set("beginbookdate", null);
                            }
                        }
                        break;
                    case 3:
                        if (flag) {
                            entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                            entry.set("endworktime", now);
                        } else {
                            entry.set("taskstatus", ManuBillTaskStatusEnum.BEGINWORK.getValue());
                            entry.set("endworktime", null);
                        }
                        break;
                    case 4:
                        if (flag) {
                            entry.set("bizstatus", ManuBillBizStatusEnum.HANGUP.getValue());
                        } else {
                            entry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());
                        }
                        break;
                    case 5:
                        if (flag) {
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                            if (null != bookDate) {
                                entry.set("closebookdate", bookDate);
                            }
                        } else {
                            entry.set("bizstatus", "A");
                            entry.set("closetime", null);
                            if (bookDateEqualsBizDate) {
                                entry.set("closebookdate", null);
                            }
                        }
                        break;
                    case 6:
                        // 保留状态更新
                        if (flag) {
                            entry.set("taskstatus", "F");
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                        }
                        break;
                    case 7:
                        // 取消状态更新
                        if (flag) {
                            entry.set("taskstatus", "E");
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                        }
                        break;
                    case 8:
                        // 重下达状态更新
                        if (flag) {
                            entry.set("taskstatus", "G");
                            entry.set("bizstatus", "A");
                            entry.set("planstatus", ManuBillPlanStatusEnum.TRANSMIT.getValue());
                        }
                        break;
                    case 9:
                        // 暂停状态更新
                        if (flag) {
                            entry.set("taskstatus", "H");
                            entry.set("bizstatus", "B");
                        }
                        break;
                    case 10:
                        // 废弃状态更新
                        if (flag) {
                            entry.set("taskstatus", "J");
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 添加操作所需加载的字段
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        // Registers the header and tree-entry field keys to be loaded for the operation. These
        // include transactiontype, org, billstatus, isinitbill, treeentryentity.pid and the inward
        // quantity fields read for initial bills.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("expendbomtime");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("inwardept");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("biztype");

        e.getFieldKeys().add("treeentryentity.auxproperty");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("treeentryentity.replaceno");
        e.getFieldKeys().add("treeentryentity.processroute");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.material");
        e.getFieldKeys().add("treeentryentity.unit");
        e.getFieldKeys().add("treeentryentity.producedept");
        e.getFieldKeys().add("treeentryentity.bomid");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.project");
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("treeentryentity.materielmasterid");
        e.getFieldKeys().add("asyncstatuspom");
        e.getFieldKeys().add("asyncstatussfc");
        e.getFieldKeys().add("treeentryentity.quainwaqty");
        e.getFieldKeys().add("treeentryentity.unquainwaqty");
        e.getFieldKeys().add("treeentryentity.scrinwaqty");
        e.getFieldKeys().add("isinitbill");
    }

    // 获取选择行对应的分录id
    public static List<String> getBillSelectRowInfo(String selectRowStr, String billno) {
        // Pairs that do not split into exactly two parts on commas are dropped, so a bill number
        // containing a comma never matches. Matching ids keep their selection order and any
        // repeats.
        List<String> resultList = new ArrayList<>();
        String[] rowstr = selectRowStr.split("@@@");
        for (String row : rowstr) {
            String[] billstr = row.split(",");
            if (billstr.length == 2 && billno.equals(billstr[0])) {
                resultList.add(billstr[1]);
            }
        }
        return resultList;
    }

    public static Set<String> getBillSelectRowInfoSet(String selectRowStr) {
        // Collects the entry id of every well-formed pair whatever its bill number, so
        // "A,1@@@B,2@@@A,1" gives {"1","2"}.
        Set<String> entryIds = new HashSet<>();
        String[] rowstr = selectRowStr.split("@@@");
        for (String row : rowstr) {
            String[] billstr = row.split(",");
            if (billstr.length == 2) {
                entryIds.add(billstr[1]);
            }
        }
        return entryIds;
    }

    // 关闭时清空用料清单的在制数量
    private static void clearStockWipqty(Long orderEntryid, String orderEntity) {
        // Sets WIP to zero on every line of the order entry's stock list and resets the use
        // quantity. It becomes 0 when the line may go negative; otherwise it is issued plus fed
        // minus returned, for example 50 + 10 − 5 = 55. The three quantities must be non-null for
        // the arithmetic.
        QFilter filter = new QFilter("orderentryid", "=", orderEntryid);
        // 用料清单
        String stockEntityName;
        if (StringUtils.equals("om_mftorder", orderEntity)) {
            stockEntityName = "om_mftstock";
        } else {
            stockEntityName = "pom_mftstock";
        }
        DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(stockEntityName,
            "stockentry,stockentry.iscannegative,stockentry.wipqty,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.useqty", new QFilter[] {
                filter});
        if (stockDym != null) {
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");// 领料
                    BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");// 补料
                    BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");// 退料
                    stockEntry.set("wipqty", 0);
                    if (stockEntry.getBoolean("iscannegative")) {// 允许负数
                        stockEntry.set("useqty", 0);
                    } else {// 不允许负数
                        stockEntry.set("useqty",
                            actissueQty.add(feedingQty).subtract(rejectedQty));
                    }
                }
                // The stock list is saved once, after all its lines have been reset.
                SaveServiceHelper.update(stockDym);
            }
        }

    }

    // 开工
    public static void transBeginWork(DynamicObject[] data, OperateOption option, String entityNum) {
        // Runs the "beginwork" operation, with the caller's option, on the bills whose transaction
        // type begins work on transmit. Transaction types are fetched once for the distinct ids,
        // so every bill must carry a type reference. Qualifying bills are passed by id in one
        // call, and a failed result is thrown as KDBizException with the collected error detail.
        Set<Object> manuBillid = new HashSet<>(10);
        Set<Object> transSet = new HashSet<>(10);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            DynamicObject transactiontype = row.getDynamicObject("transactiontype");
            transSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap =
            TransactionTypeQueryHelper.getDataCacheBySet(transSet);
        for (int i = 0; i < data.length; i++) {
            DynamicObject manubill = data[i];
            // 生产工单内码
            Long billPkId = (Long)manubill.getPkValue();
            DynamicObject transactiontype = transactionTypeMap
                .get(manubill.getDynamicObject("transactiontype").getPkValue());
            // 事务类型勾选下达即开工时执行开工
            if (null != transactiontype && transactiontype.getBoolean("transmitbeginwork")) {
                manuBillid.add(billPkId);
            }
        }
        if (!manuBillid.isEmpty()) {
            logger.info(
                "transBeginWork------transactiontype--row--billPkId--:" + manuBillid.toString());
            OperationResult executeOperate = OperationServiceHelper.executeOperate("beginwork",
                entityNum, manuBillid.toArray(), option);
            if (!executeOperate.isSuccess()) {
                String errDetail = OrderOpUtils.getErrDetail(executeOperate);
                throw new KDBizException(
                    String.format(ResManager.loadKDString("开工失败:%1$s",
                        "AtomServiceUtilsOp_155", "bd-mpdm-opplugin", new Object[] {}),
                        errDetail));
            }
        }
    }

    // 开工
    public static void get(DynamicObject[] data, OperateOption option, String entityNum) {
        // Follows the same steps as transBeginWork: bills whose transaction type begins work on
        // transmit are begun in one "beginwork" call, and a failed result is thrown with its
        // detail.
        Set<Object> manuBillid = new HashSet<>(10);
        Set<Object> transSet = new HashSet<>(10);
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            DynamicObject transactiontype = row.getDynamicObject("transactiontype");
            transSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap =
            TransactionTypeQueryHelper.getDataCacheBySet(transSet);
        for (int i = 0; i < data.length; i++) {
            DynamicObject manubill = data[i];
            // 生产工单内码
            Long billPkId = (Long)manubill.getPkValue();
            DynamicObject transactiontype = transactionTypeMap
                .get(manubill.getDynamicObject("transactiontype").getPkValue());
            // 事务类型勾选下达即开工时执行开工
            if (null != transactiontype && transactiontype.getBoolean("transmitbeginwork")) {
                manuBillid.add(billPkId);
            }
        }
        if (!manuBillid.isEmpty()) {
            logger.info(
                "transBeginWork------transactiontype--row--billPkId--:" + manuBillid.toString());
            OperationResult executeOperate = OperationServiceHelper.executeOperate("beginwork",
                entityNum, manuBillid.toArray(), option);
            if (!executeOperate.isSuccess()) {
                String errDetail = OrderOpUtils.getErrDetail(executeOperate);
                throw new KDBizException(
                    String.format(ResManager.loadKDString("开工失败:%1$s",
                        "AtomServiceUtilsOp_155", "bd-mpdm-opplugin", new Object[] {}),
                        errDetail));
            }
        }
    }

    // 触发工单关闭事件
    public static void calMaccService(Long entryid, String billno) {
        // Publishes the event "pom_mftorder.closeorder" with a JSON body. The body holds the
        // single entry id under mftorderentryids, the bill number under mftorderbillnos, and appId
        // "mpdm".
        Map<String, Object> calparam = new HashMap<>();
        Set<Long> orderentryids = new HashSet<>(8);
        orderentryids.add(entryid);
        calparam.put("mftorderentryids", orderentryids);
        calparam.put("appId", "mpdm");
        List<String> orderbillnos = new ArrayList<>(16);
        orderbillnos.add(billno);
        calparam.put("mftorderbillnos", orderbillnos);
        EventServiceHelper.triggerEventSubscribe("pom_mftorder.closeorder", JSON.toJSONString(calparam));
    }

    // 反关闭时校验关闭账务日期所在期间是否已关账
    private static boolean checkCloseDate(DynamicObject bill, DynamicObject entry) {
        // Returns true only when a reopen must be refused. That requires a close book date on the
        // entry, an org on the bill, the org's parameter mftorderuncloseopt set to true, and a
        // close book date before the accounting close date. Any missing piece yields false, which
        // allows the reopen.
        DynamicObject mftorg = bill.getDynamicObject("org");
        Date entrydate = entry.getDate("closebookdate");
        if (entrydate == null) {
            return false;
        }
        if (mftorg == null) {
            return false;
        }
        Long orgId = (Long)mftorg.getPkValue();
        String entityKey = bill.getDataEntityType().getName();
        Map<String, Object> pmAppParameterMap = new HashMap<>();
        // 按单据类型读取系统参数
        if ("om_mftorder".equals(entityKey)) {
            // om_mftorder reads its application parameters from the cache for this org, and
            // pom_mftorder uses the parameter map from MPDMMftGenStocksUtils. Any other entity
            // keeps an empty map and so never blocks a reopen.
            AppParam appParam = new AppParam("1/OY+A2+47UY", orgId, 0L);
            pmAppParameterMap =
                (Map<String, Object>)SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        } else if ("pom_mftorder".equals(entityKey)) {
            pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId,
                "pom_mftstock");
        }
        Object mftorderuncloseopt = pmAppParameterMap.get("mftorderuncloseopt");
        if (mftorderuncloseopt == null) {
            return false;
        } else {
            if (!(boolean)mftorderuncloseopt) {
                return false;
            }
        }
        return checkCloseDateOrg(orgId, entrydate);
    }

    private static boolean checkCloseDateOrg(Long orgId, Date entrydate) {
        // Maps the production org to its accounting org and reads that org's close date; the
        // result is true when the close book date is strictly earlier. With books closed at the
        // end of one month, a close book date earlier in that month returns true, while a date
        // equal to the close date returns false.
        Long acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
        Set<Long> acctOrgIds = new HashSet<>(16);
        acctOrgIds.add(acctOrgByMftOrg);
        Map<Long, Date> acctOrgCloseDate = GetAcctCloseDate.getAcctOrgCloseDate(acctOrgIds);
        if (acctOrgCloseDate == null) {
            logger.info("checkCloseDate:acctOrgCloseDate is null");
            return false;
        }
        Date closedate = acctOrgCloseDate.get(acctOrgByMftOrg);
        if (closedate == null) {
            logger.info("checkCloseDate:closedate is null");
            return false;
        }
        if (entrydate.compareTo(closedate) < 0) {
            return true;
        }
        return false;
    }
}
