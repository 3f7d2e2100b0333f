package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MPDMMftGenStocksUtils {

    /**
     * 替代行的pid指向同一替代方案的主料行,主料行pid为0
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            Map<Object, Object> mainEntryIds = new HashMap<>(16);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && stockEntry.getBoolean("ismainreplace")) {
                    mainEntryIds.put(replacePlan.getPkValue(), stockEntry.getPkValue());
                }
            }
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject replacePlan = stockEntry.getDynamicObject("replaceplan");
                if (replacePlan != null && mainEntryIds.containsKey(replacePlan.getPkValue())) {
                    stockEntry.set("pid", stockEntry.getBoolean("ismainreplace") ? Long.valueOf(0L)
                            : mainEntryIds.get(replacePlan.getPkValue()));
                }
            }
        }
    }

    /**
     * 按工序计划中工序号(及工序序列)相同的工序行,更新清单分录的工序与工作中心
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        String oprNo = stockEntry.getString("oprno");
        if (StringUtils.isEmpty(oprNo)) {
            return;
        }
        String processSeq = stockEntry.getString("processseq");
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            if (oprNo.equals(opr.getString("oprno"))
                    && (StringUtils.isEmpty(processSeq) || processSeq.equals(opr.getString("processseq")))) {
                stockEntry.set("workprocedureid", opr);
                stockEntry.set("oprworkcenter", opr.get("oprworkcenter"));
                return;
            }
        }
    }
}
