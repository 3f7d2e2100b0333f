/*
 * Completes pushes from merged orders into a sfc_manftech process plan. After conversion, each
 * target bill gets a coding-rule number if its billno is empty, and MergeBotpAutoFixLinkHelper
 * fixes its row links against pom_mftorder. Its proentryentity rows are then replaced. The
 * replacement rows come from a separate, unsaved push of the selected rows into sfc_manftech,
 * whose proentryentity rows are cloned into the target. initVariable must run first, because
 * customParams supplies both the link data and the selectedRows JSON.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.helper.MergeBotpAutoFixLinkHelper;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 工单合并生成工序计划
 */
public class MergeOrderToManuftechConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(MergeOrderToManuftechConvertPlugin.class);

    private Map<String, String> customParams = null;

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
    }

    @Override
    public void initVariable(InitVariableEventArgs e) {
        // Until this runs customParams is null, and both afterConvert and
        // getConvertOperationResult read it.
        customParams = e.getConvertArgs().getCustomParams();
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = getTgtMainType().getName();
        //目标单单据头
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        //自动联查处理
        MergeBotpAutoFixLinkHelper fixLinkHelper = new MergeBotpAutoFixLinkHelper("sfc_manftech");
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetObject = billDataEntity.getDataEntity();
            //编码赋值
            if(targetObject.get("billno") == null || StringUtils.isEmpty(targetObject.getString("billno"))){
                // Numbers by the sfc_manftech coding rule under the bill's org. When the rule
                // returns nothing, the fallback is "MERGE_" followed by the current milliseconds.
                String number = CodeRuleServiceHelper
                        .getNumber("sfc_manftech", targetObject, targetObject.getDynamicObject("org").getPkValue().toString());
                if(StringUtils.isEmpty(number)){
                    number = "MERGE_"+ System.currentTimeMillis();
                }
                targetObject.set("billno",number);
            }
            //自动联查处理
            logger.info(String.format("工单合并生成工序计划：%1$s",customParams));
            // Uses customParams together with the oprentryentity and treeentryentity entries to
            // set links back to pom_mftorder.
            fixLinkHelper.fixRowLink(targetObject, "oprentryentity", "pom_mftorder",customParams,"treeentryentity");
            //追加工序计划
            //清空工序计划
            DynamicObjectCollection proentrys = targetObject.getDynamicObjectCollection("proentryentity");
            // Clearing first means the pushed rows replace the entries produced by the field
            // mapping instead of being added to them.
            proentrys.clear();
            // The push runs once per target bill, always with the same selected rows. Each bill
            // therefore receives clones of the proentryentity rows of every bill the push
            // produces.
            ConvertOperationResult pushResult = getConvertOperationResult();
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_manftech");
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            for (DynamicObject targetBillObj : targetBillObjs) {
                DynamicObjectCollection mergeProentrys = targetBillObj.getDynamicObjectCollection("proentryentity");
                CloneUtils cloneUtils = new CloneUtils(true, true);
                for (DynamicObject mergeProentry : mergeProentrys) {
                    DynamicObject clone = (DynamicObject)cloneUtils.clone(mergeProentry);
                    // Re-parenting attaches each clone to the target bill rather than the pushed
                    // bill it was copied from.
                    clone.setParent(targetObject);
                    proentrys.add(clone);
                }
            }
        }
    }

    @NotNull
    private ConvertOperationResult getConvertOperationResult() {
        // selectedRows is deserialized from the JSON string in customParams.
        List<ListSelectedRow> selectedRows = (List<ListSelectedRow>)SerializationUtils.fromJsonString(customParams.get("selectedRows"), List.class);
        PushArgs pushArgs = new PushArgs();
        // With autoSave off the pushed bills are not saved. afterConvert reads their data through
        // loadTargetDataObjects instead.
        pushArgs.setAutoSave(false);
        ConvertOperationResult pushResult = OrderMergeHelper.pushTo(null, selectedRows, "1492815937622008832", "sfc_manftech", "sfc_manftech", pushArgs);
        if(!pushResult.isSuccess()){
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            // Failure messages of all failed bill reports are joined with no separator. They are
            // then appended after the overall message and a colon.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if(!billReport.isSuccess()){
                    billMessage += billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划工序序列合并失败:%1$s",
                    "MergeOrderToManuftechConvertPlugin_0", "bd-mpdm-opplugin", new Object[0]),errMessage + ":" + billMessage));
        }
        return pushResult;
    }
}
