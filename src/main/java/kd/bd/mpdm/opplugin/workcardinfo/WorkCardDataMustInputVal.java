/*
 * Checks required fields when a work card document is saved or submitted. Each document must first
 * have a creation org and a card type. The card type's work type control and the document's entity
 * name are then passed to WorkcardDataInfoUtils, which returns a map of required field paths to
 * labels. The number of dot-separated parts in each path picks the check: one part is a header
 * field, checked on save and submit; two parts are an entry field and three parts a sub-entry
 * field, both checked only on submit. Each failure adds its own error to the document, so one
 * document can collect many messages.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bd.mpdm.common.utils.WorkcardDataInfoUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 作业卡  单据必录校验
 */
public class WorkCardDataMustInputVal extends AbstractValidator
{

    /**
     * Every display name in the messages is looked up in this entity's metadata, whatever entity
     * is being validated; when no name is found, the label from the required-field map is used
     * instead.
     */
    private static final String MPDM_MROCARDROUTE = "mpdm_mrocardroute";
    /**
     * Indexes into the split path arrays: ZERO is the entry key, ONE the entry field or sub-entry
     * key, TWO the sub-entry field.
     */
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;

    @Override
    public void validate()
    {
        String operate = this.getOperateKey();
        if ("submit".equals(operate) || "save".equals(operate))
        {

            // Names are fetched once for all documents, so the card type and material type
            // messages reuse this map.
            Set<String> fieldSet = Sets.newHashSet("atanum", "cardtype", "number", "zone", "materialtype");
            // 查询字段的中文名称
            Map<String, String> queryNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet, MPDM_MROCARDROUTE);

            for (int i = 0; i < this.dataEntities.length; i++)
            {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                // 单据编码
                String entityNumber = dataEntity.getDataEntityType().getName();

                // A missing creation org produces this one message and skips every other check for
                // the document.
                DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
                if (createOrg == null)
                {
                    this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写创建组织。", "WorkCardDataMustInputVal_0",
                            "bd-mpdm-opplugin"));
                    continue;
                }
                // 作业卡类型
                DynamicObject cardtype = dataEntity.getDynamicObject("cardtype");
                // The required-field lookup needs the card type, so without it nothing further is
                // checked.
                if (cardtype == null)
                {
                    this.addErrorMessage(dataEntities[i], String.format(
                            ResManager.loadKDString("%1$s不能为空。", "WorkCardDataMustInputVal_13", "bd-mpdm-opplugin"),
                            queryNameMap.get("cardtype")));
                    continue;
                }
                //工单类型
                DynamicObject worktypectrl = cardtype.getDynamicObject("worktypectrl");
                // Keys are dot-separated field paths and values are labels, also dot-separated,
                // used in messages.
                Map<String, String> mustInputMap =
                        WorkcardDataInfoUtils.getMustInputField((Long)worktypectrl.getPkValue(), entityNumber);
                // 作业卡类型加工类型
                String type = cardtype.getString("processtype");
                //加工类型为D时，物料类型是必填
                if (!mustInputMap.containsKey("materialtype") && "D".equals(type))
                {
                    // Material type is checked here only when the configured map lacks it, so the
                    // same field is never checked and reported twice.
                    checkHeadField("materialtype", queryNameMap.get("materialtype"), this.dataEntities[i], dataEntity,
                            operate);
                }

