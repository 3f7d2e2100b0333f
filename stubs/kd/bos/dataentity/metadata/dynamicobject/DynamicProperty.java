/* Stand-in of the Kingdee Cosmic platform (kd.bos): a simple property of a dynamic type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private IDataEntityType parent;
    private Object emptyValue;
    private String kind;

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** A field of the kind that the form declares (text, decimal, integer, long, boolean, date): never set, it gives
     * its kind's empty value ("", 0, false; a date null). */
    public DynamicProperty(String name, String kind) {
        this(name);
        this.kind = kind;
        switch (kind) {
            case "text":
                emptyValue = "";
                break;
            case "decimal":
                emptyValue = java.math.BigDecimal.ZERO;
                break;
            case "integer":
                emptyValue = 0;
                break;
            case "long":
                emptyValue = 0L;
                break;
            case "boolean":
                emptyValue = Boolean.FALSE;
                break;
            case "date":
                break;
            default:
                throw new IllegalArgumentException("field kind not known: " + kind + " of " + name);
        }
    }

    /** Notes the kind of a number or check box value set on this property and gives the value in that kind: a decimal
     * field keeps whole numbers set on it as decimals. Its empty value (0, false) is what a field never set gives; a text
     * or combo field never set stays null. A declared field keeps its kind: a text field keeps a number set on it as
     * text, a number field the number in its kind. */
    public Object noteValue(Object value) {
        if (kind != null) {
            if ("text".equals(kind) && value instanceof Number) {
                return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString();
            }
            if (value instanceof Number && !"text".equals(kind)) {
                return "integer".equals(kind) ? (Object) ((Number) value).intValue()
                    : "long".equals(kind) ? (Object) ((Number) value).longValue()
                    : "decimal".equals(kind) && !(value instanceof java.math.BigDecimal) ? new java.math.BigDecimal(value.toString()) : value;
            }
            return value;
        }
        if (value instanceof java.math.BigDecimal) {
            emptyValue = java.math.BigDecimal.ZERO;
        } else if (value instanceof Number && emptyValue instanceof java.math.BigDecimal) {
            return new java.math.BigDecimal(value.toString());
        } else if (value instanceof Long || value instanceof Integer) {
            emptyValue = value instanceof Long ? (Object) 0L : (Object) 0;
        } else if (value instanceof Boolean) {
            emptyValue = Boolean.FALSE;
        }
        return value;
    }

    public Object getEmptyValue() {
        return emptyValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(captionOrName());
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** The caption the product's registration gives the field (by entity and "entry.field"), else its name. */
    private String captionOrName() {
        IDataEntityType owner = parent;
        String path = name;
        while (owner != null && owner.getParent() != null) {
            path = owner.getName() + "." + path;
            owner = owner.getParent();
        }
        String caption = owner == null ? null : kd.bos.host.Registry.caption(owner.getName(), path);
        return caption == null ? name : caption;
    }
}
