/*
 * Validates process route documents when they are saved, submitted, or submitted-and-new, adding
 * an error message to the entity for each rule it fails. checkData first calls getRouteByDatabase,
 * which puts main routes ahead of replacement routes and loads every stored route of the batch's
 * creating orgs into key-to-id maps. Each entity then runs through checkHeadData, and only if the
 * header passes, through checkEntryData and checkSubEntryData. Duplicates are found with a key
 * made by joining org, version name and type-specific fields. The key is compared with stored
 * routes and with keys of entities already accepted earlier in the same batch, kept in instance
 * sets. Work-centre activity control flags are queried once per work centre and cached in an
 * instance map.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.consts.ExistRouteEntity;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线保存、提交、提交并新增时进行校验
 */
public class ProcessRouteValidator extends AbstractValidator {

	/**
	 * The six sets below are filled by checkData only after an entity passes all three checks, and
	 * checkHeadData reads them, so a later entity in the same batch with an equal key is rejected;
	 * keys use the same concatenation layout as checkHeadData.
	 */
	private Set<String> aMainSet = new HashSet<>();// 工艺类型=物料：在组织、版本、物料、辅助属性没有重复的主工艺路线

	private Set<String> bMainSet = new HashSet<>();// 工艺类型=物料组：在组织、版本、物料控制组没有重复的主工艺路线

	private Set<String> cMainSet = new HashSet<>();// 工艺类型=通用：在组织、版本、工艺路线分组没有重复的主工艺路线

	private Set<String> aReplaceSet = new HashSet<>();// 工艺类型=物料：在组织、版本、物料、辅助属性、替代号没有重复的替代工艺路线

	private Set<String> bReplaceSet = new HashSet<>();// 工艺类型=物料组：在组织、版本、物料控制组、替代号没有重复的替代工艺路线

	private Set<String> cReplaceSet = new HashSet<>();// 工艺类型=通用：在组织、版本、工艺路线分组、替代号没有重复的替代工艺路线

	/**
	 * Maps a work-centre pk to a map of activity number to route-control flag; queryWorkCenter
	 * fills it lazily, so each work centre is queried at most once per validator instance.
	 */
	private Map<Object, Map<Object, Boolean>> workCenterMap = new HashMap<>();

	/**
	 * 执行校验 保存/提交/提交并新增：checkData()
	 */
	@Override
	public void validate() {
		// 操作类型
		String operate = this.getOperateKey();

		// Only these three operation keys run checkData; any other key adds no errors.
		switch (operate) {
		case "save": // 保存
			checkData();
			break;
		case "submitandnew": // 提交并新增
			checkData();
			break;
		case "submit": // 提交
			checkData();
			break;
		default:
			break;
		}
	}

