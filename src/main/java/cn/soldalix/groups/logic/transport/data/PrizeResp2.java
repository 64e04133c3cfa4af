/*
 * Response with a user's score totals and a list of prizes, each carrying integral and count
 * values.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PrizeResp2 extends BaseResp {

    public UserScore userScore;
    public List<Prize> prizes;

    /**
     * Primitive ints, so missing scores read as 0.
     */
    public static class UserScore {
        public int totalScore;
        public int remainScore;
        public int changeScore;

    }
    public static class Prize {
        public Long id;
        public String name;
        public String logo;
        public int integral;
        public int count;
        public String type;
        public String groupId;
        public String schoolId;
        
    }
}
