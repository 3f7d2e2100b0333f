/*
 * Rewrites the link records of rows in a pushed target bill so each points at the single source
 * entry named in the push parameters. fixRowLink gathers the matching rows, wherever they sit in
 * the entry tree, through collectRows, then replaces each row's link sub-entry with one record and
 * logs the count. Without both ids in the parameters it does nothing.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 合并下推的关联关系修正：合并生成的目标单分录行关联到合并工单的分录（customParams 中的 srcBillId / srcBillEntryId），
 * 以便联查时由合并工单查到目标单。关联记录是分录行的 "分录_lk" 子分录（stableid 源分录、sbillid 源单id、sid 源分录id）。
 */
public class MergeBotpAutoFixLinkHelper {

    private static final Log logger = LogFactory.getLog(MergeBotpAutoFixLinkHelper.class);

    private final String targetEntity;

    public MergeBotpAutoFixLinkHelper(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * @param target 目标单
     * @param entryKey 目标单分录（可在单据体的子分录中）
     * @param srcEntity 源单（合并工单）
     * @param customParams 下推自定义参数
     * @param srcEntryKey 源单分录
     */
    public void fixRowLink(DynamicObject target, String entryKey, String srcEntity, Map<String, String> customParams,
        String srcEntryKey) {
        // A null bill or parameter map is a no-op.
        if (target == null || customParams == null) {
            return;
        }
        String srcBillId = customParams.get("srcBillId");
        String srcEntryId = customParams.get("srcBillEntryId");
        if (StringUtils.isEmpty(srcBillId) || StringUtils.isEmpty(srcEntryId)) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(16);
        collectRows(target, entryKey, rows);
        String linkKey = entryKey + "_lk";
        for (DynamicObject row : rows) {
            DynamicObjectCollection links = row.getDynamicObjectCollection(linkKey);
            // Existing links are cleared first, so each row ends with exactly one link and any
            // other source links are lost.
            links.clear();
            DynamicObject link = links.addNew();
            link.set(linkKey + "_stableid", srcEntity + "." + srcEntryKey);
            // Long.valueOf throws NumberFormatException on non-numeric ids, and by then the first
            // row's links are already cleared.
            link.set(linkKey + "_sbillid", Long.valueOf(srcBillId));
            link.set(linkKey + "_sid", Long.valueOf(srcEntryId));
        }
        logger.info(String.format("%1$s %2$s 行关联修正为 %3$s %4$s/%5$s，共 %6$s 行", targetEntity, entryKey, srcEntity,
            srcBillId, srcEntryId, rows.size()));
    }

    /** 分录行：单据头上的分录，或单据体行的子分录 */
    private static void collectRows(DynamicObject obj, String entryKey, List<DynamicObject> rows) {
        // When the object itself has the entry, its rows are taken and deeper levels are not
        // searched.
        if (obj.containsProperty(entryKey)) {
            rows.addAll(obj.getDynamicObjectCollection(entryKey));
            return;
        }
        // Other entry properties are walked recursively, skipping link sub-entries, so an entry at
        // any depth is found; objects with no such entry add nothing.
        for (IDataEntityProperty property : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (property instanceof EntryProp && !property.getName().endsWith("_lk")) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    collectRows(row, entryKey, rows);
                }
            }
        }
    }
}
