/* Stand-in of pom's convert plug-in of the component-list merge rules: the merged list belongs to the merged order row
 * that the push's custom parameters name (srcBillId, srcBillNo, srcBillEntryId). */
package kd.bos.stand.pom;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public class MergeStockConvertPlugin extends AbstractConvertPlugIn {
    private Map<String, String> params;

    @Override
    public void initVariable(InitVariableEventArgs e) {
        params = e.getConvertArgs().getCustomParams();
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        for (ExtendedDataEntity data : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            DynamicObject stock = data.getDataEntity();
            stock.set("orderid", Long.valueOf(params.get("srcBillId")));
            stock.set("orderno", params.get("srcBillNo"));
            stock.set("orderentryid", Long.valueOf(params.get("srcBillEntryId")));
        }
    }
}
