/*
 * Lists comparison operators for segmentation rules, each tied to a stored number from 1 to 8 that
 * SegmentationProperty.create matches against.
 */
package app.plot.model;

public enum SegmentationOperator {
  EQ_SEGMENTATION_OPERATOR(1),
  NE_SEGMENTATION_OPERATOR(2),
  CONTAINS_SEGMENTATION_OPERATOR(3),
  N_CONTAINS_SEGMENTATION_OPERATOR(4),
  GT_SEGMENTATION_OPERATOR(5),
  GE_SEGMENTATION_OPERATOR(6),
  LT_SEGMENTATION_OPERATOR(7),
  LE_SEGMENTATION_OPERATOR(8);

  public final int databaseValue;

  SegmentationOperator(final int databaseValue) {
    this.databaseValue = databaseValue;
  }

  /**
   * Prints only the stored number, not the constant name.
   */
  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("SegmentationOperator{");
    sb.append("databaseValue=").append(databaseValue);
    sb.append('}');
    return sb.toString();
  }
}
