package com.storefront.android.common.config;

/** The host app's run-time configuration. */
public class AppConfig {

    /**
     * Static, so every reader shares one value; it is null until assigned.
     */
    public static String rapidServerUrl;

    public static String identifierOverride;
}
