/*
 * Two helpers for process plan operations: one widens the field list an operation loads, the other
 * fills each bill's accounting org from its production org. The fields added in the prepare event
 * include org and accountorg, which setAccountingOrg reads and writes.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.List;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序计划公共方法
 */
public class ManuftechUtil {

    private static final String[] FIELDS = {"billno", "billstatus", "org", "billtype", "material", "qty", "baseunit",
        "transactiontype", "processroute", "processseq", "mftentryseq", "manufactureorderid", "planstarttime",
        "planfinishtime", "plantype", "accountorg", "proentryentity.processseq", "proentryentity.processseqname",
        "proentryentity.seqtype", "proentryentity.sourceseqid", "oprentryentity.oprparent", "oprentryentity.oprno",
        "oprentryentity.oprstatus", "oprentryentity.oprinvalid", "oprentryentity.oprsourceentryid",
        "oprentryentity.oprqty", "oprentryentity.oprtotalinqty", "oprentryentity.oprtotaloutqty",
        "oprentryentity.oprtotalsplitqty", "oprentryentity.oprparentnum", "oprentryentity.oprnonum",
        "oprentryentity.actsubentryentity", "oprentryentity.ressubentryentity"};

    /**
     * 操作需加载的工序计划字段
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        for (String field : FIELDS) {
            // The contains check keeps the list free of duplicates when the operation already
            // asked for a field.
            if (!fieldKeys.contains(field)) {
                fieldKeys.add(field);
            }
        }
    }

    /**
     * 工序计划的核算组织取生产组织所属的核算组织
     */
    public static void setAccountingOrg(DynamicObject[] manuftechs) {
        for (DynamicObject manuftech : manuftechs) {
            DynamicObject org = manuftech.getDynamicObject("org");
            // Bills without a production org keep whatever accountorg they already had.
            if (org == null) {
                continue;
            }
            // The cast requires the org's primary key to be a Long.
            Long acctOrgId = AcctOrgUtil.getAcctOrgByMftOrg((Long) org.getPkValue());
            manuftech.set("accountorg", BusinessDataServiceHelper.loadSingleFromCache(acctOrgId, "bos_org"));
        }
    }
}
