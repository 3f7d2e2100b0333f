/*
 * Prepares the course fields an operation loads, attaches CourseValidator, and on unaudit resets
 * two entry flags. The platform calls onPreparePropertys before it loads records, so every field
 * read here or by the validator has to be listed there. beforeExecuteOperationTransaction then
 * edits the loaded entries before the operation's transaction runs.
 */
package kd.bd.mpdm.opplugin.course;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class CourseOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Only keys added here are loaded into the data entities, and CourseValidator reads the
        // retraining, cycle, inventory and stage keys, so removing one can leave a check without
        // its value.
        e.getFieldKeys().add("retraining");
        e.getFieldKeys().add("classhour");
        e.getFieldKeys().add("courseinventory");//复训课程清单分录
        e.getFieldKeys().add("coursestage");
        e.getFieldKeys().add("stageclasshour");
        e.getFieldKeys().add("retrainingcycle");
        e.getFieldKeys().add("cycleunit");
        e.getFieldKeys().add("coursestage");
        e.getFieldKeys().add("exam");
        e.getFieldKeys().add("topicamountqty");
        e.getFieldKeys().add("passingscores");
        e.getFieldKeys().add("examtimes");

        e.getFieldKeys().add("applytype");//适用工序分录
        e.getFieldKeys().add("applyisquote");
        e.getFieldKeys().add("precourse");//前置课程
        e.getFieldKeys().add("preisquote");

        e.getFieldKeys().add("retrainingcourse");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is attached for every operation bound to this plug-in and filters by
        // operation key itself.
        e.addValidator(new CourseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        // Only unaudit changes data here; other operation keys pass through untouched.
        if ("unaudit".equals(operationKey)) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long id = dataEntity.getLong("id");
                // A course the platform reports as still referenced keeps its flags. Only
                // unreferenced courses get "A" written into applyisquote on every
                // applicable-process row and into preisquote on every prerequisite-course row.
                if (BaseDataRefrenceHelper.isRefrenced(dataEntity.getDataEntityType().getName(), id)) {
                    continue;
                }
                for (DynamicObject applyType : dataEntity.getDynamicObjectCollection("applytype")) {
                        applyType.set("applyisquote", "A");
                        System.out.println("A");
                }
                for (DynamicObject preCourse : dataEntity.getDynamicObjectCollection("precourse")) {
                    preCourse.set("preisquote", "A");
                }

            }
        }
    }

}
