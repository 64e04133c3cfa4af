/*
 * Declares most of the Retrofit endpoints for group messages and the features built on them:
 * publishing, updating and forwarding, replies and likes, resources and courseware, homework
 * scoring, questionnaires, templates, shares, reading reviews, the points bank and VR/VC class
 * data. Retrofit parses each method's annotations into a request and returns a Call that has not
 * run yet. Several methods share one URL but send different body types or read the response into
 * different classes. Java overloading lets same-named methods coexist because Retrofit inspects
 * each method on its own.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.FileListResp;
import cn.soldalix.groups.logic.transport.data.ForwardMessageHolder;
import cn.soldalix.groups.logic.transport.data.RecordForm;
import cn.soldalix.groups.logic.transport.data.GreetingCardResp;
import cn.soldalix.groups.logic.transport.data.GroupMessagesResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.logic.transport.data.LeaveMessageRequest;
import cn.soldalix.groups.logic.transport.data.MapResp;
import cn.soldalix.groups.logic.transport.data.MediaPageData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.MessageListResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageResp2;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraiseRequest;
import cn.soldalix.groups.logic.transport.data.PraiseResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionWithGoods;
import cn.soldalix.groups.logic.transport.data.ReadStatus;
import cn.soldalix.groups.logic.transport.data.RecordResp;
import cn.soldalix.groups.logic.transport.data.ReexamData;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.ResourceInfo;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.data.TagCountResp;
import cn.soldalix.groups.logic.transport.data.TodoListResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.data.GroupQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 消息, 公共的数据查询使用呢
 */
@SuppressWarnings("UnusedDeclaration")
public interface MessageServer {

    // 发布班级/家校群期望
    @POST("/business/message/add")
    Call<MessageResp> publishGroupMessage(@Body LeaveMessageRequest request);

    //发布(删除)群新框架消息格式会使用该链接
    @POST("/business/message/add")
    Call<MessageResp> publishGroupMessage(@Body MessageWrapper request);

    // 获取自己的消息列表
    @GET("/business/message/query/self")
    Call<MessageListResp> queryMySelfMessage(@Query("currentPage") int currentPage);

    // 按消息Id查询消息详情
    @GET("/business/message/query/detail/{msgId}")
    Call<MessageResp> queryMessageById(@Path("msgId") Long msgId);

    // 转发消息
    @POST("/business/message/forward.json")
    Call<MessageResp> forward(@Body Message message);

    /**
     * Same URL as the Message overload above, but this one sends a ForwardMessageHolder. The
     * static type of the argument picks the body shape that is sent.
     */
    @POST("/business/message/forward.json")
    Call<MessageResp> forward(@Body ForwardMessageHolder holder);

    // 更新消息
    @POST("/business/message/update")
    Call<MessageResp> updateGroupMessage(@Body MessageWrapper message);

    //发布作业评分
    @POST("/business/homework/score/create.json")
    Call<MessageResp> publishHomeworkGrade(@Body Homework message);


    //发布家长对作业的评价
    @POST("/business/homework/parent/rating.json")
    Call<MessageResp> publishHomeworkChildGrade(@Body Homework message);

    /**
     * Paged form. A null currentPage or pageSize is left out of the query string, so only the
     * non-null values reach the server.
     */
    @GET("/base/reply/query/{msgId}.json")
    Call<ReplyListResp> getReplyList(@Path("msgId") String msgId,
                                     @Query("currentPage") Integer currentPage,
                                     @Query("pageSize") Integer pageSize);

    /**
     * Sorted form of the same URL. A call with a literal null third argument is ambiguous between
     * the Integer and String overloads and will not compile, so cast the null to the intended
     * type.
     */
    @GET("/base/reply/query/{msgId}.json")
    Call<ReplyListResp> getReplyList(@Path("msgId") String msgId,
                                     @Query("currentPage") Integer currentPage,
                                     @Query("sort") String sort);

    /**
     * A null request body makes Retrofit throw when the request is built, so callers must always
     * supply one.
     */
    @POST("/base/reply/add.json")
    Call<ReplyListResp> reply(@Body ReplyRequest request);

