package app.logging.core;

import app.plot.model.Coordinates;
import app.plot.model.Event;
import app.plot.model.GeoRegion;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.push.PushPayload;
import app.util.Optional;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The backend API: uploads events, or uploads them and loads the notifications for a location.
 * The replies arrive through the sync and send callback types.
 */
public interface ApiClient {
	/**
	 * The reply to sendEventsAndLoadNotifications: on success it carries the location and the
	 * optional push payload and token, and on failure the exception.
	 */
	public interface SyncCallback {
		void handleDataUpdate(Set<Event> events, Coordinates location, Optional<PushPayload> response, Optional<String> token, Optional<PlotContext> context);

		void handleSyncFailure(Set<Event> events, Exception exception, Optional<PlotContext> context);
	}

	public interface SendCallback {
		void onSendSuccess(Set<Event> events, Optional<PlotContext> context);

		void onSendFailure(Set<Event> events, Exception exception, Optional<PlotContext> context);
	}

	/**
	 * Uploads events without a location; the outcome arrives through SendCallback.
	 */
	void sendEvents(Set<Event> events, Optional<String> advertisingId, Optional<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, SendCallback callback, Optional<String> token, Optional<PlotContext> context);

	/**
	 * Along with the events, it sends the location and accuracy, device state (battery percent,
	 * charging, network type, metered, roaming) and the monitored geohashes with their versions.
	 */
	void sendEventsAndLoadNotifications(Set<Event> events, Coordinates location, float accuracy, Optional<Long> notificationVersion, Optional<String> advertisingId, Optional<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, SyncCallback callback, Optional<String> token, boolean includeBeacons, TriggerSource trigger, int batteryPercent, boolean charging, String networkType, boolean metered, boolean roaming, Collection<GeoRegion> geohashes, Optional<PlotContext> context);
}
