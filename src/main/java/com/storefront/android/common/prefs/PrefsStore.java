package com.storefront.android.common.prefs;

/** The host app's key-value preferences. */
public interface PrefsStore {

    /**
     * defaultValue is what the caller gets when nothing is stored under key.
     */
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
