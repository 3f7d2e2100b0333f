/* Stand-in of the Kingdee Cosmic planning cloud's (msplan) IMPDMCheckInvLevelService: which materials of an org
   already have an inventory level, read from the stored msplan_invlevel records (createorg, material). */
package kd.bos.stand.msplan;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IMPDMCheckInvLevelService {

    public Set<Long> isexist(Long org, Set<Long> materials) {
        Set<Long> exist = new HashSet<>();
        QFilter filter = new QFilter("createorg", "=", org).and(new QFilter("material", "in", materials));
        for (DynamicObject row : QueryServiceHelper.query("msplan_invlevel", "material", filter.toArray())) {
            exist.add(row.getLong("material"));
        }
        return exist;
    }
}
