/*
 * Adds the bill status, the org and department, the bill and business types, the transaction
 * type's process flags, and the tree entries' sequence, status and quantity fields to the
 * properties loaded onto each bill before this operation runs, so that later stages can read them.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrderSplitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.producttype");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("treeentryentity.rptqty");
        e.getFieldKeys().add("treeentryentity.baseqty");
        e.getFieldKeys().add("treeentryentity.stockqty");
        // Dotted keys name a property of the referenced transaction type.
        e.getFieldKeys().add("transactiontype.isinnerprocess");
        e.getFieldKeys().add("transactiontype.isprocedure");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("entrustdept");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("treeentryentity.planstatus");
    }
}
