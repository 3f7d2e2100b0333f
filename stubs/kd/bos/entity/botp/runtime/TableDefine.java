/* Stand-in of the Kingdee Cosmic platform (kd.bos): the physical table of an entity or entry that BOTP links name. */
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    public TableDefine(String entityNumber, String entityKey) {
        // a stable id per entity and table, the same in every run
        this.tableId = (long) ((entityNumber + "." + entityKey).hashCode() & 0x7fffffff);
    }

    public Long getTableId() {
        return tableId;
    }
}
