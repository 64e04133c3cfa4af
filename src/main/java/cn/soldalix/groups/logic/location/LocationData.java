/*
 * Carries one location fix from LocationHelper: longitude and latitude plus city, district,
 * province and an address line, each with a getter. LocationHelper fills one instance per helper
 * and hands that same object to its callback on each fix.
 */
package cn.soldalix.groups.logic.location;

public class LocationData {

    private String city;
    private String district;
    private String address;
    private String province;

    /**
     * Both coordinates stay 0.0 until set.
     */
    private double longitude;
    private double latitude;

    public LocationData() {
    }

    public String getAddress() {
        return address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationType(int i) {
    }

    public void setAddress(String addrStr) {
        address = addrStr;
    }

    public String getCity() {
        return city;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCityCode(String cityCode) {

    }

    public double getLatitude() {
        return latitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public void setStreet(String street) {
    }

    public void setStreetNumber(String streetNumber) {
    }

    /**
     * Prints only the coordinates, longitude first, e.g. "{116.4,39.9}".
     */
    @Override
    public String toString() {
        return new StringBuilder().append("{").append(longitude).append(",")
                .append(latitude).append("}").toString();
    }
}
