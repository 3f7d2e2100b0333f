/*
 * Save operation for stock change bills. It loads status, stock row and flag fields, registers the
 * save and audit validators, and after saving records a log unless the save was started by the
 * audit plugin.
 */
package kd.bd.mpdm.opplugin.stockchange;

import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeSaveImpValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 组件清单变更单保存
 */
public class StockChangeSaveTplOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("billstatus");
        //分录
        filds.add("stockentry");
        filds.add("stockentry.stockid");
        filds.add("stockentry.islead");
        filds.add("stockentry.pid");
        filds.add("isinitbill");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //保存校验
        e.addValidator(new StockChangeSaveImpValidator());
        //规则
        e.addValidator(new StockChangeAuditValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // StockChangeAuditTplOp sets aduittosave on its own save; only the presence of the
        // variable is checked, not its value, and any save without it is logged.
        boolean aduitToSave = this.getOption().containsVariable("aduittosave");
        if (aduitToSave) {
            //如果存在aduitToSave，则为审核时的保存，不记录日志
            return;
        }
        //记录日志
        StockChangeUtils.afterLog(e);

    }

}
