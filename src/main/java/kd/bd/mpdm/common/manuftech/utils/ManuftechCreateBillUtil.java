/*
 * Fills process plan rows from an order entry and a route. Order entries are first read into a map
 * keyed by entry id. Then each method copies route sequence, route operation and activity values
 * into a row the caller supplies. setPorValue reads the sequence rows, so it runs after they are
 * filled. Quantity, org and plan times come from the order entry only when one is given; otherwise
 * only route values and the default status are set.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按工单分录与工艺路线填写工序计划：工序序列取工艺路线序列（entryentity），工序取工艺路线工序（processentry）
 */
public class ManuftechCreateBillUtil {

    /** 新工序的状态：计划 */
    public static final String OPR_STATUS_PLAN = "B";

    /**
     * 查询工单分录信息：org、billno、entryid、entryseq、material、qty、baseqty、unit、baseunit、planbegintime、planendtime
     *
     * @param entrymap 放入 工单分录id -> 分录信息
     */
    public static void getOrderEntityMap(String orderEntity, Set<Object> entryIds, Map<Object, DynamicObject> entrymap) {
        // Null or empty ids skip the query and leave the map untouched.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // The aliases flatten each entry onto its header row, so one result row carries header
        // fields and entry fields under the alias names.
        String select = "id,billno,org,treeentryentity.id entryid,treeentryentity.seq entryseq,"
            + "treeentryentity.material material,treeentryentity.qty qty,treeentryentity.baseqty baseqty,"
            + "treeentryentity.unit unit,treeentryentity.baseunit baseunit,"
            + "treeentryentity.planbegintime planbegintime,treeentryentity.planendtime planendtime";
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        for (DynamicObject row : QueryServiceHelper.query(orderEntity, select, new QFilter[] {filter})) {
            // Keys are Long entry ids; a later row for the same id replaces the earlier one, and
            // existing entries for other ids stay.
            entrymap.put(row.getLong("entryid"), row);
        }
    }

    /**
     * 工序序列取工艺路线序列的值
     */
    public static void setProEntryEntityValue(DynamicObject routeSeq, DynamicObject orderEntry, DynamicObject proEntry) {
        proEntry.set("processseq", routeSeq.getString("processseq"));
        proEntry.set("processseqname", routeSeq.getString("processseqname"));
        proEntry.set("seqtype", routeSeq.getString("seqtype"));
        // The route sequence id is stored as text, linking the row back to its source.
        proEntry.set("sourceseqid", routeSeq.getPkValue().toString());
    }

    /**
     * 工序取工艺路线工序的值；工序数量 = 工单数量 × 工序数量 / 表头数量，计划时间取工单分录的计划时间
     */
    public static void setOprEntryEntityValue(DynamicObject routeOpr, DynamicObject orderEntry, DynamicObject oprEntry) {
        oprEntry.set("oprparent", routeOpr.getString("processseq"));
        oprEntry.set("oprno", routeOpr.getString("oprno"));
        oprEntry.set("oprsourceentryid", routeOpr.getPkValue().toString());
        oprEntry.set("oproperation", routeOpr.getDynamicObject("operation"));
        oprEntry.set("oprworkcenter", routeOpr.getDynamicObject("workcenter"));
        oprEntry.set("oprctrlstrategy", routeOpr.getDynamicObject("ctrlstrategy"));
        oprEntry.set("oprdescription", routeOpr.getString("description"));
        oprEntry.set("oprunit", routeOpr.getDynamicObject("oprunit"));
        oprEntry.set("headunit", routeOpr.getDynamicObject("headunit"));
        oprEntry.set("headqty", routeOpr.getBigDecimal("headqty"));
        oprEntry.set("operationqty", routeOpr.getBigDecimal("operationqty"));
        oprEntry.set("basebatchqty", routeOpr.getBigDecimal("basebatchqty"));
        oprEntry.set("oprstandardqty", routeOpr.getBigDecimal("standardqty"));
        oprEntry.set("upperratio", routeOpr.getBigDecimal("upperratio"));
        oprEntry.set("floorratio", routeOpr.getBigDecimal("floorratio"));
        // Only an empty status becomes plan, so refilling a row keeps a status it already has.
        if (oprEntry.getString("oprstatus").isEmpty()) {
            oprEntry.set("oprstatus", OPR_STATUS_PLAN);
        }
        if (orderEntry == null) {
            return;
        }
        oprEntry.set("oprorg", orderEntry.get("org"));
        // Example: order qty 10, operationqty 3 and headqty 2 give 10 × 3 / 2 = 15, at scale 10,
        // half up, trailing zeros stripped. A zero head qty keeps the order qty and avoids
        // dividing by zero.
        BigDecimal headQty = routeOpr.getBigDecimal("headqty");
        BigDecimal qty = orderEntry.getBigDecimal("qty");
        if (headQty.signum() != 0) {
            qty = qty.multiply(routeOpr.getBigDecimal("operationqty")).divide(headQty, 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        }
        oprEntry.set("oprqty", qty);
        oprEntry.set("oprplanbegintime", orderEntry.getDate("planbegintime"));
        oprEntry.set("oprplanfinishtime", orderEntry.getDate("planendtime"));
    }

    /**
     * 工序活动取工艺路线工序的活动（actsubentryentity）
     */
    public static void setActSubEntryEntityValue(DynamicObject routeOpr, DynamicObject orderEntry, DynamicObject oprEntry) {
        // Activities are appended, not replaced, so a second call duplicates them; seq is the row
        // count after adding, giving 1, 2, 3 when the collection starts empty.
        DynamicObjectCollection acts = oprEntry.getDynamicObjectCollection("actsubentryentity");
        for (DynamicObject routeAct : routeOpr.getDynamicObjectCollection("actsubentryentity")) {
            DynamicObject act = acts.addNew();
            act.set("processstage", routeAct.getString("processstage"));
            act.set("actactivity", routeAct.getDynamicObject("actactivity"));
            act.set("actstandardformula", routeAct.getDynamicObject("actstandardformula"));
            act.set("actstandardformula1", routeAct.getDynamicObject("actstandardformula1"));
            act.set("actqty", routeAct.getBigDecimal("actqty"));
            act.set("seq", acts.size());
        }
    }

    /**
     * 单据头的主工序序列：序列类型为主序列（A）的工序序列，没有时取第一个工序序列
     */
    public static void setPorValue(DynamicObject manuftech, String field) {
        // Without sequence rows the header field is cleared.
        DynamicObjectCollection pros = manuftech.getDynamicObjectCollection("proentryentity");
        if (pros.isEmpty()) {
            manuftech.set(field, null);
            return;
        }
        DynamicObject main = pros.get(0);
        // The first row of type A wins; rows of types B, A, A pick the second, and with no A the
        // first row is used.
        for (DynamicObject pro : pros) {
            if ("A".equals(pro.getString("seqtype"))) {
                main = pro;
                break;
            }
        }
        manuftech.set(field, main.getString("processseq"));
    }
}
