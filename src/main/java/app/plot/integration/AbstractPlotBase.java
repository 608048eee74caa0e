package app.plot.integration;

/**
 * Empty marker base type.
 */
public abstract class AbstractPlotBase {
}
