package com.calravik.retail.android;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The settings a host app starts Plot with. Read from assets/plotconfig.json (keys named as the
 * setters without "set", e.g. {"publicToken": "..."}; every setting but the notification icon and
 * accent colour, resource ids the hook sets) and handed to a ConfigHookBroadcastReceiver before
 * {@link Plot#applyConfiguration} applies it.
 */
public class PlotConfiguration implements Serializable {

    /**
     * Keep fixed while the fields stay compatible; changing it makes configurations serialized
     * earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String publicToken;
    private boolean debug;
    /**
     * The only flag that starts as true; a configuration that leaves it out keeps true.
     */
    private boolean enableOnFirstRun = true;
    private boolean addMainActivityToBackStack;
    private boolean enableCombinedMonitoring;
    /**
     * Held as the enum's text, not the enum itself; it starts as WAITING_FOR_NETWORK.
     */
    private String showOnGoingNotification = StickyNotificationValue.WAITING_FOR_NETWORK.getValue();
    private String onGoingNotificationText;
    private boolean enableTransitionRecognition;
    /**
     * Starts as an empty list, so it is null only if the setter is given null.
     */
    private ArrayList<String> transitionRecognitionActivities = new ArrayList<>();
    private boolean emulatorTesting;
    private boolean fallback;
    /**
     * 0 means unset for both the icon and the colour; Plot.applyConfiguration then sends Absent
     * for it.
     */
    private int notificationSmallIcon;
    private int notificationAccentColor;
    private String apiBaseUrl;

    public PlotConfiguration() {
    }

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public void setPublicToken(String publicToken) {
        this.publicToken = publicToken;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public void setEnableOnFirstRun(boolean enableOnFirstRun) {
        this.enableOnFirstRun = enableOnFirstRun;
    }

    public boolean isAddMainActivityToBackStack() {
        return addMainActivityToBackStack;
    }

    public void setAddMainActivityToBackStack(boolean addMainActivityToBackStack) {
        this.addMainActivityToBackStack = addMainActivityToBackStack;
    }

    public boolean isEnableCombinedMonitoring() {
        return enableCombinedMonitoring;
    }

    public void setEnableCombinedMonitoring(boolean enableCombinedMonitoring) {
        this.enableCombinedMonitoring = enableCombinedMonitoring;
    }

    /** The {@link StickyNotificationValue} text, as stored in the settings. */
    public String getShowOnGoingNotification() {
        return showOnGoingNotification;
    }

    /**
     * Takes the enum but stores only its text; a null argument throws when getValue is called.
     */
    public void setShowOnGoingNotification(StickyNotificationValue showOnGoingNotification) {
        this.showOnGoingNotification = showOnGoingNotification.getValue();
    }

    public String getOnGoingNotificationText() {
        return onGoingNotificationText;
    }

    public void setOnGoingNotificationText(String onGoingNotificationText) {
        this.onGoingNotificationText = onGoingNotificationText;
    }

    public boolean isEnableTransitionRecognition() {
        return enableTransitionRecognition;
    }

    public void setEnableTransitionRecognition(boolean enableTransitionRecognition) {
        this.enableTransitionRecognition = enableTransitionRecognition;
    }

    /**
     * Returns the live list; any change to it changes this configuration.
     */
    public ArrayList<String> getTransitionRecognitionActivities() {
        return transitionRecognitionActivities;
    }

    public void setTransitionRecognitionActivities(ArrayList<String> transitionRecognitionActivities) {
        this.transitionRecognitionActivities = transitionRecognitionActivities;
    }

    public boolean isEmulatorTesting() {
        return emulatorTesting;
    }

    public void setEmulatorTesting(boolean emulatorTesting) {
        this.emulatorTesting = emulatorTesting;
    }

    /** True when the app asks for the fallback location layer instead of Google or Huawei services. */
    public boolean usingFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    public void setNotificationAccentColor(int notificationAccentColor) {
        this.notificationAccentColor = notificationAccentColor;
    }

    /** The backend's base URL, e.g. a local stand-in's; null means the SDK's own default. */
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }
}
