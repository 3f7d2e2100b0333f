/*
 * Fills in audit, enable, disable, name, version-time and integrity fields on work cards as an
 * operation runs, and registers four validators. onPreparePropertys lists the fields that the
 * later steps read. beginOperationTransaction then branches on the operation key for each entity.
 * Save and submit run a fixed chain: setCardName, the cardversiontime stamp, setCardIntegrity,
 * then generatePhoto. The option variables cardversionchange, importtag_of_datasource and
 * ischangedata decide whether an image history is generated.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import com.alibaba.nacos.api.utils.StringUtils;

import java.util.Date;
import java.util.List;

import kd.bd.mpdm.business.workcardinfo.MroCardGeneratePhotoUtils;
import kd.bd.mpdm.common.utils.WorkcardDataInfoUtils;
import kd.bd.mpdm.opplugin.routebasedata.ProcessRouteComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkCardProcessRouteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Starts from the shared field list for this entity, then adds the keys that the
		// transaction steps and the validators registered below read, so those values are loaded
		// with the entities.
		WorkcardDataInfoUtils.setPreparePropertyFieldKeys(e, billEntityType.getName());
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("open");
		e.getFieldKeys().add("close");
		//根据工时类型确定工时维度
		e.getFieldKeys().add("cardhourtype");

		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("processentry.parent");
		fieldKeys.add("processentry.seq");
		fieldKeys.add("relentryentity1.seq");
		fieldKeys.add("relentryentity.seq");
		fieldKeys.add("entryentity1.seq"); // 工序零件
		fieldKeys.add("actentryentity.seq"); // 设备关系
		fieldKeys.add("entryentity2.seq"); // 工装

		// 作业指导书
		fieldKeys.add("pageinfo.seq");
		fieldKeys.add("pageentity.seq");
		fieldKeys.add("pageentity.workcardno");
		fieldKeys.add("pageentity.calsumhours");

		fieldKeys.add("entryentity.workcardxlid");

		//需要交叉工序时长
		fieldKeys.add("processentry.overlapunit");
		fieldKeys.add("processentry.workcardrouteid");

		fieldKeys.add("name");
		//卡片完整性、卡片版本
		fieldKeys.add("cardintegrity");
		fieldKeys.add("cardversion");
		//获取“加工类型”属性值
		fieldKeys.add("processtype");

		fieldKeys.add("customer");
		fieldKeys.add("bomversion");
		fieldKeys.add("material");
		fieldKeys.add("auxproperty");
		fieldKeys.add("materialgroup");
		fieldKeys.add("materialtype");
		fieldKeys.add("zone");
		fieldKeys.add("mulzone");
		fieldKeys.add("cardnumid");
		fieldKeys.add("cardnum");
		fieldKeys.add("cardname");
		fieldKeys.add("numberkeys");//关联键
		//创建组织、是否生成影像
		fieldKeys.add("createorg");
		// isgeneratephoto is read during save and submit to decide whether an import forces image
		// generation.
		fieldKeys.add("isgeneratephoto");

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		long userId = RequestContext.get().getCurrUserId(); // 获取当前用户
		// The current user is loaded once and shared by every entity in the batch, so all rows
		// audited or enabled together get the same user object.
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject obj = dataArray[i];
			switch (e.getOperationKey()) {
			case "audit":
				obj.set("auditor", userObj);// 审核人
				obj.set("audittime", new Date()); // 审核日期
				// For audit, setCardIntegrity always leaves integrity at C without checking the
				// process entries.
				setCardIntegrity(obj, e.getOperationKey());
				break;
			case "unaudit":
				// Unaudit clears both audit fields but leaves cardintegrity as it was.
				obj.set("auditor", null);// 审核人
				obj.set("audittime", null); // 审核日期
				break;
			case "enable":
				// Enable and disable mirror each other: each fills one user/date pair and clears
				// the other, so after either operation only one pair is set.
				obj.set("canceler", null);// 禁用人
				obj.set("canceltime", null);// 禁用日期
				obj.set("enableuser", userObj); // 启用人
				obj.set("enabledate", new Date()); // 启用日期
				break;
			case "disable":
				obj.set("canceler", userObj);// 禁用人
				obj.set("canceltime", new Date());// 禁用日期
				obj.set("enableuser", null); // 启用人
				obj.set("enabledate", null); // 启用日期
				break;
			case "save":
			case "submit":{
				//设置卡片名称
				setCardName(obj);
				// Both flags default to "0", meaning no image unless an option or the import rule
				// below sets them to "1".
				String cardversionchange = "0";
				String ischangedata = "0";
				// When the caller passes cardversionchange, it alone decides whether
				// cardversiontime is stamped; otherwise any nonempty cardversion stamps it, so
				// saving a card that has a version refreshes the time.
				if(getOption().containsVariable("cardversionchange")) {
					cardversionchange = getOption().getVariableValue("cardversionchange");
					if("1".equals(cardversionchange)) {//卡片版本已变化
						obj.set("cardversiontime", new Date());
					}
				}else {
					String cardversion=obj.getString("cardversion");
					if(!StringUtils.isEmpty(cardversion)) {
						obj.set("cardversiontime", new Date());
					}
				}
				//设置卡片完整性
				setCardIntegrity(obj, e.getOperationKey());
				//设置生成影像
				if(getOption().containsVariable("importtag_of_datasource")) {//由导入数据

                    // Only an import tag that parses as true, together with isgeneratephoto
                    // checked, forces both flags to "1". This runs after the cardversiontime step,
                    // so an import does not itself stamp the time.
                    String isimport = getOption().getVariableValue("importtag_of_datasource");

                    boolean isgeneratephoto = obj.getBoolean("isgeneratephoto");
                    if (isgeneratephoto && Boolean.parseBoolean(isimport)) {
                        cardversionchange = "1";//导入以后会变为1
                        ischangedata = "1";

				    }
				}
				
				// An explicit ischangedata option is read last and overrides the import value,
				// while a cardversionchange set by the import stays. Example: an import with
				// isgeneratephoto true and ischangedata passed as "0" gives cardversionchange "1"
				// and ischangedata "0", so only photodimension B produces an image.
				if(getOption().containsVariable("ischangedata")) {
					ischangedata = getOption().getVariableValue("ischangedata");
				}
				
				generatePhoto(obj,  cardversionchange, ischangedata);
				break;
			}
			default:
				break;
			}
		}
	}

	
	
	/*
	 *  排序
	 */
	private void sort(DynamicObject obj) {
		// 工艺路线上进行排序
		DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
		// Sorts the process rows with ProcessRouteComparatorImpl, then rewrites seq as 1..n in the
		// new order; three sorted rows become seq 1, 2, 3 whatever their old numbers.
		objCol.sort(new ProcessRouteComparatorImpl());
		// 序号重新赋值
		for (int i = 0; i < objCol.size(); i++) {
			objCol.get(i).set("seq", i + 1);
		}
	}
	
	/**
	 * 设置卡片完整性
	 * @param obj
	 */
	private void setCardIntegrity(DynamicObject obj, String operateKey) {
		
		String processtype = (String) obj.get("processtype");
		// 假定完整，可以直接使用
		obj.set("cardintegrity", "C");
		// 审核操作时，保持完整状态，不再检查工序
		if("audit".equals(operateKey)) {
			return;
		}

		// 工艺路线
		if (!"C".equals(processtype)) { // 非工序
			DynamicObjectCollection processentry = obj.getDynamicObjectCollection("processentry");
			// B:业务不可用（无工序）
			if (processentry == null || processentry.isEmpty()) {
				obj.set("cardintegrity", "B");
			}
		}
	}
	
	/**
	 * 设置卡片名称
	 * @param obj	作业卡片
	 */
	private void setCardName(DynamicObject obj){
		OrmLocaleValue name = (OrmLocaleValue) obj.get("name");//名称
		// The name is read for the current locale; when that value is empty, the number is copied
		// into a new LocaleString that replaces the whole name value.
		String localeValue = name.getLocaleValue();
		obj.getString("cardname");
		//如果名称为空，则可以直接将编码复制给名称
		if(StringUtils.isEmpty(localeValue)){
			String number = (String) obj.get("number");
			obj.set("name", new LocaleString(number));
		}
	}
	
	/**
	 * 作业卡片是否生产影像
	 * @param obj
	 * @param cardversionchange 卡片版本改变 0:未变化,1:已变化
	 * @param ischangedata 数据被修改
	 */
	private void generatePhoto(DynamicObject obj, String cardversionchange, String ischangedata) {
		DynamicObject cardtype = obj.getDynamicObject("cardtype");
		//获取影像维度
		String photodimension = (String) cardtype.get("photodimension");
		//影像维度为B且卡片版本已变化，或影像维度为A且数据被修改时，产生影像
		if(("B".equals(photodimension)&&"1".equals(cardversionchange))
				||("1".equals(ischangedata)&&"A".equals(photodimension))){
			//生成作业卡片影像
			MroCardGeneratePhotoUtils.generateHistory(obj);
		}
	}
	
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Registers the four validators for this operation on the same entities.
		e.addValidator(new WorkCardDataUniqueVal());
		e.addValidator(new WorkCardDataMustInputVal());
		e.addValidator(new WorkCardDataAuxpropertyVal());
		e.addValidator(new WorkCardDataProcessMatchVal());
	}

}
