/* Stand-in of pom's (production order management) IPomMftOrderService: whether a process plan's order row still allows
 * the plan to be unaudited. */
package kd.bos.stand.pom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPomMftOrderService {

    /** Messages when the plan's order row is released (下达) or closed; empty when it may be unaudited. */
    public List<String> mftOrderBizstatus(DynamicObject plan, String planEntity) {
        List<String> messages = new ArrayList<>();
        DynamicObject entrySeq = plan.getDynamicObject("mftentryseq");
        if (entrySeq == null) {
            return messages;
        }
        String orderEntity = "om_mfttechnics".equals(planEntity) ? "om_mftorder"
            : ("sfc_mromanuftech".equals(planEntity) ? "pom_mroorder" : "pom_mftorder");
        DynamicObject row = QueryServiceHelper.queryOne(orderEntity,
            "billno,treeentryentity.seq seq,treeentryentity.planstatus planstatus,treeentryentity.bizstatus bizstatus",
            new QFilter[] {new QFilter("treeentryentity.id", "=", entrySeq.getPkValue())});
        if (row == null) {
            return messages;
        }
        if ("C".equals(row.getString("planstatus"))) {
            messages.add(String.format("工单%1$s第%2$s行已下达，工序计划不允许反审核。", row.getString("billno"), row.getInt("seq")));
        }
        if ("C".equals(row.getString("bizstatus"))) {
            messages.add(String.format("工单%1$s第%2$s行已关闭，工序计划不允许反审核。", row.getString("billno"), row.getInt("seq")));
        }
        return messages;
    }
}
