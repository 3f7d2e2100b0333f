/*
 * Records who performed enable, disable, audit and unaudit on BOM expand configuration records,
 * and when. onPreparePropertys asks the framework to load the six user and time fields.
 * beginOperationTransaction then writes them inside the operation's transaction. The current user
 * is loaded once and the same object is set on every record in the batch.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 标准BOM展开配置-操作插件
 */
public class BomExpandConfigOp extends AbstractOperationServicePlugIn {
    /**启用人员**/
    private static final String ENABLEUSER = "enableuser";
    /**停用人员**/
    private static final String DISABLEUSER = "disableuser";
    /**审核人员**/
    private static final String AUDITUSER = "auditor";
    /**启用时间**/
    private static final String ENABLETIME = "enabletime";
    /**停用时间**/
    private static final String DISABLETIME = "disabletime";
    /**审核时间**/
    private static final String AUDITTIME = "audittime";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        e.getFieldKeys().add(ENABLEUSER);
        e.getFieldKeys().add(DISABLEUSER);
        e.getFieldKeys().add(AUDITUSER);
        e.getFieldKeys().add(ENABLETIME);
        e.getFieldKeys().add(DISABLETIME);
        e.getFieldKeys().add(AUDITTIME);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取操作
        String opKey = e.getOperationKey();
        // The user is loaded once before the loop, so every record in the batch points at the same
        // bos_user object; each record still gets its own new Date().
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId,"bos_user");

        DynamicObject[] entities = e.getDataEntities();
        for(DynamicObject obj : entities){
            // Any operation key other than the four below falls to default and leaves the record
            // untouched.
            switch (opKey){
                case "enable":
                    obj.set(ENABLEUSER, userObj);
                    obj.set(ENABLETIME, new Date());

                    // Enabling clears the disable stamp, so a record carries only the stamp of its
                    // latest enable or disable.
                    obj.set(DISABLEUSER, null);
                    obj.set(DISABLETIME, null);
                    break;
                case "disable":
                    // Disabling clears the enable stamp, which keeps the two stamps mutually
                    // exclusive.
                    obj.set(ENABLEUSER, null);
                    obj.set(ENABLETIME, null);

                    obj.set(DISABLEUSER, userObj);
                    obj.set(DISABLETIME, new Date());
                    break;
                // Audit and unaudit touch only the audit pair and leave the enable and disable
                // stamps as they were.
                case "audit":
                    obj.set(AUDITUSER, userObj);
                    obj.set(AUDITTIME, new Date());
                    break;
                case "unaudit":
                    obj.set(AUDITUSER, null);
                    obj.set(AUDITTIME, null);
                    break;
                default:
                    break;
            }
        }
    }
}
