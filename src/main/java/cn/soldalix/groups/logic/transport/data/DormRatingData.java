package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DormRatingData extends BaseResp {
    public RatingRecord dormitoryRating;
    public List<RatingRecord> dormitoryRatingStatistics;
    public Boolean hasAuth;
    public MetaData methodMetaData;
    public List<Place> places;
    public DormRatingData.RatingRecord ratingRecord;
    public DormRatingData.RatingSets sets;

    public static class Place {
        public String description;
        public String floorName;
        public String floorNum;
        public String groupId;
        public Long id;
        public boolean isSection;
        public String name;
    }

    public static class RatingRecord {
        public List<RatingRecord> ratingItems;
        public String ratingMethod;
        public String totalScore;
    }

    public static class RatingSets {
        public MetaData methodMeta;
        public List<RatingRecord> ratingItems;
    }
}
