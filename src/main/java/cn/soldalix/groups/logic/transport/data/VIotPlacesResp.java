package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VIotPlacesResp extends BaseResp {
    private List<VIotPlacesResp.VIotPlaceSection> sections;

    public List<VIotPlacesResp.VIotPlaceSection> getSections() {
        return sections;
    }

    public static class VIotPlace implements Serializable {
        private String count;
        private Long id;
        private String isHaveOpen;
        private String name;
        private Long schoolId;

        public String getCount() {
            return count;
        }

        public Long getId() {
            return id;
        }

        public String getIsHaveOpen() {
            return isHaveOpen;
        }

        public String getName() {
            return name;
        }

        public Long getSchoolId() {
            return schoolId;
        }

    }

    public static class VIotPlaceSection implements Serializable {
        private String name;
        private List<VIotPlacesResp.VIotPlace> places;

        public String getName() {
            return name;
        }

        public List<VIotPlacesResp.VIotPlace> getPlaces() {
            return places;
        }

    }
}
