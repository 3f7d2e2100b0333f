/*
 * Validates order deletion by reporting an error for any order that still has downstream bills
 * outside the ignored stock, process and tooling types. It also reports orders whose process plan
 * has a status other than "A". A first pass gets each order's downstream bills from the tracker
 * and, for pom_mftorder, collects downstream order IDs. Orders among these with a parent order ID
 * above zero count as child orders and do not block deletion. A second pass strips ignored types
 * and child orders and reports what remains, then the process-plan check runs with the entity
 * chosen during that pass.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 生产订单下游影响校验
 *
 */
public class OrderDeleteOnPushVal extends AbstractValidator {

	/**
	 * Process-plan entity queried by the final status check; validate switches it to
	 * om_mfttechnics or sfc_mromanuftech for those order types.
	 */
	private String mfttechnicsEntityId = "sfc_manftech";
	/**
	 * Name inserted into the process-plan error message; validate overwrites it with each bill
	 * type's display name.
	 */
	private String billName = ResManager.loadKDString("生产工单", "OrderDeleteOnPushVal_1", "bd-mpdm-opplugin", new Object[0]);

	/**
	 * 忽略的单据集合
	 */
	private static final Set<String> IGNOREBILLS = new HashSet<String>() {
		{
			// Downstream bills of these entity types are removed from each order's map before the
			// check, so they never block deletion.
			add("pom_mftstock");
			add("sfc_manftech");
			add("om_mftstock");
			add("om_mfttechnics");
			add("pom_mrostock");
			add("sfc_mromanuftech");
			add("pom_mrotool");
		}
	};

	@Override
	public void validate() {
		// 保存下游标准工单ID
		Set<Long> targetOrders = new HashSet<>(16);
		// 保存下游委外工单ID
		Set<Long> targetOmOrders = new HashSet<>(16);
		// 保存工单及其下游单据信息
		Map<Long,Map<String,HashSet<Long>>> maps = new HashMap<>(16);

		// 遍历工单单据，获取当前单据的所有下游单据信息
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject orderBill = dataEntity.getDataEntity();
			long orderBillId = Long.parseLong(orderBill.getPkValue().toString());

			// One tracker call per order, giving a map from target entity key to the set of target
			// IDs.
			Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills(this.getEntityKey(), new Long[] { orderBillId });

			if (map != null) {
				maps.put(orderBillId,map);
				Set<String> targetEntitys = map.keySet();

				// Downstream order IDs are gathered only when the bills being validated are
				// pom_mftorder.
				if (StringUtils.equals("pom_mftorder", getEntityKey())
						&& ( targetEntitys.contains("pom_mftorder")  || targetEntitys.contains("om_mftorder"))) {
					// 如果查询到下游单据里有工单，则记录下游工单的ID
					HashSet<Long> pom_mftorder = map.get("pom_mftorder");
					if( pom_mftorder != null && pom_mftorder.size() > 0){
						targetOrders.addAll(map.get("pom_mftorder"));
					}
					HashSet<Long> om_mftorder = map.get("om_mftorder");
					if( om_mftorder != null && om_mftorder.size() > 0){
						targetOmOrders.addAll(map.get("om_mftorder"));
					}
				}
			}
		}

		// 根据下游单据信息，获取子工单
		Set<Long> childOrderIds = new HashSet<>(16);
		// Fills childOrderIds with the downstream orders from both sets whose parent order ID is
		// above zero.
		getChildOrderIds(targetOrders,targetOmOrders,childOrderIds);

		// 遍历工单单据，校验
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			billName = dataEntity.getDataEntity().getDataEntityType().getDisplayName().getLocaleValue();
			if( StringUtils.equals("om_mftorder",this.getEntityKey())){
				mfttechnicsEntityId = "om_mfttechnics";
			}
			if( StringUtils.equals("pom_mroorder",this.getEntityKey())){
				mfttechnicsEntityId = "sfc_mromanuftech";
			}

			DynamicObject orderBill = dataEntity.getDataEntity();
			Long orderBillId = Long.parseLong(orderBill.getPkValue().toString());

