/*
 * Describes one segmentation rule: a key, a typed value, an operator, and optional interval and
 * occurrence counts. create turns stored raw values into a property, resolving the operator by its
 * stored number and parsing the value text according to the property type. qualifiedKey then
 * prefixes the key with the marker for that type.
 */
package app.plot.model;

import app.util.PlotUtil;

import java.util.Date;

import app.util.Optional;

public final class SegmentationProperty {
  public static final String PREFIX_CUSTOM = "c_";
  public static final String PREFIX_SYSTEM = "s_";
  public static final String PREFIX_SYSTEM_DATE = "d_";
  public static final String PREFIX_SYSTEM_INTEGER = "i_";
  public static final String PREFIX_SYSTEM_BOOLEAN = "b_";
  public static final String PREFIX_SYSTEM_DECIMAL = "f_";

  /**
   * Ordered by property type minus one, so qualifiedKey can index it directly. The order differs
   * from the constant declarations above: the integer prefix comes before the date prefix to match
   * types 3 and 4.
   */
  public static String[] prefixes =
      { PREFIX_CUSTOM, PREFIX_SYSTEM, PREFIX_SYSTEM_INTEGER, PREFIX_SYSTEM_DATE, PREFIX_SYSTEM_BOOLEAN, PREFIX_SYSTEM_DECIMAL };

  /**
   * Valid types run from 1 to 6. create rejects any other type, and for such a type qualifiedKey
   * would index outside prefixes.
   */
  public static final int PROPERTY_TYPE_CUSTOM = 1;
  public static final int PROPERTY_TYPE_STRING = 2;
  public static final int PROPERTY_TYPE_INTEGER = 3;
  public static final int PROPERTY_TYPE_DATE = 4;
  public static final int PROPERTY_TYPE_BOOLEAN = 5;
  public static final int PROPERTY_TYPE_DECIMAL = 6;

  public final String key;
  public final Object value;
  public final SegmentationOperator operator;
  public final Optional<Integer> intervalSeconds;
  public final Optional<Integer> occurrences;
  public final int segmentationPropertyType;

  public SegmentationProperty(final String key, final Object value,
                              final SegmentationOperator operator,
                              final Optional<Integer> intervalSeconds,
                              final int segmentationPropertyType,
                              final Optional<Integer> occurrences) {
    this.key = key;
    this.value = value;
    this.operator = operator;
    this.intervalSeconds = intervalSeconds;
    this.segmentationPropertyType = segmentationPropertyType;
    this.occurrences = occurrences;
  }

  public static SegmentationProperty create(final String key, final String value,
                                            final int operator,
                                            final int segmentationPropertyType,
                                            final Optional<Integer> intervalSeconds,
                                            final Optional<Integer> occurrences) {
    // The operator is checked first, so an unknown operator number throws even when the type is
    // also unknown.
    for (final SegmentationOperator segmentationOperator : SegmentationOperator.values()) {
      if (segmentationOperator.databaseValue == operator) {
        switch (segmentationPropertyType) {
          case PROPERTY_TYPE_CUSTOM:
          case PROPERTY_TYPE_STRING:
            return new SegmentationProperty(key, value, segmentationOperator, intervalSeconds, segmentationPropertyType, occurrences);
          case PROPERTY_TYPE_INTEGER:
            // Parsing can throw: non-numeric text raises NumberFormatException for the integer,
            // date and decimal types.
            return new SegmentationProperty(key, Integer.valueOf(value), segmentationOperator, intervalSeconds, segmentationPropertyType, occurrences);
          case PROPERTY_TYPE_DATE:
            // Date values are epoch milliseconds held as text, so "1000" becomes one second past
            // the epoch.
            return new SegmentationProperty(key, new Date(Long.valueOf(value)), segmentationOperator, intervalSeconds, segmentationPropertyType, occurrences);
          case PROPERTY_TYPE_BOOLEAN:
            // Boolean.valueOf yields true only for "true" in any case. Every other text, including
            // "yes" or null, becomes false.
            return new SegmentationProperty(key, Boolean.valueOf(value), segmentationOperator, intervalSeconds, segmentationPropertyType, occurrences);
          case PROPERTY_TYPE_DECIMAL:
            return new SegmentationProperty(key, Double.valueOf(value), segmentationOperator, intervalSeconds, segmentationPropertyType, occurrences);
          default:
            throw new IllegalArgumentException("segmentation type " + segmentationPropertyType + " is not supported");
        }
      }
    }
    throw new IllegalArgumentException("segmentation operator is not supported: " + operator);
  }

  public String qualifiedKey() {
    // For example, type 3 with key "age" gives prefixes[2] + "age", which is "i_age", while type 1
    // gives "c_" plus the key.
    return prefixes[segmentationPropertyType - 1] + key;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final SegmentationProperty that = (SegmentationProperty) o;

    if (segmentationPropertyType != that.segmentationPropertyType) return false;
    // key, intervalSeconds and occurrences are compared without null checks, so they must be
    // non-null; value may be null.
    if (!key.equals(that.key)) return false;
    if (value != null ? !value.equals(that.value) : that.value != null) return false;
    if (operator != that.operator) return false;
    if (!intervalSeconds.equals(that.intervalSeconds)) return false;
    return occurrences.equals(that.occurrences);
  }

  @Override public int hashCode() {
    int result = key.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    result = 31 * result + operator.hashCode();
    result = 31 * result + intervalSeconds.hashCode();
    result = 31 * result + segmentationPropertyType;
    result = 31 * result + occurrences.hashCode();
    return result;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("SegmentationProperty{");
    sb.append("key='").append(key).append('\'');
    sb.append(", value=").append(value);
    sb.append(", operator=").append(operator);
    sb.append(", intervalSeconds=").append(PlotUtil.toText(intervalSeconds));
    sb.append(", segmentationPropertyType=").append(segmentationPropertyType);
    sb.append(", occurrences=").append(PlotUtil.toText(occurrences));
    sb.append('}');
    return sb.toString();
  }
}
