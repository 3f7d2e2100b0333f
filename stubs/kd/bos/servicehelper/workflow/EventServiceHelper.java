/* Stand-in of the Kingdee Cosmic platform (kd.bos): business events, recorded */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

public class EventServiceHelper {
    private static final List<String[]> TRIGGERED = new ArrayList<>();

    /** Records the event number and its data. */
    public static synchronized void triggerEventSubscribe(String eventNumber, String data) {
        // This stub only records the call, while the platform's method triggers the event's
        // subscriptions.
        TRIGGERED.add(new String[]{eventNumber, data});
    }

    /** The events triggered so far: {event number, data}. */
    public static synchronized List<String[]> triggered() {
        return new ArrayList<>(TRIGGERED);
    }

    public static synchronized void reset() {
        TRIGGERED.clear();
    }
}
