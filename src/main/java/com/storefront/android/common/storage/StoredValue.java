package com.storefront.android.common.storage;

/** A value read from the host app's storage. */
public class StoredValue {

    /**
     * Null until set; a loaded StoredValue can still hold null.
     */
    public String value;
}
