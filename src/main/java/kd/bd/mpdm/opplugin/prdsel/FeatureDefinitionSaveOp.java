/*
 * Save operation plugin that declares the header and entry fields the save checks read, then
 * registers FeatureDefinitionSaveVal so every save of these records is run through its checks.
 */
package kd.bd.mpdm.opplugin.prdsel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *
 * <p>
 * 特征定义：保存
 * 需要监听各个字段的信息。
 */
public class FeatureDefinitionSaveOp extends AbstractOperationServicePlugIn {


  /**
   * 业务插件在构建操作参数[OperationServiceHelper.operation(String, String, DynamicObject[], OperateOption)]后，调用该方法。
   * <p>
   * 平台将所有业务插件的方法都处理完成后，再增加平台处理的内容（校验服务，交易服务，工作流处理服务等）
   *
   * @param e 参数
   * @see OperationServiceHelper
   */
  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {
    // Header fields read by FeatureDefinitionSaveVal: code format, value type with its length and
    // precision, sign rule and linked field name.
    e.getFieldKeys().add("pid");
    e.getFieldKeys().add("isdefaultvalue");
    e.getFieldKeys().add("number");
    e.getFieldKeys().add("featuretype");
    e.getFieldKeys().add("length");
    e.getFieldKeys().add("precision");
    e.getFieldKeys().add("isallowmulvalue");
    e.getFieldKeys().add("isallownegative");
    e.getFieldKeys().add("fieldname");
    e.getFieldKeys().add("isdefaultvalue");

    // Entry fields use the entry.field form; configentity rows feed the duplicate-rule check and
    // treeentryentity rows the value, name and row-number checks.
    e.getFieldKeys().add("configentity.featurerule");
    e.getFieldKeys().add("configentity.seq");

    e.getFieldKeys().add("treeentryentity.entryconfigrule");
    e.getFieldKeys().add("treeentryentity.seq");
    e.getFieldKeys().add("treeentryentity.entryvalue");
    e.getFieldKeys().add("treeentryentity.entryvaluename");
  }

  /**
   * 业务插件在添加完所有校验器后调用该方法。
   * <p>
   * 可重写该方法，添加自定义校验器
   *
   * @param e AddValidatorsEventArgs
   * @see AbstractValidator
   */
  @Override
  public void onAddValidators(final AddValidatorsEventArgs e) {
    //特征定义保存事件校验。
    e.addValidator(new FeatureDefinitionSaveVal());
  }
}
