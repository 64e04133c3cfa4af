/*
 * Response that carries a list of places as untyped objects, plus a nested Places value type whose
 * equality and hash use both placeId and placeName.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaceListResp extends BaseResp implements Serializable {


    public ArrayList<Object> getPlaceList() {
        return datas;
    }

    public void setPlaceList(ArrayList<Object> datas) {
        this.datas = datas;
    }

    /**
     * Typed as Object, so elements read from JSON are whatever generic structure the parser builds
     * rather than Places instances; callers must convert them.
     */
    private ArrayList<Object> datas;


    @Override
    public String toString() {
        return "PlaceListResp{" +
                "PlaceList=" + datas +
                '}';
    }

    /**
     * An inner, non-static class, so every instance needs an enclosing PlaceListResp to be
     * created.
     */
    public class Places implements Serializable{
        private long placeId;
        private String placeName;

        public long getPlaceId() {
            return placeId;
        }

        public void setPlaceId(long placeId) {
            this.placeId = placeId;
        }

        public String getPlaceName() {
            return placeName;
        }

        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Places)) return false;

            Places places = (Places) o;

            if (placeId != places.placeId) return false;
            return placeName != null ? placeName.equals(places.placeName) : places.placeName == null;

        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits by XOR-ing its two halves. For placeId 5 and a null
            // name this gives 5, then 31 * 5 + 0 = 155.
            int result = (int) (placeId ^ (placeId >>> 32));
            result = 31 * result + (placeName != null ? placeName.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Places{" +
                    "placeId=" + placeId +
                    ", placeName='" + placeName + '\'' +
                    '}';
        }
    }

}
