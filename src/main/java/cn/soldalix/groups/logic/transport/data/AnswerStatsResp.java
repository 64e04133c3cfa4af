/*
 * Carries answer statistics for one message as read from a response: a total, correct and
 * per-option rates, a spend time, per-team scores and a list of AnswerItem rows. Each AnswerItem
 * is either one answerer's result or a team row whose children list gathers member rows through
 * addChild. AnswerItem getters turn absent values into defaults: Constants.SelectionMode.NONE for
 * the challenger team, 0 for the correct ratio and false for the team flag. AnswerItem equality
 * and hashing rest on userId, so hashed collections treat two items with the same non-null userId
 * as one.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnswerStatsResp  extends BaseResp {


    private int answerTotal;

    private Long msgId;
    public List<AnswerItem> getAnswers() {
        return answers;
    }
    private String url;
    public int getAnswerTotal() {
        return answerTotal;
    }
    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
    public void setAnswers(List<AnswerItem> answers) {
        this.answers = answers;
    }
    private List<AnswerItem> answers;
    public String getCorrentRate() {
        return correntRate;
    }
    private String correntRate;
    public Map<String, String> getOptionRate() {
        return optionRate;
    }
    private Map<String, String> optionRate;

    public String getSpendTime() {
        return spendTime;
    }
    private String spendTime;

    /**
     * Maps a team number to its score; it has no setter, so within this class it is only filled by
     * reflection such as JSON deserialization.
     */
    private Map<Integer, Integer> teamScore;


    public Map<Integer, Integer> getTeamScore() {
        return teamScore;
    }





    /**
     * One row of the answer list: a single answerer's result, or a group row that collects child
     * rows when built with the two-argument constructor.
     */
    public static class AnswerItem {


        public String getUserType() {
            return userType;
        }

        private String userType;

        public Long optionId;

        public int isCorrent;
        public String questionType;
        public String isOpenAll;
        public String isOpen;

        public void setIsOpen(String name) {
            isOpen = name;
        }

        /**
         * Uses the top-level AnswerItem of this package, written out in full because the nested
         * AnswerItem name would otherwise shadow it.
         */
        public List<cn.soldalix.groups.logic.transport.data.AnswerItem> options;
        public String spendTime;
        public String rightRate;
        public Long userId;
        public String userName;
        public String userAvatar;
        public Boolean isTeam;
        public Integer challengerTeam;

        /**
         * Returns Constants.SelectionMode.NONE instead of null when no team was set, so an unset
         * team reads as that mode.
         */
        public Integer getChallengerTeam() {
            return challengerTeam == null ? Constants.SelectionMode.NONE : challengerTeam;
        }


        /**
         * Stored as a nullable Integer; getCorrentRatio reports 0 while it is unset.
         */
        private Integer correntRatio;
        public List<AnswerItem> children;


        /**
         * Starts children as an empty list, which is what lets addChild record member rows on this
         * item.
         */
        public AnswerItem(Boolean isTeam, Integer challengerTeam){
            this.isTeam = isTeam;
            this.challengerTeam = challengerTeam;
            this.children = new ArrayList<>();
        }
        /**
         * Leaves children null, so addChild does nothing on an item built here, or on one
         * deserialized without a children array.
         */
        public AnswerItem() {

        }
        public void addChild(AnswerItem child){
           if(children != null) children.add(child);
        }


        public List<AnswerItem> getChildren() {
            return children;
        }

        public void setQuestionType(String questionType) {
            this.questionType = questionType;
        }

        public void setCorrentRatio(Integer correntRatio) {

            this.correntRatio = correntRatio;
        }


        public void setChallengerTeam(Integer challengerTeam) {
            this.challengerTeam = challengerTeam;
        }

        public void setIsOpenAll(String isOpenAll) {
            this.isOpenAll = isOpenAll;
        }

        public int getCorrentRatio() {
            if(correntRatio == null) return 0;
            return correntRatio;
        }

        public int getIsCorrent() {
            return isCorrent;
        }

        public String getIsOpen() {
            return isOpen;
        }

        public String getIsOpenAll() {
            return isOpenAll;
        }

        public List<cn.soldalix.groups.logic.transport.data.AnswerItem> getOptions() {
            return options;
        }

        public String getQuestionType() {
            return questionType;
        }

        public String getSpendTime() {
            return spendTime;
        }


        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }
        /**
         * Unboxes isTeam with false for null, so an item without a team flag reads as not a team.
         */
        public boolean getIsTeam() {
            return isTeam != null ? isTeam : false;

        }




        /**
         * Two items match when the other's userId is non-null and equals this one's; for example
         * two items with userId 42 are equal even if their other fields differ. When the other's
         * userId is null the check falls to Object.equals, which after the identity test above
         * yields false.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other instanceof  AnswerItem) {
                AnswerItem r = (AnswerItem)other;
                if(r.getUserId() != null) {
                    return r.getUserId().equals(this.getUserId());
                }
            }
            return super.equals(other);
        }
        /**
         * Hashes by userId to agree with equals for items that carry one, so same-user items share
         * a hash; without a userId the identity hash is used.
         */
        @Override
        public int hashCode() {
            if(getUserId() != null){
                return getUserId().hashCode();
            }else{
                return super.hashCode();
            }
        }
    }
}
