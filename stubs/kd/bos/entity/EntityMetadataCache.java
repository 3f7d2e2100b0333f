/* Stand-in of the Kingdee Cosmic platform (kd.bos): the main types, by entity number, made when first asked for. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::newType);
    }

    public static synchronized boolean isKnown(String entityNumber) {
        return TYPES.containsKey(entityNumber);
    }

    public static synchronized void reset() {
        TYPES.clear();
    }

    /** A new main type with the basedata fields and the fields of a declared kind that the product's registration gives
     * ("basedata <entity> <field> <base>", "field <entity> <field> <kind>"). */
    private static MainEntityType newType(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        for (String[] field : kd.bos.host.Registry.declaredFields("basedata", entityNumber)) {
            if (field[0].contains(".")) {
                continue; // an entry's field: its entry type declares it
            }
            kd.bos.entity.property.BasedataProp prop = new kd.bos.entity.property.BasedataProp(field[0], field[1]);
            prop.setParent(type);
            type.getProperties().add(prop);
        }
        type.declareFields(entityNumber, null);
        return type;
    }

    /** The table of an entity or of one of its entries (by key), as BOTP links name it. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return new kd.bos.entity.botp.runtime.TableDefine(entityNumber, entityKey);
    }
}
