/*
 * Empty marker interface; StickyNotificationManager implements it.
 */
package app.system;

public interface Notifier {

}
