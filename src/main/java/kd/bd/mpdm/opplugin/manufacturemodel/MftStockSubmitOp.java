/*
 * Performs lot master matching for the component list submit: when the lot master file is in use,
 * it passes the bills to MftOrderSelectLotMain.matchBillLotId with submit as the operation and
 * stockentry as the entry key.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 组件清单提交插件，提交时为分录匹配批号主档
 */
public class MftStockSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MftStockSubmitOp.class);

    public MftStockSubmitOp() {
    }

    /**
     * Loads stockentry quantity, lot, batch number, material, supply org and BOM fields so they
     * are present on the entries handed to the lot matching.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("stockentry");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        e.getFieldKeys().add("stockentry.actissueqty");
        e.getFieldKeys().add("stockentry.feedingqty");
        e.getFieldKeys().add("stockentry.rejectedqty");
        e.getFieldKeys().add("stockentry.useqty");
        e.getFieldKeys().add("stockentry.wipqty");
        e.getFieldKeys().add("stockentry.iscannegative");
        e.getFieldKeys().add("stockentry.qtytype");
        e.getFieldKeys().add("stockentry.demandqty");
        e.getFieldKeys().add("stockentry.batchno");
        e.getFieldKeys().add("stockentry.lot");
        e.getFieldKeys().add("stockentry.supplyorgid");
        e.getFieldKeys().add("stockentry.materialid");
        e.getFieldKeys().add("stockentry.materielinv");
        e.getFieldKeys().add("stockentry.rework");
        e.getFieldKeys().add("stockentry.childbomid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // When lot master files are not in use, the operation submits without touching lot fields.
        if (MftOrderSelectLotMain.isUseLotMainFile()) {
            MftOrderSelectLotMain.matchBillLotId(e.getDataEntities(), "submit", "stockentry");
        }
    }
}