                for(Map.Entry<String, String> field : mustInputMap.entrySet())
                {
                    String key = field.getKey();
                    String value = field.getValue();

                    // The dot is escaped because split takes a regex; for example "a.b.c" gives
                    // three parts and goes to the sub-entry check.
                    String[] keyArr = key.split("\\.");
                    String[] valueArr = value.split("\\.");

                    switch(keyArr.length)
                    {
                        case ONE:
                            checkHeadField(key, value, dataEntities[i], dataEntity, operate);
                            break;
                        case TWO:
                            // Entry rows are only required on submit, so a save with incomplete
                            // rows still passes.
                            if ("submit".equals(operate))
                            {
                                checkEntryField(keyArr, valueArr, dataEntities[i], dataEntity);
                            }
                            break;
                        case 3:
                            if ("submit".equals(operate))
                            {
                                checkSubEntryField(keyArr, valueArr, dataEntities[i], dataEntity);
                            }
                            break;
                        // Paths with four or more parts are ignored.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Visits every row of entry keyArr[0] and every row of its sub-entry keyArr[1], and reports
     * rows where keyArr[2] is blank. A two-part label gives an entry name, row number and field
     * name; a one-part label gives only that label; any other label length adds no message.
     */
    private void checkSubEntryField(String[] keyArr, String[] valueArr, ExtendedDataEntity data, DynamicObject obj)
    {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(keyArr[ZERO]);
        col.forEach(entry -> {
            DynamicObjectCollection subCol = entry.getDynamicObjectCollection(keyArr[ONE]);
            subCol.forEach(subEntry -> {
                if (StringUtils.isBlank(subEntry.get(keyArr[TWO])))
                {
                    if (valueArr.length == TWO)
                    {
                        String entryName = QueryNameByEntityUtils.getEntryName(keyArr[ZERO],
                                MPDM_MROCARDROUTE);
                        String fieldName = QueryNameByEntityUtils.queryName(keyArr[ONE], MPDM_MROCARDROUTE);
                        // The row number is the parent entry row's seq, so blank sub-entry rows
                        // under the same entry row all report the same number.
                        this.addErrorMessage(data, String.format(
                                ResManager.loadKDString("请填写“%1$s”第%2$s行:“%3$s”。", "WorkCardDataMustInputVal_3",
                                        "bd-mpdm-opplugin"), entryName == null ? valueArr[ZERO] : entryName,
                                entry.get("seq"), fieldName == null ? valueArr[ONE] : fieldName));
                    } else if (valueArr.length == ONE)
                    {
                        this.addErrorMessage(data, String.format(
                                ResManager.loadKDString("请填写“%1$s”。", "WorkCardDataMustInputVal_4", "bd-mpdm-opplugin"),
                                valueArr[ZERO]));
                    }
                }
            });
        });
    }

    /**
     * For each row of entry keyArr[0], a multilingual value counts as missing when its locale text
     * is blank. Any other value counts as missing when it is blank or is a BigDecimal equal to
     * zero. compareTo ignores scale, so both 0 and 0.00 are rejected.
     */
    private void checkEntryField(String[] keyArr, String[] valueArr, ExtendedDataEntity data, DynamicObject obj)
    {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(keyArr[ZERO]);
        col.forEach(entry -> {
            Object object = entry.get(keyArr[ONE]);
            if (object instanceof OrmLocaleValue)
            {
                String value = ((OrmLocaleValue)object).getLocaleValue();
                if (StringUtils.isBlank(value))
                {
                    // In this branch the names are looked up with the label parts from valueArr.
                    String entryName = QueryNameByEntityUtils.getEntryName(valueArr[ZERO], MPDM_MROCARDROUTE);
                    String fieldName = QueryNameByEntityUtils.queryName(valueArr[ONE], MPDM_MROCARDROUTE);
                    this.addErrorMessage(data, String.format(
                            ResManager.loadKDString("请填写“%1$s”第%2$s行:“%3$s”。", "WorkCardDataMustInputVal_3",
                                    "bd-mpdm-opplugin"), entryName == null ? valueArr[ZERO] : entryName,
                            entry.get("seq"), fieldName == null ? valueArr[ONE] : fieldName));
                    // This return only ends the lambda for this row: forEach moves on to the next
                    // row and the generic check below is skipped, so the row is not reported
                    // twice.
                    return;
                }
            }

            if(StringUtils.isBlank(entry.get(keyArr[ONE]))
            || (entry.get(keyArr[ONE]) instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)entry.get(keyArr[ONE])) == 0))
            {
                String entryName = QueryNameByEntityUtils.getEntryName(keyArr[ZERO], MPDM_MROCARDROUTE);
                String fieldName = QueryNameByEntityUtils.queryName(keyArr[ONE], MPDM_MROCARDROUTE);
                this.addErrorMessage(data, String.format(
                        ResManager.loadKDString("请填写“%1$s”第%2$s行:“%3$s”。", "WorkCardDataMustInputVal_3",
                                "bd-mpdm-opplugin"), entryName == null ? valueArr[ZERO] : entryName, entry.get("seq"),
                        fieldName == null ? valueArr[ONE] : fieldName));
            }
        });
    }

    /**
     * Uses the same two-step test as the entry check, but here a zero number is not treated as
     * missing.
     */
    private void checkHeadField(String key, String value, ExtendedDataEntity data, DynamicObject obj, String operate)
    {
        Object object = obj.get(key);
        if (object instanceof OrmLocaleValue)
        {
            String localeValue = ((OrmLocaleValue)object).getLocaleValue();
            if (StringUtils.isBlank(localeValue))
            {
                String queryName = QueryNameByEntityUtils.queryName(key, MPDM_MROCARDROUTE);
                this.addErrorMessage(data, String.format(
                        ResManager.loadKDString("请填写“%1$s”。", "WorkCardDataMustInputVal_4", "bd-mpdm-opplugin"),
                        queryName == null ? value : queryName));
                // Returning here stops the blank check below from reporting the same field a
                // second time.
                return;
            }
        }

        if(StringUtils.isBlank(object))
        {
            String queryName = QueryNameByEntityUtils.queryName(key, MPDM_MROCARDROUTE);
            this.addErrorMessage(data, String.format(
                        ResManager.loadKDString("请填写“%1$s”。", "WorkCardDataMustInputVal_4", "bd-mpdm-opplugin"),
                        queryName == null ? value : queryName));
        }
    }
}
