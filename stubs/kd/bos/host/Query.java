/* Stand-in of the Kingdee Cosmic platform (kd.bos): queries on the store. A select string is read as Cosmic writes it
 * ("id, billno, treeentryentity.material.number matnumber"): one row per row of the entry it names; a dotted path follows
 * entries and references to the stored record; a column is named by its alias or by the path as written. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** A header with one row of each entry of the chain (or none). */
    static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> rows = new LinkedHashMap<>();

        Ctx(DynamicObject header) {
            this.header = header;
        }
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(select);
        List<String> paths = new ArrayList<>();
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        List<Ctx> rows = matching(entity, paths, filters);
        sort(rows, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Ctx ctx : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] c : columns) {
                row.set(c[1], resolve(ctx, c[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** The stored headers of which a row meets all the filters. */
    public static List<DynamicObject> headers(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Ctx ctx : matching(entity, new ArrayList<>(), filters)) {
            if (!found.contains(ctx.header)) {
                found.add(ctx.header);
            }
        }
        return found;
    }

    private static List<Ctx> matching(String entity, List<String> paths, QFilter[] filters) {
        List<QFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                    paths.addAll(f.properties());
                }
            }
        }
        List<String> chain = chain(EntityMetadataCache.getDataEntityType(entity), paths);
        List<Ctx> out = new ArrayList<>();
        for (DynamicObject header : Store.all(entity)) {
            for (Ctx ctx : expand(header, chain)) {
                boolean ok = true;
                for (QFilter f : fs) {
                    if (!f.test(p -> resolve(ctx, p))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    out.add(ctx);
                }
            }
        }
        return out;
    }

    public static List<String[]> columnsOf(String select) {
        return columns(select);
    }

    static List<String[]> columns(String select) {
        List<String[]> cols = new ArrayList<>();
        if (select == null) {
            return cols;
        }
        for (String item : select.split(",(?![^(]*\\))")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length > 1 ? words[words.length - 1] : words[0];
            cols.add(new String[] {words[0], alias});
        }
        return cols;
    }

    /** The longest chain of entries that the paths name, from the header down. */
    private static List<String> chain(DynamicObjectType type, Collection<String> paths) {
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType t = type;
            for (String seg : path.split("\\.")) {
                IDataEntityProperty p = t.getProperty(seg);
                if (p == null && t == type) {
                    DynamicObjectType sub = subEntry(type, seg, chain);
                    if (sub != null) {
                        t = sub;
                        continue;
                    }
                }
                if (!(p instanceof EntryProp)) {
                    break;
                }
                chain.add(seg);
                t = ((EntryProp) p).getItemType();
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    /** A sub-entry named without its parent entry: fills the chain with the parent and the sub-entry. */
    private static DynamicObjectType subEntry(DynamicObjectType type, String name, List<String> chain) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty sub = ((EntryProp) p).getItemType().getProperty(name);
                if (sub instanceof EntryProp) {
                    chain.add(p.getName());
                    chain.add(name);
                    return ((EntryProp) sub).getItemType();
                }
            }
        }
        return null;
    }

    private static List<Ctx> expand(DynamicObject header, List<String> chain) {
        List<Ctx> out = new ArrayList<>();
        expand(header, header, chain, 0, new LinkedHashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject header, DynamicObject current, List<String> chain, int level,
        Map<String, DynamicObject> rows, List<Ctx> out) {
        if (level == chain.size()) {
            Ctx ctx = new Ctx(header);
            ctx.rows.putAll(rows);
            out.add(ctx);
            return;
        }
        String entry = chain.get(level);
        Object v = current == null ? null : current.get(entry);
        List<DynamicObject> list = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new ArrayList<>();
        if (list.isEmpty()) {
            rows.put(entry, null);
            expand(header, null, chain, level + 1, rows, out);
            rows.remove(entry);
            return;
        }
        for (DynamicObject row : list) {
            rows.put(entry, row);
            expand(header, row, chain, level + 1, rows, out);
            rows.remove(entry);
        }
    }

    static Object resolve(Ctx ctx, String path) {
        if (path.startsWith("concat(") && path.endsWith(")")) {
            return concat(ctx, path);
        }
        String[] segs = path.split("\\.");
        DynamicObject obj = ctx.header;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (ctx.rows.containsKey(seg)) {
                obj = ctx.rows.get(seg);
                if (obj == null) {
                    return null;
                }
                if (i == segs.length - 1) {
                    return obj.getPkValue();
                }
                continue;
            }
            Object value = obj.get(seg);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows.isEmpty()) {
                    return null;
                }
                value = rows.get(0);
                if (i == segs.length - 1) {
                    return ((DynamicObject) value).getPkValue();
                }
                obj = (DynamicObject) value;
                continue;
            }
            if (i == segs.length - 1) {
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                if (value == null && obj.getDataEntityType().getProperty(seg) instanceof kd.bos.entity.property.BasedataProp) {
                    return 0L; // an empty basedata field reads as id 0, as its column holds
                }
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
            }
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject ref = (DynamicObject) value;
            DynamicObject stored = Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
            obj = stored != null ? stored : ref;
        }
        return obj.getPkValue();
    }

    private static void sort(List<Ctx> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String> keys = Arrays.asList(orderBy.split(","));
        rows.sort((a, b) -> {
            for (String key : keys) {
                String[] words = key.trim().split("\\s+");
                int c = QFilter.order(resolve(a, words[0]), resolve(b, words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = -c;
                }
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
    }

    /** concat(a,b,...): the texts of the paths joined (an empty value adds nothing). */
    private static Object concat(Ctx ctx, String path) {
        StringBuilder sb = new StringBuilder();
        for (String arg : path.substring("concat(".length(), path.length() - 1).split(",")) {
            Object v = resolve(ctx, arg.trim());
            sb.append(v == null ? "" : v);
        }
        return sb.toString();
    }
}
