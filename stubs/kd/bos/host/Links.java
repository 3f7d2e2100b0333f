/* Stand-in of the Kingdee Cosmic platform (kd.bos): the BOTP link table. Each link (source bill/row -> target bill/row)
 * is a record of the pseudo entity "botp_link" in the Store, so it is reset and rolled back with the store and an input
 * can give links under "data". The push writes links with add(); BFTrackerServiceHelper reads them. */
package kd.bos.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class Links {
    public static final String ENTITY = "botp_link";

    private Links() {
    }

    /** Records that target row (bill) tgtBillId/tgtEntryId of tgtEntity was made from srcBillId/srcEntryId of srcEntity. */
    public static void add(String srcEntity, Object srcBillId, Object srcEntryId, String tgtEntity, Object tgtBillId,
        Object tgtEntryId) {
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        link.set("sentity", srcEntity);
        link.set("sbillid", DynamicObject.toLong(srcBillId));
        link.set("sentryid", DynamicObject.toLong(srcEntryId));
        link.set("tentity", tgtEntity);
        link.set("tbillid", DynamicObject.toLong(tgtBillId));
        link.set("tentryid", DynamicObject.toLong(tgtEntryId));
        Store.put(link);
    }

    /** The target bills made from these source bills, by target entity; links to removed bills are left out. */
    public static Map<String, HashSet<Long>> targets(String srcEntity, Set<Long> srcBillIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (DynamicObject link : Store.all(ENTITY)) {
            String tgtEntity = link.getString("tentity");
            long tgtBillId = link.getLong("tbillid");
            if (srcEntity.equals(link.getString("sentity")) && srcBillIds.contains(link.getLong("sbillid"))
                && Store.get(tgtEntity, tgtBillId) != null) {
                map.computeIfAbsent(tgtEntity, k -> new HashSet<>()).add(tgtBillId);
            }
        }
        return map;
    }
}
