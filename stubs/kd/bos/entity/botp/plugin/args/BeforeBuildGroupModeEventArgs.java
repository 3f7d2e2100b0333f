/* Stand-in of the Kingdee Cosmic platform (kd.bos): how source rows are grouped into target rows (by these source
 * entry fields, comma separated). */
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
    private final String entryGroupKey;

    public BeforeBuildGroupModeEventArgs(String entryGroupKey) {
        this.entryGroupKey = entryGroupKey;
    }

    public String getEntryGroupKey() {
        return entryGroupKey;
    }
}
