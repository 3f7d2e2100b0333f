/*
 * Checks each stock change bill being audited, line by line, against the stock list named by the
 * line's stockno. Failing 1-based row numbers are collected into one list per rule. The three
 * lookup maps are built once from all bills by StockChangeUtils and then read for each line. The
 * per-rule lists are reused for every bill and cleared at its start. After a bill's lines are
 * scanned, each non-empty list becomes one error message on that bill, so a bill can get several
 * messages, and isExistSeq backs the check for lines whose change type is "B".
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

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
 * description: 组件变更单审核校验器
 */
public class StockChangeAuditValidator extends AbstractValidator {
    @Override
    public void validate(){
        List<Integer> unExistList = new ArrayList<>();
        List<Integer> unauditList = new ArrayList<>();
        List<Integer> statusList = new ArrayList<>();
        List<Integer> ischangedList = new ArrayList<>();
        List<String> ischangedBillNoList = new ArrayList<>();
        List<String> ischangedMnoList = new ArrayList<>();
        List<Integer> isstockchangeList = new ArrayList<>();
        List<Integer> isExistSeqList = new ArrayList<>();
        // Gathers the underlying bill objects so the StockChangeUtils lookups receive every bill
        // of the batch at once instead of being called per bill.
        DynamicObject[] stockChangeBills = new DynamicObject[dataEntities.length];
        String stockChangeName = this.getEntityKey();
        for(int i = 0; i < dataEntities.length; i++){
            stockChangeBills[i] = dataEntities[i].getDataEntity();
        }
        // After this point the three maps are only read: stockNoDymMap is looked up by a line's
        // stockno, stockChangeMap by a bill's primary key string, and stockNoChangeMap is only
        // passed on to changeExistUnAuditChangeBillno.
        Map<String, DynamicObject> stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        Map<String, String> stockNoChangeMap = StockChangeUtils.getStockNoChangeBillnoMap(stockChangeBills, stockChangeName);
        Map<String, DynamicObject> stockChangeMap = StockChangeUtils.getStockChangeMap(stockChangeBills, stockChangeName);
        for(int i = 0; i < dataEntities.length; i++){
            // Clearing at the start of each bill keeps row numbers of one bill out of the next
            // bill's messages.
            unExistList.clear();
            unauditList.clear();
            statusList.clear();
            ischangedList.clear();
            ischangedBillNoList.clear();
            ischangedMnoList.clear();
            isstockchangeList.clear();
            isExistSeqList.clear();
            DynamicObject manuChangeBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
            for(int j = 0; j <entryCol.size(); j++){
                //获取行数据
                DynamicObject stockChangeEntry = entryCol.get(j);
                String stockNo = stockChangeEntry.getString("stockno");
                DynamicObject stock = stockNoDymMap.get(stockNo);
                // A stock list not found in the map becomes the id "0", which routes the line to
                // the not-exist list and skips every other check for it.
                String stockid = stock == null? "0": stock.getPkValue().toString();
                if("0".equals(stockid)){ // 判断组件清单是否存在
                    unExistList.add(j + 1);
                }else{ // 第j+1行对应的组件清单存在
                    // 组件变更方式为修改时，组件是否存在对应的组件编码和行号
                    if(stock == null || "B".equals(stockChangeEntry.getString("entrychangetype")) && !isExistSeq(stock, stockChangeEntry)){
                        isExistSeqList.add(j + 1);
                    }
                    // 组件清单审核状态为非已审核状态
                    if(stock != null && !StringUtils.equals(stock.getString("billstatus"), "C")){
                        unauditList.add(j + 1);
                    }
                    // 组件清单事务类型未启用组件清单变更
                    if(stock != null && !stock.getBoolean("transactiontypeid.isstockchange")){
                        isstockchangeList.add(j + 1);
                    }
                    // 组件清单分录物料存在未审核的变更单
                    DynamicObject savedChangeBill = stockChangeMap.get(manuChangeBill.getPkValue().toString());
                    String unAuditXChangeBillno = StockChangeUtils.changeExistUnAuditChangeBillno(stockChangeEntry, stockNoChangeMap);
                    if((savedChangeBill == null || "0".equals(manuChangeBill.getPkValue().toString()))
                            && !kd.bos.util.StringUtils.isEmpty(unAuditXChangeBillno)){
                        ischangedList.add(j + 1);
                        ischangedBillNoList.add(unAuditXChangeBillno);
                        // An empty string is added when the line has no material, so the three
                        // parallel lists keep the same length and order.
                        DynamicObject material = stockChangeEntry.getDynamicObject("materielmasterid");
                        String materialNumber = material == null ? "" : material.getString("number");
                        ischangedMnoList.add(materialNumber);
                    }

                    if(stock != null){
                        // 生产工单行状态的计划状态为下达，业务状态为正常
                        DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                        // With no linked order entry the status rule is skipped and the line
                        // passes it.
                        if (orderEntry != null){
                            String bizstatus = orderEntry.getString("bizstatus");
                            String planstatus = orderEntry.getString("planstatus");
                            // Either mismatch is enough: plan status TRANSMIT with a business
                            // status other than NORMAL still adds the row.
                            if(!StringUtils.equals(planstatus, ManuBillPlanStatusEnum.TRANSMIT.getValue()) || !StringUtils.equals(bizstatus, ManuBillBizStatusEnum.NORMAL.getValue())){
                                statusList.add(j + 1);
                            }
                        }
                    }
                }
            }
            if(!unauditList.isEmpty()){
                // List.toString renders the rows, so rows 1 and 3 appear as "[1, 3]" in the
                // message.
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行对应的组件清单未审核。", "StockChangeAuditValidator_7", "bd-mpdm-opplugin"),unauditList.toString()));
            }
            if(!ischangedList.isEmpty()){
                // The three lists are filled together in one branch, so position k in each refers
                // to the same line.
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行对应的组件清单分录物料%2$s存在未审核的组件清单变更单%3$s。", "StockChangeAuditValidator_8", "bd-mpdm-opplugin"), ischangedList.toString(), ischangedMnoList.toString(), ischangedBillNoList.toString()));
            }
            if(!statusList.isEmpty()){
                addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("第%1$s条分录对应的工单行状态不满足计划状态：下达，业务状态：正常。", "StockChangeAuditValidator_9", "bd-mpdm-opplugin"), statusList.toString()));
            }
            if(!unExistList.isEmpty()){
                addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("第%1$s行对应的组件清单不存在。", "StockChangeAuditValidator_10", "bd-mpdm-opplugin"),unExistList.toString()));
            }
            if(!isstockchangeList.isEmpty()){
                addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("第%1$s行对应组件清单的事务类型未启用组件清单变更。", "StockChangeAuditValidator_11", "bd-mpdm-opplugin"),isstockchangeList.toString()));
            }
            if(!isExistSeqList.isEmpty()){
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$s行变更方式为修改，组件清单编号不存在对应的组件编码和行号。", "StockChangeAuditValidator_12", "bd-mpdm-opplugin"), isExistSeqList.toString()));
            }
        }
    }

    /**
     * Returns true at the first entry of the stock list that matches the line on all three fields
     * at once: seq equal to stockentryseq, the same material primary key as the line's materialid,
     * and a primary key whose string equals stockentryid. Example: seq "2" and the right material
     * but a different entry id gives false for that entry.
     */
    private boolean isExistSeq(DynamicObject stock, DynamicObject stockChangeEntry){
        String stockEntrySeq = stockChangeEntry.getString("stockentryseq");
        DynamicObject material = stockChangeEntry.getDynamicObject("materialid");
        String stockEntryId = stockChangeEntry.getString("stockentryid");
        DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
        for (DynamicObject stockEntry: stockEntryCol) {
            if(stockEntrySeq.equals(stockEntry.getString("seq")) && material.getPkValue().equals(stockEntry.getDynamicObject("materialid").getPkValue())
            && stockEntry.getPkValue().toString().equals(stockEntryId)){
                return true;
            }
        }
        return false;
    }
}
