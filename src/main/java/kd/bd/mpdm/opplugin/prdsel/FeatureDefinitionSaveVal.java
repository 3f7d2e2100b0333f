/*
 * Checks feature definition records on save and reports each problem against its record with
 * addErrorMessage. validate first runs featureSaveValidate over all records, which checks the code
 * format and, for records with a valid code, checks config-rule rows through configEntryValidata
 * and value rows through featureValueValidata. A second pass then reports more than one preferred
 * value row and, through uniquenessVal, repeated values, compared without case for type A.
 * featureValueValidata can also rewrite numeric values to pad their scale, so validation changes
 * the data it checks.
 */
package kd.bd.mpdm.opplugin.prdsel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 特征定义保存校验。
 */
public class FeatureDefinitionSaveVal extends AbstractValidator {

  /**
   * 数字正则表达式
   */
  private static String REGEX = "^(\\+)?\\d+(\\.\\d+)?$";
  /**
   *允许为负数正则
   */
  private static String LOSS_REGEX = "^(-?\\d+)(\\.\\d+)?$";

  /** 辅助属性 **/
  private static final String AUXPROP = "auxprop";

  /** 用量分子 **/
  private static final String ENTRY_QTY_NUMERATOR = "entryqtynumerator";

  /** 用量分母 **/
  private static final String ENTRY_QTY_DENOMINATOR = "entryqtydenominator";

