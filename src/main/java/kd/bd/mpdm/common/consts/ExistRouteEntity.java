/*
 * Holds six maps from a composed key to an existing route ID, split into main and alternative
 * routes and by route kind A, B or C. Callers fill and read them through the getters, which hand
 * out the mutable maps themselves, so every holder of one instance sees the same entries.
 */
package kd.bd.mpdm.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库中已存在的工艺路线：按工艺类型（A物料、B物料组、C通用）分主工艺路线与替代工艺路线，
 * 键为组织+版本+（替代号+）物料/物料控制组/分组，值为工艺路线ID。
 */
public class ExistRouteEntity {

    private final Map<String, Long> mainAMap = new HashMap<>(16);

    private final Map<String, Long> mainBMap = new HashMap<>(16);

    private final Map<String, Long> mainCMap = new HashMap<>(16);

    private final Map<String, Long> noMainAMap = new HashMap<>(16);

    private final Map<String, Long> noMainBMap = new HashMap<>(16);

    private final Map<String, Long> noMainCMap = new HashMap<>(16);

    public Map<String, Long> getMainAMap() {
        return mainAMap;
    }

    public Map<String, Long> getMainBMap() {
        return mainBMap;
    }

    public Map<String, Long> getMainCMap() {
        return mainCMap;
    }

    public Map<String, Long> getNoMainAMap() {
        return noMainAMap;
    }

    public Map<String, Long> getNoMainBMap() {
        return noMainBMap;
    }

    public Map<String, Long> getNoMainCMap() {
        return noMainCMap;
    }
}
