/*
 * Registers the save validators, including the plan scope check, and before the save transaction
 * runs, passes the orders to OrderAutoFillData, which fills in data automatically.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderSaveOnAddVal;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderSubmitPlanScopeOnAddVal;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 生产订单：保存操作插件
 */
public class OrderSaveOnAddVaOp extends AbstractOperationServicePlugIn {

    public static final String MASTERID = "masterid";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // 增加保存操作校验
        e.addValidator(new OrderSaveOnAddVal());
        e.addValidator(new OrderPlanScopeVal());           //计划范围校验
        e.addValidator(new OrderSubmitPlanScopeOnAddVal()); // 占位计划范围校验
    }

    /**
     * 执行操作事务前自动填充数据
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // Runs after the validators and before the transaction, so the filled values are in the
        // data entities when they are saved.
        new OrderAutoFillData().AutoFillData(e.getDataEntities());
    }
}
