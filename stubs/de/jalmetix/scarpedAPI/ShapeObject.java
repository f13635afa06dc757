// Stand-in for the engine's ShapeObject: one shape record of the shape database (see ShapeStore).
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class ShapeObject {
    private final ShapeStore.Shape shape;
    private final String iconFilename;

    /** shape null: the empty record the engine hands out for an unknown id. */
    ShapeObject(ShapeStore.Shape shape, ShapeDatabaseAPI db) {
        this.shape = shape;
        String icon = shape == null ? "" : db.iconOf(shape);
        this.iconFilename = icon.isEmpty() ? "" : db.imagesDir() + icon;
    }

    public BigInteger getID() {
        return shape == null ? scarpedAPI.getInvalidShapeID() : shape.id;
    }

    public String getName() {
        return shape == null ? "" : shape.name;
    }

    public String getCategory() {
        return shape == null ? "" : shape.category;
    }

    /** Absolute path of the shape's icon under <persistents>/images, "" without icon. */
    public String getIconFilename() {
        return iconFilename;
    }

    public boolean hasAttribute(String name) {
        return shape != null && shape.attributes.containsKey(name);
    }

    /** "" when absent. */
    public String getAttributeValue(String name) {
        return shape == null ? "" : shape.attr(name);
    }
}
