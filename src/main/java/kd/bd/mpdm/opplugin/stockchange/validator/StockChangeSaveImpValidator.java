/*
 * Validates imported component-change bills on save. Each bill's entries are read from
 * "stockentry", and only entries flagged "islead" are checked. validate first fetches the source
 * component lists for every flagged entry with one batch query keyed by stock number. It passes
 * each flagged entry and its source list to StockChangeImportUtils. Then, per bill, validateImp
 * gathers failing row numbers into a map of named lists, and errAdd turns the non-empty lists into
 * one combined message. Only a bill that passes goes on to valdateImportOther, which compares each
 * flagged entry with its source list and stops at the first mismatch.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.StockChangeImportUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>
 * 更改组件保存校验--引入
 * </p>
 *
 */
public class StockChangeSaveImpValidator extends AbstractValidator {

    /**
     * Keys of the per-bill row-number lists. Every key must also be registered in getIndexList,
     * because mapListAdd and errAdd call get on it and use the returned list directly.
     */
    private static final String EQUALSMAINLIST = "equalsmainlist";
    private static final String ISBACKFLUSHLIST = "isbackflushlist";
    private static final String WAREHOUSELIST = "warehouselist";
    private static final String BACKFLUSHTIMELIST = "backflushtimelist";
    private static final String OVERISSUECONTRLLIST = "overissuecontrllist";
    private static final String LOCATIONLIST = "locationlist";
    private static final String OUTORGUNIT = "outorgunit";
    private static final String WASTAGERATELIST = "wastageratelist";
    private static final String SUPPLIERLIST = "supplierlist";
    private static final String SUPPLYORGLIST = "supplyorglist";
    private static final String ISSUEMODELIST = "issuemodelist";
    private static final String ISCANNEGATIVELIST = "iscannegativelist";
    private static final String ISBULKMATERIALLIST = "isbulkmateriallist";
    private static final String ISSINHIGHLIMITLIST = "issinhighlimitlist";

    /**
     * Reference fields that must match the source entry when the change type is B, compared with
     * CommonUtils.isEqualsDynamicObject. Their order here decides which mismatch is reported when
     * several fields differ.
     */
    private static final String[] ENTRY_FIELD_DYNAMICOBJECT_STR = {"materialid", "bomreversion", "entryconfiguredcode",
            "materialunitid", "workprocedureid"};

    /**
     * Text fields compared the same way through CommonUtils.isEqualsString, checked after all
     * reference fields.
     */
    private static final String[] ENTRY_FIELD_STRING_STR = {"batchno", "qtytype"};

    /**
     * Boolean fields compared last, through CommonUtils.isEqualsBoolean.
     */
    private static final String[] ENTRY_FIELD_BOOLEAN_STR = {"iscannegative"};

    /**
     * Maps each compared field to the label shown in the mismatch message. Every name in the three
     * field arrays has an entry here, so the lookup in valdateImportOther finds a label for each
     * of them.
     */
    private static Map<String, String> FIELD_NAME_MAP = new HashMap<>(16);

