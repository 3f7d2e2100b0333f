/* Stand-in of the Kingdee Cosmic platform (kd.bos): the status a form is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
