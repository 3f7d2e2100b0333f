/*
 * Checks that a bill's model levels do not move an existing tree node under a different parent. It
 * maps config ids to level numbers and indexes every stored node by level number plus name, with
 * its stored parent. It then walks the bill's adjacent level pairs and stops at the first node
 * whose stored parent differs from the bill's. The package-private overload takes the entities and
 * level chain as arguments, so other model trees can reuse the same check.
 */
package kd.bd.mpdm.common.modeltype.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 机型树校验：机型按级次（一级modelone、二级modeltwo、三级modeltrd）挂在上一级下，
 * 节点为“级次标识+名称”，已存在的节点不能再挂到另一个上级下。
 */
public class EngineTypeInsertDeleteTreeCheckUtil {

    private static final String[] LEVELS = {"modelone", "modeltwo", "modeltrd"};

    private EngineTypeInsertDeleteTreeCheckUtil() {
    }

    /**
     * 校验插入单据的各级机型，有节点会有两个上级时把该节点加入errorinfo并返回false。
     */
    public static boolean insert(Map<String, String> sourceMap, List<String> errorinfo) {
        return insert(sourceMap, errorinfo, "mpdm_engineequipmodel", "mpdm_enginetypeconfig", LEVELS);
    }

    static boolean insert(Map<String, String> sourceMap, List<String> errorinfo, String modelEntity,
                          String configEntity, String[] levels) {
        Map<Long, String> levelById = new HashMap<>(8);
        for (DynamicObject config : QueryServiceHelper.query(configEntity, "id,number", null)) {
            levelById.put(config.getLong("id"), config.getString("number"));
        }
        // 已存在节点 -> 其上级节点
        Map<String, String> parentByNode = new HashMap<>(16);
        for (DynamicObject node : QueryServiceHelper.query(modelEntity, "group,name,pnodeid", null)) {
            // The node key is the config number of the node's group followed by its name, for
            // example modeltwoB. The stored pnodeid is compared below against a key of that same
            // form.
            parentByNode.put(levelById.get(node.getLong("group")) + node.getString("name"), node.getString("pnodeid"));
        }
        for (int i = 1; i < levels.length; i++) {
            String value = sourceMap.get(levels[i]);
            String parentValue = sourceMap.get(levels[i - 1]);
            // A pair is skipped when either side is empty. So if modeltwo is blank, modeltrd is
            // not checked against modelone.
            if (isEmpty(value) || isEmpty(parentValue)) {
                continue;
            }
            String existParent = parentByNode.get(levels[i] + value);
            // Example: the bill has modelone A and modeltwo B, and the stored node modeltwoB has
            // parent modeloneX. This is a conflict, so B is added to errorinfo and false is
            // returned. A node that is not stored yet passes.
            if (!isEmpty(existParent) && !existParent.equals(levels[i - 1] + parentValue)) {
                errorinfo.add(value);
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