    static {
        // Labels are loaded once in the static initializer and shared by every instance of the
        // validator.
        FIELD_NAME_MAP.put("materialid", ResManager.loadKDString("组件编码", "StockChangeSaveImpValidator_01", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("bomreversion", ResManager.loadKDString("BOM版本", "StockChangeSaveImpValidator_02", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("entryconfiguredcode", ResManager.loadKDString("组件配置号", "StockChangeSaveImpValidator_03", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("materialunitid", ResManager.loadKDString("基本单位", "StockChangeSaveImpValidator_04", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("workprocedureid", ResManager.loadKDString("工序编码", "StockChangeSaveImpValidator_05", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("batchno", ResManager.loadKDString("批号", "StockChangeSaveImpValidator_06", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("qtytype", ResManager.loadKDString("用量类型", "StockChangeSaveImpValidator_07", "mmc-pom-opplugin",new Object[0]));
        FIELD_NAME_MAP.put("iscannegative", ResManager.loadKDString("退料", "StockChangeSaveImpValidator_08", "mmc-pom-opplugin",new Object[0]));
    }

    /**
     * mtSave falls back to "0" when the option does not carry it.
     */
    @Override
    public void validate() {
        //mtSave保存标识，默认为0
        String mtSave = getOption().getVariableValue("mtSave", "0");
        boolean aduitToSave = getOption().containsVariable("aduittosave");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Checks run when the "aduittosave" variable is absent, or when mtSave is "1". For
        // example, aduittosave present with mtSave "0" skips all validation; aduittosave present
        // with mtSave "1" still validates.
        if (!aduitToSave || "1".equals(mtSave)) {
            // The bills are collected into an array so that the lookup below can take the whole
            // batch in one call.
            DynamicObject[] stockChangeBills = new DynamicObject[dataEntities.length];
            // Becomes true if any entry of any bill is flagged islead. Scanning every bill first
            // keeps the source lookup to at most one call.
            boolean needQuery = false;
            //先填值
            for (int i = 0; i < stockChangeBills.length; i++) {
                stockChangeBills[i] = dataEntities[i].getDataEntity();
                DynamicObject stockChangeBill = stockChangeBills[i];
                DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject stockChangeEntry = entryCol.get(j);
                    if (stockChangeEntry.getBoolean("islead")) {
                        needQuery = true;
                    }
                }
            }
            //按组件清单号查询组件清单
            Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
            if (needQuery) {
                // Indexing the first bill is reached only when needQuery is true, which needs at
                // least one bill. That bill's entity type name is used for the whole batch.
                stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeBills[0].getDataEntityType().getName());
            }
            for (int i = 0; i < stockChangeBills.length; i++) {
                DynamicObject stockChangeBill = stockChangeBills[i];
                DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject stockChangeEntry = entryCol.get(j);
                    if (stockChangeEntry.getBoolean("islead")) {
                        //更改组件单的字段
                        DynamicObject stockDy = stockNoDymMap.get(stockChangeEntry.getString("stockno"));
                        // This call runs for every flagged entry before any check, so the checks
                        // below read each entry as it stands after the call.
                        StockChangeImportUtils.changeManuBillAfterSubmit(stockChangeEntry, stockChangeBill, stockDy);
                    }
                }
            }
            //再循环
            for (ExtendedDataEntity rowDataEntity : dataEntities) {
                boolean isValide = validateImp(rowDataEntity);
                if (isValide) {
                    valdateImportOther(rowDataEntity, stockNoDymMap);
                }
            }
        }
    }

    /**
     * 必填校验
     *
     * @param rowDataEntity
     * @return
     */
    private boolean validateImp(ExtendedDataEntity rowDataEntity) {
        //初始化list
        Map<String, List<Integer>> indexList = getIndexList();
        // A fresh map of empty row lists is built for each bill. The method returns true only when
        // every list is still empty after all row checks.
        DynamicObject stockChangeBill = rowDataEntity.getDataEntity();
        String stockChangeName = stockChangeBill.getDataEntityType().getName();
        DynamicObject transactionType = stockChangeBill.getDynamicObject("transactiontypeid");
        String bizBomType = "";
        // Controls whether rows whose component equals the product are flagged. It stays false
        // when the bill has no transaction type, or when the type's entity is neither of the two
        // named below.
        boolean checkMain = false;
        if (transactionType != null) {
            // For an mpdm_transactout type, feedtype "E" turns the check off and any other value
            // turns it on. For an mpdm_transactproduct type, stockmaterials "B" turns it off.
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
                //普工事务类型
                bizBomType = transactionType.getString("feedtype");
                //供料=E,主料可与组件不同
                checkMain = !"E".equals(bizBomType);
            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
                //产品事务类型
                bizBomType = transactionType.getString("stockmaterials");
                // For example, stockmaterials "A" gives checkMain true, and "B" gives false.
                checkMain = !"B".equals(bizBomType);
            }
            // A rework transaction type disables the check whatever feedtype or stockmaterials set
            // above.
            if (TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
                checkMain = false;
            }
        }
        // Replaces the empty list from getIndexList with the rows found by getEqualsMainList.
        if (checkMain) {
            //校验主料
            indexList.put(EQUALSMAINLIST, getEqualsMainList(stockChangeName, stockChangeBill));
        }

        DynamicObjectCollection listdym = stockChangeBill.getDynamicObjectCollection("stockentry");
        int rowcount = listdym.size();
        // index is 0-based here. mapListAdd stores index + 1, so messages show 1-based row
        // numbers.
        for (int index = 0; index < rowcount; index++) {
            //是否领料
            DynamicObject stockdym = listdym.get(index);
            if (stockdym.getBoolean("islead")) {
                //计算损耗因子
                boolean isConsiderLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
                if (isConsiderLoss) {
                    String wastagerate = (String) stockdym.get("wastagerateformula");//计算公式
                    // Only "A" or "B" pass. A null or any other value puts the row into the
                    // wastage list.
                    if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
                        mapListAdd(WASTAGERATELIST, indexList, index);
                    }
                }
                // None of the three helpers stops early, and all write into the same map, so one
                // row can appear in several lists and therefore in several message parts.
                valdateA(stockdym, indexList, index);
                valdateB(stockdym, indexList, index, stockChangeName);
                valdateC(stockdym, indexList, index);
            }
        }

        //给提示的错误消息赋值
        StringBuilder err = new StringBuilder();
        // Message parts are appended in errAdd's fixed order, not in the order the problems were
        // found.
        errAdd(indexList, err);
        // A non-empty text means at least one list had rows. One error covering all of them is
        // added for the bill.
        if (!"".equals(err.toString())) {
            this.addErrorMessage(rowDataEntity, err.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * 其他校验
     *
     * @param rowDataEntity
     * @param stockNoDymMap
     */
    private void valdateImportOther(ExtendedDataEntity rowDataEntity, Map<String, DynamicObject> stockNoDymMap) {
        // Walks the flagged rows in order and returns after the first problem, so a bill gets at
        // most one message from this method. Rows after that problem are not examined.
        DynamicObject xstock = rowDataEntity.getDataEntity();
        DynamicObjectCollection listdym = xstock.getDynamicObjectCollection("stockentry");
        int rowcount = listdym.size();
        for (int index = 0; index < rowcount; index++) {
            DynamicObject xstockdym = listdym.get(index);
            if (xstockdym.getBoolean("islead")) {
                String stockNo = xstockdym.getString("stockno");
                DynamicObject stock = getStock(stockNoDymMap, stockNo);
                // An unknown stock number is reported with the number itself and ends the check
                // for this bill.
                if (stock == null) {
                    this.addErrorMessage(rowDataEntity, String.format(
                            ResManager.loadKDString("组件清单号[%1$s]在系统中不存在,请检查数据.", "StockChangeSaveImpValidator_09",
                                    "bd-mpdm-opplugin", new Object[0]), stockNo));
                    return;
                } else {
                    //事务类型须与组件清单一致
                    if (!CommonUtils.isEqualsDynamicObject(stock.getDynamicObject("transactiontypeid"), xstock.getDynamicObject("transactiontypeid"))) {
                        this.addErrorMessage(rowDataEntity, String.format(
                                ResManager.loadKDString("第[%1$s]行分录数据：变更单的事务类型必须与组件清单的事务类型一致.", "StockChangeSaveImpValidator_11",
                                        "bd-mpdm-opplugin", new Object[0]), index + 1));
                        return;
                    }
                    //若为修改的则判断是否与源单一致
                    if ("B".equals(xstockdym.getString("entrychangetype"))) {
                        // The row's stockentryseq picks the source entry whose "seq" equals it as
                        // text.
                        String stockSeq = xstockdym.getString("stockentryseq");
                        DynamicObject entry = getStockEntry(stock, stockSeq);
                        if (entry == null) {
                            this.addErrorMessage(rowDataEntity, String
                                    .format(ResManager.loadKDString(
                                            "组件清单号[%1$s]中不存在分录序号为[%2$s]的数据.", "StockChangeSaveImpValidator_10",
                                                    "bd-mpdm-opplugin", new Object[0]), stockNo, stockSeq));
                            return;
                        }
                        // Fields are checked in the order reference, text, then boolean. For
                        // example, if both materialid and batchno differ, only the component-code
                        // label is reported. The label fills both placeholders of the message.
                        for (String entryField : ENTRY_FIELD_DYNAMICOBJECT_STR) {
                            DynamicObject stockValue = entry.getDynamicObject(entryField);
                            DynamicObject changeValue = xstockdym.getDynamicObject(entryField);
                            if (!CommonUtils.isEqualsDynamicObject(stockValue, changeValue)) {
                                String fildName = FIELD_NAME_MAP.get(entryField);
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("第[%1$s]行分录数据：当变更方式为修改时,变更单的[%2$s]必须与组件清单的[%3$s]一致.",
                                                "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]),
                                        index + 1, fildName, fildName));
                                return;
                            }
                        }
                        // Text fields are checked only if every reference field matched.
                        for (String entryField : ENTRY_FIELD_STRING_STR) {
                            String stockValue = entry.getString(entryField);
                            String changeValue = xstockdym.getString(entryField);
                            if (!CommonUtils.isEqualsString(stockValue, changeValue)) {
                                String fildName = FIELD_NAME_MAP.get(entryField);
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("第[%1$s]行分录数据：当变更方式为修改时,变更单的[%2$s]必须与组件清单的[%3$s]一致.",
                                                "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]),
                                        index + 1, fildName, fildName));
                                return;
                            }
                        }
                        // The boolean field is checked only if every reference and text field
                        // matched.
                        for (String entryField : ENTRY_FIELD_BOOLEAN_STR) {
                            boolean stockValue = entry.getBoolean(entryField);
                            boolean changeValue = xstockdym.getBoolean(entryField);
                            if (!CommonUtils.isEqualsBoolean(stockValue, changeValue)) {
                                String fildName = FIELD_NAME_MAP.get(entryField);
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("第[%1$s]行分录数据：当变更方式为修改时,变更单的[%2$s]必须与组件清单的[%3$s]一致.",
                                                "StockChangeSaveImpValidator_12", "bd-mpdm-opplugin", new Object[0]),
                                        index + 1, fildName, fildName));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain map lookup. It returns null when the stock number is not a key.
     */
    private DynamicObject getStock(Map<String, DynamicObject> stockMap, String stockNo) {
        return stockMap.get(stockNo);
    }

    /**
     * Linear scan comparing each entry's "seq" text with seq through StringUtils.equals. It
     * returns the first match, or null when the collection is null or nothing matches.
     */
    private DynamicObject getStockEntry(DynamicObject stock, String seq) {
        DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
        if (entryCol == null) {
            return null;
        }
        for (DynamicObject stockBillEntry : entryCol) {
            if (StringUtils.equals(stockBillEntry.getString("seq"), seq)) {
                return stockBillEntry;
            }
        }
        return null;
    }

    /**
     * 校验退料、散装物料、超发控制与领料方式、倒冲、允差的组合
     */
    private void valdateC(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index) {
        // Three rules on the row's issue settings. Each rule adds the row to its own list, so one
        // row can break several rules at once.
        String issuemode = (String) stockdym.get("issuemode");//领料方式
        String isbackflush = stockdym.getString("isbackflush");    //是否倒冲
        String overissuecontrl = stockdym.getString("overissuecontrl");    //超发控制
        Boolean iscannegative = stockdym.getBoolean("iscannegative"); //能否退料
        Boolean isbulkmaterial = stockdym.getBoolean("isbulkmaterial"); //散装物料
        //1.能否退料  true （1.领料方式=不领料  2.是否倒冲=不倒冲  3.超发控制=可超发）
        if (iscannegative) {
            // Returns allowed (iscannegative) requires issuemode "C", isbackflush "A" and
            // overissuecontrl "A". Any one differing flags the row; for example "C", "A", "B" is
            // flagged.
            if (!"C".equals(issuemode) || !"A".equals(isbackflush) || !"A".equals(overissuecontrl)) {
                mapListAdd(ISCANNEGATIVELIST, indexList, index);
            }
        }
        //2.散装物料=true（领料方式=不领料）
        if (isbulkmaterial) {
            // A bulk material needs issuemode "C". Any other issue mode flags the row.
            if (!"C".equals(issuemode)) {
                mapListAdd(ISBULKMATERIALLIST, indexList, index);
            }
        }
        //3.领料上限可差=0  领料下限差=0（超发控制=可超发）
        BigDecimal high = stockdym.getBigDecimal("issinhighlimit");  //领料上限可差
        BigDecimal low = stockdym.getBigDecimal("issinlowlimit"); //领料下限可差
        if ("A".equals(overissuecontrl)) {
            // When over-issue control is "A", both tolerances must equal zero. compareTo compares
            // by value, so 0.00 counts as zero and 0.01 fails.
            if (BigDecimal.ZERO.compareTo(high) != 0 || BigDecimal.ZERO.compareTo(low) != 0) {
                mapListAdd(ISSINHIGHLIMITLIST, indexList, index);
            }
        }
    }

    private void valdateB(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index, String stockName) {
        // The outgoing organization is required only when isstockallot is true and the bill's
        // entity name is "om_mftstock".
        Boolean isstockallot = (Boolean) stockdym.get("isstockallot");//备料调拨
        if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
            Object outorg = stockdym.get("outorgunitid");//调出组织
            if (outorg == null) {
                mapListAdd(OUTORGUNIT, indexList, index);
            }
        }

        // A supplier is required only when supplymode is "bos_org".
        String supplyfield = (String) stockdym.get("supplymode");//货主类型
        DynamicObject supply = (DynamicObject) stockdym.get("supplierid");//货主
        if (supply == null && "bos_org".equals(supplyfield)) {
            mapListAdd(SUPPLIERLIST, indexList, index);
        }

        // The supply organization is required on every flagged row.
        DynamicObject supplyorg = (DynamicObject) stockdym.get("supplyorgid");//供货库存组织
        if (supplyorg == null) {
            mapListAdd(SUPPLYORGLIST, indexList, index);
        }

        //领料方式
        String issuemode = (String) stockdym.get("issuemode");//领料方式
        // The issue mode must be one of "A", "B" or "C"; null fails.
        if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
            mapListAdd(ISSUEMODELIST, indexList, index);
        }
    }

    private void valdateA(DynamicObject stockdym, Map<String, List<Integer>> indexList, int index) {
        //倒冲
        String isbackflush = stockdym.getString("isbackflush");
        if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
            mapListAdd(ISBACKFLUSHLIST, indexList, index);
        }

        //仓库
        DynamicObject warehouse = stockdym.getDynamicObject("warehouseid");//仓库
        // A missing warehouse is flagged only when backflush is "B".
        if (warehouse == null && "B".equals(isbackflush)) {
            mapListAdd(WAREHOUSELIST, indexList, index);
        }

        //倒冲时机(分录行)
        if ("B".equals(isbackflush)) {
            String backflushtime = stockdym.getString("backflushtime");
            // With backflush "B", the backflush time must be "A" or "B"; null fails.
            if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                mapListAdd(BACKFLUSHTIMELIST, indexList, index);
            }
        }

        //超发控制
        String overissuecontrl = stockdym.getString("overissuecontrl");
        // Over-issue control must be "A" or "B" on every flagged row.
        if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)) {
            mapListAdd(OVERISSUECONTRLLIST, indexList, index);
        }

        //是否启用仓位管理
        if (warehouse != null) {
            Boolean isopenlocation = warehouse.getBoolean("isopenlocation");      //是否启用仓位管理
            //倒冲+是否启用仓位管理启用+仓位必填
            if ("B".equals(isbackflush)) {
                // A location is required only when backflush is "B" and the warehouse has location
                // management enabled.
                if (isopenlocation) {
                    if (stockdym.get("location") == null) {
                        mapListAdd(LOCATIONLIST, indexList, index);
                    }
                }
            }
        }
    }

    /**
     * Appends one localized sentence for each non-empty list, in the fixed order below. Each list
     * is formatted with List.toString, so rows 1 and 3 appear as "[1, 3]" in the text. It reads
     * every key with get, which relies on getIndexList having registered them all.
     */
    private void errAdd(Map<String, List<Integer>> indexList, StringBuilder err) {
        if (!indexList.get(EQUALSMAINLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录对应的组件编码等于产品编码。",
                            "StockChangeSaveImpValidator_15", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(EQUALSMAINLIST).toString()));
        }

        if (!indexList.get(WAREHOUSELIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录倒冲为‘始终倒冲’,仓库必填。",
                            "StockChangeSaveImpValidator_16", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(WAREHOUSELIST).toString()));
        }

        if (!indexList.get(LOCATIONLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录倒冲为‘始终倒冲’且仓库启用了仓位管理,仓位必填。",
                            "StockChangeSaveImpValidator_17", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(LOCATIONLIST).toString()));
        }

        if (!indexList.get(BACKFLUSHTIMELIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录倒冲为‘始终倒冲’,倒冲时机必填。",
                            "StockChangeSaveImpValidator_18", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(BACKFLUSHTIMELIST).toString()));
        }

        if (!indexList.get(OVERISSUECONTRLLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录超发控制必填。",
                            "StockChangeSaveImpValidator_19", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(OVERISSUECONTRLLIST).toString()));
        }

        if (!indexList.get(OUTORGUNIT).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录物料启用备料调拨,调出组织必填。",
                            "StockChangeSaveImpValidator_20", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(OUTORGUNIT).toString()));
        }
        if (!indexList.get(WASTAGERATELIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录损耗计算公式必填。",
                            "StockChangeSaveImpValidator_21", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(WASTAGERATELIST).toString()));
        }
        if (!indexList.get(SUPPLIERLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录货主类型为业务单元，货主必填。",
                            "StockChangeSaveImpValidator_22", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(SUPPLIERLIST).toString()));
        }
        if (!indexList.get(SUPPLYORGLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录供货库存组织必填。",
                            "StockChangeSaveImpValidator_23", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(SUPPLYORGLIST).toString()));
        }
        if (!indexList.get(ISBACKFLUSHLIST).isEmpty()) {
            err.append(String.format(
                    ResManager.loadKDString("第%1$s行分录倒冲必填。",
                            "StockChangeSaveImpValidator_24", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISBACKFLUSHLIST).toString()));
        }
        if (!indexList.get(ISSUEMODELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录领送料方式必填。",
                    "StockChangeSaveImpValidator_25", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISSUEMODELIST).toString()));
        }
        if (!indexList.get(ISCANNEGATIVELIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录退料为是，需满足“领料方式=不领料，倒冲=不倒冲，超发控制=可超发”。",
                    "StockChangeSaveImpValidator_26", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISCANNEGATIVELIST).toString()));
        }
        if (!indexList.get(ISBULKMATERIALLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录散装物料为是，需满足“领料方式=不领料”。",
                    "StockChangeSaveImpValidator_27", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISBULKMATERIALLIST).toString()));
        }
        if (!indexList.get(ISSINHIGHLIMITLIST).isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录超发控制为可超发，需满足“领料上限允差=0，领料下限允差=0”。",
                    "StockChangeSaveImpValidator_28", "bd-mpdm-opplugin", new Object[0]),
                    indexList.get(ISSINHIGHLIMITLIST).toString()));
        }
    }

    /**
     * Adds the 1-based row number to the named list. The list is changed in place, so the put
     * stores the same list again under its own key.
     */
    private void mapListAdd(String listName, Map<String, List<Integer>> indexList, int index) {
        List<Integer> list = indexList.get(listName);
        list.add(index + 1);
        indexList.put(listName, list);
    }

    /**
     * Registers an empty list under each of the fourteen row-list keys. This is what lets
     * mapListAdd and errAdd call get without a null check.
     */
    private Map<String, List<Integer>> getIndexList() {
        Map<String, List<Integer>> indexList = new HashMap<String, List<Integer>>(16);
        indexList.put(WAREHOUSELIST, new ArrayList<Integer>(10));
        indexList.put(LOCATIONLIST, new ArrayList<Integer>(10));
        indexList.put(BACKFLUSHTIMELIST, new ArrayList<Integer>(10));
        indexList.put(OVERISSUECONTRLLIST, new ArrayList<Integer>(10));
        indexList.put(OUTORGUNIT, new ArrayList<Integer>(10));
        indexList.put(WASTAGERATELIST, new ArrayList<Integer>(10));
        indexList.put(SUPPLIERLIST, new ArrayList<Integer>(10));
        indexList.put(SUPPLYORGLIST, new ArrayList<Integer>(10));
        indexList.put(ISBACKFLUSHLIST, new ArrayList<Integer>(10));
        indexList.put(ISSUEMODELIST, new ArrayList<Integer>(10));
        indexList.put(EQUALSMAINLIST, new ArrayList<Integer>(10));
        indexList.put(ISCANNEGATIVELIST, new ArrayList<Integer>(10));
        indexList.put(ISBULKMATERIALLIST, new ArrayList<Integer>(10));
        indexList.put(ISSINHIGHLIMITLIST, new ArrayList<Integer>(10));
        return indexList;
    }

    /**
     * 组件清单 不能与产品相等
     *
     * @param entityName
     * @param stockChangeBill
     * @return
     */
    private List<Integer> getEqualsMainList(String entityName, DynamicObject stockChangeBill) {
        // Flags rows where the component equals the product. Bills of entity "om_xxcomponentlist"
        // always give an empty list. Unlike the other row checks, this one does not look at the
        // islead flag.
        List<Integer> equalsMainList = new ArrayList<Integer>();
        DynamicObjectCollection entryEntity = stockChangeBill.getDynamicObjectCollection("stockentry");
        if (!entityName.equals("om_xxcomponentlist")) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                // Only rows with change type "A" are compared.
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if (productDym != null) {
                        // Products and components are compared by primary key text.
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }

                    // A row with no component is never flagged. A row with no product compares ""
                    // against the component key, so it is not flagged either. For example, product
                    // key 100 and component key 100 in the first entry add row 1.
                    if (material != null && productId.equals(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }
            }
        }
        return equalsMainList;

    }
}
