/*
 * Checks course bills on save, submit and audit, and records at most one error per bill. For each
 * bill it first checks the retraining settings when retraining is switched on. It then checks each
 * course stage with the exam box ticked, and finally checks that the stage class hours add up to
 * the course's class hours. The first failing check adds its message, and validation moves on to
 * the next bill.
 */
package kd.bd.mpdm.opplugin.course;

import java.math.BigDecimal;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CourseValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();

        // Any other operation key skips validation, so every bill passes.
        if ("save".equals(operateKey) ||
            "submit".equals(operateKey) ||
            "audit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // The label lets the stage loop abandon the whole bill after its first error instead
            // of only moving to the next stage row.
            nextBill:
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                String retrainingCourse = DynamicObjDataUtil.getDynamicObjectStringData(dataEntity.getDataEntity(), "retrainingcourse");
                BigDecimal classHourCount = DynamicObjDataUtil.getDynamicObjectBigDecimalData(dataEntity.getDataEntity(), "classhour");
                //复训课程开启，则不能为空
                if("true".equals(retrainingCourse)){
                    BigDecimal retrainingCycles = DynamicObjDataUtil.getDynamicObjectBigDecimalData(dataEntity.getDataEntity(), "retrainingcycle");
                    if(retrainingCycles.compareTo(BigDecimal.ZERO)==0){
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请按要求填写“复训周期”。", "CourseValidator_0", "bd-mpdm-formplugin", new Object[0]));
                        continue;
                    }
                    String cycleunit = DynamicObjDataUtil.getDynamicObjectStringData(dataEntity.getDataEntity(), "cycleunit");
                    if(cycleunit.isEmpty()){
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请按要求填写“周期单位”。", "CourseValidator_1", "bd-mpdm-formplugin", new Object[0]));
                        continue;
                    }
                    DynamicObjectCollection inventory = billObj.getDynamicObjectCollection("courseinventory");
                    if(inventory.size() == 0){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("复训课程开启后，复训课程清单应至少有1项课程。", "CourseValidator_2", "bd-mpdm-formplugin", new Object[0]));
                        continue;
                    }
                }
                //当有阶段复选框选中，则考试*字段不可为空

                int i=0;
                DynamicObjectCollection stageEntitys = billObj.getDynamicObjectCollection("coursestage");
                for(DynamicObject stageEntity:stageEntitys){
                    String exam = DynamicObjDataUtil.getDynamicObjectStringData(stageEntity, "exam");
                    i+=1;
                    // A zero topic count, passing score or exam duration fails the bill, checked
                    // in that order; stages without the exam box are not checked.
                    if("true".equals(exam)){
                        BigDecimal topicAmount = stageEntity.getBigDecimal("topicamountqty");
                        BigDecimal passingScores = stageEntity.getBigDecimal("passingscores");
                        BigDecimal examTimes = stageEntity.getBigDecimal("examtimes");
                        if(topicAmount.compareTo(BigDecimal.ZERO)==0){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“题目数（道）”。", "CourseValidator_3", "bd-mpdm-formplugin", new Object[0]),i));
                            continue nextBill;
                        }
                        if(passingScores.compareTo(BigDecimal.ZERO)==0){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“及格线（分）”。", "CourseValidator_4", "bd-mpdm-formplugin", new Object[0]),i,i+1));
                            continue nextBill;
                        }
                        if(examTimes.compareTo(BigDecimal.ZERO)==0){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "课程阶段第 %1$s 行勾选了考试，请按要求填写第 %1$s 行中“考试时长（分钟）”。", "CourseValidator_5", "bd-mpdm-formplugin", new Object[0]),i));
                            continue nextBill;
                        }
                    }
                }
                //阶段课时数之和=课程课时数
                BigDecimal classTime =BigDecimal.ZERO;
                DynamicObjectCollection stages = billObj.getDynamicObjectCollection("coursestage");
                for(DynamicObject stage:stages){
                    BigDecimal stageClassHour = stage.getBigDecimal("stageclasshour");
                    classTime=classTime.add(stageClassHour);
                }
                if(classHourCount.compareTo(classTime)!=0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("阶段课时数之和必须等于总课时数。", "CourseValidator_6", "bd-mpdm-formplugin", new Object[0]));
                    continue;
                }
            }

        }

    }
}
