/*
 * Operation plug-in for process cards that edits their operation-entry rows inside the operation
 * transaction and pushes pending begin-work date changes after it. Save and submit copy operation
 * numbers into numeric fields. Audit fills the first operation's inbound quantity and passes cards
 * that have a sequence reference to the stock update. Unaudit zeroes the totals, and the status
 * keys send the page's selected entry IDs to the status utility. The option variables
 * orderBillType, orderBillName and stockBillType override the defaults from the three getters,
 * which decide which order and stock entities are touched.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TechnicsTplOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Lets the shared utility choose which fields are loaded for the bills before the
		// operation runs.
		ManuftechUtil.setEntityColumn(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		String operateKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		String stockBillType;
		// Each status key maps to a status letter for changeStatus. Cancel and uncancel both pass
		// an empty status and differ only by the cancel flag. Paired keys such as confirm and
		// unconfirm ("C") or start and unstart ("E") share a letter, so the operateKey argument is
		// what tells them apart.
		switch (operateKey) {
		case "save":
			setOprNo(bills);
			break;
		case "submit":
			setOprNo(bills);
			break;
		case "audit":
			// 更新生产暂存
			stockBillType = getStockBillType();
			Map<Long, DynamicObject> mftechMap = new HashMap<>(bills.length);
			Set<Long> mftSeqIDSet = new HashSet<>(bills.length);
			for (DynamicObject load : bills) {
				// 工序号为10的首道工序入库数量取工序数量
				DynamicObjectCollection oprentrys = load.getDynamicObjectCollection("oprentryentity");
				for (DynamicObject entry : oprentrys) {
					// Only the first row whose operation number is exactly the string "10" is
					// updated, and the break skips any later row with the same number.
					if ("10".equals(entry.getString("oprno"))) {
						entry.set("oprtotalinqty", entry.get("oprqty"));
						break;
					}
				}

				DynamicObject mftentryseq = (DynamicObject) load.get("mftentryseq");
				Long pkvalue = mftentryseq == null ? null : (Long) mftentryseq.getPkValue();
				// Cards without a sequence reference are left out of the stock update, and so is
				// every card when the order type is pom_mroorder. These cards still keep the
				// quantity change made above.
				if (pkvalue == null || getOrderBillType().equals("pom_mroorder")) {
					continue;
				}
				mftechMap.put(pkvalue, load);
				mftSeqIDSet.add(pkvalue);
			}
			// Called once with all the collected cards; if none qualified, both collections are
			// empty.
			CheckManuOrderUtil.updateManuStock(stockBillType, mftechMap, mftSeqIDSet);
			break;
		case "unaudit":
			// 反审核时需要清空已经填充的入库数量和出库数量
			for (DynamicObject load : bills) {
				DynamicObjectCollection oprentrys = load.getDynamicObjectCollection("oprentryentity");
				for (DynamicObject entry : oprentrys) {
					// Clearing both totals on every row removes what audit filled, so a later
					// audit starts from zero.
					entry.set("oprtotalinqty", 0);
					entry.set("oprtotaloutqty", 0);
				}
			}
			break;
		case "donothing_cancel":
			changeStatus("", true, "donothing_cancel", bills);
			break;
		case "donothing_uncancel":
			changeStatus("", false, "donothing_uncancel", bills);
			break;
		case "donothing_confirm":
			changeStatus("C", false, "donothing_confirm", bills);
			break;
		case "donothing_release":
			changeStatus("D", false, "donothing_release", bills);
			break;
		case "donothing_start":
			changeStatus("E", false, "donothing_start", bills);
			break;
		case "donothing_finish":
			changeStatus("F", false, "donothing_finish", bills);
			break;
		case "donothing_closed":
			changeStatus("G", false, "donothing_closed", bills);
			break;
		case "donothing_unconfirm":
			changeStatus("C", false, "donothing_unconfirm", bills);
			break;
		case "donothing_unrelease":
			changeStatus("D", false, "donothing_unrelease", bills);
			break;
		case "donothing_unstart":
			changeStatus("E", false, "donothing_unstart", bills);
			break;
		case "donothing_unfinish":
			changeStatus("F", false, "donothing_unfinish", bills);
			break;
		case "donothing_unplan":
			changeStatus("B", false, "donothing_unplan", bills);
			break;
		default:
			break;
		}
		// Puts the array back on the event so the entry changes made above go into the
		// transaction.
		e.setDataEntities(bills);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		switch (operationKey) {
			case "donothing_cancel":
			case "donothing_uncancel":
			case "donothing_confirm":
			case "donothing_release":
			case "donothing_start":
			case "donothing_finish":
			case "donothing_closed":
			case "donothing_unconfirm":
			case "donothing_unrelease":
			case "donothing_unstart":
			case "donothing_unfinish":
			case "donothing_unplan":
				String accountId = RequestContext.get().getAccountId();
				// The key is the account ID followed by a fixed suffix, so account 123 gives
				// "123bd-mpdm-technicstplop" and each account reads its own cache region.
				String cacheKey = accountId + "bd-mpdm-technicstplop";
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
				String beginWorkOrderEntryIdsStr = (String) cache.get("beginWorkOrderEntryIds");
				String unBeginWorkOrderEntryIdsStr = (String) cache.get("unBeginWorkOrderEntryIds");

				if (StringUtils.isNotEmpty(beginWorkOrderEntryIdsStr)) {
					// The stored string is parsed as a JSON array into the set of work-order entry
					// IDs.
					Set<Long> beginWorkOrderEntryIds = JSONObject.parseObject(beginWorkOrderEntryIdsStr, HashSet.class);
					if (!beginWorkOrderEntryIds.isEmpty()) {
						DispatchServiceHelper.invokeBizService("bd", "mpdm",
								"OrderBookDateService", "modBookDate",
								new Object[] {beginWorkOrderEntryIds, "beginbookdate", "om_mftorder", "beginwork" });
						// Resetting the value to an empty string makes later operations skip this
						// branch until new IDs are stored.
						cache.put("beginWorkOrderEntryIds", "");
					}
				}
				if (StringUtils.isNotEmpty(unBeginWorkOrderEntryIdsStr)) {
					Set<Long> unBeginWorkOrderEntryIds = JSONObject.parseObject(unBeginWorkOrderEntryIdsStr, HashSet.class);
					if (!unBeginWorkOrderEntryIds.isEmpty()) {
						// The same service with "unbeginwork" is applied to the entries whose
						// begin-work state is reversed.
						DispatchServiceHelper.invokeBizService("bd", "mpdm",
								"OrderBookDateService", "modBookDate",
								new Object[] {unBeginWorkOrderEntryIds, "beginbookdate", "om_mftorder", "unbeginwork" });
						cache.put("unBeginWorkOrderEntryIds", "");
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new TechnicsTplValidators());
	}

	/**
	 * 更新工序状态
	 * 
	 * @params状态,取消标识,操作标识,工艺卡
	 */
	private void changeStatus(String status, boolean cancel, String operateKey, DynamicObject[] bills) {
		// The page passes the selected entry IDs as a JSON array in this option variable.
		String entryIdsJson = this.getOption().getVariableValue("operateOption");// 页面传递过来的主键id
		// Does nothing when no IDs were passed, when bills is null, or when the order type is
		// pom_mroorder.
		if (entryIdsJson != null && !"".equals(entryIdsJson) && bills != null && !"pom_mroorder".equals(getOrderBillType())) {
			List<Object> entryIds = JSON.parseArray(entryIdsJson, Object.class);
			// 获取操作对应的单据类型
			String entityName = getOrderBillType();
			String orderName = getOrderBillName();
			// Stamps the current time once for all selected entries before the per-entry status
			// changes, with the IDs turned into a Long set.
			ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(new Date(), operateKey, entryIds
					.stream().map(x -> (Long) x).collect(Collectors.toSet()), bills);
			// Every selected entry ID is passed together with every card, so n IDs and m cards
			// give n × m utility calls.
			for (Object entryId : entryIds) {
				for (DynamicObject technicsBill : bills) {
					DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
					CheckManuOrderUtil.changeEntryStatus(entityName, status, cancel, operateKey, entryId,
							technicsBill, entryCol, orderName);
				}
			}

		}
	}

	/**
	 * 设置正常工序号
	 */
	private void setOprNo(DynamicObject[] bills) {

		for (DynamicObject load : bills) {
			for (DynamicObject entry : load.getDynamicObjectCollection("oprentryentity")) {
				// getInt turns the stored values into numbers, so an oprno of "20" gives an
				// oprnonum of 20.
				entry.set("oprparentnum", entry.getInt("oprparent"));
				entry.set("oprnonum", entry.getInt("oprno"));
			}
		}
	}

	/**
	 * 获取生成的单据类型
	 */
	protected String getOrderBillType() {
		// Falls back to pom_mftorder unless the caller set orderBillType.
		String name = "pom_mftorder";
		if (this.getOption().containsVariable("orderBillType")) {
			name = this.getOption().getVariableValue("orderBillType");
		}
		return name;
	}

	/**
	 * 获取生成工序状态的名称
	 */
	protected String getOrderBillName() {
		// The localized default name is used unless the caller set orderBillName.
		String name = ResManager.loadKDString("生产工单", "TechnicsTplOp_0", "bd-mpdm-opplugin", new Object[0]);
		if (this.getOption().containsVariable("orderBillName")) {
			name = this.getOption().getVariableValue("orderBillName");
		}
		return name;
	}

	/**
	 * 获取入库单视图实体编码
	 */
	protected String getStockBillType() {
		// Falls back to pom_mftstock unless the caller set stockBillType.
		String name = "pom_mftstock";
		if (this.getOption().containsVariable("stockBillType")) {
			name = this.getOption().getVariableValue("stockBillType");
		}
		return name;
	}
}
