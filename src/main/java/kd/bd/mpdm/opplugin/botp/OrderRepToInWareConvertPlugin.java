/*
 * Splits each inbound warehouse entry produced by a bill conversion into one entry per quality
 * status, using quantities read back from the source bill. afterConvert walks the target entries
 * and passes each entry that has no quality status to oneToMany. oneToMany fills the unit fields,
 * then reads reported and already-warehoused base quantities from one of three sources: an order
 * report summary entry, a process report sub-entry, or a process transfer out-entry. It clones the
 * entry once for each status whose reported quantity is positive. setTempRow, getQtyByUnit and
 * processPrecision share the quantity work: the remaining base quantity is rounded to the base
 * unit's precision and converted into the entry unit and the second unit. The rebuilt list then
 * replaces the entry collection.
 */
package kd.bd.mpdm.opplugin.botp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

import org.apache.commons.lang3.StringUtils;

public class OrderRepToInWareConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Runs after the conversion has built the target bills, so entries already carry source ids
     * and material. Only bills whose entity key matches the target main type are visited.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            DynamicObjectCollection rows = (DynamicObjectCollection) extendedDataEntity.getValue("billentry");
            // Collects the replacement entries in order. Rows that already have a quality status
            // are copied through unchanged, so rows that were split earlier are not split again.
            List<DynamicObject> tgtList = new ArrayList<>(rows.getRowCount());
            for (DynamicObject row : rows) {
                String qualitystatus = row.getString("qualitystatus");
                if(StringUtils.isBlank(qualitystatus))
                oneToMany(row,tgtList);
                else tgtList.add(row);
            }
            // When nothing was collected, for example when every expanded entry had all quantities
            // at zero or below, the original entries stay in place rather than being emptied. An
            // entry that yields no row is dropped only when some other entry adds a row. Either
            // way, oneToMany may already have changed the originals' unit fields.
            if (tgtList.size()>0){
                rows.clear();
                rows.addAll(tgtList);
            }
        }
    }

    /**
     * Expands one entry into at most one clone per status (A, B, D) for each matching source
     * entry. It adds the entry itself, unchanged apart from its units, when there is no material,
     * no source entry id, or a source that fits none of the three branches.
     */
    private void oneToMany(DynamicObject inWareRow,List<DynamicObject> tgtList) {
        Long srcbillentryid = inWareRow.getLong("srcbillentryid");
        String srcBillEntity = inWareRow.getString("srcbillentity");
        DynamicObject material = inWareRow.getDynamicObject("material");
        // Unit fields are written on the original row before any clone is made, so every clone
        // inherits the inventory unit, the auxiliary unit and the fallback base unit.
        if (material==null) {tgtList.add(inWareRow); return;}
        DynamicObject masterId = material.getDynamicObject("masterid");
        inWareRow.set("unit",material.getDynamicObject("inventoryunit"));
        // The second unit is overwritten only when the material master has an auxiliary unit.
        // Otherwise the value the conversion put there stays.
        if (masterId.getDynamicObject("auxptyunit")!=null)
            inWareRow.set("unit2nd",masterId.getDynamicObject("auxptyunit"));
        DynamicObject unit = inWareRow.getDynamicObject("unit");
        DynamicObject baseunit = inWareRow.getDynamicObject("baseunit");
        DynamicObject unit2nd = inWareRow.getDynamicObject("unit2nd");
        // A base unit set by the conversion wins; the master's base unit is only a fallback.
        // processPrecision later reads the precision of this base unit for every clone.
        if (baseunit==null){
            baseunit = masterId.getDynamicObject("baseunit");
            inWareRow.set("baseunit",baseunit);
        }

        // Zero means the entry carries no source entry id, so there is nothing to look up and the
        // row is kept as is, with the units set above.
        if (0==srcbillentryid) {tgtList.add(inWareRow); return;}
        // The order report is searched by summary entry id. A null result means the id belongs to
        // another kind of source bill, and the branches below tell those apart by srcbillentity.
        QFilter qFilter = new QFilter("sumentry.id", "=", srcbillentryid);
        DynamicObject srcbillentry = BusinessDataServiceHelper.loadSingle("pom_mftorderreport","sumentry,sumentry.id,sumentry.qualifybsqty,sumentry.concesionbsqty," +
                        "sumentry.qualifywareqty,sumentry.scrappedbsqty,sumentry.scrappedwareqty,sumentry.reworkbsqty,sumentry.repairbsqty,sumentry.unqualifywareqty", new QFilter[]{qFilter});
        //报废状态
        String invstatusEntityName = "bd_invstatus";
        // Both status records are read through the cache lookup once per entry, whether or not a
        // branch ends up using them.
        long scrappedInvstatusId = 691928796160567296L;
        DynamicObject scrappedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(scrappedInvstatusId, invstatusEntityName);
        //不合格状态
        DynamicObject unqualifiedInvstatus = BusinessDataServiceHelper.loadSingleFromCache(1536101894978546688L, invstatusEntityName);
        if (srcbillentry==null && "sfc_processreportbill".equals(srcBillEntity)){

            // The query map is keyed by sub-entry id as a string, so the Long id is turned into a
            // string with toString to find its values.
            Map<String, Map<String, Object>> map = getBySfcReportMainBillEntryIds(Sets.newHashSet(srcbillentryid));
            Map<String, Object> objectMap = map.get(srcbillentryid.toString());

            BigDecimal qualifyqty3 = (BigDecimal) objectMap.get("qualifyqty3");    //报工基本合格数量
            BigDecimal badqualifyqty3 = (BigDecimal) objectMap.get("badqualifyqty3");  //报工基本不合格数量
            BigDecimal scrapqty3 = (BigDecimal) objectMap.get("scrapqty3");  //报工基本报废数量

            BigDecimal qualifiedinqty3 = (BigDecimal) objectMap.get("qualifiedinqty3");    //入库基本合格数量
            BigDecimal badqualifiedinqty3 = (BigDecimal) objectMap.get("badqualifiedinqty3");  //入库基本不合格数量
            BigDecimal scrapinqty3 = (BigDecimal) objectMap.get("scrapinqty3");  //入库基本报废数量
            // Each status gets its own clone only when its reported base quantity is above zero.
            // For example, 10 qualified, 0 unqualified and 2 scrapped yields an A row and a D row.
            // The A row keeps whatever inventory status was copied from the entry.
            if (qualifyqty3.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, qualifyqty3, qualifiedinqty3, baseunit, masterId, unit, unit2nd, "A");
                tgtList.add(tempRow);
            }
            if (badqualifyqty3.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, badqualifyqty3, badqualifiedinqty3, baseunit, masterId, unit, unit2nd, "B");
                tempRow.set("invstatus", unqualifiedInvstatus);
                tgtList.add(tempRow);
            }
            if (scrapqty3.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, scrapqty3, scrapinqty3, baseunit, masterId, unit, unit2nd, "D");
                tempRow.set("invstatus", scrappedInvstatus);
                tgtList.add(tempRow);
            }

        }else if (srcbillentry == null && "sfc_protransferbill".equals(srcBillEntity)){
            //工序转序
            Map<String, Map<String, Object>> map = getByProtransferMainBillEntryIds(Sets.newHashSet(srcbillentryid));
            // Same split as the process report branch, but the reported side is the
            // transferred-out base quantity and the received side is the transferred-in base
            // quantity of that out-entry.
            Map<String, Object> objectMap = map.get(srcbillentryid.toString());

            BigDecimal conformitybaseqty = (BigDecimal) objectMap.get("conformitybaseqty");    //转出基本合格数量
            BigDecimal badconformitybaseqty = (BigDecimal) objectMap.get("badconformitybaseqty");  //转出基本不合格数量
            BigDecimal discardbaseqty = (BigDecimal) objectMap.get("discardbaseqty");  //转出基本报废数量

            BigDecimal qualifiedinbaseqty = (BigDecimal) objectMap.get("qualifiedinbaseqty");    //转入基本合格数量
            BigDecimal badqualifiedinbaseqty = (BigDecimal) objectMap.get("badqualifiedinbaseqty");  //转入基本不合格数量
            BigDecimal scrapinbaseqty = (BigDecimal) objectMap.get("scrapinbaseqty");  //转入基本报废数量
            if (conformitybaseqty.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, conformitybaseqty, qualifiedinbaseqty, baseunit, masterId, unit, unit2nd, "A");
                tgtList.add(tempRow);
            }
            if (badconformitybaseqty.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, badconformitybaseqty, badqualifiedinbaseqty, baseunit, masterId, unit, unit2nd, "B");
                tempRow.set("invstatus", unqualifiedInvstatus);
                tgtList.add(tempRow);
            }
            if (discardbaseqty.compareTo(BigDecimal.ZERO)>0){
                DynamicObject tempRow = setTempRow(inWareRow, discardbaseqty, scrapinbaseqty, baseunit, masterId, unit, unit2nd, "D");
                tempRow.set("invstatus", scrappedInvstatus);
                tgtList.add(tempRow);
            }

        }else if (srcbillentry != null){
            //源单是生产订单报工汇报
            DynamicObjectCollection reportBillEntrys = srcbillentry.getDynamicObjectCollection("sumentry");
            // The loaded bill can hold several summary entries, so each one is checked and only
            // the one whose id equals the entry's source id is split.
            for (DynamicObject reportEntry : reportBillEntrys) {
                Long sumentryId = reportEntry.getLong("id");
                // An id of zero marks a summary entry without an id and is skipped before the
                // comparison.
                if (sumentryId == 0)
                    continue;
                //只处理与入库单源分录id一致的汇报单分录
                if (srcbillentryid.equals(sumentryId)) {

                    BigDecimal qualifybsqty = reportEntry.getBigDecimal("qualifybsqty");    //合格
                    BigDecimal concesionbsqty = reportEntry.getBigDecimal("concesionbsqty"); //让步
                    BigDecimal qualifywareqty = reportEntry.getBigDecimal("qualifywareqty");  //已入库数量
                    // Qualified and concession quantities share one A row. Example: qualified 10,
                    // concession 2 and already warehoused 5 give a base and receivable quantity of
                    // 7 and a received quantity of 5.
                    if (qualifybsqty.compareTo(BigDecimal.ZERO) > 0 || concesionbsqty.compareTo(BigDecimal.ZERO) > 0) {
                        //合格状态
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        //基本数量=合格数量+让步基本数量 - 已入库数量
                        BigDecimal bsqty = qualifybsqty.add(concesionbsqty).subtract(qualifywareqty);
                        tempRow.set("receivalqty", processPrecision(bsqty, baseunit));//可收数量
                        tempRow.set("baseqty", processPrecision(bsqty, baseunit));//基本数量
                        BigDecimal receivedqty = reportEntry.getBigDecimal("qualifywareqty");  //已入库数量
                        tempRow.set("receivedqty", processPrecision(receivedqty, baseunit)); //已收数量
                        tempRow.set("qty", getQtyByUnit(masterId, baseunit, unit, bsqty));
                        tempRow.set("qtyunit2nd", getQtyByUnit(masterId, baseunit, unit2nd, bsqty));
                        tempRow.set("qualitystatus", "A");
                        tgtList.add(tempRow);
                    }

                    BigDecimal scrappedbsqty = reportEntry.getBigDecimal("scrappedbsqty");    //报废
                    BigDecimal scrappedwareqty = reportEntry.getBigDecimal("scrappedwareqty"); //已入库数量
                    // The D row depends only on the reported scrapped quantity. Example: scrapped
                    // 4 with 1 already warehoused gives 3 receivable, with 1 recorded as received.
                    if (scrappedbsqty.compareTo(BigDecimal.ZERO) > 0) {
                        //报废状态
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        //基本数量=报废数量 - 已入库数量
                        BigDecimal bsqty = scrappedbsqty.subtract(scrappedwareqty);
                        tempRow.set("receivalqty", processPrecision(bsqty, baseunit));//可收数量
                        tempRow.set("baseqty", processPrecision(bsqty, baseunit));//基本数量
                        BigDecimal receivedqty = reportEntry.getBigDecimal("scrappedwareqty");  //已入库数量
                        tempRow.set("receivedqty", processPrecision(receivedqty, baseunit)); //已收数量
                        tempRow.set("qty", getQtyByUnit(masterId, baseunit, unit, bsqty));
                        tempRow.set("qtyunit2nd", getQtyByUnit(masterId, baseunit, unit2nd, bsqty));
                        tempRow.set("qualitystatus", "D");
                        tempRow.set("invstatus", scrappedInvstatus);
                        tgtList.add(tempRow);
                    }

                    BigDecimal reworkbsqty = reportEntry.getBigDecimal("reworkbsqty");    //返修
                    BigDecimal unqualifywareqty = reportEntry.getBigDecimal("unqualifywareqty"); //已入库数量
                    // The rework quantity feeds the B row and is offset by the unqualified
                    // warehoused quantity. Example: rework 6 with 2 warehoused gives 4.
                    if (reworkbsqty.compareTo(BigDecimal.ZERO) > 0) {
                        //不合格状态
                        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
                        //基本数量=返修数量 - 已入库数量
                        BigDecimal bsqty = reworkbsqty.subtract(unqualifywareqty);
                        tempRow.set("receivalqty", processPrecision(bsqty, baseunit));//可收数量
                        tempRow.set("baseqty", processPrecision(bsqty, baseunit));//基本数量
                        BigDecimal receivedqty = reportEntry.getBigDecimal("unqualifywareqty");  //已入库数量
                        tempRow.set("receivedqty", processPrecision(receivedqty, baseunit)); //已收数量
                        tempRow.set("qty", getQtyByUnit(masterId, baseunit, unit, bsqty));
                        tempRow.set("qtyunit2nd", getQtyByUnit(masterId, baseunit, unit2nd, bsqty));
                        tempRow.set("qualitystatus", "B");
                        tempRow.set("invstatus", unqualifiedInvstatus);
                        tgtList.add(tempRow);
                    }
                }
            }
        }else {
            // A source id that matches no order report summary entry and whose source entity is
            // neither of the two named bills keeps the row unchanged.
            tgtList.add(inWareRow);
        }
    }

    /**
     * Builds one status row from a reported and an already-received base quantity. The receivable
     * quantity is their difference floored at zero: reported 10 and received 12 gives 0 rather
     * than -2, while received is still recorded as 12. Base and receivable quantities are rounded
     * by the base unit, and the entry-unit and second-unit quantities are converted from the
     * unrounded value.
     */
    private DynamicObject setTempRow(DynamicObject inWareRow,BigDecimal baseqty,BigDecimal baseInqty,
                                     DynamicObject baseunit,DynamicObject masterId,DynamicObject unit,DynamicObject unit2nd,String qualitystatus){
        // The clone is taken from the original row, which already has its units filled. Each
        // status row starts from the same values before its quantities and status are overwritten.
        DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
        BigDecimal receivalQty = baseqty.subtract(baseInqty);
        receivalQty = receivalQty.compareTo(BigDecimal.ZERO)>0?receivalQty:BigDecimal.ZERO;
        tempRow.set("baseqty", processPrecision(receivalQty, baseunit));//基本数量
        tempRow.set("receivalqty", processPrecision(receivalQty, baseunit));//可收数量
        tempRow.set("receivedqty",processPrecision(baseInqty, baseunit));
        tempRow.set("qty", getQtyByUnit(masterId, baseunit, unit, receivalQty));
        tempRow.set("qtyunit2nd", getQtyByUnit(masterId, baseunit, unit2nd, receivalQty));
        tempRow.set("qualitystatus", qualitystatus);
        return tempRow;
    }
    /**
     * Returns zero instead of converting when the target unit, base unit or material master is
     * missing. This is how an entry without a second unit gets a second quantity of zero.
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        if (unit == null || baseunit == null || masterid == null) {
            return BigDecimal.ZERO;
        }
        // Converts through the platform unit helper using the target unit, base unit and material
        // master ids. The casts require each primary key to be a Long. A fresh StringBuilder is
        // passed on each call, and its contents are not read here.
        return UnitConvertHelper.calculateNewQty(baseqty, (Long) unit.getPkValue(), (Long) baseunit.getPkValue(), (Long) masterid.getPkValue(), new StringBuilder());
    }

    /**
     * Rounds to the unit's number of precision digits, using the rounding mode that
     * PrecisionAccountEnum maps from the unit's precisionaccount code. That field must hold an
     * integer string, or parseInt throws NumberFormatException. With precision 2 and a half-up
     * mode, 3.456 becomes 3.46.
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");
        String precisionAccount = unit.getString("precisionaccount");
        return qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
    }

    /**
     * 按子分录id查询工序汇报单的汇报数量和入库数量
     */
    private Map<String,Map<String,Object>> getBySfcReportMainBillEntryIds(Set<Long> mainBillEntryId){
        // Maps each sub-entry id, as a string, to that sub-entry's reported and warehoused base
        // quantities plus the header id, bill number and status. Ids with no matching row are
        // absent from the map, and a repeated id keeps the last row read.
        String algoKey = "querySfcReport";
        String selectFields = "id,billno,billstatus,sumentry.id,sumentry.subentryentity1.id,sumentry.subentryentity1.qualifiedinqty3,sumentry.subentryentity1.badqualifiedinqty3" +
                ",sumentry.subentryentity1.scrapinqty3,sumentry.subentryentity1.qualifyqty3,sumentry.subentryentity1.badqualifyqty3,sumentry.subentryentity1.scrapqty3";
        QFilter filter = new QFilter("sumentry.subentryentity1.id", "in", mainBillEntryId);
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        // The try-with-resources block closes the DataSet even when reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sfc_processreportbill",  selectFields, new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> entryValues = new HashMap<>(32);
                entryValues.put("id", row.getString("id"));
                entryValues.put("billno", row.getString("billno"));
                entryValues.put("billstatus", row.getString("billstatus"));
                entryValues.put("qualifiedinqty3", row.getBigDecimal("sumentry.subentryentity1.qualifiedinqty3"));
                entryValues.put("badqualifiedinqty3", row.getBigDecimal("sumentry.subentryentity1.badqualifiedinqty3"));
                entryValues.put("scrapinqty3", row.getBigDecimal("sumentry.subentryentity1.scrapinqty3"));

                entryValues.put("qualifyqty3", row.getBigDecimal("sumentry.subentryentity1.qualifyqty3"));
                entryValues.put("badqualifyqty3", row.getBigDecimal("sumentry.subentryentity1.badqualifyqty3"));
                entryValues.put("scrapqty3", row.getBigDecimal("sumentry.subentryentity1.scrapqty3"));
                map.put(row.getString("sumentry.subentryentity1.id"), entryValues);
            }
        }
        return map;
    }

    /**
     * 按转出分录id查询工序转移单的转出数量和入库数量
     */
    private Map<String,Map<String,Object>> getByProtransferMainBillEntryIds(Set<Long> mainBillEntryId){
        // Same shape as the process report lookup, keyed by transfer out-entry id as a string and
        // holding transferred-out and transferred-in base quantities for each out-entry.
        String algoKey = "getByProtransfer";
        String selectFields = "id,billno,billstatus,outentryentity.id,outentryentity.qualifiedinbaseqty,outentryentity.badqualifiedinbaseqty" +
                ",outentryentity.scrapinbaseqty,outentryentity.conformitybaseqty,outentryentity.badconformitybaseqty,outentryentity.discardbaseqty";
        QFilter filter = new QFilter("outentryentity.id", "in", mainBillEntryId);
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        // The DataSet is closed by try-with-resources once all rows are copied into plain maps, so
        // callers hold no open query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sfc_protransferbill",  selectFields, new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> entryValues = new HashMap<>(32);
                entryValues.put("id", row.getString("id"));
                entryValues.put("billno", row.getString("billno"));
                entryValues.put("billstatus", row.getString("billstatus"));
                entryValues.put("qualifiedinbaseqty", row.getBigDecimal("outentryentity.qualifiedinbaseqty"));
                entryValues.put("badqualifiedinbaseqty", row.getBigDecimal("outentryentity.badqualifiedinbaseqty"));
                entryValues.put("scrapinbaseqty", row.getBigDecimal("outentryentity.scrapinbaseqty"));

                entryValues.put("conformitybaseqty", row.getBigDecimal("outentryentity.conformitybaseqty"));
                entryValues.put("badconformitybaseqty", row.getBigDecimal("outentryentity.badconformitybaseqty"));
                entryValues.put("discardbaseqty", row.getBigDecimal("outentryentity.discardbaseqty"));
                map.put(row.getString("outentryentity.id"), entryValues);
            }
        }
        return map;
    }
}
