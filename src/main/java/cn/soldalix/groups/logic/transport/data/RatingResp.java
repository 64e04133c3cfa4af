/*
 * Rating response exposing a single group rating, record lists, statistics and rating settings,
 * mostly as public fields; parents, ratings and total are private with no accessors.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RatingResp extends BaseResp {

    /**
     * RatingRecord serves the single rating, every list here, and the items inside sets and
     * ratingRecord.
     */
    public cn.soldalix.groups.logic.transport.data.RatingRecord groupRating;

    public List<cn.soldalix.groups.logic.transport.data.RatingRecord> groupRecords;
    public List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratingRecords;

    private List<CategoryResp.Category> parents;

    /**
     * The simple name here resolves to the nested RatingResp.RatingRecord declared below, because
     * a member type shadows the same-package class; the fully qualified fields use the
     * package-level class instead.
     */
    public RatingRecord ratingRecord;

    private List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratings;

    public List<cn.soldalix.groups.logic.transport.data.RatingRecord> statistics;

    private String total;

    public RatingSetting sets;
    /**
     * Settings for how rating is done: a method string with its metadata, the items to rate, a
     * level and a system flag, all kept as text.
     */
    public static class RatingSetting {

        public String method;
        public MetaData methodMeta;
        public List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratingItems;
        public String ratingLevel;
        public String systemRating;
    }

    /**
     * Its ratingItems use the package-level RatingRecord type, not this nested one.
     */
    public static class RatingRecord {
        public List<cn.soldalix.groups.logic.transport.data.RatingRecord> ratingItems;
        public String totalScore;
        public String ratingMethod;

	}
}
