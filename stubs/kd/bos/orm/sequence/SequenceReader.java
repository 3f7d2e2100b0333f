/* Stand-in of the Kingdee Cosmic platform (kd.bos): sequences of ids */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** Gives each object without a primary key a new id. */
    public void autoSetPrimaryKey(DynamicObject[] objects, IDataEntityType type) {
        for (DynamicObject obj : objects) {
            if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
                obj.set("id", ID.genLongId());
            }
        }
    }
}
