/* Stand-in of the Kingdee Cosmic platform (kd.bos): a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** The database route key of the entity; every route is the one H2 database here. */
    default String getDBRouteKey() {
        return "scm";
    }
}
