/*
 * Declares the callback sync tasks use to report success with their log context.
 */
package app.datasync;

import app.plot.model.PlotContext;
import app.util.Optional;

public interface CallbackContract {

  interface ResultCallback {

    void onResult(boolean success, Optional<PlotContext> optionalContext);
  }
}
