/* Stand-in of the Kingdee Cosmic platform (kd.bos): the in-memory store of saved records, by entity number and id.
 * References are kept as id-only objects and resolved to the stored record when a copy is loaded. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

public final class Store {
    private static final int DEPTH = 3;
    private static Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();
    private static final java.util.Set<String> TOUCHED = new java.util.LinkedHashSet<>();

    private Store() {
    }

    public static synchronized void reset() {
        data = new HashMap<>();
        TOUCHED.clear();
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The entity numbers that have a table. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** The stored records of an entity (the stored objects themselves). */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        return table(entity).get(DynamicObject.toLong(id));
    }

    /** Gives the record and its rows their ids where they have none, and stores a copy of it. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        table(entity).put(DynamicObject.toLong(obj.getPkValue()), copy(obj, -1));
        TOUCHED.add(entity + "/" + obj.getPkValue());
    }

    public static synchronized void remove(String entity, Object id) {
        table(entity).remove(DynamicObject.toLong(id));
        TOUCHED.add(entity + "/" + DynamicObject.toLong(id));
    }

    public static synchronized void resetTouched() {
        TOUCHED.clear();
    }

    /** entity/id of each record saved or removed since the last reset, in order. */
    public static synchronized List<String> touched() {
        return new ArrayList<>(TOUCHED);
    }

    /** A reference to a record: a copy of the stored one with its references resolved, or an id-only object. */
    public static DynamicObject ref(String entity, Object id) {
        return ref(entity, id, DEPTH);
    }

    private static synchronized DynamicObject ref(String entity, Object id, int depth) {
        DynamicObject stored = get(entity, id);
        if (stored != null && depth > 0) {
            return copy(stored, depth - 1);
        }
        DynamicObject only = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        only.set("id", DynamicObject.toLong(id));
        if (stored != null) {
            copyPlain(stored, only);
        }
        return only;
    }

    /** A loaded copy of a stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = get(entity, id);
        return stored == null ? null : copy(stored, DEPTH);
    }

    private static void copyPlain(DynamicObject from, DynamicObject to) {
        for (String name : from.valueNames()) {
            Object v = from.get(name);
            if (!(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                to.set(name, v);
            }
        }
    }

    /** A deep copy; references resolved to that depth (-1: kept as id-only objects). */
    public static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (String name : names(src)) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, depth));
                }
                dst.set(name, copyRows);
            } else if (v instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) v;
                DynamicObjectType t = r.getDataEntityType();
                if (t.getParent() == null && t.getName() != null && EntityMetadataCache.isKnown(t.getName())) {
                    dst.set(name, depth < 0 ? idOnly(r) : ref(t.getName(), r.getPkValue(), depth));
                } else {
                    dst.set(name, copy(r, depth));
                }
            } else if (v instanceof LocaleString) {
                LocaleString ls = new kd.bos.dataentity.entity.OrmLocaleValue();
                ls.putAll((LocaleString) v);
                dst.set(name, ls);
            } else {
                dst.set(name, v);
            }
        }
        return dst;
    }

    private static List<String> names(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        for (String n : obj.valueNames()) {
            names.add(n);
        }
        return names;
    }

    private static DynamicObject idOnly(DynamicObject r) {
        DynamicObject only = new DynamicObject(r.getDataEntityType());
        only.set("id", r.getPkValue());
        return only;
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (String name : names(obj)) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("seq") == null || row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> e : data.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    /** Puts the store back as it was at the snapshot; the records stored since are no longer touched. */
    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        TOUCHED.removeIf(key -> {
            String entity = key.substring(0, key.indexOf('/'));
            Long id = Long.valueOf(key.substring(key.indexOf('/') + 1));
            return table(entity).containsKey(id) && !snapshot.getOrDefault(entity, new LinkedHashMap<>()).containsKey(id);
        });
        data = snapshot;
    }
}
