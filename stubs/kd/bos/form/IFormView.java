/* Stand-in of the Kingdee Cosmic platform (kd.bos): the view a form plug-in works on; here it only shows forms. */
package kd.bos.form;

import kd.bos.base.BaseShowParameter;

public interface IFormView {
    void showForm(BaseShowParameter parameter);
}
