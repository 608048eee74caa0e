// Stand-in for com.huawei.hms.nearby.message.Policy (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.nearby.message;

public class Policy {

    public static final Policy DEFAULT = new Policy();

    private Policy() {
    }
}
