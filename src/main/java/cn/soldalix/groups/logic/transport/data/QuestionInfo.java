/*
 * Response models for questionnaires and map locations. A Questionnaire holds its questions as
 * QuestionItem objects, and each item holds its choices as QuestionOption objects, so parsed data
 * runs down through these three levels. The questionnaire, item and option classes convert to and
 * from JSON through GsonUtil.getGson() and return null when conversion throws. MapInfo and
 * MapPointInfo move between Android components as Parcelables, where the order of writes must
 * match the order of reads. Several getters turn a missing number or flag into 0 or false so
 * callers can use the result directly.
 */
package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.soldalix.groups.logic.loader.FileData.FileItem;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.utils.GsonUtil;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class QuestionInfo extends BaseResp {

        /**
         * Main questionnaire of the response, read through getQuestionnaire; it stays null until
         * set or parsed.
         */
        public Questionnaire questionnaire;
        /**
         * Second questionnaire of the same type; there is a setter but no getter, so readers use
         * the public field directly.
         */
        public Questionnaire participant;

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    public void setParticipant(Questionnaire participant) {
        this.participant = participant;
    }

    public void setQuestionnaire(Questionnaire questionnaire) {
        this.questionnaire = questionnaire;
    }

    /**
     * One question with its options, attached media and per-user answer data. Most numeric fields
     * are boxed, so they stay null when absent, and within this class only getScore substitutes 0.
     */
    public static class QuestionItem {
        private Long id;
        private Integer score;
        private Integer selfAppraisalScore;
        private String title;
        private String type;
        private Integer joinCount;
        private String content;
        private Long questionId;
        /**
         * isCorrect, optionId and selected are strings here, while QuestionOption keeps isCorrent
         * as Integer and selected as Boolean, so compare these as text.
         */
        private String isCorrect;
        private String optionId;
        private Long questionnaireId;
        private String selected;
        private Double avgScore;
        /**
         * Media set through setMedias and read through getMedias; the public answerMedias list
         * below is a separate field that neither accessor touches.
         */
        private List<Media> medias;
        private List<QuestionOption> options;
        public List<Media> answerMedias;
        /**
         * Public lists typed with the model Image and loader FileItem classes; they have no
         * accessors and are read and written directly.
         */
        public List<Image> selectImages;
        public List<FileItem> selectFiles;
        public String remark;
        public Boolean select;
        public Integer chartType;
        public Integer isDefault;
        public Integer participanCount;
        public Long defaultId;
        public String status;

        public void setScore(Integer score) {
            this.score = score;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setMedias(List<Media> medias) {
            this.medias = medias;
        }

        public String getContent() {
            return content;
        }

        public void setOptionId(String optionId) {
            this.optionId = optionId;
        }

        public void setOptions(List<QuestionOption> options) {
            this.options = options;
        }
        public Long getId() {
            return id;
        }

        public Double getAvgScore() {
            return avgScore;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }
        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns 0 instead of null when no score was set, so a question parsed without a score
         * reads as 0 and can be added to a total with no null check.
         */
        public Integer getScore() {
            return (score == null ? 0 : score);
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public Integer getSelfAppraisalScore() {
            return selfAppraisalScore;
        }

        public Integer getJoinCount() {
            return joinCount;
        }

        public List<Media> getMedias() {
            return medias;
        }

        public List<QuestionOption> getOptions() {
            return options;
        }

        /**
         * Parses one question from JSON. Any exception is printed and null returned, so callers
         * must check for null rather than catch.
         */
        public static QuestionItem fromJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, QuestionItem.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Returns null after printing the stack trace if serialization throws, so the result needs
         * a null check before it is sent or stored.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * One choice of a question, holding its text, counts, score, a start and end value with a
     * unit, and attached media, images and files.
     */
    public static class QuestionOption {
        private Long id;//选项ID
        private String content;//选项内容
        private Integer proportion;//占比(%)
        private Integer joinCount;//参与次数
        private String serialNumber;//序号
        private Long questionId;
        private List<Media> medias;
        /**
         * Integer flag read through getIsCorrent; it is a separate field from the string isCorrect
         * on QuestionItem.
         */
        private Integer isCorrent;
        private Integer score;
        public List<Media> answerMedias;
        private String answerContent;
        private Integer endValue;
        /**
         * Boxed Boolean, so getSelected returns null when the choice was never marked; unboxing
         * that null throws, so test with Boolean.TRUE.equals.
         */
        private Boolean selected;


        /**
         * Declared as ArrayList rather than List, so setImages requires and getImages returns that
         * concrete type.
         */
        private ArrayList<Image> images;
        private List<FileItem> fileInfos;
        private String type;
        private Integer startValue;
        private String unit;
        private String remark;

        /**
         * numeralOrder, percentage and the public percent are separate strings beside the Integer
         * proportion; none is computed from another in this class.
         */
        private String numeralOrder;
        private String percentage;

        public String percent;

        public String getAnswerContent() {
            return answerContent;
        }

        public void setAnswerContent(String answerContent) {
            this.answerContent = answerContent;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public void setEndValue(Integer endValue) {
            this.endValue = endValue;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public void setFileInfos(List<FileItem> fileInfos) {
            this.fileInfos = fileInfos;
        }

        public String getContent() {
            return content;
        }

        public void setStartValue(Integer startValue) {
            this.startValue = startValue;
        }

        public void setMedias(List<Media> medias) {
            this.medias = medias;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public Integer getEndValue() {
            return endValue;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<FileItem> getFileInfos() {
            return fileInfos;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public Long getId() {
            return id;
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        public Integer getIsCorrent() {
            return isCorrent;
        }

        /**
         * Returns 0 for a missing count, so an option that came back without joinCount reads 0;
         * getScore below does not do this and may return null.
         */
        public Integer getJoinCount() {
            return (joinCount == null ? 0 : joinCount);
        }

        public List<Media> getMedias() {
            return medias;
        }

        public String getNumeralOrder() {
            return numeralOrder;
        }

        public Integer getProportion() {
            return proportion;
        }

        public Long getQuestionId() {
            return questionId;
        }

        public String getRemark() {
            return remark;
        }

        public Integer getScore() {
            return score;
        }

        public Boolean getSelected() {
            return selected;
        }

        public Integer getStartValue() {
            return startValue;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }

        public QuestionOption() {
        }

        /**
         * Builds an option with only its text set, leaving every other field null.
         */
        public QuestionOption(String content) {
            this.content = content;
        }

        /**
         * Parses an option from JSON; any exception is printed and swallowed, and null is returned
         * in that case.
         */
        public static QuestionOption fromJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, QuestionOption.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A questionnaire's metadata, flags and score totals together with its list of QuestionItem
     * entries, each holding its own options.
     */
    public static class Questionnaire {
        private Long id;
        private String title;//标题
        /**
         * The user id is a string here, while targetId and msgId are Long.
         */
        private String userId;//用户Id
        private Integer joinCount;//参与人数
        private String expirationDate;//到期时间
        private String explain;//说明
        /**
         * Public anonymous and private isAnonymous are separate fields: setAnonymous writes only
         * the first, while setIsAnonymous and getIsAnonymous use only the second.
         */
        public Integer anonymous;
        private Integer fullScore;//总分
        private Integer score;//得分
        private Long msgId;//公开消息Id
        /**
         * targetId and display are public and also reachable through setTargetId and hasDisplay.
         */
        public Long targetId;//原问卷Id
        public Boolean display;//是否可见
        private Integer isAnonymous;//是否匿名 1是；0否
        private List<QuestionItem> questions;
        private Boolean isCreator;//是否是创建者
        private Boolean joinFlag;//是否已参与
        private Integer totalQuestionCount;
        private Integer correntCount;
        private Integer answerCount;


        public Boolean getIsCreator() {
            return isCreator;
        }

        public void setAnonymous(Integer anonymous) {
            this.anonymous = anonymous;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setExpirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
        }

        public void setQuestions(List<QuestionItem> questions) {
            this.questions = questions;
        }

        /**
         * Reports whether display was set at all, not its value: a display of false still yields
         * true, and only a missing value yields false.
         */
        public Boolean hasDisplay() {
            return display != null;
        }

        public void setIsAnonymous(Integer isAnonymous) {
            this.isAnonymous = isAnonymous;
        }

        public void setMsgId(Long msgId) {
            this.msgId = msgId;
        }

        public void setExplain(String explain) {
            this.explain = explain;
        }

        public String getExpirationDate() {
            return expirationDate;
        }

        public void setTargetId(Long targetId) {
            this.targetId = targetId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getExplain() {
            return explain;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public Integer getFullScore() {
            return fullScore;
        }

        public Long getId() {
            return id;
        }

        /**
         * A missing value reads as 0, the same as an explicit 0.
         */
        public Integer getIsAnonymous() {
            return (isAnonymous == null ? 0 : isAnonymous);
        }

        /**
         * Returns 0 when unset; otherwise the value passes through its decimal text and back, so
         * 12 becomes "12" and then 12, and the result equals the stored count.
         */
        public int getJoinCount() {
            return (joinCount == null ? 0 : Integer.parseInt(String.valueOf(joinCount)));
        }

        public Long getMsgId() {
            return msgId;
        }

        public List<QuestionItem> getQuestions() {
            return questions;
        }

        public Integer getScore() {
            return score;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Unboxes with a null check, so a missing flag reads as false instead of throwing.
         */
        public boolean isJoinFlag() {
            return (joinFlag == null ? false : joinFlag);
        }
        /**
         * Gives the same result as isJoinFlag: the Boolean becomes "true" or "false" and is parsed
         * back, and null reads as false.
         */
        public boolean isJoinFlagTrue(){

            return (joinFlag == null ? false : Boolean.parseBoolean(String.valueOf(joinFlag)));
        }

        /**
         * Parses a questionnaire together with its nested questions and options in one call; if
         * parsing throws, the trace is printed and null returned.
         */
        public static Questionnaire fromJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, Questionnaire.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A location with a point, address, title, user name, avatar and school flag, passed between
     * Android components as a Parcelable and also convertible to JSON.
     */
    public static class MapInfo implements android.os.Parcelable {
        public MapPointInfo point;
        public String address;
        public String title;
        public String userName;
        public String avatar;
        public Boolean isSchool;

        /**
         * Set only through setPosition; it is written to the parcel after title and read back in
         * the same slot.
         */
        private LatLng mPosition;

        /**
         * Unlike the questionnaire parsers, this has no try block, so a parse exception reaches
         * the caller instead of becoming null.
         */
        public static MapInfo fromJson(String json) {
            return GsonUtil.getGson().fromJson(json, MapInfo.class);
        }

        public MapInfo() {
        }
        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }

        public void setPosition(LatLng mPosition) {
            this.mPosition = mPosition;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.point, flags);
            dest.writeString(this.address);
            dest.writeString(this.title);
            dest.writeParcelable(this.mPosition, flags);
            // writeValue keeps a null isSchool as null, which a primitive boolean write could not
            // do.
            dest.writeValue(this.isSchool);
            dest.writeString(this.userName);
            dest.writeString(this.avatar);
        }

        /**
         * Reads in exactly the write order: point, address, title, position, isSchool, userName,
         * avatar.
         */
        protected MapInfo(Parcel in) {
            this.point = in.readParcelable(MapPointInfo.class.getClassLoader());
            this.address = in.readString();
            this.title = in.readString();
            this.mPosition = in.readParcelable(LatLng.class.getClassLoader());
            this.isSchool = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.userName = in.readString();
            this.avatar = in.readString();
        }

        /**
         * Android uses this to rebuild MapInfo objects and arrays from a parcel, so it must stay
         * public, static and named CREATOR.
         */
        public static final Creator<MapInfo> CREATOR = new Creator<MapInfo>() {
            @Override
            public MapInfo createFromParcel(Parcel source) {
                return new MapInfo(source);
            }

            @Override
            public MapInfo[] newArray(int size) {
                return new MapInfo[size];
            }
        };
    }

    /**
     * Longitude and latitude pair, parcelled as two nullable Double values, lng first and lat
     * second.
     */
    public static class MapPointInfo implements android.os.Parcelable {
        public Double lng;
        public Double lat;

        public MapPointInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(this.lng);
            dest.writeValue(this.lat);
        }

        /**
         * Reads lng first and then lat, mirroring writeToParcel; changing the order on only one
         * side would swap the coordinates.
         */
        protected MapPointInfo(Parcel in) {
            this.lng = (Double) in.readValue(Double.class.getClassLoader());
            this.lat = (Double) in.readValue(Double.class.getClassLoader());
        }

        public static final Creator<MapPointInfo> CREATOR = new Creator<MapPointInfo>() {
            @Override
            public MapPointInfo createFromParcel(Parcel source) {
                return new MapPointInfo(source);
            }

            @Override
            public MapPointInfo[] newArray(int size) {
                return new MapPointInfo[size];
            }
        };
    }
}
