// Stand-in for the push SDK, which cannot be had here (see README).
package com.huawei.hms.push;

import java.util.Map;

/** Stand-in for the push SDK's message (see README): the data map of one push. */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = data; }

    public Map<String, String> getDataOfMap() { return data; }
}
