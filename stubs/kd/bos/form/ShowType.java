/* Stand-in of the Kingdee Cosmic platform (kd.bos): how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
