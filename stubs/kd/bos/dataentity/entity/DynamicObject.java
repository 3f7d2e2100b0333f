/* Stand-in of the Kingdee Cosmic platform (kd.bos): a data entity: values by property name on a type that grows
 * with the data. Getters of a field never set give the empty value of their kind. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    /** The names of the values this object holds. */
    public Iterable<String> valueNames() {
        return values.keySet();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.get(base) instanceof DynamicObject || type.baseEntityOf(base) != null) {
                DynamicObject ref = (DynamicObject) values.get(base);
                return ref == null ? Long.valueOf(0L) : ref.getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && p == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        if (p != null && !(p instanceof BasedataProp) && p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getEmptyValue();
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            if (type.baseEntityOf(base) != null) {
                set(base, value);
                return;
            }
        }
        if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            // a multi-language field holds its texts as the ORM does
            OrmLocaleValue texts = new OrmLocaleValue();
            texts.putAll((LocaleString) value);
            value = texts;
        }
        IDataEntityProperty p = type.ensure(name, value);
        if (p instanceof BasedataProp && value instanceof DynamicObject
            && ((DynamicObject) value).getDataEntityType().getParent() != null
            && !((BasedataProp) p).getBaseEntityId().equals(((DynamicObject) value).getDataEntityType().getName())) {
            // an entry row set on a basedata field of another entity: the field references that record of the row's id
            // (a field made from an entry row, as the push keeps its source rows, holds the row itself)
            value = ((DynamicObject) value).getPkValue();
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            value = id == 0L ? null : Store.ref(((BasedataProp) p).getBaseEntityId(), id);
        }
        if (value != null && p instanceof DynamicProperty && !(p instanceof BasedataProp) && !(p instanceof EntryProp)) {
            value = ((DynamicProperty) p).noteValue(value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).attach(this, p instanceof EntryProp ? ((EntryProp) p).getItemType() : null);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        set(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
