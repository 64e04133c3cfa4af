/*
 * Response listing venue-type ranges. Each range keeps id and placeId equal through every
 * constructor and carries a checked state for selection.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.annotations.Expose;

import java.util.List;

@SuppressWarnings("unused")
public class PlaceListResp2 extends BaseResp {

    private List<PlaceRange> places;

    public List<PlaceRange> getPlaces() {
        return places;
    }

    public static class PlaceRange {
        /**
         * Every constructor writes the same value into id and placeId; only deserialization can
         * make them differ.
         */
        private int id; // 场地类型id(placeId)
        private int placeId; // 场地类型id
        private String name; // 场地类型名称
        private String groupId; // 校区id
        private Long schoolId;  // 学校ID

        @Expose
        public boolean isChecked; //当前场地选择状态

        /**
         * Builds a range that carries only the id; TimeRange uses this to strip name, group and
         * checked state before sending.
         */
        public PlaceRange(int placeId) {
            this.placeId = placeId;
            this.id = placeId;
        }

        public PlaceRange(int id, String name) {
            this.id = id;
            this.placeId = id;
            this.name = name;
        }

        /**
         * Sets both ids from one argument; for example, new PlaceRange(3, "Hall", true) gives id
         * 3, placeId 3, name "Hall" and isChecked true.
         */
        public PlaceRange(int id, String name, boolean isChecked) {
            this.id = id;
            this.placeId = id;
            this.name = name;
            this.isChecked = isChecked;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
