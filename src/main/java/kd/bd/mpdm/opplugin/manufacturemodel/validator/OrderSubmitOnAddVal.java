/*
 * Checks production orders as they are submitted, in two passes over the data entities. The first
 * pass reads each order's header and rows. It collects, with no duplicates, the IDs of BOMs,
 * process routes, material master records and manufacturing materials, and it caches the
 * transaction types. The collected IDs are then loaded in batch through the query helpers. The
 * second pass runs the per-order checks against those maps, adding error messages for empty rows,
 * BOM type, required routes, BOM versions and their validity dates, unit conversion, and material
 * manufacturing status. When an entity of type pom_mroorder is reached, validate returns at once,
 * so neither that order nor any later one is checked further.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description : 生产订单添加校验
 *
 */
public class OrderSubmitOnAddVal extends AbstractValidator {

	/**
	 * Used only to record exceptions thrown by the unit-conversion lookup in validateMUConv.
	 */
	private static final Log logger = LogFactory.getLog(OrderSubmitOnAddVal.class);
	/**
	 * Resource app key passed to every ResManager.loadKDString call here, so localized messages
	 * resolve from this module.
	 */
	private static final String KEY_BD_MPDM_OPPLUGIN = "bd-mpdm-opplugin";

	@Override
	public void validate() {
		// These row-number lists are refilled for each order in the second pass and are cleared
		// before reuse.
		List<Integer> emptyVersionRows = new ArrayList<>();
		List<Integer> expiredRows = new ArrayList<>();
		List<Integer> emptyRouteRows = new ArrayList<>();

		// Sets remove duplicate IDs so that each batch query below asks for every record once,
		// even when many rows share it.
		Set<Object> bomIds = new HashSet<>(16);
		Set<Object> processRouteIds = new HashSet<>(16);
		Set<Object> materielMasterIds = new HashSet<>(16);
		Set<Object> orgIds = new HashSet<>(16);
		Set<Object> materielMftIds = new HashSet<>(16);
		// Shared cache of transaction types keyed by their primary key. getTransactionType fills
		// it in the first pass, and checkRouteMustInput and validateMUConv read it in the second
		// pass.
		Map<Object, DynamicObject> transactionTypeMap = new HashMap<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject order = dataEntities[i].getDataEntity();

			DynamicObjectCollection dynamicObjectCollection = order.getDynamicObjectCollection("treeentryentity");
			if (dynamicObjectCollection == null || dynamicObjectCollection.size() < 1) {
				this.addErrorMessage(dataEntities[i],
						ResManager.loadKDString("分录不能为空。", "OrderSubmitOnAddVal_1", KEY_BD_MPDM_OPPLUGIN));
			}

			String name = order.getDataEntityType().getName();
			// Returning here ends the whole validate call, so no later entity is collected or
			// checked.
			if ("pom_mroorder".equals(name)) {
				return;
			}
			if (order.getDynamicObject("org") != null) {
				orgIds.add(order.getDynamicObject("org").getPkValue());
			}

			DynamicObject transactionType = null;
			if (order.getDynamicObject("transactiontype") != null) {
				Object transactionTypeID = order.getDynamicObject("transactiontype").getPkValue();
				transactionType = this.getTransactionType(transactionTypeMap, transactionTypeID,
						order.getDynamicObject("transactiontype"));
			}
			// Route IDs are collected only when the transaction type has isprocedure set, which is
			// the same condition validateMUConv needs before it reads processRouteMap.
			boolean isprocedure = this.isProcedure(transactionType);

			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (dynamicObject.getDynamicObject("bomid") != null) {
					bomIds.add(dynamicObject.getDynamicObject("bomid").getPkValue());
				}

				String producttype = dynamicObject.getString("producttype");
				// Only rows of product type "C" contribute route and master-material IDs, matching
				// the rows that validateMUConv inspects.
				if (StringUtils.equals("C", producttype)) {
					if (isprocedure && dynamicObject.getDynamicObject("processroute") != null) {
						processRouteIds.add(dynamicObject.getDynamicObject("processroute").getPkValue());
					}
					// An explicit materielmasterid on the row is preferred; otherwise the master
					// is taken from the manufacturing material's masterid.
					if (dynamicObject.getDynamicObject("materielmasterid") != null) {
						materielMasterIds.add(dynamicObject.getDynamicObject("materielmasterid").getPkValue());
					} else {
						DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");// 生产物料
						if (mftmaterial != null) {
							DynamicObject masterid = (DynamicObject) mftmaterial.get("masterid");// 基本物料
							if (masterid != null) {
								materielMasterIds.add(masterid.getPkValue());
							}
						}
					}
				}
				if (dynamicObject.getDynamicObject("material") != null) {
					materielMftIds.add(dynamicObject.getDynamicObject("material").getPkValue());
				}
			}
		}

		// Only id, type and material are loaded, which is what validateBOMType (through
		// OrderOpUtils) reads from bomMap.
		String bomSelectPropertirs = "id,type,material";
		Map<Object, DynamicObject> bomMap = MsBomQueryHelper.getBomDataBySelectPropertirs(bomIds, bomSelectPropertirs);
		Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
		String materialSelectProperties = "id,baseunit";
		Map<Object, DynamicObject> materielMasterMap = MaterialQueryHelper
				.getDataBySelectProperties(materielMasterIds, materialSelectProperties);
		String materialmftSelectProperties = "id,enable,status";
		Map<Object, DynamicObject> materielMftMap = MaterialMftQueryHelper
				.getDataBySelectProperties(materielMftIds, materialmftSelectProperties);
		// Lazily filled by getBomVersion and shared across all orders, so a BOM version used by
		// many rows is loaded once.
		Map<Object, DynamicObject> bomVersionMap = new HashMap<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject manufactureBill = dataEntities[i].getDataEntity();
			DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
			// Without clearing, row numbers from the previous order would be reported again
			// against this one.
			emptyVersionRows.clear();
			expiredRows.clear();
			emptyRouteRows.clear();
			DynamicObject transactiontype = (DynamicObject) manufactureBill.get("transactiontype");
			// Defaults to an empty string so that, when the transaction type is missing,
			// checkBomVersions never treats rows as needing a BOM version.
			String stockmaterials = "";
			if (transactiontype != null) {
				stockmaterials = transactiontype.getString("stockmaterials");
			} else {
				this.addErrorMessage(dataEntities[i],
						ResManager.loadKDString("生产事务类型不能为空。", "OrderSubmitOnAddVal_0", KEY_BD_MPDM_OPPLUGIN));
			}
			String name = manufactureBill.getDataEntityType().getName();
			if ("pom_mroorder".equals(name)) {
				return;
			}

			this.validateBOMType(dataEntities[i], bomMap);

			this.checkRouteMustInput(manufactureBill, emptyRouteRows, transactionTypeMap);

			// List.toString puts the row numbers into the message, so rows 1 and 3 give "[1, 3]".
			if (!emptyRouteRows.isEmpty()) {
				this.addErrorMessage(dataEntities[i],
						String.format(ResManager.loadKDString("第%s行分录工艺路线必录。 ", "OrderSubmitOnAddVal_20", KEY_BD_MPDM_OPPLUGIN),
								emptyRouteRows.toString()));
			}

			// Fills expiredRows and emptyVersionRows, which are reported in the two messages
			// below.
			this.checkBomVersions(dyCol, stockmaterials, emptyVersionRows, expiredRows, bomVersionMap);

			if (!expiredRows.isEmpty()) {
				this.addErrorMessage(dataEntities[i], String.format(
						ResManager.loadKDString("第%s行分录展BOM时间不在有效期内", "OrderSubmitOnAddVal_22", KEY_BD_MPDM_OPPLUGIN),
						expiredRows.toString()));
			}
			if (!emptyVersionRows.isEmpty()) {
				this.addErrorMessage(dataEntities[i], String.format(
						ResManager.loadKDString("第%s行分录BOM版本不能为空", "OrderSubmitOnAddVal_23", KEY_BD_MPDM_OPPLUGIN),
						emptyVersionRows.toString()));
			}
			this.validateMUConv(dataEntities[i], processRouteMap, materielMasterMap, transactionTypeMap);
			this.validateMaterialMftInfo(dataEntities[i], materielMftMap);
		}
	}

	/**
	 * Flags every row whose manufacturing material is absent from the batch-loaded map, is
	 * disabled, or has a status other than "C" (compared case-insensitively). Rows with no
	 * material are skipped, and row numbers are 1-based positions.
	 */
	private void validateMaterialMftInfo(ExtendedDataEntity extendedDataEntity,
			Map<Object, DynamicObject> materielMftMap) {
		DynamicObject manubill = extendedDataEntity.getDataEntity();
		List<Integer> entryrows = new ArrayList<>();
		DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
		for (int j = 0; j < dyCol.size(); j++) {
			DynamicObject entry = dyCol.get(j);
			DynamicObject mftInfo = (DynamicObject) entry.get("material");

			if (mftInfo != null) {
				// Replaces the row's reference with the batch-loaded copy that carries the enable
				// and status fields.
				mftInfo = materielMftMap.get(mftInfo.getPkValue());
				// 未找到已审核可用的物料生产信息
				if (mftInfo == null || (!mftInfo.getBoolean("enable"))
						|| (!"C".equalsIgnoreCase(mftInfo.getString("status")))) {
					entryrows.add(j + 1);
				}
			}
		}

		if (!entryrows.isEmpty()) {
			this.addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("第%s行分录未找到已审核可用的物料生产信息",
							"OrderSubmitOnAddVal_28", KEY_BD_MPDM_OPPLUGIN), entryrows.toString()));
		}

	}

	// 校验物料基本单位与工艺路线表头单位之间的换算关系
	private void validateMUConv(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> processRouteMap,
			Map<Object, DynamicObject> materielMasterMap, Map<Object, DynamicObject> transactionTypeMap) {
		// Runs only for transaction types with isprocedure set. For each row of product type "C",
		// it checks that a conversion exists from the master material's base unit to the head unit
		// of every process entry on its route. A failure adds one message per process entry, using
		// the row's seq rather than its position.
		DynamicObject manubill = extendedDataEntity.getDataEntity();
		DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
		if (transactiontype != null && this.isProcedure(transactionTypeMap.get(transactiontype.getPkValue()))) {
			DynamicObjectCollection manuBillEntrys = manubill.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject manuBillEntry : manuBillEntrys) {
				String producttype = manuBillEntry.getString("producttype");
				if (StringUtils.equals("C", producttype)) {

					DynamicObject material = manuBillEntry.getDynamicObject("material");
					if (null == material) {
						continue;
					}
					material = material.getDynamicObject("masterid");
					
					if(null==material) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("第%s行分录对应物料为空，保存失败。",
										"OrderSubmitOnAddVal_25", KEY_BD_MPDM_OPPLUGIN), manuBillEntry.getInt("seq")));
						continue;
					}
					
					// Swaps in the batch-loaded master record, because only that copy was loaded
					// with baseunit.
					material = materielMasterMap.get(material.getPkValue());

					DynamicObject materialBaseunit = material.getDynamicObject("baseunit");

					if (null == materialBaseunit) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("第%s行分录对应物料基本单位为空，保存失败。",
										"OrderSubmitOnAddVal_26", KEY_BD_MPDM_OPPLUGIN), manuBillEntry.getInt("seq")));
						continue;
					}

					DynamicObject pdmRoute = manuBillEntry.getDynamicObject("processroute");
					if (null == pdmRoute) {
						continue;
					}
					// A route missing from the batch map is skipped without an error.
					pdmRoute = processRouteMap.get(pdmRoute.getPkValue());
					if(pdmRoute==null) {
						continue;
					}
					DynamicObjectCollection pdmRouteProcessentrys = pdmRoute.getDynamicObjectCollection("processentry");
					for (DynamicObject pdmRouteProcessEntry : pdmRouteProcessentrys) {
						DynamicObject headunit = pdmRouteProcessEntry.getDynamicObject("headunit");
						if (null == headunit) {
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager.loadKDString(
											"第%1$s行分录工艺路线分录第%2$s行表头单位为空，保存失败。", "OrderSubmitOnAddVal_7",
											KEY_BD_MPDM_OPPLUGIN), manuBillEntry.getInt("seq"),
											pdmRouteProcessEntry.getInt("seq")));
							continue;
						}
						try {
							DynamicObject muConv = BaseDataServiceHelper.getMUConv(material.getLong("id"),
									materialBaseunit.getLong("id"), headunit.getLong("id"));
							// A zero denominator is treated the same as a missing conversion,
							// since no usable ratio exists.
							if (muConv == null || muConv.getInt("denominator") == 0) {
								this.addErrorMessage(extendedDataEntity, String.format(
										ResManager.loadKDString("第%s行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。",
												"OrderSubmitOnAddVal_27", KEY_BD_MPDM_OPPLUGIN), manuBillEntry.getInt("seq")));
							}
						} catch (Exception e) {
							// A failing lookup is reported with the same message as a missing
							// conversion, so the submit still fails.
							logger.info("调用物料基本单位与工艺路线表头单位换算关系异常：" + e);
							this.addErrorMessage(extendedDataEntity, String.format(
									ResManager.loadKDString("第%s行分录工艺路线表头单位和基本单位不存在单位换算关系，保存失败。",
											"OrderSubmitOnAddVal_27", KEY_BD_MPDM_OPPLUGIN), manuBillEntry.getInt("seq")));
						}
					}
				}
			}
		}
	}

	/**
	 * A row lands in emptyVersionRows only when it has no BOM, the transaction type's
	 * stockmaterials is "A", noextendbom is false, and its product type is "C". For example, a
	 * main row without a BOM under stockmaterials "B" passes. Rows with a BOM go on to the date
	 * check.
	 */
	private void checkBomVersions(DynamicObjectCollection dyCol, String stockmaterials, List<Integer> emptyVersionRows,
			List<Integer> expiredRows, Map<Object, DynamicObject> bomVersionMap) {
		for (int j = 0; j < dyCol.size(); j++) {
			DynamicObject entry = dyCol.get(j);
			DynamicObject bom = (DynamicObject) entry.get("bomid");
			if (bom == null && "A".equals(stockmaterials) && !entry.getBoolean("noextendbom")
					&& "C".equals(entry.get("producttype"))) {
				emptyVersionRows.add(j + 1);
			} else if (bom != null) {
				this.checkExpandBomTime(bom, entry, expiredRows, j, bomVersionMap);
			}
		}
	}

	/**
	 * The BOM expansion time must fall in the half-open interval from effectdate (inclusive) to
	 * invaliddate (exclusive). A time equal to invaliddate is flagged, while one equal to
	 * effectdate passes. A row without an expansion time or a version is not checked.
	 */
	private void checkExpandBomTime(DynamicObject bom, DynamicObject entry, List<Integer> expiredRows, int rowIndex,
			Map<Object, DynamicObject> bomVersionMap) {
		DynamicObject bomversion = (DynamicObject) bom.get("version");
		if (bomversion != null) {
			bomversion = this.getBomVersion(bomVersionMap, bomversion.getPkValue());

			Date effectdate = bomversion.getDate("effectdate");
			Date invaliddate = bomversion.getDate("invaliddate");
			Date expendbomtime = (Date) entry.get("expendbomtime");
			if (expendbomtime != null
					&& (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0)) {
				expiredRows.add(rowIndex + 1);
			}

		}
	}

	/**
	 * Uses isproceduremust, a different flag from the isprocedure flag that controls route
	 * collection. Under that flag, it records the 1-based position of each main-type row that has
	 * no process route.
	 */
	private void checkRouteMustInput(DynamicObject manubill, List<Integer> emptyRouteRows,
			Map<Object, DynamicObject> transactionTypeMap) {
		DynamicObject transtype = manubill.getDynamicObject("transactiontype");
		if (transtype != null) {
			DynamicObject transactionType = transactionTypeMap.get(transtype.getPkValue());

			boolean isprocedure = this.isProceduremust(transactionType);// 是否必选工序

			DynamicObjectCollection dyCol = manubill.getDynamicObjectCollection("treeentryentity");
			for (int j = 0; j < dyCol.size(); j++) {
				DynamicObject entry = dyCol.get(j);
				String producttype = entry.getString("producttype");
				DynamicObject processroute = (DynamicObject) entry.get("processroute");
				if (isprocedure && processroute == null
						&& ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
					emptyRouteRows.add(j + 1);
				}
			}
		}
	}

	private void validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap) {
		String errorMsg = OrderOpUtils.validateBOMType(extendedDataEntity, bomMap);
		if (StringUtils.isNotEmpty(errorMsg)) {
			this.addErrorMessage(extendedDataEntity, errorMsg);
		}
	}

	private DynamicObject getTransactionType(Map<Object, DynamicObject> transactionTypeMap, Object transactionTypeID,
			DynamicObject oldTransactionType) {
		// Caches whatever is found, including the order's own referenced object when it already
		// carries the three properties read later. This avoids a query in that case; otherwise the
		// object comes from TransactionTypeQueryHelper.
		DynamicObject transactionType = transactionTypeMap.get(transactionTypeID);
		if (transactionType == null) {
			if (oldTransactionType != null && oldTransactionType.containsProperty("isproceduremust")
					&& oldTransactionType.containsProperty("stockmaterials")
					&& oldTransactionType.containsProperty("isprocedure")) {
				transactionType = oldTransactionType;
			} else {
				transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeID);
			}
			transactionTypeMap.put(transactionTypeID, transactionType);
		}
		return transactionType;
	}

	/**
	 * A missing transaction type means a process route is not required.
	 */
	private boolean isProceduremust(DynamicObject transactionType) {
		if (transactionType == null) {
			return false;
		}
		return transactionType.getBoolean("isproceduremust");
	}

	/**
	 * A missing transaction type means procedure checks and route loading are skipped.
	 */
	private boolean isProcedure(DynamicObject transactionType) {
		if (transactionType == null) {
			return false;
		}
		return transactionType.getBoolean("isprocedure");
	}

	/**
	 * Loads only the two dates checkExpandBomTime compares, and memoizes each version by its ID
	 * for the rest of the validation.
	 */
	private DynamicObject getBomVersion(Map<Object, DynamicObject> bomVersionMap, Object bomversionID) {
		DynamicObject bomVersion = bomVersionMap.get(bomversionID);
		if (bomVersion == null) {
			String selectFields = "effectdate,invaliddate";
			bomVersion = BusinessDataServiceHelper.loadSingleFromCache(
					bomversionID, "bd_bomversion", selectFields);
			bomVersionMap.put(bomversionID, bomVersion);
		}
		return bomVersion;
	}
}
