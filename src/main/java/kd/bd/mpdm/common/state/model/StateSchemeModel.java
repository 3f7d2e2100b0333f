package kd.bd.mpdm.common.state.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单据的状态流转方案：规则按规则行ID。
 */
public class StateSchemeModel {

    private Long id;

    private String billform;

    private final Map<Long, StateRuleModel> stateRuleModels = new LinkedHashMap<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillform() {
        return billform;
    }

    public void setBillform(String billform) {
        this.billform = billform;
    }

    public Map<Long, StateRuleModel> getStateRuleModels() {
        return stateRuleModels;
    }
}
