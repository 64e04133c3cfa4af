/*
 * Holds one answer entry: option text and a user's reply, media, scoring and correctness values,
 * and who answered and when. The content field has a derived display form. getDisplayContent
 * computes it once and caches it in a transient field, and setContent clears that cache so the two
 * stay in step. Selection is a nullable Boolean that isSelected reads as false when unset, and
 * selectScore starts at -1 until a caller sets it.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 答案条目信息
 */
public class AnswerItem {

    /**
     * Holds the result of getDisplayContent for the current content, and null means not computed
     * yet. Being transient, Java serialization does not write it.
     */
    private transient String _ContentCache;
    private transient int selectScore = -1;
    private Integer proportion;        // 空所占的比例
    private Long id;
    private Long questionId;           // 话题id
    private String content;
    private String answerContent; // 回答内容
    private List<Media> medias;        // 资源信息
    private String isCorrecting;
    private String rate;               // 空所占的比重
    private String isCustomRate;
    private Boolean selected; //是否被选中
    private String serialNumber;      // 选项号
    private String createTime;        // 创建时间
    private String userId;
    private String userName;
    private String userAvatar;
    private String lastModifyTime;
    private Float rightRate;           // 正确率
    private Integer isCorrent;         // 是否是正确答案
    private Integer joinCount;   // 参与人数
    private Integer sort;

    /**
     * Returns answerContent passed through StringUtils.normalizeText; this class offers no raw
     * getter for that field.
     */
    public String getAnswerText() {
        return StringUtils.normalizeText(this.answerContent);
    }

    public void setSelectScore(int selectScore) {
        this.selectScore = selectScore;
    }

    public void setProportion(Integer proportion) {
        this.proportion = proportion;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setContent(String content) {
        // Clears the cache first, so the next getDisplayContent recomputes from the new content
        // instead of returning text derived from the old one.
        this._ContentCache = null;
        this.content = content;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    /**
     * Stores the value and returns it unboxed to a primitive, so the argument must not be null;
     * isSelected is the read that tolerates null.
     */
    public boolean setSelected(Boolean selected) {
        this.selected = selected;
        return this.selected;
    }

    public String getDisplayContent() {
        // A non-null cache wins. With null content nothing is cached, so each call checks again
        // and returns null.
        if (_ContentCache != null) return _ContentCache;
        String content = this.content;
        if (content != null) {
            // Trailing empty paragraphs are stripped once and the result is kept, so three reads
            // after one setContent run the utility only on the first read.
            _ContentCache = Utility.removeTrailingEmptyParagraphs(content);
            content = _ContentCache;
        }
        return content;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Long getId() {
        return id;
    }

    public String getIsCorrecting() {
        return isCorrecting;
    }

    public Integer getIsCorrent() {
        return isCorrent;
    }

    public Integer getJoinCount() {
        return joinCount;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public Integer getProportion() {
        return proportion;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public String getRate() {
        return rate;
    }

    public Float getRightRate() {
        return rightRate;
    }

    public int getSelectScore() {
        return selectScore;
    }

    public boolean isSelected() {
        return selected == null ? false : selected.booleanValue();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Integer getSort() {
        return sort;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    // Values the callers read and write by these names.
    private String avatarId;
    private String option;
    private Integer result;
    private Integer score;
    private String status;

    public String getAvatarId() {
        return avatarId;
    }

    public String getContent() {
        return content;
    }

    public String getOption() {
        return option;
    }

    public Integer getResult() {
        return result;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public String getStatus() {
        return status;
    }
}
