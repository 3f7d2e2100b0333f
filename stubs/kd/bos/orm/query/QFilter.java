/* Stand-in of the Kingdee Cosmic platform (kd.bos): a filter: property, compare operator, value, with and/or. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[] {"or", other});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The properties this filter and its nested filters name. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] n : nest) {
            names.addAll(((QFilter) n[1]).properties());
        }
        return names;
    }

    /** Evaluates the filter; values of properties come from the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean compare(Object actual) {
        // This stub evaluates only is-not-null, in, not-in, equals, not-equals, greater-than and
        // less-or-equal, and any other operator throws IllegalArgumentException, unlike the
        // platform filter, which also accepts operators such as like.
        switch (cp) {
            case QCP.is_notnull:
                return !(actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual));
            case QCP.in:
                return values().stream().anyMatch(v -> same(actual, v));
            case QCP.not_in:
                return values().stream().noneMatch(v -> same(actual, v));
            case QCP.equals:
                return same(actual, value);
            case QCP.not_equals:
                return !same(actual, value);
            default:
                int c = order(actual, value);
                switch (cp) {
                    case QCP.large_than:
                        return c > 0;
                    case QCP.less_equals:
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("compare operator not known: " + cp);
                }
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof long[]) {
            for (long l : (long[]) value) {
                list.add(l);
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** Equality across the kinds a stored value and a filter value can have (ids as Long or String...). */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            // an empty field equals the empty value of its column: "" or (numbers, basedata ids) 0
            return other == null || other.toString().isEmpty() || (other instanceof Number && number(other).signum() == 0);
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if ("true".equals(a.toString()) || "false".equals(a.toString())) {
            a = "true".equals(a.toString()) ? "1" : "0";
        }
        if ("true".equals(b.toString()) || "false".equals(b.toString())) {
            b = "true".equals(b.toString()) ? "1" : "0";
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nest.isEmpty() ? "" : " " + nest.size() + " nested");
    }
}
