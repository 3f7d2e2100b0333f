/* Stand-in of the Kingdee Cosmic platform (kd.bos): the push's arguments as the convert plug-ins first see them. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class InitVariableEventArgs {
    private final PushArgs convertArgs;

    public InitVariableEventArgs(PushArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public PushArgs getConvertArgs() {
        return convertArgs;
    }
}
