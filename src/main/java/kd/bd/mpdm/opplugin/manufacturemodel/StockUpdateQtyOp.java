/*
 * Recomputes issue-related quantities on each component list entry from the bills that point back
 * at it, then saves the lists and triggers a consumed-quantity recalculation.
 * beginOperationTransaction gathers every entry by pk and runs four queries on
 * "im_mdc_mftproorder", filtered by bill form id and status. calQty writes each query's summed
 * base quantity into actissueqty, outqty, rejectedqty or feedingqty. Only after all four are set
 * are cansendqty and unissueqty derived, since both formulas read them.
 * afterExecuteOperationTransaction then passes each stock's order entry pk to StockCulUtils for
 * "pom_mftorder".
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新组件清单数量操作插件
 * 更新组件清单数量走的业务逻辑
 * 
 *
 */
public class StockUpdateQtyOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(StockUpdateQtyOp.class);

	/**
	 * 组件清单分录标识
	 */
	private static final String KEY_BILLENTRY = "stockentry";
	private static final String KEY_ORDERID = "orderid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// The entry quantity fields added here are the ones calQty and the two formulas read or
		// write, so they must be loaded before the transaction step runs.
		List<String> filds = e.getFieldKeys();
		// 在FieldKeys增加选中行id，以便获取选中行的数据entry的所有值
		// 将表体的数据id加到e.getFieldKeys()中，以便获取到该数据id的所有值
		// 表体关联字段
		filds.add(KEY_BILLENTRY);
		// 单据状态
		filds.add("billstatus");
		//表头的源单字段
		filds.add(KEY_ORDERID);
			
		filds.add("orderentryid");
		filds.add("transactiontypeid");
		filds.add(KEY_BILLENTRY+".rejectedqty");
		filds.add(KEY_BILLENTRY+".actissueqty");
		filds.add(KEY_BILLENTRY+".cansendqty");
		filds.add(KEY_BILLENTRY+".unissueqty");
		filds.add(KEY_BILLENTRY+".outqty");
		filds.add(KEY_BILLENTRY+".extraratioqty");
		filds.add(KEY_BILLENTRY+".demandqty");
		filds.add(KEY_BILLENTRY+".feedingqty");
		filds.add(KEY_BILLENTRY+".scrapqty");
		
		filds.add("iscannegative");
		
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		//汇总单据行id
		List<Long> stockEntryList = new ArrayList<Long>(16);
		//缓存单据行数据
		Map<Long,DynamicObject> stockEntryMap = new HashMap<Long,DynamicObject>(16);
		// Every entry of every selected stock goes into both the id list used by the bill filter
		// and the map that calQty writes to; each pk is cast to Long.
		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject obj = dataArray[i];
			DynamicObjectCollection stockEntrys = obj.getDynamicObjectCollection(KEY_BILLENTRY);
			for(DynamicObject stockEntry:stockEntrys) {
				stockEntryList.add((Long)stockEntry.getPkValue());
				stockEntryMap.put((Long)stockEntry.getPkValue(), stockEntry);
			}
		}
		
		//查询的单据实体
		String entityName = "im_mdc_mftproorder";
		//单据类型FORMID
		String fieldName = "billtype.billformid";
		//查询字段：基本数量、源组件清单分录
		String selectFieldName = "billentry.baseqty,billentry.mainbillentryid";
		//设置查询条件-单据分录
		QFilter filter = new QFilter("billentry.mainbillentryid", "in", stockEntryList);
		logger.info("----------------------------计算关联数量开始：");
		// Each log reports the time elapsed since this start, so the figures are cumulative, not
		// per step.
		Long startdate = System.currentTimeMillis();
		
		//----------------实发---------------
		DynamicObjectCollection actissuebills = QueryServiceHelper.query(entityName,selectFieldName,new QFilter[] {filter,new QFilter(fieldName,"=",entityName),new QFilter("billstatus","=","C")});
		
		calQty(actissuebills,stockEntryMap,"actissueqty");
		logger.info("----------------------------计算实发数量结束,耗时："+(System.currentTimeMillis()-startdate)+"ms----------------------------");
		//----------------下推领料-------------------
		DynamicObjectCollection outbills = QueryServiceHelper.query(entityName,selectFieldName,new QFilter[] {filter,new QFilter(fieldName,"=",entityName)});
		//调用返回结果计算
		calQty(outbills,stockEntryMap,"outqty");
		logger.info("----------------------------计算下推领料数量结束,耗时："+(System.currentTimeMillis()-startdate)+"ms-----------------------------");
		//--------------退料------------------------
		DynamicObjectCollection rejectedbills = QueryServiceHelper.query(entityName,selectFieldName,new QFilter[] {filter,new QFilter(fieldName,"=","im_mdc_mftreturnorder"),new QFilter("billstatus","=","C")});
		//调用返回结果计算
		calQty(rejectedbills,stockEntryMap,"rejectedqty");
		logger.info("----------------------------计算退料数量结束,耗时："+(System.currentTimeMillis()-startdate)+"ms------------------------------");
		//-------------补料---------------------------
		DynamicObjectCollection feedingbills = QueryServiceHelper.query(entityName,selectFieldName,new QFilter[] {filter,new QFilter(fieldName,"=","im_mdc_mftfeedorder"),new QFilter("billstatus","=","C")});
		//调用返回结果计算
		calQty(feedingbills,stockEntryMap,"feedingqty");
		logger.info("----------------------------计算补料数量结束,耗时："+(System.currentTimeMillis()-startdate)+"ms-------------------------------");
		
		
		//--------计算结束---------------------
		//----下推未发--------------------------------
		for(Map.Entry<Long,DynamicObject> result:stockEntryMap.entrySet()) {
			DynamicObject stockEntry = result.getValue();
			stockEntry.set("cansendqty", aculCanSendQty(stockEntry));
			stockEntry.set("unissueqty", aculUnSendQty(stockEntry));
		}
		Long costTime = System.currentTimeMillis() - startdate;
		logger.info("----------------------------计算下推未发数量结束,耗时："+costTime+"ms------------------------------");
		//-----完成计算----------------------------------保存组件清单
		SaveServiceHelper.save(dataArray);
		logger.info("----------------------------保存组件清单数量结束,耗时："+(System.currentTimeMillis()-startdate)+"ms---------------------------------");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		Long startdate = System.currentTimeMillis();
		List<Long> orderEntryIdList = new ArrayList<>(16);
		DynamicObject[] stocks = e.getDataEntities();
		for(DynamicObject stock :stocks) {
			DynamicObject orderentry = stock.getDynamicObject("orderentryid");
			// Stocks without an order entry are skipped; the rest are recalculated together in one
			// batch call after the transaction.
			if(orderentry!=null) {
				orderEntryIdList.add((Long)orderentry.getPkValue());
				
			}
		}
		StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, "pom_mftorder");
		Long costTime = System.currentTimeMillis() - startdate;
		logger.info("----------------------------计算下推已消耗数量结束,耗时："+costTime+"ms---------------------------------");
	}
	
	/**
	 * 累计计算返回单据数量
	 * @param bills 查询到的单据行
	 * @param stockEntryMap 组件清单分录缓存
	 * @param qtyName 要写入的数量字段
	 */
	private void calQty(DynamicObjectCollection bills,Map<Long,DynamicObject> stockEntryMap,String qtyName) {
		// Sums baseqty per mainbillentryid; e.g. rows (7, 5) and (7, 3) give entry 7 a total of 8.
		Map<Long,BigDecimal> qtyByEntryId = new HashMap<Long,BigDecimal>(); 
		for(DynamicObject bill:bills) {
			Long mainbillentryid= bill.getLong("billentry.mainbillentryid");
			BigDecimal baseqty = bill.getBigDecimal("billentry.baseqty");
			BigDecimal sumQty = qtyByEntryId.get(mainbillentryid);
			if(sumQty==null) {
				sumQty = baseqty;
			}else {
				sumQty = sumQty.add(baseqty);
			}
			qtyByEntryId.put(mainbillentryid, sumQty);
		}
		// Every cached entry is written, so an entry with no matching bill gets zero rather than
		// keeping its old value.
		for(Map.Entry<Long,DynamicObject> result:stockEntryMap.entrySet()) {
			Long key = result.getKey();
			DynamicObject stockEntry = result.getValue();
			BigDecimal qty = qtyByEntryId.get(key);
			if(qty ==null) {
				qty = BigDecimal.ZERO;
			}
			// A negative total is stored as its absolute value, e.g. -4 becomes 4. The sign is
			// dropped from the sum, not from each row.
			if(qty.compareTo(BigDecimal.ZERO)<0) {
				qty = BigDecimal.ZERO.subtract(qty);
			}
			stockEntry.set(qtyName, qty);
			// For an entry flagged iscannegative, the issued quantity is overwritten with its
			// demandqty, whatever the bills summed to.
			if(stockEntry.getBoolean("iscannegative") && "actissueqty".equals(qtyName)) {
				stockEntry.set(qtyName, stockEntry.get("demandqty"));
			}
		}
	}
	
	/**
     * 计算可发数量 = 超领比例数量+退料-实发-补料-报废，为负数时置零
     * 
     * @param stockEntry 组件清单分录
     * @return 返回可发数量
     */
    public static Object aculCanSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("extraratioqty");
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            // Null fields count as zero. For example, extraratioqty 100, rejected 5, issued 80,
            // feeding 10 and scrap 0 give 15; with issued 120 the result is -25, which is stored
            // as 0.
            BigDecimal cansend = BigDecimal.ZERO;
            // +超领比例数量
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            // +退料
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            // -实发
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            // -补料
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            // -报废
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            // 可发数量小于0，置零
            if (cansend.compareTo(BigDecimal.ZERO) < 0) {
                cansend = BigDecimal.ZERO;
            }
            return cansend;
        }
        // A null entry yields zero.
        return BigDecimal.ZERO;
    }

    /**
     * 计算未发数量 = 需求数量+退料-实发-补料-报废
     * 
     * @param stockEntry 组件清单分录
     * @return 未发数量
     */
	public static Object aculUnSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("demandqty");
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            // Uses the same terms as aculCanSendQty but starts from demandqty and has no floor, so
            // the result can be negative. For example, demand 50 and issued 60, with the rest
            // zero, gives -10.
            BigDecimal cansend = BigDecimal.ZERO;
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            return cansend;
        }
        // A null entry yields zero.
        return BigDecimal.ZERO;
    }

	
}
