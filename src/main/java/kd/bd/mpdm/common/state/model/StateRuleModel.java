/*
 * Plain holder for one state-transition rule: the operation, the target field, the target state
 * id, a set of pre-states and a message.
 */
package kd.bd.mpdm.common.state.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 状态流转规则：执行操作（billstate）后，将单据字段（billfield）置为状态（billstateid）；
 * 设置了前置状态时，只有单据当前状态在其中才允许执行，否则提示规则的消息。
 */
public class StateRuleModel {

    private String billstate;

    private String billfield;

    private Long billstateid;

    /**
     * Pre-states have no setter. Callers add to the live set returned by getPreStates, which is
     * never null.
     */
    private final Set<Long> preStates = new HashSet<>(8);

    private String errorMsg;

    public String getBillstate() {
        return billstate;
    }

    public void setBillstate(String billstate) {
        this.billstate = billstate;
    }

    public String getBillfield() {
        return billfield;
    }

    public void setBillfield(String billfield) {
        this.billfield = billfield;
    }

    public Long getBillstateid() {
        return billstateid;
    }

    public void setBillstateid(Long billstateid) {
        this.billstateid = billstateid;
    }

    public Set<Long> getPreStates() {
        return preStates;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
