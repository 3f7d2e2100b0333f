/* Stand-in of sfc's MergeOrderGenTechnicsService (mmc/sfc): makes the process plan of a merged order. For each merged
 * main-product row it pushes the merged order row to a process plan by the merge rule (whose plug-in takes the process
 * rows of the source orders' plans, named in the custom parameter "selectedRows") and stores the plan. */
package kd.bos.stand.sfc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MergeOrderGenTechnicsService {
    /** The convert rule: merged order row -> process plan (registered with the mpdm merge plug-in). */
    public static final String RULE = "mergeorder_manftech";

    @SuppressWarnings("unchecked")
    public void genManuftech(List<Map<String, Object>> params) {
        for (Map<String, Object> entry : params) {
            Map<Long, String> srcOrderIds = (Map<Long, String>) entry.get("srcOrderIds");
            String mergedOrderId = String.valueOf(entry.get("mergedOrderid"));
            String targetEntryId = String.valueOf(entry.get("targetEntryid"));
            List<ListSelectedRow> planRows = new ArrayList<>();
            for (DynamicObject plan : QueryServiceHelper.query("sfc_manftech", "id",
                new QFilter[] {new QFilter("mftentryseq", "in", srcOrderIds.keySet())})) {
                planRows.add(new ListSelectedRow(plan.get("id")));
            }
            if (planRows.isEmpty()) {
                throw new KDBizException("合并工单的来源工单没有工序计划。");
            }
            ListSelectedRow orderRow = new ListSelectedRow(Long.valueOf(mergedOrderId));
            orderRow.setEntryPrimaryKeyValue(Long.valueOf(targetEntryId));
            List<ListSelectedRow> selected = new ArrayList<>();
            selected.add(orderRow);
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber("pom_mftorder");
            args.setTargetEntityNumber("sfc_manftech");
            args.setRuleId(RULE);
            args.setSelectedRows(selected);
            args.setAutoSave(false);
            args.addCustomParam("selectedRows", SerializationUtils.toJsonString(planRows));
            args.addCustomParam("srcBillId", mergedOrderId);
            args.addCustomParam("srcBillEntryId", targetEntryId);
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            List<DynamicObject> plans = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType("sfc_manftech"));
            SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        }
    }
}
