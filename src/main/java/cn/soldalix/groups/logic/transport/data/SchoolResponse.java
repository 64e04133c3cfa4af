/*
 * Returns school data, either as a single school, a list of schools or a list of school ids,
 * together with a ts value and a group id. A School holds its name, its province, city and area,
 * its campus, its type and open type, and an address. It can be parsed from and written to JSON on
 * its own through the Gson from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 获取学校信息
 */
public class SchoolResponse extends BaseResp {

    /**
     * Private, with only getTs, while the other top-level fields are public.
     */
    private Long ts;
    public School school;
    public List<School> schools;
    public List<Long>schoolIds;
    public String groupId;

    public School getSchool() {
        return school;
    }

    public List<School> getSchools() {
        return schools;
    }

    public Long getTs() {
        return ts;
    }

    public static class School {
        private String fullName;
        public String identify;
        private String areaFullName;
        private String avatar;
        private String groupId;
        /**
         * id and parentId are public boxed Longs that are read directly, while most other fields
         * are private behind getters.
         */
        public Long id;
        public String pinyin;
        private String name;
        public Long parentId;

        private String createTime;
        private String modifyTime;
        private String status;

        //区域
        private String areaName;
        private Long areaId;

        //校区
        private String campusId;
        private String campusName;

        //城市
        private String cityName;
        private Long cityId;

        //省
        private String provinceName;
        private Long provinceId;

        //学校类型
        private String schoolTypeName;
        private String schoolType;

        private String address;

        //学校号
        private String number;

        private String openType;
        private String openTypeName;

        private String description;

        public String getDescription() {
            return description;
        }

        /**
         * If Gson throws, the stack trace is printed and null is returned, so a malformed string
         * gives null.
         */
        public static School parse(String response) {

            School resp;
            try {
                Gson gson = GsonUtil.getGson();
                resp = gson.fromJson(response, School.class);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return resp;
        }

        public String getAddress() {
            return address;
        }

        public String getNumber() {
            return number;
        }

        public String getAreaFullName() {
            return areaFullName;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCampusId() {
            return campusId;
        }

        public String getCampusName() {
            return campusName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getGroupId() {
            return groupId;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSchoolType() {
            return schoolType;
        }

        public String getSchoolTypeName() {
            return schoolTypeName;
        }

        /**
         * Gson serializes fields, not getters, so private fields without accessors, such as
         * createTime and status, are written too. On failure it prints the stack trace and returns
         * null.
         */
        public String toJsonString() {

            try {
                Gson gson = GsonUtil.getGson();
                return gson.toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
