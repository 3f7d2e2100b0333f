/*
 * Validates stock change bills on submit. Each line must carry a stock list id. The stock list
 * found by the line's stockno must be in status "C" and have no other unaudited change bill for
 * the line, and its order entry must be in plan status TRANSMIT with business status NORMAL.
 * Failing 1-based rows are gathered per rule and turned into one error per rule per bill. The
 * demand quantity rule, computed by checkqty, only raises a warning, and the lookup maps come from
 * StockChangeUtils once for the whole batch.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * description: 组件变更单提交校验器
 */
public class StockChangeSubmitValidator extends AbstractValidator {
    @Override
    public void validate(){
        List<Integer> unauditList = new ArrayList<>();
        List<Integer> statusList = new ArrayList<>();
        List<Integer> qtyList = new ArrayList<>();
        List<Integer> ischangedList = new ArrayList<>();
        List<String> ischangedBillNoList = new ArrayList<>();
        List<String> ischangedMnoList = new ArrayList<>();
        List<Integer> stockIdList = new ArrayList<>();
        DynamicObject[] stockChangeBills = new DynamicObject[dataEntities.length];
        for(int i = 0; i < dataEntities.length; i++){
            stockChangeBills[i] = dataEntities[i].getDataEntity();
        }
        // The entity name is read from the first bill and used for all three batch lookups, so at
        // least one data entity must be present.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        Map<String, DynamicObject> stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        Map<String, String> stockNoChangeMap = StockChangeUtils.getStockNoChangeBillnoMap(stockChangeBills, stockChangeName);
        Map<String, DynamicObject> stockChangeMap = StockChangeUtils.getStockChangeMap(stockChangeBills, stockChangeName);
        for(int i = 0; i< dataEntities.length; i++){
            unauditList.clear();
            statusList.clear();
            qtyList.clear();
            ischangedList.clear();
            ischangedBillNoList.clear();
            ischangedMnoList.clear();
            // Reset per bill so each message lists only that bill's rows.
            stockIdList.clear();
            DynamicObject manuChangeBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
            for(int j = 0; j <entryCol.size(); j++){
                //获取行数据
                DynamicObject stockChangeEntry = entryCol.get(j);
                String stockid = stockChangeEntry.getString("stockid");
                // An empty stockid records only the missing-id error for the line and skips all
                // other rules.
                if(StringUtils.isEmpty(stockid)){ // 判断组件清单是否存在
                    stockIdList.add(j + 1);
                }else { // 组件清单存在
                    // stockEntryid stays null when the line holds no entry id; checkqty then
                    // compares each stock entry key against that value.
                    String stockEntryid = stockChangeEntry.get("stockentryid") == null? null : stockChangeEntry.getString("stockentryid");
                    BigDecimal newdemandqty =stockChangeEntry.getBigDecimal("demandqty");
                    // The stock list is found by stockno, not by the stockid tested above, so a
                    // line can pass the id rule and still find no stock list; that case lands in
                    // the unaudited list.
                    DynamicObject stock = stockNoDymMap.get(stockChangeEntry.getString("stockno"));
                    // 组件清单审核状态为非已审核状态
                    if(stock == null || !StringUtils.equals(stock.getString("billstatus"), "C")){
                        unauditList.add(j + 1);
                    }
                    // 组件清单分录物料存在未审核的变更单
                    DynamicObject savedChangeBill = stockChangeMap.get(manuChangeBill.getPkValue().toString());
                    String unAuditXChangeBillno = StockChangeUtils.changeExistUnAuditChangeBillno(stockChangeEntry, stockNoChangeMap);
                    // As on audit, the conflict counts only when this bill's key is absent from
                    // stockChangeMap or is "0", and changeExistUnAuditChangeBillno returned a bill
                    // number.
                    if((savedChangeBill == null || "0".equals(manuChangeBill.getPkValue().toString()))
                            && !kd.bos.util.StringUtils.isEmpty(unAuditXChangeBillno)){
                        ischangedList.add(j + 1);
                        ischangedBillNoList.add(unAuditXChangeBillno);
                        DynamicObject material = stockChangeEntry.getDynamicObject("materielmasterid");
                        String materialNumber = material == null ? "" : material.getString("number");
                        ischangedMnoList.add(materialNumber);
                    }
                    //组件变更单行的需求数量小于组件清单行的已使用数量(初领-已退+已补)
                    if(stock !=null && checkqty(stock, stockEntryid, newdemandqty)){
                        qtyList.add(j + 1);
                    }
                    if(stock != null){
                        // 生产工单行状态的计划状态为下达，业务状态为正常
                        DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                        if (orderEntry != null){
                            String bizstatus = orderEntry.getString("bizstatus");
                            String planstatus = orderEntry.getString("planstatus");
                            if(!StringUtils.equals(planstatus, ManuBillPlanStatusEnum.TRANSMIT.getValue()) || !StringUtils.equals(bizstatus, ManuBillBizStatusEnum.NORMAL.getValue())){
                                statusList.add(j + 1);
                            }
                        }
                    }
                }
            }
            if(!stockIdList.isEmpty()){
                // Rows are rendered by List.toString, so a single failing second line shows as
                // "[2]".
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行组件清单编号不存在。", "StockChangeSubmitValidator_6", "bd-mpdm-opplugin"),stockIdList.toString()));
            }
            if(!unauditList.isEmpty()){
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行对应的组件清单未审核。", "StockChangeSubmitValidator_7", "bd-mpdm-opplugin"),unauditList.toString()));
            }
            if(!ischangedList.isEmpty()){
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行对应的组件清单分录物料%2$s存在未审核的组件清单变更单%3$s。", "StockChangeSubmitValidator_8", "bd-mpdm-opplugin"), ischangedList.toString(), ischangedMnoList.toString(), ischangedBillNoList.toString()));
            }
            if(!statusList.isEmpty()){
                addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("第%1$s条分录对应的工单行，行状态不满足计划状态：下达，业务状态：正常。", "StockChangeSubmitValidator_9", "bd-mpdm-opplugin"), statusList.toString()));
            }
            if(!qtyList.isEmpty()){
                // Unlike every other rule here this adds a warning, not an error.
                addWarningMessage(dataEntities[i],String.format(ResManager.loadKDString("第%1$s行对应的需求数量小于已领数量。", "StockChangeSubmitValidator_10", "bd-mpdm-opplugin"), qtyList.toString()));
            }
        }
    }

    /**
     * Scans the stock list's entries for one whose primary key string equals stockEntryid and
     * compares the demand with actissueqty - rejectedqty + feedingqty. Example: issued 10,
     * rejected 2, fed 1 gives 9, so demand 8 returns TRUE and demand 9 returns FALSE. With no
     * matching entry the result is FALSE.
     */
    private Boolean checkqty(DynamicObject stock,String stockEntryid,BigDecimal newdemandqty){
        DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
        for(int i=0; i<entryCol.size(); i++){
            DynamicObject stockBillEntry = entryCol.get(i);
            if(StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)){
                BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
                BigDecimal rejectedqty =stockBillEntry.getBigDecimal("rejectedqty");
                BigDecimal feedingqty =stockBillEntry.getBigDecimal("feedingqty");
                BigDecimal canqty = actissueqty.subtract(rejectedqty).add(feedingqty);
                if(newdemandqty.compareTo(canqty) < 0){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
