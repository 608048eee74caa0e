/*
 * Abstract factory that builds an Engine from a PlotConfiguration, implemented by subclasses.
 */
package app.plot.integration;

import com.calravik.retail.android.PlotConfiguration;

public abstract class EngineFactory {
    public abstract Engine createEngine(PlotConfiguration configuration);
}
