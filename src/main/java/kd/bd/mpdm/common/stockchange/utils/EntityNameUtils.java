/*
 * Resolves sibling entity names, checking the MRO_NAMES row before falling back to the shared
 * table in StockChangeUtils.
 */
package kd.bd.mpdm.common.stockchange.utils;

/**
 * 组件清单相关实体名：生产工单(0)、组件清单(1)、工序计划(2)、组件清单变更单(3)、清单变更记录单(4)；含工卡清单
 */
public class EntityNameUtils {

    private static final String[] MRO_NAMES = {"pom_mroorder", "pom_mrostock", "sfc_manftech", "pom_xmrostock",
        "pom_stockchangelog"};

    public static String getEntityName(int from, int to, String entityName) {
        // sfc_manftech and pom_stockchangelog also appear in the shared table, but they resolve
        // here first. For example, from 2 to 1 with sfc_manftech gives pom_mrostock.
        if (MRO_NAMES[from].equals(entityName)) {
            return MRO_NAMES[to];
        }
        return StockChangeUtils.getEntityName(from, to, entityName);
    }
}
