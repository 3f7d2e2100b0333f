/* Stand-in of the Kingdee Cosmic platform (kd.bos): the arguments of an operation event. */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationEventArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The data entities the operation ran on. */
    public List<ExtendedDataEntity> getSelectedRows() {
        return getValidExtDataEntities();
    }
}
