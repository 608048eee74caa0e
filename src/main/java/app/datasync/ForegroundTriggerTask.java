package app.datasync;

import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Optional;
import plot.core.BeaconCallback;

public class ForegroundTriggerTask implements Runnable {
    public final SettingsService owner;
    public ForegroundTriggerTask(SettingsService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The cast assumes owner.triggers is a TriggerContextStore; any other type throws
        // ClassCastException here.
        BeaconCallback cb = owner.tracker.newLogger("EmulatorTesting");
        Optional<PlotContext> context = ((TriggerContextStore) owner.triggers).createContext(TriggerSource.TRIGGER_FOREGROUND, ForegroundTriggerTask.class);
        // The finally block finishes the tracked event and releases the context even when the
        // handler throws.
        try
        {
            owner.foregroundHandler.startBeacons(cb, context);
        }
        finally
        {
            cb.end("SettingsService_createTimerAction");
            ((TriggerContextStore) owner.triggers).expireContexts(context);
        }
    }
}
