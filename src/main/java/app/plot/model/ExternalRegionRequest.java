package app.plot.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An external-region trigger reported by the app: the region filters, enter or exit, and the
 * properties to attach; sent to the service as an intent extra.
 */
public final class ExternalRegionRequest implements Serializable {
  public final List<Map<String, String>> filters;
  public final TriggerType triggerType;
  public final Map<String, String> properties;

  public ExternalRegionRequest(Collection<Map<String, String>> filters, TriggerType triggerType, Map<String, String> properties) {
    // Copying into ArrayList and HashMap means later changes by the caller do not alter the
    // request. It also keeps the serialized fields in serializable collection types.
    this.filters = new ArrayList<>();
    for (Map<String, String> filter : filters) {
      this.filters.add(new HashMap<>(filter));
    }
    this.triggerType = triggerType;
    // properties must not be null: the HashMap copy constructor throws on null.
    this.properties = new HashMap<>(properties);
  }
}
