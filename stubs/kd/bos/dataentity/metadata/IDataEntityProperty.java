/* Stand-in of the Kingdee Cosmic platform (kd.bos): a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** The stored column of the property; every property a record holds is stored here, under its name. */
    default String getAlias() {
        return getName();
    }
}
