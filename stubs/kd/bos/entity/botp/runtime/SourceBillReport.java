/* Stand-in of the Kingdee Cosmic platform (kd.bos): the push report of one source bill. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, boolean success, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.success = success;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
