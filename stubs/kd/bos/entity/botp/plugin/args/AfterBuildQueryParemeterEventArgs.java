/* Stand-in of the Kingdee Cosmic platform (kd.bos): the source query of a push; plug-ins add fields and filters. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public List<String> getSrcFields() {
        return srcFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
