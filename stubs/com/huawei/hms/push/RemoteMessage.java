// Stand-in for com.huawei.hms.push.RemoteMessage (Huawei HMS, not served by the Maven registry): only the members
// the project calls, and a constructor for the sender a test plays.
package com.huawei.hms.push;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
