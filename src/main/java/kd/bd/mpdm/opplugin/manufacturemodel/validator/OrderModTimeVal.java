/*
 * Validates the four modify operations on production order entries before they run. The selected
 * entry ids arrive as a JSON string array in the toBeModEntrysIds option; with none, every bill
 * gets a select-entries error. Otherwise each selected entry is checked against the rule for the
 * operation key. The failing rows of a bill are reported in one message whose wording depends on
 * the key.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产工单修改关闭时间、下达时间、开工账期、关账账期校验：须选择分录，且分录处于可修改的状态
 */
public class OrderModTimeVal extends AbstractValidator {

    @Override
    public void validate() {
        String idsStr = this.getOption().containsVariable("toBeModEntrysIds")
            ? this.getOption().getVariableValue("toBeModEntrysIds") : "";
        // Ids stay text and are compared with the string form of each entry key.
        List<String> ids = StringUtils.isBlank(idsStr) ? new ArrayList<>(0) : JSONArray.parseArray(idsStr, String.class);
        String opKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (ids.isEmpty()) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请选择要修改的工单分录。", "OrderModTimeVal_0", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            List<Integer> rows = new ArrayList<>(16);
            DynamicObjectCollection entrys = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // Unselected entries are never checked. Row numbers are 1-based.
                if (ids.contains(entry.getPkValue().toString()) && !canModify(opKey, entry)) {
                    rows.add(i + 1);
                }
            }
            if (rows.isEmpty()) {
                continue;
            }
            String msg;
            if ("modtransmittimeop".equals(opKey)) {
                msg = ResManager.loadKDString("第%s行分录计划状态不是下达，不能修改下达时间。", "OrderModTimeVal_1",
                    "bd-mpdm-opplugin", new Object[0]);
            } else if ("modbeginbookdateop".equals(opKey)) {
                msg = ResManager.loadKDString("第%s行分录未开工，不能修改开工账期。", "OrderModTimeVal_2", "bd-mpdm-opplugin",
                    new Object[0]);
            } else {
                msg = ResManager.loadKDString("第%s行分录未关闭，不能修改关闭时间或关账账期。", "OrderModTimeVal_3",
                    "bd-mpdm-opplugin", new Object[0]);
            }
            this.addErrorMessage(dataEntity, String.format(msg, rows.toString()));
        }
    }

    private boolean canModify(String opKey, DynamicObject entry) {
        switch (opKey) {
            // Both close operations require business status C.
            case "modclosetimeop":
            case "modclosebookdateop":
                return "C".equals(entry.getString("bizstatus"));
            case "modtransmittimeop":
                // The release time can change only while the plan status is the release value.
                return ManuBillPlanStatusEnum.TRANSMIT.getValue().equals(entry.getString("planstatus"));
            case "modbeginbookdateop":
                // The begin period can change only once the entry has left not-started.
                return !ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(entry.getString("taskstatus"));
            default:
                // Unknown keys impose no rule.
                return true;
        }
    }
}
