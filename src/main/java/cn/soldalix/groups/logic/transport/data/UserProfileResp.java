/*
 * Wraps one customer profile, CustomerInfo, read from and written to JSON through the Gson
 * instance from GsonUtil. Both directions return null on failure after printing the stack trace.
 * CustomerInfo holds contact details, an Address position, region ids and names, sales-related
 * fields and a list of ContactInfo. Setters cover name, mobile, email, address, introduce,
 * website, contacts, level and resource count, while the public region and sales fields are
 * accessed directly. A caller can load a profile with parse, change it and serialize it again with
 * toJson.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class UserProfileResp {

    private CustomerInfo user;

    /**
     * Catches every exception, so a malformed string yields null instead of an error.
     */
    public static UserProfileResp parse(String jsonStr) {
        try {
            return GsonUtil.getGson().fromJson(jsonStr, UserProfileResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CustomerInfo getUser() {
        return user;
    }

    public void setUser(CustomerInfo user) {
        this.user = user;
    }

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static class CustomerInfo {
        private String name;

        private String mobile;

        private String phone;

        /**
         * position holds a structured Address, kept separate from the address string.
         */
        private Address position;

        private String address;

        private String introduce;

        private String website;

        private String weixin;

        private String email;

        /**
         * The ids and names come in matching area, city and province levels, and all of them are
         * public, so callers set and read each level directly.
         */
        public String areaId; // 省, 市, 区

        public String cityId;

        public String provinceId;

        public String area; // 省, 市, 区

        public String city;

        public String province;

        public String region;


        /**
         * sourceType, coopProgress and weChatGroupJoined are boxed Integers and may be null when
         * absent, while salesAmount and companySize are strings.
         */
        public Integer sourceType; // 客户来源

        public String salesAmount; // 销售额

        public String companySize; // 公司规模

        public String majorProduct; // 主营产品

        public Integer coopProgress; // 合作进展

        public Integer weChatGroupJoined; // 是否加入群聊

        private String district;

        private List<ContactInfo> contacts;

        private Long levelId;

        private Long agentId;

        private Integer resourceNum;

        private String levelName;

        public String getAddress() {
            return address;
        }

        public void setResourceNum(Integer resourceNum) {
            this.resourceNum = resourceNum;
        }

        public void setLevelId(Long levelId) {
            this.levelId = levelId;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Replaces the whole list; getContacts returns this same list, so changes made through it
         * affect this object.
         */
        public void setContacts(List<ContactInfo> contacts) {
            this.contacts = contacts;
        }

        public Long getAgentId() {
            return agentId;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public List<ContactInfo> getContacts() {
            return contacts;
        }

        public void setIntroduce(String introduce) {
            this.introduce = introduce;
        }

        public String getEmail() {
            return email;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        public String getIntroduce() {
            return introduce;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public Long getLevelId() {
            return levelId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLevelName() {
            return levelName;
        }

        public void setWebsite(String website) {
            this.website = website;
        }

        public String getMobile() {
            return mobile;
        }

        public String getName() {
            return name;
        }

        public Address getPosition() {
            return position;
        }

        public Integer getResourceNum() {
            return resourceNum;
        }

        public String getWebsite() {
            return website;
        }

        public String getWeixin() {
            return weixin;
        }
    }
}
