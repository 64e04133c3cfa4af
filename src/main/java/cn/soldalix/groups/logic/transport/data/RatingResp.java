package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RatingResp extends BaseResp {

    /**
     * RatingRecord serves the single rating, every list here, and the items inside sets and
     * ratingRecord.
     */
    public RatingRecord groupRating;

    public List<RatingRecord> groupRecords;
    public List<RatingRecord> ratingRecords;

    private List<CategoryResp.Category> parents;

    public RatingRecord ratingRecord;

    private List<RatingRecord> ratings;

    public List<RatingRecord> statistics;

    /**
     * total is text, not a number.
     */
    private String total;

    public RatingSetting sets;
    public static class RatingSetting {

        public String method;
        public MetaData methodMeta;
        public List<RatingRecord> ratingItems;
        public String ratingLevel;
        public String systemRating;
    }

    public static class RatingRecord {
        public List<RatingRecord> ratingItems;
        /**
         * totalScore is a String as well, so it must be parsed before any arithmetic.
         */
        public String totalScore;
        public String ratingMethod;

	}
}
