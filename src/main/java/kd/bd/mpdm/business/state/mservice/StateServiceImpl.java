/*
 * Checks whether the bills with the given ids may take an operation, using only the first state
 * scheme returned for the page bill. The rule whose billstate equals the operation key (ignoring
 * case) and that has pre-states gives the allowed current values of its bill field. Bills whose
 * value is outside that set are gathered into one error entry, carrying the rule's message or a
 * localized default. The result map also returns the schemes.
 */
package kd.bd.mpdm.business.state.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.StateService;
import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 状态流转服务：规则设置了前置状态时，当前状态不在其中的单据不允许执行该操作。
 */
public class StateServiceImpl implements StateService {

    @Override
    public Map<String, Object> StateChange(String operationKey, String pageBill, Set<Long> ids) {
        Map<String, Object> result = new HashMap<>(4);
        List<StateSchemeModel> schemes = StateHelper.getStateSchemes(pageBill);
        result.put("stateScheme", schemes);
        List<Map<String, Object>> errorList = new ArrayList<>(4);
        result.put("errorList", errorList);
        // With no scheme the caller still gets both keys, with errorList empty.
        if (schemes.isEmpty()) {
            return result;
        }
        // The loop stops at the first rule that matches and has pre-states, so later matching
        // rules and other schemes are never checked.
        for (StateRuleModel rule : schemes.get(0).getStateRuleModels().values()) {
            if (!operationKey.equalsIgnoreCase(rule.getBillstate()) || rule.getPreStates().isEmpty()) {
                continue;
            }
            Set<Long> errorIds = new HashSet<>(ids.size());
            for (DynamicObject bill : StateHelper.getState(pageBill, ids, rule.getBillfield())) {
                // Ids that load no bill raise no error; only loaded bills whose field value is not
                // a pre-state are reported.
                if (!rule.getPreStates().contains(bill.getLong(rule.getBillfield()))) {
                    errorIds.add(bill.getLong("id"));
                }
            }
            if (!errorIds.isEmpty()) {
                Map<String, Object> error = new HashMap<>(4);
                error.put("error_ids", errorIds);
                String msg = rule.getErrorMsg();
                // A null or blank rule message falls back to the resource text, with the operation
                // key filling %1$s.
                if (msg == null || msg.trim().isEmpty()) {
                    msg = String.format(ResManager.loadKDString("单据当前状态不允许执行操作：%1$s。",
                            "StateServiceImpl_0", "bd-mpdm-business", new Object[0]), operationKey);
                }
                error.put("error_msg", msg);
                errorList.add(error);
            }
            break;
        }
        return result;
    }
}
