/*
 * Validates work cards of the mpdm_mrocardroute entity during audit, enable, submit and save,
 * rejecting a card whose number or derived unique key repeats another card of the same create org,
 * either in the same batch or among stored cards. validate first checks each record's pages
 * through checkEntryData, then builds per-org sets of numbers and unique keys, flagging in-batch
 * repeats and writing numberkeys onto each record. checkUniqueNumber and then checkUniqueCard load
 * stored cards matching those sets and compare keys. checkUniqueCard reads numberkeys, so validate
 * must have written it first.
 */
package kd.bd.mpdm.opplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bd.mpdm.common.wordcard.utils.WorkCardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description 工卡唯一性校验
 */
public class WorkCardDataUniqueVal extends AbstractValidator {

  private static Log logger = LogFactory.getLog(WorkCardDataUniqueVal.class);
  private static final String MPDM_MROCARDROUTE = "mpdm_mrocardroute";
  private static final String CARDNUM = "cardnum";
  private static final String CUSTOMER = "customer";
  private static final String CARDNUMID = "cardnumid";
  private static final String CARDVERSION = "cardversion";
  private static final String CARDTYPE = "cardtype";

  /**
   * Field keys whose display names are looked up once per validate call and placed into the error
   * messages.
   */
  private static Set<String> fieldSet = Sets.newHashSet("cardnum", "customer", "cardnumid",
      "cardversion", "cardtype", "zone", "cardhourtype", "version", "materialtype", "material",
      "number", "createorg");

