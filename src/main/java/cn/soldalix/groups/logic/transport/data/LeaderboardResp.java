/*
 * Carries a paged leaderboard: rank pools per app type, the ranked users of the current page,
 * subscribed groups and praises, plus a subscription flag and a timestamp. Paging is reported by
 * currentPage and an Integer hasNextPage rather than a boolean. Most nested types have only
 * getters and are filled by deserialization, while AppGroupRef has only setters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 排行榜
 */

public class LeaderboardResp extends BaseResp {

    private String hasSubscribe;
    private List<RankPool> pools;
    private Integer currentPage;
    /**
     * ts has no getter, so it is only reachable through reflection.
     */
    private Long ts;
    private List<RankUser> datas;
    /**
     * A numeric flag rather than a boolean; it is null when the response leaves it out.
     */
    private Integer hasNextPage;
    private List<SubscribeGroup> subscribe;
    private List<PraiseInfo> praises;
    private String value;

    public String getHasSubscribe() {
        return hasSubscribe;
    }

    public List<RankPool> getPools() {
        return pools;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public List<RankUser> getDatas() {
        return datas;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public List<SubscribeGroup> getSubscribe() {
        return subscribe;
    }

    public List<PraiseInfo> getPraises() {
        return praises;
    }

    public String getValue() {
        return value;
    }

    /**
     * Static nested row for one pool, linked to its category by categoryId and to its parent by
     * parentAppType; score is stored but has no getter.
     */
    public static class RankPool {
        private Long categoryId;
        private String appType;
        private String parentAppType;
        private String appTypeName;
        private String ranking;
        private String avatar;
        private String score;
        private List<String> medals;
        public String getAppType() {
            return appType;
        }
        public String getAppTypeName() {
            return appTypeName;
        }
        public String getRanking() {
            return ranking;
        }
        public List<String> getMedals() {
            return medals;
        }
        public String getAvatar() {
            return avatar;
        }
        public Long getCategoryId() {
            return categoryId;
        }

        public String getParentAppType() {
            return parentAppType;
        }
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing LeaderboardResp; rank is a
     * nullable Integer, score stays a String and userId has no getter.
     */
    public class RankUser {
        private Integer rank;
        private String userName;
        private String className;
        private String avatar;
        private Long userId;
        private String score;
        private List<String> medals;
        public String getAvatar() {
            return avatar;
        }
        public String getClassName() {
            return className;
        }
        public List<String> getMedals() {
            return medals;
        }
        public Integer getRank() {
            return rank;
        }
        public String getScore() {
            return score;
        }
        public String getUserName() {
            return userName;
        }
    }

    /**
     * Has setters for groupId and userId but no getters; apptype has no setter, and all three ids
     * are strings.
     */
    public static class AppGroupRef {
        private String apptype;
        private String groupId;
        private String userId;

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Inner row for one subscribed group; isChild is a nullable Integer flag and groupType has no
     * getter.
     */
    public class SubscribeGroup {
        private Long id;
        private Long userId;
        private String name;
        private String groupId;
        private String groupType;
        private Integer isChild;
        private String status;
        private String sourceId;

        public String getGroupId() {
            return groupId;
        }
        public Long getId() {
            return id;
        }
        public Integer getIsChild() {
            return isChild;
        }
        public String getName() {
            return name;
        }
        public String getStatus() {
            return status;
        }
        public Long getUserId() {
            return userId;
        }
        public String getSourceId() {
            return sourceId;
        }

    }


}
