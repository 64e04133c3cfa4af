package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class DormRatingData extends BaseResp {
    public cn.soldalix.groups.logic.transport.data.RatingRecord dormitoryRating;
    public List<cn.soldalix.groups.logic.transport.data.RatingRecord> dormitoryRatingStatistics;
    public Boolean hasAuth;
    public MetaData methodMetaData;
    public List<Place> places;
    public DormRatingData.RatingRecord ratingRecord;
    public DormRatingData.RatingSets sets;

    public static class Place implements Serializable {
        public String description;
        public String floorName;
        public String floorNum;
        public String groupId;
        public String id;
        public Boolean isSection;
        public String name;
    }

    public static class RatingRecord implements Serializable {
        public List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratingItems;
        public String ratingMethod;
        public String totalScore;
    }

    public static class RatingSets implements Serializable {
        public MetaData methodMeta;
        public List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratingItems;
    }
}
