/*
 * Enrollment settings for a group (audit flag, join-group flag, group name and sign-up limit, all
 * strings) plus an EnrollTable that holds metadata entries and a questionnaire of question items.
 * The settings are read from and written to JSON with the shared Gson. A Parcelable.Creator builds
 * instances through a Parcel constructor that reads the parcel by position.
 */
package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 招生报名
 */
public class GroupEnrollment {
    public String isAudit;//是否审核
    public String isJoinGroup;//是否加入班级
    public String groupName;
    public String signUpLimit;//限制报名人数

    EnrollTable enrollTable;

    public static final Parcelable.Creator<GroupEnrollment> CREATOR = new Parcelable.Creator<GroupEnrollment>() {

        @Override
        public GroupEnrollment createFromParcel(Parcel source) {
            return new GroupEnrollment(source);
        }

        @Override
        public GroupEnrollment[] newArray(int size) {
            return new GroupEnrollment[size];
        }
    };

    /**
     * Restores only isAudit and enrollTable, so isJoinGroup, groupName and signUpLimit stay null
     * after unparceling. The reads are positional, which means the parcel must hold the string
     * first and the table second.
     */
    protected GroupEnrollment(Parcel in) {
        isAudit = in.readString();
        enrollTable = in.readParcelable(EnrollTable.class.getClassLoader());

    }

    /**
     * No-arg constructor for Gson and for callers that build the enrollment through setters.
     */
    public GroupEnrollment() {

    }

    /**
     * Returns null without calling Gson for input that StringUtils.isNotEmpty rejects; malformed
     * non-empty input is not caught, so the Gson exception reaches the caller.
     */
    public static GroupEnrollment fromString(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            return GsonUtil.getGson().fromJson(jsonString, GroupEnrollment.class);
        }
        return null;
    }

    public EnrollTable getEnrollTable() {
        return enrollTable;
    }

    public void setEnrollTable(EnrollTable enrollTable) {
        this.enrollTable = enrollTable;
    }

    public void setIsAudit(String isAudit) {
        this.isAudit = isAudit;
    }

    public String getIsAudit() {
        return isAudit;
    }

    public static class EnrollTable {
        public List<MetaData> metaDatas;

        public List<MetaData> getMetaDatas() {
            return metaDatas;
        }

        public void setQuestionnaire(EnrollQuestionnaire questionnaire) {
            this.questionnaire = questionnaire;
        }

        public void setMetaDatas(List<MetaData> metaDatas) {
            this.metaDatas = metaDatas;
        }

        public EnrollTable.EnrollQuestionnaire getQuestionnaire() {
            return questionnaire;
        }

        public EnrollQuestionnaire questionnaire;

        public static class EnrollQuestionnaire {
            public List<QuestionInfo.QuestionItem> questions;

            /**
             * The questions are given at construction, and there is no no-arg constructor.
             */
            public EnrollQuestionnaire(List<QuestionInfo.QuestionItem> questions) {
                this.questions = questions;
            }
        }


    }


    /**
     * Not wrapped in try/catch, so a Gson failure propagates instead of yielding null.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
