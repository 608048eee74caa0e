package app.util;

import app.plot.model.Region;
import com.calravik.retail.android.Geotrigger;

/** Builds the geotrigger the app sees for a matched region. */
public interface GeotriggerFactorySource {
    Geotrigger create(Region region, String matchId);
}
