// Stand-in helper of the engine's geodesy (no counterpart in the app's API): distances on the sphere,
// local metric offsets, polyline lengths and the transverse Mercator projection (Krueger series) that
// GeographyAPI (UTM, Gauss-Krueger) and ShapeDatabaseAPI (geometry in an SRS) use.
package de.jalmetix.scarpedAPI;

final class GeoMath {
    static final double EARTH_RADIUS = 6371008.8;

    /** WGS84 ellipsoid. */
    static final double WGS84_A = 6378137.0;
    static final double WGS84_F = 1.0 / 298.257223563;
    /** Bessel 1841 ellipsoid (DHDN, Gauss-Krueger). */
    static final double BESSEL_A = 6377397.155;
    static final double BESSEL_F = 1.0 / 299.1528128;

    private GeoMath() {
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** East/north offset in metres of (lat, lon) from (lat0, lon0), valid for the short distances of a region. */
    static double[] toLocal(double lat0, double lon0, double lat, double lon) {
        double east = Math.toRadians(lon - lon0) * EARTH_RADIUS * Math.cos(Math.toRadians(lat0));
        double north = Math.toRadians(lat - lat0) * EARTH_RADIUS;
        return new double[]{east, north};
    }

    /** Inverse of toLocal: {lat, lon}. */
    static double[] fromLocal(double lat0, double lon0, double east, double north) {
        double lat = lat0 + Math.toDegrees(north / EARTH_RADIUS);
        double lon = lon0 + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(lat0))));
        return new double[]{lat, lon};
    }

    /** Length in metres of a polyline given as {lat, lon, h} rows (horizontal). */
    static double length(double[][] pts) {
        double len = 0;
        for (int i = 1; i < pts.length; i++) {
            len += distance(pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1]);
        }
        return len;
    }

    /**
     * Horizontal distance in metres from (lat, lon) to a polyline of {lat, lon, h} rows; with
     * outParam non-null, outParam[0] gets the index of the nearest segment (or point).
     */
    static double distanceToPolyline(double lat, double lon, double[][] pts, int[] outIndex) {
        if (pts.length == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double best = Double.POSITIVE_INFINITY;
        int bestIndex = 0;
        if (pts.length == 1) {
            best = distance(lat, lon, pts[0][0], pts[0][1]);
        }
        for (int i = 1; i < pts.length; i++) {
            double[] a = toLocal(lat, lon, pts[i - 1][0], pts[i - 1][1]);
            double[] b = toLocal(lat, lon, pts[i][0], pts[i][1]);
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double len2 = dx * dx + dy * dy;
            double t = len2 > 0 ? Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len2)) : 0;
            double px = a[0] + t * dx, py = a[1] + t * dy;
            double d = Math.sqrt(px * px + py * py);
            if (d < best) {
                best = d;
                bestIndex = i - 1;
            }
        }
        if (outIndex != null) {
            outIndex[0] = bestIndex;
        }
        return best;
    }

    /**
     * Transverse Mercator on an ellipsoid (Krueger series to n^4, sub-millimetre inside a zone).
     * Forward: {easting, northing} of (lat, lon) in degrees.
     */
    static double[] tmForward(double a, double f, double k0, double lon0, double falseEasting, double falseNorthing,
                              double lat, double lon) {
        double n = f / (2 - f);
        double n2 = n * n, n3 = n2 * n, n4 = n3 * n;
        double bigA = a / (1 + n) * (1 + n2 / 4 + n4 / 64);
        double[] alpha = {
                n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180,
                13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440,
                61 * n3 / 240 - 103 * n4 / 140,
                49561 * n4 / 161280};
        double e = 2 * Math.sqrt(n) / (1 + n);
        double phi = Math.toRadians(lat);
        double dl = Math.toRadians(lon - lon0);
        double sinPhi = Math.sin(phi);
        double t = Math.sinh(atanh(sinPhi) - e * atanh(e * sinPhi));
        double xiP = Math.atan2(t, Math.cos(dl));
        double etaP = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
        double xi = xiP, eta = etaP;
        for (int j = 1; j <= 4; j++) {
            xi += alpha[j - 1] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP);
            eta += alpha[j - 1] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP);
        }
        return new double[]{falseEasting + k0 * bigA * eta, falseNorthing + k0 * bigA * xi};
    }

    /** Inverse transverse Mercator: {lat, lon} in degrees. */
    static double[] tmInverse(double a, double f, double k0, double lon0, double falseEasting, double falseNorthing,
                              double easting, double northing) {
        double n = f / (2 - f);
        double n2 = n * n, n3 = n2 * n, n4 = n3 * n;
        double bigA = a / (1 + n) * (1 + n2 / 4 + n4 / 64);
        double[] beta = {
                n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360,
                n2 / 48 + n3 / 15 - 437 * n4 / 1440,
                17 * n3 / 480 - 37 * n4 / 840,
                4397 * n4 / 161280};
        double[] delta = {
                2 * n - 2 * n2 / 3 - 2 * n3 + 116 * n4 / 45,
                7 * n2 / 3 - 8 * n3 / 5 - 227 * n4 / 45,
                56 * n3 / 15 - 136 * n4 / 35,
                4279 * n4 / 630};
        double xi = (northing - falseNorthing) / (k0 * bigA);
        double eta = (easting - falseEasting) / (k0 * bigA);
        double xiP = xi, etaP = eta;
        for (int j = 1; j <= 4; j++) {
            xiP -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaP -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xiP) / Math.cosh(etaP));
        double phi = chi;
        for (int j = 1; j <= 4; j++) {
            phi += delta[j - 1] * Math.sin(2 * j * chi);
        }
        double lon = lon0 + Math.toDegrees(Math.atan2(Math.sinh(etaP), Math.cos(xiP)));
        return new double[]{Math.toDegrees(phi), lon};
    }

    /** Geodetic (degrees, metres) to earth-centred cartesian on the given ellipsoid. */
    static double[] toCartesian(double a, double f, double lat, double lon, double h) {
        double e2 = f * (2 - f);
        double phi = Math.toRadians(lat), lam = Math.toRadians(lon);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        return new double[]{
                (nu + h) * Math.cos(phi) * Math.cos(lam),
                (nu + h) * Math.cos(phi) * Math.sin(lam),
                (nu * (1 - e2) + h) * Math.sin(phi)};
    }

    /** Earth-centred cartesian to geodetic {lat, lon, h} on the given ellipsoid (iterative). */
    static double[] toGeodetic(double a, double f, double[] xyz) {
        double e2 = f * (2 - f);
        double p = Math.hypot(xyz[0], xyz[1]);
        double lon = Math.atan2(xyz[1], xyz[0]);
        double phi = Math.atan2(xyz[2], p * (1 - e2));
        double h = 0;
        for (int i = 0; i < 10; i++) {
            double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            h = p / Math.cos(phi) - nu;
            phi = Math.atan2(xyz[2], p * (1 - e2 * nu / (nu + h)));
        }
        return new double[]{Math.toDegrees(phi), Math.toDegrees(lon), h};
    }

    /**
     * Seven-parameter Helmert transform (position vector convention): translations in metres,
     * rotations in arc seconds, scale in ppm.
     */
    static double[] helmert(double[] xyz, double tx, double ty, double tz, double rxSec, double rySec, double rzSec, double ppm) {
        double rx = Math.toRadians(rxSec / 3600), ry = Math.toRadians(rySec / 3600), rz = Math.toRadians(rzSec / 3600);
        double s = 1 + ppm * 1e-6;
        double x = xyz[0], y = xyz[1], z = xyz[2];
        return new double[]{
                tx + s * (x - rz * y + ry * z),
                ty + s * (rz * x + y - rx * z),
                tz + s * (-ry * x + rx * y + z)};
    }

    static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
