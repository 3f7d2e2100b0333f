/* Stand-in of the Kingdee Cosmic platform (kd.bos): the Runner's "list" action. */
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class ListAction {
    private ListAction() {
    }

    public static void run(JSONObject action, JSONObject out) {
        throw new UnsupportedOperationException("the list action is not in this host yet");
    }
}
