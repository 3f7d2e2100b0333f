/*
 * Reads state-flow configuration and current state values for a bill type. getStateSchemes turns
 * each enabled mpdm_statescheme scheme for the form into a StateSchemeModel whose rules come from
 * the scheme's entry rows. getState loads the state field together with pjsuptime and pjsupuser
 * for the given bill ids.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 状态流转：读取单据的状态流转方案（mpdm_statescheme）与单据的当前状态。
 */
public class StateHelper {

    public static final String STATE_SCHEME = "mpdm_statescheme";

    private StateHelper() {
    }

    /**
     * 单据的状态字段及处理人信息。
     */
    public static DynamicObject[] getState(String pageBill, Set<Long> ids, String attribute) {
        // attribute is spliced into the field list as given.
        return BusinessDataServiceHelper.load(pageBill, "id," + attribute + ",pjsuptime,pjsupuser",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 单据已启用的状态流转方案。
     */
    public static List<StateSchemeModel> getStateSchemes(String pageBill) {
        QFilter filter = new QFilter("billform", "=", pageBill);
        // Only schemes for this bill form with enable "1" are read.
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] schemes = BusinessDataServiceHelper.load(STATE_SCHEME,
                "entryentity.billstate,entryentity.billfield,entryentity.billstateid,"
                        + "entryentity.prestates,entryentity.errormsg", new QFilter[]{filter});
        List<StateSchemeModel> models = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            StateSchemeModel model = new StateSchemeModel();
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                StateRuleModel rule = new StateRuleModel();
                rule.setBillstate(row.getString("billstate"));
                rule.setBillfield(row.getString("billfield"));
                rule.setBillstateid(row.getLong("billstateid"));
                rule.setErrorMsg(row.getString("errormsg"));
                // Each allowed previous state is read from fbasedataid_id, which gives its id.
                for (DynamicObject pre : row.getDynamicObjectCollection("prestates")) {
                    rule.getPreStates().add(pre.getLong("fbasedataid_id"));
                }
                // Rules are keyed by entry row id; a scheme with no rows yields a model with an
                // empty rule map.
                model.getStateRuleModels().put(row.getLong("id"), rule);
            }
            models.add(model);
        }
        return models;
    }
}
