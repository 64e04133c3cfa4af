package cn.soldalix.groups.logic.transport.data;

/**
 * 获取应用信息
 */
public class AppInfo extends BaseData {

    // 应用id
    private Long id;

    // 应用名字
    private String name;

    // 应用图标
    private String logo;

    // 应用按下图标
    private String pressLogo;

    // 应用首页
    private String url;

    // 应用说明页

    private String info;

    // 应用列表显示标题

    private String title;

    // 应用列表显示图标
    private String cardShowLogo;

    // 应用列表显示图标的按下状态(选中状态)
    private String cardShowPressLogo;

    /**
     * No setter. Like most fields here it is read-only once filled in.
     */
    private String avatar;
    // 应用外部查询接口
    private String queryUrl;

    private String reportUrl;


    // 是否在列表页
    private Integer isOpen;

    // 是否列表页跳转到info
    private Integer isForward;

    // 列表内显示的顺序
    private Integer sort;
    // 应用的父级别id
    private Long parentId;

    /**
     * No getter is defined for this field.
     */
    private String centerLogo;

    //创建时间
    private String createTime;

    // 修改时间
    private String modifyTime;

    // 修改用户id
    private String userId;

    // 学校id
    private String schoolId;

    // 应用类型 appType
    private String type;

    // 应用网站的简介
    private String description;

    /**
     * No getter is defined for this field.
     */
    private String centerBottomLogo;

    // 应用类别名称
    private String appCategoryName;

    // 应用类别内的第四层显示的列表数据
    private String appJson;

    // 应用类别显示的位置
    private Integer appcategorysort;

    // 备注
    public  String remark;

    /**
     * Kept as text, not a Boolean; compare the string value.
     */
    public  String isShowInAbout; // 是否展示本应用介绍

    public String getAvatar() {
        return avatar;
    }

    /**
     * The only setter in this class.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAppCategoryName() {
        return appCategoryName;
    }

    public String getAppJson() {
        return appJson;
    }

    /**
     * Boxed and null when absent; check for null before unboxing.
     */
    public Integer getAppcategorysort() {
        return appcategorysort;
    }


    public String getCardShowLogo() {
        return cardShowLogo;
    }

    /**
     * Boxed Long; null when the server omits it.
     */
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCardShowPressLogo() {
        return cardShowPressLogo;
    }

    public String getDescription() {
        return description;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Integer flag, null when absent; unboxing a null throws.
     */
    public Integer getIsForward() {
        return isForward;
    }

    /**
     * Integer flag, null when absent; unboxing a null throws.
     */
    public Integer getIsOpen() {
        return isOpen;
    }

    public String getLogo() {
        return logo;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getPressLogo() {
        return pressLogo;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public Integer getSort() {
        return sort;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    // Values the callers read and write by these names.
    private String status;

    public String getCenterLogo() {
        return centerLogo;
    }

    public String getStatus() {
        return status;
    }
}
