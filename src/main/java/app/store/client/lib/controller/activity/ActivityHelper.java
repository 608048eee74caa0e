package app.store.client.lib.controller.activity;

/** Gives the host app's command handlers access to the current activity. */
public class ActivityHelper {
}
