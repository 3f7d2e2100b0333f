/* Stand-in of the Kingdee Cosmic platform (kd.bos): base-data services */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The base data of an entity that an org may use: those the org created and those shared globally (strategy 5). */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }

    /** The control strategy of a base-data entity, from the stored bos_ctrlstrategy record (entity, ctrlstrategy);
     *  global share ("5") when none is stored. */
    public static String getBdCtrlStrategy(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_ctrlstrategy", "ctrlstrategy",
            new QFilter("entity", "=", entityNumber).toArray());
        return row == null ? "5" : row.getString("ctrlstrategy");
    }

    /** After new base data is saved the platform assigns it to its use orgs; the stand-in keeps no use-org table. */
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }
}