  @Override
  public void validate() {
    // Only mpdm_mrocardroute records are checked; any other entity key returns with no errors
    // added.
    final String operate = this.getOperateKey();
    final String entityKey = this.getEntityKey();
    if (!MPDM_MROCARDROUTE.equals(entityKey)) {
      return;
    }
    // Any other operation key skips every check.
    final Set<String> validSet = Sets.newHashSet("audit", "enable", "submit", "save");
    if (validSet.contains(operate)) {
      logger.info("WorkCardDataUniqueVal----start---" + operate);
      Map<String, String> queryNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet, MPDM_MROCARDROUTE);
      // orgMap maps a create org id to the unique keys accepted so far, and orgNumberMap maps it
      // to the numbers accepted so far. Only records that pass the earlier checks are added, and
      // the finished sets become the query filters for the database checks.
      Map<Long, Set<String>> orgMap = new HashMap<>(16);
      Map<Long, Set<String>> orgNumberMap = new HashMap<>(16);
      for (int i = 0; i < this.dataEntities.length; i++) {
        final DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
        final String number = dataEntity.getString("number");
        final DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        // A record with no create org gets an error and is left out of both maps; the later checks
        // also skip it.
        if (createOrg == null) {
          this.addErrorMessage(this.dataEntities[i], String.format(
                  ResManager.loadKDString("请填写%1$s。", "WorkCardDataUniqueVal_54", "bd-mpdm-opplugin"),
                  queryNameMap.get("createorg")));
          continue;
        }
        // This test always holds because of the earlier return. checkEntryData returns true when
        // it added any page error, and such a record is then left out of both maps and does not
        // get numberkeys set here.
        if (MPDM_MROCARDROUTE.equals(entityKey)) {
          if (checkEntryData(this.dataEntities[i])) {
            continue;
          }
        }
        final String processtype = dataEntity.getString("processtype");
        final Long createOrgPK = createOrg.getLong("id");
        // Within one batch the first record with a number in an org is kept and later ones are
        // rejected. For example, two records numbered A1 in org 100: the first is added to the
        // set, and the second gets an error and is skipped.
        if (orgNumberMap.containsKey(createOrgPK)) {
          final Set<String> keySet = orgNumberMap.get(createOrgPK);
          if (keySet.contains(number)) {
            this.addErrorMessage(this.dataEntities[i], String
                .format(ResManager.loadKDString("工卡%1$s：已存在[%2$s]一致的数据，请修改。",
                    "WorkCardDataUniqueVal_55", "bd-mpdm-opplugin"), number, queryNameMap.get("number")));
            continue;
          } else {
            keySet.add(number);
          }
        } else {
          final Set<String> keySet = new HashSet<>(16);
          keySet.add(number);
          orgNumberMap.put(createOrgPK, keySet);
        }
        // Process type E is checked by number only, so its numberkeys is the number itself. Every
        // other type gets a key from WorkCardUtils.getUniqueKey and is also checked for in-batch
        // key repeats.
        if (!"E".equals(processtype)) {
          final String uniqueKey = WorkCardUtils.getUniqueKey(dataEntity, processtype);
          logger.info("WorkCardDataUniqueVal----uniqueKey---" + uniqueKey);
          if (orgMap.containsKey(createOrgPK)) {
            final Set<String> keySet = orgMap.get(createOrgPK);
            if (keySet.contains(uniqueKey)) {
              // For type C the message names nine fields, adding zone and card hour type. Other
              // types name seven fields.
              if ("C".equals(processtype)) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                    "工卡%1$s：已存在%2$s、%3$s、%4$s、%5$s、%6$s、%7$s、%8$s、%9$s、%10$s一致的数据，请修改。",
                    "WorkCardDataUniqueVal_51", "bd-mpdm-opplugin"), number,
                    queryNameMap.get("cardtype"), queryNameMap.get("materialtype"),
                    queryNameMap.get("customer"), queryNameMap.get("cardnum"),
                    queryNameMap.get("cardnumid"), queryNameMap.get("cardversion"),
                    queryNameMap.get("material"), queryNameMap.get("zone"),
                    queryNameMap.get("cardhourtype")));
              } else {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                    "工卡%1$s：已存在%2$s、%3$s、%4$s、%5$s、%6$s、%7$s、%8$s一致的数据，请修改。",
                    "WorkCardDataUniqueVal_41", "bd-mpdm-opplugin"), number,
                    queryNameMap.get("customer"), queryNameMap.get("cardnum"),
                    queryNameMap.get("cardnumid"), queryNameMap.get("cardtype"),
                    queryNameMap.get("cardversion"), queryNameMap.get("materialtype"),
                    queryNameMap.get("material")));
              }
              continue;
            } else {
              keySet.add(uniqueKey);
              orgMap.put(createOrgPK, keySet);
            }
          } else {
            final Set<String> keySet = new HashSet<>(16);
            keySet.add(uniqueKey);
            orgMap.put(createOrgPK, keySet);
          }
          // numberkeys is stored on the record so checkUniqueCard can build the same comparison
          // key as the one stored cards carry.
          dataEntity.set("numberkeys", uniqueKey);
        } else {
          dataEntity.set("numberkeys", number);
        }
      }
      logger.info("WorkCardDataUniqueVal----checkUniqueCard---" + orgNumberMap);
      // The number check runs before the key check, so one record can get errors from both.
      checkUniqueNumber(orgNumberMap, queryNameMap, operate);
      logger.info("WorkCardDataUniqueVal----checkUniqueCard---" + orgMap);
      checkUniqueCard(orgMap, queryNameMap, operate);
      logger.info("WorkCardDataUniqueVal----checkUniqueCard----end---");
    }
  }

  /**
   * Loads, per org, the stored cards whose number is in that org's set, and groups them by
   * comparison key. It then looks up each batch record's key in those groups. Every record with a
   * create org is checked, including records already flagged in validate.
   */
  private void checkUniqueNumber(Map<Long, Set<String>> orgMap, Map<String, String> queryNameMap, String operate) {
    Map<String, List<DynamicObject>> cardsByKey = new HashMap<>(16);
    for (Entry<Long, Set<String>> uniqueMap : orgMap.entrySet()) {
      final Long orgid = uniqueMap.getKey();
      final Set<String> uniqueSet = uniqueMap.getValue();
      final Map<Object, DynamicObject> cardMap = getWorkCardNumData(orgid, uniqueSet, operate);
      for (Entry<Object, DynamicObject> mroCard : cardMap.entrySet()) {
        final DynamicObject card = mroCard.getValue();
        final DynamicObject createorg = card.getDynamicObject("createorg");
        StringBuilder sb = new StringBuilder();
        sb.append(card.getString("number"));
        // For save and submit the key is the number plus "@@" plus the create org id, for example
        // A1@@100, so only matches in the same org count. For audit and enable the key is the
        // number alone, for example A1.
        if ("save".equals(operate) || "submit".equals(operate)) {
          sb.append("@@");
          sb.append(createorg.getPkValue());
        }
        String numberkeys = sb.toString();
        if (cardsByKey.containsKey(numberkeys)) {
          final List<DynamicObject> list = cardsByKey.get(numberkeys);
          list.add(card);
          cardsByKey.put(numberkeys, list);
        } else {
          final List<DynamicObject> list = new ArrayList<>(8);
          list.add(card);
          cardsByKey.put(numberkeys, list);
        }
      }
    }
    logger.info("WorkCardDataUniqueVal----checkUniqueNumber----catchCardMap---" + cardsByKey);
    for (int i = 0; i < this.dataEntities.length; i++) {
      final DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
      final DynamicObject createorg = dataEntity.getDynamicObject("createorg");
      if (createorg == null) {
        continue;
      }
      final String number = dataEntity.getString("number");
      StringBuilder sb = new StringBuilder();
      sb.append(number);
      if ("save".equals(operate) || "submit".equals(operate)) {
        sb.append("@@");
        sb.append(createorg.getPkValue());
      }
      String numberkeys = sb.toString();
      // This cast assumes the record's primary key is a Long.
      final Long pkValue = (Long) dataEntity.getPkValue();
      logger.info("WorkCardDataUniqueVal----checkUniqueNumber----numberkeys---" + numberkeys);
      if (cardsByKey.containsKey(numberkeys)) {
        final List<DynamicObject> cardList = cardsByKey.get(numberkeys);
        Boolean repeat = Boolean.FALSE;
        // A single match that is the record itself is not a repeat, for example when card id 5 is
        // saved again and only card 5 is found. Two or more matches always count as a repeat, even
        // if one of them is the record itself.
        if (cardList.size() == 1) {
          final DynamicObject card = cardList.get(0);
          final Long cardid = card.getLong("id");
          if (!cardid.equals(pkValue)) {
            repeat = Boolean.TRUE;
          }
        } else if (cardList.size() > 1) {
          repeat = Boolean.TRUE;
        }
        if (repeat) {
          this.addErrorMessage(this.dataEntities[i], String
                  .format(ResManager.loadKDString("工卡%1$s：已存在[%2$s]一致的数据，请修改。",
                          "WorkCardDataUniqueVal_55", "bd-mpdm-opplugin"), number, queryNameMap.get("number")));
        }
      }
    }
  }

  /**
   * Works like checkUniqueNumber but compares numberkeys instead of number. Its message also names
   * the number of the first matched stored card, so the user can find the conflicting card.
   */
  private void checkUniqueCard(Map<Long, Set<String>> orgMap, Map<String, String> queryNameMap, String operate) {
    Map<String, List<DynamicObject>> cardsByKey = new HashMap<>(16);
    for (Entry<Long, Set<String>> uniqueMap : orgMap.entrySet()) {
      final Long orgid = uniqueMap.getKey();
      final Set<String> uniqueSet = uniqueMap.getValue();
      final Map<Object, DynamicObject> cardMap = getWorkCardData(orgid, uniqueSet, operate);
      for (Entry<Object, DynamicObject> mroCard : cardMap.entrySet()) {
        final DynamicObject card = mroCard.getValue();
        final DynamicObject createorg = card.getDynamicObject("createorg");
        StringBuilder sb = new StringBuilder();
        sb.append(card.getString("numberkeys"));
        // The key is built the same way as in checkUniqueNumber: "@@" and the org id are appended
        // only for save and submit.
        if ("save".equals(operate) || "submit".equals(operate)) {
          sb.append("@@");
          sb.append(createorg.getPkValue());
        }
        String numberkeys = sb.toString();
        if (cardsByKey.containsKey(numberkeys)) {
          final List<DynamicObject> list = cardsByKey.get(numberkeys);
          list.add(card);
          cardsByKey.put(numberkeys, list);
        } else {
          final List<DynamicObject> list = new ArrayList<>(8);
          list.add(card);
          cardsByKey.put(numberkeys, list);
        }
      }
    }
    logger.info("WorkCardDataUniqueVal----checkUniqueCard----catchCardMap---" + cardsByKey);
    for (int i = 0; i < this.dataEntities.length; i++) {
      final DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
      final DynamicObject createorg = dataEntity.getDynamicObject("createorg");
      if (createorg == null) {
        continue;
      }
      StringBuilder sb = new StringBuilder();
      sb.append(dataEntity.getString("numberkeys"));
      if ("save".equals(operate) || "submit".equals(operate)) {
        sb.append("@@");
        sb.append(createorg.getPkValue());
      }
      String numberkeys = sb.toString();
      final String number = dataEntity.getString("number");
      final Long pkValue = (Long) dataEntity.getPkValue();
      logger.info("WorkCardDataUniqueVal----checkUniqueCard----numberkeys---" + numberkeys);
      if (cardsByKey.containsKey(numberkeys)) {
        final List<DynamicObject> cardList = cardsByKey.get(numberkeys);
        Boolean repeat = Boolean.FALSE;
        // The repeat rule is the same as in checkUniqueNumber: one match with a different id, or
        // any two or more matches.
        if (cardList.size() == 1) {
          final DynamicObject card = cardList.get(0);
          final Long cardid = card.getLong("id");
          if (!cardid.equals(pkValue)) {
            repeat = Boolean.TRUE;
          }
        } else if (cardList.size() > 1) {
          repeat = Boolean.TRUE;
        }
        if (repeat) {
          final String processtype = dataEntity.getString("processtype");
          // The first card in the group is used as the conflicting card named in the message.
          final String unique = cardList.get(0).getString("number");
          if ("C".equals(processtype)) {
            this.addErrorMessage(this.dataEntities[i],
                    String.format(ResManager.loadKDString(
                                    "工卡%1$s：已存在%2$s、%3$s、%4$s、%5$s、%6$s、%7$s、%8$s、%9$s、%10$s一致的数据%11$s，请修改。",
                                    "WorkCardDataUniqueVal_53", "bd-mpdm-opplugin"), number,
                            queryNameMap.get("cardtype"), queryNameMap.get("materialtype"),
                            queryNameMap.get("customer"), queryNameMap.get("cardnum"),
                            queryNameMap.get("cardnumid"), queryNameMap.get("cardversion"),
                            queryNameMap.get("material"), queryNameMap.get("zone"),
                            queryNameMap.get("cardhourtype"), unique));
          } else {
            this.addErrorMessage(this.dataEntities[i], String
                .format(ResManager.loadKDString("工卡%1$s：已存在%2$s、%3$s、%4$s、%5$s、%6$s、%7$s、%8$s一致的数据%9$s，请修改。",
                    "WorkCardDataUniqueVal_45", "bd-mpdm-opplugin"), number,
                    queryNameMap.get("customer"), queryNameMap.get("cardnum"),
                    queryNameMap.get("cardnumid"), queryNameMap.get("cardtype"),
                    queryNameMap.get("cardversion"), queryNameMap.get("materialtype"),
                    queryNameMap.get("material"), unique));
          }
        }
      }
    }
  }

  /**
   * Builds the query from the platform's base-data filter for the org. For audit and enable it
   * also limits the result to cards that are enabled (1) with status C.
   */
  private Map<Object, DynamicObject> getWorkCardData(Long orgid, Set<String> uniqueSet, String operate) {
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_MROCARDROUTE, orgid);
    if ("audit".equals(operate) || "enable".equals(operate)) {
      orgFilter.and(new QFilter("enable", "=", "1"));
      orgFilter.and(new QFilter("status", "=", "C"));
    }
    // An empty set would add no key condition and load every card under the org filter. The sets
    // built by validate always hold at least one key.
    if (!uniqueSet.isEmpty()) {
      orgFilter.and(new QFilter("numberkeys", "in", uniqueSet));
    }
    // Loads only the four fields that the two check methods read, keyed by primary key.
    return BusinessDataServiceHelper.loadFromCache(MPDM_MROCARDROUTE,
        "id,numberkeys,number,createorg", new QFilter[] {orgFilter});
  }

  /**
   * Same query as getWorkCardData, except that it filters on number instead of numberkeys.
   */
  private Map<Object, DynamicObject> getWorkCardNumData(Long orgid, Set<String> uniqueSet, String operate) {
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_MROCARDROUTE, orgid);
    if ("audit".equals(operate) || "enable".equals(operate)) {
      orgFilter.and(new QFilter("enable", "=", "1"));
      orgFilter.and(new QFilter("status", "=", "C"));
    }
    if (!uniqueSet.isEmpty()) {
      orgFilter.and(new QFilter("number", "in", uniqueSet));
    }
    return BusinessDataServiceHelper.loadFromCache(MPDM_MROCARDROUTE,
            "id,numberkeys,number,createorg", new QFilter[]{orgFilter});
  }

  /**
   * @Description 数据库中工卡重复性校验
   */
  public String checkUnique(String entityNumber, QFilter filter, Object pkid) {
    // Returns the number of a card that matches the filter and has a different id than pkid. It
    // returns null when no card matches or when the match is the record itself. pkid must be a
    // Long for equals to match the id read by getLong.
    final DynamicObject card = QueryServiceHelper.queryOne(entityNumber, "id,number", new QFilter[] {filter});
    if (card != null && !pkid.equals(card.getLong("id"))) {
      return card.getString("number");
    }
    return null;
  }

  /**
   * @Description 校验分页数据：页序非空、工时之和及每页至少一条工序
   */
  private boolean checkEntryData(ExtendedDataEntity entity) {
    // Goes through every page without stopping at the first problem, so all page errors are
    // reported for the record.
    boolean isError = false;
    final DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("pageentity");
    for (int j = 0; j < entryCol.size(); j++) {
      final DynamicObject entryObj = entryCol.get(j);
      // The display name of the page sequence field is used in both the empty-sequence message and
      // the no-process message.
      final String queryName = QueryNameByEntityUtils.queryNameAndEntry("pageseq", MPDM_MROCARDROUTE);
      if (isNull(entryObj.getString("pageseq"))) {
        this.addErrorMessage(entity, String.format(
            ResManager.loadKDString("%1$s不能为空。", "WorkCardDataUniqueVal_46", "bd-mpdm-opplugin"), queryName));
        isError = true;
      }
      final BigDecimal calsumhours = entryObj.getBigDecimal("calsumhours");
      final BigDecimal customesumhours = entryObj.getBigDecimal("customesumhours");
      // The custom sum is compared only when the calculated sum is positive. For example,
      // calculated 8 and custom 10 gives an error, while calculated 0 skips the check.
      if (calsumhours.compareTo(BigDecimal.ZERO) > 0 && customesumhours.compareTo(calsumhours) > 0) {
        final String customHoursName = QueryNameByEntityUtils.queryNameAndEntry("customhours3", MPDM_MROCARDROUTE);
        this.addErrorMessage(entity,
            String.format(ResManager.loadKDString("%1$s大于%2$s之和%3$s。", "WorkCardDataUniqueVal_47",
                "bd-mpdm-opplugin"), customesumhours, customHoursName, calsumhours));
        isError = true;
      }
      // A page is linked to process rows by its own primary key, which those rows hold in
      // versionid.
      final Long vid = (Long) entryObj.getPkValue();
      final DynamicObjectCollection subEntryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
      boolean isExist = false;
      for (int k = 0; k < subEntryCol.size(); k++) {
        final DynamicObject subEntryObj = subEntryCol.get(k);
        if (vid.equals(subEntryObj.getLong("versionid"))) {
          isExist = true;
          break;
        }
      }
      // A page with no process row pointing to it gets an error that names its sequence.
      if (!isExist) {
        this.addErrorMessage(entity, String.format(
                ResManager.loadKDString("%1$s[%2$s]，至少需要录入一条工序。",
                        "WorkCardDataUniqueVal_56", "bd-mpdm-opplugin"),
                queryName, entryObj.getString("pageseq")));
        isError = true;
      }
    }
    return isError;
  }

  /**
   * A string counts as empty when it is null or only whitespace, for example "  ". Any other
   * object counts as empty only when it is null.
   */
  private boolean isNull(Object obj) {
    if (obj instanceof String) {
      return obj == null || obj.toString().trim().length() == 0;
    }
    return obj == null;
  }
}
