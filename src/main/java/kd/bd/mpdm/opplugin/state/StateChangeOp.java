/*
 * Gates an operation through a state-flow scheme and then writes the resulting bill state.
 * beforeExecuteOperationTransaction asks StateServiceImpl whether each entity may make the
 * transition, reports errors for those that may not and drops them from the operation. It stores
 * the passed ids and the returned schemes in fields. beginOperationTransaction reads those fields,
 * finds the rule matching the operation key, and saves the target state id plus handler time and
 * user on reloaded bills. The two handlers therefore share state and depend on the validation
 * handler running first on the same plugin instance.
 */
package kd.bd.mpdm.opplugin.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.StateService;
import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.business.state.mservice.StateServiceImpl;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 状态流转操作插件
 * 操作执行前通过状态流转方案校验
 *
 */
public class StateChangeOp extends AbstractOperationServicePlugIn {
    /**
     * 校验通过的单据ID
     */
    private Set<Long> successIds = new HashSet<>();
    /**
     * 校验失败单据ID
     */
    private Set<Long> errorIds = new HashSet<>();
    /**
     * 状态流转方案
     */
    private List<StateSchemeModel> stateSchemes;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Nothing passed validation, so there is nothing to update and the schemes are not read.
        if (successIds.isEmpty()) {
            return;
        }
        // Only the first scheme returned by the state service is consulted.
        Map<Long, StateRuleModel> rules = stateSchemes.get(0).getStateRuleModels();
        String attribute = null;
        Long stateId = null;
        // The first rule whose bill state equals the operation key, ignoring case, supplies the
        // field to write and the state id to store. If several rules match, the map's iteration
        // order decides which one wins.
        for (Map.Entry<Long, StateRuleModel> rule : rules.entrySet()) {
            if (operationKey.equalsIgnoreCase(rule.getValue().getBillstate())) {
                attribute = rule.getValue().getBillfield();
                stateId = rule.getValue().getBillstateid();
                break;
            }
        }
        // No matching rule means the operation does not change state, so nothing is saved.
        if (attribute == null || attribute.isEmpty()) {
            return;
        }
        String pageBill = this.billEntityType.getExtendName();
        // Bills are reloaded by the passed ids through StateHelper, and the update is made on
        // these copies rather than on the operation's own entities.
        DynamicObject[] dyObjs = StateHelper.getState(pageBill, successIds, attribute);
        for (DynamicObject dataEntitie : dyObjs) {
            if (successIds.contains(Long.parseLong(dataEntitie.getPkValue().toString()))) {
                dataEntitie.set(attribute, stateId);
            }
            // 设置处理人信息
            long userId = RequestContext.get().getCurrUserId();
            // Handler time and user are set on every reloaded bill, including any outside
            // successIds.
            dataEntitie.set("pjsuptime", new Date());
            dataEntitie.set("pjsupuser", userId);
        }
        SaveServiceHelper.save(dyObjs);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        String pageBill = this.billEntityType.getExtendName();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every id goes into successIds up front, and the failures are removed after validation.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dataEntitie : dataEntities) {
            ids.add(Long.parseLong(dataEntitie.getPkValue().toString()));
            successIds.add(Long.parseLong(dataEntitie.getPkValue().toString()));
        }
        if (!ids.isEmpty()) {
            // 校验数据
            StateService stateService = new StateServiceImpl();
            // The returned map carries an errorList and a stateScheme list for the later handler.
            // Each errorList entry holds an error_ids set and an error_msg.
            Map<String, Object> sateChangeMap = stateService.StateChange(operationKey, pageBill, ids);
            List<Map<String, Object>> errorList = (List<Map<String, Object>>)sateChangeMap.get("errorList");
            if (errorList != null) {
                for (Map<String, Object> errorMap : errorList) {
                    Set<Long> errIds = (Set<Long>)errorMap.get("error_ids");
                    // Every valid entity whose id is in the error set gets the message and is
                    // recorded as failed. An entity listed in several error maps gets one message
                    // per map.
                    for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
                        if (errIds.contains(Long.parseLong(dataEntity.getBillPkId().toString()))) {
                            this.addErrMessage(dataEntity, errorMap.get("error_msg").toString());
                            errorIds.add(Long.parseLong(dataEntity.getBillPkId().toString()));
                        }
                    }
                }
            }

            // For example, ids 1, 2 and 3 with an error for 2 leave successIds holding 1 and 3.
            successIds.removeAll(errorIds);
            List<DynamicObject> successObjs = new ArrayList<>(successIds.size());
            stateSchemes = (List<StateSchemeModel>)sateChangeMap.get("stateScheme");
            for (DynamicObject dataEntitie : dataEntities) {
                if (successIds.contains(Long.parseLong(dataEntitie.getPkValue().toString()))) {
                    successObjs.add(dataEntitie);
                }
            }
            // Replacing the data entities keeps failed bills out of the rest of the operation.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    /**
     * 添加错误的状态提示
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        // Errors are reported at row index 0 with level Error and tagged with the plugin name,
        // which ties them to the bill rather than to an entry row.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
                "StateChangeOp", "", errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }
}
