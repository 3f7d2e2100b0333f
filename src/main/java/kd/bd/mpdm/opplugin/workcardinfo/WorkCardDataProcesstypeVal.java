/*
 * On submit only, every document whose header processtype is not "C" must have entries. For
 * mpdm_mrocardroute a non-empty pageentity is checked first; then a non-empty processentry is
 * required for any entity key. Both messages name the processtype field by its display name from
 * mpdm_mrocardroute.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工序规则:加工类型不为通用时，页面工时信息和工序信息两个分录必录【仅提交时】
 *
 */
public class WorkCardDataProcesstypeVal extends AbstractValidator
{

    @Override
    public void validate()
    {
        String operate = this.getOperateKey();
        String entityKey = this.getEntityKey();
        Set<String> validSet = Sets.newHashSet("submit");
        if (validSet.contains(operate))
        {
            for (int i = 0; i < this.dataEntities.length; i++)
            {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                String processtype = (String)dataEntity.get("processtype");
                String processtypeName = QueryNameByEntityUtils.queryName("processtype", "mpdm_mrocardroute");
                // A null processtype is also not "C", so a document without a processing type must
                // still have both entries.
                if (!"C".equals(processtype))
                {
                    // 单据头加工类型 通用为C
                    if ("mpdm_mrocardroute".equals(entityKey))
                    {
                        DynamicObjectCollection pageentity = dataEntity.getDynamicObjectCollection("pageentity");
                        if (pageentity == null || pageentity.isEmpty())
                        {
                            this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString("%1$s不为通用时，页面工时信息分录必录。",
                                            "WorkCardDataProcesstypeVal_2", "bd-mpdm-opplugin"), processtypeName));

                            // With continue, a document missing pageentity gets only this message,
                            // even if processentry is also empty.
                            continue;
                        }
                    }

                    // This check sits outside the entity key test, so entities other than
                    // mpdm_mrocardroute need only processentry.
                    DynamicObjectCollection processentry = dataEntity.getDynamicObjectCollection("processentry");
                    if (processentry == null || processentry.isEmpty())
                    {
                        this.addErrorMessage(dataEntities[i], String.format(
                                ResManager.loadKDString("%1$s不为通用时，工序信息分录必录。", "WorkCardDataProcesstypeVal_3",
                                        "bd-mpdm-opplugin"), processtypeName));
                    }
                }
            }
        }
    }
}
