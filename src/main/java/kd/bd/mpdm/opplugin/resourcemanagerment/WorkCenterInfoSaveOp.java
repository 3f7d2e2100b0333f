/*
 * Renumbers each work center's entry rows when the save transaction begins. Rows with a priority
 * come first, in ascending priority, and rows without one follow in their current order. Both
 * priority and seq are then reset to 1..n. Operations started from a list view skip this step.
 */
package kd.bd.mpdm.opplugin.resourcemanagerment;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 工作中心信息保存 插件类
 */
public class WorkCenterInfoSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // 从列表发起操作时，不重置优先级和序号
        if (operateOption.tryGetVariableValue("modeltypeforwf", new RefObject<>()) &&
                "list".equals(operateOption.getVariableValue("modeltypeforwf"))) return;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The stream sort is stable, so rows with equal priority keep their relative order.
            List<DynamicObject> entries = entryentity.stream().filter(i -> i.get("priority") != null)
                .sorted(Comparator.comparing(item -> item.getInt("priority"))).collect(Collectors.toList());
            entries.addAll(entryentity.stream().filter(i -> i.get("priority") == null).collect(Collectors.toList()));
            int priority = 1;
            for (DynamicObject object : entries) {
                object.set("priority", priority);
                object.set("seq", priority);
                // The two filters together cover every row, so writing at index priority-1
                // rewrites the whole collection. For example, priorities 5, null, 2 become 2→1,
                // 5→2 and null→3.
                entryentity.set(priority -1 , object);
                priority++;
            }
        }
    }
}
