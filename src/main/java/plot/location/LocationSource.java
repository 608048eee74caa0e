/*
 * Abstract location feed with controls to enable, start, stop and set the interval, plus a public
 * observer field.
 */
package plot.location;

public abstract class LocationSource {

    public LocationObserver listener;

    public LocationSource() {
    }

    public abstract void setEnabled(boolean enabled);

    public abstract void start();

    public abstract void stop();

    public abstract void setInterval(long interval);
}
