/*
 * Holds dormitory assignment data: places as DormitoryPlace and students as DormitoryUser, both
 * extending TypedItem. A place holds its residents in relations and can nest further places in
 * placeList, so places form a tree. The top-level lists expose the user relations and the places
 * directly as public fields.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 宿舍分配
 */

public class DormitoryData extends BaseResp {

    public List<DormitoryUser> dormitoryUserRelations;

    /**
     * 楼栋对象
     */
    public static class DormitoryPlace extends TypedItem {

        public Integer id;
        public String name;
        public Integer count;
        /**
         * cid and cId are separate fields that differ only in case. Gson maps each to its own key,
         * so renaming either one changes which value it receives.
         */
        public Integer cid;
        public String cname;
        public Integer categoryId;
        public String floorName;
        public String floorNum;
        public Integer cId;
        public String type;
        public String status;
        public String createTime;
        public String modifyTime;
        public Integer schoolId;
        public String groupId;
        /**
         * Nested DormitoryUser entries for this place, while placeList holds child places of the
         * same type.
         */
        public List<DormitoryUser> relations;
        public List<DormitoryPlace> placeList;
    }

    /**
     * 学生对象
     */
    public static class DormitoryUser extends TypedItem {

        public Integer id;
        public String userId;
        public String name;
        public String avatar;
        public Integer placeId;
        public String placeName;
        public Integer schoolId;
        public String groupId;
        public String groupName;
        public Integer cId;
        public String floorName;
        public String status;
        public String createTime;
    }

    public List<DormitoryPlace> dormitoryPlaceList;
}
