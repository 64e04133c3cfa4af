// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), which no
// registry serves: the address found at a point (all null when nothing was found).
package com.baidu.mapapi.search.geocode;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {
    private final String address;
    private final AddressComponent addressDetail;
    private final LatLng location;

    public ReverseGeoCodeResult(String address, AddressComponent addressDetail, LatLng location) {
        this.address = address;
        this.addressDetail = addressDetail;
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }

    public static class AddressComponent implements Parcelable {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;

        public AddressComponent() {
        }

        protected AddressComponent(Parcel in) {
            province = in.readString();
            city = in.readString();
            district = in.readString();
            street = in.readString();
            streetNumber = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(province);
            dest.writeString(city);
            dest.writeString(district);
            dest.writeString(street);
            dest.writeString(streetNumber);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AddressComponent> CREATOR = new Creator<AddressComponent>() {
            @Override
            public AddressComponent createFromParcel(Parcel in) {
                return new AddressComponent(in);
            }

            @Override
            public AddressComponent[] newArray(int size) {
                return new AddressComponent[size];
            }
        };
    }
}
