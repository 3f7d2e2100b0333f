/*
 * Before a production order's submit transaction, and only when MftOrderSelectLotMain reports that
 * the lot master file is in use, hands the bills to MftOrderSelectLotMain.matchBillLotId for the
 * submit operation on the treeentryentity entry.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产订单提交插件
 */
public class MftOrderSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MftOrderSubmitOp.class);

    public MftOrderSubmitOp() {
    }

    /**
     * Loads the header fields and the treeentryentity fields, among them batch number, lot,
     * material, auxiliary property and materielinv, so they are present on the data entities
     * passed to the lot matching.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("expendbomtime");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");

        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("treeentryentity.batchno");
        e.getFieldKeys().add("treeentryentity.inwardept");
        e.getFieldKeys().add("treeentryentity.auxproperty");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("treeentryentity.replaceno");
        e.getFieldKeys().add("treeentryentity.processroute");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.material");
        e.getFieldKeys().add("treeentryentity.unit");
        e.getFieldKeys().add("treeentryentity.producedept");
        e.getFieldKeys().add("treeentryentity.bomid");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("treeentryentity.lot");
        e.getFieldKeys().add("treeentryentity.materielinv");
        e.getFieldKeys().add("headbillno");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The check runs once for the whole batch; when it returns false, submit goes ahead
        // without any lot matching.
        if (MftOrderSelectLotMain.isUseLotMainFile()) {
            MftOrderSelectLotMain.matchBillLotId(e.getDataEntities(), "submit", "treeentryentity");
        }
    }
}