			// 取出已查询到的下游单据
			Map<String, HashSet<Long>> map = maps.get(orderBillId);
			if ( null != map && map.size() > 0) {
				// 忽略生产暂存等单据的影响
				map.keySet().removeIf(key -> IGNOREBILLS.contains(key));
				if (childOrderIds.size() > 0) {
					// 排除子工单下游影响
					HashSet<Long> targetOrderids = map.get("pom_mftorder") == null ? new HashSet<>(1) : map.get("pom_mftorder");
					HashSet<Long> targetOmOrderids = map.get("om_mftorder") == null ? new HashSet<>(1) : map.get("om_mftorder");
					// Edits the map's own sets in place. For example, downstream orders {5,6} with
					// child {5} leave {6}, which still blocks deletion, while {5} alone removes
					// the key below.
					targetOrderids.removeIf(key -> childOrderIds.contains(key));
					targetOmOrderids.removeIf(key -> childOrderIds.contains(key));
					if (targetOrderids.size() < 1) {
						map.remove("pom_mftorder");
					}
					if (targetOmOrderids.size() < 1) {
						map.remove("om_mftorder");
					}
				}
				// Any entry left is a downstream bill that is neither ignored nor a child order.
				if (map.size() > 0 ) {
					addErrorMessage(dataEntity, ResManager.loadKDString("存在下游单据，不能删除。","OrderDeleteOnPushVal_0", "bd-mpdm-opplugin", new Object[0]));
				}
			}
		}
		// 校验工单对应的工序计划状态
		checkPushMfttechnicsStatus();
	}

	/**
	 * 获取下游工单中父工单ID大于0的子工单ID集合
	 * @param targetOrders  下游标准工单ID
	 * @param targetOmOrders  下游委外工单ID
	 * @param childOrderIds	子工单ID
	 */
	private void getChildOrderIds(Set<Long> targetOrders, Set<Long> targetOmOrders, Set<Long> childOrderIds) {
		// try-with-resources closes the Algo context that holds the data sets queried inside it.
		try (AlgoContext algo = Algo.newContext()) {
			DataSet dataSet = null;
			DataSet omDataSet = null;
			DataSet allDataSet = null;
			if (targetOrders.size() > 0) {
				QFilter qFilter = new QFilter("id", "in", targetOrders);
				dataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate", "pom_mftorder",
						"id,billno,parentorderid", qFilter.toArray(), null);
			}
			if (targetOmOrders.size() > 0) {
				QFilter qFilter = new QFilter("id", "in", targetOmOrders);
				omDataSet = QueryServiceHelper.queryDataSet(OrderDeleteOnPushVal.class.getName() + "validate", "om_mftorder",
						"id,billno,parentorderid", qFilter.toArray(), null);
			}
			// Unions the two results when both kinds of downstream order exist; otherwise uses
			// whichever one was queried.
			if ( dataSet != null && omDataSet != null){
				allDataSet = dataSet.union(omDataSet);
			}else if ( dataSet != null ){
				allDataSet = dataSet;
			}else if ( omDataSet != null ){
				allDataSet = omDataSet;
			}
			if (allDataSet != null) {
				Map<String, Object> params = new HashMap<>(16);
				params.put("parentid", 0L);
				// Compares against the parameter 0, so a row with parentorderid 0 is dropped and a
				// row with 88 adds its id as a child order.
				allDataSet = allDataSet.filter("parentorderid > parentid", params);
				for (Row row : allDataSet) {
					childOrderIds.add(row.getLong("id"));
				}
			}
		}
	}

	/**
	 * 校验工单对应的工序计划数据,并报错
	 */
	private void checkPushMfttechnicsStatus(){
		List<String> manufactureOrderIds = new ArrayList<>(10);

		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			manufactureOrderIds.add(extendedDataEntity.getBillPkId().toString());
		}

		List<QFilter> qFilterList = new ArrayList<>();
		// Only plans whose billstatus is not "A" make an order fail.
		QFilter qFilter = new QFilter("billstatus", "!=", "A");
		qFilterList.add(qFilter);

		QFilter orderFilter = new QFilter("manufactureorderid", "in", manufactureOrderIds);
		qFilterList.add(orderFilter);
		DynamicObjectCollection query = QueryServiceHelper.query(mfttechnicsEntityId, "manufactureorderid", qFilterList.toArray(new QFilter[qFilterList.size()]));
		Set<String> reportedOrderIds = new HashSet<>(16);

		if (null != query && query.size() > 0) {
			for (DynamicObject dynamicObject : query) {
				String manufactureorderid = dynamicObject.getString("manufactureorderid");
				// An order with several matching plan rows gets one message, because its ID is
				// recorded at the first report.
				if( reportedOrderIds.contains(manufactureorderid)){
					continue;
				}
				for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
					String orderId = extendedDataEntity.getBillPkId().toString();
					if( StringUtils.equals(manufactureorderid,orderId)){
						reportedOrderIds.add(orderId);
						addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("对应的工序计划存在非暂存状态,%1$s删除失败。", "OrderDeleteOnPushVal_5", "bd-mpdm-opplugin", new Object[0]),billName));
					}
				}
			}
		}
	}
}
