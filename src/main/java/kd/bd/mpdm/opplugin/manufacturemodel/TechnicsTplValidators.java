/*
 * Checks production process-plan bills before the platform runs an operation on them, and adds an
 * error message to each failing bill instead of throwing. validate() reads the operation key. It
 * sends save, submit, audit, unaudit and delete to field and relationship checks. It sends each
 * donothing_* row action through row_operation to a status-transition check on the operation rows
 * the user selected. The selected row ids arrive as a JSON array in the "operateOption" option
 * variable. The order entity queried and the order name shown in messages come from
 * getOrderBillType and getOrderBillName, and option variables can override both.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 生产工艺模型校验器
 */
public class TechnicsTplValidators extends AbstractValidator {
	
	/**
	 *  "检查生产订单的任务状态" 
	 */
	private static final String CHECK_TASK_STATUS="checkTaskStatus";
	/**
	 *  "检查生产订单的业务状态" 
	 */
	private static final String CHECK_BIZ_STATUS="checkBizStatus";
	
	/**
	 * Resource project name passed to ResManager.loadKDString so localized messages resolve; some
	 * calls in this class repeat the same literal instead of using the constant.
	 */
	private static final String BOS_BD_OPPLUGIN = "bd-mpdm-opplugin";
	
	/**
	 * Static logger, used by mftOrderBizStatus to record the message of a failed remote call.
	 */
	private static final Log logger = LogFactory.getLog(TechnicsTplValidators.class);
	
	@Override
	public void validate() {
		// The operation key picks the branch; any key not listed falls to the default branch,
		// which adds no errors.
		String operate = getOperateKey();
		switch (operate) {
			// 保存事件前事件
			case "save":
				// Save checks each bill on its own by index, so every message is attached to the
				// data entity it concerns.
				for (int i = 0; i < this.dataEntities.length; i++) {
					saveCheck(operate, i);
				}
				break;
			// 提交事件前事件
			case "submit":
				// Submit loops over all bills inside submitCheck instead of here.
				submitCheck(operate);
				break;
			// 审核事件前事件
			case "audit":
				for (int i = 0; i < this.dataEntities.length; i++) {
					auditCheck(i);
				}
				break;
			// 反审核事件前事件
			case "unaudit":
				for (int i = 0; i < this.dataEntities.length; i++) {
					// For unaudit, messages returned by the remote order service are added first,
					// and unauditCheck still runs afterwards. One bill can therefore collect both
					// kinds of error.
					List<String> list = mftOrderBizStatus(this.dataEntities[i].getDataEntity(),
							this.dataEntities[i].getDataEntity().getDataEntityType().getName());
					for (String msg : list) {
						addErrorMessage(this.dataEntities[i], msg);
					}
					unauditCheck(i, this.dataEntities[i].getDataEntity().getDataEntityType().getName());
				}
				break;
			// 删除事件前事件
			case "delete":
				for (int i = 0; i < this.dataEntities.length; i++) {
					deleteCheck(i);
				}
				break;
			// Every row-level status action goes through row_operation, which checks the order
			// type and the selected rows before calling the specific transition check.
			case "donothing_confirm":
				row_operation("donothing_confirm");
				break;
			case "donothing_release":
				row_operation("donothing_release");
				break;
			case "donothing_start":
				row_operation("donothing_start");
				break;
			case "donothing_finish":
				row_operation("donothing_finish");
				break;
			//关闭
			case "donothing_closed":
				row_operation("donothing_closed");
				break;
			case "donothing_unplan":
				row_operation("donothing_unplan");
				break;
			case "donothing_unconfirm":
				row_operation("donothing_unconfirm");
				break;
			case "donothing_unrelease":
				row_operation("donothing_unrelease");
				break;
			case "donothing_unstart":
				row_operation("donothing_unstart");
				break;
			case "donothing_unfinish":
				row_operation("donothing_unfinish");
				break;
			case "donothing_cancel":
				row_operation("donothing_cancel");
				break;
			case "donothing_uncancel":
				row_operation("donothing_uncancel");
				break;
			default:
				break;
		}
	}

