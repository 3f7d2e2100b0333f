/*
 * Rebuilds the BOM-expanded part of each selected component list (stock) and saves the result.
 * beforeExecuteOperationTransaction reloads every valid stock in full along with its source order.
 * It strips the BOM-expanded entries and the replacement entries tied to them, then re-expands
 * through CreateStockCardUtils for "pom_mrostock" or CreateStockByBomUtils otherwise, and finally
 * renumbers entries and recomputes useqty and wipqty. The rebuilt objects wait in
 * updatedataEntities until beginOperationTransaction saves them, so those two callbacks must run
 * in that order on the same plugin instance.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 点击更新组件清单操作插件
 * 更新组件清单走的业务逻辑
 * 
 *
 */
public class StockUpdateOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(StockUpdateOp.class);
    /**
     * Holds the rebuilt stocks between beforeExecuteOperationTransaction, which clears and refills
     * it, and beginOperationTransaction, which saves its contents. When it is empty, nothing is
     * saved.
     */
    private List<DynamicObject> updatedataEntities =new ArrayList<>();
    private static final String KEY_BILLENTRY = "stockentry";
    private static final String KEY_ORDERID = "orderid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> filds = e.getFieldKeys();
        // 在FieldKeys增加选中行id，以便获取选中行的数据entry的所有值
        // 将表体的数据id加到e.getFieldKeys()中，以便获取到该数据id的所有值
        // 表体关联字段
        filds.add(KEY_BILLENTRY);
        // 单据状态
        filds.add("billstatus");
        //表头的源单字段
        filds.add(KEY_ORDERID);
        filds.add("orderentryid");
        filds.add("transactiontypeid");
        // Each name from getStockchangeentryfields is added with the "stockentry." prefix, e.g.
        // "stockentry.useqty", so those entry columns are loaded on the operation's data entities.
        String[] stockchange=getStockchangeentryfields();
        for(int i=0;i<stockchange.length;i++) {
            filds.add(KEY_BILLENTRY+"."+stockchange[i]);
        }
        

      

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Entities rejected by validators are left out of getValidExtDataEntities, which is the
        // list every later step in this plugin works on.
        e.addValidator(new StockUpdateOnAddVal());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        //批量操作
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        // The bill's entity name decides which order entity and stock entity are loaded, and which
        // expansion route is taken below.
        String stockname=this.billEntityType.getName();
        List<DynamicObject>orderList=new ArrayList<>(16);
        // loadMtfOrders fills orderList with the source order of each valid stock, in the same
        // order as the stocks.
        this.loadMtfOrders(e.getValidExtDataEntities(),stockname,orderList);
        //获取原组件清单数据
        Map<Object, DynamicObject> stocks = this.loadMtfStocks(e.getValidExtDataEntities(),stockname);
        // Cleared before refilling so that stocks from an earlier run of this plugin instance are
        // not saved again.
        updatedataEntities.clear();
        List<DynamicObject>saveBomStocks=new ArrayList<>(16);
        //处理基础数据
        OrderBaseData baseData = new OrderBaseData();
        //优化IM基础数据查询一次查询
        CreateStockUtils.putOrderMap(orderList, baseData, stockname);
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            // The reloaded copy, not the operation's own entity, is the object that gets edited
            // and saved.
            DynamicObject newstock = stocks.get(stock.getPkValue());
            // The previous BOM-expanded entries are stripped first, so only the original entries
            // remain when expansion adds new ones.
            deleteStock(newstock);
            saveBomStocks.add(newstock);
        }
        if (!saveBomStocks.isEmpty()) {
            logger.info("更新组件清单按bom展开开始。");
            // "pom_mrostock" stocks take the card-part expansion; any other entity name takes
            // plain BOM expansion.
            if(stockname.equals("pom_mrostock")) {
                //生成卡件组件清单
                CreateStockCardUtils.expandGKStocks(saveBomStocks, baseData, stockname);
            }else {
                CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            }
            
            logger.info("更新组件清单按bom展开结束。");
            // Renumbering and quantity recalculation run after expansion because they must also
            // cover the entries it added.
            for(DynamicObject saveBomStock :saveBomStocks) {
                // 更新组件清单的序号
                updateStockNewSeq(saveBomStock);
                updatedataEntities.add(saveBomStock);
            }
            
        }
    }

    /**
     * 重排组件清单分录序号（bom展开行在前），并重算已消耗数量和在制数量
     * 
     * @param stockNew 新组件清单
     */
    private void updateStockNewSeq(DynamicObject stockNew) {

        DynamicObjectCollection stockentrys = stockNew.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null) {
            return;
        }
        // Two passes number the BOM-expanded entries first and the rest after, without moving
        // entries in the collection. For example, entries A (not expanded), B (expanded) and C
        // (expanded) get seq 3, 1 and 2.
        int maxSeq = 0;
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (stockentry.getBoolean("isbomextend")) {
                maxSeq++;
                stockentry.set("seq", maxSeq);
            }
        }
        for (int i = 0; i < stockentrys.size(); i++) {
            DynamicObject stockentry = stockentrys.get(i);
            if (!stockentry.getBoolean("isbomextend")) {
                maxSeq++;
                stockentry.set("seq", maxSeq);
            }
        }
        // Each entry's useqty comes from MPDMMftGenStocksUtils using the header's order entry pk,
        // its transaction type and an entity name derived from this stock's type. wipqty is
        // computed afterwards from the same entry.
        for (DynamicObject stockEntry : stockentrys) {
            BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry,
                    stockNew.getDynamicObject("orderentryid").getPkValue(),
                    stockNew.getDynamicObject("transactiontypeid"),
                    EntityNameUtils.getEntityName(StockChangeUtils.STOCK, 0, stockNew.getDataEntityType().getName()));
            stockEntry.set("useqty", useQty);
            BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
            stockEntry.set("wipqty", wipQty);
        }
    }

    /**
     * 更新修改信息，并删除组件清单中bom展开的分录及其关联替代分录
     * 
     * @param stock     组件清单
     */
    private void deleteStock(DynamicObject stock) {
        //修改时间和修改人
        stock.set("modifytime", TimeServiceHelper.now());
        stock.set("modifier", UserServiceHelper.getCurrentUser("id"));
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys != null) {
          //需要删除的分录（删除展开，非原始，重新生成）
            Set<DynamicObject> toDeleteEntries = new HashSet<>(stockentrys.size());
            for (int i = 0; i < stockentrys.size(); i++) {
                DynamicObject stockentry = stockentrys.get(i);
                if (stockentry.getBoolean("isbomextend")) {
                    toDeleteEntries.add(stockentry);
                    //如果展开的关联替代数据项，则将关联的必须是被替代项一起删除
                    if (stockentry.getDynamicObject("replaceplan") != null) {
                        toDeleteEntries.addAll(this.getRelStockEntry(stockentrys, stockentry.getPkValue()));
                    }
                }
            }
          
            if (!toDeleteEntries.isEmpty()) {
                // The remaining entries are renumbered 1..n in collection order; e.g. removing the
                // 2nd of 4 leaves seq 1, 2, 3. If nothing is removed, the seq values stay as they
                // were.
                stockentrys.removeAll(toDeleteEntries);
                this.stockentrysSort(stockentrys);
            }
        }
    }
    //更新序号
    private void stockentrysSort(DynamicObjectCollection stockentrys) {
        if (stockentrys != null && !stockentrys.isEmpty()) {
            for (int i = 0; i < stockentrys.size(); i++) {
                DynamicObject stockentry = stockentrys.get(i);
                stockentry.set("seq", i + 1);
            }
        }
    }
    
    //查询数据 --替代项(pid)
    private Set<DynamicObject> getRelStockEntry(DynamicObjectCollection stockentrys, Object pkValue) {
        Set<DynamicObject> relEntries = new HashSet<>(stockentrys.size());
        for (DynamicObject stockentry : stockentrys) {
            // Compares pid and pk as strings, so numeric values of different classes still match.
            // Every entry whose pid equals the given pk is returned.
            if (pkValue.toString().equals(stockentry.get("pid").toString())) {
                relEntries.add(stockentry);
            }
        }
        
        return relEntries;
    }
    
    /**
     * Reads each stock's orderid as a long and loads all those orders in one query from the order
     * entity that StockChangeUtils maps from the stock entity name. It then pairs each stock with
     * its order by comparing pk strings. A stock whose order is not found gets null in both the
     * map and orderList. A null load result returns null and leaves orderList empty.
     */
    private Map<Object, DynamicObject> loadMtfOrders(List<ExtendedDataEntity> list,String entityName, List<DynamicObject> orderList){
        Map<Object, DynamicObject> orders = new HashMap<>(list.size());
        List<Long> orderIdList = new ArrayList<>(list.size());
        // 获取订单的ID
        for(ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            orderIdList.add(Long.parseLong(stock.getString(KEY_ORDERID)));
        }
        QFilter qf = new QFilter("id", "in", orderIdList);

        //获取参数来源信息
        DynamicObject[] orderLoad = BusinessDataServiceHelper.load(StockChangeUtils.getEntityName(StockChangeUtils.STOCK, 0, entityName),
                "seq,transactiontype,org,bomid,planbegintime,planendtime,baseqty,qty,billno,bomid,material,batchno,auxproperty,"
                + "inwardept,warehouse,location,iscontrolqty,producttype,biztype,replaceno,treeentryentity,processroute,treeentryentity.seq,treeentryentity.workcenter,unit,"
                + "producedept,headbillno,materielmasterid,expendbomtime,treeentryentity.configuredcode,treeentryentity.manuversion", new QFilter[] {qf});
        if(orderLoad ==null) {
            return null;
        }
        //保存在orders中
        for(ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            //每次处理stock获取对应orderLoad数据
            DynamicObject orderByStock = getOrderByStock(orderLoad, stock);
            orders.put(stock.getPkValue(), orderByStock);
            orderList.add(orderByStock);
        }
        return orders;
    }

    /**
     * An empty object of entityName supplies the type, so one load call returns full objects of
     * the stock's own entity for all pks. The map is keyed by the operation entity's pk. A stock
     * missing from the result maps to null, and a null load gives an empty map.
     */
    private Map<Object, DynamicObject> loadMtfStocks(List<ExtendedDataEntity> list, String entityName) {
        Map<Object, DynamicObject> stocks = new HashMap<>(list.size());
        List<Long> stockIdList = new ArrayList<>(list.size());
        // 获取组件清单的主键ID
        for(ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stockIdList.add(Long.parseLong(stock.getPkValue().toString()));
        }
        ORM orm = ORM.create();
        DynamicObject orderStock = orm.newDynamicObject(entityName);
        DynamicObject[] load = BusinessDataServiceHelper.load(stockIdList.toArray(new Object[stockIdList.size()]), orderStock.getDynamicObjectType());
        if(load ==null) {
            return stocks;
        }
        for(ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stocks.put(stock.getPkValue(), getStock(load,stock.getPkValue()));
        }
        return stocks;
    }
    
    /**
     * Linear search by pk string; returns null when no loaded object matches.
     */
    private DynamicObject getStock(DynamicObject[] load,Object pkValue) {
        for(int i=0;i<load.length;i++) {
            if(pkValue.toString().equals(load[i].getPkValue().toString())) {
                return load[i];
            }
        }
        return null;
    }
    
    /**
     * Matches the order's pk string against the stock's orderid string. The first match wins, and
     * null is returned if there is none.
     */
    private DynamicObject getOrderByStock(DynamicObject[] orderLoad,DynamicObject stock) {
        for(DynamicObject order:orderLoad) {
           if(order.getPkValue().toString().equals(stock.getString(KEY_ORDERID))) {
               return order;
           }
        }
        return null;
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Saves the rebuilt stocks inside the operation transaction; an empty list skips the save.
        if(!updatedataEntities.isEmpty()) {
            SaveServiceHelper.save(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
        }
    }
    
    // 消息框显示校验的异常信息
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }
    
    /**
     * 组件清单需要产生数据变更的字段
     * @return 分录字段名数组
     */
    public static final String[] getStockchangeentryfields() {
        // Also decides which entry fields onPreparePropertys requests, each one prefixed with
        // "stockentry.".
        return new String[] {"id","seq","materialid","materielmasterid","materialunitid","bomreversion","qtytype","useratio","fixscrap",
                "scraprate","standqty","demandqty","actissueqty","unissueqty","iscannegative","childbomid","childbomversion","childauxpropertyid",
                "supplymode","supplierid","batchno","supplyorgid","warehouseid","location","outorgunitid","outwarehouseid","issuemode",
                "backflushtime","iskeypart","overissuecontrl","issinhighlimit","extraratioqty","issinlowlimit","lackraitioqty","leadtime",
                "demanddate","childremarks","rejectedqty","feedingqty","scrapqty","wipqty","cansendqty","oprno","allotqty",
                "qtynumerator","qtydenominator","isbackflush","wastagerateformula","isstockallot","isbomextend","workprocedureid","processseq","oprworkcenter",
                "machiningtype","outsupplier","setuplocation","isbulkmaterial","entrychangetype","stockentryid","stockid","stockno","productbaseqty",
                "productbaseunit","stockentryseq","producttransid","useqty","outlocation"};
    }
}
