/*
 * Maps an order entity name to its process plan entity name, fixed at construction.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 工单实体与其工序计划实体的对应：生产工单-工序计划，委外工单-委外工序计划，检修工单-检修工序计划
 */
public class OrderManuftechTypeInfo {

    private final String tarname;

    public OrderManuftechTypeInfo(String srcname) {
        if ("om_mftorder".equals(srcname)) {
            this.tarname = "om_mfttechnics";
        } else if ("pom_mroorder".equals(srcname)) {
            this.tarname = "sfc_mromanuftech";
        } else {
            this.tarname = "sfc_manftech";
        }
    }

    public String getTarname() {
        return tarname;
    }
}
