package com.storefront.android.core;

import com.storefront.android.app.bridge.storage.StorageService;
import com.storefront.android.common.prefs.PrefsStore;

/** The host app's service locator; the app sets {@link #instance} when it starts. */
public class ServiceLocator {

    /**
     * Null until set; using it before the app sets it throws NullPointerException.
     */
    public static ServiceLocator instance;

    public StorageService storage;

    public PrefsStore prefs;
}
