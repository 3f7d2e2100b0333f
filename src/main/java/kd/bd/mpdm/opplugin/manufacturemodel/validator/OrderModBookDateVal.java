/*
 * Validates the modify-begin-period and modify-close-period operations on production orders. It
 * reads the selected entry ids and the new date from operation variables, then builds the
 * organization period maps once for all bills through OrderBookDateService. For each selected
 * entry it asks that service for a comparison date. If that date is later than the new date, the
 * entry's row number is reported on its bill.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产工单修改开工账期、关账账期校验：新账期不能落在生产组织或入库组织已关账的期间
 */
public class OrderModBookDateVal extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        // Other operation keys pass without checks.
        if (!"modbeginbookdateop".equals(opKey) && !"modclosebookdateop".equals(opKey)) {
            return;
        }
        String idsStr = this.getOption().containsVariable("toBeModEntrysIds")
            ? this.getOption().getVariableValue("toBeModEntrysIds") : "";
        String dateStr = this.getOption().containsVariable("modCloseTimeOp")
            ? this.getOption().getVariableValue("modCloseTimeOp") : "";
        Date date;
        try {
            // A missing or empty date variable fails to parse and ends validation with no error.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        } catch (ParseException e) {
            return; // 日期无法转换时由操作插件终止
        }
        // With no selected entries there is nothing to check.
        if (StringUtils.isBlank(idsStr)) {
            return;
        }
        Set<Long> entryIds = new HashSet<>(16);
        for (String id : JSONArray.parseArray(idsStr, String.class)) {
            // Ids arrive as JSON strings. A non-numeric one throws.
            entryIds.add(Long.parseLong(id));
        }
        DynamicObject[] bills = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = this.dataEntities[i].getDataEntity();
        }
        // Built once for all bills, so the per-entry lookups below reuse the same maps.
        Map<String, Map<Long, Date>> orgDates = OrderBookDateService.makeupOrgDates(entryIds, bills);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            List<Integer> rows = new ArrayList<>(16);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (!entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // The field compared follows the operation: beginbookdate for the begin key,
                // closebookdate otherwise.
                Date bookDate = OrderBookDateService.queryBookDateWithCompare(bill, entry,
                    orgDates.get("productOrgAndBookDateMap"), orgDates.get("maxInvOrgAndBookDateMap"), date,
                    "modbeginbookdateop".equals(opKey) ? "beginbookdate" : "closebookdate", false, null, false);
                // Row numbers are 1-based. For example, failing rows 2 and 5 put [2, 5] into the
                // message.
                if (bookDate.after(date)) {
                    rows.add(i + 1);
                }
            }
            if (!rows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "第%s行分录的账期落在组织已关账的期间，不能修改。", "OrderModBookDateVal_0", "bd-mpdm-opplugin", new Object[0]),
                    rows.toString()));
            }
        }
    }
}
