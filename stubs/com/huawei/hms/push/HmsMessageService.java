// Stand-in for com.huawei.hms.push.HmsMessageService (Huawei HMS, not served by the Maven registry): only the
// members the project overrides. HMS would call them; a test calls them on the service itself.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
