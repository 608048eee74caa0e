/*
 * Holds an optional start date and end date with value equality: both Optionals are compared field
 * by field and both are mixed into the hash.
 */
package app.plot.model;

import app.util.PlotUtil;

import java.util.Date;

import app.util.Optional;

public final class Timespan {
  public final Optional<Date> startDate;
  public final Optional<Date> endDate;

  public Timespan(final Optional<Date> startDate, final Optional<Date> endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Timespan timespan = (Timespan) o;
    // Both fields are dereferenced here and in hashCode, so the constructor must receive Optionals
    // and never null, even when a date is absent.
    return endDate.equals(timespan.endDate) &&
        startDate.equals(timespan.startDate);
  }

  @Override public int hashCode() {
    return 31 * startDate.hashCode() + endDate.hashCode();
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("Timespan{");
    sb.append("startDate=").append(PlotUtil.toText(startDate));
    sb.append(", endDate=").append(PlotUtil.toText(endDate));
    sb.append('}');
    return sb.toString();
  }
}
