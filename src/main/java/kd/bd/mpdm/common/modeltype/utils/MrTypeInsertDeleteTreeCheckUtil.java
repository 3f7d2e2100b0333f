/*
 * Checks the maintenance model tree with the same parent-conflict rule as the engine model check,
 * but with its own model and config entities and a four-level chain.
 */
package kd.bd.mpdm.common.modeltype.utils;

import java.util.List;
import java.util.Map;

/**
 * 保养机型树校验：级次为一级modelone、保养一级modelmpdone、二级modeltwo、三级modeltrd，
 * 已存在的节点不能再挂到另一个上级下。
 */
public class MrTypeInsertDeleteTreeCheckUtil {

    /**
     * modelmpdone sits between modelone and modeltwo, so a modeltwo node's parent is checked
     * against modelmpdone, not modelone.
     */
    private static final String[] LEVELS = {"modelone", "modelmpdone", "modeltwo", "modeltrd"};

    private MrTypeInsertDeleteTreeCheckUtil() {
    }

    /**
     * 校验插入单据的各级保养机型，有节点会有两个上级时把该节点加入errorinfo并返回false。
     */
    public static boolean insert(Map<String, String> sourceMap, List<String> errorinfo) {
        return EngineTypeInsertDeleteTreeCheckUtil.insert(sourceMap, errorinfo, "mpdm_maintenequipmodel",
                "mpdm_mrtypeconfigtable", LEVELS);
    }
}
