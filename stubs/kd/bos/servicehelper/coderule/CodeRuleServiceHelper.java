/* Stand-in of the Kingdee Cosmic platform (kd.bos): bill numbers from a counter per entity */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {

    /** The next number of the entity: its number followed by a counter above its stored bills' count. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        // Ignores dataEntity and orgId, which the platform's code rules can use.
        int next = Store.all(entityNumber).size() + 1;
        String number;
        do {
            number = entityNumber.toUpperCase() + "-" + String.format("%05d", next++);
        } while (exists(entityNumber, number));
        return number;
    }

    private static boolean exists(String entityNumber, String number) {
        for (DynamicObject bill : Store.all(entityNumber)) {
            if (number.equals(bill.getString("billno"))) {
                return true;
            }
        }
        return false;
    }
}