    // 删除回复
    @POST("/rest/reply/add.json")
    Call<ReplyListResp> deleteReply(@Body Reply reply);

    @POST("/base/praise/add")
    Call<PraiseResp> like(@Body PraiseRequest praiseRequest);

    /**
     * Complaints use the /rest prefix, and only a BaseResp status is read back.
     */
    @POST("/rest/complain/new.json")
    Call<BaseResp> report(@Body ComplaintRequest complaintRequest);

    /**
     * Courseware is wrapped in a MessageWrapper, the same body type that publishGroupMessage and
     * updateGroupMessage use.
     */
    @POST("/business/resource/courseresource/publish.json")
    Call<MessageResp> publishCourseWare(@Body MessageWrapper wrapper);

    // 获取我发布的资源数据（教师）
    @GET("/business/resource/query.json")
    Call<MessageResp> queryResources(@QueryMap Map<String, String> options);

    // 获取我的教学资源列表信息(家长和学生)
    @GET("/business/resource/courseresource/query.json")
    Call<MessageResp> queryCourseWares(@QueryMap Map<String, String> options);

    // 删除一条资源
    @POST("/business/resource/delete/{id}.json")
    Call<MessageResp> deleteResource(@Path("id") String resourceId);

    /**
     * A single VC interaction is sent as a Message. The list publish below takes a GroupQuery
     * instead.
     */
    @POST("/rest/vke/publishVkeInteraction")
    Call<MessageResp> publishVcMessage(@Body Message message);

    @POST("/rest/vke/publish.json")
    Call<MessageResp> publishVcMessageList(@Body GroupQuery request);

    /**
     * Publishes under /business, while addResource below uses the /rest prefix with a different
     * body type.
     */
    @POST("/business/resource/publish.json")
    Call<MessageResp> publishResource(@Body ResourceInfo2 resourceInfo2);

    /**
     * Shares its URL with recommendApprove. This form reads the response only as a BaseResp.
     */
    @POST("/rest/message/recommend.json")
    Call<BaseResp> recommend(@Body Message message);//精品推荐

    /**
     * Sends the same request as recommend, but reads the response as a MessageResp instead of a
     * BaseResp.
     */
    @POST("/rest/message/recommend.json")
    Call<MessageResp> recommendApprove(@Body Message message);

    @POST("/rest/resource/add.json")
    Call<BaseResp> addResource(@Body ResourceInfo resourceInfo);

    /**
     * The same SurfaceResp type serves as both the request body and the response type.
     */
    @POST("/business/file/addDownloadHistory")
    Call<SurfaceResp> addDownloadHistory(@Body SurfaceResp surfaceResp);//添加下载记录

    /**
     * Posts the HomeworkData list as a JSON array. oneKeyScore posts to this same URL with a
     * single CourseSubscribeResp object instead.
     */
    @POST("/business/homework/score.json")
    Call<MessageResp> encourageMessage(@Body ArrayList<CourseSubscribeResp.HomeworkData> category);//一键鼓励

    /**
     * Same list body as encourageMessage, sent to the subject-merge path.
     */
    @POST("/rest/subjectmerge/score.json")
    Call<MessageResp> encourageMessageMerge(@Body ArrayList<CourseSubscribeResp.HomeworkData> category);//一键鼓励

    /**
     * Shares its URL with encourageMessage, but the server receives an object here rather than an
     * array.
     */
    @POST("/business/homework/score.json")
    Call<MessageResp> oneKeyScore(@Body CourseSubscribeResp score);//一键评分

    /**
     * The body is a JSON array of messages, so several messages can be marked in one call.
     */
    @POST("/rest/person/addEnroll.json")
    Call<MessageResp> markMessageEnroll(@Body ArrayList<Message> message);

    /**
     * Ordinary questionnaire answers return a BaseResp. The commercial variant below returns a
     * QuestionWithGoods.
     */
    @POST("/business/questionnaire/submit/answer")
    Call<BaseResp> submitQuestionnaire(@Body QuestionInfo questionInfo);

    @POST("/business/commercialquestionnaire/submit/answer")
    Call<QuestionWithGoods> submitPublicQuestionnaire(@Body QuestionInfo questionInfo);//提交问卷答案

