/*
 * Carries a region lookup response: lists of areas, cities and provinces, plus an areaId and a ts
 * value, on top of the fields of BaseResp. Each of the nested Province, City and Area types can be
 * parsed from a JSON string and turned back into JSON with the shared Gson from GsonUtil. Their
 * parse methods print the stack trace of any exception and return null instead of throwing, so
 * callers must check for null.
 */
package cn.soldalix.groups.region.model;

import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.utils.GsonUtil;

import java.util.ArrayList;

public class RegionData extends BaseResp{

    /**
     * None of the lists has an initializer, so each stays null when the response omits its key;
     * check before iterating.
     */
    private ArrayList<Area> areas;

    private ArrayList<City> citys;

    private ArrayList<Province> provinces;

    private Long areaId;

    /**
     * Boxed Long that stays null when absent from the response.
     */
    private Long ts;

    public Long getAreaId() {
        return areaId;
    }

    public ArrayList<Area> getAreas() {
        return areas;
    }

    public ArrayList<City> getCitys() {
        return citys;
    }

    public ArrayList<Province> getProvinces() {
        return provinces;
    }

    public Long getTs() {
        return ts;
    }

    /**
     * Province exposes public fields and getters, so code may use either.
     */
    public static  class Province{
        public Long provinceId;
        public String province;

        /**
         * Gson returns null for null or empty input. Malformed JSON is caught and also yields
         * null, so a null result does not tell these cases apart.
         */
        public static Province parse(String response) {
            try {
                return GsonUtil.getGson().fromJson(response, Province.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getProvince() {
            return province;
        }

        public Long getProvinceId() {
            return provinceId;
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    public static  class City{
        private Long cityId;
        private String city;

        /**
         * Follows the same null-on-failure rule as Province.parse.
         */
        public static City parse(String response) {
            try {
                return GsonUtil.getGson().fromJson(response, City.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getCity() {
            return city;
        }

        public void setCityId(Long cityId) {
            this.cityId = cityId;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public Long getCityId() {
            return cityId;
        }

        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    /**
     * provinceName and areaName are plain fields filled alongside the parsed ids and are not
     * derived from them here.
     */
    public static class Area{
        public Long cityId;
        public String area;
        public Long areaId;

        public String provinceName;
        public String areaName;

        public static Area parse(String response) {
            try {
                return GsonUtil.getGson().fromJson(response, Area.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getArea() {
            return area;
        }

        public void setAreaId(Long areaId) {
            this.areaId = areaId;
        }

        public void setArea(String area) {
            this.area = area;
        }

        /**
         * Returns this so the call can be chained with other calls on the same Area.
         */
        public Area setProvinceName(String provinceName) {
            this.provinceName = provinceName;
            return this;
        }

        public Long getAreaId() {
            return areaId;
        }

        public void setCityId(Long cityId) {
            this.cityId = cityId;
        }

        public String getProvinceName() {
            return provinceName;
        }

        /**
         * Writes every field Gson sees, including provinceName and areaName when they are set.
         */
        public String toJsonString() {
            return GsonUtil.getGson().toJson(this);
        }
    }

}
