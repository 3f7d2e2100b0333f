/*
 * Checks whether a set of bills, each a DynamicObject with header fields and a "stockentry"
 * collection, agree enough to be merged, and throws a KDBizException at the first disagreement it
 * finds. checkStock drives the work. It passes each bill to checkHeadFields, which compares eleven
 * header values against sets shared across all bills. It also groups every entry of every bill
 * under a composite key. Once all bills are read, checkEntryFields compares 34 entry fields within
 * each group. Nothing is returned: returning normally means the bills passed.
 */
package kd.bd.mpdm.opplugin.ordermerge.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Holds only static methods and no fields, so each check builds its comparison sets locally on
 * every call.
 */
public class MergeOrderCheckHelper {
    /**
     * Entry point of the merge check. Each entry's "materialid" is dereferenced without a null
     * check, so every entry must carry a material. Header checks finish bill by bill before any
     * entry is compared, so a header mismatch is always reported ahead of any entry mismatch.
     */
    public static void checkStock(DynamicObject[] stocks) {
        // With fewer than two bills there is nothing to compare, so a null, empty or
        // single-element array returns at once without reading any field.
        if (stocks == null || stocks.length < 2) {
            return;
        }
        // There is one set per header field, and it lives for the whole loop. checkHeadFields adds
        // the current bill's value, and a set that reaches size two means this bill differs from
        // some earlier bill. The initial capacity is the bill count because a set can never hold
        // more values than that.
        Set<Object> orgSet = new HashSet<>(stocks.length);
        Set<Object> billTypeSet = new HashSet<>(stocks.length);
        Set<String> billStatusSet = new HashSet<>(stocks.length);
        Set<Object> transacationSet =
            new HashSet<>(stocks.length);
        Set<Object> productSet = new HashSet<>(stocks.length);
        Set<Object> configCodeSet =
            new HashSet<>(stocks.length);
        Set<Object> trackNumberCodeSet =
            new HashSet<>(stocks.length);
        Set<Object> deptOrgSet = new HashSet<>(stocks.length);
        Set<Object> auxUnitSet = new HashSet<>(stocks.length);
        Set<Object> bomSet = new HashSet<>(stocks.length);
        Set<Object> processRouteSet =
            new HashSet<>(stocks.length);
        // Collects entries from all bills under one key, and checkEntryFields then compares only
        // entries that share a key. Two entries of the same bill with the same key land in one
        // group too and must agree with each other. The map is local, so groups never carry over
        // between calls.
        Map<Object, List<DynamicObject>> entryMap = new HashMap<>(16);
        // Bills are handled in array order, so the bill named in a header error is the first one
        // whose value differs from the bills before it. Example with orgs 100, 100, 200: the org
        // set goes {100}, {100}, then {100, 200}. Its size hits two on the third bill, so that
        // bill's number is reported.
        for (int i = 0; i < stocks.length; i++) {
            DynamicObject stock = stocks[i];
            // A missing bill number becomes "" so the error message still has a value to format
            // into its first placeholder.
            String billNo = stock.get("billno") == null ? "" : stock.getString("billno");
            // 表头
            checkHeadFields(orgSet, billTypeSet, billStatusSet, transacationSet, productSet, configCodeSet,
                trackNumberCodeSet, deptOrgSet, auxUnitSet, bomSet, processRouteSet, stock, billNo);

            // 明细分录,组装待比较的数据
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockEntry : stockEntrys) {
                // The material's primary key, as a string, is the first part of the group key.
                // Entries for different materials are therefore never compared with each other.
                DynamicObject entryMaterial = stockEntry.getDynamicObject("materialid");
                String materialPk = entryMaterial.getPkValue().toString();
                DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");
                // A missing entry configured code adds "" to the key. All entries without one
                // share that slot and are compared with one another.
                String configuredcodePk = entryconfiguredcode == null ? "" : entryconfiguredcode.getPkValue().toString();

                // Null operation and process sequence values become "" in the key, so null and
                // empty text fall into the same group.
                String oprno = stockEntry.get("oprno") == null ? "" : stockEntry.getString("oprno");
                String processseq = stockEntry.get("processseq") == null ? "" : stockEntry.getString("processseq");

                // Reduces pid to a flag. A null pid or "0" gives "0", and any other value gives
                // "1". Entries are therefore split only into pid-zero and non-zero. Children of
                // different parents with the same other key parts end up in one group: pid 5 and
                // pid 9 both become "1".
                String pid = stockEntry.get("pid") == null ? "0" : stockEntry.get("pid").toString();
                if (!StringUtils.equals("0", pid)) {
                    pid = "1";
                }
                // Example: material pk 1001, no configured code, oprno "10", null processseq and
                // pid 5 give the key "1001||10||1". The "|" separator keeps the parts apart only
                // while no part itself contains "|".
                String key = String.join("|", materialPk, configuredcodePk, oprno, processseq, pid);

                // The list is created on the first entry with a given key. Later entries are
                // appended in bill order, then entry order, and that order decides which entry is
                // named when a group disagrees.
                entryMap.computeIfAbsent(key, k -> new ArrayList<>(10)).add(stockEntry);
            }
        }
        // 校验数值是否一致
        checkEntryFields(entryMap);
    }

    /**
     * Each group is checked on its own, so values may differ freely between groups. Inside a
     * group, the entries are walked in insertion order and each field value is added to a
     * per-group set. As soon as a set holds two values the method throws, naming the current
     * entry's parent bill number and its seq. The current entry is the first one that differs, not
     * the earlier entry it disagrees with.
     */
    private static void checkEntryFields(Map<Object, List<DynamicObject>> entryMap) {
        for (List<DynamicObject> entrys : entryMap.values()) {
            // A group with a single entry has nothing to compare against, so it is skipped without
            // reading any field.
            if (entrys == null || entrys.size() < 2) {
                continue;
            }
            // Fallback demand date, created once per group so every entry in the group that lacks
            // "demanddate" gets the same instant and formatted text.
            Date date = new Date();
            // The sets are created fresh for each group so values from one group never leak into
            // the next. Because every add is followed at once by the size check, no set ever grows
            // past two elements.
            Set<Object> configCodeSet = new HashSet<>(16);
            Set<Object> bomreversionSet =
                new HashSet<>(16);
            Set<String> batchNoSet = new HashSet<>(16);
            Set<String> qtyTypeSet = new HashSet<>(16);
            Set<BigDecimal> useratioSet =
                new HashSet<>(16);
            Set<Boolean> reworkSet = new HashSet<>(16);
            Set<BigDecimal> qtynumeratorSet =
                new HashSet<>(16);
            Set<BigDecimal> qtydenominatorSet =
                new HashSet<>(16);
            Set<String> wastformulaSet = new HashSet<>(16);
            Set<BigDecimal> fixscrapSet =
                new HashSet<>(16);
            Set<String> supplymodeSet = new HashSet<>(16);
            Set<Object> supplierSet = new HashSet<>(16);
            Set<Object> supplyorgSet = new HashSet<>(16);
            Set<Object> warehouseSet = new HashSet<>(16);
            Set<Object> locationSet = new HashSet<>(16);
            Set<Boolean> isstockallotSet = new HashSet<>(16);
            Set<Object> outorgunitSet = new HashSet<>(16);
            Set<Object> outWarehouseSet = new HashSet<>(16);
            Set<Object> outlocationSet = new HashSet<>(16);
            Set<String> issuemodeSet = new HashSet<>(16);
            Set<Boolean> isbulkmaterialSet = new HashSet<>(16);
            Set<String> isbackflushSet = new HashSet<>(16);
            Set<String> backflushtimeSet = new HashSet<>(16);
            Set<Boolean> iskeypartSet = new HashSet<>(16);
            Set<String> overissuecontrlSet = new HashSet<>(16);
            Set<BigDecimal> issinhighlimitSet =
                new HashSet<>(16);
            Set<BigDecimal> issinlowlimitSet =
                new HashSet<>(16);
            Set<BigDecimal> leadtimeSet = new HashSet<>(16);
            Set<String> demanddateSet = new HashSet<>(16);
            Set<Object> replaceplanSet = new HashSet<>(16);
            Set<Integer> prioritySet = new HashSet<>(16);
            Set<Boolean> ismainreplaceSet =
                new HashSet<>(16);
            Set<String> oprnoSet = new HashSet<>(16);
            Set<String> processseqSet = new HashSet<>(16);

            // Every field is added and checked before the next field is read. The first field that
            // differs is the one reported, and fields further down are not examined for that
            // entry.
            for (DynamicObject entry : entrys) {
                // The parent object is read only for its "billno", which goes into the message.
                // The cast requires the entry's parent to be a DynamicObject.
                DynamicObject parent = (DynamicObject) entry.getParent();
                String billNo = parent.get("billno") == null ? "" : parent.getString("billno");
                // seq is the entry's row number within its own bill. It is paired with billNo in
                // every message, so together they locate the row that disagrees.
                int seq = entry.getInt("seq");

                // A missing reference is recorded as 0L. Two entries that both lack a configured
                // code therefore agree, while one with and one without disagree. Every reference
                // field below follows the same null-to-0L rule.
                DynamicObject configCode = entry.get("entryconfiguredcode") == null
                    ? null
                    : entry.getDynamicObject("entryconfiguredcode");
                if (configCode != null) {
                    configCodeSet.add(configCode.getPkValue());
                } else {
                    configCodeSet.add(0L);
                }
                // A size above one right after adding means the current entry's value is new to
                // this group, so this entry is the one reported.
                if (configCodeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行组件配置号不一致。",
                            "MergeOrderCheckHelper_2", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // BOM revisions are compared by primary key, not by any other property of the
                // referenced object.
                DynamicObject bomreversion = entry.get("bomreversion") == null
                    ? null
                    : entry.getDynamicObject("bomreversion");

                if (bomreversion != null) {
                    bomreversionSet.add(bomreversion.getPkValue());
                } else {
                    bomreversionSet.add(0L);
                }
                if (bomreversionSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行BOM版本不一致。",
                            "MergeOrderCheckHelper_3", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Text fields map null to "", so a missing batch number and an empty one count as
                // the same value. The same holds for every string field below.
                String batchNo = entry.get("batchno") == null ? "" : entry.getString("batchno");
                batchNoSet.add(batchNo);
                if (batchNoSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行批号不一致。",
                            "MergeOrderCheckHelper_4", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String qtyType = entry.get("qtytype") == null ? "" : entry.getString("qtytype");
                qtyTypeSet.add(qtyType);
                if (qtyTypeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行用量类型不一致。",
                            "MergeOrderCheckHelper_5", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Numeric fields map null to BigDecimal.ZERO. The HashSet compares them with
                // BigDecimal.equals, which also compares scale. So 1.0 and 1.00 count as two
                // values, and null agrees only with a stored zero of scale 0.
                BigDecimal useratio = entry.get("useratio") == null ? BigDecimal.ZERO : entry.getBigDecimal("useratio");
                useratioSet.add(useratio);
                if (useratioSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行使用比例不一致。",
                            "MergeOrderCheckHelper_108", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Boolean fields map null to false, so a missing flag and an explicit false agree.
                // Only true against false or null counts as a mismatch.
                boolean rework = entry.get("rework") == null ? false : entry.getBoolean("rework");
                reworkSet.add(rework);
                if (reworkSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行'返工'不一致。",
                            "MergeOrderCheckHelper_7", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                BigDecimal qtynumerator = entry.get("qtynumerator") == null ? BigDecimal.ZERO : entry.getBigDecimal("qtynumerator");
                qtynumeratorSet.add(qtynumerator);
                if (qtynumeratorSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行分子不一致。",
                            "MergeOrderCheckHelper_8", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                BigDecimal qtydenominator = entry.get("qtydenominator") == null ? BigDecimal.ZERO : entry.getBigDecimal("qtydenominator");
                qtydenominatorSet.add(qtydenominator);
                if (qtydenominatorSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行分母不一致。",
                            "MergeOrderCheckHelper_9", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String wastformula = entry.get("wastagerateformula") == null ? "" : entry.getString("wastagerateformula");
                wastformulaSet.add(wastformula);
                if (wastformulaSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行损耗计算公式不一致。",
                            "MergeOrderCheckHelper_10", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                BigDecimal fixscrap = entry.get("fixscrap") == null ? BigDecimal.ZERO : entry.getBigDecimal("fixscrap");
                fixscrapSet.add(fixscrap);
                if (fixscrapSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行固定损耗不一致。",
                            "MergeOrderCheckHelper_11", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String supplymode = entry.get("supplymode") == null ? "" : entry.getString("supplymode");
                supplymodeSet.add(supplymode);
                if (supplymodeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行货主类型不一致。",
                            "MergeOrderCheckHelper_12", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Supplier, supply org, warehouse and location are each kept in their own set. A
                // difference in any one of them is reported separately, in this order.
                DynamicObject supplier = entry.get("supplierid") == null ? null : entry.getDynamicObject("supplierid");
                if (supplier != null) {
                    supplierSet.add(supplier.getPkValue());
                } else {
                    supplierSet.add(0L);
                }
                if (supplierSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行货主不一致。",
                            "MergeOrderCheckHelper_13", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                DynamicObject supplyorg = entry.get("supplyorgid") == null ? null : entry.getDynamicObject("supplyorgid");
                if (supplyorg != null) {
                    supplyorgSet.add(supplyorg.getPkValue());
                } else {
                    supplyorgSet.add(0L);
                }
                if (supplyorgSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行供货库存组织不一致。",
                            "MergeOrderCheckHelper_14", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                DynamicObject warehouse = entry.get("warehouseid") == null ? null : entry.getDynamicObject("warehouseid");
                if (warehouse != null) {
                    warehouseSet.add(warehouse.getPkValue());
                } else {
                    warehouseSet.add(0L);
                }
                if (warehouseSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行供货仓库不一致。",
                            "MergeOrderCheckHelper_15", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                DynamicObject location = entry.get("location") == null ? null : entry.getDynamicObject("location");
                if (location != null) {
                    locationSet.add(location.getPkValue());
                } else {
                    locationSet.add(0L);
                }
                if (locationSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行供货仓位不一致。",
                            "MergeOrderCheckHelper_16", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Compared as a boolean flag with null read as false, like rework.
                boolean isstockallot = entry.get("isstockallot") == null ? false : entry.getBoolean("isstockallot");
                isstockallotSet.add(isstockallot);
                if (isstockallotSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行备料调拨不一致。",
                            "MergeOrderCheckHelper_17", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                DynamicObject outorgunit = entry.get("outorgunitid") == null ? null : entry.getDynamicObject("outorgunitid");
                if (outorgunit != null) {
                    outorgunitSet.add(outorgunit.getPkValue());
                } else {
                    outorgunitSet.add(0L);
                }
                if (outorgunitSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行调出组织不一致。",
                            "MergeOrderCheckHelper_18", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                DynamicObject outWarehouse = entry.get("outwarehouseid") == null ? null : entry.getDynamicObject("outwarehouseid");
                if (outWarehouse != null) {
                    outWarehouseSet.add(outWarehouse.getPkValue());
                } else {
                    outWarehouseSet.add(0L);
                }
                if (outWarehouseSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行调出仓库不一致。",
                            "MergeOrderCheckHelper_19", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }
                DynamicObject outlocation = entry.get("outlocation") == null ? null : entry.getDynamicObject("outlocation");
                if (outlocation != null) {
                    outlocationSet.add(outlocation.getPkValue());
                } else {
                    outlocationSet.add(0L);
                }
                if (outlocationSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行调出仓位不一致。",
                            "MergeOrderCheckHelper_20", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String issuemode = entry.get("issuemode") == null ? "" : entry.getString("issuemode");
                issuemodeSet.add(issuemode);
                if (issuemodeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行领送料方式不一致。",
                            "MergeOrderCheckHelper_21", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                boolean isbulkmaterial = entry.get("isbulkmaterial") == null ? false : entry.getBoolean("isbulkmaterial");
                isbulkmaterialSet.add(isbulkmaterial);
                if (isbulkmaterialSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行散装物料不一致。",
                            "MergeOrderCheckHelper_22", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String isbackflush = entry.get("isbackflush") == null ? "" : entry.getString("isbackflush");
                isbackflushSet.add(isbackflush);
                if (isbackflushSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行倒冲不一致。",
                            "MergeOrderCheckHelper_23", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String backflushtime = entry.get("backflushtime") == null ? "" : entry.getString("backflushtime");
                backflushtimeSet.add(backflushtime);
                if (backflushtimeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行倒冲时机不一致。",
                            "MergeOrderCheckHelper_24", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                boolean iskeypart = entry.get("iskeypart") == null ? false : entry.getBoolean("iskeypart");
                iskeypartSet.add(iskeypart);
                if (iskeypartSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行关键件不一致。",
                            "MergeOrderCheckHelper_25", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String overissuecontrl = entry.get("overissuecontrl") == null ? "" : entry.getString("overissuecontrl");
                overissuecontrlSet.add(overissuecontrl);
                if (overissuecontrlSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行超发控制不一致。",
                            "MergeOrderCheckHelper_26", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // The upper and lower tolerance values are compared separately, so matching upper
                // limits do not hide a difference in the lower limits.
                BigDecimal issinhighlimit = entry.get("issinhighlimit") == null ? BigDecimal.ZERO : entry.getBigDecimal("issinhighlimit");
                issinhighlimitSet.add(issinhighlimit);
                if (issinhighlimitSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行领料上限允差（%%）不一致。",
                            "MergeOrderCheckHelper_27", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                BigDecimal issinlowlimit = entry.get("issinlowlimit") == null ? BigDecimal.ZERO : entry.getBigDecimal("issinlowlimit");
                issinlowlimitSet.add(issinlowlimit);
                if (issinlowlimitSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行领料下限允差（%%）不一致。",
                            "MergeOrderCheckHelper_28", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                BigDecimal leadtime = entry.get("leadtime") == null ? BigDecimal.ZERO : entry.getBigDecimal("leadtime");
                leadtimeSet.add(leadtime);
                if (leadtimeSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行提前偏置期不一致。",
                            "MergeOrderCheckHelper_29", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // Demand dates are compared as the strings TimeServiceHelper.formatDate returns,
                // not as Date instances. Two dates match whenever their formatted text matches. A
                // missing date is replaced by the shared per-group instant before formatting.
                Date demanddate = entry.get("demanddate") == null ? date : entry.getDate("demanddate");
                String dateStr = TimeServiceHelper.formatDate(demanddate);
                demanddateSet.add(dateStr);
                if (demanddateSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行需求时间不一致。",
                            "MergeOrderCheckHelper_30", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // A missing replacement plan is recorded as 0L, so entries without a plan agree
                // with each other but not with entries that have one.
                DynamicObject replaceplan = entry.get("replaceplan") == null ? null : entry.getDynamicObject("replaceplan");
                if (replaceplan != null) {
                    replaceplanSet.add(replaceplan.getPkValue());
                } else {
                    replaceplanSet.add(0L);
                }
                if (replaceplanSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行组件替代方案不一致。",
                            "MergeOrderCheckHelper_81", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // A missing priority becomes 0, so it matches an explicit priority of 0.
                int priority = entry.get("priority") == null ? 0 : entry.getInt("priority");
                prioritySet.add(priority);
                if (prioritySet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行替代优先级不一致。",
                            "MergeOrderCheckHelper_32", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                // A missing main-replacement flag is read as false, so it matches an explicit
                // false.
                boolean ismainreplace = entry.get("ismainreplace") == null ? false : entry.getBoolean("ismainreplace");

                ismainreplaceSet.add(ismainreplace);
                if (ismainreplaceSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行替代主料不一致。",
                            "MergeOrderCheckHelper_33", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String oprno = entry.get("oprno") == null ? "" : entry.getString("oprno");
                oprnoSet.add(oprno);
                if (oprnoSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行工序号不一致。",
                            "MergeOrderCheckHelper_82", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }

                String processseq = entry.get("processseq") == null ? "" : entry.getString("processseq");
                processseqSet.add(processseq);
                if (processseqSet.size() > 1) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:组件明细分录第[%2$s]行序列号不一致。",
                            "MergeOrderCheckHelper_83", "bd-mpdm-opplugin", new Object[0]), billNo, seq));
                }
            }
        }
    }

    /**
     * Compares one bill's header against sets that keep values from all earlier bills. The order
     * is org, bill type, status, transaction type, product, configured code, track number,
     * department, auxiliary unit, BOM and process route, and the first differing field throws with
     * the bill number only. The caller must pass the same sets for every bill of one merge, or
     * earlier values are lost.
     */
    private static void checkHeadFields(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> billStatusSet,
        Set<Object> transacationSet, Set<Object> productSet,
        Set<Object> configCodeSet, Set<Object> trackNumberCodeSet,
        Set<Object> deptOrgSet, Set<Object> auxUnitSet, Set<Object> bomSet, Set<Object> processRouteSet, DynamicObject stock, String billNo) {
        // 表头字段比较
        DynamicObject orgObject = stock.get("org") == null ? null : stock.getDynamicObject("org");
        if (orgObject != null) {
            orgSet.add(orgObject.getPkValue());
        } else {
            // A missing org is recorded as 0L, so bills without an org agree with each other but
            // not with a bill that has one. The other header references below do the same.
            orgSet.add(0L);
        }
        // Size two means this bill's org differs from a value seen on an earlier bill. The first
        // bill can never fail here because its set holds one value.
        if (orgSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:生产组织不一致。",
                "MergeOrderCheckHelper_34", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        DynamicObject billType = stock.get("billtype") == null ? null : stock.getDynamicObject("billtype");
        if (billType != null) {
            billTypeSet.add(billType.getPkValue());
        } else {
            billTypeSet.add(0L);
        }
        if (billTypeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:单据类型不一致。",
                "MergeOrderCheckHelper_35", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        // Bill status is compared as text with null read as "", so a null status and an empty one
        // are treated as equal.
        String billStatus = stock.get("billstatus") == null ? "" : stock.getString("billstatus");
        billStatusSet.add(billStatus);
        if (billStatusSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:单据状态不一致。",
                "MergeOrderCheckHelper_36", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        DynamicObject transaction =
                stock.get("transactiontypeid") == null ? null : stock.getDynamicObject("transactiontypeid");
        if (transaction != null) {
            transacationSet.add(transaction.getPkValue());
        } else {
            transacationSet.add(0L);
        }
        if (transacationSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:生产事务类型不一致。",
                "MergeOrderCheckHelper_37", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        // Products are compared by primary key, so bills must point at the same product record,
        // not just one with a similar code.
        DynamicObject product = stock.get("productid") == null ? null : stock.getDynamicObject("productid");
        if (product != null) {
            productSet.add(product.getPkValue());
        } else {
            productSet.add(0L);
        }
        if (productSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:产品编号不一致。",
                "MergeOrderCheckHelper_38", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        // This is the header configured code. The entry-level configured code is checked
        // separately in checkEntryFields and also forms part of the group key.
        DynamicObject configCode = stock.get("configuredcode") == null ? null : stock.getDynamicObject("configuredcode");
        if (configCode != null) {
            configCodeSet.add(configCode.getPkValue());
        } else {
            configCodeSet.add(0L);
        }
        if (configCodeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:产品配置号不一致。",
                "MergeOrderCheckHelper_39", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        DynamicObject tracknumber = stock.get("tracknumber") == null ? null : stock.getDynamicObject("tracknumber");
        if (tracknumber != null) {
            trackNumberCodeSet.add(tracknumber.getPkValue());
        } else {
            trackNumberCodeSet.add(0L);
        }
        if (trackNumberCodeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:跟踪号不一致。",
                "MergeOrderCheckHelper_40", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        DynamicObject deptOrg = stock.get("mftdeptorgid") == null ? null : stock.getDynamicObject("mftdeptorgid");
        if (deptOrg != null) {
            deptOrgSet.add(deptOrg.getPkValue());
        } else {
            deptOrgSet.add(0L);
        }
        if (deptOrgSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:生产部门不一致。",
                "MergeOrderCheckHelper_41", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        // The auxiliary unit is compared by reference key, so a missing unit (0L) on one bill and
        // a set unit on another fail the check.
        DynamicObject auxUnit = stock.get("billauxunit") == null ? null : stock.getDynamicObject("billauxunit");
        if (auxUnit != null) {
            auxUnitSet.add(auxUnit.getPkValue());
        } else {
            auxUnitSet.add(0L);
        }
        if (auxUnitSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:辅助单位不一致。",
                "MergeOrderCheckHelper_42", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        DynamicObject bom = stock.get("bomid") == null ? null : stock.getDynamicObject("bomid");
        if (bom != null) {
            bomSet.add(bom.getPkValue());
        } else {
            bomSet.add(0L);
        }
        if (bomSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:BOM不一致。",
                "MergeOrderCheckHelper_43", "bd-mpdm-opplugin", new Object[0]), billNo));
        }

        // Process route is the last header field checked. Bills that reach this point agree on all
        // ten earlier header fields.
        DynamicObject processroute = stock.get("processroute") == null ? null : stock.getDynamicObject("processroute");
        if (processroute != null) {
            processRouteSet.add(processroute.getPkValue());
        } else {
            processRouteSet.add(0L);
        }
        if (processRouteSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组件清单[%1$s]合并单失败:工艺路线不一致。",
                "MergeOrderCheckHelper_44", "bd-mpdm-opplugin", new Object[0]), billNo));
        }
    }

    public static void checkManuftech(DynamicObject[] manuftechs, Map<Object, String> idNoMapping) {
    }

    private static void checkProcessSeqEntry(Map<String, List<DynamicObject>> proentryMap) {
    }

    private static void checkManutechEntry(Map<String, List<DynamicObject>> entryMap) {
    }

    private static void checkManuftechHead(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> planTypeSet,
        Set<String> billStatusSet, Set<Object> transacationSet,
        Set<Object> productSet, Set<Object> configCodeSet,
        Set<Object> trackNumberCodeSet, Set<Object> baseUnitSet,
        Set<Object> bomSet, Set<Object> processRouteSet,
        DynamicObject manuftech, String billNo) {
    }
}
