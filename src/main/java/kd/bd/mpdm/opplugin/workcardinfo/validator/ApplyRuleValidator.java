/*
 * Checks, on save only, that the opening and closing brackets in the entryentity rows of a rule
 * expression balance. It walks the rows in order and keeps a running depth: leftsymbol adds one to
 * three, rightsymbol subtracts one to three, and any other value is ignored. An entity fails when
 * the depth drops below zero or ends at a value other than zero.
 */
package kd.bd.mpdm.opplugin.workcardinfo.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class ApplyRuleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArray = this.getDataEntities();
        String operType = this.getOperateKey();
        //校验表达式左括号与右括号的匹配性。
        if ("save".equals(operType)) {
            // The label lets a failing row skip the rest of its entity's rows, so each entity gets
            // at most one error message.
            nextRule:
            for (ExtendedDataEntity dataEntity : dataEntityArray) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");//适用范围父标准时间分录
                // An empty or absent entry collection has no expression and passes.
                if (!CollectionUtils.isEmpty(entryCol)) {
                    // Within a row the left bracket is counted before the right, so "(" and ")" on
                    // the same row cancel to zero.
                    int symbolNum = 0;
                    for (DynamicObject entryObj : entryCol) {
                        String left = entryObj.getString("leftsymbol");
                        if (StringUtils.isNotEmpty(left)) {
                            switch (left) {
                                case "(":
                                    symbolNum += 1;
                                    break;
                                case "((":
                                    symbolNum += 2;
                                    break;
                                case "(((":
                                    symbolNum += 3;
                                    break;
                                default:
                                    break;
                            }
                            if (symbolNum < 0) {
                                this.addErrorMessage(dataEntity,ResManager.loadKDString( "表达式有语法错误：左括号与右括号不匹配，请重新设置。", "ApplyRuleValidator_2","bd-mpdm-opplugin" ));
                                continue nextRule;
                            }
                        }
                        String right = entryObj.getString("rightsymbol");
                        if (StringUtils.isNotEmpty(right)) {
                            switch (right) {
                                case ")":
                                    symbolNum -= 1;
                                    break;
                                case "))":
                                    symbolNum -= 2;
                                    break;
                                case ")))":
                                    symbolNum -= 3;
                                    break;
                                default:
                                    break;
                            }
                            // A negative depth means a closing bracket came before its opener.
                            // Example: a first row with right ")" gives -1 and fails at once, even
                            // if a later row has "(".
                            if (symbolNum < 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString( "表达式有语法错误：左括号与右括号不匹配，请重新设置。", "ApplyRuleValidator_2","bd-mpdm-opplugin" ));
                                continue nextRule;
                            }
                        }
                    }
                    // 存在未闭合的左括号
                    if (symbolNum != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString( "表达式有语法错误：左括号与右括号不匹配，请重新设置。", "ApplyRuleValidator_2","bd-mpdm-opplugin" ));
                        continue;
                    }
                }
            }

        }
    }
}
