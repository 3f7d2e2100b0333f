/* Stand-in of the Kingdee Cosmic platform (kd.bos): the target data of a push, by entity key (the main entity's
 * number for the bills, an entry key for the rows). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity data) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(data);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = byKey.get(entityKey);
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> data) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(data);
    }
}
