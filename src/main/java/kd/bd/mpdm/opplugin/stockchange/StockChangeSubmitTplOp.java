/*
 * Submit operation for stock change bills. It loads order, transaction-type and stock row fields
 * and registers the submit validator. Before the transaction it fills a missing material master on
 * each stock row, and after the transaction it records a log.
 */
package kd.bd.mpdm.opplugin.stockchange;

import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeSubmitValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @Description 更改单提交
 */
public class StockChangeSubmitTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Order and transaction-type fields, including its flags, are loaded alongside the stock
        // row references so they are populated for this operation's validator and hooks; a field
        // not listed here would read as empty.
        e.getFieldKeys().add("orderid");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        e.getFieldKeys().add("transactiontypeid.isstockchange");
        e.getFieldKeys().add("transactiontypeid.isconsiderloss");
        e.getFieldKeys().add("transactiontypeid.isauditstock");

        List<String> filds = e.getFieldKeys();
        //分录
        filds.add("stockentry");
        filds.add("stockentry.stockid");
        filds.add("stockentry.productno");
        filds.add("stockentry.materielmasterid");
        filds.add("stockentry.materialid");
        //entryidf
        filds.add("stockentry.entryidf");
        filds.add("stockentry.stockentryid");
        filds.add("stockentry.stockentryseq");
        filds.add("stockentry.seq");
        //生产清单关联
        filds.add("stockentry.stockno");
        filds.add("stockentry.pid");
        filds.add("isinitbill");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //提交校验
        e.addValidator(new StockChangeSubmitValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        // Runs before the transaction, so a filled master ID is saved together with the bill.
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dynamicObject:dataEntities){
            DynamicObjectCollection entrycol = dynamicObject.getDynamicObjectCollection("stockentry");
            for(DynamicObject entryrow:entrycol){
                DynamicObject masterid = entryrow.getDynamicObject("materielmasterid");
                // Only rows that have a material but no master ID are filled, from the material's
                // masterid, which must be present; rows with neither stay empty.
                if(masterid==null && entryrow.getDynamicObject("materialid")!=null){
                    DynamicObject mftmaterial = entryrow.getDynamicObject("materialid");
                    DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                    entryrow.set("materielmasterid",bdmaterial.getPkValue());
                }
            }
        }
    }

    /**
     * Unlike the save plugin, this hook checks no option, so every submit is logged.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //记录日志
        StockChangeUtils.afterLog(e);
    }

}
