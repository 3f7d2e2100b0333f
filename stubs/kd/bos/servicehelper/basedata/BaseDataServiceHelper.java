/* Stand-in of the Kingdee Cosmic platform (kd.bos): base-data services */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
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

    /** Unit conversion records (bd_measureunitconv: material (empty = any), srcunit, desunit, numerator, denominator). */
    private static final String MU_CONV = "bd_measureunitconv";

    /**
     * The conversion from srcUnitId to desUnitId for the material (its own record before a general one; a record the
     * other way round is given inverted; a unit to itself is 1:1), or null.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject found = null;
        if (srcUnitId.equals(desUnitId)) {
            found = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(MU_CONV));
            found.set("numerator", 1);
            found.set("denominator", 1);
            return found;
        }
        for (DynamicObject conv : Store.all(MU_CONV)) {
            long material = conv.getLong("material_id");
            if (material != 0L && material != materialId) {
                continue;
            }
            long src = conv.getLong("srcunit_id");
            long des = conv.getLong("desunit_id");
            DynamicObject hit = null;
            if (src == srcUnitId && des == desUnitId) {
                hit = conv;
            } else if (src == desUnitId && des == srcUnitId) {
                hit = new DynamicObject(conv.getDataEntityType());
                hit.set("srcunit", srcUnitId);
                hit.set("desunit", desUnitId);
                hit.set("numerator", conv.get("denominator"));
                hit.set("denominator", conv.get("numerator"));
            }
            if (hit != null && (found == null || material != 0L)) {
                found = hit;
            }
        }
        return found;
    }

    /** The units that convert to or from the base unit for the material (its own and general conversion records). */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convType, Boolean onlyFixed) {
        List<Long> units = new ArrayList<>();
        for (DynamicObject conv : Store.all(MU_CONV)) {
            long material = conv.getLong("material_id");
            if (material != 0L && material != materialId) {
                continue;
            }
            long src = conv.getLong("srcunit_id");
            long des = conv.getLong("desunit_id");
            long other = src == baseUnitId ? des : des == baseUnitId ? src : 0L;
            if (other != 0L && !units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }


    /** The accounting org's base currency and exchange rate table, from its stored accounting system record
     *  (bd_accountingsys_base: baseacctorg, basecurrency, exratetable): {baseCurrencyID, exchangeRateTableID}, or empty. */
    public static Map<String, Long> getBaseAccountingInfo(Long acctOrgId) {
        Map<String, Long> info = new HashMap<>(2);
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrency,exratetable",
            new QFilter[] {new QFilter("baseacctorg", "=", acctOrgId)});
        if (row != null) {
            info.put("baseCurrencyID", row.getLong("basecurrency"));
            info.put("exchangeRateTableID", row.getLong("exratetable"));
        }
        return info;
    }
}
