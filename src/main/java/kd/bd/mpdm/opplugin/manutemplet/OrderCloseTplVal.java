/*
 * Runs a manual close check on selected order entries. It ensures a row selection exists,
 * defaulting to every C-type entry. It then collects the selected entry ids of bills whose
 * transaction type has isforceclose false. These ids go to
 * OrderCloseTplUtils.checkPushInfoAndClose with a mode code derived from the entity. The returned
 * messages for each entry are stored as a JSON array in "tplvalclose" rather than raised as
 * validation errors.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderCloseTplUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 手动执行关闭核查
 */
public class OrderCloseTplVal extends AbstractValidator {
	private static String entityid = "pom_mftorder";

	@Override
	public void validate() {
		Set<Long> orderEntryIdSet = new HashSet<>(16);
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// This ends as the last bill's entity name and selects the mode code below.
		String entityName = "pom_mftorder";
		boolean containsVariable = this.getOption().containsVariable("operateOption");
		if (!containsVariable) {
			this.autoSelectAllRows();
		} else {
			String operateOption = this.getOption().getVariableValue("operateOption");
			if (operateOption.isEmpty()) {
				this.autoSelectAllRows();
			}
		}
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
			entityName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
			DynamicObject transactiontype = mftOrderBill.getDynamicObject("transactiontype");
			Boolean isforceclose = transactiontype.getBoolean("isforceclose");
			// Bills whose transaction type allows force close are skipped, so none of their
			// entries are sent to the check.
			if (!isforceclose) {
				String operateOptionStr = this.getOption().getVariableValue("operateOption");
				// The selection string is parsed into entry-id strings, which are matched against
				// each entry's primary key.
				Set<String> billSelectRowInfoSet = AtomServiceUtilsOp.getBillSelectRowInfoSet(operateOptionStr);
				DynamicObjectCollection entrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject entry : entrys) {
					long mftOrderBillEntryId = (long) entry.getPkValue();
					if (billSelectRowInfoSet.contains(String.valueOf(mftOrderBillEntryId))) {
						orderEntryIdSet.add(mftOrderBillEntryId);
					}
				}
			}
		}
		// pom_mftorder maps to "1", pom_mroorder to "7" and any other entity to "2". The second
		// test overrides the "2" set by the first.
		String modetype = "1";
		if (!"pom_mftorder".equals(entityName)) {
			modetype = "2";
		}
		if ("pom_mroorder".equals(entityName)) {
			modetype = "7";
		}
		JSONArray jarray = new JSONArray();
		Map<Long, List<String>> infoMap = OrderCloseTplUtils.checkPushInfoAndClose(orderEntryIdSet, modetype, false,
				"0");
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryCols = mftOrderBill.getDynamicObjectCollection("treeentryentity");
			// The row number is the entry index plus one, and each non-blank message becomes its
			// own JSON object.
			for (int j = 0; j < entryCols.size(); j++) {
				DynamicObject entry = entryCols.get(j);
				Long mftOrderBillEntryId = (Long) entry.getPkValue();
				List<String> infoList = infoMap.get(mftOrderBillEntryId);
				if (null != infoList && infoList.size() > 0) {
					for (String info : infoList) {
						if (StringUtils.isNotBlank(info)) {
							String msg = String.format(ResManager.loadKDString("第%1$s行%2$s", "OrderCloseTplVal_1",
									"bd-mpdm-opplugin", new Object[0]), j + 1, info);
							JSONObject json = new JSONObject();
							json.put("msg", msg);
							json.put("id", mftOrderBill.getPkValue());
							json.put("billno", mftOrderBill.getString("billno"));
							jarray.add(json);
						}
					}
				}
			}
		}
		// Nothing is stored when no messages came back.
		if (!jarray.isEmpty()) {
			this.getOption().setVariableValue("tplvalclose", jarray.toJSONString());
		}
	}

	/**
	 * 自动选择所有行
	 */
	private void autoSelectAllRows() {
		// Builds the same "billno,entryPk@@@" format that getBillSelectRowInfoSet reads, using
		// only entries with producttype C.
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

}
