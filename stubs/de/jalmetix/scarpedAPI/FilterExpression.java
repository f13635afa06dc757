// Stand-in for the engine's FilterExpression: an immutable predicate over shapes, combined into new objects.
package de.jalmetix.scarpedAPI;

import java.util.function.Predicate;

/**
 * Wraps a shape predicate; FilterAnd and FilterOr return new short-circuiting combinations and
 * leave both operands unchanged.
 */
public class FilterExpression {
    private final Predicate<ShapeStore.Shape> predicate;

    public FilterExpression(boolean constant) {
        this.predicate = s -> constant;
    }

    FilterExpression(Predicate<ShapeStore.Shape> predicate) {
        this.predicate = predicate;
    }

    boolean matches(ShapeStore.Shape s) {
        return predicate.test(s);
    }

    public FilterExpression FilterAnd(FilterExpression other) {
        return new FilterExpression(predicate.and(other.predicate));
    }

    public FilterExpression FilterOr(FilterExpression other) {
        return new FilterExpression(predicate.or(other.predicate));
    }
}