	// 头校验
	private boolean checkHeadData(ExtendedDataEntity entity, Map<String, String> param, ExistRouteEntity existRoute) {
		// 路线主编码/名称不能为空
		// 名称不能为空

		// 工艺类型=物料
		// 物料不能为空；
		// 非主工艺路线，替代号需能与该物料、物料对应辅助属性，和当前工艺路线组织、版本，不能与该物料、辅助属性上存在相同替代号的其他工艺路线

		// 工艺类型=物料组
		// 物料控制组、默认计量单位不能为空
		// 非主工艺路线，替代号需能与该物料控制组，和当前工艺路线组织、版本，不能与该物料控制组上存在相同替代号的其他工艺路线

		// 工艺类型=通用
		// 默认计量单位不能为空
		// 非主工艺路线，替代号需能与当前工艺路线组织、版本，不能与该工艺路线分组上存在相同替代号的其他工艺路线

		boolean isError = false;
		// Returns true when any header rule fails. It also writes ismain ("1" or "0") and type
		// ("A", "B" or "C") into param, which checkData reads afterwards to rebuild the key, so
		// param is only meaningful for this entity when this returns false.
		DynamicObject obj = entity.getDataEntity();

		// 工艺路线编码
		if (isNull(obj.getString("number"))) {
			this.addErrorMessage(entity, String.format(
					ResManager.loadKDString("工艺路线编码不能为空。", "ProcessRouteValidator_55", "bd-mpdm-opplugin")));
			isError = true;
		}
		// 工艺路线名称
		if (isNull(obj.getString("name"))) {
			this.addErrorMessage(entity, String.format(
					ResManager.loadKDString("工艺路线名称不能为空。", "ProcessRouteValidator_117", "bd-mpdm-opplugin")));
			isError = true;
		}
		// 工艺类型
		if ("A".equals(obj.getString("processtype"))) {
			if (isNull(obj.getDynamicObject("material"))) {
				this.addErrorMessage(entity, String
						.format(ResManager.loadKDString("物料不能为空。", "ProcessRouteValidator_118", "bd-mpdm-opplugin")));
				isError = true;
				return isError;
			}
		} else if ("B".equals(obj.getString("processtype"))) {
			if (isNull(obj.getDynamicObject("unit"))) {
				this.addErrorMessage(entity, String.format(
						ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin")));
				isError = true;
			}
			if (isNull(obj.getDynamicObject("materialgroup"))) {
				this.addErrorMessage(entity,
						String.format(
								ResManager.loadKDString("物料控制组不能为空。", "ProcessRouteValidator_120", "bd-mpdm-opplugin")));
				isError = true;
				return isError;
			}
		} else if ("C".equals(obj.getString("processtype"))) {
			if (isNull(obj.getDynamicObject("unit"))) {
				this.addErrorMessage(entity, String.format(
						ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin")));
				isError = true;
			}
		}

		// Key prefix shared by every variant: creating-org pk followed by the version name, or "0"
		// with no version; org 100 and version "V1" give "100V1".
		StringBuilder str = new StringBuilder();
		str.append(obj.getDynamicObject("createorg").getPkValue());
		str.append(obj.getDynamicObject("version") == null ? "0" : obj.getDynamicObject("version").getString("name"));

		// 主工艺路线
		if (obj.getBoolean("ismainprocess")) {
			// Main route path: the entity's type is recorded in param before the key is completed.
			param.put("ismain", "1");
			if ("A".equals(obj.getString("processtype"))) { // 工艺类型=物料
				param.put("type", "A");
				// Type A main key appends the material pk and the aux property pk, or "0" without
				// one: org 100, version "V1", material 200, no aux property give "100V12000".
				str.append(obj.getDynamicObject("material").getPkValue());
				str.append(obj.getDynamicObject("auxproperty") == null ? "0"
						: obj.getDynamicObject("auxproperty").getPkValue());
				// The stored-route map holds the id of the route owning this key; the error fires
				// only when that id differs from this entity's pk, so an existing route can be
				// resaved with its own key. The batch set is checked only if the stored check
				// passes, so at most one duplicate message is added.
				if (existRoute.getMainAMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getMainAMap().get(str.toString()))) {
					this.addErrorMessage(entity, String.format(ResManager.loadKDString("当前版本已存在相同物料和辅助属性的主工艺路线。",
							"ProcessRouteValidator_121", "bd-mpdm-opplugin")));
					isError = true;
				} else if (aMainSet.contains(str.toString())) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("工艺类型[物料]本次已存在相同物料+辅助属性的主工艺路线。",
									"ProcessRouteValidator_178", "bd-mpdm-opplugin"));
					isError = true;
				}
			} else if ("B".equals(obj.getString("processtype"))) {
				param.put("type", "B");
				str.append(obj.getDynamicObject("materialgroup").getPkValue());
				if (existRoute.getMainBMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getMainBMap().get(str.toString()))) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("当前版本已存在相同物料控制组的主工艺路线。",
									"ProcessRouteValidator_123", "bd-mpdm-opplugin")));
					isError = true;
				} else if (bMainSet.contains(str.toString())) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("工艺类型[物料组]本次已存在相同物料控制组的主工艺路线。",
									"ProcessRouteValidator_179", "bd-mpdm-opplugin"));
					isError = true;
				}
			} else {
				// Any process type other than A or B is keyed like type C, with a missing route
				// group written as "0".
				param.put("type", "C");
				str.append(obj.getDynamicObject("group") == null ? "0"
						: obj.getDynamicObject("group").getPkValue().toString());
				if (existRoute.getMainCMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getMainCMap().get(str.toString()))) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("当前版本、工艺路线分组下已存在主工艺路线。",
									"ProcessRouteValidator_125", "bd-mpdm-opplugin")));
					isError = true;
				} else if (cMainSet.contains(str.toString())) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("工艺类型[物料组]本次已存在相同物料控制组的主工艺路线。",
									"ProcessRouteValidator_179", "bd-mpdm-opplugin"));
					isError = true;
				}
			}
		} else {
			param.put("ismain", "0");
			// A replacement route without a replacement number returns early, before type is put
			// into param, because every replacement key includes that number.
			if (isNull(obj.getDynamicObject("routereplace"))) {
				this.addErrorMessage(entity, ResManager
						.loadKDString("非主工艺路线,替代号不能为空。", "ProcessRouteValidator_176", "bd-mpdm-opplugin"));
				isError = true;
				return isError;
			}
			if ("A".equals(obj.getString("processtype"))) { // 工艺类型=物料
				param.put("type", "A");
				str.append(obj.getDynamicObject("material").getPkValue().toString());
				str.append(obj.getDynamicObject("auxproperty") == null ? "0"
						: obj.getDynamicObject("auxproperty").getPkValue().toString());
				// The buffer is cleared and rebuilt so the replacement number follows org and
				// version, the same order getRouteByDatabase and checkData use: org 100, no
				// version, number 7, material 200, aux 300 give "10007200300".
				str.setLength(0);
				str.append(obj.getDynamicObject("createorg").getPkValue().toString());
				str.append(obj.getDynamicObject("version") == null ? "0"
						: obj.getDynamicObject("version").getString("name"));
				str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
				str.append(obj.getDynamicObject("material").getPkValue().toString());
				str.append(obj.getDynamicObject("auxproperty") == null ? "0"
						: obj.getDynamicObject("auxproperty").getPkValue().toString());
				// Unlike the main-route path, the batch set is consulted before the stored-route
				// map here.
				if (aReplaceSet.contains(str.toString())) {
					this.addErrorMessage(entity, ResManager.loadKDString("工艺类型[物料]本次已存在相同物料+辅助属性的替代工艺路线。",
							"ProcessRouteValidator_180", "bd-mpdm-opplugin"));
					isError = true;
				} else if (existRoute.getNoMainAMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getNoMainAMap().get(str.toString()))) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("当前版本已存在相同物料和辅助属性且替代号相同的工艺路线。",
									"ProcessRouteValidator_181", "bd-mpdm-opplugin"));
					isError = true;
				}
			} else if ("B".equals(obj.getString("processtype"))) {
				param.put("type", "B");
				str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
				// Rebuilt as org, version name, replacement number, then material group pk.
				str.setLength(0);
				str.append(obj.getDynamicObject("createorg").getPkValue().toString());
				str.append(obj.getDynamicObject("version") == null ? "0"
						: obj.getDynamicObject("version").getString("name"));
				str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
				str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
				if (bReplaceSet.contains(str.toString())) {
					this.addErrorMessage(entity, ResManager.loadKDString("工艺类型[物料组]本次已存在相同物料控制组的替代工艺路线。",
							"ProcessRouteValidator_182", "bd-mpdm-opplugin"));
					isError = true;
				} else if (existRoute.getNoMainBMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getNoMainBMap().get(str.toString()))) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("当前版本已存在相同物料控制组、相同替代号的工艺路线。",
									"ProcessRouteValidator_183", "bd-mpdm-opplugin"));
					isError = true;
				}
			} else {
				param.put("type", "C");
				str.append(obj.getDynamicObject("group") == null ? "0"
						: obj.getDynamicObject("group").getPkValue().toString());
				// Rebuilt as org, version name, replacement number, then route group pk or "0".
				str.setLength(0);
				str.append(obj.getDynamicObject("createorg").getPkValue().toString());
				str.append(obj.getDynamicObject("version") == null ? "0"
						: obj.getDynamicObject("version").getString("name"));
				str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
				str.append(obj.getDynamicObject("group") == null ? "0"
						: obj.getDynamicObject("group").getPkValue().toString());
				if (cReplaceSet.contains(str.toString())) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("工艺类型[通用]当前工艺路线分组下本次已存在替代工艺路线。",
									"ProcessRouteValidator_184", "bd-mpdm-opplugin"));
					isError = true;
				} else if (existRoute.getNoMainCMap().get(str.toString()) != null
						&& !obj.getPkValue().equals(existRoute.getNoMainCMap().get(str.toString()))) {
					this.addErrorMessage(entity,
							ResManager.loadKDString("当前版本、工艺路线分组下已存在相同替代号的工艺路线。",
									"ProcessRouteValidator_185", "bd-mpdm-opplugin"));
					isError = true;
				}
			}
		}

		return isError;
	}

	// 分录体校验
	private boolean checkEntryData(ExtendedDataEntity entity) {
		// 分录体不能为空
		// 工序序列分录序列号不能为空
		// 工序序列分录序列名称不能为空
		// 1.转入工序不能小于转出工序

		boolean isError = false;
		// Checks the sequence rows in entryentity and returns true if any rule fails; each row is
		// checked on its own, so one row can add several messages.
		DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("entryentity");
		if (entryCol.size() == 0) {
			this.addErrorMessage(entity,
					String.format(ResManager.loadKDString("工序序列不能为空。", "ProcessRouteValidator_132", "bd-mpdm-opplugin")));
			isError = true;
		}
		for (int j = 0; j < entryCol.size(); j++) {
			DynamicObject entryObj = entryCol.get(j);
			if (isNull(entryObj.getString("processseq"))) {
				this.addErrorMessage(entity, String
						.format(ResManager.loadKDString("工序序列分录序列号不能为空。", "ProcessRouteValidator_133", "bd-mpdm-opplugin")));
				isError = true;
			}
			if (isNull(entryObj.getString("processseqname"))) {
				this.addErrorMessage(entity,
						String.format(
								ResManager.loadKDString("工序序列分录序列[%1$s],序列名称不能为空。", "ProcessRouteValidator_194",
										"bd-mpdm-opplugin"),
								entryObj.getString("processseq")));
				isError = true;
			}
			String processSeq = entryObj.getString("processseq");
			// Sequence "1" is exempt from the reference, parallel relation and transfer checks;
			// every other sequence must name a reference that differs from its own number.
			if (!"1".equals(processSeq)) {
				if (isNull(entryObj.getString("reference"))) {
					this.addErrorMessage(entity,
							String.format(
									ResManager.loadKDString("工序序列分录序列[%1$s],参照不能为空。", "ProcessRouteValidator_195",
											"bd-mpdm-opplugin"),
									entryObj.getString("processseq")));
					isError = true;
				} else {
					if (entryObj.getString("reference").equals(entryObj.getString("processseq"))) {
						this.addErrorMessage(entity,
								String.format(
										ResManager.loadKDString("工序序列分录序列[%1$s],参照不能为自身序列。", "ProcessRouteValidator_196",
												"bd-mpdm-opplugin"),
										entryObj.getString("processseq")));
						isError = true;
					}
				}
				if (isNull(entryObj.getString("relation"))) {
					this.addErrorMessage(entity, String.format(
							ResManager.loadKDString("工序序列分录序列[%1$s],并行关系不能为空。", "ProcessRouteValidator_197",
									"bd-mpdm-opplugin"),
							entryObj.getString("processseq")));
					isError = true;
				}
				// When either transfer operation is blank, only the blank field or fields are
				// reported; the numeric comparison runs only when both are present.
				if (isNull(entryObj.getString("output")) || isNull(entryObj.getString("input"))) {
					if (isNull(entryObj.getString("input"))) {
						this.addErrorMessage(entity,
								String.format(
										ResManager.loadKDString("工序序列分录序列[%1$s],转入工序不能为空。", "ProcessRouteValidator_198",
												"bd-mpdm-opplugin"),
										entryObj.getString("processseq")));
						isError = true;
					}
					if (isNull(entryObj.getString("output"))) {
						this.addErrorMessage(entity, String.format(
								ResManager.loadKDString("工序序列分录序列[%1$s],转出工序不能为空。", "ProcessRouteValidator_199",
										"bd-mpdm-opplugin"),
								entryObj.getString("processseq")));
						isError = true;
					}
				} else {
					// Both values are parsed as int, so they must be decimal integer strings;
					// input 10 with output 20 fails because 10 < 20, while input 20 with output 10
					// passes.
					if (Integer.parseInt(entryObj.getString("input")) < Integer
							.parseInt(entryObj.getString("output"))) {
						this.addErrorMessage(entity,
								String.format(
										ResManager.loadKDString("工序序列分录序列[%1$s],转入工序不能小于转出工序。",
												"ProcessRouteValidator_200", "bd-mpdm-opplugin"),
										entryObj.getString("processseq")));
						isError = true;
					}
				}
			}

			// 先取工序序列分录的序列号，然后在判断每个工序序列分录是否存在分录行
			DynamicObjectCollection subEntryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
			boolean isExist = false;
			for (int k = 0; k < subEntryCol.size(); k++) {
				DynamicObject subEntryObj = subEntryCol.get(k);
				if (processSeq.equals(subEntryObj.getString("parent"))) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				this.addErrorMessage(entity,
						String.format(ResManager.loadKDString("工序序列分录序列[%1$s]，至少需要录入一条工序。",
								"ProcessRouteValidator_201", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
				isError = true;
			}
		}
		return isError;
	}

	// 明细分录校验
	private boolean checkSubEntryData(ExtendedDataEntity entity) {
		// 工序分录不能为空
		// 工序序列存在工序，工序序列不能为空
		// 加工类型=连续加工，重叠批量不能小于0
		// 工作中心不能为空
		// 生产组织不能为空
		// 工序说明不能为空
		// 工序控制策略不能为空
		// 汇报上限比例、汇报下限比例不能为空，且不能小于0
		// 基本批量不能为空。且不能小于0
		// 表头数量不能为空，且不能小于0
		// 表头单位不能为空
		// 工序数量不能为空，且不能小于0
		// 工序单位不能为空

		boolean isError = false;
		// Checks each operation row in processentry and its two child collections, returning true
		// if any rule fails; messages identify a row by its parent sequence and operation number.
		DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
		if (entryCol.size() == 0) {
			this.addErrorMessage(entity,
					String.format(ResManager.loadKDString("工序分录不能为空。", "ProcessRouteValidator_142", "bd-mpdm-opplugin")));
			isError = true;
		}
		for (int j = 0; j < entryCol.size(); j++) {
			DynamicObject entryObj = entryCol.get(j);
			String operationNo = entryObj.getString("operationno");
			if (operationNo.isEmpty()) {
				this.addErrorMessage(entity,
						String.format(
								ResManager.loadKDString("工序序列[%1$s]下存在工序号为空，请输入4位或4位以内的正整数。", "ProcessRouteValidator_202",
										"bd-mpdm-opplugin"),
								entryObj.getString("parent")));
				isError = true;
			} else {
				// Accepts 1 to 9999 without a leading zero, so "10" passes while "0010" and
				// "10000" fail; an empty value is caught above, but a whitespace-only value
				// reaches this pattern and fails.
				Pattern p = Pattern.compile("^[1-9][0-9]{0,3}$");
				if (!p.matcher(entryObj.getString("operationno")).find()) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序号不合法，请输入4位或4位以内的正整数。",
									"ProcessRouteValidator_203", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
			}
			// parentExists stays false when parent is blank, so a blank parent gets both the
			// empty-sequence message and the does-not-exist message.
			boolean parentExists = false;
			if (!isNull(entryObj.get("parent"))) {
				for (int j2 = 0; j2 < entity.getDataEntity().getDynamicObjectCollection("entryentity").size(); j2++) {
					if (entryObj.get("parent").equals(
							entity.getDataEntity().getDynamicObjectCollection("entryentity").get(j2)
									.getString("processseq"))) {
						parentExists = true;
						break;
					}
				}
			} else {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序[%1$s]工序序列不能为空。",
						"ProcessRouteValidator_204", "bd-mpdm-opplugin"), entryObj.getString("operationno")));
				isError = true;
			}
			if (!parentExists) {
				this.addErrorMessage(entity,
						String.format(ResManager.loadKDString("工序序列[%1$s]不存在。", "ProcessRouteValidator_205", "bd-mpdm-opplugin"),
								entryObj.getString("parent")));
				isError = true;
			}

			// Only machining type "1002" checks settlementcoefficient, and only rejects negative
			// values.
			if ("1002".equals(entryObj.getString("machiningtype"))) { // 连续加工
				if (entryObj.getBigDecimal("settlementcoefficient")
						.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity, String.format(
							ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠批量不能小于0。", "ProcessRouteValidator_207",
									"bd-mpdm-opplugin"),
							entryObj.getString("parent"), entryObj.getString("operationno")));
					isError = true;
				}
			} else if ("1003".equals(entryObj.getString("machiningtype"))) { // 批量加工

			}
			if (isNull(entryObj.getDynamicObject("workcenter"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工作中心不能为空。",
						"ProcessRouteValidator_208", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getDynamicObject("productionorg"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]生产组织不能为空。",
						"ProcessRouteValidator_209", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getString("operationdesc"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下[%2$s]工序说明不能为空。",
						"ProcessRouteValidator_210", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序控制策略不能为空。",
						"ProcessRouteValidator_211", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			// Upper and lower ratios allow zero, but basebatchqty, headqty and operationqty below
			// use <= 0, so zero is rejected for those three.
			if (isNull(entryObj.getBigDecimal("upperratio"))
					|| entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]汇报上限比例不能小于0。",
						"ProcessRouteValidator_212", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getBigDecimal("floorratio"))
					|| entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]汇报下限比例不能小于0。",
						"ProcessRouteValidator_213", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getBigDecimal("basebatchqty"))
					|| entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) <= 0) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]基本批量不能小于0。",
						"ProcessRouteValidator_214", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getBigDecimal("headqty"))
					|| entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) <= 0) {
				this.addErrorMessage(entity, String.format(
						ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]表头数量不能小于0。", "ProcessRouteValidator_215", "bd-mpdm-opplugin"),
						entryObj.getString("parent"), entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getDynamicObject("headunit"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]表头单位不能为空。",
						"ProcessRouteValidator_216", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getBigDecimal("operationqty"))
					|| entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) <= 0) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序数量不能小于0。",
						"ProcessRouteValidator_217", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			if (isNull(entryObj.getDynamicObject("operationunit"))) {
				this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序单位不能为空。",
						"ProcessRouteValidator_218", "bd-mpdm-opplugin"), entryObj.getString("parent"),
						entryObj.getString("operationno")));
				isError = true;
			}
			BigDecimal qty;
			// Checking split scheduling raises the bar for splitqty and minworktime from at least
			// 0 to greater than 0; a splitqty of 0 passes when unchecked and fails when checked.
			if (entryObj.getBoolean("issplit")) {
				qty = entryObj.getBigDecimal("splitqty");
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(entity,
							String.format(
									ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否拆分排程，建议拆分数必须大于0。",
											"ProcessRouteValidator_219", "bd-mpdm-opplugin"),
									entryObj.getString("parent"), entryObj.getString("operationno")));
					isError = true;
				}
				qty = entryObj.getBigDecimal("minworktime");
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(entity,
							String.format(
									ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否拆分排程，最小加工时间必须大于0。",
											"ProcessRouteValidator_220", "bd-mpdm-opplugin"),
									entryObj.getString("parent"), entryObj.getString("operationno")));
					isError = true;
				}
			} else {
				qty = entryObj.getBigDecimal("splitqty");
				if (qty.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]建议拆分数不能小于0。",
									"ProcessRouteValidator_221", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
				qty = entryObj.getBigDecimal("minworktime");
				if (qty.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]最小加工时间不能小于0。",
									"ProcessRouteValidator_222", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
			}

			// The overlap flag works the same way for minoverlaptime and overlapqty, and it also
			// makes overlapunit required.
			if (entryObj.getBoolean("isprocessoverlap")) {
				qty = entryObj.getBigDecimal("minoverlaptime");
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，重叠最小时间必须大于0。",
									"ProcessRouteValidator_223", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
				qty = entryObj.getBigDecimal("overlapqty");
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，重叠批量必须大于0。",
									"ProcessRouteValidator_224", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
				if (isNull(entryObj.getDynamicObject("overlapunit"))) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，计量单位不能为空。",
									"ProcessRouteValidator_225", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
			} else {
				qty = entryObj.getBigDecimal("minoverlaptime");
				if (qty.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠最小时间不能小于0。",
									"ProcessRouteValidator_226", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
				qty = entryObj.getBigDecimal("overlapqty");
				if (qty.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠批量不能小于0。",
									"ProcessRouteValidator_207", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno")));
					isError = true;
				}
			}

			// 资源排程子分录
			// 资源编码：必录
			DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
			// Every resource scheduling child row needs a resource; the message names the
			// operation but not the child row index.
			for (int k = 0; k < subEntryCol.size(); k++) {
				DynamicObject subEntryObj = subEntryCol.get(k);
				if (isNull(subEntryObj.getDynamicObject("resource"))) {
					this.addErrorMessage(entity, String.format(ResManager.loadKDString(
							"工序序列[%1$s]下工序[%2$s]工序排程子分录，资源编码不能为空。", "ProcessRouteValidator_227", "bd-mpdm-opplugin"),
							entryObj.getString("parent"), entryObj.getString("operationno")));
					isError = true;
				}
			}

			// 工序活动子分录
			subEntryCol = entryObj.getDynamicObjectCollection("actentryentity");
			// Looked up once per operation row, before the activity loop; an operation without a
			// work centre gets an empty map, so no route-control check applies to its activities.
			Map<Object, Boolean> activityRouteControl = this.queryWorkCenter(entryObj);
			for (int k = 0; k < subEntryCol.size(); k++) {
				DynamicObject subEntryObj = subEntryCol.get(k);
				if (isNull(subEntryObj.getString("processstage"))) {
					this.addErrorMessage(entity, String.format(
							ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，工序阶段不能为空。",
									"ProcessRouteValidator_229", "bd-mpdm-opplugin"),
							entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
					isError = true;
				}
				if (isNull(subEntryObj.getDynamicObject("standardformula"))) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，活动量公式-标准公式不能为空。",
									"ProcessRouteValidator_230", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno"), k + 1));
					isError = true;
				}
				if (isNull(subEntryObj.getDynamicObject("standardformula1"))) {
					this.addErrorMessage(entity, String.format(
							ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，活动汇报量公式-标准公式不能为空。",
									"ProcessRouteValidator_231", "bd-mpdm-opplugin"),
							entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
					isError = true;
				}
				// A negative baseqty is always reported; zero passes here but is rejected below
				// when the work centre puts the activity under route control.
				if (subEntryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(entity, String.format(ResManager.loadKDString(
							"工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行基本数量不能小于0。", "ProcessRouteValidator_232", "bd-mpdm-opplugin"),
							entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
					isError = true;
				}
				if (isNull(subEntryObj.getDynamicObject("activity"))) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行活动编码不能为空。",
									"ProcessRouteValidator_233", "bd-mpdm-opplugin"), entryObj.getString("parent"),
									entryObj.getString("operationno"), k + 1));
					isError = true;
				} else {
					// 工作中心对该活动启用工艺路线控制时，基本数量需要大于0
					if (activityRouteControl.containsKey(subEntryObj.getDynamicObject("activity").getPkValue())) {
						if (activityRouteControl.get(subEntryObj.getDynamicObject("activity").getPkValue())) {
							if (BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("baseqty")) >= 0) {
								this.addErrorMessage(entity, String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行基本数量需要大于0。",
												"ProcessRouteValidator_234", "bd-mpdm-opplugin"),
										entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
								isError = true;
							}
						}
					}
				}
			}
		}
		return isError;
	}

	// 按工作中心查询各工序活动是否受工艺路线控制，结果按工作中心缓存
	private Map<Object, Boolean> queryWorkCenter(DynamicObject entryObj) {
		// Returns activity number mapped to route-control flag for the row's work centre, or an
		// empty map when the row has no work centre.
		Map<Object, Boolean> map = new HashMap<>();
		DynamicObject workCenter = entryObj.getDynamicObject("workcenter");
		if (workCenter != null) {
			// A cached map, even an empty one, is reused; only a cache miss triggers a query.
			if (workCenterMap.get(workCenter.getPkValue()) != null) {
				map = workCenterMap.get(workCenter.getPkValue());
			} else {
				// The query returns one row per activity entry in the work centre's
				// processactivetable, filtered by work-centre id.
				DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workcentre",
						"id,"
								+ "processactivetable.processnumber processnumber,"
								+ "processactivetable.processroutecontrol processroutecontrol",
						new QFilter[]{new QFilter("id", "=", workCenter.getPkValue())});
				for (int i = 0; i < col.size(); i++) {
					DynamicObject entry = col.get(i);
					// Rows with a missing or zero activity number are skipped. The flag is true
					// only when processroutecontrol is the string "1". A repeated activity number
					// keeps the flag from the last row.
					if (entry.get("processnumber") != null && entry.getLong("processnumber") != 0) {
						// 活动编码作为汇总键
						map.put(entry.getLong("processnumber"), "1".equals(entry.getString("processroutecontrol")));
					}
				}
				// Stored even when empty, so work centres without activity entries are not queried
				// again.
				workCenterMap.put(workCenter.getPkValue(), map);
			}
		}
		return map;
	}

	/**
	 * 校验
	 * 校验配置的工艺路线是否存在,如果存在不允许重复创建。
	 * 主工艺路线
	 * 1.工艺路线+版本号相同，不允许重复创建。
	 * 非主工艺路线
	 * 1.工艺路线+版本号+非主工艺路线编码相同，不允许重复创建。
	 */
	private void checkData() {
		// 需要从数据库中校验一遍
		// 收集所有选中单据的组织，主工艺路线排在前面，再查询数据库中已存在的工艺路线
		List<ExtendedDataEntity> allDataList = new ArrayList<>(dataEntities.length);
		// Must run before the loop: it fills allDataList with main routes ahead of replacement
		// routes, each group keeping its original order, and returns the stored-route maps.
		ExistRouteEntity existRoute = this.getRouteByDatabase(allDataList);
		// 继续执行常规校验逻辑
		StringBuilder str = new StringBuilder();
		// 主工艺路线：1，非主工艺路线：0
		Map<String, String> param = new HashMap<>(3);
		// param is shared across iterations and overwritten by each checkHeadData call. Entry and
		// sub-entry checks run only when the header passed; when they run, both always run, so all
		// their messages are collected.
		for (int i = 0; i < allDataList.size(); i++) {
			// 头校验
			boolean headError = checkHeadData(allDataList.get(i), param, existRoute);

			// 只有在没出现条件校验的情况下才继续校验下面内容
			if (!headError) {
				// 分录体校验
				boolean entryError = checkEntryData(allDataList.get(i));

				// 明细分录校验
				boolean subEntryError = checkSubEntryData(allDataList.get(i));

				str.setLength(0);
				// Only an entity with no errors has its key added to a batch set, so of two equal
				// keys in one batch the first valid entity is accepted and the later one is
				// rejected in checkHeadData.
				if (!headError && !entryError && !subEntryError) {
					DynamicObject obj = allDataList.get(i).getDataEntity();
					// The key is rebuilt in the same layout as in checkHeadData, choosing main or
					// replacement and the type from the values it left in param.
					str.append(obj.getDynamicObject("createorg").getPkValue().toString());
					str.append(obj.getDynamicObject("version") == null ? "0"
							: obj.getDynamicObject("version").getString("name"));
					if ("1".equals(param.get("ismain"))) {
						if ("A".equals(param.get("type"))) { // 工艺类型=物料
							str.append(obj.getDynamicObject("material").getPkValue().toString());
							str.append(obj.getDynamicObject("auxproperty") == null ? "0"
									: obj.getDynamicObject("auxproperty").getPkValue().toString());
							aMainSet.add(str.toString());
						} else if ("B".equals(param.get("type"))) {
							str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
							bMainSet.add(str.toString());
						} else {
							str.append(obj.getDynamicObject("group") == null ? "0"
									: obj.getDynamicObject("group").getPkValue().toString());
							cMainSet.add(str.toString());
						}
					} else {
						str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
						if ("A".equals(param.get("type"))) {
							str.append(obj.getDynamicObject("material").getPkValue().toString());
							str.append(obj.getDynamicObject("auxproperty") == null ? "0"
									: obj.getDynamicObject("auxproperty").getPkValue().toString());
							aReplaceSet.add(str.toString());
						} else if ("B".equals(param.get("type"))) {
							str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
							bReplaceSet.add(str.toString());
						} else {
							str.append(obj.getDynamicObject("group") == null ? "0"
									: obj.getDynamicObject("group").getPkValue().toString());
							cReplaceSet.add(str.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * 组装数据库中的“主工艺路线”、“非主工艺路线”
	 */
	private ExistRouteEntity getRouteByDatabase(List<ExtendedDataEntity> allDataList) {
		// 组装创建组织和版本信息
		List<ExtendedDataEntity> isMainDataList = new ArrayList<>(dataEntities.length);
		List<ExtendedDataEntity> notMainDataList = new ArrayList<>(dataEntities.length);
		Set<Object> orgSet = new HashSet<>(dataEntities.length);
		// 解析数据
		int n = dataEntities.length;
		// Splits dataEntities by ismainprocess and collects the non-null creating-org pks that
		// filter the query below.
		for (int i = 0; i < n; i++) {
			if (dataEntities[i].getDataEntity().getBoolean("ismainprocess")) {
				isMainDataList.add(dataEntities[i]);
			} else {
				notMainDataList.add(dataEntities[i]);
			}
			if (!isNull(dataEntities[i].getDataEntity().getDynamicObject("createorg"))) {
				orgSet.add(dataEntities[i].getDataEntity().getDynamicObject("createorg").getPkValue());
			}
		}

		// Main routes are appended ahead of replacement routes; checkData validates them in this
		// order.
		allDataList.addAll(isMainDataList);
		allDataList.addAll(notMainDataList);

		// 查询现有数据库中存在的
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityKey,
				"id," + "createorg.id createorg," + "ismainprocess ismainprocess," + "version.name version,"
						+ "processtype processtype," + "material material," + "auxproperty auxproperty,"
						+ "materialgroup materialgroup," + "group group," + "routereplace routereplace",
				new QFilter[]{new QFilter("createorg", "in", orgSet)}, null);

		// The query loads every stored route of entityKey whose creating org is in the batch,
		// selecting only the fields needed for keys.
		StringBuilder str = new StringBuilder();
		ExistRouteEntity entity = new ExistRouteEntity();
		// Each row goes into one of six key-to-id maps, chosen by process type and main flag. Keys
		// repeat the concatenation used in checkHeadData, and a later row with the same key
		// replaces the earlier id.
		for (Row row : queryDataSet) {
			str.setLength(0);
			String processtype = row.getString("processtype");
			Boolean ismainprocess = row.getBoolean("ismainprocess");
			Long id = row.getLong("id");
			str.append(row.getLong("createorg"));
			str.append(row.getString("version") == null ? "0" : row.getString("version"));

			if ("A".equals(processtype)) {
				if (ismainprocess) {// 主工艺路线
					str.append(row.getLong("material"));
					str.append(row.getLong("auxproperty"));
					entity.getMainAMap().put(str.toString(), id);
				} else {// 非主工艺路线
					str.append(row.getLong("routereplace"));
					str.append(row.getLong("material"));
					str.append(row.getLong("auxproperty"));
					entity.getNoMainAMap().put(str.toString(), id);
				}

			} else if ("B".equals(processtype)) {
				if (ismainprocess) {// 主工艺路线
					str.append(row.getLong("materialgroup"));
					entity.getMainBMap().put(str.toString(), id);
				} else {// 非主工艺路线
					str.append(row.getLong("routereplace"));
					str.append(row.getLong("materialgroup"));
					entity.getNoMainBMap().put(str.toString(), id);
				}
			} else {// C
				// Any type other than A or B falls into the C maps, matching how checkHeadData
				// treats such types.
				if (ismainprocess) {// 主工艺路线
					str.append(row.getLong("group"));
					entity.getMainCMap().put(str.toString(), id);
				} else {// 非主工艺路线
					str.append(row.getLong("routereplace"));
					str.append(row.getLong("group"));
					entity.getNoMainCMap().put(str.toString(), id);
				}
			}
		}
		// The DataSet is closed once all rows have been read into the maps.
		queryDataSet.close();
		return entity;
	}

	/**
	 * Treats null and strings that are empty after trimming as null; any other value counts as
	 * null only when it is null.
	 */
	private boolean isNull(Object obj) {
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		} else {
			return obj == null;
		}
	}

}
