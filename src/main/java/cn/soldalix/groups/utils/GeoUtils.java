package cn.soldalix.groups.utils;

/**
 * Distances on the earth (see {@link GeoUtil}).
 */
public class GeoUtils {

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return GeoUtil.distance(lat1, lng1, lat2, lng2);
    }
}
