/*
 * Enumerates the reasons a notification was not delivered, and each constant holds a user-facing
 * message string. Callers turn a reason into text through messageFor. For a beacon region it swaps
 * the four geofence enter/exit reasons for their beacon wording. Every other reason, including the
 * beacon constants themselves, keeps its own message.
 */
package app.plot.model;

import app.util.PlotUtil;

import java.text.SimpleDateFormat;

public enum FailureReason {

  ENTER_NOT_IN_GEOFENCE("Geofence not entered."),
  EXIT_NOT_IN_GEOFENCE("Did not enter geofence so could not exit."),
  EXIT_STILL_IN_GEOFENCE("Still in geofence, not exited yet."),
  ENTER_STILL_IN_GEOFENCE("Notification already received, leave geofence before you can receive it again."),
  ENTER_NOT_IN_BEACON("Beacon not detected."),
  EXIT_NOT_IN_BEACON("Beacon not detected, so could not exit."),
  EXIT_STILL_IN_BEACON("Still in beacon range, not exited yet."),
  ENTER_STILL_IN_BEACON("Notification already received, leave beacon range before you can receive it again."),
  /**
   * This message and DWELL_SCHEDULED's carry a %s placeholder for a time. Neither the constructor
   * nor messageFor fills it in, so the returned text still contains %s until the caller formats
   * it.
   */
  IN_COOLDOWN_PERIOD("In cooldown period - Cooldown period ends at %s."),
  INACCURATE_LOCATION("Notification blocked because the current location accuracy of your device is too low in comparison with the Geofence size. Please check if your wifi is enabled."),
  DWELL_SCHEDULED("Dwell notification scheduled for %s."),
  NO_NOTIFICATION_PERMISSIONS("App has not been granted permission to send notifications - please adjust in Android settings."),
  REJECTED_NOTIFICATION_FILTER("Rejected by Notification filter."),
  SEGMENTATION_FILTERED("Device not in right segment."),
  OUTSIDE_OPENING_HOURS("Notification outside Opening hours/timespans."),
  BEFORE_START_DATE("Before start date."),
  AFTER_END_DATE("After end date."),
  NO_LOCATION_PERMISSION("App has not been granted permission to retrieve the location of the device - please adjust in Android settings."),
  NO_LOCATION_DETERMINED("Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available."),
  NOTIFICATIONS_NOT_LOADED_YET("No locations loaded yet. It might take a couple of hours before new campaigns are loaded on all devices."),
  PUBLIC_TOKEN_NOT_SET("No Public Token set. Ensure the plotconfig.json file is set up correctly."),
  DEBUG_MODE_OFF("This functionality requires debug mode on. Go to plotconfig.json and set \"debug\": true.");

  /**
   * Initialized separately for each constant from the same pattern: hours, minutes, seconds, short
   * month, day and year.
   */
  public SimpleDateFormat dateFormat = PlotUtil.dateFormat("HH:mm:ss MMM d yyyy");
  public String message;

  FailureReason(String message) {
    this.message = message;
  }

  public String messageFor(RegionType regionType) {
    // Only BEACON triggers the remapping; GEOFENCE, EXTERNAL and null fall through to this
    // constant's own message. For example, EXIT_NOT_IN_GEOFENCE.messageFor(BEACON) returns
    // EXIT_NOT_IN_BEACON's text.
    if (RegionType.BEACON.equals(regionType)) {
      if (equals(ENTER_NOT_IN_GEOFENCE)) {
        return ENTER_NOT_IN_BEACON.message;
      }
      if (equals(EXIT_NOT_IN_GEOFENCE)) {
        return EXIT_NOT_IN_BEACON.message;
      }
      if (equals(EXIT_STILL_IN_GEOFENCE)) {
        return EXIT_STILL_IN_BEACON.message;
      }
      if (equals(ENTER_STILL_IN_GEOFENCE)) {
        return ENTER_STILL_IN_BEACON.message;
      }
    }
    return message;
  }
}
