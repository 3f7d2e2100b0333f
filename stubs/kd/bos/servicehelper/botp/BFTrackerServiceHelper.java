/* Stand-in of the Kingdee Cosmic platform (kd.bos): the links between source and target bills */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Links;

public class BFTrackerServiceHelper {

    /** The target bills made from these bills, by target entity (from the link records the push writes). */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Links.targets(entityNumber, new HashSet<>(Arrays.asList(billIds)));
    }

    /** Whether a stored target bill was pushed from this bill. */
    public static boolean isPush(String entityNumber, Long billId) {
        return !Links.targets(entityNumber, new HashSet<>(Collections.singletonList(billId))).isEmpty();
    }
}
