/*
 * Declares the header fields and treeentryentity fields that this operation loads onto each bill
 * before it runs. They cover order identity, BOM and plan times, material and stock location,
 * entry quantities and units, statuses, receipt and report limits, routing, quality and supplier
 * data. The platform loads the keys added here for the operation's data entities, so a field read
 * later by the operation should appear in this list.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrderSubmitOnPrepOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Plain keys are header fields. Keys prefixed with treeentryentity. address fields on each
        // row of the tree entry.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("expendbomtime");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bomid");

        // Header material, lot, auxiliary property, department and warehouse location fields,
        // followed by control and type flags.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("inwardept");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("billdate");
        // Entry-level identity and quantity fields: replacement number, route, sequence, material,
        // units, BOM and the base and auxiliary quantities with their units.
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
        e.getFieldKeys().add("treeentryentity.baseunit");
        e.getFieldKeys().add("treeentryentity.baseqty");
        e.getFieldKeys().add("treeentryentity.auxptyunit");
        e.getFieldKeys().add("treeentryentity.auxptyqty");
        e.getFieldKeys().add("treeentryentity.materielmasterid");
        // Header bill number and creation audit fields.
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");

        // Entry statuses and the planned preparation time.
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.pickstatus");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.planpreparetime");
        // Upper and lower bounds for receipts, warehouse entry and reporting. Their matching
        // control flags are isconreportqty and the header iscontrolqty.
        e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
        e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
        e.getFieldKeys().add("treeentryentity.inwarmax");
        e.getFieldKeys().add("treeentryentity.inwarmin");
        e.getFieldKeys().add("treeentryentity.estscrapqty");
        e.getFieldKeys().add("treeentryentity.manuversion");
        e.getFieldKeys().add("treeentryentity.outputoperation");
        e.getFieldKeys().add("treeentryentity.workcenter");
        e.getFieldKeys().add("treeentryentity.materielmasterid");
        // Configuration, tracking, inventory and spread fields, followed by fields that link an
        // entry back to its source bill and order entry.
        e.getFieldKeys().add("treeentryentity.configuredcode");
        e.getFieldKeys().add("treeentryentity.tracknumber");
        e.getFieldKeys().add("treeentryentity.materielinv");
        e.getFieldKeys().add("treeentryentity.materialspread");
        e.getFieldKeys().add("treeentryentity.sourceentryseq");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.sourcebilltype");
        e.getFieldKeys().add("treeentryentity.qualityorg");
        e.getFieldKeys().add("treeentryentity.isinspection");
        e.getFieldKeys().add("treeentryentity.isconreportqty");
        e.getFieldKeys().add("treeentryentity.repmaxqty");
        e.getFieldKeys().add("treeentryentity.repminqty");
        e.getFieldKeys().add("treeentryentity.oprentryid");
        e.getFieldKeys().add("treeentryentity.srcorderentryid");
        // The supplier reference and its id are both requested. The id key reads the referenced
        // supplier's primary key directly.
        e.getFieldKeys().add("treeentryentity.supplier");
        e.getFieldKeys().add("treeentryentity.supplier.id");
        e.getFieldKeys().add("treeentryentity.ecostcenter");
        e.getFieldKeys().add("treeentryentity.sourcebillnumber");
        // Remaining header settings for BOM expansion, planning scope, supply rule and the
        // entrusting department.
        e.getFieldKeys().add("noextendbom");
        e.getFieldKeys().add("planscope");
        e.getFieldKeys().add("supplyrule");
        e.getFieldKeys().add("entrustdept");
    }
}
