/*
 * On save and submit of mpdm_mrocardroute, rejects any document whose page work-hours entry
 * (pageentity) is null or empty while its process entry has rows; documents of other entity keys
 * are not checked.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工序规则:页面工时信息分录为空而工序信息分录不为空时报错【仅保存/提交时】
 *
 */
public class WorkCardDataProcessMatchVal extends AbstractValidator
{

    @Override
    public void validate()
    {
        String operate = this.getOperateKey();
        String entityKey = this.getEntityKey();
        // Any other operation key skips the check entirely.
        Set<String> validSet = Sets.newHashSet("submit", "save");
        if (validSet.contains(operate))
        {
            for (int i = 0; i < this.dataEntities.length; i++)
            {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                if ("mpdm_mrocardroute".equals(entityKey))
                {
                    DynamicObjectCollection pageentity = dataEntity.getDynamicObjectCollection("pageentity");
                    DynamicObjectCollection processentry = dataEntity.getDynamicObjectCollection("processentry");
                    // Only the combination of no page rows with some process rows fails: both
                    // empty passes, and page rows with no process rows also pass.
                    if ((pageentity == null || pageentity.isEmpty()) && (processentry != null && !processentry.isEmpty()))
                    {
                        this.addErrorMessage(dataEntities[i], String.format(
                                ResManager.loadKDString("页面工时信息分录与工序信息分录数据不匹配，请检查数据的正确性。", "WorkCardDataProcessMatchVal_0",
                                        "bd-mpdm-opplugin")));
                    }
                }
            }
        }
    }
}
