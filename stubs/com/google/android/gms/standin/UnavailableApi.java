// Part of the stand-ins for Google Play services Awareness and Nearby (not served by the Maven
// registry): the Api behind their clients. Its client needs Google Play services, and where they
// are installed its connection fails with API_UNAVAILABLE, as on a device without the service; so
// GoogleApiAvailability.checkApiAvailability fails for these clients instead of connecting.
package com.google.android.gms.standin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;

public final class UnavailableApi {
    private UnavailableApi() {
    }

    public static Api<Api.ApiOptions.NoOptions> create(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            @Override
            public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                          Api.ApiOptions.NoOptions options, ConnectionCallbacks connectionCallbacks,
                                          OnConnectionFailedListener failedListener) {
                return unavailableClient(name);
            }
        }, new Api.ClientKey<Api.Client>());
    }

    static Api.Client unavailableClient(String name) {
        return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[]{Api.Client.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Reports API_UNAVAILABLE at once through the callbacks passed to connect,
                        // where a real client would bind to the service.
                        case "connect":
                            ((BaseGmsClient.ConnectionProgressReportCallbacks) args[0])
                                    .onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                            return null;
                        case "requiresGooglePlayServices":
                            return true;
                        case "getMinApkVersion":
                            return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return name + " client (not available)";
                        default:
                            break;
                    }
                    // Not connected, no features, no scopes, no sign-in.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type.isArray()) {
                        return Array.newInstance(type.getComponentType(), 0);
                    } else if (type == Set.class) {
                        return Collections.emptySet();
                    }
                    return null;
                });
    }
}
