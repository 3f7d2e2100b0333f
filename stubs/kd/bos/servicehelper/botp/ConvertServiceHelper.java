/* Stand-in of the Kingdee Cosmic platform (kd.bos): the BOTP push. It loads the selected source bills, maps each to one
 * target bill by the convert rule of the registration (same-named header fields; each selected row of the rule's source
 * entry (a sub-entry as "entry.subentry") to one row of its target entry, same-named fields; plus the rule's
 * "target=source" field mappings, a source in quotes being a constant), fires the
 * rule's convert plug-ins' events in the platform's order, records the links (kd.bos.host.Links), saves through the
 * target's save operation when asked, and returns the result. A push that fails (a failed save too) stores nothing. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Links;
import kd.bos.host.Operations;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {
    public static final String CONVERT_SOURCE = "ConvertSource";
    private static final Set<String> NOT_MAPPED = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "creator",
        "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        List<String> rule = Registry.convertRule(args.getRuleId());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("转换规则不存在: " + args.getRuleId());
            return result;
        }
        String src = rule.get(1);
        String tgt = rule.get(2);
        String srcEntry = "-".equals(rule.get(3)) ? null : rule.get(3);
        String tgtEntry = "-".equals(rule.get(4)) ? null : rule.get(4);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        Map<String, String> mappings = new LinkedHashMap<>();
        String billGroup = null;
        String entryGroup = null;
        for (String word : rule.subList(5, rule.size())) {
            int eq = word.indexOf('=');
            if (word.startsWith("billgroup=")) {
                billGroup = word.substring(eq + 1);
            } else if (word.startsWith("entrygroup=")) {
                entryGroup = word.substring(eq + 1);
            } else if (eq > 0) {
                mappings.put(word.substring(0, eq), word.substring(eq + 1));
            } else {
                plugins.add((AbstractConvertPlugIn) Registry.newInstance(word));
            }
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(src);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
        Map<Long, Set<Long>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Long> entryIds = selected.computeIfAbsent(DynamicObject.toLong(row.getPrimaryKeyValue()), k -> new HashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(DynamicObject.toLong(row.getEntryPrimaryKeyValue()));
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            // This stub fires only initVariable, afterBuildQueryParemeter, beforeBuildGroupMode,
            // afterFieldMapping and afterConvert. The platform also fires other convert events,
            // such as beforeBuildRowCondition, afterCreateTarget and afterCreateLink, which
            // plug-ins here never receive.
            for (AbstractConvertPlugIn p : plugins) {
                p.setContext(srcType, tgtType);
                p.initVariable(new InitVariableEventArgs(args));
            }
            AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
            for (AbstractConvertPlugIn p : plugins) {
                p.afterBuildQueryParemeter(query);
            }
            BeforeBuildGroupModeEventArgs group = new BeforeBuildGroupModeEventArgs(entryGroup == null ? "id" : entryGroup);
            for (AbstractConvertPlugIn p : plugins) {
                p.beforeBuildGroupMode(group);
            }
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
            DynamicObjectType rowType = new DynamicObjectType(src + "." + CONVERT_SOURCE);
            Map<DynamicObject, DynamicObject> entryOf = new IdentityHashMap<>();
            Map<DynamicObject, DynamicObject> billOf = new IdentityHashMap<>();
            // source bills of equal "billgroup" header values make one target bill (else one target per source bill)
            Map<String, ExtendedDataEntity> targetByKey = new LinkedHashMap<>();
            for (Map.Entry<Long, Set<Long>> sel : selected.entrySet()) {
                DynamicObject bill = Store.load(src, sel.getKey());
                if (bill == null) {
                    result.getBillReports().add(new SourceBillReport(sel.getKey(), "", false, "源单不存在: " + sel.getKey()));
                    continue;
                }
                List<DynamicObject> rows = sourceRows(bill, srcEntry, sel.getValue(), query, rowType, entryOf);
                if (rows.isEmpty()) {
                    result.getBillReports().add(new SourceBillReport(sel.getKey(), bill.getString("billno"), false,
                        "没有符合转换规则的源单行"));
                    continue;
                }
                sources.add(bill);
                for (DynamicObject row : rows) {
                    billOf.put(row, bill);
                    for (String name : row.valueNames()) {
                        fldProperties.computeIfAbsent(name, DynamicProperty::new);
                    }
                }
                String billKey = billGroup == null ? String.valueOf(bill.getPkValue()) : groupKey(billGroup, null, rows.get(0));
                ExtendedDataEntity existing = targetByKey.get(billKey);
                if (existing != null) {
                    @SuppressWarnings("unchecked")
                    List<DynamicObject> all = (List<DynamicObject>) existing.getValue(CONVERT_SOURCE);
                    all.addAll(rows);
                    continue;
                }
                DynamicObject target = new DynamicObject(tgtType);
                target.set("id", ID.genLongId());
                for (String name : bill.valueNames()) {
                    Object v = bill.get(name);
                    if (!NOT_MAPPED.contains(name) && !(v instanceof DynamicObjectCollection)) {
                        target.set(name, v);
                    }
                }
                target.set("billstatus", "A");
                ExtendedDataEntity targetData = new ExtendedDataEntity(target, targetByKey.size(), 0);
                targetData.setValue(CONVERT_SOURCE, new ArrayList<>(rows));
                set.add(tgt, targetData);
                targetByKey.put(billKey, targetData);
                for (Map.Entry<String, String> m : mappings.entrySet()) {
                    if (tgtEntry == null || !m.getKey().startsWith(tgtEntry + ".")) {
                        target.set(m.getKey(), mapped(rows.get(0), m.getValue()));
                    }
                }
            }
            for (ExtendedDataEntity targetData : tgtEntry == null ? new ExtendedDataEntity[0] : set.FindByEntityKey(tgt)) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> rows = (List<DynamicObject>) targetData.getValue(CONVERT_SOURCE);
                // source rows of equal "entrygroup" values make one target row (else one target row per source row)
                Map<String, List<DynamicObject>> rowGroups = new LinkedHashMap<>();
                for (DynamicObject row : rows) {
                    String key = entryGroup == null ? String.valueOf(rowGroups.size()) : groupKey(entryGroup, srcEntry, row);
                    rowGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                DynamicObjectCollection targetRows = targetData.getDataEntity().getDynamicObjectCollection(tgtEntry);
                for (List<DynamicObject> rowGroup : rowGroups.values()) {
                    DynamicObject targetRow = new DynamicObject(targetRows.getDynamicObjectType());
                    for (DynamicObject row : rowGroup) {
                        mapRow(row, srcEntry == null ? billOf.get(row) : entryOf.get(row), srcEntry, tgtEntry, mappings,
                            entryGroup, targetRow, row == rowGroup.get(0));
                    }
                    targetRow.set("id", ID.genLongId());
                    targetRow.set("seq", targetRows.size() + 1);
                    targetRows.add(targetRow);
                    ExtendedDataEntity rowData = new ExtendedDataEntity(targetRow, targetData.getDataEntityIndex(),
                        targetRows.size() - 1);
                    rowData.setValue(CONVERT_SOURCE, rowGroup);
                    set.add(tgtEntry, rowData);
                }
            }
            for (AbstractConvertPlugIn p : plugins) {
                p.afterFieldMapping(new AfterFieldMappingEventArgs(set, fldProperties));
            }
            for (AbstractConvertPlugIn p : plugins) {
                p.afterConvert(new AfterConvertEventArgs(set, fldProperties));
            }
            link(set, src, srcEntry, tgt, tgtEntry, result);
            if (args.isAutoSave() && !result.getTargets().isEmpty()) {
                OperationResult saved = Operations.execute("save", tgt, result.getTargets().toArray(new DynamicObject[0]),
                    OperateOption.create());
                if (!saved.isSuccess()) {
                    StringBuilder msg = new StringBuilder();
                    for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                        msg.append(info.getMessage());
                    }
                    throw new IllegalStateException(msg.length() == 0 ? saved.getMessage() : msg.toString());
                }
            }
            for (DynamicObject bill : sources) {
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), bill.getString("billno"), true, null));
            }
        } catch (RuntimeException ex) {
            // nothing of a failed push stays: neither its targets nor their links
            Store.restore(snapshot);
            result.getTargetBillIds().clear();
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            for (DynamicObject bill : sources) {
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), bill.getString("billno"), false,
                    ex.getMessage()));
            }
            return result;
        }
        if (result.getTargets().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("没有生成目标单");
        }
        return result;
    }

    /** The values of the group fields (source entry fields when an entry is named) of a source row, as one key. */
    private static String groupKey(String fields, String srcEntry, DynamicObject row) {
        StringBuilder key = new StringBuilder();
        for (String f : fields.split(",")) {
            Object v = row.get(srcEntry == null ? f : srcEntry + "." + f);
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            key.append(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros() : v).append('|');
        }
        return key.toString();
    }

    /** Sets a target row from a source row: same-named fields and the rule's mappings; rows after the first of a group
     * add their amounts to the amounts that are not group fields. */
    private static void mapRow(DynamicObject row, DynamicObject from, String srcEntry, String tgtEntry,
        Map<String, String> mappings, String entryGroup, DynamicObject targetRow, boolean first) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> sources = new LinkedHashMap<>();
        for (String name : from.valueNames()) {
            Object v = from.get(name);
            if (!"id".equals(name) && !"seq".equals(name) && !(v instanceof DynamicObjectCollection)) {
                values.put(name, v);
                sources.put(name, srcEntry == null ? name : srcEntry + "." + name);
            }
        }
        for (Map.Entry<String, String> m : mappings.entrySet()) {
            if (m.getKey().startsWith(tgtEntry + ".")) {
                Object v = mapped(row, m.getValue());
                if (v == null && srcEntry != null && m.getValue().startsWith(srcEntry + ".")) {
                    // a field that the source row leaves out reads as the form's empty value of that field
                    v = from.get(m.getValue().substring(srcEntry.length() + 1));
                }
                values.put(m.getKey().substring(tgtEntry.length() + 1), v);
                sources.put(m.getKey().substring(tgtEntry.length() + 1), m.getValue());
            }
        }
        Set<String> keys = new HashSet<>();
        for (String f : entryGroup == null ? new String[0] : entryGroup.split(",")) {
            keys.add(srcEntry == null ? f : srcEntry + "." + f);
        }
        for (Map.Entry<String, Object> v : values.entrySet()) {
            Object old = targetRow.get(v.getKey());
            if (first) {
                targetRow.set(v.getKey(), v.getValue());
            } else if (v.getValue() instanceof java.math.BigDecimal && !keys.contains(sources.get(v.getKey()))) {
                targetRow.set(v.getKey(), DynamicObject.toDecimal(old).add((java.math.BigDecimal) v.getValue()));
            }
        }
    }

    /** The source rows of a bill: header fields by name, entry fields as "entry.field", plus the fields plug-ins added;
     * one row per selected entry row that passes the plug-ins' filters. */
    private static List<DynamicObject> sourceRows(DynamicObject bill, String srcEntry, Set<Long> entryIds,
        AfterBuildQueryParemeterEventArgs query, DynamicObjectType rowType, Map<DynamicObject, DynamicObject> entryOf) {
        List<DynamicObject> entryRows = new ArrayList<>();
        if (srcEntry == null) {
            entryRows.add(null);
        } else {
            for (DynamicObject entryRow : entryRows(bill, srcEntry)) {
                if (entryIds.isEmpty() || entryIds.contains(DynamicObject.toLong(entryRow.getPkValue()))) {
                    entryRows.add(entryRow);
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : bill.valueNames()) {
                if (!(bill.get(name) instanceof DynamicObjectCollection)) {
                    row.set(name, bill.get(name));
                }
            }
            if (entryRow != null) {
                for (String name : entryRow.valueNames()) {
                    if (!(entryRow.get(name) instanceof DynamicObjectCollection)) {
                        row.set(srcEntry + "." + name, entryRow.get(name));
                    }
                }
                entryOf.put(row, entryRow);
            }
            for (String field : query.getSrcFields()) {
                if (!row.containsProperty(field)) {
                    boolean inEntry = entryRow != null && field.startsWith(srcEntry + ".");
                    row.set(field, inEntry ? entryRow.get(field.substring(srcEntry.length() + 1)) : bill.get(field));
                }
            }
            boolean passes = true;
            for (QFilter filter : query.getQFilters()) {
                passes = passes && filter.test(row::get);
            }
            if (passes) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A mapping's source: a source row's field, or a constant written in quotes ('text'). */
    private static Object mapped(DynamicObject row, String source) {
        return source.startsWith("'") ? source.substring(1, source.length() - 1) : row.get(source);
    }

    /** The rows of the source entry; "entry.subentry" names the sub-entry rows of each entry row. */
    private static List<DynamicObject> entryRows(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return obj.getDynamicObjectCollection(path);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(path.substring(0, dot))) {
            rows.addAll(entryRows(row, path.substring(dot + 1)));
        }
        return rows;
    }

    /** Gives the target bills (as the plug-ins left them) and rows their ids and records the links. */
    private static void link(ExtendedDataEntitySet set, String src, String srcEntry, String tgt, String tgtEntry,
        ConvertOperationResult result) {
        for (ExtendedDataEntity data : set.FindByEntityKey(tgt)) {
            DynamicObject target = data.getDataEntity();
            if (DynamicObject.toLong(target.getPkValue()) == 0L) {
                target.set("id", ID.genLongId());
            }
            result.getTargets().add(target);
            result.getTargetBillIds().add(target.getPkValue());
            @SuppressWarnings("unchecked")
            List<DynamicObject> rows = (List<DynamicObject>) data.getValue(CONVERT_SOURCE);
            Set<Long> billIds = new HashSet<>();
            for (DynamicObject row : rows) {
                billIds.add(DynamicObject.toLong(row.get("id")));
            }
            for (Long billId : billIds) {
                Links.add(src, billId, 0L, tgt, target.getPkValue(), 0L);
            }
        }
        if (tgtEntry == null || srcEntry == null) {
            return;
        }
        // row links, for the rows of target bills the plug-ins kept
        for (ExtendedDataEntity data : set.FindByEntityKey(tgtEntry)) {
            DynamicObject targetRow = data.getDataEntity();
            Object parent = targetRow.getParent();
            if (!(parent instanceof DynamicObject) || !result.getTargets().contains(parent)) {
                continue;
            }
            if (DynamicObject.toLong(targetRow.getPkValue()) == 0L) {
                targetRow.set("id", ID.genLongId());
            }
            @SuppressWarnings("unchecked")
            List<DynamicObject> rows = (List<DynamicObject>) data.getValue(CONVERT_SOURCE);
            if (rows == null) {
                // a row a plug-in added has no source row
                continue;
            }
            for (DynamicObject row : rows) {
                Links.add(src, row.get("id"), row.get(srcEntry + ".id"), tgt, ((DynamicObject) parent).getPkValue(),
                    targetRow.getPkValue());
            }
        }
    }
}
