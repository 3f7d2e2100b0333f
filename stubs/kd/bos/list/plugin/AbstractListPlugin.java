/* Stand-in of the Kingdee Cosmic platform (kd.bos): the base of list plug-ins; the host gives it the view. */
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractListPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
}
