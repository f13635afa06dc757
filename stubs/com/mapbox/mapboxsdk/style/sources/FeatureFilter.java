// Part of the Mapbox 6.8.1 stand-in (no class of the SDK): evaluates a filter expression on a feature,
// the work the native libmapbox-gl did for querySourceFeatures. Knows the decision, lookup and comparison
// operators of the style spec that filters use.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Walks the expression's nested array form recursively: the first element names the operator and
 * the remaining elements are evaluated as operands, while a null filter matches every feature.
 * Numeric property values become doubles, so == compares numbers by value whatever their boxed
 * type. Any operator outside the handled set throws.
 */
public final class FeatureFilter {

    private FeatureFilter() {
    }

    public static boolean matches(Expression filter, Feature feature) {
        return filter == null || Boolean.TRUE.equals(eval(filter.toArray(), feature));
    }

    private static Object eval(Object node, Feature feature) {
        if (!(node instanceof Object[])) {
            return node;
        }
        Object[] a = (Object[]) node;
        if (a.length == 0) {
            return null;
        }
        String op = String.valueOf(a[0]);
        switch (op) {
            case "literal":
                return a[1];
            case "get":
                return value(feature.getProperty(String.valueOf(eval(a[1], feature))));
            case "has":
                return feature.hasProperty(String.valueOf(eval(a[1], feature)));
            case "!has":
                return !feature.hasProperty(String.valueOf(eval(a[1], feature)));
            case "id":
                return feature.id();
            case "geometry-type":
                return feature.geometry() == null ? null : feature.geometry().type();
            case "!":
                return !Boolean.TRUE.equals(eval(a[1], feature));
            case "all":
                for (int i = 1; i < a.length; i++) {
                    if (!Boolean.TRUE.equals(eval(a[i], feature))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 1; i < a.length; i++) {
                    if (Boolean.TRUE.equals(eval(a[i], feature))) {
                        return true;
                    }
                }
                return false;
            case "==":
                return same(eval(a[1], feature), eval(a[2], feature));
            case "!=":
                return !same(eval(a[1], feature), eval(a[2], feature));
            case "<":
            case "<=":
            case ">":
            case ">=":
                return compare(op, eval(a[1], feature), eval(a[2], feature));
            case "to-string":
                Object v = eval(a[1], feature);
                return v == null ? "" : String.valueOf(v);
            case "to-number":
                Object n = eval(a[1], feature);
                return n instanceof Number ? n : Double.valueOf(String.valueOf(n));
            default:
                throw new IllegalArgumentException("filter operator not supported: " + op);
        }
    }

    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        return e.toString();
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        }
        return x == null ? y == null : x.equals(y);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(String op, Object x, Object y) {
        int c;
        if (x instanceof Number && y instanceof Number) {
            c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        } else if (x instanceof Comparable && y != null && x.getClass() == y.getClass()) {
            c = ((Comparable) x).compareTo(y);
        } else {
            return false;
        }
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }
}
