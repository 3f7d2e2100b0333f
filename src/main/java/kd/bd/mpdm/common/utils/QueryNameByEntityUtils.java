/*
 * Resolves field and entry display names from cached entity metadata to build user messages.
 * findProperty is the shared search: header properties first, then a depth-first descent into each
 * entry's item type, so the first match in that order wins when keys repeat. The public methods
 * differ only in what they return on a miss and in whether they prefix the owning entry's name.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 按实体查询字段、分录的显示名称（用于提示信息）。
 */
public class QueryNameByEntityUtils {

    private QueryNameByEntityUtils() {
    }

    /**
     * 字段标识 -> 显示名称；实体上找不到的字段不在结果中。
     */
    public static Map<String, String> queryNameMap(Set<String> fieldSet, String entityNumber) {
        // Fields with no name found are dropped, so the map can be smaller than fieldSet.
        Map<String, String> nameMap = new HashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            String name = queryName(field, entityNumber);
            if (name != null) {
                nameMap.put(field, name);
            }
        }
        return nameMap;
    }

    /**
     * 字段（单据头或任一分录上）的显示名称，找不到时为null。
     */
    public static String queryName(String field, String entityNumber) {
        IDataEntityProperty property = findProperty(EntityMetadataCache.getDataEntityType(entityNumber), field);
        return property == null ? null : property.getDisplayName().getLocaleValue();
    }

    /**
     * 分录的显示名称，找不到时为null。
     */
    public static String getEntryName(String entryKey, String entityNumber) {
        IDataEntityProperty property = findProperty(EntityMetadataCache.getDataEntityType(entityNumber), entryKey);
        // A name is returned only when the key is itself an entry. A plain field with that key
        // gives null.
        return property instanceof EntryProp ? property.getDisplayName().getLocaleValue() : null;
    }

    /**
     * 分录字段的显示名称，前面加上所在分录的显示名称：“分录.字段”；单据头字段只给字段名称。
     */
    public static String queryNameAndEntry(String field, String entityNumber) {
        IDataEntityProperty property = findProperty(EntityMetadataCache.getDataEntityType(entityNumber), field);
        // On a miss the key itself is returned, so the message still shows something.
        if (property == null) {
            return field;
        }
        String name = property.getDisplayName().getLocaleValue();
        IDataEntityType owner = property.getParent();
        // A property whose owning type has a parent lives inside an entry. That entry is looked up
        // by the owning type's name in the parent type, giving for example "Entries.Quantity".
        if (owner != null && owner.getParent() != null) {
            IDataEntityProperty entry = findProperty(owner.getParent(), owner.getName());
            if (entry != null) {
                return entry.getDisplayName().getLocaleValue() + "." + name;
            }
        }
        return name;
    }

    private static IDataEntityProperty findProperty(IDataEntityType type, String field) {
        // Direct properties are checked first, so a header field shadows an entry field with the
        // same key.
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equals(field)) {
                return property;
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            // Recurses, so fields of entries nested inside entries are found as well.
            if (property instanceof EntryProp) {
                IDataEntityProperty found = findProperty(((EntryProp) property).getItemType(), field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
