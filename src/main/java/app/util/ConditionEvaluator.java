package app.util;

import app.database.SegmentationHistoryWriter;
import app.plot.model.SegmentationProperty;
import app.system.UtcClock;

/** Compares a device's segmentation values with a campaign's rule. */
public class ConditionEvaluator {
    public final UtcClock clock;
    public final SegmentationHistoryWriter historyWriter;

    public ConditionEvaluator(UtcClock clock, SegmentationHistoryWriter historyWriter) {
        this.clock = clock;
        this.historyWriter = historyWriter;
    }

    /** The value compared with the rule's value by the rule's operator; false for other operators. */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> boolean matches(SegmentationProperty property, T value) {
        // Unchecked cast: value and the rule's value must be the same Comparable type, or
        // compareTo throws ClassCastException. The device value is on the left, so GT means the
        // device value is greater.
        int c = value.compareTo((T) property.value);
        switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
                return c == 0;
            case NE_SEGMENTATION_OPERATOR:
                return c != 0;
            case GT_SEGMENTATION_OPERATOR:
                return c > 0;
            case GE_SEGMENTATION_OPERATOR:
                return c >= 0;
            case LT_SEGMENTATION_OPERATOR:
                return c < 0;
            case LE_SEGMENTATION_OPERATOR:
                return c <= 0;
            // An unknown operator never matches.
            default:
                return false;
        }
    }
}
