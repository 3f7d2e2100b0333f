/* Stand-in of the Kingdee Cosmic platform (kd.bos): the main types, by entity number, made when first asked for. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    public static synchronized boolean isKnown(String entityNumber) {
        return TYPES.containsKey(entityNumber);
    }

    /** Sets the caption that getDisplayName() of the entity (or of one of its properties) gives. */
    public static void setCaption(String entityNumber, String property, String caption) {
        MainEntityType type = getDataEntityType(entityNumber);
        if (property == null) {
            type.setDisplayName(new LocaleString(caption));
        } else {
            ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) type.ensure(property, null))
                .setDisplayName(new LocaleString(caption));
        }
    }

    public static synchronized void reset() {
        TYPES.clear();
    }
}