  /**
   * Returns at once when there are no records. Every record then takes the second pass, including
   * ones whose code failed in featureSaveValidate.
   */
  @Override
  public void validate() {

      final ExtendedDataEntity[] dataEntities = this.getDataEntities();
      if (dataEntities == null || dataEntities.length <= 0) {
          return;
      }
      //特征定义的校验
      this.featureSaveValidate(dataEntities);

      //同一层级的特征值仅允许一行分录设置为首选。
      nextFeature:
      for (final ExtendedDataEntity dataEntity : dataEntities) {
        final DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
        // Row pks of preferred rows go in this list; only its size is used.
        final ArrayList<Long> list = new ArrayList<>(10);
        for (final DynamicObject entryObj : collection) {
            final boolean isDefault = entryObj.getBoolean("isdefaultvalue");
            if (isDefault) {
                list.add(Long.parseLong(entryObj.getPkValue().toString()));
            }
            // The size check runs inside the loop, so one message is added as soon as a second
            // preferred row appears, and continue nextFeature skips the remaining rows and
            // uniquenessVal for that record. A record with a valid code and two preferred rows
            // also gets FeatureDefinitionSaveVal_18 from featureValueValidata, so it is reported
            // twice.
            if (list.size() > 1) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("同一层级的特征值仅允许一行分录设置为首选。",
                        "FeatureDefinitionSaveVal_0",
                        "bd-mpdm-opplugin",
                        new Object[0]));
                continue nextFeature;
            }
        }
        //特征值是否唯一。
        if (!this.uniquenessVal(dataEntity)) {
            this.addErrorMessage(dataEntity,ResManager.loadKDString("特征值应该唯一(不区分大小写)。",
                    "FeatureDefinitionSaveVal_1",
                    "bd-mpdm-opplugin",
                    new Object[0]));
        }
      }
  }

  /**
   * 特征定义的 逻辑校验。
   *
   * @param dataEntities 单据体
   */
  private void featureSaveValidate(final ExtendedDataEntity[] dataEntities) {

    // Letters, digits, underscore and hyphen only; the two lookaheads reject codes made only of
    // digits or only of underscores, e.g. "123" and "___" fail while "A_1" and "12-3" pass.
    final String regex = "^(?![0-9]+$)(?![_]+$)[A-Za-z0-9_-]+$";
    for (int i = 0; i < dataEntities.length; i++) {
      final DynamicObject dataEntity = dataEntities[i].getDataEntity();
      final String number = dataEntity.getString("number");
      if (!Pattern.matches(regex, number)) {
        this.addErrorMessage(dataEntities[i], ResManager.loadKDString(
            "“编码”只可以输入字母、阿拉伯数字+下划线“_”+“-”，且不能输入纯数字、纯下划线或纯“-”。",
            "FeatureDefinitionSaveVal_2", "bd-mpdm-formplugin", new Object[0]));
        // A record whose code fails skips both entry checks, so it gets no rule or value errors
        // and no padding of numeric values.
        continue;
      }
      //校验配置规则不重复
      final DynamicObjectCollection configEntryDOC = dataEntity.getDynamicObjectCollection("configentity");
      // Passing "featurerule" both names the field read on each row and picks the config-rule
      // wording of the duplicate message.
      this.configEntryValidata(dataEntities[i], configEntryDOC, "featurerule");
      //校验特征值
      final DynamicObjectCollection treeEntryDOC = dataEntity.getDynamicObjectCollection("treeentryentity");
      this.featureValueValidata(dataEntities[i], treeEntryDOC);
    }
  }


  /**
   * 特征值 逻辑校验。
   *
   * @param dataEntity 单据体
   */
  private void featureValueValidata(final ExtendedDataEntity dataEntity,
      final DynamicObjectCollection featureValues) {

    // A null collection means nothing to check; the header checks below are skipped as well.
    if (featureValues == null) {
      return;
    }
    //数据包头特征号码、特征值类型、长度、精度、是否允许为负数 不存在返回默认值。
    final DynamicObject featureDef = dataEntity.getDataEntity();
    final String number = featureDef.getString("number");
    //特征类型
    final String featureType = featureDef.getString("featuretype");
    //长度
    final int len = featureDef.getInt("length");
    //精度
    final int precision = featureDef.getInt("precision");
    featureDef.getBoolean("isallowmulvalue");
    //是否允许为负数
    final boolean isAllownegative = featureDef.getBoolean("isallownegative");

    //特征定义上【长度】不为空且范围在(0,100]；【精度】不为空且范围在[0,10]之间的整数
    if ("A".equals(featureType)) {
      if (len <= 0 || len > 100) {
        this.addErrorMessage(dataEntity,
            String.format(ResManager.loadKDString(
                    "特征定义[%1$s]的特征值类型为字符时，长度必须指定且范围在(0,100]之间的整数。",
                    "FeatureDefinitionSaveVal_3",
                    "bd-mpdm-formplugin", new Object[0]),
                number));
      }
    } else if ("B".equals(featureType)) {
      if (precision < 0 || precision > 10) {
        this.addErrorMessage(dataEntity, String
            .format(ResManager.loadKDString(
                "特征定义[%1$s]的特征值类型为数值时，精度必须指定且范围在[0,10]之间的整数。",
                "FeatureDefinitionSaveVal_4", "bd-mpdm-formplugin", new Object[0]),
                number));
      }
    }
    //关联字段是辅助属性 特征值类型必须为辅助属性
    final String fieldName = featureDef.getString("fieldname");
    // The linked-field checks are independent of the length and precision checks, so one record
    // can collect errors from both.
    if (FeatureDefinitionSaveVal.AUXPROP.equals(fieldName)
        && !"C".equals(featureType)) {
      this.addErrorMessage(dataEntity,
          String.format(ResManager.loadKDString(
              "特征定义[%1$s]的关联字段为辅助属性，特征值类型必须为辅助属性。",
              "FeatureDefinitionSaveVal_10",
              "bd-mpdm-formplugin", new Object[0]), number));
    } else if ((FeatureDefinitionSaveVal.ENTRY_QTY_NUMERATOR.equals(fieldName)
        || FeatureDefinitionSaveVal.ENTRY_QTY_DENOMINATOR
        .equals(fieldName)) && !"B".equals(featureType)) {
      this.addErrorMessage(dataEntity,
          String.format(ResManager.loadKDString(
              "特征定义[%1$s]的关联字段为用量分子或用量分母，特征值类型必须为数值。",
              "FeatureDefinitionSaveVal_11",
              "bd-mpdm-formplugin", new Object[0]), number));
    }
    //逐行检验特征值，首选只能有一个。
    boolean hasDefaultValue = false;
    // Every row passes through the preferred count and the final required-value check; the checks
    // between depend on the header type, and types other than A and B get only those two.
    for (final DynamicObject featureValRow : featureValues) {
      //特征值等于空则跳过。
      if (featureValRow == null) {
        continue;
      }
      final String entryValue = featureValRow.getString("entryvalue");
      final String entryValueName = featureValRow.getString("entryvaluename");
      final int seq = featureValRow.getInt("seq");
      final boolean isDefaultValue = featureValRow.getBoolean("isdefaultvalue");
      if (isDefaultValue) {
        // The first preferred row is accepted and each later one adds a message, so three
        // preferred rows give two messages.
        if (!hasDefaultValue) {
          hasDefaultValue = true;
        } else {
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "特征定义[%1$s]的[特征值]只能有一个首选。",
                  "FeatureDefinitionSaveVal_18",
                  "bd-mpdm-formplugin", new Object[0]),
                  number, seq));
        }
      }
      if ("A".equals(featureType)) {
        if (StringUtils.isEmpty(entryValue) || StringUtils.isEmpty(entryValueName)) {
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "特征定义[%1$s]的[特征值类型]为字符时，特征值分录第%2$s行[特征值]和[特征值名称]不能为空。",
                  "FeatureDefinitionSaveVal_5",
                  "bd-mpdm-formplugin", new Object[0]),
                  number, seq));
        } else {
          // Length counts characters of the raw value against the header length, e.g. length 5
          // rejects "ABCDEF" and accepts "ABCDE".
          if (entryValue.length() > len) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString(
                    "特征定义[%1$s]的[特征值类型]为字符时，特征值分录第%2$s行[特征值]长度不能为超过%3$s。",
                    "FeatureDefinitionSaveVal_9",
                    "bd-mpdm-formplugin", new Object[0]),
                    number, seq, len));
          }
        }
      } else if ("B".equals(featureType)) {
        if (StringUtils.isNotEmpty(entryValueName)) {
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "特征定义[%1$s]的特征值类型为数值时，特征值分录第%2$s行[特征值名称]不允许录入。",
                  "FeatureDefinitionSaveVal_6",
                  "bd-mpdm-formplugin", new Object[0]),
                  number, seq));
        }
        if (StringUtils.isNotEmpty(entryValue)) {
          // The sign rule picks the pattern: with negatives allowed "-1.5" passes and "+1" fails;
          // without, "+1" and "1.5" pass and "-1" fails. Both reject "1." and ".5".
          if (isAllownegative && !Pattern.matches(FeatureDefinitionSaveVal.LOSS_REGEX, entryValue)) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString(
                    "特征定义[%1$s]的特征值类型为数值且允许为负数、精度为%2$s，特征值分录第%3$s行[特征值]精度有误，请输入正确的[特征值]。",
                    "FeatureDefinitionSaveVal_22",
                    "bd-mpdm-formplugin", new Object[0]),
                    number, precision, seq));
            // continue skips the scale step and the final required check for this row.
            continue;
          } else if (!isAllownegative && !Pattern.matches(FeatureDefinitionSaveVal.REGEX, entryValue)) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString(
                    "特征定义[%1$s]的特征值类型为数值且不允许为负数、精度为%2$s，特征值分录第%3$s行[特征值]精度有误，请输入正确的[特征值]。",
                    "FeatureDefinitionSaveVal_23",
                    "bd-mpdm-formplugin", new Object[0]),
                    number, precision, seq));
            continue;
          }
          // sub is the text after the first dot, e.g. "12.345" gives "345", and is empty for a
          // value with no dot.
          final String sub = entryValue.indexOf(".") > 0 ? entryValue.substring(entryValue.indexOf(".") + 1, entryValue.length()) : "";
          // Too many decimals is an error and too few are padded with zeros: with precision 3,
          // "12.3456" is reported, "12.3" becomes 12.300 and "12" becomes 12.000; with precision
          // 0, "12.5" is reported and "12" is left as is. setScale only widens here, so no
          // rounding mode is needed, and the row then holds a BigDecimal in entryvalue.
          if (StringUtils.isNotEmpty(sub) && sub.length() > precision) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString(
                    "特征定义[%1$s]的特征值类型为数值且精度为%2$s，特征值分录第%3$s行[特征值]精度有误，请输入正确的[特征值]。",
                    "FeatureDefinitionSaveVal_7",
                    "bd-mpdm-formplugin", new Object[0]),
                    number, precision, seq));
          } else if ((StringUtils.isEmpty(sub) && precision > 0)
              || (StringUtils.isNotEmpty(sub) && sub.length() < precision)) {
            // 小数位数不足精度后补0。
            featureValRow.set("entryvalue", new BigDecimal(entryValue).setScale(precision));
          }
        } else {
          // An empty numeric value is reported here and again by the required check below.
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "特征定义[%1$s]的特征值类型为数值且精度为%2$s时，特征值分录第%3$s行[特征值]必录且只能为数值。",
                  "FeatureDefinitionSaveVal_8",
                  "bd-mpdm-formplugin", new Object[0]),
                  number, precision, seq));
        }
      }
      // Runs for every type, so an empty type A value also gets FeatureDefinitionSaveVal_5 above
      // and an empty type B value FeatureDefinitionSaveVal_8.
      if (entryValue == null || StringUtils.isEmpty(entryValue.trim())) {
        this.addErrorMessage(dataEntity,
            String.format(ResManager.loadKDString(
                        "特征定义[%1$s]的特征值分录，特征值分录第%2$s行[特征值]必录。",
                        "FeatureDefinitionSaveVal_19",
                        "bd-mpdm-formplugin", new Object[0]), number, seq));
      }
    }
  }


  /**
   * 特征值定义的 逻辑校验。
   *
   * @param dataEntity 单据体
   */
  private void configEntryValidata(final ExtendedDataEntity dataEntity,
      final DynamicObjectCollection configEntryDOC, final String fieldName) {

    if (configEntryDOC == null) {
      return;
    }
    // Holds rule ids seen so far; the first row with an id is kept and each later row with it is
    // reported with its own seq and rule number, e.g. one rule on rows 1, 2 and 4 gives errors for
    // rows 2 and 4.
    final Set<Long> ruleSet = new HashSet<>(4);
    for (final DynamicObject configDO : configEntryDOC) {
      if (configDO == null) {
        continue;
      }
      //获取特征规则
      final DynamicObject featureRuleDO = configDO.getDynamicObject(fieldName);
      if (featureRuleDO == null) {
        // 特征值规则可以为空，所以为空跳过。
        continue;
      }
      final long featureRulePK = featureRuleDO.getLong("id");
      final int ruleSeq = configDO.getInt("seq");
      final String ruleNumber = featureRuleDO.getString("number");

      if (ruleSet.contains(featureRulePK)) {
        // fieldName selects the wording: "featurerule" gives the config-rule message, any other
        // field the feature-value message.
        if (StringUtils.equals("featurerule", fieldName)) {
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "配置规则第%1$s行中的配置规则%2$s重复，请修改。",
                  "FeatureDefinitionSaveVal_14",
                  "bd-mpdm-formplugin", new Object[0]), ruleSeq, ruleNumber));
        } else {
          this.addErrorMessage(dataEntity,
              String.format(ResManager.loadKDString(
                  "特征值第%1$s行中的配置规则%2$s重复，请修改。",
                  "FeatureDefinitionSaveVal_15",
                  "bd-mpdm-formplugin", new Object[0]), ruleSeq, ruleNumber));
        }
      } else {
        ruleSet.add(featureRulePK);
      }
    }
  }

  /**
   * 特征值不能重复(字符型不区分大小写)。
   *
   * @param dataEntity ExtendedDataEntity 当前行数据。
   * @return 特征值唯一时返回true。
   */
  private boolean uniquenessVal(final ExtendedDataEntity dataEntity) {

    final DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
    final String featureType = dataEntity.getDataEntity().getString("featuretype");
    // A null or empty value list counts as unique.
    if (collection == null || collection.isEmpty()) {
        return true;
    }
    Object entryVal;
    final Set<Object> valSet = new HashSet<>();
    // Returns false at the first repeat. For type A the value is lower-cased first, so "Red" and
    // "RED" clash; other types compare the stored objects with equals. A null value stays null, so
    // two rows without a value also count as a repeat.
    for (final DynamicObject e : collection) {
        entryVal = e.get("entryvalue");
        if (StringUtils.equals("A", featureType) && entryVal != null) {
            entryVal = entryVal.toString().toLowerCase();
        }
        if (valSet.contains(entryVal)) {
            return false;
        }
        valSet.add(entryVal);
    }
    return true;
  }
}