    /**
     * A query sent as a POST, with a Message as the filter body.
     */
    @POST("/rest/message/query/user.json")
    Call<MessageResp> getUserGroupMessages(@Body Message message);

    /**
     * The version=1 query is fixed in the annotation. The caller builds the RequestBody, including
     * its media type, and Retrofit passes a RequestBody through without using its converter.
     */
    @POST("/rest/message/query.json?version=1")
    Call<MessageResp> getGroupMessages(@Body RequestBody message);//查询班级群消息

    /**
     * The same query as getGroupMessages, read as a list page with its paging counts.
     */
    @POST("/rest/message/query.json?version=1")
    Call<MessageListResp> getGroupMessageList(@Body RequestBody message);

    /**
     * The version=2 query is fixed in the annotation, and the raw body is handled as in
     * getGroupMessages.
     */
    @POST("/rest/message/query/optimize.json?version=2")
    Call<MessageResp> getOptimizeMessage(@Body RequestBody message);

    /**
     * Takes a raw RequestBody like the other query endpoints, but has no fixed version parameter.
     */
    @POST("/rest/message/query/exclusive.json")
    Call<MessageResp> getExlusiveMessage(@Body RequestBody message);//查询群内专属信

    /**
     * 获取班级群二维码生成的消息
     */
    @GET("/rest/praxis/query/qrcode/detail/{msgId}.json")
    Call<MessageResp> getGroupQCodeMessageById(@Path("msgId") String msgId);

    /**
     * The parameters are the nested TsData.TypeQueryParams type, and the response is read as
     * TsData itself.
     */
    @POST("/rest/message/mid.json")
    Call<TsData> getMessageMid(@Body TsData.TypeQueryParams params);//查询具体某一条信息

    /**
     * A null currentPage drops the parameter from the URL.
     */
    @GET("/business/message/trashbin")
    Call<FileListResp> getRecycleBoxData(@Query("currentPage") Integer currentPage);//教师空间回收站查询

    /**
     * ts is a primitive long, so it is always sent. A ts entry also placed in options would be
     * appended as a second ts parameter, because Retrofit adds both.
     */
    @GET("/business/message/query/redot")
    Call<MessageListData> queryNotifyGroups(@Query("ts") long ts, @QueryMap Map<String, String> options);


    /**
     * Reads the plain questionnaire detail. getPulicQuestionaireDetail below reads the commercial
     * one.
     */
    @GET("/business/questionnaire/query/detail/{msgId}")
    Call<QuestionInfo> getQuestionnaireDetail(@Path("msgId") String msgId);

    @GET("/business/commercialquestionnaire/query/detail/{msgId}")
    Call<QuestionWithGoods> getPulicQuestionaireDetail(@Path("msgId") String msgId);

    @POST("/rest/readed/add.json")
    Call<MessageResp> markMessageReaded(@Body ReadStatus read);

    /**
     * The same MessageResp type is both sent and received.
     */
    @POST("/business/message/modify/template")
    Call<MessageResp> saveMessageTemplate(@Body MessageResp resp);//保存消息模板

    /**
     * A null schoolId or appType is omitted from the query rather than sent empty.
     */
    @GET("/business/message/query/template")
    Call<MessageResp> getMessageTemplateList(@Query("schoolId") String schoolId, @Query("appType") String appType);//按appType获取消息模板列表

    /**
     * Takes the same parameters as the template list, to get the count.
     */
    @GET("/business/message/query/template/count")
    Call<MessageResp> getTemlapteMessageCount(@Query("schoolId") String schoolId, @Query("appType") String appType);//取消息模板数量

    @POST("/business/document/modify/approvers")
    Call<MessageResp> modifyDocumentApprovers(@Body ApprovalListResp waitData);//保存修改流程

    /**
     * Same path as queryMessageById, with the extra query parameters taken from the map. msgId is
     * a String here, while queryMessageById takes a Long.
     */
    @GET("/business/message/query/detail/{msgId}")
    Call<MessageResp> getMessageByIdWithParam(@Path("msgId") String msgId, @QueryMap() Map<String, String> map);//取具体的消息

