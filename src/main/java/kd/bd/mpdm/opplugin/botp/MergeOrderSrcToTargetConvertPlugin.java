/*
 * Regroups order-merge source entry rows into aggregated merge entries when a BOTP push builds the
 * target bill. afterBuildQueryParemeter adds the id fields that later steps read and keeps only
 * source entries of product type C. beforeBuildGroupMode stores the rule's entry group key, with
 * the srcentry prefix, in entryGroupKeyArry for the later grouping. afterConvert takes a source
 * bill id for each target bill and calls doEntryMerge. doEntryMerge requeries pom_ordermerge,
 * groups and aggregates the rows, and copies each group into a new mergeetentry row through the
 * target-to-source field map. It then batch-writes each merge entry's ipidmerge back to
 * t_pom_mgsrcentry.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单合并生成下推转换插件
 */
public class MergeOrderSrcToTargetConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(MergeOrderSrcToTargetConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // The ids are added so afterConvert and getSrcEntryIds can read them back through the
        // field properties of AfterConvertEventArgs. The filter restricts the push to source
        // entries whose product type equals C.
        e.addSrcField("id");
        e.addSrcField("srcentry.mappingid");
        e.addSrcField("srcentry.id");
        e.addSrcField("srcentry.pid");
        e.addSrcField("mergeetentry.mappingmgid");
        e.getQFilters().add(new QFilter("srcentry.producttype", QCP.equals, "C"));

    }
    //分组字段，带srcentry前缀，用于自行对查询结果分组
    private String[] entryGroupKeyArry = {"id"};
    /**
     * Runs before afterConvert and replaces entryGroupKeyArry, so doEntryMerge groups by the
     * rule's entry key. For example, a key "product,unit" becomes
     * {"srcentry.product","srcentry.unit"}, which matches the column names of the srcentry query.
     * If this event does not fire, the initial {"id"} stays.
     */
    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        super.beforeBuildGroupMode(e);
        String entryGroupKey = e.getEntryGroupKey();
        //获取dataset，尝试自己来分组
        entryGroupKeyArry = entryGroupKey.split(",");
        for (int i = 0; i < entryGroupKeyArry.length; i++) {
            entryGroupKeyArry[i] = "srcentry." + entryGroupKeyArry[i];
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

    }

    /**
     * For each target bill header, the first ConvertSource row supplies the source bill id. srcId
     * starts at 0 and keeps the last value found when a bill has no source rows.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        // The target main entity key is used to find the header data entities of every target
        // bill.
        String tgtMainType = getTgtMainType().toString();
        //获取目标单的单据体集合
        ExtendedDataEntity[] mergeBillDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        Long srcId = 0L;
        DynamicObject targebill = null;
        //源字段
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty sourceidProperty = fldProperties.get("id");
        //遍历目标单单据体
        for (ExtendedDataEntity mergeBillDataEntity : mergeBillDataEntitys) {
            targebill = mergeBillDataEntity.getDataEntity();
            //获取该分录行的Source源数据,根据源字段取值
            List<DynamicObject> srcRows = (List<DynamicObject>)mergeBillDataEntity.getValue("ConvertSource");
            if(srcRows !=null && srcRows.size() >0) {

                srcId = (Long)sourceidProperty.getValue(srcRows.get(0));
            }
            //开始合并该单的分录
            doEntryMerge(e, srcId, targebill, fldProperties);
        }

    }

    /**
         * 开始合并
         * @param e
         * @param srcId
         * @param targebill
         * @param fldProperties
         */
    private void doEntryMerge(AfterConvertEventArgs e, Long srcId, DynamicObject targebill, Map<String, DynamicProperty> fldProperties) {
        /**------------------------------------------------构建分录信息----------------------------------------------------------*/
        Map<String,String> propertiesMapping =  getPropertiesMapping();
        //源字段
        String selectPro = OrderMergeHelper.getAllEntryFields("pom_ordermerge", "srcentry");
        //元数据获取srcentry类型实体
        EntityType srcEntityType = OrderMergeHelper.getEntityType("pom_ordermerge", "srcentry");
        //获取目标单的单据体集合
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("mergeetentry");
        // srcentry.id is present only because afterBuildQueryParemeter added it. If it were
        // absent, getSrcEntryIds returns an empty set and queues no updates.
        DynamicProperty srcentryidProperty = fldProperties.get("srcentry.id");
        // Grouped rows from every merge entry are collected here and registered with the target
        // entity set once, at the end.
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(10);
        //目标单分录集合
        DynamicObjectCollection mergeEntryCol = targebill.getDynamicObjectCollection("mergeetentry");
        // Collects {ipidmerge, source entry id} pairs across all merge entries, one pair for each
        // source row, for the single batch update below.
        List<Object[]> paramList = new ArrayList<>(10);
        //遍历目标单单据体
        for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {
            DynamicObject targetMergeEntry = extendedDataEntity.getDataEntity();
            // FindByEntityKey returns the mergeetentry rows of all target bills, so rows belonging
            // to another bill are skipped.
            if (targetMergeEntry.getParent() != targebill) {
                continue;
            }
            //根据源字段取值
            Set<Long> srcEntryIds = getSrcEntryIds(srcentryidProperty, paramList, extendedDataEntity, targetMergeEntry);
            //进行分组
            DataSet groupedDs = null;
            try {
                // The query is limited to the one source bill and to its srcentry rows whose pid
                // is one of this merge entry's source entry ids.
                QFilter pkFilter = new QFilter("id", QCP.equals, srcId);
                QFilter entryPidFilter = new QFilter("srcentry.pid", QCP.in, srcEntryIds);
                // Within each group, quantities are summed, and the base unit, dates, lot,
                // warehouse and location are reduced with max or min. materialspread is added as
                // the constant column "0".
                DataSet queriedDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "pom_ordermerge", selectPro, new QFilter[] { pkFilter, entryPidFilter }, null);
                //按照指定字段分组-对数量和主数量求和
                groupedDs = queriedDs.groupBy(entryGroupKeyArry).sum("srcentry.qty").sum("srcentry.auxptyqty")
                        .sum("srcentry.baseqty").sum("srcentry.repmaxqty").sum("srcentry.repminqty")
                        .sum("srcentry.planqty").sum("srcentry.planbaseqty").sum("srcentry.splitqty")
                        .sum("srcentry.splitbaseqty").max("srcentry.baseunit").min("srcentry.planpreparetime")
                        .max("srcentry.planendtime")
                        .min("srcentry.planbegintime").min("srcentry.lot").min("srcentry.expendbomtime")
                        .min("srcentry.warehouse").max("srcentry.closebdt").max("srcentry.location")
                        .finish().addField("0", "srcentry.materialspread");

                // Appends one new mergeetentry row to the bill for each grouped row.
                copyNewData(propertiesMapping, srcEntityType, extendedDataEntities, mergeEntryCol, targetMergeEntry,
                        groupedDs);
            } finally {
                // Closing in finally releases the grouped DataSet even when copying throws.
                if (groupedDs != null) {
                    groupedDs.close();
                }
            }
            // The merge entry stores its own pk as a string in mappingmgid. Each row that
            // copyNewData added stores the same pk, which ties the grouped rows to this entry.
            targetMergeEntry.set("mappingmgid", targetMergeEntry.getPkValue().toString());
        }
        //批量更新srcentry中的ipid
        if (paramList.size() > 0) {
            // Sets fipid to the merge entry's ipidmerge for each source entry id on the scm route.
            // The batch runs only when at least one pair was queued.
            DB.executeBatch(DBRoute.of("scm"),
                    "update t_pom_mgsrcentry set fipid = ? where fentryid = ?", paramList);
        }

        // Registering the new rows as mergeetentry extended entities lets later conversion stages
        // see them.
        if (extendedDataEntities.size() > 0) {
            //添加到调单单据体
            e.getTargetExtDataEntitySet().AddExtendedDataEntities("mergeetentry", extendedDataEntities);
        }
    }

    /**
     * 将分组结果复制到目标分录中
     * @param propertiesMapping
     * @param srcEntityType
     * @param extendedDataEntities
     * @param mergeEntryCol
     * @param targetMergeEntry
     * @param groupedDs
     */
    private void copyNewData(Map<String, String> propertiesMapping, EntityType srcEntityType,
            List<ExtendedDataEntity> extendedDataEntities, DynamicObjectCollection mergeEntryCol,
            DynamicObject targetMergeEntry, DataSet groupedDs) {
        //写入分组后的量
        int dataIndex = 0;
        // Each grouped row becomes one new entry of the same dynamic type as the merge entry.
        for (Row row : groupedDs) {
            //每个分组新增一行分录
            DynamicObject newEntry = new DynamicObject(targetMergeEntry.getDynamicObjectType());
            for (Map.Entry<String, String> mappingEntry : propertiesMapping.entrySet()) {
                // Takes the field name after the dot, for example "product" from
                // "srcentry.product", and looks it up on the srcentry type. A basedata field gets
                // a fresh instance of its referenced type that holds only the id from the row. Any
                // other field takes the row value directly.
                IDataEntityProperty propertyType = srcEntityType.findProperty(mappingEntry.getValue().split("\\.")[1]);
                if (propertyType instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)propertyType;
                    //基础资料
                    DynamicObject dynamicObject =
                            (DynamicObject)basedataProp.getComplexType().createInstance();
                    dynamicObject.set("id", row.get(mappingEntry.getValue()));
                    newEntry.set(mappingEntry.getKey(), dynamicObject);
                } else {
                    //普通字段
                    newEntry.set(mappingEntry.getKey(), row.get(mappingEntry.getValue()));
                }

            }
            // Links the new row to the merge entry it was grouped from.
            newEntry.set("mappingmgid", targetMergeEntry.getPkValue());
            mergeEntryCol.add(newEntry);
            // dataIndex starts at 0 on each call, so the indexes restart for each merge entry.
            extendedDataEntities.add( new ExtendedDataEntity(newEntry, dataIndex++, 0));
        }
    }

    /**
     * 源字段取值
     * @param srcentryidProperty
     * @param paramList
     * @param extendedDataEntity
     * @param targetMergeEntry
     * @return
     */
    private Set<Long> getSrcEntryIds(DynamicProperty srcentryidProperty, List<Object[]> paramList,
        ExtendedDataEntity extendedDataEntity, DynamicObject targetMergeEntry) {
        // The set removes duplicate source entry ids, but paramList still receives one pair for
        // each source row.
        Set<Long> srcEntryIds = new HashSet<>(16);
        // If any argument is null, an empty set is returned and no update pairs are added.
        if (srcentryidProperty != null && extendedDataEntity != null && targetMergeEntry != null)

        {
            //获取该分录行的Source源数据
            List<DynamicObject> srcRows = (List<DynamicObject>)extendedDataEntity.getValue("ConvertSource");

            // Each source row adds its entry id to the set. It also adds an update pair that joins
            // that id with the merge entry's ipidmerge, which is read again on every pass.
            for (DynamicObject srcRow : srcRows) {
                Long srcEntryPk = (Long)srcentryidProperty.getValue(srcRow);


                srcEntryIds.add(srcEntryPk);
                Object mergeIpid = targetMergeEntry.get("ipidmerge");
                paramList.add(new Object[] {mergeIpid, srcEntryPk});
            }


        }
        return srcEntryIds;
    }

    /**
     * 属性映射关系-目标字段：源字段
     * @return
     */
    private Map<String,String> getPropertiesMapping(){
        // Keys are target mergeetentry fields and values are srcentry query columns. copyNewData
        // splits each value on the dot and uses the second part, so every value must contain one.
        Map<String,String> mapping = new HashMap<>(50);
        mapping.put("producttypemerge","srcentry.producttype");
        mapping.put("productmerge","srcentry.product");//物料
        mapping.put("workcentermg","srcentry.workcenter");//工作中心
        mapping.put("unitmerge","srcentry.unit");//单位
        mapping.put("qtymerge","srcentry.qty");//计划产量
        mapping.put("auxptyunitmerge","srcentry.auxptyunit");//辅助单位

        mapping.put("auxptyqtymerge","srcentry.auxptyqty");//辅助产量
        mapping.put("bommerge","srcentry.bom");//有效bom
        mapping.put("pcesroutemerge","srcentry.processroute");//工艺路线版本
        mapping.put("planpretimemerge","srcentry.planpreparetime");//计划准备时间
        mapping.put("planbgtimemerge","srcentry.planbegintime");//计划开工时间

        mapping.put("planendtimemerge","srcentry.planendtime");//计划完工时间
        mapping.put("inwardeptmerge","srcentry.inwardept");//入库部门
        mapping.put("warehousemerge","srcentry.warehouse");//仓库
        mapping.put("locationmg","srcentry.location");//库位
        mapping.put("proddeptmerge","srcentry.producedept");//生产部门

        mapping.put("materialspdmerge","srcentry.materialspread");//物料发放方式
        mapping.put("lotmerge","srcentry.lot");//批号
        mapping.put("baseunitmerge","srcentry.baseunit");//基本单位
        mapping.put("baseqtymerge","srcentry.baseqty");//基本单位产量
        mapping.put("mversionmerge","srcentry.manuversion");//生产版本

        mapping.put("expdbomtmerge","srcentry.expendbomtime");//计划展BOM时间
        mapping.put("planstamerge","srcentry.planstatus");//计划状态
        mapping.put("taskstamerge","srcentry.taskstatus");//作业状态
        mapping.put("bizstatusmg","srcentry.bizstatus");//业务状态
        mapping.put("auxpromerge","srcentry.auxproperty");//辅助属性

        mapping.put("inhlimitmerge","srcentry.inhlimit");//入库超交比%
        mapping.put("inllimitmerge","srcentry.inllimit");//入库欠交比%
        mapping.put("isinspectmerge","srcentry.isinspect");//免检
        mapping.put("qualityorgmerge","srcentry.qualityorg");//质检组织
        mapping.put("isconrptqtymerge","srcentry.isconrptqty");//用量控制
        mapping.put("repmaxqtymg","srcentry.repmaxqty");//最大超发数量
        mapping.put("repmaxratemg","srcentry.repmaxrate");//超发说明
        mapping.put("repminqtymg","srcentry.repminqty");//欠发数量
        mapping.put("planqtymg","srcentry.planqty");//计划跟踪数量
        mapping.put("planbaseqtymg","srcentry.planbaseqty");//计划跟踪基本单位数量
        mapping.put("beginbdtmg","srcentry.beginbdt");//计划开工日期
        mapping.put("closebdtmg","srcentry.closebdt");//计划完工日期
        mapping.put("splitqtymg","srcentry.splitqty");//计划子跟踪数量
        mapping.put("splitbaseqtymg","srcentry.splitbaseqty");//计划子跟踪基本单位数量
        mapping.put("configcodemg","srcentry.configuredcode");//客户编码
        mapping.put("tracknomg","srcentry.tracknumber");//跟踪号
        mapping.put("targetproject","srcentry.bdproject");//项目
        mapping.put("yieldratemg","srcentry.yieldrate");//良品率
        mapping.put("iscontrolqtymg","srcentry.iscontrolqty");//控制完成数量
        mapping.put("planscopemg","srcentry.planscope");//计划范围
        mapping.put("supplyrulemg","srcentry.supplyrule");//供应策略
        return mapping;
    }

}
