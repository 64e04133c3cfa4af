/*
 * Counts of implementation tasks for one client and project, such as reviews, scores, materials,
 * whiteboard wiring and installation, card printing and training. Every counter is a boxed Long,
 * so a task absent from the JSON reads as null rather than 0. Instances are parsed with fromString
 * and written with toJson through the shared Gson, and both return null after printing the trace
 * on failure. Because the class implements Cloneable, clone gives a field-by-field copy.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 统计各项目数统计 - <code>ProjectStatistics</code>
 */

public class ProjectStatistics implements Cloneable{
    private Long clientId;//客户Id
    private Long projectId;//项目ID
    private String projectName;//项目名称
    private String clientName;//客户名称
    private Long collectClassReview;    //收集班级带课点评
    private Long collectHistoryScore; //收集历史成绩
    private Long collectMaterial;   //收集教学素材
    private Long collectStudentReview; //收集学生评语
    private Long collectVScreen;       //收集交互式电子白板
    private Long openWebsite;           //开通官网
    private Long classificationReading;//分级阅读
    private Long enteringAccount;       //录入学校与班级账号
    /**
     * Own id of this statistics record, kept apart from projectId and clientId.
     */
    private Long id;                  //Id
    private Long readingResource;       //阅读资源
    private Long teachExercises;        //教学习题
    private Long teachResource;         //教学资源
    private Long teacherTraining;       //教师培训
    private Long vcardPrinting;         //校园一卡通印刷
    private Long vscreenWiring;           //交互式电子白板布线
    private Long vscreenInstall;         //交互式电子白板安装

    /**
     * Returns null and prints the trace when Gson throws; a valid but empty object "{}" gives an
     * instance whose every Long and String is null.
     */
    public static ProjectStatistics fromString(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, ProjectStatistics.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The getters return the boxed value, so unboxing one into a long throws NullPointerException
     * when the JSON omitted that count; compare with null or substitute a default first.
     */
    public Long getClassificationReading() {
        return classificationReading;
    }

    public void setClassificationReading(Long classificationReading) {
        this.classificationReading = classificationReading;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setCollectClassReview(Long collectClassReview) {
        this.collectClassReview = collectClassReview;
    }

    /**
     * Object.clone makes a shallow copy in which the Long and String references are shared. That
     * causes no interference because both types are immutable, so calling setters on the copy
     * never changes the original. The override is public so that outside code can call it, and the
     * checked exception stays declared even though implementing Cloneable keeps it from being
     * thrown.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Long getCollectClassReview() {
        return collectClassReview;
    }

    public void setCollectHistoryScore(Long collectHistoryScore) {
        this.collectHistoryScore = collectHistoryScore;
    }

    public Long getCollectHistoryScore() {
        return collectHistoryScore;
    }

    public void setCollectMaterial(Long collectMaterial) {
        this.collectMaterial = collectMaterial;
    }

    public Long getCollectMaterial() {
        return collectMaterial;
    }

    public void setCollectStudentReview(Long collectStudentReview) {
        this.collectStudentReview = collectStudentReview;
    }

    public Long getCollectStudentReview() {
        return collectStudentReview;
    }

    public void setCollectVScreen(Long collectVScreen) {
        this.collectVScreen = collectVScreen;
    }

    public Long getCollectVScreen() {
        return collectVScreen;
    }

    public void setEnteringAccount(Long enteringAccount) {
        this.enteringAccount = enteringAccount;
    }

    public Long getEnteringAccount() {
        return enteringAccount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setOpenWebsite(Long openWebsite) {
        this.openWebsite = openWebsite;
    }

    public Long getOpenWebsite() {
        return openWebsite;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setReadingResource(Long readingResource) {
        this.readingResource = readingResource;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setTeachExercises(Long teachExercises) {
        this.teachExercises = teachExercises;
    }

    public Long getReadingResource() {
        return readingResource;
    }

    public void setTeachResource(Long teachResource) {
        this.teachResource = teachResource;
    }

    public Long getTeachExercises() {
        return teachExercises;
    }

    public void setTeacherTraining(Long teacherTraining) {
        this.teacherTraining = teacherTraining;
    }

    public Long getTeachResource() {
        return teachResource;
    }

    public void setVcardPrinting(Long vcardPrinting) {
        this.vcardPrinting = vcardPrinting;
    }

    public Long getTeacherTraining() {
        return teacherTraining;
    }

    public void setVscreenInstall(Long vscreenInstall) {
        this.vscreenInstall = vscreenInstall;
    }

    public Long getVcardPrinting() {
        return vcardPrinting;
    }

    public void setVscreenWiring(Long vscreenWiring) {
        this.vscreenWiring = vscreenWiring;
    }

    public Long getVscreenInstall() {
        return vscreenInstall;
    }

    public Long getVscreenWiring() {
        return vscreenWiring;
    }

    /**
     * Prints the trace and returns null if Gson throws, so a null result means serialization
     * failed.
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