    /**
     * The .json form of the detail path, with no extra parameters.
     */
    @GET("/business/message/query/detail/{msgId}.json")
    Call<MessageResp> getMessageById(@Path("msgId") String msgId);//取具体的消息

    @GET("/business/course/find/tagModifyTime")
    Call<MapResp> findTagModifyTime();//查询标签修改时间【云端】

    /**
     * The parameter type is HashMap, so a caller holding another Map type must copy it into a
     * HashMap first.
     */
    @GET("/business/message/find/messages")
    Call<MessageResp> getTagMessageList(@QueryMap() HashMap<String, String> map);//查询标签内信息

    /**
     * Has the same HashMap constraint as getTagMessageList.
     */
    @GET("/business/message/find/search/message")
    Call<MessageResp> searchTagMessageFromCourse(@QueryMap() HashMap<String, String> map);//查询标签内信息

    /**
     * The request type is nested in TagCountResp, and the response is read back as TagCountResp.
     */
    @POST("/rest/message/tagget/count.json")
    Call<TagCountResp> getGroupTaggentCount(@Body TagCountResp.TagCountReq req);//查询班群的标签信息

    /**
     * Uses MessageResp as both the request and the response type.
     */
    @POST("/business/punchcard/uncommitted/tip")
    Call<MessageResp> pushUncommittedTip(@Body MessageResp req);/*推服务消息给成员*/

    @POST("/business/messagepush/read/msg")
    Call<MessageResp> pushMessageRead(@Body MessageResp req);/*推服务消息给发布者*/

    /**
     * Both ids are query parameters. A null answerMsgId is omitted from the URL.
     */
    @GET("/business/homework/next/answer")
    Call<MessageResp> getNextHomeWorkAnswer(@Query("msgId") String msgId, @Query("answerMsgId") String answerMsgId);

    //未登录时的课程数据
    @GET("/business/course/find/unlogin/datas")
    Call<GroupMessagesResp> queryVisitorDatas();

    @GET("/business/portal/homepage/news")
    Call<MessageResp> queryNews();

    /**
     * id fills the path segment, and the map entries become the query string.
     */
    @GET("/business/readingtask/query/book/review/{id}.json")
    Call<MessageResp> getBookComment(@Path("id") String id, @QueryMap Map<String, String> map);

    //最热评论
    @GET("/business/readingtask/query/book/review/hottest/{id}.json")
    Call<MessageResp> getHotBookComment(@Path("id") String id);

    //发布新评论
    @POST("/business/readingtask/add/book/review.json")
    Call<MessageResp> publishAddBookComment(@Body MessageWrapper wrapper);

    // 查询待办列表
    @GET("/business/message/query/todolist")
    Call<TodoListResp> getAppTodoList(@Query("groupId") String groupId, @Query("ts") long ts);


    /**
     * Shares the share URL with getShareUri. This form sends a MessageResp body, while getShareUri
     * sends a MessageResp2.
     */
    @POST("/business/message/share")
    Call<MessageResp> getShareUrlFromType(@Body MessageResp req);

    @POST("/business/message/share")
    Call<MessageResp> getShareUri(@Body MessageResp2 message);

    /**查询分享二维码*/
    @GET("/business/activity/qrcode/{msgId}")
    Call<MessageResp> getShareQrCode(@Path("msgId") String msgId);

    /**
     * Overloads the POST getGroupMessages by name but is a GET. groupId fills the path segment and
     * the map becomes the query.
     */
    @GET("/business/message/query/{groupId}.json")
    Call<MessageResp> getGroupMessages(@Path("groupId") String groupId, @QueryMap() Map<String, String> map);

    @GET("/base/media/query/picture/{group_number}.json")
    Call<MediaPageData> getGroupImages(@Path("group_number") String groupNumber, @Query("currentPage") Integer pageNum);

    @GET(" /business/message/query/latest/{groupId}")
    Call<MessageResp> getLatestDes(@Path("groupId") String groupId);

    /**
     * A GET with msgId in the path; the request carries no body.
     */
    @GET("/business/noticeboard/entered/{msgId}")
    Call<MessageResp> noticeboardSignUp(@Path("msgId") String msgId);

