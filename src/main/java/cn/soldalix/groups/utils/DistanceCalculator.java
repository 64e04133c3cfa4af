/*
 * Computes the great-circle distance in metres between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere of radius 6378137 m.
 */
package cn.soldalix.groups.utils;

/**
 * Haversine算法(正矢计算法)
 */
public class DistanceCalculator {

    private static double toRadians(double d) {
        return d * Math.PI / 180;
    }

    public static double haversineDistance(double prevLatitude, double prevLongitude,
                                            double latitude, double longitude) {
        double C = 6378137;
        double Ra = C;
        double lat1 = toRadians(prevLatitude);
        double lat2 = toRadians(latitude);
        double diffLon = toRadians(prevLongitude) - toRadians(longitude);
        double s = Math.sin((lat1 - lat2) / 2);
        double c = Math.cos(lat1);
        double k = Math.cos(lat2);
        double w = Math.sin(diffLon / 2);
        // Example for (0,0) to (0,1): s = 0 and w = sin(0.0087266) ≈ 0.0087265, so the result is
        // about 0.0087266 · 2 · 6378137 ≈ 111319 m.
        return Math.asin(Math.sqrt(s * s + c * k * (w * w))) * 2 * Ra;
    }
}
