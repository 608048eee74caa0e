/*
 * Shows match-runner status as an HTML page in a WebView that supports pull-to-refresh. The
 * support fragment and the platform NativeFragment both build their view with the same static
 * createView. createView inflates the layout, hooks up refresh, turns the spinner on and starts
 * the first load. loadConsoleData queues a MatchRunTask on the runner's executor, with a
 * StatusListener that holds the activity and the views; when the runner is disabled it only clears
 * the spinner. buildStatusHtml turns a StatusSnapshot into either the snapshot's plain message or
 * a page of check times, location and one table section per notification status.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.datasync.TaskExecutor;
import app.plot.model.NotificationStatus;
import app.plot.integration.ServiceRegistry;
import app.trigger.state.StatusSnapshot;
import app.datasync.MatchRunTask;
import app.datasync.MatchRunner;
import app.util.Optional;

import app.util.PlotUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A console for interactive debugging
 */
public final class ConsoleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Holds no view logic of its own. It passes its host activity to the platform fragment's
        // static builder, so both fragment types show the same console.
        return NativeFragment.createView(inflater, container, getActivity());
    }

    public static ConsoleFragment newInstance() {
        return new ConsoleFragment();
    }

    /**
     * Platform android.app.Fragment counterpart of the outer AndroidX fragment; both reach the
     * console through createView.
     */
    public static final class NativeFragment extends android.app.Fragment {

        public static NativeFragment newInstance() {
            return new NativeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createView(inflater, container, getActivity());
        }

        /**
         * Static, and takes the activity as a parameter instead of reading it from a fragment, so
         * either fragment type can call it with its own host.
         */
        public static View createView(LayoutInflater inflater, ViewGroup container, final Activity activity) {
            View rootView = inflater.inflate(R.layout.plot_console_fragment, container, false);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            WebView webView = (WebView) rootView.findViewById(R.id.plot_console_web_view);

            // After this, each pull on the layout calls loadConsoleData again with the same web
            // view, activity and layout.
            registerRefreshListener(webView, activity, refreshLayout);
            // The spinner is shown before loading starts and is cleared by WebViewReloadTask, or
            // at once when the runner is disabled.
            refreshLayout.setRefreshing(true);

            loadConsoleData(webView, activity, refreshLayout);

            // With a WebViewClient set, links open inside this WebView instead of being handed to
            // another app. The page content is not loaded here; it arrives later through the
            // listener.
            webView.setWebChromeClient(new WebChromeClient());
            WebViewClient client = new WebViewClient();
            webView.setWebViewClient(client);

            return rootView;
        }

        public static void registerRefreshListener(final WebView webView, final Activity activity, final
        SwipeRefreshLayout refreshLayout) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadConsoleData(webView, activity, refreshLayout);
                }
            });
        }

        /**
         * Serves both the first load from createView and every later refresh gesture.
         */
        public static void loadConsoleData(final WebView webView, Activity activity,
                                            final SwipeRefreshLayout refreshLayout) {
            // This must run before reading ServiceRegistry.instance, which is otherwise not
            // guaranteed to be wired.
            ServiceRegistry.ensureSecondary(activity);
            MatchRunner matchRunner = ServiceRegistry.instance.getMatchRunner();
            // MatchRunTask builds the page on the task thread and posts it to the views through
            // the activity's UI thread.
            StatusListener matchListener = new StatusListener(activity, webView, refreshLayout);

            // The status is only requested while the runner is enabled
            if (matchRunner.enabled) {
                // The cast expects the runner's taskRunner to be a TaskExecutor; any other type
                // throws ClassCastException here, before anything is queued.
                TaskExecutor executor = (TaskExecutor) matchRunner.taskRunner;
                MatchRunTask task = new MatchRunTask(matchRunner, matchListener);
                // enqueue only queues the task, so this method returns at once on the calling
                // thread.
                executor.enqueue(task);
            } else {
                // Nothing is requested in this branch, so the spinner that createView or the
                // gesture turned on has to be cleared here.
                refreshLayout.setRefreshing(false);
            }
        }

        /**
         * Chooses the output by whether notificationStatuses is present. When it is absent, the
         * snapshot's message is returned as is, with no HTML around it, so message must be present
         * in that case. Otherwise all eight snapshot-derived values are formatted into the page
         * template.
         */
        public static String buildStatusHtml(StatusSnapshot status) {
            String html;

            if (status.notificationStatuses.isAbsent()) {
                html = status.message.get();
            } else {
                String lastGeofenceCheckText = formatDate(status.lastGeofenceCheck);
                String lastBeaconCheckText = formatDate(status.lastBeaconCheck);
                String lastExternalRegionCheckText = formatDate(status.lastExternalRegionCheck);
                String lastFullUpdateText = formatDate(status.lastFullUpdate);
                String lastQuickUpdateText = formatDate(status.lastQuickUpdate);
                // Location is shown as "latitude,longitude" with default number formatting, and
                // accuracy is rounded to whole metres, so 12.6 becomes "13m". Both stay blank when
                // no location is known.
                String lastLocationText = status.lastLocation.isAbsent() ? "" : status.lastLocation.get().latitude + "," + status.lastLocation.get().longitude;
                String lastAccuracyText = status.lastLocation.isAbsent() ? "" : Math.round(status.lastLocation.get().accuracy) + "m";

                StringBuilder notificationStatusHtml = new StringBuilder();
                for (NotificationStatus notificationStatus : status.notificationStatuses.get()) {

                    Object distanceToEdgeText;
                    // Without a match range (beacons, external regions), the distance itself is shown.
                    int distanceToEdge = notificationStatus.matchRange.isPresent() ?
                            notificationStatus.distance - notificationStatus.matchRange.get() : notificationStatus.distance;

                    // A negative value means the point lies within the match range. A distance of
                    // 80 with a range of 100 gives -20, shown as "20m (inside)"; a distance of 120
                    // gives 20, shown as the bare number 20.
                    if (distanceToEdge < 0) {
                        distanceToEdgeText = -distanceToEdge + "m (inside)";
                    } else {
                        distanceToEdgeText = distanceToEdge;
                    }

                    // Each status adds a header row spanning both columns with the geofence name,
                    // then six label and value rows from PlotUtil.tableRow in this order.
                    notificationStatusHtml.append(String.format(Locale.US,
                            "<tr>\n    <th colspan=\"2\">%1$s</th>\n    </tr>\n",
                            notificationStatus.geofenceName))
                            .append(PlotUtil.tableRow("Distance to edge", distanceToEdgeText))
                            .append(PlotUtil.tableRow("Region type", notificationStatus.regionType))
                            .append(PlotUtil.tableRow("Trigger type", notificationStatus.triggerType))
                            .append(PlotUtil.tableRow("Notification message", notificationStatus.message))
                            .append(PlotUtil.tableRow("Last received", notificationStatus.lastReceived))
                            .append(PlotUtil.tableRow("Notification status", notificationStatus.reason));
                }
                // The stylesheet goes in as argument 1 rather than being written into the
                // template, because it holds bare percent signs such as "width: 100%;" that
                // String.format would reject as format specifiers. Arguments 2 to 9 fill the check
                // times, location, accuracy, update times and table rows, so the argument order
                // and the %n$s indexes must change together.
                html = String.format(Locale.US, "<!doctype html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                        "  <title>Acme Labs Console</title>\n" +
                        "  <style>%1$s</style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "<br>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last Geofence check:</div>\n" +
                        "       <div class=\"column\">%2$s</div>\n" +
                        "   </div>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last Beacon check:</div>\n" +
                        "       <div class=\"column\">%3$s</div>\n" +
                        "   </div>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last External region check:</div>\n" +
                        "       <div class=\"column\">%4$s</div>\n" +
                        "   </div>" +
                        "<br>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last location:</div>\n" +
                        "       <div class=\"column\">%5$s</div>\n" +
                        "   </div>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last location accuracy:</div>\n" +
                        "       <div class=\"column\">%6$s</div>\n" +
                        "   </div>" +
                        "<br>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last full update:</div>\n" +
                        "       <div class=\"column\">%7$s</div>\n" +
                        "   </div>" +
                        "   <div class=\"row\">\n" +
                        "       <div class=\"column\">Last quick update:</div>\n" +
                        "       <div class=\"column\">%8$s</div>\n" +
                        "   </div>" +
                        "<br>" +
                        "  <table class=\"location-status\">\n" +
                        "  %9$s\n" +
                        "  </table>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>",
                        "body {\n" +
                                "    font-family: Roboto, sans-serif;\n" +
                                "    width: 100%; \n" +
                                "    margin: 0px;  }\n" +
                                "  table {\n" +
                                "    border-collapse:separate;\n" +
                                "    border-spacing: 0 1em;\n" +
                                "  }\n" +
                                ".row {\n" +
                                "    display: flex;\n" +
                                " }\n" +
                                ".column {\n" +
                                "    flex: 50%;\n" +
                                "    margin-left: 5px;}" +
                                "  .location-status {\n" +
                                "    width: 100%;\n" +
                                "    overflow-wrap: break-word; \n" +
                                "    background-color: #f8f9fa;\n" +
                                "    border: 1px solid #eaecf0;\n" +
                                "    margin-bottom: 5px;\n" +
                                "    border-collapse: collapse; \n" +
                                "  }\n" +
                                "  .location-status th[colspan=\"2\"] {\n" +
                                "    color: white;\n" +
                                "    text-align: center;\n" +
                                "    background: #FE6B0C;\n" +
                                "  }\n" +
                                "  .location-status td {\n" +
                                "    padding: 7px 10px;\n" +
                                "    overflow-wrap: break-word;\n" +
                                "    border-bottom: 1px solid #eaecf0;\n" +
                                "  }\n" +
                                "  .location-status th {\n" +
                                "    padding: 7px 10px;\n" +
                                "    width: 100px;\n" +
                                "    font-weight: bold;\n" +
                                "    vertical-align: top;\n" +
                                "    text-align: left;\n" +
                                "    border-bottom: 1px solid #eaecf0;\n" +
                                "  }\n" +
                                "  .location-status tr:last-child th {\n" +
                                "    border-bottom: 0px;\n" +
                                "  }\n" +
                                "  .location-status tr:last-child td {\n" +
                                "    border-bottom: 0px;\n" +
                                "  }",
                        lastGeofenceCheckText,
                        lastBeaconCheckText,
                        lastExternalRegionCheckText,
                        lastLocationText,
                        lastAccuracyText,
                        lastFullUpdateText,
                        lastQuickUpdateText,
                        notificationStatusHtml.toString()
                );
            }
            return html;
        }

        /**
         * The views MatchRunTask fills with the page, on the activity's UI thread.
         */
        public static final class StatusListener implements MatchRunner.Listener {
            public final Activity activity;
            public final WebView webView;
            public final SwipeRefreshLayout refreshLayout;

            public StatusListener(Activity activity, WebView webView, SwipeRefreshLayout refreshLayout) {
                this.activity = activity;
                this.webView = webView;
                this.refreshLayout = refreshLayout;
            }
        }

        /**
         * An absent date becomes an empty string, so its row shows a blank value. A present date
         * is formatted with a new formatter on each call, as 24-hour time followed by abbreviated
         * month, day and four-digit year.
         */
        public static String formatDate(Optional<Date> date) {
            String lastCheckText;
            if (date.isAbsent()) {
                lastCheckText = "";
            } else {
                DateFormat format = PlotUtil.dateFormat("HH:mm:ss MMM d yyyy");
                lastCheckText = format.format(date.get());
            }
            return lastCheckText;
        }
    }
}