    //一键已阅
    @POST("/rest/subjectmerge/submit/praxis.json")
    Call<MessageResp> sumitMergePraxis(@Body QuestionInfo.Questionnaire questionInfo);

    /**
     * Takes three path segments, with ts sent as a String path value. queryWeekPlanExisted below
     * sends ts as a long query parameter instead.
     */
    @GET("/rest/plan/check/isnew/{group_number}/{userId}/{ts}.json")
    Call<BaseResp> queryCrmPlanExisted(@Path("group_number") String number, @Path("userId") String userId, @Path("ts") String timemillis);

    /**
     * ts is a primitive long query parameter, so it is always present in the URL.
     */
    @GET("/business/weekplan/check/{group_number}/{userId}.json")
    Call<BaseResp> queryWeekPlanExisted(@Path("group_number") String groupId, @Path("userId") String userId, @Query("ts") long ts);

    /**
     * The single argument fills the group_number placeholder.
     */
    @GET("/rest/punchclock/hisPunchClock/{group_number}.json")
    Call<RecordResp> getCommuterRecord(@Path("group_number") String userId);

    /**
     * 商机消息推送
     */
    @GET("/rest/crm/query/product/contract.json")
    Call<MessageResp> getConvertMessagesByProductId(@QueryMap Map<String, String> params);

    /**
     * 搜索含有相关关键字或标签的消息 复合搜索
     */
    @GET("/base/group/complex/search")
    Call<MessageResp> searchComplexMessageByKeyWords(@Query("keyword") String keyWords, @Query("groupId") String groupId);//复合搜索

    /**
     * 【云端】查询精品内容-获取专题内容和标签 精彩专题
     */
    @GET("/business/scienceArticle/list/article/message/{userId}/{categoryId}")
    Call<MessageResp> getarticleMessageList(@Path("userId") String userId, @Path("categoryId") String categoryId);

    /**
     * 【云端】范文关键字搜索
     */
    @GET("/business/modelessay/keyword/search.json")
    Call<SearchResultResp> getModelEssayTagLists(@QueryMap Map<String, String> params);

    /**
     * 【云端】消息数据统计   查询班级消息查看数量
     */
    @GET("/business/modelessay/childMsgs/count.json")
    Call<SearchResultResp> getModelEssayReadedCounts(@QueryMap Map<String, String> params);

    /**
     * 问卷调查 提交答案
     *
     * @param message 问卷答案
     * @return 操作结果
     */
    @POST("/rest/subscribe/submit/questionnaire.json")
    Call<MessageResp> submitQuestion(@Body QuestionInfo.Questionnaire message);

    @POST("/business/teacherappraisal/appraise/add")
    Call<BaseResp> submitTeacherAppaisal(@Body QuestionInfo questionInfo);// 教师评测提交

    // 查询积分银行设置
    @GET("/business/integralbank/setting/{groupId}")
    Call<InterestInfo> getAccumluateSetting(@Path("groupId") String groupId);

    // 保存积分银行设置
    @POST("/business/integralbank/setting")
    Call<InterestInfo> setAccumluateSetting(@Body InterestInfo setting);

    // 查询积分银行的孩子列表
    @GET("/business/integralbank/list/children/{groupId}")
    Call<InterestInfo> getPointBankChildren(@Path("groupId") String groupId);

    // 查询补考消息详情
    @GET("/business/reexam/message/detail/{msgId}")
    Call<ReexamData> getReexamDetail(@Path("msgId") String msgId);

    // 赠送贺卡
    @POST("/business/greetingcard/present")
    Call<GreetingCardResp> giveGreetingCardAsPresent(@Body RecordForm request);

    /**
     * The response is typed Object, so no model class binds it. The caller must inspect whatever
     * value the converter produces.
     */
    @GET("/business/vrclassroom/query/online/{msgId}.json")
    Call<Object> queryVRClassOnlineUsers(@Path("msgId") String msgId);

    /**
     * Online users are updated by posting a Message body.
     */
    @POST("/business/vrclassroom/update/online.json")
    Call<BaseResp> updateVRClassOnlineUsers(@Body Message message);

    @GET("/business/vke/query/initinfo/{msgId}.json")
    Call<MessageResp> queryVcClassInitInfo(@Path("msgId") String msgId);
}