	/**
	 * Row actions are skipped entirely, with no errors, when the order bill type resolves to
	 * "pom_mroorder". Without selected row ids, every bill in the batch gets a "select an
	 * operation row" error and no transition check runs. Each validDonothing* method reads the
	 * option again, so from this path it never sees a null list.
	 */
	private void row_operation(String operatekey) {
		if("pom_mroorder".equals(getOrderBillType())) {
			return;
		}
		// Null means the "operateOption" variable was missing or empty, so the user selected no
		// operation row.
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			for (int i = 0; i < this.dataEntities.length; i++) {
				addErrorMessage(this.getDataEntities()[i],
						ResManager.loadKDString("请选中一行“工序”数据。", "TechnicsTplValidators_355", BOS_BD_OPPLUGIN, new Object[0]));
			}
			return;
		}
		switch (operatekey) {
			case "donothing_confirm":
				validDonothingConfirm();
				break;
			case "donothing_release":
				validDonothingRelease();
				break;
			case "donothing_start":
				validDonothingStart();
				break;
			case "donothing_finish":
				validDonothingFinish();
				break;
			case "donothing_closed":
				validDonothingClosed();
				break;
			case "donothing_unplan":
				validDonothingUnplan();
				break;
			case "donothing_unconfirm":
				validDonothingUnconfirm();
				break;
			case "donothing_unrelease":
				validDonothingUnrelase();
				break;
			case "donothing_unstart":
				validDonothingUnstart();
				break;
			case "donothing_unfinish":
				validDonothingUnfinish();
				break;
			case "donothing_cancel":
				validDonothingCancel();
				break;
			case "donothing_uncancel":
				validDonothingUnCancel();
				break;
			default:
				break;
		}
	}

	/**
	 * Confirm check. For each bill it does these steps in order: skip keys already flagged in this
	 * call, confirm the bill still exists, reload it, require billstatus C (audited, per the
	 * message), then check the task status of the referenced order row. Each selected operation
	 * row is then checked. A voided row gets only the voided error; otherwise its status must be A
	 * or B (created or planned, per the inline comment). All errors for one bill are added
	 * together at the end.
	 */
	private void validDonothingConfirm() {
		// Primary keys of bills found not audited during this call. A bill that appears twice in
		// dataEntities is reported on its first occurrence and skipped afterwards. The set is
		// local, so it does not carry over between calls.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			// The query reads only the id, filtered by the bill's key. An empty result means the
			// bill was removed from the database after the page loaded, and isDataChange turns
			// that into a refresh message.
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
			// 校验数据是否发生改变
			isDataChange(errors, col);
			// The bill is reloaded from the database rather than taken from the submitted data
			// entity, so the status checks see the stored values.
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());

			//只允许操作审核状态的单据
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("状态不为审核,不允许执行至确认。", "TechnicsTplValidators_0", BOS_BD_OPPLUGIN, new Object[0]));
				errors.add("\n");
				unauditedBillPKs.add(billPK);
			}else{
				// obj now holds the referenced order row (mftentryseq). Its key tells
				// CheckManuOrderUtil which order entry's task status to test, and any non-empty
				// text it returns is treated as an error.
				obj = technicsBill.getDynamicObject("mftentryseq");
				/* 生产订单任务状态只有在有效状态才可做流转 */
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						CHECK_TASK_STATUS, ResManager.loadKDString("执行至确认", "TechnicsTplValidators_1", BOS_BD_OPPLUGIN, new Object[0]),
						obj.getPkValue(),this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				// Each operation row is matched against the selected ids with Object.equals, so a
				// parsed JSON element matches only if its type and value equal the row key. The
				// break after a match checks a row once even if its id was selected twice. Rows
				// that were not selected are never checked.
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object entryId : entryIds) {
						if (!entryObj.getPkValue().equals(entryId)){
							continue;
						}
						// 是否作废
						ArrayList<String> status = new ArrayList<>(Arrays.asList("B", "A"));
						// Because of the else below, a voided row reports only that it is voided,
						// not also a status error; the other transition checks test both
						// conditions independently.
						if (entryObj.getBoolean("oprinvalid")) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许执行至确认。", "TechnicsTplValidators_155", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						} else {
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {

							}
							// 工序状态不为创建,计划
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[创建][计划],不允许执行至确认。", "TechnicsTplValidators_157", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
						}
						break;
					}
				}
			}
			// Each string, including each separate "\n" entry, becomes its own message on the bill
			// at index i.
			addErrorMessage(i, errors);
		}
	}

	/**
	 * Returns the selected operation row ids parsed from "operateOption", or null when the value
	 * is missing or empty. An empty JSON array "[]" yields an empty list: bill-level checks still
	 * run but no row is checked.
	 */
	private List<Object> getManftechEntryID() {
		String json = getOption().getVariableValue("operateOption", "");
		if (json == null || "".equals(json)) {
			return null;
		}
		return JSON.parseArray(json, Object.class);
	}

	/**
	 * Adds every string as a separate error on the bill at index i; an empty list adds nothing.
	 */
	private void addErrorMessage(int i, List<String> errors) {
		for (String error : errors) {
			addErrorMessage(this.getDataEntities()[i], error);
		}
	}

	/**
	 * Release check. First it collects the row ids of every operation on every submitted bill and
	 * asks ReportUtil once for process reports on those rows in om_processreport. Then for each
	 * bill it runs the existence, audited and task-status checks plus the order row's business
	 * status. Each selected row must not be voided, must have status A, B or C, and must not
	 * already be reported.
	 */
	private void validDonothingRelease() {
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}
		//获取汇报单工序
		Set<String> oprEntryIds = new HashSet<>(16);
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			// Row ids are read with getString, so they can be compared later with the String
			// values of processReportMap.
			oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
		}
		// The report map is built from the submitted entities, not from the reloaded bills, and is
		// shared by all bills in the loop below.
		Map<Long, String> processReportMap = ReportUtil
				.getProcessReportByOprEntryId(oprEntryIds, "om_processreport");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
			// 校验数据是否发生改变
			isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());

			//只允许操作审核状态的单据
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("状态不为审核,不允许执行至下达。", "TechnicsTplValidators_5", BOS_BD_OPPLUGIN, new Object[0]));
				errors.add("\n");
				unauditedBillPKs.add(billPK);
			}else{
				obj = technicsBill.getDynamicObject("mftentryseq");
				/* 生产订单任务状态只有在有效状态才可做流转 */
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						CHECK_TASK_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", BOS_BD_OPPLUGIN, new Object[0]),
						obj.getPkValue(),this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				// The business-status check uses the same order row key and action label as the
				// task-status check; both texts are added if both fail.
				StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						CHECK_BIZ_STATUS, ResManager.loadKDString("执行至下达", "TechnicsTplValidators_6", BOS_BD_OPPLUGIN, new Object[0]),
						obj.getPkValue(),this.getOrderBillName());
				if (bizStatusError.length() > 0) {
					errors.add(bizStatusError.toString());
				}
				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object entryId : entryIds) {
						if (!entryObj.getPkValue().equals(entryId)) {
							continue;
						}
						// 是否作废
						if (entryObj.getBoolean("oprinvalid")) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许执行至下达。", "TechnicsTplValidators_158", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						// 工序类型
						if ("1002".equals(entryObj.getString("machiningtype"))) {

						}
						// 工序状态不为创建,计划,确认
						ArrayList<String> status = new ArrayList<>(Arrays.asList("A", "B", "C"));
						if (!status.contains(entryObj.getString("oprstatus"))) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[计划][确认],不允许执行至下达。", "TechnicsTplValidators_241", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						//判断工序是否已汇报,已汇报不管其他，直接报错
						if (processReportMap.containsValue(entryObj.getString("id"))) {
							errors.add(String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已经汇报,不允许反执行至下达。\n", "TechnicsTplValidators_356", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
						}
						break;
					}
				}
			}
			addErrorMessage(i, errors);
		}
	}

	/**
	 * Adds a refresh message and a "\n" entry when the id query found no row. The caller continues
	 * afterwards and still reloads the bill.
	 */
	private void isDataChange(List<String> errors, DynamicObjectCollection col) {
		if (col.size() == 0) {
			errors.add(ResManager.loadKDString("选中数据发生改变,请刷新后再操作。", "TechnicsTplValidators_10", BOS_BD_OPPLUGIN, new Object[0]));
			errors.add("\n");
		}
	}

	/**
	 * Start check. It follows the same bill-level flow as release: existence, audited, and the
	 * order row's task and business status. Each selected row must not be voided and its status is
	 * tested with String.contains against the literal "D" (released, per the inline comment).
	 */
	private void validDonothingStart() {
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
			// 校验数据是否发生改变
			isDataChange(errors, col);
			DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
					obj.getDataEntityType().getName());

			//只允许操作审核状态的单据
			if (!"C".equals(technicsBill.get("billstatus"))) {
				errors.add(ResManager.loadKDString("状态不为审核,不允许执行至开工。", "TechnicsTplValidators_11", BOS_BD_OPPLUGIN, new Object[0]));
				errors.add("\n");
				unauditedBillPKs.add(billPK);
			}else{
				obj = technicsBill.getDynamicObject("mftentryseq");
				// 生产订单任务状态
				StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						CHECK_TASK_STATUS, ResManager.loadKDString("执行至开工", "TechnicsTplValidators_12", BOS_BD_OPPLUGIN, new Object[0]),
						obj.getPkValue(),this.getOrderBillName());
				if (error.length() > 0) {
					errors.add(error.toString());
				}
				// 生产订单业务状态
				StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
						CHECK_BIZ_STATUS, ResManager.loadKDString("执行至开工", "TechnicsTplValidators_12", BOS_BD_OPPLUGIN, new Object[0]),
						obj.getPkValue(),this.getOrderBillName());
				if (bizStatusError.length() > 0) {
					errors.add(bizStatusError.toString());
				}

				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object entryId : entryIds) {
						if (!entryObj.getPkValue().equals(entryId)){
							continue;
						}
						// 是否作废
						if (entryObj.getBoolean("oprinvalid")) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许执行至开工。", "TechnicsTplValidators_242", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						// 工序类型
						if ("1002".equals(entryObj.getString("machiningtype"))) {

						}
						// 工序状态不为下达
						if (!"D".contains(entryObj.getString("oprstatus"))) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[下达],不允许执行至开工。", "TechnicsTplValidators_244", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						break;
					}
				}
			}
			addErrorMessage(i, errors);
		}
	}

	/**
	 * Finish check. Bill-level checks match release. Each selected row must not be voided and its
	 * status must be D or E (released or started, per the inline comment).
	 */
	private void validDonothingFinish() {
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			// When the entity type name is null the bill is skipped and gets no errors at all.
			// Confirm, release and start lack this guard; every later transition check has it.
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许执行至完工。", "TechnicsTplValidators_16", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_BIZ_STATUS, ResManager.loadKDString("执行至完工", "TechnicsTplValidators_17", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (bizStatusError.length() > 0) {
						errors.add(bizStatusError.toString());
					}

					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许执行至完工。", "TechnicsTplValidators_245", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {

							}
							// 工序状态不为下达,开工
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E"));
							// For example, a row in status F is rejected here, while D and E pass.
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[下达][开工],不允许执行至完工。", "TechnicsTplValidators_247", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * Close check. Bill-level checks include both task and business status of the order row. Each
	 * selected row must not be voided and must be in status F (finished, per the inline comment).
	 */
	private void validDonothingClosed() {
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许执行至关闭。", "TechnicsTplValidators_21", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					// 生产订单业务状态
					StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_BIZ_STATUS, ResManager.loadKDString("执行至关闭", "TechnicsTplValidators_22", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (bizStatusError.length() > 0) {
						errors.add(bizStatusError.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许执行至关闭。", "TechnicsTplValidators_248", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {

							}
							// 工序状态不为完工
							if (!"F".contains(entryObj.getString("oprstatus"))) {
								// Reached for any selected row whose status does not pass the
								// contains test against "F".
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[完工],不允许执行至关闭。", "TechnicsTplValidators_250", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至计划
	 */
	private void validDonothingUnplan() {
		// Reverse-to-planned check. Only the task status of the order row is checked, not its
		// business status. Each selected row must not be voided, and its status must be one of C,
		// D, E, F or G.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许反执行至计划。", "TechnicsTplValidators_26", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("反执行至计划", "TechnicsTplValidators_27", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许反执行至计划。", "TechnicsTplValidators_251", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// 工序状态不为确认,下达,开工,完工,关闭
							ArrayList<String> status = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
							// A row still in A or B is rejected, since it is already at or before
							// the planned stage.
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[确认][下达][开工][完工][关闭],不允许反执行至计划。", "TechnicsTplValidators_253", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}


	/**
	 * 反执行至确认
	 */
	private void validDonothingUnconfirm() {
		// Reverse-to-confirmed check. Only the order row's task status is checked. Each selected
		// row must not be voided and must be in D, E, F or G.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(String.format(ResManager.loadKDString("状态不为审核,不允许反执行至确认。", "TechnicsTplValidators_31", BOS_BD_OPPLUGIN, new Object[0])));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("反执行至确认", "TechnicsTplValidators_32", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许反执行至确认。", "TechnicsTplValidators_254", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// 工序状态不为下达,开工,完工,关闭
							ArrayList<String> status = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
							// For example, status C fails here while G passes.
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[下达][开工][完工][关闭],不允许反执行至确认。", "TechnicsTplValidators_256", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至下达
	 */
	private void validDonothingUnrelase() {
		// Reverse-to-released check. Only task status is checked at order level. Each selected row
		// must not be voided and must be in E, F or G.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许反执行至下达。", "TechnicsTplValidators_36", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("反执行至下达", "TechnicsTplValidators_37", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许反执行至下达。", "TechnicsTplValidators_257", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// 工序状态不为开工,完工,关闭
							ArrayList<String> status = new ArrayList<>(Arrays.asList("E", "F", "G"));
							// For example, status D fails here because the row has not moved past
							// released.
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[开工][完工][关闭],不允许反执行至下达。", "TechnicsTplValidators_259", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至开工
	 */
	private void validDonothingUnstart() {
		// Reverse-to-started check. Only task status is checked at order level. Each selected row
		// must not be voided and must be in F or G.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许反执行至开工。", "TechnicsTplValidators_41", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("反执行至开工", "TechnicsTplValidators_42", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许反执行至开工。", "TechnicsTplValidators_260", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// 工序状态不为完工,关闭
							ArrayList<String> status = new ArrayList<>(Arrays.asList("F", "G"));
							// For example, status E fails here while F and G pass.
							if (!status.contains(entryObj.getString("oprstatus"))) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[完工][关闭],不允许反执行至开工。", "TechnicsTplValidators_262", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反执行至完工
	 */
	private void validDonothingUnfinish() {
		// Reverse-to-finished check. Only task status is checked at order level. Each selected row
		// must not be voided, and its status is tested with contains against "G".
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			// Here the existence query runs before the duplicate-key skip, so a bill already
			// flagged in this call is queried again; the result is not used for it.
			DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());

				//只允许操作审核状态的单据
				if (!"C".equals(technicsBill.get("billstatus"))) {
					errors.add(ResManager.loadKDString("状态不为审核,不允许反执行至完工。", "TechnicsTplValidators_46", BOS_BD_OPPLUGIN, new Object[0]));
					errors.add("\n");
					unauditedBillPKs.add(billPK);
				}else{
					obj = technicsBill.getDynamicObject("mftentryseq");
					// 生产订单任务状态
					StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(this.getOrderBillType(),
							CHECK_TASK_STATUS, ResManager.loadKDString("反执行至完工", "TechnicsTplValidators_47", BOS_BD_OPPLUGIN, new Object[0]),
							obj.getPkValue(),this.getOrderBillName());
					if (error.length() > 0) {
						errors.add(error.toString());
					}

					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject entryObj = entryCol.get(j);
						for (Object entryId : entryIds) {
							if (!entryObj.getPkValue().equals(entryId)){
								continue;
							}
							// 是否作废
							if (entryObj.getBoolean("oprinvalid")) {
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许反执行至完工。", "TechnicsTplValidators_263", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							// 工序类型
							if ("1002".equals(entryObj.getString("machiningtype"))) {
							}
							// 工序状态不为关闭
							if (!"G".contains(entryObj.getString("oprstatus"))) {
								// Reached for a selected row whose status does not pass the
								// contains test against "G".
								errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[关闭],不允许反执行至完工。", "TechnicsTplValidators_265", BOS_BD_OPPLUGIN, new Object[0]),
										entryObj.getString("oprparent"), entryObj.getString("oprno")));
								errors.add("\n");
							}
							break;
						}
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 作废
	 */
	private void validDonothingCancel() {
		// Void check. It has no audited-bill or order-status check, and nothing is ever added to
		// unauditedBillPKs, so no bill is skipped. Each selected row must be in A, B or C and must
		// not already be voided; one row can get both errors.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object entryId : entryIds) {
						if (!entryObj.getPkValue().equals(entryId)){
							continue;
						}
						// 工序状态不为创建,计划,确认
						ArrayList<String> status = new ArrayList<>(Arrays.asList("A", "B", "C"));
						// Rows past confirmed (for example D) cannot be voided.
						if (!status.contains(entryObj.getString("oprstatus"))) {
							errors.add(
									String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]状态不为[创建][计划][确认],不允许作废。", "TechnicsTplValidators_266", BOS_BD_OPPLUGIN, new Object[0]),
											entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						// 工序类型
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						// 是否作废
						if (entryObj.getBoolean("oprinvalid")) {
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已作废,不允许重复作废。", "TechnicsTplValidators_268", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						break;
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}

	/**
	 * 反作废
	 */
	private void validDonothingUnCancel() {
		// Unvoid check. After the existence check, the only rule is that each selected row must
		// already be voided. Bill and order statuses are not checked.
		LinkedHashSet<Object> unauditedBillPKs = new LinkedHashSet<>();
		List<Object> entryIds = getManftechEntryID();
		if (entryIds == null) {
			return;
		}

		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", billPK);
			if (unauditedBillPKs.contains(billPK)) {
				continue;
			}
			if (obj.getDataEntityType().getName() != null) {
				DynamicObjectCollection col = QueryServiceHelper.query(obj.getDataEntityType().getName(), "id", new QFilter[] {qfilter}, "id");
				// 校验数据是否发生改变
				isDataChange(errors, col);
				DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK,
						obj.getDataEntityType().getName());
				DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entryObj = entryCol.get(j);
					for (Object entryId : entryIds) {
						if (!entryObj.getPkValue().equals(entryId)){
							continue;
						}
						// 是否作废
						if (!entryObj.getBoolean("oprinvalid")) {
							// Reached when a selected row is not voided, so there is nothing to
							// reverse.
							errors.add(String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]未作废,不允许反作废。", "TechnicsTplValidators_269", BOS_BD_OPPLUGIN, new Object[0]),
									entryObj.getString("oprparent"), entryObj.getString("oprno")));
							errors.add("\n");
						}
						// 工序类型
						if ("1002".equals(entryObj.getString("machiningtype"))) {
						}
						break;
					}
				}
				addErrorMessage(i, errors);
			}
		}
	}
	
	/**
	 * Adds no fields to those the base class prepares.
	 */
	@Override
	public Set<String> preparePropertys() {
		return super.preparePropertys();
	}

	/**
	 * Runs the header checks in checkHead. Then, for entity types other than sfc_mromanuftech,
	 * each operation row needs nonzero header and operation quantities and a header unit. Activity
	 * rows are required and checked only when the bill has a transaction type.
	 */
	private void saveCheck(String operate, int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		// material and processroute are read only to fill the missing-activity message; a null
		// value shows as an empty string there.
		DynamicObject material = obj.getDynamicObject("material");
		DynamicObject processroute = obj.getDynamicObject("processroute");
		//单据头校验
		checkHead(obj, operate, i);
		if (!this.dataEntities[i].getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			if (entryCol.size() > 0){
				for (int j = 0; j < entryCol.size(); j++){
					DynamicObject entryObj = entryCol.get(j);
					//表头数量
					if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]“表头数量”不能为0。", "TechnicsTplValidators_190", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					//工序数量
					if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]“工序数量”不能为0。", "TechnicsTplValidators_191", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					// Each missing header unit gives one message per operation row.
					if (isNull(entryObj.getDynamicObject("headunit"))) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]表头单位不能为空。", "TechnicsTplValidators_271", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					// The empty default makes the activity loop below do nothing when the bill has
					// no transaction type.
					DynamicObjectCollection subEntryCol = new DynamicObjectCollection();
					if (!isNull(obj.getDynamicObject("transactiontype"))) {
						subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
						//工序活动
						if (subEntryCol.size() == 0) {
							this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("物料【%1$s】工艺路线[%2$s]生成工序序列[%3$s]下“工序”[%4$s]至少录入一条“工序活动”。" ,"TechnicsTplValidators_193", BOS_BD_OPPLUGIN, new Object[0]),
									new Object[]{material == null ? "" : material.getString("number"),processroute == null ? "" : processroute.get("number"),entryObj.getString("oprparent"),entryObj.getString("oprno")}));
						}
					}
					for (int k = 0; k < subEntryCol.size(); k++){
						DynamicObject subEntryObj = subEntryCol.get(k);
						if (isNull(subEntryObj.getString("processstage"))) {
							this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下”工序“[%2$s]”工序活动“子分录,”工序阶段“不能为空。" ,"TechnicsTplValidators_194", BOS_BD_OPPLUGIN, new Object[0]),
									new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
						}
						// actstandardformula and actstandardformula1 are both required and share
						// one message, so a row missing both gets that message twice.
						if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
							this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下”工序“[%2$s]”工序活动“子分录,”标准公式“不能为空。","TechnicsTplValidators_195", BOS_BD_OPPLUGIN, new Object[0]),
									new Object[] {entryObj.getString("oprparent"),entryObj.getString("oprno")}));
						}
						if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
							this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下”工序“[%2$s]”工序活动“子分录,”标准公式“不能为空。","TechnicsTplValidators_195", BOS_BD_OPPLUGIN, new Object[0]),
									new Object[] {entryObj.getString("oprparent"),entryObj.getString("oprno")}));
						}
					}
				}
			}
		}
	}

	/**
	 * @description 校验单据头字段
	 */
	private void checkHead(DynamicObject obj, String operate, int i) {
		// The header needs org, billno, billtype and the order row reference; billno is a string,
		// so a blank value counts as missing.
		if (isNull(obj.getDynamicObject("org"))) {
			this.addErrorMessage(this.dataEntities[i],ResManager.loadKDString("“生产组织”不能为空。", "TechnicsTplValidators_129", BOS_BD_OPPLUGIN, new Object[0]));
		}
		if (isNull(obj.getString("billno"))) {
			this.addErrorMessage(this.dataEntities[i],ResManager.loadKDString("“单据编码”不能为空。", "TechnicsTplValidators_130", BOS_BD_OPPLUGIN, new Object[0]));
		}
		if (isNull(obj.getDynamicObject("billtype"))) {
			this.addErrorMessage(this.dataEntities[i],ResManager.loadKDString("“单据类型”不能为空。", "TechnicsTplValidators_131", BOS_BD_OPPLUGIN, new Object[0]));
		}
		if (isNull(obj.getDynamicObject("mftentryseq"))) {
			String info = String.format(ResManager.loadKDString("%1$s行号不能为空。", "TechnicsTplValidators_310", "bd-mpdm-opplugin", new Object[0]), this.getOrderBillName());
			this.addErrorMessage(this.dataEntities[i],info);
		}
		// Rejects a second plan for the same order row. isExistsManuftech excludes this bill's own
		// id, so saving the same bill again does not trip it.
		if (!isNull(obj.getDynamicObject("mftentryseq")) && isExistsManuftech(obj)) {
			this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("%1$s行号已存在工序计划。", "TechnicsTplValidators_196", BOS_BD_OPPLUGIN, new Object[0]) ,this.getOrderBillName()));
		}
		// The unit conversion check runs even when earlier header checks already failed.
		checkUnit(obj, operate, i);
	}

	/**
	 * @description 校验表头单位与物料单位是否存在单位换算关系
	 */
	private void checkUnit(DynamicObject obj, String operate, int i) {
		// Compares the header unit of each process row on the referenced route with the material's
		// base unit. It returns with no error when there is no process route or no order row
		// reference. The route is fetched again by key through
		// MsProcessRouteQueryHelper.getDataCacheByID so its processentry rows can be read.
		DynamicObject processRoute = obj.getDynamicObject("processroute");
		if (processRoute == null) return;
		processRoute = MsProcessRouteQueryHelper.getDataCacheByID(processRoute.getPkValue());
		DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
		if (mftEntrySeq == null) return;
		// The order query filters by both the order id in manufactureorderid and the order row id.
		// It returns that row's material master id and base unit, or null if nothing matches.
		QFilter filter = new QFilter("id", "=", obj.getLong("manufactureorderid"));
		filter.and(new QFilter("treeentryentity.id", "=", mftEntrySeq.getPkValue()));
		DynamicObject orderEntry = QueryServiceHelper.queryOne(this.getOrderBillType(),"treeentryentity.materielmasterid,treeentryentity.baseunit", new QFilter[]{filter});
		DynamicObject baseUnit = obj.getDynamicObject("baseunit");
		// The bill's own baseunit is used first. Only when it is empty is the order row's base
		// unit loaded from the bd_measureunits cache, and only if that id is positive.
		if (baseUnit == null && orderEntry != null && orderEntry.getLong("treeentryentity.baseunit") > 0L) {
			baseUnit = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orderEntry.getLong("treeentryentity.baseunit")), "bd_measureunits");
		}
		// A single space stands in for a missing unit name so the message still formats.
		String baseUnitName = baseUnit != null && baseUnit.getString("name") != null ? baseUnit.getString("name") : " ";
		DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
		for (DynamicObject process : processEntry) {
			DynamicObject headUnit = process.getDynamicObject("headunit");
			String headUnitName = headUnit != null && headUnit.getString("name") != null ? headUnit.getString("name") : " ";
			// Null ids are passed when the order row or a unit is missing. A rate equal to zero
			// means no conversion exists, giving one error per process row. For example, three
			// route rows without a conversion give three messages.
			BigDecimal unitRateConvert = MPDMMftGenStocksUtils.getUnitRateConvert(orderEntry == null ? null : orderEntry.getLong("treeentryentity.materielmasterid"),baseUnit == null ? null : baseUnit.getLong("id"), headUnit == null ? null : headUnit.getLong("id"));
			if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
				// Turns the operation key into a localized verb for the message, and any other key
				// gives an empty string. checkHead is called only from saveCheck and submitCheck,
				// so in practice only save and submit reach here.
				String value = "save".equals(operate) ? ResManager.loadKDString("保存", "TechnicsTplValidators_66", "bd-mpdm-opplugin", new Object[0]) : ("submit".equals(operate) ? ResManager.loadKDString("提交", "TechnicsTplValidators_67", "bd-mpdm-opplugin", new Object[0]) : ("audit".equals(operate) ? ResManager.loadKDString("审核", "TechnicsTplValidators_68", "bd-mpdm-opplugin", new Object[0]) : ("unaudit".equals(operate) ? ResManager.loadKDString("反审核", "TechnicsTplValidators_69", "bd-mpdm-opplugin", new Object[0]) : ("delete".equals(operate) ? ResManager.loadKDString("删除", "TechnicsTplValidators_70", "bd-mpdm-opplugin", new Object[0]) : ""))));
				this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线”表头单位“:%1$s和物料”基本单位“:%2$s不存在单位换算关系，%3$s失败。", "TechnicsTplValidators_197", BOS_BD_OPPLUGIN, new Object[0]), headUnitName, baseUnitName, value));
			}
		}
	}

	/**
	 * @description 反审核校验：是否存在下游工序计划
	 */
	private void unauditCheck(int i, String type) {
		// A bill cannot be unaudited while any record of the given entity type has parentplanid
		// equal to this bill's id as a string; the caller passes the bill's own entity name.
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		QFilter filter = new QFilter("parentplanid","=",obj.getPkValue().toString());
		boolean isExist = ORM.create().exists(type,new QFilter[] {filter});
		if (isExist) {
			this.addErrorMessage(this.dataEntities[i],ResManager.loadKDString("存在下游工序计划,不允许反审核。", "TechnicsTplValidators_72", BOS_BD_OPPLUGIN, new Object[0]));
		}
	}

	/**
	 * Applies the same downstream-plan test as unauditCheck before a delete, using the bill's own
	 * entity name.
	 */
	private void deleteCheck(int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		QFilter filter = new QFilter("parentplanid","=",obj.getPkValue().toString());
		boolean isExist = ORM.create().exists(obj.getDataEntityType().getName(),new QFilter[] {filter});
		if (isExist) {
			this.addErrorMessage(this.dataEntities[i],ResManager.loadKDString("存在下游工序计划,不允许删除。", "TechnicsTplValidators_74", BOS_BD_OPPLUGIN, new Object[0]));
		}
	}
	
	/**
	 * @description 审核校验
	 */
	private void auditCheck(int i) {
		// Requires the upstream order that holds the referenced row to be audited. The check is
		// skipped when the "autoAudit" variable is present (only its presence is tested) or when
		// no order row is referenced.
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		// 如果是生产订单自动审核，或没有生产工单行号，不需要再次校验，直接返回
		if (this.getOption().containsVariable("autoAudit") || obj.getDynamicObject("mftentryseq") == null) {
			return;
		}
		//上游生产工单是否审核，没有审核是提示先审核生产工单
		QFilter filter = new QFilter("treeentryentity.id", "in",
				obj.getDynamicObject("mftentryseq").getPkValue());
		// exists applies both filters, so the error appears when the order row cannot be found or
		// its order is not in status C.
		QFilter filter1 = new QFilter("billstatus", "=", "C");
		// 查询当前物料生产订单
		boolean isExist = ORM.create().exists(this.getOrderBillType(),new QFilter[] {filter,filter1});
		if (!isExist){
			this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("上游%1$s未审核。", "TechnicsTplValidators_198", BOS_BD_OPPLUGIN, new Object[0]), this.getOrderBillName()));
		}
	}
	

	
	/**
	 * @description 提交校验
	 */
	private void submitCheck(String operate) {
		Set<String> entityKey = Sets.<String> newHashSet("om_mfttechnics","sfc_mromanuftech");
		// For each bill it runs checkHead (unit check included), then the header, sequence and
		// operation checks. Every failure is recorded and none stops the others.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			// 单据头检查
			checkHead(obj, operate, i);
			// 数量为0
			if (isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“数量”不能为0。", "TechnicsTplValidators_132", BOS_BD_OPPLUGIN, new Object[0]));
			}			
			//事务类型
			if (isNull(obj.getDynamicObject("transactiontype"))) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“事务类型”不能为空。", "TechnicsTplValidators_133", BOS_BD_OPPLUGIN, new Object[0]));
			}
			//计划开工时间
			if (isNull(obj.get("planstarttime"))) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“计划开工时间”不能为空。", "TechnicsTplValidators_134", BOS_BD_OPPLUGIN, new Object[0]));
			}
			//计划完工时间
			if (isNull(obj.get("planfinishtime"))) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“计划完工时间”不能为空。", "TechnicsTplValidators_135", BOS_BD_OPPLUGIN, new Object[0]));
			}
			//计划类型
			if (isNull(obj.getString("plantype"))) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“计划类型”不能为空。", "TechnicsTplValidators_136", BOS_BD_OPPLUGIN, new Object[0]));
			}
			//工序序列
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("proentryentity");
			// proentryentity holds the operation sequences; an empty list adds one error, and the
			// loop below then does nothing.
			if (entryCol.size() == 0) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("工序序列不能为空。", "TechnicsTplValidators_81", BOS_BD_OPPLUGIN, new Object[0]));
			}
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if (isNull(entryObj.getString("processseq"))) {
					
					this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("工序序列“序列号”不能为空。", "TechnicsTplValidators_137", BOS_BD_OPPLUGIN, new Object[0]));
				}
				if (isNull(entryObj.getString("processseqname"))) {
					
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列分录序列[%1$s],“序列名称”不能为空。", "TechnicsTplValidators_199", BOS_BD_OPPLUGIN, new Object[0]), entryObj.getString("processseq")));
				}
				// Looks for at least one operation whose oprparent equals this sequence number
				// with String.equals. For example, with operations under "10" and "20", a sequence
				// "30" gets the missing-operation error.
				String processSeq = entryObj.getString("processseq");
				DynamicObjectCollection subEntryCol = obj.getDynamicObjectCollection("oprentryentity");
				boolean isExsit = false;
				for (int k = 0; k < subEntryCol.size(); k++) {
					DynamicObject subEntryObj = subEntryCol.get(k);
					if (processSeq.equals(subEntryObj.getString("oprparent"))) {
						isExsit = true;
						break;
					}
				}
				if (!isExsit) {
					
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%1$s],至少需要录入一条“工序”。", "TechnicsTplValidators_200", BOS_BD_OPPLUGIN, new Object[0]), entryObj.getString("processseq")));
				}
			}
			//工序信息
			entryCol = obj.getDynamicObjectCollection("oprentryentity");
			// The operation list itself must not be empty; the following loop checks each
			// operation row.
			if (entryCol.size() == 0) {
				
				this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("工序列表不能为空。", "TechnicsTplValidators_85", BOS_BD_OPPLUGIN, new Object[0]));
			}
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if ((entryObj.getInt("oprno") % 1) != 0) {
					
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序号”不合法。", "TechnicsTplValidators_272", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// 工序所属工序序列是否存在
				boolean flag = false;
				if (!isNull(entryObj.get("oprparent"))) {
					for (int procIdx = 0; procIdx < obj.getDynamicObjectCollection("proentryentity").size(); procIdx++) {
						// An operation pointing to a sequence number not present on this bill is
						// reported as a nonexistent sequence.
						if (entryObj.get("oprparent").equals(obj.getDynamicObjectCollection("proentryentity").get(procIdx).getString("processseq"))) {
							flag = true;
							break;
						}
					}
				}
				else
				{
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序[%1$s]工序序列不能为空。", "TechnicsTplValidators_206", BOS_BD_OPPLUGIN, new Object[0]), entryObj.getString("oprno")));
				}
				if (!flag) {
					
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]不存在。", "TechnicsTplValidators_207", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent")));
				}
				// 生产组织
				if (isNull(entryObj.getString("oprorg"))) {
					

					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“生产组织”不能为空。", "TechnicsTplValidators_277", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// 工序号
				if (isNull(entryObj.getString("oprno"))) {
					

					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工序号”不能为空。", "TechnicsTplValidators_279", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// 状态
				if (isNull(entryObj.getString("oprstatus"))) {
					

					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“状态”不能为空。", "TechnicsTplValidators_282", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// Work center, control strategy, the standard, header, operation and batch
				// quantities, and the description are required only for entity types other than
				// sfc_mromanuftech.
				if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
					// 工作中心
					if (isNull(entryObj.getDynamicObject("oprworkcenter"))) {
						

						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工作中心”不能为空。", "TechnicsTplValidators_278", BOS_BD_OPPLUGIN, new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
					// 工序控制策略
					if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
						

						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工序控制策略”不能为空。", "TechnicsTplValidators_281", BOS_BD_OPPLUGIN, new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
					if (isNull(entryObj.get("oprstandardqty")) || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”工序标准数量“不能为0。", "TechnicsTplValidators_283", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					//表头数量
					if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”表头数量“不能为0。", "TechnicsTplValidators_289", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					//工序数量
					if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”工序数量“不能为0。", "TechnicsTplValidators_290", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					//基本批量
					if (isNull(entryObj.get("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
						this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”基本批量“不能为0。", "TechnicsTplValidators_291", BOS_BD_OPPLUGIN, new Object[0]),
								new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
					}
					//工序说明
					if (isNull(entryObj.getString("oprdescription"))) {

						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工序说明”不能为空。", "TechnicsTplValidators_280", BOS_BD_OPPLUGIN, new Object[0]),
								entryObj.getString("oprparent"), entryObj.getString("oprno")));
					}
				}
				//工序单位
				if (isNull(entryObj.getDynamicObject("oprunit"))) {
					
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工序单位”不能为空。", "TechnicsTplValidators_284", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// 计划开始时间
				if (isNull(entryObj.get("oprplanbegintime"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“计划开始时间”不能为空。", "TechnicsTplValidators_285", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// 计划完成时间
				if (isNull(entryObj.get("oprplanfinishtime"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“计划完成时间”不能为空。", "TechnicsTplValidators_286", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				//汇报上限比例
				if (isNull(entryObj.get("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
					// Reached when the ratio is missing or negative; zero passes.
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“汇报上限比例”不能小于0。", "TechnicsTplValidators_287", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				//汇报下限比例
				if (isNull(entryObj.get("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“汇报下限比例”不能小于0。", "TechnicsTplValidators_288", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				//表头单位
				if (isNull(entryObj.getDynamicObject("headunit"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“表头单位”不能为空。", "TechnicsTplValidators_292", BOS_BD_OPPLUGIN, new Object[0]),
							entryObj.getString("oprparent"), entryObj.getString("oprno")));
				}
				// Four ordering rules link the earliest and latest begin and finish times. Each
				// applies only when both of its dates are present. after() is strict, so equal
				// times pass; for example, an earliest begin of 10:00 with a latest begin of 09:00
				// fails the first rule.
				if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null) {
					if (entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”最早开始时间“不能晚于”最晚开始时间“。",
								"TechnicsTplValidators_293", BOS_BD_OPPLUGIN, new Object[0]), new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
					}
				}
				if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null) {
					if (entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早完工时间”不能晚于“最晚完工时间”。",
								"TechnicsTplValidators_294", "bd-mpdm-opplugin", new Object[0]), new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
					}
				}
				if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null){
					if (entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最早完工时间”。",
								"TechnicsTplValidators_295", "bd-mpdm-opplugin", new Object[0]), new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
					}
				}
				if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null){
					if (entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最晚开始时间”不能晚于“最晚完工时间”。",
								"TechnicsTplValidators_296", "bd-mpdm-opplugin", new Object[0]), new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
					}
				}
                //是否拆分排程
                if (entryObj.getBoolean("oprissplit")) {
                	//建议拆分数量
                	BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                	// When split scheduling is ticked, the suggested split quantity and the
                	// minimum work time are rejected if equal to zero. When it is not ticked, they
                	// are rejected only if negative.
                	if (qty.compareTo(BigDecimal.ZERO) == 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了“是否拆分排程”,“建议拆分数量”必须大于0。","TechnicsTplValidators_297", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                	//最小加工时间
                	qty = entryObj.getBigDecimal("oprminworktime");
                	if (qty.compareTo(BigDecimal.ZERO) == 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了“是否拆分排程”,“最小加工时间”必须大于0。","TechnicsTplValidators_298", "bd-mpdm-opplugin", new Object[0]),
                				new Object[] {entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                }
                else {
                	//建议拆分数量
                	BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                	if (qty.compareTo(BigDecimal.ZERO) < 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“建议拆分数量”不能小于0。","TechnicsTplValidators_299", "bd-mpdm-opplugin", new Object[0]),
                				new Object[] {entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                	//最小加工时间
                	qty = entryObj.getBigDecimal("oprminworktime");
                	if (qty.compareTo(BigDecimal.ZERO) < 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最小加工时间”不能小于0。","TechnicsTplValidators_300", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                }
                //是否工序重叠
                if (entryObj.getBoolean("oprisprocessoverlap")) {
                	//重叠最小时间
            		BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                	// The overlap flag works the same way: ticked rejects a zero minimum overlap
                	// time or overlap quantity, unticked rejects negative values.
                	if (qty.compareTo(BigDecimal.ZERO) == 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了是否“工序重叠”,“重叠最小时间”必须大于0。", "TechnicsTplValidators_301", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                	//重叠批量
                	qty = entryObj.getBigDecimal("oproverlapqty");
                	if (qty.compareTo(BigDecimal.ZERO) == 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了是否“工序重叠”,“重叠批量”必须大于0。", "TechnicsTplValidators_302", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                }
                else {
                	//重叠最小时间
                	BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                	if (qty.compareTo(BigDecimal.ZERO) < 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”重叠最小时间“不能小于0。", "TechnicsTplValidators_303", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                	//重叠批量
                	qty = entryObj.getBigDecimal("oproverlapqty");
                	if (qty.compareTo(BigDecimal.ZERO) < 0) {
                		this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”重叠批量“不能小于0。", "TechnicsTplValidators_304", "bd-mpdm-opplugin", new Object[0]),
                				new Object[]{entryObj.getString("oprparent"),entryObj.getString("oprno")}));
                	}
                }
                // 排程资源
 				DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("ressubentryentity");
 				// Every scheduling resource row must reference a resource.
 				for (int k = 0; k < subEntryCol.size(); k++) {
 					DynamicObject subEntryObj = subEntryCol.get(k);
 					if (isNull(subEntryObj.getDynamicObject("schresource"))) {
 						this.addErrorMessage(this.dataEntities[i],
 								String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”工序排程“子分录,”资源编码“不能为空。",
 										"TechnicsTplValidators_305", "bd-mpdm-opplugin", new Object[0]),
 								new Object[] {entryObj.getString("oprparent"), entryObj.getString("oprno")}));
 					}
 				}
 				//工序活动
 				if (!isNull(obj.getDynamicObject("transactiontype"))) {
					// Reassigning subEntryCol here makes the loop below read the activity rows
					// instead of the resource rows. For sfc_mromanuftech the activity rows may be
					// empty.
					subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
					if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
						if (subEntryCol.size() == 0) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]至少录入一条工序活动。",
									"TechnicsTplValidators_306", "bd-mpdm-opplugin", new Object[0]), new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
						}
					}
				}
 				// For types other than sfc_mromanuftech, each row needs a process stage and both
 				// standard formulas. For every type, actqty may not be negative and the plan begin
 				// may not be after the plan finish.
 				for (int k = 0; k < subEntryCol.size(); k++) {
 					DynamicObject subEntryObj = subEntryCol.get(k);
 					if (!obj.getDataEntityType().getName().equals("sfc_mromanuftech")) {
						if (isNull(subEntryObj.getString("processstage"))) {
 							this.addErrorMessage(this.dataEntities[i],
 									String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录,工序阶段不能为空。",
 											"TechnicsTplValidators_307", "bd-mpdm-opplugin", new Object[0]),
 									new Object[] {entryObj.getString("oprparent"), entryObj.getString("oprno")}));
 						}
 						if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
 							this.addErrorMessage(this.dataEntities[i],
 									String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录,标准公式不能为空。",
 											"TechnicsTplValidators_308", "bd-mpdm-opplugin", new Object[0]),
 									new Object[] {entryObj.getString("oprparent"), entryObj.getString("oprno")}));
 						}

						if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
							this.addErrorMessage(this.dataEntities[i],
									String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录,标准公式不能为空。",
											"TechnicsTplValidators_308", "bd-mpdm-opplugin", new Object[0]),
									new Object[] {entryObj.getString("oprparent"), entryObj.getString("oprno")}));
						}
					}
 					// Zero actqty passes; only values below zero are reported.
 					if (subEntryObj.getBigDecimal("actqty").compareTo(BigDecimal.ZERO) < 0) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(ResManager.loadKDString("”工序序列“[%1$s]下工序[%2$s]”基本数量“不能小于0。",
										"TechnicsTplValidators_309", "bd-mpdm-opplugin", new Object[0]),
								new Object[] {entryObj.getString("oprparent"), entryObj.getString("oprno")}));
					}
 					if (subEntryObj.getDate("actplanbegintime") != null && subEntryObj.getDate("actplanfinishtime") != null) {
						if (subEntryObj.getDate("actplanbegintime").after(subEntryObj.getDate("actplanfinishtime"))) {
							this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序活动-计划子分录“计划开始时间”不能晚于”计划完成时间“。","TechnicsTplValidators_311", "bd-mpdm-opplugin", new Object[0]),
									new Object[]{entryObj.getString("oprparent"), entryObj.getString("oprno")}));
							}
							}
					}
			}
		}
	
	}

	/**
	 * @description 判断工序行号是否存在工序计划
	 */
	private boolean isExistsManuftech(DynamicObject obj) {
		// True when another record of the same entity references the same order row; the id !=
		// filter leaves out the bill itself. The caller checks that mftentryseq is not null before
		// calling.
		boolean isExist = ORM.create().exists(obj.getDataEntityType().getName(),new QFilter[] {new QFilter("mftentryseq","=",obj.getDynamicObject("mftentryseq").getPkValue()),
				new QFilter("id","!=",obj.getPkValue())});
		if (isExist) {
			return true;
		}
		return false;
	}
	
	/**
	 * @description 对象工具: 判断对象是否为空
	 */
	private boolean isNull(Object obj) {
		// Empty or whitespace-only strings count as null, so "  " is null. A null argument fails
		// instanceof and reaches the last line, and any other object, including a zero number, is
		// null only when it is actually null.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		}
		return obj == null;
	}

	/**
	 * Calls mftOrderBizstatus on IPomMftOrderService through DispatchServiceHelper with the bill
	 * and its entity name, and returns the messages it gives back. Any Throwable is logged and the
	 * empty list is returned, so the unaudit branch then adds no service messages.
	 */
	public static List<String> mftOrderBizStatus(DynamicObject dataEntity, String entity) {
		List<String> list = new ArrayList<>();
		try {
			list = (List<String>) DispatchServiceHelper.invokeBizService("mmc", "pom", "IPomMftOrderService", "mftOrderBizstatus",
					new Object[] {dataEntity, entity});
		} catch (Throwable e) {
			logger.error(e.getMessage());
		}
		return list;
	}

	/**
	 * The "orderBillType" option wins. Otherwise om_mfttechnics bills use om_mftorder and every
	 * other entity key uses pom_mftorder. The result names the entity queried for order rows and
	 * is compared with pom_mroorder in row_operation.
	 */
	protected String getOrderBillType() {
		String name = "pom_mftorder";
		if (this.getOption().containsVariable("orderBillType")) {
			name = this.getOption().getVariableValue("orderBillType");
		} else {
			String entityKey = this.getEntityKey();
			if ("om_mfttechnics".equals(entityKey)) {
				name = "om_mftorder";
			}
		}

		return name;
	}

	/**
	 * Returns a localized default name, replaced by the "orderBillName" option when present. The
	 * name appears in messages and is passed to CheckManuOrderUtil with each order status check.
	 */
	protected String getOrderBillName() {
		String name = ResManager.loadKDString("生产工单","TechnicsTplValidators_151", "bd-mpdm-opplugin", new Object[0]);
		if (this.getOption().containsVariable("orderBillName")) {
			name = this.getOption().getVariableValue("orderBillName");
		}
		return name;
	}
}
