/* Stand-in of the Kingdee Cosmic platform (kd.bos): bill parameters, from the input */
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;

public class ParameterReader {
    /** The bill parameter of a form: its fields are the input's params named "formId.field"; a field that the
     * registration declares on "formId_param" and the input leaves out reads as its kind's empty value. */
    public static DynamicObject getBillParameter(String formId) {
        DynamicObjectType type = new DynamicObjectType(formId + "_param");
        type.declareFields(formId + "_param", null);
        DynamicObject param = new DynamicObject(type);
        String prefix = formId + ".";
        for (java.util.Map.Entry<String, Object> e : Host.params().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                param.set(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return param;
    }
}
