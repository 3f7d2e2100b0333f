/*
 * Holds a bill's state rules keyed by rule line id; callers fill the returned map directly.
 */
package kd.bd.mpdm.common.state.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单据的状态流转方案：规则按规则行ID。
 */
public class StateSchemeModel {

    /**
     * LinkedHashMap keeps the rules in the order they were added.
     */
    private final Map<Long, StateRuleModel> stateRuleModels = new LinkedHashMap<>(8);

    public Map<Long, StateRuleModel> getStateRuleModels() {
        return stateRuleModels;
    }
}
