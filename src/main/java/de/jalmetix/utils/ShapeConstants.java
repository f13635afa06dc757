/*
 * String keys for shape categories and shape classes. The category values are lower-case plurals
 * and the class values are lower-case singulars.
 */
package de.jalmetix.utils;

public class ShapeConstants {
    public static final String ShapeCategorySlopes = "slopes"; //Pisten
    public static final String ShapeCategoryLifts = "lifts"; // Bergbahnen
    public static final String ShapeCategoryHuts = "huts"; //Einkehr
    public static final String ShapeCategorySnowParks = "snowparks";
    public static final String ShapeCategoryThemeTours = "themetours";
    public static final String ShapeCategoryFunSlopes = "funslopes"; // Schneespass
    public static final String ShapeCategoryFarmerMarkets = "farmermarkets"; // Genussangebote
    public static final String ShapeCategoryWineSkis = "wineskis"; // Weine

    /**
     * Class names, kept apart from the category keys above.
     */
    public static final String ShapeClassSlope = "slope";
    public static final String ShapeClassBus = "bus";
    public static final String ShapeClassLift = "lift";
}
