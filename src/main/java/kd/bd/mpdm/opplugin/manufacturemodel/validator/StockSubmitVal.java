/*
 * On the submit operation, each component list whose transaction type has producttype "D" must
 * have at least one stockentry row with rework set to true. Otherwise it gets an error.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 组件清单-提交校验
 */
public class StockSubmitVal extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // For any other operation key, nothing is validated.
        if ("submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject entity = dataEntity.getDataEntity();// 清单信息
                DynamicObject transactionType = entity.getDynamicObject("transactiontypeid");// 事务类型
                // This return ends the whole loop, so later entities in the same batch are not
                // checked once one transaction type lacks producttype.
                if (!transactionType.containsProperty("producttype")) {
                    return;
                }
                String producttype = transactionType.getString("producttype");
                if ("D".equals(producttype)) {
                    DynamicObjectCollection stockEntryColl = entity.getDynamicObjectCollection("stockentry");
                    int reworkSize = 0;
                    for (DynamicObject entry : stockEntryColl) {// 组件分录
                        boolean isRework = entry.getBoolean("rework");
                        if (isRework) {
                            reworkSize++;
                        }
                    }
                    // For example, three component rows that all have rework false leave the count
                    // at 0, which adds the error.
                    if (reworkSize == 0) {
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("生产类型=库存改制时，需满足至少一行组件的“返工”=是", "StockSubmitVal_1", "bd-mpdm-opplugin")));
                    }
                }
            }
        }
    }
}
