package app.trigger.state;

import app.plot.model.GeoPoint;
import app.plot.model.NotificationStatus;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import java.util.Date;
import java.util.List;

/**
 * Exactly one of title and triggers is present. Each constructor fills one of them and sets the
 * other to Absent.
 */
public final class StatusSnapshot {

    public final Optional<String> title;
    public final Optional<List<NotificationStatus>> triggers;
    public final Optional<GeoPoint> status;
    public final Optional<Date> createdAt;
    public final Optional<Date> updatedAt;
    public final Optional<Date> startedAt;
    public final Optional<Date> endedAt;
    public final Optional<Date> expiresAt;

    public StatusSnapshot(Optional<List<NotificationStatus>> triggers, Optional<GeoPoint> status,
                      Optional<Date> createdAt, Optional<Date> updatedAt, Optional<Date> startedAt,
                      Optional<Date> endedAt, Optional<Date> expiresAt) {
        // Casting through raw Optional lets the single Absent instance serve any type parameter.
        // The cast is unchecked and cannot fail at runtime.
        this.title = (Optional<String>) (Optional) Absent.INSTANCE;
        this.triggers = triggers;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.expiresAt = expiresAt;
    }

    public StatusSnapshot(String title, Optional<GeoPoint> status,
                      Optional<Date> createdAt, Optional<Date> updatedAt, Optional<Date> startedAt,
                      Optional<Date> endedAt, Optional<Date> expiresAt) {
        this.title = new Present<String>(title);
        this.triggers = (Optional<List<NotificationStatus>>) (Optional) Absent.INSTANCE;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.expiresAt = expiresAt;
    }
}
