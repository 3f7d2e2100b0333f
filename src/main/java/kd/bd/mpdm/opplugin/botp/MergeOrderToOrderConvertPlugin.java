/*
 * Converts a merged work order into production work orders and then pushes component lists for
 * them. Before mapping, the parent entry link, merge parent link and bill id of the source are
 * added to the query. After field mapping, each tree entry gets an id and is linked to the target
 * entry that came from its source parent. After conversion, the target orders get ids and
 * placeholder numbers and are saved together. For each saved entry of product type C, the related
 * source orders are looked up and their component lists are pushed, carrying the new order's id,
 * number and entry id, while a failed save or push stops the conversion with a business exception.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.opplugin.ordermerge.validator.MergeOrderCheckHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 合并工单下推工单
 */
public class MergeOrderToOrderConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(MergeOrderToOrderConvertPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// These fields are read later from each target entry's ConvertSource rows through
		// getFldProperties: pid for parent linking in afterFieldMapping, ipidmerge and id for the
		// source order lookup in afterConvert.
		e.addSrcField("mergeetentry.pid");
		e.addSrcField("mergeetentry.ipidmerge");
		e.addSrcField("id");
	}
	
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("treeentryentity");
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		DynamicProperty pidProperty = fldProperties.get("mergeetentry.pid");
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
	        DynamicObject targetOrderEntry = billDataEntity.getDataEntity();
	        // A null key counts as 0, so such an entry is given a generated long id before any
	        // child looks it up below.
	        long targetEntryid = targetOrderEntry.getPkValue() == null ? 0 : Long.parseLong(targetOrderEntry.getPkValue().toString());
	        //设置分录行id
	        if(0L == targetEntryid){
	        	targetOrderEntry.set("id", ID.genLongId());
	        }
	        List<DynamicObject> srcRows = ((List<DynamicObject>) billDataEntity.getValue("ConvertSource"));
	        if(srcRows.size() < 1){
	        	continue;
	        }
	        // Only the first source row decides the parent link; a pid that is null or "0" marks a
	        // top-level entry, which is skipped.
	        DynamicObject srcEntry = srcRows.get(0);
	        String pid = pidProperty.getValue(srcEntry) == null ? "0" : pidProperty.getValue(srcEntry).toString();
	        if(StringUtils.equals("0", pid)){
	        	//无父分录
	        	continue;
	        }
	        //子分录，查找其父分录
	        for (ExtendedDataEntity otherDataEntity : billDataEntitys) {
	        	// The parent is the first target entry whose srcorderentryid equals the child's
	        	// source pid as a string; the child then stores that entry's primary key as its
	        	// pid, and with no match its pid is left unchanged.
	        	DynamicObject otherOrderEntry = otherDataEntity.getDataEntity();
	        	String targetSrcEntryid = otherOrderEntry.get("srcorderentryid") == null ? "" : otherOrderEntry.get("srcorderentryid").toString();
	        	if(StringUtils.equals(pid,targetSrcEntryid)){
	        		targetOrderEntry.set("pid", otherOrderEntry.getPkValue());
	        		break;
	        	}
	        }
        }
	}
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String targetEntityNumber = getTgtMainType().getName();
		String targetBillId = "";
		String targetBillno = "";
		ExtendedDataEntity[] billEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		boolean isprocedure = false;
		List<DynamicObject> saveOrders = new ArrayList<DynamicObject>(billEntitys.length);
		for (ExtendedDataEntity billEntity : billEntitys) {
			DynamicObject orderbill = billEntity.getDataEntity();
			logger.info(String.format("工单合并单生成审核生成生产工单：%1$s", orderbill.getPkValue()));
			// A null or zero id is replaced with a generated one, so the tree entries and the
			// component push below can refer to the bill's key.
			if(orderbill.getPkValue() == null || StringUtils.equals("0", orderbill.getPkValue().toString())){
				long id = ID.genLongId();
				orderbill.set("id", id);
				targetBillId = String.valueOf(id);
				logger.info(String.format("工单合并单生成审核生成生产工单重新设置ID：%1$s", id));
			}

			// An empty number becomes MERGE_ followed by a generated long id, so every bill
			// carries a number into the save.
			if(orderbill.get("billno") == null || StringUtils.isEmpty(orderbill.getString("billno"))){
				orderbill.set("billno", "MERGE_" + ID.genLongId());
			}

			DynamicObject transaction = orderbill.getDynamicObject("transactiontype");
			if(transaction != null){
				isprocedure = transaction.get("isprocedure") == null ? false : transaction.getBoolean("isprocedure");
			}
			saveOrders.add(orderbill);
		}
		// The save skips warnings and interactive prompts and applies strict validation, with all
		// bills going through one save call of pom_mftorder.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("strictvalidation", String.valueOf(true));
		//忽略警告和交互，强制进行保存
		OperationResult operationResult = SaveServiceHelper.saveOperate("pom_mftorder", //
				saveOrders.toArray(new DynamicObject[saveOrders.size()]),option);
		if(operationResult.isSuccess()){
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			// targetBillId ends as the last successful key and serves only for logging here; it is
			// reset per entry further down.
			for(Object successPkId : successPkIds){
				targetBillId = successPkId == null ? "": successPkId.toString();
				logger.info(String.format("工单合并单生成审核生成生产工单保存后的ID：%1$s", targetBillId));
			}

			for(DynamicObject orderbill : saveOrders) {
				// A bill still without a number asks the code rule for its org, which requires org
				// to be set; an empty result falls back to MERGE_ plus the current milliseconds.
				if (orderbill.get("billno") == null || StringUtils.isEmpty(orderbill.getString("billno"))) {
					//生成单号
					String number = CodeRuleServiceHelper.getNumber("pom_mftorder", orderbill, orderbill.getDynamicObject("org").getPkValue().toString());
					if(StringUtils.isEmpty(number)){
						number ="MERGE_" + System.currentTimeMillis();
					}
					orderbill.set("billno", number);
				}
				targetBillno = orderbill.getString("billno");
			}
			//下推组件清单
			ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("treeentryentity");
			Map<String, DynamicProperty> fldProperties = e.getFldProperties();
			DynamicProperty idProperty = fldProperties.get("id");
			DynamicProperty pidProperty = fldProperties.get("mergeetentry.ipidmerge");
			for (ExtendedDataEntity billDataEntity : billDataEntitys){
				DynamicObject targetOrderEntry = billDataEntity.getDataEntity();
				// The key is non-null here, because afterFieldMapping gave every tree entry an id.
				String targetEntryid = targetOrderEntry.getPkValue().toString();
				logger.info(String.format("工单合并单生成审核生成生产工单保存后生产工单分录ID：%1$s", targetEntryid));
				String productType = targetOrderEntry.getString("producttype");
				// Only entries of product type C get a component list pushed.
				if (!StringUtils.equals("C", productType)) {
					continue;
				}
				List<DynamicObject> srcRows = ((List<DynamicObject>) billDataEntity.getValue("ConvertSource"));
				if(srcRows.size() < 1) {
					continue;
				}
				List<Object> orderIds = new ArrayList(10);
				List<Object> ipidmgIds = new ArrayList(10);
				// Each source row adds its merge parent key and its source bill id; the two lists
				// are applied as separate IN filters, so any listed id matches with any listed
				// parent key.
				for (DynamicObject srcRow:srcRows) {
					ipidmgIds.add(pidProperty.getValue(srcRow));
					orderIds.add(idProperty.getValue(srcRow));
				}
				Map<Object, String>  idNoMapping= new HashMap<>(16);
				// The returned map goes from source order entry id to source order id and becomes
				// the input of the component list query.
				Map<Long, String> srcOrderIds = this.getSrcOrderIds(orderIds, ipidmgIds,idNoMapping);
				// The entry's parent is the saved order, whose id and number go into the push
				// parameters.
				DynamicObject orderbill = (DynamicObject) targetOrderEntry.getParent();
				targetBillId = orderbill.getPkValue().toString();
				targetBillno = orderbill.getString("billno");
				this.genStocks(targetBillId,targetBillno,targetEntryid,srcOrderIds);
			}
		}else{
			// The save errors are wrapped into a localized message and thrown, so no component
			// list is pushed after a failed save.
			String operationResultErrorInfos = OrderMergeHelper.getOperationResultErrorInfos(operationResult);
			throw new KDBizException(String.format(ResManager.loadKDString("调用生成的合并工单保存操作失败:%1$s", //
					"MergeOrderToOrderConvertPlugin_2", //
					"bd-mpdm-opplugin", //
					new Object[0]), operationResultErrorInfos));
		}
	}

	/**
	 * @Description 生成组件清单
	 */
	private void genStocks(String targetBillId, String targetBillno, String targetEntryid, Map<Long, String> orderids) {
		// No matching source entries means there is nothing to push.
		if(orderids.size() < 1){
			return;
		}
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(orderids.size());
		String ruleid = "1488587306741857280";
		DynamicObject[] stocks = OrderMergeHelper.queryStocks(orderids);
		// The queried stocks are checked before any row is selected for the push.
		MergeOrderCheckHelper.checkStock(stocks);
		for (DynamicObject stock : stocks) {
			ListSelectedRow selectedRow = new ListSelectedRow(stock.getPkValue());
			DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
			// One stock without stockentry rows switches the rule for the whole push and it is
			// never switched back; stocks with 3, 0 and 2 entries all use the second rule.
			if(stockEntrys == null || stockEntrys.size() < 1){
				ruleid = "1504506431955534848";
			}
			selectedRows.add(selectedRow);
		}
		PushArgs pushArgs = new PushArgs();
		// The target lists are saved by the push, and the custom parameters pass the new order's
		// id, number and entry id to the conversion.
		pushArgs.setAutoSave(true);
		pushArgs.addCustomParam("srcBillId", targetBillId);
		pushArgs.addCustomParam("srcBillNo", targetBillno);
		pushArgs.addCustomParam("srcBillEntryId", targetEntryid);
		ConvertOperationResult pushResult = OrderMergeHelper.pushTo(null, selectedRows, ruleid,
				"pom_mftstock", "pom_mftstock", pushArgs);
		// Only an unsuccessful push result is turned into an exception, with its gathered messages
		// as detail.
		if(!pushResult.isSuccess()){
			StringBuilder er = this.dealConvertError(pushResult);
			throw new KDBizException(String.format(ResManager.loadKDString("组件清单合并单失败:%1$s",
					"MergeOrderToOrderConvertPlugin_0",
					"bd-mpdm-opplugin", new Object[0]), er));
		}
	}

	/**
	 * 处理下推或转换错误消息
	 */
	private StringBuilder dealConvertError(ConvertOperationResult pushResult) {
		StringBuilder er = new StringBuilder(50);
		// A null result yields an empty builder, so the thrown message then has empty detail.
		if (pushResult == null) {
			return er;
		}
		String errMessage = pushResult.getMessage();
		// The overall message and a colon are added unless it is empty or the literal text "null".
		if (StringUtils.isNotEmpty(errMessage) && !StringUtils.equals("null", errMessage)) {
			er.append(errMessage).append(':');
		}

		// Failure messages of failed source bills are appended one after another without
		// separators; successful bills add nothing.
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			if (billReport.isSuccess()) {
				continue;
			}
			String billMessage = billReport.getFailMessage();
			if (StringUtils.isNotEmpty(billMessage) && !StringUtils.equals("null", billMessage)) {
				er.append(billMessage);
			}
		}
		return er;
	}
	
	/**
	 * 查询单据关联单据单号、id
	 */
	private Map<Long,String> getSrcOrderIds(List<Object> mergeOrderIds,List<Object> ipids,Map<Object, String> idNoMapping){
		Map<Long,String> orderIds = new HashMap<Long,String>(16);
		// A null list on either side gives an empty map, which makes genStocks return without
		// pushing.
		if(mergeOrderIds == null || ipids == null){
			return orderIds;
		}
		DataSet dataSet = null;
		try{
			SqlBuilder sql = new SqlBuilder();
			// The IN clauses filter merge source entries by merge bill id and by merge parent key,
			// and the query runs against the scm route.
			sql.appendIn("select forderid,forderno,forderentryid from t_pom_mgsrcentry where fid ", mergeOrderIds);
			sql.appendIn("and fipid ", ipids);
			dataSet = DB.queryDataSet(MergeOrderSrcToTargetConvertPlugin.class.getName(), DBRoute.of("scm"),sql);
			for (Row row : dataSet) {
				// A repeated order entry id keeps the order id of the last row read, and
				// idNoMapping collects order id to order number for the caller's map.
				orderIds.put(row.getLong("forderentryid"), row.get("forderid").toString());
				idNoMapping.put(row.getString("forderid"), row.getString("forderno"));
			}
		}finally{
			// The dataset is closed in finally, so it is released even when reading a row throws.
			if(dataSet != null){
				dataSet.close();
			}
		}
		return orderIds;
	}
	
}
