/* Stand-in of the Kingdee Cosmic platform (kd.bos): a type named by its entity number (or entry key).
 * It holds the fields that the registration declares and the properties that the data set on its objects, and grows when data sets a new one. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    @Override
    public LocaleString getDisplayName() {
        String caption = parent != null ? null : kd.bos.host.Registry.caption(name, "-");
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The property of that name, made from the value when the type has none yet. */
    public IDataEntityProperty ensure(String propName, Object value) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        DynamicProperty np;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (item == null || item.getName() == null) {
                item = entryType(propName);
            }
            np = new EntryProp(propName, item);
        } else if (value instanceof DynamicObject) {
            np = new BasedataProp(propName, ((DynamicObject) value).getDataEntityType().getName());
        } else {
            np = new DynamicProperty(propName);
        }
        np.setParent(this);
        properties.add(np);
        return np;
    }

    /** The item type of the entry of that name, made when the type has none yet. */
    public DynamicObjectType entryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType();
        }
        EntityType item = new EntityType(entryName);
        item.setParent(this);
        if (isMainType()) {
            // the entry's basedata fields that the registration declares ("basedata <entity> <entry>.<field> <base>")
            for (String[] field : kd.bos.host.Registry.declaredFields("basedata", name)) {
                if (field[0].startsWith(entryName + ".")) {
                    BasedataProp prop = new BasedataProp(field[0].substring(entryName.length() + 1), field[1]);
                    prop.setParent(item);
                    item.getProperties().add(prop);
                }
            }
            item.declareFields(name, entryName);
        }
        return item;
    }

    /** Adds the fields whose kind the registration declares on the entity ("field <entity> <[entry.]field> <kind>"):
     * the header's (entry null) or that entry's. */
    public void declareFields(String entity, String entry) {
        String prefix = entry == null ? "" : entry + ".";
        for (String[] field : kd.bos.host.Registry.declaredFields("field", entity)) {
            String fieldName = field[0].substring(Math.min(prefix.length(), field[0].length()));
            if (field[0].startsWith(prefix) && fieldName.indexOf('.') < 0 && properties.get(fieldName) == null) {
                DynamicProperty prop = new DynamicProperty(fieldName, field[1]);
                prop.setParent(this);
                properties.add(prop);
            }
        }
    }

    /** The main type of a reference property, or null. */
    public String baseEntityOf(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    public boolean isMainType() {
        return parent == null && name != null && EntityMetadataCache.isKnown(name);
    }
}
