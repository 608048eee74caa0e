package com.storefront.android.app.bridge.storage;

import com.storefront.android.common.storage.StoredValue;

/** The host app's storage behind its JS bridge. */
public class StorageService {

    /** Values stored by key within a named context. */
    public interface Store {
        /** Returns null when nothing is stored under that key and context. */
        StoredValue load(String key, String context);
    }

    /**
     * Public and never set in this class; it stays null until something assigns it.
     */
    public Store store;
}
