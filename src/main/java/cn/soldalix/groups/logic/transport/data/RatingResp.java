package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RatingResp extends BaseResp {

    /**
     * RatingEntry serves the single rating, every list here, and the items inside sets and
     * ratingRecord.
     */
    public RatingEntry groupRating;

    public List<RatingEntry> groupRecords;
    public List<RatingEntry> ratingRecords;

    private List<CategoryResp.Category> parents;

    public RatingRecord ratingRecord;

    private List<RatingEntry> ratings;

    public List<RatingEntry> statistics;

    /**
     * total is text, not a number.
     */
    private String total;

    public RatingSetting sets;
    public static class RatingSetting {

        public String method;
        public MetaData methodMeta;
        public List<RatingEntry> ratingItems;
        public String ratingLevel;
        public String systemRating;
    }

    public static class RatingRecord {
        public List<RatingEntry> ratingItems;
        /**
         * totalScore is a String as well, so it must be parsed before any arithmetic.
         */
        public String totalScore;
        public String ratingMethod;

	}
}
