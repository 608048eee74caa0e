/*
 * Receives loaded regions and rejections after a matching data load. It sends a match for each
 * rejected region the match runner still accepts, logs the loaded regions and ends the
 * "CommonMatchingService" trace. shouldRetry returns the debug setting, read once and cached.
 */
package app.matching;

import plot.core.BeaconCallback;
import app.database.SettingsStore;
import app.datasync.MatchRunner;
import app.datasync.UpdateListener;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.Rejection;

import app.util.PlotUtil;

import java.util.Iterator;
import java.util.List;

public class MatchResultCallback implements UpdateListener {

    public final CommonMatchingService matchingService;

    public final BeaconCallback callback;

    /**
     * Stays null until the first shouldRetry call; after that, later changes to the setting are
     * not seen.
     */
    public Boolean debugEnabled;

    public MatchResultCallback(CommonMatchingService commonMatchingService,
                               BeaconCallback beaconCallback) {
        this.matchingService = commonMatchingService;
        this.callback = beaconCallback;
    }

    @Override
    public void onLoaded(List<Rejection> rejections, List<Region> regions, GeoPoint location) {
        MatchRunner matchRunner = (MatchRunner) this.matchingService.matchRunner;
        // `throw null` raises a NullPointerException before any rejection is handled, so the trace
        // is not ended on that path.
        if (matchRunner == null) {
            throw null;
        }
        Iterator it = rejections.iterator();
        while (it.hasNext()) {
            Rejection rejection = (Rejection) it.next();
            if (matchRunner.isEligible(rejection.region)) {
                // The rejection reason's message is sent along with the location.
                matchRunner.sendMatch(rejection.region, rejection.reason.message, location);
            }
        }

        PlotUtil.logLoadedRegions(regions, this.matchingService.context, this.callback);
        this.callback.end("CommonMatchingService");
    }

    @Override
    public boolean shouldRetry() {
        if (this.debugEnabled == null) {
            // A missing setting counts as false.
            this.debugEnabled = ((SettingsStore) this.matchingService.preferenceSource)
                .getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE);
        }
        return this.debugEnabled;
    }
}
