/*
 * Requires a plan scope on every row of production orders when the plan-scope feature is switched
 * on. It acts only on the four order entity keys listed in validate; other entities return at
 * once. For each order, the 1-based positions of all rows with an empty planscope are gathered
 * into a single error message.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description : 生产订单添加校验
 *
 */
public class OrderSubmitPlanScopeOnAddVal extends AbstractValidator {

	@Override
	public void validate() {

		// Any other entity key skips the check entirely.
		if ("pom_mftorder".equals(this.entityKey) || "om_mftorder".equals(this.entityKey)
				|| "pom_xmftorder".equals(this.entityKey) || "om_xmftorder".equals(this.entityKey)) {
			// 继续后续流程
		} else {
			return;
		}

		// When the plan-scope feature is off, no order is checked.
		boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
		if (usePlanscope) {
			ExtendedDataEntity[] entities = this.getDataEntities();
			for (ExtendedDataEntity entity : entities) {
				DynamicObject manubill = entity.getDataEntity();
				List<Integer> entryrows = new ArrayList<>();
				DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
				for (int j = 0; j < dyCol.size(); j++) {
					DynamicObject entry = dyCol.get(j);
					Object planscope = entry.get("planscope");
					if (planscope == null) {
						// Positions are 1-based, so a missing scope on the first two rows is
						// reported as "[1, 2]".
						entryrows.add(j + 1);
					}
				}

				if (!entryrows.isEmpty()) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("第%s行分录计划范围必录。", "OrderSubmitOnAddVal_28",
									"bd-mpdm-opplugin"), entryrows.toString()));
				}
			}
		}
	}
}
