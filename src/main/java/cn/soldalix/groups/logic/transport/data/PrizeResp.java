/*
 * Carries a list of prizes, each with its point cost, count, expiry and logo, together with a
 * ScoreSummary of total, remaining and changed scores.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PrizeResp extends BaseResp  {

    private List<Prize> prizes;

    public List<Prize> getPrizes() {
        return prizes;
    }

    public class Prize {
        private Long id;

        private String name;

        private String logo;

        /**
         * integral and count are primitive ints, so missing keys read as 0 rather than null.
         */
        private int integral;

        private String expireDate;

        private int count;

        private String groupId;

        private String status;

        public int getCount() {
            return count;
        }

        public String getExpireDate() {
            return expireDate;
        }

        public Long getId() {
            return id;
        }

        public int getIntegral() {
            return integral;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }
    }
    public ScoreSummary userScore;

    public static class ScoreSummary {
        /**
         * The score values are strings, so arithmetic on them needs parsing first.
         */
        public String totalScore;
        public String remainScore;
        public String changeScore;
    }

}
