package app.tracking;

import java.util.function.LongBinaryOperator;

/**
 * Returns the larger of the two values, e.g. max(5, 3) is 5.
 */
public final class MaxLongOperator implements LongBinaryOperator {
    @Override
    public final long applyAsLong(long left, long right) {
        return Math.max(left, right);
    }
}
