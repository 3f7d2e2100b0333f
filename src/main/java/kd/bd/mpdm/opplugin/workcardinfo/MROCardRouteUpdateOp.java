/*
 * Mirrors operations on a maintenance card route bill onto its work card route records
 * (mpdm_workcardroute), one record for each page row, inside the bill's operation transaction.
 * onPreparePropertys loads the fields the logic reads and onAddValidators registers the validator.
 * beginOperationTransaction acts only when the mpdm_mrocardroute bill parameter generatecard is
 * true and statusCheck accepts the operation key. On save or submit it keys each page row by a
 * version id, creates or updates the matching route, links the bill's entry rows to it, and
 * deletes routes whose page row is gone. Other operations load the routes linked through cardid
 * and delete, audit, unaudit, enable, disable or unsubmit them, and errors from nested operations
 * are raised as KDBizException.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.workcardinfo.CardBusinessUtils;
import kd.bd.mpdm.opplugin.workcardinfo.validator.MROCardRouteUpdateValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class MROCardRouteUpdateOp extends AbstractOperationServicePlugIn
{	
	
	/**
	 * Compares the key case-insensitively with save, unsubmit, submit, delete, audit, unaudit,
	 * enable and disable, so "Save" is accepted. Any other key makes beginOperationTransaction
	 * return without touching routes.
	 */
	public boolean statusCheck(String operateKey)
	{	
		//只处理保存、撤销、提交、删除、审核、反审核、启用、禁用操作
		if(!operateKey.equalsIgnoreCase("save")&&!operateKey.equalsIgnoreCase("unsubmit")&&
			!operateKey.equalsIgnoreCase("submit")&&!operateKey.equalsIgnoreCase("delete")&&
			!operateKey.equalsIgnoreCase("audit")&&!operateKey.equalsIgnoreCase("unaudit")&&
			!operateKey.equalsIgnoreCase("enable")&&!operateKey.equalsIgnoreCase("disable"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	/**
	 * Adds the fields the transaction logic reads so they are loaded onto the data entities. The
	 * pageentity columns feed the per-page routes, and number is the base for both the page card
	 * numbers and the route numbers.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		//同步生成工卡信息的主键值和number
		e.getFieldKeys().add("id");//源单的ID
		e.getFieldKeys().add("cardno");

	    e.getFieldKeys().add("number");	

		e.getFieldKeys().add("pageentity");
		e.getFieldKeys().add("pageentity.pageseq");
		e.getFieldKeys().add("pageentity.pagesumhours");
		e.getFieldKeys().add("pageentity.salehours");
		e.getFieldKeys().add("pageentity.pageremark");
		//工卡和主表关联
		e.getFieldKeys().add("cardid");
		
		//区域
		e.getFieldKeys().add("zone");
		e.getFieldKeys().add("workarea");
		e.getFieldKeys().add("mulzone");
		e.getFieldKeys().add("mulworkarea");
		
	}

	//交给校验器进行校验
	@Override 
	public void onAddValidators(AddValidatorsEventArgs e)  
	{

		e.addValidator(new MROCardRouteUpdateValidator());  
		
	}
	
    /**
     * Throwing KDBizException anywhere in this method aborts the bill operation. That includes a
     * failure reported by a nested route operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        String operateKey = e.getOperationKey();
        // The parameter is read on every call. When generatecard is false, no route is created,
        // changed or removed for any operation.
        DynamicObject billParameter = ParameterReader.getBillParameter("mpdm_mrocardroute");
        //是否生成工卡信息
        Boolean generateCard = (Boolean)(billParameter.get("generatecard"));
        if (!generateCard) {
            return;
        }
        if (!statusCheck(operateKey)) {
            return;
        }
        // 保存、提交时为单据自动设置主键
        initCardIDPrimaryKey(e);
        // 禁用、启用
        long currentUserID = RequestContext.get().getCurrUserId();
        // The current user and timestamp are fetched once before the loop, so every route disabled
        // in one call gets the same canceler and cancel time. Only the disable branch uses them.
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserID, "bos_user");
        Date currentDate = new Date();
        // 循环单据，生成相应的工卡信息
        for (DynamicObject data : datas) {
            // Save and submit take the else branch, which rebuilds routes from the page rows. Each
            // other accepted key loads the routes whose cardid equals this bill's primary key and
            // applies the operation to all of them.
            if (!operateKey.equalsIgnoreCase("save") && !operateKey.equalsIgnoreCase("submit")) {
                if (operateKey.equalsIgnoreCase("delete")) {
                    // deleteWorkCardRouteColl throws if any linked route is audited, which stops
                    // the bill deletion as well.
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    deleteWorkCardRouteColl(workCardRouteColl);
                } else if (operateKey.equalsIgnoreCase("audit")) {
                    // Audit moves saved routes to submitted first and then audits every route not
                    // yet audited.
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    auditWorkCardRouteColl(workCardRouteColl);
                } else if (operateKey.equalsIgnoreCase("unaudit")) {
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    Set<Long> workCardRouteIdSet = getWorkCardRouteIDSet(workCardRouteColl);
                    // The whole unaudit is refused if any linked route is referenced by a
                    // maintenance work order. For example, routes 11 and 12 with only 12 in use
                    // give usedIDSet {12}, and the exception names route 12 before any route is
                    // unaudited.
                    Set<Long> usedIDSet = valideUnAudit(workCardRouteIdSet);
                    for (DynamicObject workCardRoute : workCardRouteColl) {
                        if (usedIDSet.contains((Long)workCardRoute.getPkValue())) {
                            String errorStr = String.format(
                                    ResManager.loadKDString("检修工艺信息：%1$s 已经被检修工单使用，不允许进行反审核!", "MROCardRouteUpdateOp_2",
                                            "bd-mpdm-opplugin", new Object[0]), new Object[] {this.getWorkCardRouteNumber(workCardRoute)});
                            throw new KDBizException(errorStr);
                        }
                    }
                    unAuditWorkCardRouteColl(workCardRouteColl);
                } else if (operateKey.equalsIgnoreCase("enable")) {
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    for (int i = 0; i < workCardRouteColl.length; i++) {
                        // Enable and disable write the fields with SaveServiceHelper.update rather
                        // than through a nested route operation. Enable clears the canceler and
                        // cancel time and sets enable to "1".
                        workCardRouteColl[i].set("canceler", null);
                        workCardRouteColl[i].set("canceltime", null);
                        workCardRouteColl[i].set("enable", "1");
                    }
                    SaveServiceHelper.update(workCardRouteColl);
                } else if (operateKey.equalsIgnoreCase("disable")) {
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    for (int i = 0; i < workCardRouteColl.length; i++) {
                        // Disable stamps the canceler and cancel time fetched before the loop and
                        // sets enable to "0".
                        workCardRouteColl[i].set("canceler", currentUser);
                        workCardRouteColl[i].set("canceltime", currentDate);
                        workCardRouteColl[i].set("enable", "0");
                    }
                    SaveServiceHelper.update(workCardRouteColl);
                } else if (operateKey.equalsIgnoreCase("unsubmit")) {
                    DynamicObject[] workCardRouteColl = this.getWorkCardRouteHeadArray(data);
                    for (int i = 0; i < workCardRouteColl.length; i++) {
                        // Unsubmit returns every linked route to status A by a direct update.
                        workCardRouteColl[i].set("status", "A");
                    }
                    SaveServiceHelper.update(workCardRouteColl);
                }
            } else {
                // A bill with no page rows skips this branch entirely, so its existing routes are
                // neither updated nor deleted.
                DynamicObjectCollection pageColl = data.getDynamicObjectCollection("pageentity");
                // 没有页面工时信息行时不生成工卡
                if (pageColl != null && !pageColl.isEmpty()) {
                    // 1.获取页面工时
                    Set<Long> versionIDSet = new HashSet(pageColl.size());
                    // versionIDSet and versionMap hold the page rows keyed by version id.
                    // versionNumberSet catches repeated page numbers.
                    Map<Long, DynamicObject> versionMap = new HashMap(pageColl.size());
                    // 判断是否有重复项
                    Set<String> versionNumberSet = new HashSet(pageColl.size());
                    // Rows are checked in order, and the first empty or repeated pageseq throws
                    // with its 1-based row number. For example, pages 1, 2, 1 fail on row 3.
                    for (int i = 0; i < pageColl.size(); ++i) {
                        DynamicObject pageVersion = pageColl.get(i);
                        // 页码为空不允许
                        if (pageVersion.get("pageseq") == null || "".equals(pageVersion.getString("pageseq"))) {
                            String errorStr =
                                    String.format(
                                            ResManager.loadKDString("页面工时信息第：%1$s 行没有设置页码信息，不允许!", "MROCardRouteUpdateOp_0",
                                                    "bd-mpdm-opplugin", new Object[0]), new Object[] {i + 1});
                            throw new KDBizException(errorStr);
                        } else if (versionNumberSet.contains(pageVersion.getString("pageseq"))) {
                            String errorStr =
                                    String.format(
                                            ResManager.loadKDString("页面工时信息第：%1$s 行的页码信息%2$s 存在重复项，不允许!", "MROCardRouteUpdateOp_1",
                                                    "bd-mpdm-opplugin", new Object[0]), new Object[] {i + 1, pageVersion.getString("pageseq")});
                            throw new KDBizException(errorStr);
                        } else {
                            // A row with no primary key, or with id 0, gets a new id from the
                            // mpdm_processversion sequence, written back into the row. That id is
                            // the version key that ties the row to its route on later saves.
                            Long versionID = pageVersion.getPkValue() == null ? 0L : pageVersion.getLong("id");
                            // 没有主键时生成新的主键
                            if (versionID.equals(0L)) {
                                versionID = this.genID("mpdm_processversion");
                                pageVersion.set("id", versionID);
                            }
                            versionIDSet.add(versionID);
                            versionMap.put(versionID, pageVersion);
                            // The row also receives its page card number: the bill number and
                            // pageseq joined by a hyphen, so WC01 with page 2 gives WC01-2. The
                            // route number built later uses an underscore instead, giving WC01_2.
                            versionNumberSet.add(pageVersion.getString("pageseq"));
                            // 页工卡号  =  工卡号 - 页码
                            pageVersion.set("workcardno", data.getString("number") + "-" + pageVersion.getString("pageseq"));
                        }
                    }
                    // 2.获取生成的工卡信息
                    Map<Long, DynamicObject> workCardRouteMap = this.getWorkCardRouteHeadMap(data);
                    // Each route lands in exactly one list. New routes go through the route save
                    // operation, existing routes are saved directly, and submitted or submit-bound
                    // routes are saved with status B.
                    List<DynamicObject> addWorkCardRoutesList = new ArrayList(versionIDSet.size());
                    List<DynamicObject> saveWorkCardRoutesList = new ArrayList(versionIDSet.size());
                    List<DynamicObject> submitWorkCardRoutesList = new ArrayList(versionIDSet.size());
                    // For each current page row, the existing route with the same version id is
                    // refreshed in place. Otherwise a new route is built with a fresh id.
                    for (Long versionID : versionIDSet) {
                        DynamicObject version = versionMap.get(versionID);
                        DynamicObject workCardRoute = workCardRouteMap.get(versionID);
                        boolean isAdd;
                        // 3.遍历页面工时，找不到就新增工卡信息，找到了就更新数据
                        if (workCardRoute != null) {
                            workCardRoute = this.updateWorkCardRouteHead(data, version, workCardRoute);
                            isAdd = false;
                        } else {
                            workCardRoute = this.addWorkCardRouteHead(data, version);
                            isAdd = true;
                        }
                        // 工卡和主表关联
                        workCardRoute.set("cardid", data.getPkValue());
                        // 更新，且状态为提交状态
                        if (this.isSubmitStatus(workCardRoute) && !isAdd) {
                            // An existing route already in status B stays submitted even when the
                            // bill is only saved. A new route is always just saved, even on
                            // submit. An existing route in another status follows the operation
                            // key.
                            submitWorkCardRoutesList.add(workCardRoute);
                        } else if (isAdd) {
                            // 新增
                            addWorkCardRoutesList.add(workCardRoute);
                        } else if (operateKey.equalsIgnoreCase("save")) {
                            // 保存
                            saveWorkCardRoutesList.add(workCardRoute);
                        } else {
                            // 提交
                            submitWorkCardRoutesList.add(workCardRoute);
                        }
                        // 4.更新工卡工序关联信息,将检修工序表的工卡信息id更新
                        this.updateMROWorkCardRouteEntryIDs(data, version, workCardRoute);
                    }
                    // Storage happens only after the loop. By then updateMROWorkCardRouteEntryIDs
                    // has already copied each route's id, assigned in memory, into the bill's
                    // entry rows.
                    if (!addWorkCardRoutesList.isEmpty()) {
                        this.saveWorkCardRouteByColl(
                                addWorkCardRoutesList.toArray(new DynamicObject[addWorkCardRoutesList.size()]), true);
                    }
                    if (!saveWorkCardRoutesList.isEmpty()) {
                        this.saveWorkCardRouteByColl(
                                saveWorkCardRoutesList.toArray(new DynamicObject[saveWorkCardRoutesList.size()]), false);
                    }
                    if (!submitWorkCardRoutesList.isEmpty()) {
                        this.submitWorkCardRouteByColl(
                                submitWorkCardRoutesList.toArray(new DynamicObject[submitWorkCardRoutesList.size()]));
                    }
                    // 只负责删除处理
                    Set<Object> deleteWorkCardRouteIDs = new HashSet(workCardRouteMap.size());
                    // Existing routes whose version id is no longer among the page rows are
                    // deleted. For example, routes for versions 5 and 6 with only page row 5 left
                    // delete the route for 6, and this fails if that route is audited.
                    for (Map.Entry<Long, DynamicObject> entry : workCardRouteMap.entrySet()) {
                        if (!versionIDSet.contains(entry.getKey())) {
                            deleteWorkCardRouteIDs.add(entry.getValue().getPkValue());
                        }
                    }
                    if (!deleteWorkCardRouteIDs.isEmpty()) {
                        DynamicObject[] deleteWorkCardRoutes = new DynamicObject[deleteWorkCardRouteIDs.size()];
                        int iloop = 0;
                        // A second pass over the map fills the array. Its size matches the id set
                        // because each map value is one distinct route.
                        for (Map.Entry<Long, DynamicObject> entry : workCardRouteMap.entrySet()) {
                            if (deleteWorkCardRouteIDs.contains(entry.getValue().getPkValue())) {
                                deleteWorkCardRoutes[iloop] = entry.getValue();
                                iloop++;
                            }
                        }
                        this.deleteWorkCardRouteColl(deleteWorkCardRoutes);
                    }
                }
            }
        }
        super.beginOperationTransaction(e);
    }
	/**
	 * Links one page version's route into the bill's two entry collections. entryentity is handled
	 * first because the process sequence found there becomes the parent written into processentry.
	 * Each collection's version id column is resolved from its first row; if none is found, that
	 * collection is skipped. Values are compared as strings, so id 123 matches "123".
	 */
	private void updateMROWorkCardRouteEntryIDs(DynamicObject mroCardRoute, DynamicObject version,
			DynamicObject workCardRoute) 
	{
		//工卡对应的工序行中的版本ID
		DynamicObjectCollection dataColl = mroCardRoute.getDynamicObjectCollection("entryentity");
		String processSeq = null;
		if(dataColl!=null&&!dataColl.isEmpty())
		{
			DynamicObject dataObject = dataColl.get(0);
			String versionIdField = MROCardRouteConstsUtils.getVersionIDFields(dataObject,"pageversionid");
			if(!StringUtils.isEmpty(versionIdField))
			{
				for(int i=0;i<dataColl.size();i++)
				{
					dataObject = dataColl.get(i);
					// A null version id in any row throws with its 1-based row number, even when
					// the row belongs to another version.
					if(dataObject.get(versionIdField)==null)
					{
						String errorStr = String.format(ResManager.loadKDString("工卡对应的工序关系中第:%1$s 行分录的版本ID为空!",
								"MROCardRouteUpdateOp_3", "bd-mpdm-opplugin", new Object[] {}), i+1);
						throw new KDBizException(errorStr);
					}
					else if(dataObject.getString(versionIdField).equals(String.valueOf(version.getLong("id"))))
					{
						dataObject.set("workcardxlid",workCardRoute.getLong("id"));
						// If several entryentity rows match, the processseq of the last one is
						// kept.
						processSeq=dataObject.getString("processseq");
					}
				}
			}
		}
		dataColl = mroCardRoute.getDynamicObjectCollection("processentry");
		if(dataColl!=null&&!dataColl.isEmpty())
		{
			DynamicObject dataObject = dataColl.get(0);
			String versionIdField = MROCardRouteConstsUtils.getVersionIDFields(dataObject,"versionid");
			if(!StringUtils.isEmpty(versionIdField))
			{
				for(int i=0;i<dataColl.size();i++)
				{
					dataObject = dataColl.get(i);
					if(dataObject.get(versionIdField)==null)
					{
						String errorStr = String.format(ResManager.loadKDString("工卡对应的工序信息中第:%1$s 行分录的版本ID为空!",
								"MROCardRouteUpdateOp_4", "bd-mpdm-opplugin", new Object[] {}), i+1);
						throw new KDBizException(errorStr);
					}
					else if(dataObject.getString(versionIdField).equals(String.valueOf(version.getLong("id"))))
					{
						dataObject.set("workcardrouteid",workCardRoute.getLong("id"));
						//存在工序序号时填入父序号
						if(!StringUtils.isEmpty(processSeq))
						{
							dataObject.set("parent",processSeq);
						}
					}
				}
			}
		}			
	}
	/**
	 * 根据最新的数据和页面工时信息新增工卡信息
	 */
	private DynamicObject addWorkCardRouteHead(DynamicObject mroCardRoute,DynamicObject version)
	{
		ORM orm = ORM.create();
		//创建新工卡信息
		DynamicObject workCardRoute =orm.newDynamicObject("mpdm_workcardroute");
		//同步最新值
		Set<String> updateFieldSet = MROCardRouteConstsUtils.getMroCardRouteUpdateHeadFields(mroCardRoute);
		for(String propertyName:updateFieldSet)
		{			
			if(propertyName.equalsIgnoreCase("typeidentity"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_typeidentity"));
			}
			else if(propertyName.equalsIgnoreCase("traderelation"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_professiona"));
			}
			else if(propertyName.equalsIgnoreCase("mulconditionexe"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_execondition"));
			}
			else if(propertyName.equalsIgnoreCase("mulworkarea"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_area"));
			}
			else if(propertyName.equalsIgnoreCase("mulzone"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_functionlocation"));
			}
			else if(propertyName.equalsIgnoreCase("sumhours"))
			{
				//工时信息单独处理
				workCardRoute.set(propertyName, version.get("pagesumhours"));
			}
			else 
			{
				workCardRoute.set(propertyName, mroCardRoute.get(propertyName));
			}
		}
		//编号需要单独处理				
		workCardRoute.set("number",this.genWorkCardRouteNumber(mroCardRoute,version));	
		// id and masterid share the fresh id. version stores the page row's id, which
		// getWorkCardRouteHeadMap later reads back as the map key.
		Long newID = genID("mpdm_workcardroute");
		workCardRoute.set("id",newID );
		workCardRoute.set("masterid",newID );
		workCardRoute.set("version",version.getLong("id"));
		return workCardRoute;
	}
	/**
	 * 根据最新的数据更新工卡头信息，一般是最新的工时信息,转换区域等信息
	 */
	private DynamicObject updateWorkCardRouteHead(DynamicObject mroCardRoute,DynamicObject version,DynamicObject workCardRoute)
	{
		//同步最新值
		Set<String> updateFieldSet = MROCardRouteConstsUtils.getMroCardRouteUpdateHeadFields(mroCardRoute);
		// Refreshes the same field list as addWorkCardRouteHead from the current bill and page
		// row, so bill edits reach existing routes on every save or submit. The route keeps its id
		// and masterid.
		for(String propertyName:updateFieldSet)
		{			
			if(propertyName.equalsIgnoreCase("typeidentity"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_typeidentity"));
			}
			else if(propertyName.equalsIgnoreCase("traderelation"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_professiona"));
			}
			else if(propertyName.equalsIgnoreCase("mulconditionexe"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_execondition"));
			}
			else if(propertyName.equalsIgnoreCase("mulworkarea"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_area"));
			}
			else if(propertyName.equalsIgnoreCase("mulzone"))
			{
				workCardRoute.set(propertyName, this.trasnsMulBaseDynamicObjectCollection(mroCardRoute.get(propertyName), propertyName,
						"mpdm_functionlocation"));
			}
			else if(propertyName.equalsIgnoreCase("sumhours"))
			{
				//工时信息单独处理
				workCardRoute.set(propertyName, version.get("pagesumhours"));
			}
			else 
			{
				workCardRoute.set(propertyName, mroCardRoute.get(propertyName));
			}
		}
		//编号需要单独处理				
		workCardRoute.set("number",this.genWorkCardRouteNumber(mroCardRoute,version));			
		// Here version is set to the page row object, whereas addWorkCardRouteHead sets it to the
		// row's id.
		workCardRoute.set("version",version);
		return workCardRoute;
	}	
	/**
	 * Builds the route number as bill number, underscore and page number, so WC01 with page 2
	 * gives WC01_2. Because the number depends on pageseq, renumbering a page renames its existing
	 * route.
	 */
	private String genWorkCardRouteNumber(DynamicObject mroCardRoute,DynamicObject version)
	{
		return mroCardRoute.getString("number")+"_"+version.getString("pageseq");
	}

	/**
	 * 根据工卡主表ID获取对应的全部工卡信息
	 */
	private DynamicObject[] getWorkCardRouteHeadArray(DynamicObject mroCardRoute)
	{
		//根据工卡信息单据取对应的主键信息
		Long cardID = (Long)mroCardRoute.getPkValue();
		// Routes belong to the bill through cardid equal to the bill's primary key. Only the field
		// set listed for the route entity is loaded.
		QFilter qfilter = new QFilter("cardid", "=",cardID);
		
		//根据主键字段取数据	
		Set<String> workCardRouteHeadFieldSet = MROCardRouteConstsUtils.getWorkCardRouteFields();
		String selectProperties = MROCardRouteConstsUtils.setToString(workCardRouteHeadFieldSet) ;
		return BusinessDataServiceHelper.load("mpdm_workcardroute",
				selectProperties , new QFilter[] { qfilter});		
	}
	/*
	 * 根据工卡头信息单据，获取对应工卡的信息
	 */
	private Map<Long,DynamicObject> getWorkCardRouteHeadMap(DynamicObject mroCardRoute)
	{								
		//1.获取所有工卡头信息单据
		DynamicObject[] workCardColl = this.getWorkCardRouteHeadArray(mroCardRoute);
		//2.判断工卡是否存在
		if(workCardColl!=null&&workCardColl.length>=1)
		{
			//3.按版本ID建立映射
			Map<Long,DynamicObject> versionCardMap = new HashMap<Long,DynamicObject>(workCardColl.length);
			// Routes without a version are left out of the map, so save and submit neither update
			// nor delete them. If two routes share a version id, only the later one in the array
			// is kept.
			for(int i=0;i<workCardColl.length;i++)
			{
				DynamicObject dy = workCardColl[i];
				DynamicObject version = dy.getDynamicObject("version");
				if(version!=null)
				{
					versionCardMap.put(version.getLong("id"), dy);
				}				
			}
			return versionCardMap;
		}
		else
		{
			// An empty map makes every page row create a new route.
			return Collections.emptyMap();
		}
	}
	private Long genID(String entityName)
	{
		ORM orm = ORM.create();
		// Draws the next long id from the ORM sequence of the named entity without storing
		// anything.
		return orm.genLongId(entityName);		
	}
	/**
	 * 保存、提交时为单据自动设置主键
	 */
	private void initCardIDPrimaryKey(BeginOperationTransactionArgs e) 
	{
		DynamicObject[] datas = e.getDataEntities();
		String operateKey = e.getOperationKey();
		
		// Keys are assigned only for save and submit, so that data.getPkValue() is set when it is
		// copied into cardid, even for a bill never stored before. The first entity's type and
		// database route are applied to all entities in the call.
		if(operateKey.equalsIgnoreCase("save")||operateKey.equalsIgnoreCase("submit"))
		{
			IDataEntityType type = datas[0].getDataEntityType();
			DBRoute rt = new DBRoute(type.getDBRouteKey());
			SequenceReader seqReader = new SequenceReader(rt);
			seqReader.autoSetPrimaryKey(datas, type);		
		}
	}
	/**
	 * 校验检修工艺信息是否存在检修工单使用
	 * 1.检查检修工单-树形分录-对应的工卡id，只要发现id，就视为其在使用中
	 * 
	 * @param workCardRouteIDSet
	 * @return Set<Long> 使用检修工单上的工卡集合id
	 */
	private Set<Long> valideUnAudit(Set<Long> workCardRouteIDSet)
	{
		// No ids means no query and an empty result.
		if(workCardRouteIDSet==null||workCardRouteIDSet.isEmpty())
		{
			return Collections.emptySet();
		}
		else
		{			
			Set<Long> usedIDSet = new HashSet<Long>(workCardRouteIDSet.size());
			// Selects the workcard column of maintenance work order tree entries whose workcard is
			// one of the ids. The DataSet is closed by try-with-resources after its rows are read.
			QFilter qFilter = new QFilter("treeentryentity.workcard", "in", workCardRouteIDSet);
			try(DataSet ds = QueryServiceHelper.queryDataSet("mmc-mrocardroute-valideUnAudit", "pom_mroorder",
					"treeentryentity.workcard workcardid", new QFilter[] { qFilter },""))
			{
				for(Row row:ds)
				{
					usedIDSet.add(row.getLong("workcardid"));
				}
				return usedIDSet;
			}			
		}
	}
	private Set<Long> getWorkCardRouteIDSet(DynamicObject[] workCardRouteColl)
	{
		// Each id is the route's primary key cast to Long.
		Set<Long> workCardRouteIDSet = new HashSet<Long>(workCardRouteColl.length);
		for(DynamicObject workCardRoute:workCardRouteColl)
		{
			workCardRouteIDSet.add((Long)workCardRoute.getPkValue());
		}
		return workCardRouteIDSet;
	}
	
	/**
	 * 删除工卡数据
	 * @param workCardRouteColl
	 * 1.已审核的工卡信息不允许删除
	 * 2.已提交的工卡信息先撤销为保存状态，再进行删除
	 */
	private void deleteWorkCardRouteColl(DynamicObject[] workCardRouteColl)
	{
		//已提交需要转换成保存状态
		List<Object> unSubmitWorkCardRouteIDs = new ArrayList<Object>(workCardRouteColl.length);
		List<Object> deleteWorkCardRouteIDs = new ArrayList<Object>(workCardRouteColl.length);
		// The map from primary key to route lets getErrorString name the failing route in
		// messages.
		Map<Object,DynamicObject> workCardRouteMap = MROCardRouteConstsUtils.arrayToMap(workCardRouteColl);
		for(DynamicObject workCardRoute:workCardRouteColl)
		{
			//判断工卡信息状态是否为审核，是不允许删除
			if(this.isAuditStatus(workCardRoute))
			{
				String errorStr = String.format(ResManager.loadKDString("检修工艺信息:%1$s 已经审核，不允许进行删除操作! ", "MROCardRouteUpdateOp_5",
						"bd-mpdm-opplugin", new Object[] {}), this.getWorkCardRouteNumber(workCardRoute));
				throw new KDBizException(errorStr);
			}
			// Submitted routes are collected for an unsubmit operation that runs before the
			// delete. Every route, submitted or not, still goes into the delete list.
			if(this.isSubmitStatus(workCardRoute))
			{
				unSubmitWorkCardRouteIDs.add(workCardRoute.getPkValue());
			}
			deleteWorkCardRouteIDs.add(workCardRoute.getPkValue());
		}
		if(!unSubmitWorkCardRouteIDs.isEmpty())
		{
			//提交状态,需要转变成保存状态
			this.unSubmitWorkCardRouteByID(unSubmitWorkCardRouteIDs,workCardRouteMap);
		}	
		OperateOption option = getOperateOption();
		if(!deleteWorkCardRouteIDs.isEmpty())
		{
			//删除
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "mpdm_workcardroute", deleteWorkCardRouteIDs.toArray(),option);		
			// A result whose error list is empty yields an empty string and does not throw.
			// Otherwise all messages are joined into one exception.
			if (deleteResult.getAllErrorOrValidateInfo() != null)
			{
				String errorString = this.getErrorString(deleteResult,workCardRouteMap);
				if(!StringUtils.isEmpty(errorString))
				{
					String errorStr = String.format(ResManager.loadKDString("检修工艺信息进行删除操作时发生错误:%1$s ", "MROCardRouteUpdateOp_6",
							"bd-mpdm-opplugin", new Object[] {}), errorString);
					throw new KDBizException(errorStr);
				}
			}
		}
	}
	/**
	 * 保存工卡数据
	 * @param workCardRouteColl
	 * @param isfirst 是否为新增，新增时走保存操作
	 */
	private void saveWorkCardRouteByColl(DynamicObject[] workCardRouteColl,boolean isfirst)
	{
		if(workCardRouteColl==null||workCardRouteColl.length<1)
		{
			return;
		}
		else
		{
			// Existing routes are written directly with SaveServiceHelper.save. New routes run the
			// route entity's save operation, whose errors are collected into one exception the
			// same way as for delete.
			if(!isfirst)
			{
				SaveServiceHelper.save(workCardRouteColl[0].getDataEntityType(), workCardRouteColl);
			}
			else
			{
			Map<Object,DynamicObject> workCardRouteMap = MROCardRouteConstsUtils.arrayToMap(workCardRouteColl);
			OperateOption option = getOperateOption();
			//保存
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mpdm_workcardroute", workCardRouteColl,option);		
			if (saveResult.getAllErrorOrValidateInfo() != null)
			{
				String errorString = this.getErrorString(saveResult,workCardRouteMap);
				if(!StringUtils.isEmpty(errorString))
				{
					String errorStr = String.format(ResManager.loadKDString("检修工艺信息进行保存操作时发生错误:%1$s ", "MROCardRouteUpdateOp_7",
							"bd-mpdm-opplugin", new Object[] {}), errorString);
					throw new KDBizException(errorStr);
				}
			}
			}
		}
	}
	/**
	 * 保存工卡数据
	 * @param workCardRouteColl
	 */
	private void submitWorkCardRouteByColl(DynamicObject[] workCardRouteColl)
	{
		if(workCardRouteColl==null||workCardRouteColl.length<1)
		{
			return ;
		}
		else
		{
			for(DynamicObject workCardRoute:workCardRouteColl)
			{
				// Submitting here only sets status B and saves directly; the route's own submit
				// operation is not run.
				workCardRoute.set("status", "B");
			}
			SaveServiceHelper.save(workCardRouteColl[0].getDataEntityType(), workCardRouteColl);
		}
	}
	
	
	private void unSubmitWorkCardRouteByID(List<Object> unSubmitWorkCardRouteIDs,Map<Object,DynamicObject> workCardRouteMap)
	{		
		OperateOption option = getOperateOption();
		if(!unSubmitWorkCardRouteIDs.isEmpty())
		{
			//提交状态,需要转变成保存状态
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", "mpdm_workcardroute",
					unSubmitWorkCardRouteIDs.toArray(),option);		
			if (unSubmitResult.getAllErrorOrValidateInfo() != null)
			{
				String errorString = this.getErrorString(unSubmitResult,workCardRouteMap);
				if(!StringUtils.isEmpty(errorString))
				{
					String errorStr = String.format(ResManager.loadKDString("检修工艺信息进行撤销操作时发生错误:%1$s ", "MROCardRouteUpdateOp_9",
							"bd-mpdm-opplugin", new Object[] {}), errorString);
					throw new KDBizException(errorStr);
				}
			}
		}		
	}
	
	
	private void auditWorkCardRouteColl(DynamicObject[] workCardRouteColl)
	{
		List<DynamicObject> submitWorkCardRouteList = new ArrayList<DynamicObject>(workCardRouteColl.length);
		List<Object> auditWorkCardRouteIDs = new ArrayList<Object>(workCardRouteColl.length);
		Map<Object,DynamicObject> workCardRouteMap = MROCardRouteConstsUtils.arrayToMap(workCardRouteColl);
		for(DynamicObject workCardRoute:workCardRouteColl)
		{
			//已审核的跳过，保存状态的先转为提交状态
			if(!this.isAuditStatus(workCardRoute))
			{
				// A route in status A is moved to B and saved directly, so the audit operation
				// receives it as submitted. Routes already in B are audited as they are, and
				// routes in C are skipped.
				if(this.isSaveStatus(workCardRoute))
				{
					workCardRoute.set("status", "B");
					submitWorkCardRouteList.add(workCardRoute);
				}
				auditWorkCardRouteIDs.add(workCardRoute.getPkValue());
			}
		}
		if(!submitWorkCardRouteList.isEmpty())
		{
			this.submitWorkCardRouteByColl(submitWorkCardRouteList.toArray(new DynamicObject[submitWorkCardRouteList.size()]));
		}
		OperateOption option = getOperateOption();
		if(!auditWorkCardRouteIDs.isEmpty())
		{
			//审核
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mpdm_workcardroute", auditWorkCardRouteIDs.toArray(),option);		
			if (auditResult.getAllErrorOrValidateInfo() != null)
			{
				String errorString = this.getErrorString(auditResult,workCardRouteMap);
				if(!StringUtils.isEmpty(errorString))
				{
					String errorStr = String.format(ResManager.loadKDString("检修工艺信息进行审核操作时发生错误:%1$s ", "MROCardRouteUpdateOp_10",
							"bd-mpdm-opplugin", new Object[] {}), errorString);
					throw new KDBizException(errorStr);
				}
			}
		}
	}
	
	private boolean isSaveStatus(DynamicObject dy)
	{
		// Status codes as used throughout this class: A is saved, B is submitted, C is audited.
		return dy.getString("status").equals("A");
	}
	
	private boolean isSubmitStatus(DynamicObject dy)
	{
		return dy.getString("status").equals("B");
	}
	
	private boolean isAuditStatus(DynamicObject dy)
	{
		return dy.getString("status").equals("C");
	}
	private String getWorkCardRouteNumber(DynamicObject dy)
	{
		// Falls back to name when number is null, so error messages still identify the route.
		return (dy.getString("number")==null)?dy.getString("name"):dy.getString("number");
	}
	
	/**
	 * 只对已经审核的工卡进行反审核
	 * @param workCardRouteColl
	 */
	private void unAuditWorkCardRouteColl(DynamicObject[] workCardRouteColl)
	{
		List<Object> unAuditWorkCardRouteIDs = new ArrayList<Object>(workCardRouteColl.length);
		Map<Object,DynamicObject> workCardRouteMap = MROCardRouteConstsUtils.arrayToMap(workCardRouteColl);
		for(DynamicObject workCardRoute:workCardRouteColl)
		{		
			//只收集已审核的工卡信息
			if(this.isAuditStatus(workCardRoute))
			{
				unAuditWorkCardRouteIDs.add(workCardRoute.getPkValue());
			}						
		}
		// Routes not in status C are left untouched, so a call with no audited route runs no
		// operation.
		OperateOption option = getOperateOption();
		if(!unAuditWorkCardRouteIDs.isEmpty())
		{
			//反审核
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "mpdm_workcardroute",
					unAuditWorkCardRouteIDs.toArray(),option);		
			if (unAuditResult.getAllErrorOrValidateInfo() != null)
			{
				String errorString = this.getErrorString(unAuditResult,workCardRouteMap);
				if(!StringUtils.isEmpty(errorString))
				{
					String errorStr = String.format(ResManager.loadKDString("检修工艺信息进行反审核操作时发生错误:%1$s ", "MROCardRouteUpdateOp_11",
							"bd-mpdm-opplugin", new Object[] {}), errorString);
					throw new KDBizException(errorStr);
				}
			}
		}		
	}
	
	/**
	 * Every nested route operation gets a fresh option with ishasright, ignorewarn and
	 * ignoreinteraction set to "true".
	 */
	private OperateOption getOperateOption()
	{

		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		return option;
	
	}
	
	/**
	 * Formats each error as route number, colon, message and semicolon, for example "WC01_2:msg;".
	 * An error whose primary key is not in the map gets an empty number, giving ":msg;".
	 */
	private String getErrorString(OperationResult operResult,Map<Object,DynamicObject> objMap)
	{
		StringBuilder sf = new StringBuilder();
		for (IOperateInfo errInfo : operResult.getAllErrorOrValidateInfo())
		{				
			DynamicObject obj = objMap.get(errInfo.getPkValue());
			String number = "";
			if(obj != null)
			{
				number = this.getWorkCardRouteNumber(obj);
			}				
			sf.append(number).append(':').append(errInfo.getMessage()).append(';');
		}
		return sf.toString();
	}
	/** 
	 * 将源单的多选基础资料字段转换为工卡信息的字段
	 * @param sourceData     源数据
	 * @param propertyName   字段名称
	 * @param proEntityNum   基础资料标识
	 * @return 转换后的多选基础资料集合
	 */
	private DynamicObjectCollection trasnsMulBaseDynamicObjectCollection(
			Object sourceData,String propertyName,String proEntityNum)
	{
		// Delegates with mpdm_workcardroute fixed as the target entity, so the result is shaped
		// for the route's field of the same name.
		return CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_workcardroute", sourceData, propertyName,
				proEntityNum);
	}
}
