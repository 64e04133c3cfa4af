/*
 * Holds relative page paths and String.format templates for H5 pages, plus one method that appends
 * parameters to a URL. Fields declared in an interface are implicitly public static final, so
 * every value here is a shared compile-time constant.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.TableResp;

/**
 * Description: 对h5提供的接口类
 */
public interface CommonH5TableApi {

    /**
     * The visitor chat paths take no format arguments and are used as they are.
     */
    public static final String SERVER_CHAT_URL = "/#/visitorIM";
    public static final String LY_SERVER_CHAT = "/weixin/lydz.html#/visitorIM";
    /**
     * Invitation templates use positional specifiers: group forms take five arguments (groupId,
     * avatar, userName, schoolName, groupName) and school forms four; String.format inserts them
     * without URL encoding, so a space in userName stays a raw space.
     */
    public static final String LY_GROUP_INVITATION_URL = "/weixin/lydz.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
    public static final String LY_SCHOOL_GROUP_INVITATION_URL = "/weixin/lydz.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
    public static final String GROUP_INVITATION_URL = "/weixin/#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
    public static final String SCHOOL_GROUP_INVITATION_URL = "/weixin/#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
    public static final String CLASS_TREE_SERVER_CHAT = "/weixin/classTrees.html#/visitorIM";
    public static final String CLASS_TREE_GROUP_INVITATION_URL = "/weixin/classTrees.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
    public static final String CLASS_TREE_SCHOOL_GROUP_INVITATION_URL = "/weixin/classTrees.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
    public static final String CMCC_SERVER_CHAT="/weixin/cmcc.html#/visitorIM";
    public static final String CMCC_GROUP_INVITATION_URL="/weixin/cmcc.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
    public static final String CMCC_SCHOOL_GROUP_INVITATION_URL="/weixin/cmcc.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";


    public static final String BASE_URL = "/html5/pages/report/detail/%s";
    public static final String QR_CODE_DEFAULT_PIC = "/web/2016-06-27/7xfugeub1rk7etmc3d7qasyu/7xfugeub1rk7etmc3d7qasyu.gif";
    public static final String HEATH_PUNCH_URL = "/create/%s/1347";
    /**
     * Fills the msgDetail segment first and groupId second, whereas the teacher template below
     * takes groupId first and msgId second.
     */
    public static final String HEATH_PUNCH_DETAIL_URL = "/msgDetail/%s?type=1347&groupId=%s";
    public static final String HEATH_PUNCH_TEACHER_DETAIL_URL = "/business/1347/childrens?type=1347&groupId=%s&msgId=%s";

    /**
     * Declared without modifiers but still a public static final constant; its single %s takes a
     * group id.
     */
    String URL_H5_LOGIN = "http://h5.example/#/register?groupId=%s";

    /**
     * Positional arguments are appType, fromUserId, categoryId, groupId; the analyze template
     * below takes userId, categoryId, questionId, groupId.
     */
    public static final String TEACHER_APPRAISAL_STATISTICS_URL = "/html5/vx/business/detail/1?noTempletReport=1&appType=%1$s&fromUserId=%2$s&categoryId=%3$s&groupId=%4$s";
    public static final String TEACHER_APPRAISAL_ANALYZE_URL = "/html5/vx/business/detail/1?userId=%1$s&categoryId=%2$s&noTempletReport=1&questionId=%3$s&appType=1178&groupId=%4$s";

    /**
     * 分析开头的url设置即可
     */
    String appendParams(String value, String params, TableResp.TableData.TableItem.TableItemParams data);

}
