/* Stand-in of the Kingdee Cosmic platform (kd.bos): user services */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {

    /** The current user's stored bos_user record (an id-only one when it is not stored). */
    public static DynamicObject getCurrentUser(String selectProperties) {
        // Ignores selectProperties, unlike the platform, which loads those fields.
        return Store.ref("bos_user", RequestContext.get().getCurrUserId());
    }


    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
