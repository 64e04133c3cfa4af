/*
 * Venue response and request entities: grouped venue items for a list adapter, timetable entries
 * built from week, role and venue selections, and stream or file URLs. A TimeTable is filled
 * through setters and turned into JSON with toJson, or rebuilt from JSON with fromJson. Selection
 * objects use Boolean flags, so a flag may be true, false or unset.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

@SuppressWarnings("unused")
public class PlaceResp extends BaseResp {

    /**
     * 场地列表
     */
    private List<PlaceGroup> datas;

    /**
     * 时间表
     */
    private List<TimeTable> timeTables;

    /**
     * Venue item for a multi-type list adapter; the adapter reads getItemType to pick the view
     * layout for each row.
     */
    public static class PlaceItem implements MultiItemEntity {
        private Long id;
        private String name;
        private String logo;
        private Integer itemType;
        /**
         * Has no accessor, so it is read and written only through reflection.
         */
        private Long placeId;

        public void setItemType(Integer itemType) {
            this.itemType = itemType;
        }

        public Long getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        @Override
        public int getItemType() {
            // The stored number is not returned: a null itemType gives 1 and any set value gives
            // 0, so setItemType(5) makes getItemType return 0.
            if (null == itemType) {
                return 0x01;
            }
            return 0;
        }
    }

    /**
     * Named group of venue items; children holds the items shown under that group.
     */
    public static class PlaceGroup {
        private String name;
        private List<PlaceItem> children;

        public List<PlaceItem> getChildren() {
            return children;
        }

        public String getName() {
            return name;
        }

    }

    public List<PlaceGroup> getDatas() {
        return datas;
    }

    /**
     * Lets the caller replace the timetable list, for example after building entries locally.
     */
    public void setTimeTables(List<TimeTable> timeTables) {
        this.timeTables = timeTables;
    }

    public List<TimeTable> getTimeTables() {
        return timeTables;
    }

    /**
     * fileId, fileUrl and flv have no accessors; only watchUrl is read through a getter.
     */
    private String fileId;

    private String fileUrl;

    private String flv;

    private String watchUrl;

    /**
     * 创建时间表所需参数的实体
     */
    public static class TimeTable {

        /**
         * 状态
         */
        private String status;
        /**
         * 课程表ID
         */
        private Long id;
        /**
         * 学校ID
         */
        private Long schoolId;
        /**
         * 开始时间
         */
        private String startTime;
        /**
         * 结束时间
         */
        private String endTime;
        /**
         * 标题
         */
        private String title;

        /**
         * Selections for the timetable; setters replace each whole list rather than merging into
         * it.
         */
        private List<WeekSelect> weeks;
        private List<RoleSelect> roles;
        private List<PlaceSelect> places;

        /**
         * 解析成TimeTable
         */
        @SuppressWarnings("unused")
        public static TimeTable fromJson(String s) {
            // Returns null after printing the stack trace when parsing fails, so callers cannot
            // tell bad input from an empty result without a check.
            try {
                return GsonUtil.getGson().fromJson(s, TimeTable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getEndTime() {
            return endTime;
        }


        public void setRoles(List<RoleSelect> roles) {
            this.roles = roles;
        }

        public List<PlaceSelect> getPlaces() {
            return places;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setWeeks(List<WeekSelect> weeks) {
            this.weeks = weeks;
        }

        public List<RoleSelect> getRoles() {
            return roles;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getTitle() {
            return title;
        }

        public List<WeekSelect> getWeeks() {
            return weeks;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public Long getId() {
            return id;
        }

        /**
         * schoolId and status have setters but no getters, so they are only written and then
         * serialized.
         */
        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setPlaces(List<PlaceSelect> places) {
            this.places = places;
        }

        /**
         * Serializes the whole entry, including the week, role and venue lists; any failure is
         * printed and null is returned instead of a string.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * One weekday option with a code, a display name and a nullable selected flag.
     */
    public static class WeekSelect {

        /**
         * Has no accessor, so it is set only by deserialization.
         */
        private Long id;
        /**
         * 星期几
         */
        private String week;
        /**
         * 星期几中文
         */
        private String weekName;
        /**
         * 是否被选择
         */
        private Boolean selected;

        /**
         * Returns the Boolean as is; unboxing a null value into a boolean throws
         * NullPointerException.
         */
        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public String getWeekName() {
            return weekName;
        }

        public void setWeek(String week) {
            this.week = week;
        }

        public void setWeekName(String weekName) {
            this.weekName = weekName;
        }
    }

    /**
     * One role option; type has a setter only and id has no accessor.
     */
    public static class RoleSelect {

        private String type;

        /**
         * 角色名称
         */
        private String roleName;
        private Long id;
        private Boolean selected;

        public String getRoleName() {
            return roleName;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One venue option; id and placeId are separate Long fields, each with its own setter.
     */
    public static class PlaceSelect {

        private Long id;

        private Long placeId;

        private String placeName;

        private Boolean selected;

        public Long getId() {
            return id;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }

        public void setPlaceId(Long placeId) {
            this.placeId = placeId;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public String getPlaceName() {
            return placeName;
        }

    }

    public String getWatchUrl() {
        return watchUrl;
    }
}
