// Stand-in for the engine's OrderExpression: an immutable sort order over shapes, made by ShapeDatabaseAPI.orderBy*.
package de.jalmetix.scarpedAPI;

import java.util.Comparator;

public class OrderExpression {
    final Comparator<ShapeStore.Shape> comparator;

    OrderExpression(Comparator<ShapeStore.Shape> comparator) {
        this.comparator = comparator;
    }
}
