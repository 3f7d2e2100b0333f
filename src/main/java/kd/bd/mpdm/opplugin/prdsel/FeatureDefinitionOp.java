/*
 * Records who performed an enable, disable, audit or unaudit operation and when, on each entity of
 * the operation. onPreparePropertys adds the six stamp fields to the fields loaded for the
 * operation. beginOperationTransaction then loads the current user once and writes that user and a
 * new Date into every entity, clearing the stamps that no longer apply. Any other operation key
 * leaves the entities unchanged.
 */
package kd.bd.mpdm.opplugin.prdsel;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * <p>
 * 特征定义：启用，禁用，审核，反审核将数据更新到相应的字段中去。
 */
public class FeatureDefinitionOp extends AbstractOperationServicePlugIn {
  /** 启用人 **/
  private final static String ENABLEUSER = "enabletor";
  /** 禁用人 **/
  private final static String DISABLEUSER = "disabletor";
  /** 审核人 **/
  private final static String AUDITUSER = "auditor";
  /** 启用时间 **/
  private final static String ENABLETIME = "enabletime";
  /** 禁用时间 **/
  private final static String DISABLETIME = "disabletime";
  /** 审核时间 **/
  private final static String AUDITTIME = "audittime";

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
    // Adds the six stamp keys to the fields loaded for this operation, which
    // beginOperationTransaction then writes.
    e.getFieldKeys().add(FeatureDefinitionOp.ENABLEUSER);
    e.getFieldKeys().add(FeatureDefinitionOp.DISABLEUSER);
    e.getFieldKeys().add(FeatureDefinitionOp.AUDITUSER);
    e.getFieldKeys().add(FeatureDefinitionOp.ENABLETIME);
    e.getFieldKeys().add(FeatureDefinitionOp.DISABLETIME);
    e.getFieldKeys().add(FeatureDefinitionOp.AUDITTIME);
  }

  /**
   * 开启事务。
   * <p>
   *
   * @param e 参数
   */
  @Override
  public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
    // 操作标识
    final String opKey = e.getOperationKey();
    // 当前用户
    final long userId = RequestContext.get().getCurrUserId();
    // 加载当前用户
    final DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
    // 数据包
    final DynamicObject[] entities = e.getDataEntities();
    // The user is loaded once before the loop and shared by every entity; each set calls new Date,
    // so times may differ slightly between fields and entities.
    for (final DynamicObject obj : entities) {
      switch (opKey) {
        case "enable":
          obj.set(FeatureDefinitionOp.ENABLEUSER, userObj);
          obj.set(FeatureDefinitionOp.ENABLETIME, new Date());
          // Enabling clears the disable stamp and disabling clears the enable stamp, so at most
          // one of the two pairs is filled after either operation.
          obj.set(FeatureDefinitionOp.DISABLEUSER, null);
          obj.set(FeatureDefinitionOp.DISABLETIME, null);
          break;
        case "disable":
          obj.set(FeatureDefinitionOp.ENABLEUSER, null);
          obj.set(FeatureDefinitionOp.ENABLETIME, null);
          obj.set(FeatureDefinitionOp.DISABLEUSER, userObj);
          obj.set(FeatureDefinitionOp.DISABLETIME, new Date());
          break;
        case "audit":
          obj.set(FeatureDefinitionOp.AUDITUSER, userObj);
          obj.set(FeatureDefinitionOp.AUDITTIME, new Date());
          break;
        // Unaudit clears only the audit pair; enable and disable stamps stay as they were.
        case "unaudit":
          obj.set(FeatureDefinitionOp.AUDITUSER, null);
          obj.set(FeatureDefinitionOp.AUDITTIME, null);
          break;
        default:
          break;
      }
    }
  }
}
