package cn.soldalix.groups.logic;

/** A position fix of the device, and the callback that receives one. */
public final class Locator {

    private Locator() {
    }

    /** Told once a fix is found, or with a null result when none could be had. */
    public interface Callback {
        void onLocated(int code, Result result);
    }

    /** One fix: latitude and longitude in degrees. */
    public static class Result {
        private final double latitude;
        private final double longitude;

        public Result(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
