/*
 * Reverses backflushing for selected summary entries of manufacturing order report and process
 * report bills. beginOperationTransaction reads a JSON array of entry ids from the
 * unBackFlushEntryPks option and loads the im_mdc_mftproorder issue bills whose entries point back
 * to those ids; it fails if there are none. For each issue bill, delBackFlush finds the matching
 * report entry, unaudits and deletes the issue bill through unBackFlush, and sets that entry's
 * backflushstatus to D. Finally it saves the report bills and calls the inventory
 * batchBackFlushClose service.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MftorderRptUnBackFlushOp extends AbstractOperationServicePlugIn { 
    private static Log logger = LogFactory.getLog(MftorderRptUnBackFlushOp.class);
	/**
	 * Only the keys matter here: beginOperationTransaction checks the bill type name against them
	 * and ignores the values.
	 */
	public static Map<String,String> entityMap = new HashMap<String,String>();
	
	static {                      
		entityMap.put("sfc_processreportbill", "sfc_processreportbill");
		entityMap.put("pom_mftorderreport", "pom_mftorderreport");
	}
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sumentry");
        fieldKeys.add("sumentry.mftentryid");
        fieldKeys.add("sumentry.completbsqty");
        fieldKeys.add("sumentry.seq");
        fieldKeys.add("sumentry.manufactureentryid");//普通流转卡对应关联生产订单子单据体id
        fieldKeys.add("sumentry.backflushstatus");//背冲关闭状态
        fieldKeys.add("billno"); 
        fieldKeys.add("bookdate");
    } 
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	super.beginOperationTransaction(e);   
        String entityName = billEntityType.getName(); 
        //仅处理指定的单据类型
        if(!entityMap.containsKey(entityName)) {
        	return;
        }
        
		// If this option is missing or blank, the operation runs without any backflush reversal.
		// The value is parsed as a JSON array of longs, for example [101,102], and those report
		// entry ids become the in-filter on the issue bill entries.
		String unBackFlushEntryPks= getOption().getVariableValue("unBackFlushEntryPks");
		if(StringUtils.isNotBlank(unBackFlushEntryPks)) {
			logger.info(String.format("MftorderRptUnBackFlushOp：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
			List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks,Long.class);
			//查询对应的物料生产领料单
			QFilter qfilter = new QFilter("billentry.srcbillentryid","in",mftOrderRptEntryPkValues);
			DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[] { qfilter }); 
			// No issue bill references any selected entry, so the whole operation is stopped with
			// an exception.
			if(null==mftProOrders || mftProOrders.length<=0) {
				//当前所选数据行都未倒冲，不支持反倒冲
				throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。", "MftorderRptUnBackFlushOp_0", "bd-mpdm-opplugin", new Object[0]));
			}
			//执行反倒冲
			delBackFlush(entityName,mftProOrders,e.getDataEntities());     
		}
		
    }         
    
    //执行反倒冲
    private void delBackFlush(String entityName,DynamicObject[] mftProOrders,DynamicObject[] mftOrderReportBills) {
		Map<Object,Object> bfParam = new HashMap<Object,Object>(16); 
		// This value is shared across all issue bills. It starts as B and becomes C once any entry
		// is matched on a bill that is not pom_mftorderreport. The single final value is passed to
		// the service.
		String sourcebillentry = "B";
    	for(DynamicObject mftProOrder : mftProOrders) {
    		long mftOrderEntryId = 0L;
    		int seq = 0;
    		String billNo = "";
    		long mftOrderRptEntryIdInProOrder = 0L;
    		//领料单单据体
    		DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
    		if(null!=mftProOrderEntrys && mftProOrderEntrys.size()>0){
    			// Only the first entry of each issue bill is used to find its source report entry.
    			DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
    			mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
    			for(DynamicObject mftOrderReportBill : mftOrderReportBills) {
    				DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill.getDynamicObjectCollection("sumentry");
    				for(DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
        				long mftOrderRptEntryIdTemp = Long.parseLong((mftOrderReportEntry.getPkValue()).toString());
        				if(mftOrderRptEntryIdTemp != mftOrderRptEntryIdInProOrder) {
        					continue;
        				}
        				// Manufacturing order reports hold the order entry id directly in
        				// mftentryid. Process reports hold it as the id of the referenced
        				// manufactureentryid object.
        				if(StringUtils.equals(entityName, "pom_mftorderreport")) {
        					mftOrderEntryId = mftOrderReportEntry.getLong("mftentryid");
        				} else {
        					sourcebillentry = "C";
        					mftOrderEntryId =  mftOrderReportEntry.getDynamicObject("manufactureentryid").getLong("id");      				
        				}
        				seq = mftOrderReportEntry.getInt("seq");
        				billNo = mftOrderReportBill.getString("billno");
        				break;
        			}
        		
            	} 
    		}
    		   
    		//调用领料单的反审核和删除方法
    		String errInfo =unBackFlush(mftProOrder.getLong("id"),mftProOrder.getString("billno"));
    		//抛出异常，终止后续反冲流程
    		if(!"".equals(errInfo)) {
    			// The first failing issue bill throws, so later bills are not reversed, and this
    			// method neither saves the report bills nor calls the close service.
    			throw new KDBizException(String.format(ResManager.loadKDString("%1$s:第[%2$s]行分录反倒冲失败:%3$s", "MftorderRptUnBackFlushOp_5", "bd-mpdm-opplugin", new Object[0]),billNo,seq,errInfo));
    		}
    		for(DynamicObject mftOrderReportBill : mftOrderReportBills) {
    			DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill.getDynamicObjectCollection("sumentry");
    			for(DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
        			long mftOrderRptEntryIdTemp = Long.parseLong((mftOrderReportEntry.getPkValue()).toString());
        			if(mftOrderRptEntryIdTemp == mftOrderRptEntryIdInProOrder) {   
        				// Every matching entry across all report bills is set to D, not only the
        				// one found above.
        				mftOrderReportEntry.set("backflushstatus", "D");  
        			}
        		}
            } 
    		//记录需要库存回退的单据表数据
    		bfParam.put(mftOrderRptEntryIdInProOrder,mftOrderEntryId);
    	}
    	// Saves the status changes on all report bills in one call, before the inventory service
    	// is invoked.
    	SaveServiceHelper.update(mftOrderReportBills);
		if(bfParam.size()>0) {
			    
			try {
				//库存生成倒冲关闭回写
				logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->start:[bfParam:%s]", bfParam.toString()));
				DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchBackFlushClose",
	                    new Object[]{bfParam,sourcebillentry}); 
				logger.info("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->end:");
			} catch (Exception ex) {
                // Any failure from the remote call is rethrown as a KDBizException that carries
                // its message, or its toString when the message is null.
                throw new KDBizException(new ErrorCode("MftorderRptUnBackFlushOp", String.format(ResManager.loadKDString("调用库存生成倒冲关闭方法接口[scmc.im.MdcCheckMftorderService->batchBackFlushClose]失败:%1$s", "MftorderRptUnBackFlushOp_6", "bd-mpdm-opplugin", new Object[0]), ex.getMessage() != null ? ex.getMessage() : ex.toString())), new Object[]{ex});
			}
		}
	}

    //反审核和删除生产领料单 
	private String unBackFlush(Long id,String billno) {
		List<Long> mftProOrderPKList = new ArrayList<Long>();
		mftProOrderPKList.add(id);
		OperateOption auditOption = OperateOption.create();
		// These options are set to true for the unaudit call only; the delete below uses default
		// options.
		auditOption.setVariableValue("ignorewarn", String.valueOf(true));
		auditOption.setVariableValue("ignoreinteraction",String.valueOf(true));
		auditOption.setVariableValue("strictvalidation",String.valueOf(true));
		
    	//unAudit生产领料单
		logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:[mftProOrderPKList:%s;billno:%s]", id,billno));
        OperationResult unAuditResult =OperationServiceHelper.executeOperate("unaudit",
                "im_mdc_mftproorder", mftProOrderPKList.toArray(), auditOption);
        // A failed unaudit returns before the delete, so the issue bill is left in place.
        if (!unAuditResult.isSuccess()) {
        	    return String.format(ResManager.loadKDString("反审核倒冲领料单%1$s失败：%2$s", "MftorderRptUnBackFlushOp_7", "bd-mpdm-opplugin", new Object[0]),billno,getErrDetail(unAuditResult));
        }
        
    	//删除生产领料单
        logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->delete->start:[mftProOrderPKList:%s]", id));
        OperationResult delResult =OperationServiceHelper.executeOperate("delete",
                "im_mdc_mftproorder", mftProOrderPKList.toArray(), OperateOption.create());
        // With one id, the delete counts as successful only if that id comes back as successful.
        // An empty return string means both the unaudit and the delete succeeded.
        if (delResult.getSuccessPkIds().size() < mftProOrderPKList.size()) {
            return String.format(ResManager.loadKDString("删除倒冲领料单%1$s失败", "MftorderRptUnBackFlushOp_8", "bd-mpdm-opplugin", new Object[0]),billno);
        } 
		return "";
	}
	
	
	private String getErrDetail(OperationResult optResult) {
        // Joins the top-level message with each error or validation message, with no separator
        // between them.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
        	errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

}
