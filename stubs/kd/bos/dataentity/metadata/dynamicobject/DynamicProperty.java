/* Stand-in of the Kingdee Cosmic platform (kd.bos): a simple property of a dynamic type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private IDataEntityType parent;
    private LocaleString displayName;

    public DynamicProperty(String name) {
        this.name = name;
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
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(captionOrName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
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
