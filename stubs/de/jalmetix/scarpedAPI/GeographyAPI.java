// Stand-in for the engine's GeographyAPI (coordinate transforms): UTM on WGS84 and Gauss-Krueger on the
// Bessel ellipsoid (DHDN datum, 3-degree zones), both ways, computed with the transverse Mercator series.
package de.jalmetix.scarpedAPI;

public class GeographyAPI {
    /** DHDN -> WGS84 (Potsdam datum, position vector convention): m, arc seconds, ppm. */
    private static final double[] DHDN_TO_WGS84 = {598.1, 73.7, 418.2, 0.202, 0.045, -2.455, 6.7};

    public GeographyAPI(ScarpedApplication app) {
    }

    /** Gauss-Krueger: gkX = Rechtswert (easting with the zone number in front), gkY = Hochwert (northing). */
    public void transformGeodeticToGK(GeodCoordDouble pos, double[] gkX, double[] gkY) {
        double[] xyz = GeoMath.toCartesian(GeoMath.WGS84_A, GeoMath.WGS84_F, pos.getLat(), pos.getLon(), 0);
        double[] p = DHDN_TO_WGS84;
        xyz = GeoMath.helmert(xyz, -p[0], -p[1], -p[2], -p[3], -p[4], -p[5], -p[6]);
        double[] bessel = GeoMath.toGeodetic(GeoMath.BESSEL_A, GeoMath.BESSEL_F, xyz);
        long zone = Math.round(bessel[1] / 3.0);
        double[] en = GeoMath.tmForward(GeoMath.BESSEL_A, GeoMath.BESSEL_F, 1.0, zone * 3.0, zone * 1000000.0 + 500000.0, 0,
                bessel[0], bessel[1]);
        gkX[0] = en[0];
        gkY[0] = en[1];
    }

    public GeodCoordDouble transformGKtoGeodetic(double x, double y) {
        long zone = (long) Math.floor(x / 1000000.0);
        double[] ll = GeoMath.tmInverse(GeoMath.BESSEL_A, GeoMath.BESSEL_F, 1.0, zone * 3.0, zone * 1000000.0 + 500000.0, 0, x, y);
        double[] xyz = GeoMath.toCartesian(GeoMath.BESSEL_A, GeoMath.BESSEL_F, ll[0], ll[1], 0);
        double[] p = DHDN_TO_WGS84;
        xyz = GeoMath.helmert(xyz, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
        double[] wgs = GeoMath.toGeodetic(GeoMath.WGS84_A, GeoMath.WGS84_F, xyz);
        return new GeodCoordDouble(wgs[0], wgs[1]);
    }

    /** UTM zone of a position, with the Norway and Svalbard exceptions. */
    static long utmZone(double lat, double lon) {
        long zone = (long) Math.floor((lon + 180) / 6) + 1;
        if (zone > 60) {
            zone = 60;
        }
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
            zone = 32;
        }
        if (lat >= 72 && lat < 84) {
            if (lon >= 0 && lon < 9) zone = 31;
            else if (lon >= 9 && lon < 21) zone = 33;
            else if (lon >= 21 && lon < 33) zone = 35;
            else if (lon >= 33 && lon < 42) zone = 37;
        }
        return zone;
    }

    /** {easting, northing} of a position in the given UTM zone (southern positions get the 10 000 km false northing). */
    static double[] toUTM(double lat, double lon, long zone) {
        return GeoMath.tmForward(GeoMath.WGS84_A, GeoMath.WGS84_F, 0.9996, zone * 6.0 - 183.0, 500000.0,
                lat < 0 ? 10000000.0 : 0, lat, lon);
    }

    /** False outside the UTM latitudes (80 S .. 84 N). */
    public boolean transformGeodeticToUTM(double lat, double lon, double[] easting, double[] northing, long[] zone) {
        if (!(lat >= -80 && lat <= 84) || !(lon >= -180 && lon <= 180)) {
            return false;
        }
        long z = utmZone(lat, lon);
        double[] en = toUTM(lat, lon, z);
        easting[0] = en[0];
        northing[0] = en[1];
        zone[0] = z;
        return true;
    }

    /** Northern hemisphere (x = easting, y = northing); invalid for a zone outside 1..60 or a result outside UTM. */
    public GeodCoordDouble transformUTMtoGeodetic(Vector3d utm, long zone) {
        if (zone < 1 || zone > 60 || !(utm.getX() > 0 && utm.getX() < 1000000) || !(utm.getY() >= 0 && utm.getY() < 10000000)) {
            return new GeodCoordDouble();
        }
        double[] ll = GeoMath.tmInverse(GeoMath.WGS84_A, GeoMath.WGS84_F, 0.9996, zone * 6.0 - 183.0, 500000.0, 0,
                utm.getX(), utm.getY());
        if (!(ll[0] >= 0 && ll[0] <= 84)) {
            return new GeodCoordDouble();
        }
        return new GeodCoordDouble(ll[0], ll[1]);
    }
}
