package kd.bd.mpdm.business.mftorder;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单合并
 */
public class OrderMergeHelper {

    /**
     * @param billnos 来源单据编号
     * @return 其中是合并单（pom_ordermerge）的单据编号
     */
    public static Set<String> queryMergeOrder(Set<String> billnos) {
        Set<String> found = new HashSet<>(16);
        if (billnos == null || billnos.isEmpty()) {
            return found;
        }
        for (DynamicObject row : QueryServiceHelper.query("pom_ordermerge", "billno",
            new QFilter[] {new QFilter("billno", "in", billnos)})) {
            found.add(row.getString("billno"));
        }
        return found;
    }
}
