/*
 * Checks each order bill for the operation named by the "status" option variable, which is held in
 * key. If "operateOption" holds no row selection, it first fills one with every entry whose
 * producttype is C. It loads the stored orders through OrderOpUtils and passes each bill to
 * AtomServiceUtilsOp.AtomUtilsOp. For "beginwork" it also passes the ids of entries that have
 * unaudited linked X-bills. For "transmit", bills that pass are then checked for unaudited stock
 * bills. Messages for "shut" are collected as JSON into the "valclose" variable, while messages
 * for other keys become validation errors.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 状态方案操作插件变量校验-原子调用
 */
public class AtomStatusOp extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(AtomStatusOp.class);

	@Override
	public void validate() {
		// The key decides which extra queries run below and how messages are reported.
		String key = this.getOption().getVariableValue("status");
		boolean containsVariable = this.getOption().containsVariable("operateOption");
		// When the selection variable is missing or empty, every C-type entry is selected so that
		// later selection parsing has rows to work on.
		if (!containsVariable) {
			logger.info("[operateOption] not include");
			this.autoSelectAllRows();
		} else {
			String operateOption = this.getOption().getVariableValue("operateOption");
			if (operateOption.isEmpty()) {
				logger.info("[operateOption] is empty");
				this.autoSelectAllRows();
			} else {
				logger.info("[operateOption]：" + operateOption);
			}
		}

		// 缓存单据id
		Set<Long> ids = new HashSet<>(16);
		// 缓存实体标识
		String entitynum = "pom_mftorder";
		// 取单据id
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject row = dataEntity.getDataEntity();
			// 获取实体标识
			entitynum = row.getDataEntityType().getName();
			ids.add(row.getLong("id"));
		}

		// 缓存原始数据
		long start = System.currentTimeMillis();
		// orderMap is keyed by bill id, and checkIsExistUnAuditStock later looks bills up in it by
		// primary key.
		Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(ids, entitynum);
		long end = System.currentTimeMillis();
		logger.info("validate query orderMap:" + (end - start));

		// 处理数据
		start = System.currentTimeMillis();
		//开工操作时校验单据关联的X单是否都已审核
		Set<Long> orderEntryIdsWithUnAuditXBill = null;
		// For any other key this set stays null and is passed as null to AtomUtilsOp.
		if ("beginwork".equals(key)) {
			orderEntryIdsWithUnAuditXBill = this.queryOrderEntryIdsWithUnAuditXBill();
		}
		Set<Long> mftOrderEntryIds = this.getAllOrderEntryIds();
		Map<Long, String> unAuditStockBillInfos = new HashMap<>(16);
		// The stock-bill query runs only for "transmit"; otherwise the map stays empty, so the
		// stock check below is skipped.
		if ("transmit".equals(key)) {
			unAuditStockBillInfos = this.queryUnAuditStockBillInfos(mftOrderEntryIds);
		}
		JSONArray jarray = new JSONArray();
		for (int i = 0; i < this.getDataEntities().length; i++) {
			// The operation name is written before each call so that AtomUtilsOp can read it from
			// the option.
			this.getOption().setVariableValue("opkeyname", this.getOperationName());
			String message = AtomServiceUtilsOp.AtomUtilsOp(orderMap, this.getDataEntities()[i], key, this.getOption(),
					i, orderEntryIdsWithUnAuditXBill);
			// An empty message means the bill passed the atomic check. Only then can the transmit
			// stock check run, so a bill that failed is not checked a second time.
			if (message.length() > 0) {
				// For "shut", failures are not raised as errors; each becomes an object with id,
				// msg and billno for a later step to read.
				if ("shut".equals(key)) {
					ExtendedDataEntity extendedDataEntity = this.getDataEntities()[i];
					String billNo = extendedDataEntity.getBillNo();
					JSONObject json = new JSONObject();
					// 取订单id
					json.put("id", extendedDataEntity.getBillPkId());
					json.put("msg", message);
					json.put("billno", billNo);
					jarray.add(json);
				} else {
					this.addErrorMessage(this.getDataEntities()[i], message);
				}
			} else if ("transmit".equals(key) && !CollectionUtils.isEmpty(unAuditStockBillInfos)) {
				this.checkIsExistUnAuditStock(this.getDataEntities()[i], orderMap, unAuditStockBillInfos);
			}
		}

		// Nothing is written when every bill passed, so the "valclose" variable stays as it was.
		if ("shut".equals(key) && !jarray.isEmpty()) {
			this.getOption().setVariableValue("valclose", jarray.toJSONString());
		}
		end = System.currentTimeMillis();
		logger.info("validate data:" + (end - start));
	}

	/**
	 * 是否对生产任务单、委外任务单进行下达操作时校验关联组件是否全部审核
	 */
	private boolean isCheckOrderTransmitValStockAudit(DynamicObject billType) {
		// With a null bill type the check defaults to enabled. The bill type only decides whether
		// the parameter is read at all.
		boolean result = true;
		if (null != billType) {
			// The switch is the bill parameter "ischeckstockaudit" of the current entity key, not
			// a setting of the bill type.
			result = (boolean) SystemParamServiceHelper.getBillParameter(this.getEntityKey(),
					"ischeckstockaudit");
			logger.info("isCheckOrderTransmitValStockAudit:" + result);
		}
		return result;
	}

	/**
	 * 判断组件清单是否已审核
	 */
	private void checkIsExistUnAuditStock(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orderMap,
			Map<Long, String> unAuditStockBillInfos) {
		String selectRowStr = this.getOption().getVariableValue("operateOption");
		DynamicObject mftOrderBill = dataEntity.getDataEntity();
		String billno = mftOrderBill.getString("billno");
		// Only the entry ids that the selection string lists for this billno are checked.
		List<String> entityentryidList = AtomServiceUtilsOp.getBillSelectRowInfo(selectRowStr, billno);
		Long billPkId = (Long) mftOrderBill.getPkValue();
		DynamicObject manubill = orderMap.get(billPkId);
		DynamicObject billtype = manubill.getDynamicObject("billtype");
		// 参数启用时，校验关联组件清单是否已审核
		boolean isCheckOrderTransmitValStockAudit = this.isCheckOrderTransmitValStockAudit(billtype);
		if (isCheckOrderTransmitValStockAudit) {
			DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
			for (String entityentryid : entityentryidList) {
				// The row number in the message is the entry's position plus one; an entry at
				// index 2 is reported as row 3. Entries are matched by comparing the primary key
				// as a string.
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject entry = entryCol.get(j);
					if (entry != null && entry.getPkValue().toString().equals(entityentryid)) {
						// A blank result means no unaudited stock bill is recorded for this entry,
						// so no error is added.
						String stockNo = unAuditStockBillInfos.get(entry.getLong("id"));
						if (StringUtils.isNotBlank(stockNo)) {
							String info = String.format(
									ResManager.loadKDString("第%1$s行分录下达失败，原因：关联的组件清单%2$s未审核。",
											"AtomStatusOp_0", "bd-mpdm-opplugin", new Object[0]),
									j + 1, stockNo);
							this.addErrorMessage(dataEntity, info);
						}
					}
				}
			}
		}
	}

	/**
	 * 查询所有分录内码集合
	 */
	private Set<Long> getAllOrderEntryIds() {
		// Entries are read from every bill in the batch, whether selected or not.
		Set<Long> orderEntryIds = new HashSet<>(16);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject orderBill = extendedDataEntity.getDataEntity();
			if (null != orderBill) {
				DynamicObjectCollection orderBillEntrys = orderBill
						.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject entry : orderBillEntrys) {
					orderEntryIds.add(entry.getLong("id"));
				}
			}
		}
		return orderEntryIds;
	}

	/**
	 * 查询未审核的组件清单信息
	 */
	private Map<Long, String> queryUnAuditStockBillInfos(Set<Long> orderEntryIds) {
		Map<Long, String> result = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(orderEntryIds)) {
			QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIds);
			// Stock bills whose status is C are left out, so only the rest count as unaudited.
			QFilter statusFilter = new QFilter("billstatus", "!=", 'C');
			QFilter[] filters = new QFilter[] { qfilter, statusFilter };
			// The stock entity to query is taken from the "entrystockid" option variable.
			String entitystockid = this.getOption().getVariableValue("entrystockid");
			try (DataSet queryMainData = QueryServiceHelper.queryDataSet("queryMftStockData", entitystockid,
					"id,billno,orderentryid", filters, "");) {
				for (Row row : queryMainData) {
					// If several unaudited stock bills share one order entry, later rows overwrite
					// earlier ones, so one billno is kept per entry.
					result.put(row.getLong("orderentryid"), row.getString("billno"));
				}
			}
		}
		return result;
	}

	/**
	 * 自动选择所有行
	 */
	private void autoSelectAllRows() {
		// Each selected entry adds "billno,entryPk@@@". For bill MO1 with entry 11 of type C and
		// entry 12 of another type, the result is "MO1,11@@@".
		StringBuilder sb = new StringBuilder();
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String billno = dataEntity.getString("billno");
			DynamicObjectCollection entrycol = dataEntity.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : entrycol) {
				String productty = entry.getString("producttype");
				if ("C".equals(productty)) {
					Object entryPK = entry.getPkValue();
					sb.append(billno).append(',').append(entryPK).append("@@@");
				}
			}
		}
		this.getOption().setVariableValue("operateOption", sb.toString());
	}

	/**
	 * 查询关联的X单为非已审核状态的MO分录Id
	 */
	private Set<Long> queryOrderEntryIdsWithUnAuditXBill() {
		Set<Long> orderEntryIdsWithUnAuditXBill = new HashSet<>(16);

		// Ids are gathered as strings to filter the X-bill's srcbillentryid field.
		Set<String> orderEntryIds = new HashSet<>(16);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject orderBill = extendedDataEntity.getDataEntity();
			if (null != orderBill) {
				DynamicObjectCollection orderBillEntrys = orderBill
						.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject entry : orderBillEntrys) {
					String entryId = entry.getString("id");
					orderEntryIds.add(entryId);
				}
			}
		}

		if (!orderEntryIds.isEmpty()) {
			String xBillEntityId = "pom_xmftorder";
			// The X-bill entity is om_xmftorder for om_mftorder and pom_xmftorder for every other
			// entity key.
			if ("om_mftorder".equals(this.getEntityKey())) {
				xBillEntityId = "om_xmftorder";
			}
			// 查询关联的X单为非已审核状态的MO分录Id
			QFilter qFilter = new QFilter("treeentryentity.srcbillentryid", "in", orderEntryIds);
			// An X-bill counts as unaudited when its status is not C. The result holds the source
			// entry ids it points back to.
			qFilter.and(new QFilter("billstatus", "!=", "C"));
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntryIdsWithUnAuditXBill", xBillEntityId,
					"treeentryentity.srcbillentryid", qFilter.toArray(), null);) {
				for (Row row : dataSet) {
					orderEntryIdsWithUnAuditXBill.add(row.getLong("treeentryentity.srcbillentryid"));
				}
			}
		}
		return orderEntryIdsWithUnAuditXBill;
	}

}
