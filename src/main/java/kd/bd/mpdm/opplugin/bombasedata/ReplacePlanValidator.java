/*
 * Checks each entity of a submit operation against rules for two entry grids: a main grid
 * ("mainmaterentry") and a replace grid ("repmaterentry"). For every row it builds a text key from
 * material number, material id, auxiliary property value and BOM version id, and records in-range
 * priorities in maps indexed by 0-based row. The main-grid maps are filled in one pass and checked
 * at once. The replace pass then fills its own maps, and the cross-grid checks read both sets of
 * maps, so both passes must finish before those checks run. Each failed rule adds one error
 * message to the entity, and checking goes on.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *替代方案提交时校验
 */
public class ReplacePlanValidator extends AbstractValidator {

    /**
     * Apart from the operation-key test, nothing returns early, so one entity can collect many
     * messages. All maps and counters are rebuilt for each entity, so rows of one entity never mix
     * with another's.
     */
    @Override
    public void validate() {

        String operate = getOperateKey();
        // Any other operation key, null included, adds no errors; calling equals on the literal
        // keeps a null key from throwing.
        if (!"submit".equals(operate)) {
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            // The bill number is passed as an extra format argument to every message below.
            String number = dObject.getString("number");
            int count = 0;
            // Holds one counter per priority value from 0 to 99. The range checks before each
            // write keep the index inside the 100 slots. Only the replace pass writes to it, after
            // the reset further down.
            int[] prioritys = new int[100];
            //主物料页签 行号 -> 物料编码-物料id-辅助属性-BOM版本
            Map<Integer, String> mainMap = new HashMap<>(16);
            //主物料页签优先级map
            Map<Integer, Integer> mainPriorityMap = new HashMap<>(16);
            // Stays -1 when no main row is flagged, and mainMap has no key -1. When several rows
            // are flagged it holds the last one's index.
            Integer mainIndex = -1;
            //-----------------------主物料页签 校验 开始-------------------------------------
            //主物料页签
            DynamicObjectCollection mainEntry = dObject.getDynamicObjectCollection("mainmaterentry");
            for (int i = 0; i < mainEntry.size(); i++) {
                DynamicObject dynamicObject = mainEntry.get(i);
                // A missing flag is read as false, so getBoolean is only called when a value
                // exists.
                Boolean isreplace = dynamicObject.get("isreplace") == null ? false : dynamicObject.getBoolean("isreplace");
                Integer priority = dynamicObject.getInt("priority");
                // Priorities outside 0..99 are left out of mainPriorityMap, so those rows take no
                // part in the equal-priority or duplicate-priority checks below.
                if (priority != null && priority >= 0 && priority < 100) {
                    mainPriorityMap.put(i, priority);
                }
                //统计是否有被勾选的替代主料，只允许存在一个主替代
                if (isreplace) {
                    // The count feeds the exactly-one-flagged-row checks after the loop.
                    count += 1;
                    mainIndex = i;
                }
                //拼接物料-辅助属性-版本
                String auxptyStr = "";
                // The aux part of the key is the toString of the property's value, or empty when
                // the property or its value is absent.
                DynamicObject auxpty = dynamicObject.getDynamicObject("auxpty");
                if (auxpty != null) {
                    Object objValue = auxpty.get("value");
                    if (objValue != null) {
                        auxptyStr = objValue.toString();
                    }
                }
                String bomversionId = "";
                DynamicObject bomversion = dynamicObject.getDynamicObject("bomversion");
                if (bomversion != null) {
                    bomversionId = bomversion.getString("id");
                }
                String materialId = "";
                // A fresh random UUID is the default number, so a row with no material gets a key
                // no other row shares and is never reported as a duplicate.
                String materialNumber = getRandString();
                DynamicObject materInfo = dynamicObject.getDynamicObject("material");
                if (materInfo != null) {
                    DynamicObject mater = materInfo.getDynamicObject("masterid");
                    materialId = mater.getString("id");
                    materialNumber = mater.getString("number");

                    // The required-field checks run only when the row type's property list, turned
                    // to text, contains both field names.
                    String property = dynamicObject.getDynamicObjectType().getProperties().toString();
                    if (property.contains("auxpty") && property.contains("bomversion")) {
                        //如果是辅助属性管理，辅助属性必录
                        if (mater.getBoolean("isuseauxpty") && auxpty == null) {
                            // Row numbers in messages are 1-based, so index i is shown as i + 1.
                            this.addErrorMessage(obj, String.format(String.format(
                                ResManager.loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u7b2c[%1$s]\u884c\uff0c\u7269\u6599\u542f\u7528\u4e86\u8f85\u52a9\u5c5e\u6027\uff0c\u201c\u8f85\u52a9\u5c5e\u6027\u201d\u5fc5\u5f55\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_28", "bd-mpdm-opplugin", new Object[0]), i + 1),
                                number));
                        }
                        //如果启用了版本管理，BOM版本必录
                        if (mater.getBoolean("isenablematerialversion") && bomversion == null) {
                            this.addErrorMessage(obj, String.format(String.format(ResManager
                                .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u7b2c[%1$s]\u884c\uff0c\u7269\u6599\u542f\u7528\u4e86\u7248\u672c\u7ba1\u7406\uff0c\u201cBOM\u7248\u672c\u201d\u5fc5\u5f55\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_29", "bd-mpdm-opplugin", new Object[0]), i + 1),
                                number));
                        }
                    }
                }
                // Example: number M01, id 1001, aux A, version 2002 give "M01-1001-A-2002"; with
                // no aux or version the key is "M01-1001--".
                String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
                mainMap.put(i, value);
            }

            if(!mainPriorityMap.isEmpty()){
                // All in-range main priorities must be equal. For example, priorities 1, 1 and 2
                // give the set {1, 2}, size 2, and one error is added.
                Set<Integer> prioritySet = mainPriorityMap.entrySet().stream().map(p -> p.getValue()).collect(Collectors.toSet());
                if(!prioritySet.isEmpty() && prioritySet.size() > 1){
                    this.addErrorMessage(obj, String.format(ResManager
                            .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u9875\u7b7e\u201c\u4f18\u5148\u7ea7\u201d\u8bf7\u4fdd\u6301\u4e00\u81f4\u3002",
                                    "ReplacePlanValidator_12", "bd-mpdm-opplugin", new Object[0]
                            )));
                }
            }

            // 只允许存在一个主替代
            if (count > 1) {
                // This check and the next one together require exactly one flagged main row. An
                // empty main grid skips both.
                this.addErrorMessage(obj, String.format(String.format(ResManager
                        .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u5b58\u5728\u591a\u6761\u88ab\u52fe\u9009\u7684\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                                "ReplacePlanValidator_13", "bd-mpdm-opplugin", new Object[0])), number));
            }
            if (count == 0 && mainEntry.size() >= 1) {
                this.addErrorMessage(obj, String.format(
                        ResManager.loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u6709\u4e14\u53ea\u80fd\u6709\u4e00\u6761\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                                "ReplacePlanValidator_14", "bd-mpdm-opplugin", new Object[0]), number));
            }
            //校验主主料页签 物料编码+辅助属性+BOM版本 不能重复
            if(mainEntry.size() > 1 && mainMap.size() > 1){
                // Reports the other rows whose key equals the flagged row's key. For example, keys
                // X, X (flagged), Y at rows 0..2 give the list [1]. The copy into index lets the
                // lambda capture a final value.
                String mainValue = mainMap.get(mainIndex);
                Integer index = mainIndex;
                List<Integer> list = mainMap.entrySet().stream()
                        .filter((entry) -> StringUtil.equals(entry.getValue(), mainValue) && !Objects.equals(entry.getKey(),index))
                        .map((entry) -> entry.getKey() + 1).collect(Collectors.toList());
                if(!list.isEmpty() && list.size() > 0){
                    this.addErrorMessage(obj, String.format(String.format(ResManager
                            .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u548c\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_30", "bd-mpdm-opplugin", new Object[0]), list),number));
                    }
                //判断同一替代组件的不同优先级是否存在 物料编码+辅助属性+BOM版本 重复的值
                List<Integer> resultList = new ArrayList<>(16);
                //不同的值 >1 筛选出满足的key 例像：{1=[1, 3], 2=[2]},获取1的key
                mainMap.entrySet()
                        .stream().collect(Collectors.groupingBy(Map.Entry::getValue,Collectors.collectingAndThen(Collectors.toList(),(p)->{
                            // groupingBy is used only for this side effect: the finisher adds the
                            // 0-based keys of every group of two or more rows sharing a key to
                            // resultList, and the built map is thrown away. For example, {0=A,
                            // 1=B, 2=A} gives [0, 2].
                            if(p.size() > 1){
                                List<Integer> keyList = p.stream().map((t) -> t.getKey()).collect(Collectors.toList());
                                //合并集合 使用addall
                                resultList.addAll(keyList);
                            }
                            return p;
                        })));
                // Among the duplicate-key rows, leaving out the flagged row, rows grouped under
                // one priority are reported. Grouping is by priority alone across all of
                // resultList. For example, resultList [0, 2, 3] with flagged row 3 and priorities
                // 0→5, 2→5 gives [1, 3].
                if(!resultList.isEmpty() && !mainPriorityMap.isEmpty()){
                    List<Integer> priorityList = new ArrayList<>(16);
                    //排除替代主料所在行
                    mainPriorityMap.entrySet().stream().filter(p -> resultList.contains(p.getKey()) && !Objects.equals(p.getKey(),index))
                            .collect(Collectors.groupingBy(Map.Entry::getValue,Collectors.collectingAndThen(Collectors.toList(),(p) -> {
                        if(p.size() > 1){
                            List<Integer> keyList = p.stream().map((t) -> t.getKey() + 1).collect(Collectors.toList());
                            priorityList.addAll(keyList);
                        }
                        return p;
                    })));

                    if(!priorityList.isEmpty()){
                        //主替代页签提示的行和优先级
                        List<Integer> resultKey = priorityList.stream().sorted().collect(Collectors.toList());
                        this.addErrorMessage(obj, String.format(String.format(ResManager
                                        .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u4f18\u5148\u7ea7\u201d+\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                                "ReplacePlanValidator_31", "bd-mpdm-opplugin", new Object[0]), resultKey),number));
                    }

                }
            }
            //-----------------------主物料页签 校验 结束-------------------------------------

            //-----------------------替代物料页签 校验 开始-------------------------------------
            DynamicObjectCollection repEntry = dObject.getDynamicObjectCollection("repmaterentry");
            // Counters are reset for the replace pass. From here, prioritys counts the flagged
            // replace rows at each priority.
            count = 0;
            prioritys = new int[100];
            //主物料页签优先级
            Integer mainPriority = mainEntry.isEmpty() ? -1 : mainEntry.get(0).getInt("priority");
            // 替代物料map
            Map<Integer, String> repMap = new HashMap<>(16);
            // Every replace row goes into exactly one of these two maps: flagged rows into
            // isrepMap and the rest into repMap, keyed by 0-based row. priorityMap takes the
            // in-range priority of every replace row, flagged or not.
            Map<Integer, String> isrepMap = new HashMap<>(16);
            Map<Integer, Integer> priorityMap = new HashMap<>(16);
            for (int i = 0; i < repEntry.size(); i++) {
                DynamicObject dynamicObject = repEntry.get(i);
                Boolean isreplace = dynamicObject.get("isrep") == null ? false : dynamicObject.getBoolean("isrep");
                Integer priority = dynamicObject.getInt("reppriority");
                // equals compares the boxed values, not object identity.
                if (priority != null && priority.equals(mainPriority)) {
                    this.addErrorMessage(obj, String.format(String.format(ResManager
                            .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c[%1$s]\u884c\u201c\u4f18\u5148\u7ea7\u201d\u4e0d\u80fd\u4e0e\u3010\u4e3b\u7269\u6599\u3011\u201c\u4f18\u5148\u7ea7\u201d\u76f8\u540c\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_32", "bd-mpdm-opplugin", new Object[0]), i + 1),
                        number));
                }
                //校验生效日期小于失效日期
                Date repeffectdate = dynamicObject.getDate("repeffectdate");
                Date repinvaliddate = dynamicObject.getDate("repinvaliddate");
                // Runs only when both dates are set. Equal dates pass, because compareTo must be
                // above zero.
                if (repeffectdate != null && repinvaliddate != null
                        && repeffectdate.compareTo(repinvaliddate) > 0) {
                    this.addErrorMessage(obj, String.format(
                            String.format(ResManager.loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c[%1$s]\u884c\uff0c\u201c\u751f\u6548\u65e5\u671f\u201d>\u201c\u5931\u6548\u65e5\u671f\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_33", "bd-mpdm-opplugin", new Object[0]), i + 1),
                            number));
                }
                //校验优先级一致时，只能存在一个主替代
                if (priority != null && priority >= 0 && priority < 100) {
                    // Only flagged rows bump their priority slot. The range test above keeps the
                    // array index valid.
                    priorityMap.put(i, priority);
                    if (isreplace) {
                        ++prioritys[priority];
                    }
                }
                String auxptyStr = "";
                // Same key building as the main pass, using the replace-grid field names.
                DynamicObject auxpty = dynamicObject.getDynamicObject("repauxpty");
                if (auxpty != null) {
                    Object objValue = auxpty.get("value");
                    if (objValue != null) {
                        auxptyStr = objValue.toString();
                    }
                }
                String bomversionId = "";
                DynamicObject bomversion = dynamicObject.getDynamicObject("repbomversion");
                if (bomversion != null) {
                    bomversionId = bomversion.getString("id");
                }
                String materialId = "";
                // The random default gives a replace row without material a key that never
                // matches.
                String materialNumber = getRandString();
                DynamicObject materInfo = dynamicObject.getDynamicObject("repmaterial");
                if (materInfo != null) {
                    DynamicObject mater = materInfo.getDynamicObject("masterid");
                    materialId = mater.getString("id");
                    materialNumber = mater.getString("number");

                    String property = dynamicObject.getDynamicObjectType().getProperties().toString();
                    if (property.contains("repauxpty") && property.contains("repbomversion")) {
                        //如果是辅助属性管理，辅助属性必录
                        if (mater.getBoolean("isuseauxpty") && auxpty == null) {
                            this.addErrorMessage(obj, String.format(String.format(
                                ResManager.loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c[%1$s]\u884c\uff0c\u7269\u6599\u542f\u7528\u4e86\u8f85\u52a9\u5c5e\u6027\uff0c\u201c\u8f85\u52a9\u5c5e\u6027\u201d\u5fc5\u5f55\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_34", "bd-mpdm-opplugin", new Object[0]), i + 1),
                                number));
                        }
                        //如果启用了版本管理，BOM版本必录
                        if (mater.getBoolean("isenablematerialversion") && bomversion == null) {
                            this.addErrorMessage(obj, String.format(String.format(ResManager
                                .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c[%1$s]\u884c\uff0c\u7269\u6599\u542f\u7528\u4e86\u7248\u672c\u7ba1\u7406\uff0c\u201cBOM\u7248\u672c\u201d\u5fc5\u5f55\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_35", "bd-mpdm-opplugin", new Object[0]), i + 1),
                                number));
                        }
                    }
                }
                String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
                // The flag decides which map gets the key. The cross-grid checks treat the two
                // maps differently.
                if (isreplace) {
                    ++count;
                    isrepMap.put(i, value);
                } else {
                    repMap.put(i, value);
                }
            }
            // 同一优先级，只能存在一个被勾选的替代主料
            if (count > 1) {
                // The slot scan runs only when more than one row is flagged overall. Each priority
                // slot with two or more flagged rows gets its own message, showing the priority
                // value; for example, two flagged rows at priority 2 leave prioritys[2] = 2 and
                // raise an error for 2.
                for (int i = 0; i < prioritys.length; i++) {
                    if (prioritys[i] > 1) {
                        this.addErrorMessage(obj, String.format(String.format(ResManager
                                        .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u4f18\u5148\u7ea7[%1$s]\uff0c\u540c\u4e00\u4e2a\u4f18\u5148\u7ea7\uff0c\u6709\u4e14\u53ea\u80fd\u6709\u4e00\u4e2a\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                                                "ReplacePlanValidator_36", "bd-mpdm-opplugin", new Object[0]),
                                i), number));
                    }
                }
            }
            // Because every replace row lands in one of the two maps, this amounts to the replace
            // grid having at least one row.
            if (!repMap.isEmpty() || !isrepMap.isEmpty()) {
                //主替代物料编码编码+辅助属性+BOM版本不能与替代主料(主物料)有重复项。
                List<Integer> mainlist = mainMap.entrySet().stream()
                        .filter((entry) -> isrepMap.containsValue(entry.getValue()))
                        .map((entry) -> entry.getKey() + 1)
                        .sorted()
                        .collect(Collectors.toList());
                List<Integer> repMainlist = isrepMap.entrySet().stream()
                        .filter((entry) -> mainMap.containsValue(entry.getValue()))
                        .map((entry) -> entry.getKey() + 1)
                        .sorted()
                        .collect(Collectors.toList());
                if(!mainlist.isEmpty() && !repMainlist.isEmpty()){
                    this.addErrorMessage(obj, String.format(String.format(ResManager
                                            .loadKDString("\u3010\u4e3b\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u4e0e\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%2$s\u884c\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                                    "ReplacePlanValidator_37", "bd-mpdm-opplugin", new Object[0]), mainlist,repMainlist),
                            number));
                }
                //替代物料的物料编码+辅助属性+BOM版本不能与主物料中替代主料有重复
                String mainValue = mainMap.get(mainIndex);
                // Finds unflagged replace rows whose key equals the flagged main row's key.
                // mainValue is null when no main row is flagged, because mainIndex is then -1.
                List<Integer> replist = repMap.entrySet().stream()
                        .filter((entry) -> StringUtil.equals(entry.getValue(), mainValue))
                        .map((entry) -> entry.getKey() + 1).sorted()
                        .collect(Collectors.toList());
                if(!replist.isEmpty()){
                    this.addErrorMessage(obj, String.format(String.format(ResManager
                                    .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u4e0e\u3010\u4e3b\u7269\u6599\u3011\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                            "ReplacePlanValidator_38", "bd-mpdm-opplugin", new Object[0]), replist),number));
                }

                //判断同一替代组件的不同优先级是否存在 物料编码+辅助属性+BOM版本 重复的值
                List<Integer> resultRep = new ArrayList<>(16);
                //不同的值 >1 筛选出满足的key 例像：{1=[1, 3], 2=[2]},获取1的key
                repMap.entrySet()
                        .stream().collect(Collectors.groupingBy(Map.Entry::getValue,Collectors.collectingAndThen(Collectors.toList(),(p)->{
                            // Same side-effect grouping as in the main grid, over unflagged
                            // replace rows only. resultRep gets the 0-based rows of every key held
                            // by two or more of them.
                            if(p.size() > 1){
                                List<Integer> keyList = p.stream().map((t) -> t.getKey()).collect(Collectors.toList());
                                //合并集合 使用addall
                                resultRep.addAll(keyList);
                            }
                            return p;
                        })));
                if(!resultRep.isEmpty() && !priorityMap.isEmpty()){
                    List<Integer> priorityList = new ArrayList<>(16);
                    // Rows without an in-range priority are absent from priorityMap, so they drop
                    // out of this grouping.
                    priorityMap.entrySet().stream().filter(p -> resultRep.contains(p.getKey()))
                            .collect(Collectors.groupingBy(Map.Entry::getValue,Collectors.collectingAndThen(Collectors.toList(),(p) -> {
                                if(p.size() > 1){
                                    List<Integer> keyList = p.stream().map((t) -> t.getKey() + 1).collect(Collectors.toList());
                                    priorityList.addAll(keyList);
                                }
                                return p;
                            })));

                    if(!priorityList.isEmpty()){
                        // Sorted so the message lists rows in ascending order.
                        List<Integer> resultKey = priorityList.stream().sorted().collect(Collectors.toList());
                        //主替代页签提示的行和优先级
                        this.addErrorMessage(obj, String.format(String.format(ResManager
                                        .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u4f18\u5148\u7ea7\u201d+\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                                "ReplacePlanValidator_39", "bd-mpdm-opplugin", new Object[0]), resultKey),number));
                    }
                }

                // 优先级一致，只能存在一个主替代
                List<Integer> list = repMap.entrySet().stream()
                        .filter(entry -> isrepMap.entrySet().stream().anyMatch(isrep -> StringUtil.equals(isrep.getValue(), entry.getValue())
                                && Objects.equals(priorityMap.get(isrep.getKey()), priorityMap.get(entry.getKey()))))
                        .map(entry -> entry.getKey() + 1)
                        .collect(Collectors.toList());
                // list holds unflagged rows that match some flagged row on both key and priority;
                // isrepList holds flagged rows that match an unflagged one. In list,
                // Objects.equals treats two missing priorities as equal.
                List<Integer> isrepList = isrepMap.entrySet().stream()
                        .filter(entry -> {
                            if(repMap.containsValue(entry.getValue())){
                                // forEach cannot stop early; the return only ends the lambda for
                                // that element. So repKey ends holding the last matching unflagged
                                // row, or null when none matched.
                                AtomicReference<Integer> repKey = new AtomicReference<>();
                                repMap.entrySet().stream().forEach(repMapEntry -> {
                                    if(StringUtil.equals(entry.getValue(), repMapEntry.getValue())
                                            && Objects.equals(priorityMap.get(entry.getKey()), priorityMap.get(repMapEntry.getKey()))){
                                        repKey.set(repMapEntry.getKey());
                                        return;
                                    }
                                });
                                Integer key = entry.getKey();
                                Integer entryPriority = priorityMap.get(key);
                                // With a null repKey, the HashMap lookup returns null and the row
                                // is not reported.
                                Integer repMapPriority = priorityMap.get(repKey.get());
                                // Missing priorities are rejected here, unlike in the stream for
                                // list.
                                if(entryPriority != null && repMapPriority != null && entryPriority.equals(repMapPriority)){
                                    return true;
                                }
                            }
                            return false;
                        })
                        .map(entry -> entry.getKey() + 1)
                        .collect(Collectors.toList());
                // Both row lists go into the message: the unflagged rows first, then the flagged
                // rows.
                if (!list.isEmpty() && !isrepList.isEmpty()) {
                    this.addErrorMessage(obj, String.format(String.format(
                                ResManager.loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201d\u4f18\u5148\u7ea7\u201c+\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u4e0e\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%2$s\u884c\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "ReplacePlanValidator_40", "bd-mpdm-opplugin", new Object[0]), list,isrepList),
                                number));
                }

                //同一优先级替代组件只允许存在一个主替代
                List<Integer> priorityRep = new ArrayList<>(16);
                if(!priorityMap.isEmpty() && !repMap.isEmpty()){
                    // Groups all in-range replace rows by priority. Every row of a group with no
                    // flagged row is reported; for example, unflagged rows 0 and 1 at priority 3
                    // give [1, 2]. This also reports a lone unflagged row, so each priority in use
                    // needs a flagged row.
                    priorityMap.entrySet().stream()
                            .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.collectingAndThen(Collectors.toList(), (entrys) -> {
                                // groupingBy never builds an empty group, so this branch is always
                                // taken.
                                if(!entrys.isEmpty()){
                                    Boolean hasMainReplace = Boolean.FALSE;
                                    Iterator<Map.Entry<Integer, Integer>> iterator = entrys.iterator();
                                    while (iterator.hasNext()){
                                        Map.Entry<Integer, Integer> entry = iterator.next();
                                        Integer key = entry.getKey();
                                        // One flagged row is enough to clear the whole group, so
                                        // the loop stops at the first one.
                                        if(isrepMap.containsKey(key)){
                                            hasMainReplace = Boolean.TRUE;
                                            break;
                                        }
                                    }
                                    if(!hasMainReplace){
                                        List<Integer> keyList = entrys.stream().map((p) -> p.getKey() + 1).collect(Collectors.toList());
                                        priorityRep.addAll(keyList);
                                    }
                                    return entrys;
                                }
                                return entrys;
                            })));
                }
                if(!priorityRep.isEmpty()){
                    List<Integer> resultKey = priorityRep.stream().sorted().collect(Collectors.toList());
                    // Rows are sorted before they go into the message.
                    this.addErrorMessage(obj, String.format(String.format(ResManager
                                    .loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u4f18\u5148\u7ea7\u76f8\u540c\u7684\u66ff\u4ee3\u7269\u6599\uff0c\u6709\u4e14\u53ea\u80fd\u6709\u4e00\u4e2a\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\uff0c\u8bf7\u4fee\u6539\u3002",
                                            "ReplacePlanValidator_41", "bd-mpdm-opplugin", new Object[0]), resultKey),number));
                }

                //同一优先级，有且只能有一个替代主料
                //通过isrepMap
                //循环替代主料map 如果存在优先级重复的值，并且存在主替代
                Map<String, List<Integer>> resultMap = isrepMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(p -> p.getKey(), Collectors.toList())));
                // Flagged rows are grouped by key. Within each key they are walked in map order,
                // and the walk stops at the first priority already seen. Missing priorities share
                // the null key of the HashMap, so they can match each other.
                if(!resultMap.isEmpty()){
                    for (Map.Entry<String, List<Integer>> entry : resultMap.entrySet()) {
                        //key: 3-00009-Packing_001-RB001
                        List<Integer> valueList = entry.getValue();
                        // Maps each priority to the rows seen so far for the current key.
                        // repeatList is set only at the first repeat.
                        Map<Integer, List<Integer>> prioritySeqMap = new HashMap<>(4);
                        List<Integer> repeatList = new ArrayList<>(2);
                        for (int i = 0; i < valueList.size(); i++) {
                            Integer seq = valueList.get(i);
                            Integer priority = priorityMap.get(seq);
                            //若优先级出现重复，则记下重复的行
                            if (prioritySeqMap.containsKey(priority)) {
                                // The key is already present, so getOrDefault returns the stored
                                // list. Adding to it gives the earlier row(s) at that priority
                                // followed by the current one.
                                List<Integer> seqList = prioritySeqMap.getOrDefault(priority, new ArrayList<>(2));
                                seqList.add(seq);
                                repeatList = seqList;
                                break;
                            }
                            List<Integer> seqList = prioritySeqMap.getOrDefault(priority, new ArrayList<>(2));
                            seqList.add(seq);
                            prioritySeqMap.put(priority, seqList);
                        }
                        if (repeatList.size() > 1) {
                            // Example: rows 1, 4, 6 with priorities 2, 5, 2 stop at row 6 with
                            // repeatList [1, 6]. subList drops the last row, so the message shows
                            // [2] and then 7, both 1-based.
                            List<Integer> resultList = repeatList.subList(0, repeatList.size() - 1).stream().map(p -> p + 1).collect(Collectors.toList());
                            //同一优先级，有且只能有一个替代主料。
                            addErrorMessage(obj, String.format(String.format(
                                            ResManager.loadKDString("\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c%1$s\u884c\uff0c\u201c\u4f18\u5148\u7ea7\u201d+\u201c\u7269\u6599\u7f16\u7801\u201d+\u201c\u8f85\u52a9\u5c5e\u6027\u201d+\u201cBOM\u7248\u672c\u201d\u4e0e\u3010\u66ff\u4ee3\u7269\u6599\u3011\u7b2c[%2$s]\u884c\u201c\u66ff\u4ee3\u4e3b\u6599\u201d\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                                    "ReplacePlanValidator_42", "bd-mpdm-opplugin", new Object[0]), resultList,repeatList.get(repeatList.size() - 1) + 1,
                                    number)));
                        }
                    }
                }
            }

            //-----------------------替代物料页签 校验 结束-------------------------------------
        }
    }
    /**
     * Returns the text of a new random UUID. Both passes in validate use it as the default
     * material number.
     */
    public static String getRandString() {
        UUID uuid = UUID.randomUUID();
        return String.valueOf(uuid);
    }
}
