/* Stand-in of the Kingdee Cosmic platform (kd.bos): the Runner's "push" action. */
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class PushAction {
    private PushAction() {
    }

    public static void run(JSONObject action, JSONObject out) {
        throw new UnsupportedOperationException("the push action is not in this host yet");
    }
}
