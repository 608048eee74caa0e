package app.database;

import android.util.Log;

import app.datasync.QueuedTask;
import app.datasync.TaskExecutor;
import app.logging.core.EventStore;
import app.logging.core.Logger;
import app.system.UtcClock;
import app.util.Optional;
import plot.core.TaskRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Logger that stores errors and warnings as "error" events (message, exception, level, domain),
 * so they reach the server with the next sync; the write runs on the task executor. Debug lines
 * are not stored.
 */
public final class EventLogger implements Logger {
    public final EventStore eventStore;
    public final TaskRunner taskRunner;
    public final UtcClock clock;

    public EventLogger(EventStore eventStore, TaskRunner taskRunner, UtcClock clock) {
        this.eventStore = eventStore;
        this.taskRunner = taskRunner;
        this.clock = clock;
    }

    /**
     * Debug lines are dropped and never stored.
     */
    @Override
    public void debug(String tag, String message, Optional<Throwable> throwable) {
    }

    @Override
    public void error(String tag, String message, Optional<Throwable> throwable) {
        store("ERROR", tag, message, throwable);
    }

    @Override
    public void warn(String tag, String message, Optional<Throwable> throwable) {
        store("WARNING", tag, message, throwable);
    }

    public final void store(String level, String tag, String message, Optional<Throwable> throwable) {
        // The time is taken when the line is logged, not when the queued write runs.
        final Date date = clock.utcNow().getTime();
        final Map<String, String> values = new HashMap<>(4);
        // A null message is stored as an empty string, as is a missing exception.
        values.put("message", message == null ? "" : message);
        values.put("exception", throwable.isPresent() ? Log.getStackTraceString(throwable.get()) : "");
        values.put("level", level);
        values.put("domain", tag);
        ((TaskExecutor) taskRunner).enqueue(new QueuedTask() {
            @Override
            public void execute() {
                ((SqlEventStore) eventStore).logEvent("error", date, values);
            }
        });
    }
}
