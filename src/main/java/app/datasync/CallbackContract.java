package app.datasync;

import app.geo.sdk.core.internal.model.TriggerContext;
import app.geo.sdk.core.internal.tracking.Optional;

/**
 * Result of a clearable step: a success flag together with the trigger context, when there is one.
 */
public interface CallbackContract {

  interface ResultCallback {

    void onResult(boolean success, Optional<TriggerContext> optionalContext);
  }
}
