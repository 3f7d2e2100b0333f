/*
 * Records who performed a lifecycle operation on feature business type records, and when, inside
 * the operation transaction. onPreparePropertys lists the six stamp fields so they are present on
 * the loaded entities. beginOperationTransaction then sets or clears them according to the
 * operation key.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * 特征业务类型操作插件
 */
public class FeatureTypeOp extends AbstractOperationServicePlugIn{

    private static final String ENABLEUSER = "enableuser";
    private static final String DISABLEUSER = "disableuser";
    private static final String AUDITUSER = "auditor";
    private static final String ENABLETIME = "enabletime";
    private static final String DISABLETIME = "disabletime";
    private static final String AUDITTIME = "audittime";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(ENABLEUSER);
        e.getFieldKeys().add(DISABLEUSER);
        e.getFieldKeys().add(AUDITUSER);
        e.getFieldKeys().add(ENABLETIME);
        e.getFieldKeys().add(DISABLETIME);
        e.getFieldKeys().add(AUDITTIME);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        // The current user is loaded once from bos_user, and the same object is stamped on every
        // entity in the batch.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        DynamicObject[] entities = e.getDataEntities();
        // Each entity gets its own new Date, so timestamps within one batch can differ slightly.
        for (DynamicObject obj : entities) {
            switch (opKey){
                case "enable":
                    obj.set(ENABLEUSER, userObj);
                    obj.set(ENABLETIME, new Date());
                    // Enabling clears the disable stamp and disabling clears the enable stamp, so
                    // after either operation at most one of the two pairs is set.
                    obj.set(DISABLEUSER,null);
                    obj.set(DISABLETIME,null);
                    break;
                case "disable":
                    obj.set(ENABLEUSER, null);
                    obj.set(ENABLETIME, null);
                    obj.set(DISABLEUSER,userObj);
                    obj.set(DISABLETIME,new Date());
                    break;
                case "audit":
                    obj.set(AUDITUSER, userObj);
                    obj.set(AUDITTIME, new Date());
                    break;
                // Unaudit clears only the audit stamp and leaves the enable and disable stamps as
                // they are. Any other operation key changes nothing.
                case "unaudit":
                    obj.set(AUDITUSER, null);
                    obj.set(AUDITTIME, null);
                    break;
                default:break;
            }
        }

    }
}
