/*
 * Questionnaire response carrying participants, project and questionnaire data, questions, a
 * summary of respondents and extra flags. Nested LocationInfo parses a location JSON string and
 * converts it into the map structure used by QuestionInfo.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

@SuppressWarnings("unused")
public class QuestionnaireResp extends BaseResp {

    public String extension;
    public String schoolId;
    public SummaryInfo summary;
    /**
     * 调查列表
     */
    private List<Participant> participants;
    /**
     * 项目详情
     */
    private QuestionInfo.Questionnaire project;

    /**
     * questionnaire is returned by getQuestionnaire; mQuestionnaire, question and the flags below
     * have no accessors.
     */
    private QuestionInfo.Questionnaire questionnaire;
    private QuestionInfo.QuestionItem question;
    public List<QuestionInfo.QuestionItem> questions;

    private QuestionInfo.Questionnaire mQuestionnaire;

    private Boolean isEvaluation;
    private Boolean isHaveExplain;
    private String userId;

    public List<Participant> getParticipants() {
        return participants;
    }

    public QuestionInfo.Questionnaire getProject() {
        return project;
    }

    public QuestionInfo.Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    /**
     * Location parsed from JSON; the field is spelled longtitude, and both its getter and
     * toMapInfo use that name.
     */
    public static class LocationInfo {
        private double longtitude;
        private double latitude;
        private String place;

        private String province;
        private String city;
        private String district;

        /**
         * Empty or null input returns null without parsing; unlike the other fromJson methods here
         * there is no try/catch, so malformed JSON throws to the caller.
         */
        public static LocationInfo fromJson(String s) {
            if (StringUtils.isNotEmpty(s)) {
                return GsonUtil.getGson().fromJson(s, LocationInfo.class);
            }
            return null;
        }

        /**
         * Copies place to title and longtitude and latitude to point.lng and point.lat; for
         * example {"place":"Gate","longtitude":120.1,"latitude":30.2} becomes title "Gate" with
         * point (120.1, 30.2). Null input or empty text gives null.
         */
        public static QuestionInfo.MapInfo toMapInfo(String s) {
            LocationInfo locationInfo = fromJson(s);
            if (null != locationInfo) {
                QuestionInfo.MapInfo info = new QuestionInfo.MapInfo();
                info.title = locationInfo.getPlace();
                info.point = new QuestionInfo.MapPointInfo();
                info.point.lng = locationInfo.getLongtitude();
                info.point.lat = locationInfo.getLatitude();
                return info;
            }
            return null;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongtitude() {
            return longtitude;
        }

        public String getPlace() {
            return place;
        }
    }


    /**
     * Summary of respondents: a count, the owner's avatar, name and group, and one record per
     * respondent.
     */
    public static class SummaryInfo {
        public int count;
        public String avatar;
        public String name;
        public String groupId;
        public List<Respondent> records;
    }

    public static class Respondent {
        public String avatar;
        public String name;
        public String userId;
        /**
         * Stored as a String, so callers compare its text rather than test a boolean.
         */
        public String haveFeedback;
    }

    /**
     * Non-static inner class, so each participant belongs to an enclosing QuestionnaireResp;
     * images and answer media come alongside the file items in infos.
     */
    public class Participant {
        public String content;
        public String userName;
        public String userId;
        public Long id;
        public Long questionId;
        public Long questionnaireId;
        public String avatar;
        /**
         * 保存图片地址
         */
        public List<cn.soldalix.groups.logic.loader.FileData.FileItem> infos;
        public List<Image> images;
        public List<Media> answerMedias;

        public String getContent() {
            return content;
        }

        public String getUserName() {
            return userName;
        }
    }
}
