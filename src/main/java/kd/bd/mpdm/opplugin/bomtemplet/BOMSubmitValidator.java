/*
 * Checks BOM documents on the "submit" operation and reports every problem through addErrorMessage
 * instead of throwing. For each entity, validate checks the header in a fixed order: BOM number,
 * product material, BOM type, then version. It then checks the co-product rows and finally calls
 * entryValidate for the component rows. Any header failure skips everything after it for that
 * entity, including the row checks. entryValidate passes each component row's material and version
 * check to bomVerValidate. Some defaults and computed values (co-product unit, quantity ratio,
 * quantity) are written back onto the entity while it is being checked.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * BOM提交前校验
 */
public class BOMSubmitValidator extends AbstractValidator {
    /**
     * Property keys shared by the header, co-product and component checks; MASTERID is read to
     * find the master record that a version's material key is compared against.
     */
    private static final String MATERIAL = "material";
    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Fallback for a missing or zero numerator or denominator, so the quantity division in
     * entryValidate never divides by zero and a blank ratio becomes 1.
     */
    private static final BigDecimal BIGDECIMAL_ONE = new BigDecimal("1");

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        // With no entities passed in there is nothing to check and no message is added.
        if (objs == null || objs.length <= 0)
            return;
        // This pattern only renders dates inside error messages. A local instance per call keeps
        // it out of shared state, which matters because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        // Any other operation key leaves every entity unchecked.
        if ("submit".equalsIgnoreCase(operate)) {
            // 判断是否是提交
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom == null)
                    continue;
                // 获取bom中编号，进行非空判断
                String number = DynamicObjDataUtil.getDynamicObjectStringData(bom, NUMBER);
                if (StringUtils.isBlank(number)) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写“BOM编码”。", "BOMSubmitValidator_25", "bd-mpdm-opplugin", new Object[0]));
                    // Each header check ends with continue, so a BOM reports only its first header
                    // error and its co-product and component rows are not checked.
                    continue;
                }
                // 获取物料信息； 物料版本为空、 物料版本名称非空、物料版本非当前产品编码的物料版本
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, MATERIAL);

                // 存在materialid字段时优先取该字段
                if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                    // When the entity type declares materialid, that reference replaces material
                    // even if it is null, in which case the missing-product error below is raised.
                    material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                }

                if (material == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "BOMSubmitValidator_26", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                if (type == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "BOMSubmitValidator_27", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(material);

                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                // && binds tighter than ||, so this reads (material not version-enabled and type
                // not versioned) or a version is filled. A version is therefore demanded only when
                // the material or the BOM type enables versions. Example: material versioning on,
                // type isversion false, version empty: both sides are false and the else branch
                // reports the missing version.
                if (!isenablematerialversion && !isVersion || version != null) {
                    DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, MATERIAL);
                    // A version belongs to a material master. The product's side of the comparison
                    // is masterid's primary key when masterid is an object, otherwise the
                    // product's own primary key.
                    Object materialMaster = DynamicObjDataUtil.getDynamicObjectData(material, MASTERID);
                    if (materialMaster instanceof DynamicObject)
                        materialMaster = ((DynamicObject)materialMaster).getPkValue();
                    else
                        materialMaster = material.getPkValue();
                    // A mismatch is only reported when the version names a material; a version
                    // whose material is empty passes this check.
                    if (versionMaterial != null && (materialMaster == null || !materialMaster.equals(versionMaterial.getPkValue()))) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码[%1$s]不存在版本号[%2$s]。", "BOMSubmitValidator_46", "bd-mpdm-opplugin", new Object[0]), DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER), DynamicObjDataUtil.getDynamicObjectStringData(version, NAME)));
                        continue;
                    }
                } else {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "BOMSubmitValidator_28", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                // 如果已勾选联副产品，联副产品分录的校验
                // 联副产品不为空
                boolean iscoproduct = DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct");
                Object copentryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "copentry");
                DynamicObjectCollection copentrys = null;
                if (copentryObj instanceof DynamicObjectCollection)
                    copentrys = (DynamicObjectCollection)copentryObj;
                // Ticking the co-product flag with no co-product rows is a header-level failure
                // and skips the component checks.
                if ((copentrys == null || copentrys.isEmpty()) && iscoproduct) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("已勾选联副产品,联副产品分录不能为空。", "BOMSubmitValidator_30", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }
                if (copentrys != null)
                    for (int i = 0; iscoproduct && i < copentrys.size(); i++) {
                        DynamicObject copentry = copentrys.get(i);
                        // 联副产品分录 明细验证 子表
                        // 失效时间 不为空 小于 生效时间
                        Date copentryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryvaliddate");
                        Date copentryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryinvaliddate");
                        // Equal dates pass; only a valid date strictly after the invalid date is
                        // reported. Rows are shown 1-based as i + 1.
                        if (copentryvaliddate != null && copentryinvaliddate != null && copentryvaliddate.after(copentryinvaliddate)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,失效日期[%2$s]<生效日期[%3$s]。", "BOMSubmitValidator_47", "bd-mpdm-opplugin", new Object[0]), i + 1, sdf.format(copentryinvaliddate), sdf.format(copentryvaliddate)));
                            continue;
                        }
                        // 产品类型 不为空
                        String copentrytype = DynamicObjDataUtil.getDynamicObjectStringData(copentry, "copentrytype");
                        if (copentrytype == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,请填写“产品类型”。", "BOMSubmitValidator_48", "bd-mpdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                        // 物料不为空，不能等于产品编码
                        DynamicObject copentrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentrymaterial");
                        if (copentrymaterial == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,请填写“物料编码”。", "BOMSubmitValidator_49", "bd-mpdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                        // Compares the co-product's own primary key with the product's, not their
                        // master keys.
                        if (copentrymaterial.getPkValue().equals(material.getPkValue())) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,物料编码[%2$s]与[产品编码]重复。", "BOMSubmitValidator_50", "bd-mpdm-opplugin", new Object[0]), i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            continue;
                        }
                        // 物料版本对应的是物料主数据，此处根据物料主数据判断
                        Object copentrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(copentrymaterial, MASTERID);
                        // The base unit is read from the master record when masterid is an object,
                        // otherwise from the co-product material itself.
                        DynamicObject copentrymaterialObj = copentrymaterial;
                        if (copentrymaterialMaster instanceof DynamicObject) {
                            copentrymaterialObj = (DynamicObject)copentrymaterialMaster;
                        }
                        // 计量单位
                        // 联副产品分录的计量单位默认是物料的基本计量单位，
                        // 如果不为空，则判断计量单位是否是物料基本计量单位；
                        DynamicObject copunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryunit");
                        DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentrymaterialObj, "baseunit");
                        if (copunit == null) {
                            copunit = baseunit;
                            // 没有录入计量单位时，取物料的基本计量单位
                            copentry.set("copentryunit", baseunit);
                        }
                        // Any unit other than the material's base unit is rejected. A unit filled
                        // in by the user therefore passes only if it has the same primary key as
                        // baseunit.
                        if (!copunit.getPkValue().equals(baseunit.getPkValue())) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,物料编码[%2$s]不存在计量单位[%3$s]。", "BOMSubmitValidator_51", "bd-mpdm-opplugin", new Object[0]), i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER), DynamicObjDataUtil.getDynamicObjectStringData(copunit, NAME)));
                            continue;
                        }
                        // 正确性校验：产品
                        DynamicObject copentryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryversion");
                        if (copentryversion != null) {

                            DynamicObject entryversionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentryversion, MATERIAL);
                            if (entryversionMaterial != null) {
                                // The co-product's master key is resolved the same way as the
                                // product's in the header check.
                                if (copentrymaterialMaster instanceof DynamicObject)
                                    copentrymaterialMaster = ((DynamicObject)copentrymaterialMaster).getPkValue();
                                else
                                    copentrymaterialMaster = copentrymaterial.getPkValue();
                                if (copentrymaterialMaster == null || !copentrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行,物料编码[%2$s]不存在版本号[%3$s]。", "BOMSubmitValidator_52", "bd-mpdm-opplugin", new Object[0]), i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER), DynamicObjDataUtil.getDynamicObjectStringData(copentryversion, NAME)));
                                    continue;
                                }
                            }
                        }
                    }
                // Reached only when every header check passed; co-product row errors do not stop
                // it.
                entryValidate(bom, obj, material, sdf);
            }
        }
    }

    /**
     * Checks the component rows of one BOM against the product material resolved in validate. An
     * empty or absent entry collection is reported once as a single error. Each row is checked in
     * order: dates, component presence, then component and version through bomVerValidate. After
     * that the row's quantity is derived and written back, and finally the tiered and
     * setup-position rules are applied. Every row is visited, and a row stops at its first error
     * via continue.
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj, DynamicObject material, SimpleDateFormat sdf) {
        // 组件分录不能为空
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
        DynamicObjectCollection entrys = null;
        if (entryObj instanceof DynamicObjectCollection)
            entrys = (DynamicObjectCollection)entryObj;
        if (entrys != null && !entrys.isEmpty()) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Date entryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryvaliddate");
                Date entryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryinvaliddate");
                // Equal dates pass; only a valid date strictly later than the invalid date is an
                // error.
                if (entryvaliddate != null && entryinvaliddate != null && entryvaliddate.after(entryinvaliddate)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,失效日期[%2$s]<生效日期[%3$s]。", "BOMSubmitValidator_54", "bd-mpdm-opplugin", new Object[0]), i + 1, sdf.format(entryinvaliddate), sdf.format(entryvaliddate)));
                    continue;
                }

                // 物料 非空
                // 物料编码
                DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");

                // 存在entrymaterialid字段时优先取该字段
                if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
                    // Same override rule as the header: when entrymaterialid is declared, it wins
                    // even if it is null.
                    entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                }

                String entryType = entry.getString("entrytype");
                // A missing component is an error only for entry type "A". Other types may leave
                // it blank, and a blank component also skips bomVerValidate.
                if (entrymaterial == null && "A".equals(entryType)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,请填写“组件编码”。", "BOMSubmitValidator_55", "bd-mpdm-opplugin", new Object[0]), i + 1));
                    continue;
                }
                // 允许组件为空
                if (entrymaterial != null && !bomVerValidate(obj, material, entrymaterial, entry, i, entryType)) {
                    continue;
                }
                // 用量相关校验
                // 用量所在分录
                DynamicObjectCollection qtyentry = entry.getDynamicObjectCollection("qtyentry");
                DynamicObjectCollection setupentry = entry.getDynamicObjectCollection("setupentry");
                // 类型
                String entryqtytype = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
                // 分母
                BigDecimal entryqtydenominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtydenominator");
                // 分子
                BigDecimal entryqtynumerator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtynumerator");
                // 损耗
                DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryscraprate");

                // Zero or missing values become 1 and are stored back. For example, numerator 3
                // with a blank denominator becomes 3/1.
                if (entryqtydenominator == null || entryqtydenominator.signum() == 0) {
                    entryqtydenominator = BIGDECIMAL_ONE;
                    entry.set("entryqtydenominator", entryqtydenominator);
                }
                if (entryqtynumerator == null || entryqtynumerator.signum() == 0) {
                    entryqtynumerator = BIGDECIMAL_ONE;
                    entry.set("entryqtynumerator", entryqtynumerator);
                }
                DynamicObject unit = (DynamicObject)entry.get("entryunit");
                if (unit == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,“计量单位”不能为空。", "BOMSubmitValidator_62", "bd-mpdm-opplugin", new Object[0]), i + 1));
                    continue;
                }
                // precisionaccount picks the rounding mode: "1" gives HALF_UP, "2" gives DOWN, and
                // any other value, including none, keeps UP. The unit's precision sets the scale
                // of the result.
                String precisionaccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                RoundingMode mode = RoundingMode.UP;
                if ("1".equals(precisionaccount)) {
                    mode = RoundingMode.HALF_UP;
                }
                if ("2".equals(precisionaccount)) {
                    mode = RoundingMode.DOWN;
                }
                // Example: numerator 1, denominator 3, precision 2 gives 0.33 under HALF_UP or
                // DOWN and 0.34 under UP. The result is stored as entryqty before the checks
                // below, so it is written even if the row then fails.
                BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, precision, mode);
                entry.set("entryqty", entryqty);
                // 如果用量类型不为空,且是阶梯的情况 校验
                // 阶梯用量分录不能为空
                if (StringUtils.isNotBlank(entryqtytype) && !"B".equalsIgnoreCase(entryqtytype) && "C".equalsIgnoreCase(entryqtytype)) {
                    if (qtyentry == null || qtyentry.size() <= 0) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,用量类型为阶梯时,阶梯用量分录不能为空。", "BOMSubmitValidator_58", "bd-mpdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                    // 阶梯分录录入的情况下，安装位置分录不能录入
                    if (setupentry != null && setupentry.size() > 0) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,用量类型为阶梯时,安装位置分录不能录入。", "BOMSubmitValidator_59", "bd-mpdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                }
                // 如果安装位置分录不为空
                // 校验数量之和不大于总数量量
                if (setupentry != null && !setupentry.isEmpty()) {
                    BigDecimal entrySumQty = BigDecimal.ZERO;
                    for (DynamicObject setup : setupentry) {
                        BigDecimal qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(setup, "setupentryqty");
                        entrySumQty = entrySumQty.add(qty);
                    }
                    if (entrySumQty.compareTo(entryqty) > 0)
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,安装位置数量之和大于总数量。", "BOMSubmitValidator_60", "bd-mpdm-opplugin", new Object[0]), i + 1));
                }
            }
        } else
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录不能为空。", "BOMSubmitValidator_38", "bd-mpdm-opplugin", new Object[0])));
    }

    /**
     * 组件版本验证
     *
     * @return 校验通过返回true
     */
    private boolean bomVerValidate(ExtendedDataEntity obj, DynamicObject material, DynamicObject entrymaterial, DynamicObject entry, int i, String entryType) {
        // 组件类型为B时不校验
        if ("B".equals(entryType))
            return true;

        // 物料版本对应的是物料主数据，此处根据物料主数据判断
        Object entrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(entrymaterial, MASTERID);
        // Type "B" returns before this point. The master key is masterid's primary key when
        // masterid is an object, otherwise the component's own key, the same rule validate uses
        // for the product.
        if (entrymaterialMaster instanceof DynamicObject)
            entrymaterialMaster = ((DynamicObject)entrymaterialMaster).getPkValue();
        else
            entrymaterialMaster = entrymaterial.getPkValue();
        // 组件的物料是自己
        if (entrymaterial != null && entrymaterial.getPkValue().equals(material.getPkValue())) {
            // The component's own primary key is compared with the product's. A component equal to
            // the product is rejected, and the version check is skipped.
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]与[产品编码]重复。", "BOMSubmitValidator_56", "bd-mpdm-opplugin", new Object[0]), i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
            return false;
        }

        // 组件版本
        DynamicObject entryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryversion");
        if (entryversion != null) {

            DynamicObject entryversionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion, MATERIAL);
            // A version with no material passes. If it names a material, it must equal the
            // component's master key.
            if (entryversionMaterial != null && (entrymaterialMaster == null || !entrymaterialMaster.equals(entryversionMaterial.getPkValue()))) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]不存在版本号[%3$s]。", "BOMSubmitValidator_57", "bd-mpdm-opplugin", new Object[0]), i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER), DynamicObjDataUtil.getDynamicObjectStringData(entryversion, NAME)));
                return false;
            }
        }
        // Reaching here means the component passed both checks, and entryValidate goes on to the
        // quantity checks.
        return true;
    }

}
