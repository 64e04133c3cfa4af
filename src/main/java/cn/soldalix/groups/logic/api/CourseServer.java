/*
 * Declares the Retrofit endpoints for courses: finding, collecting, scoring and joining courses,
 * reading catalogues, tags and push settings, searching, handling creation applications, replies
 * and templates. Each method only describes an HTTP request. Retrofit builds the implementation,
 * and the returned Call sends nothing until the caller runs execute or enqueue. A segment in
 * braces is filled from the matching @Path argument, and each @QueryMap entry becomes a query
 * parameter. An @Body object is serialized by the converter of the Retrofit instance that creates
 * this interface.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.logic.transport.data.CourseOutlineResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MediaResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.data.VideoMessageResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Every route here starts with a slash, so Retrofit resolves it from the host root of the base URL
 * and drops any path that the base URL carries.
 */
public interface CourseServer {

    /**
     * All filters come from the options map, with each entry sent as one query parameter. An empty
     * map sends no query string, and Retrofit rejects a null key or value with
     * IllegalArgumentException.
     */
    @GET("/business/course/find/courses")
    Call<CourseSubscribeResp> findCourse(@QueryMap Map<String,String> options);

    /**
     * 课程
     */
    @POST("/rest/subject/collect.json")
    Call<CourseSubscribeResp> collectCourse(@Body ArrayList<CourseSubscribeResp.HomeworkData> course);

    /**
     * Takes the same body shape as collectCourse, a list of HomeworkData, but posts it to the look
     * route; the whole list is serialized as one request body.
     */
    @POST("/rest/subject/look.json")
    Call<CourseSubscribeResp> lookCourse(@Body ArrayList<CourseSubscribeResp.HomeworkData> statisticsCountResp);

    /**
     * Unlike the neighbouring subject posts, it sends CourseVersionStatus items and reads the
     * reply as a GroupResp.
     */
    @POST("/rest/subject/manager/user.json")
    Call<GroupResp> joinCourse(@Body ArrayList<CourseSubscribeResp.CourseVersionStatus> statisticsCountResp);

    /**
     * Posts a HomeworkData list to the score route and reads the reply as a CourseSubscribeResp.
     */
    @POST("/rest/subject/score.json")
    Call<CourseSubscribeResp> scoreCourse(@Body ArrayList<CourseSubscribeResp.HomeworkData> course);

    /**
     * Sends one CourseSubscribeResp rather than a list, and uses the same type for the reply.
     */
    @POST("/business/course/approve.json")
    Call<CourseSubscribeResp> approveCourseCreate(@Body CourseSubscribeResp createCourseResp);

    /**
     * 课程
     */
    @GET("/rest/subject/query/course.json")
    Call<CourseSubscribeResp> getSubjectCourseList();


    /**
     * 课程
     */
    @POST("/rest/subject/query.json")
    Call<CourseSubscribeResp> getCourseList(@Body ArrayList<CourseSubscribeResp.ExtensionInfo> data);

    /**
     * 课程
     */
    @GET("/rest/course/query/selfschool/outline.json")
    Call<CourseResp2> getSchoolOutline();

    /**
     * 课程
     */
    @POST("/rest/course/build/myself.json")
    Call<GroupResp> addMyCourse(@Body CourseResp2 resp);

    /**
     * 课程
     */
    @GET("/rest/course/query/user/role.json")
    Call<CourseResp2> getMyCourseRole();

    /**
     * 课程
     */
    @GET("/rest/course/query/catelog/{group_number}.json")
    Call<CategoryResp> getCourseCataLog(@Path("group_number") String group);

    /**
     * The group number fills the path and the options map adds query parameters; getCourseCataLog
     * takes no options and uses the /rest route instead.
     */
    @GET("/business/course/query/chapter/{group_number}.json")
    Call<CategoryResp> getCourseGroupCataLog(@Path("group_number") String group,@QueryMap Map<String,String> options);

    /**
     * The course id fills the path, and any further filters travel in the options map.
     */
    @GET("/business/reading/query/{courseId}.json")
    Call<CoursePushInfo> getCourseReadingData(@Path("courseId") String courseId,@QueryMap Map<String,String> options);

    /**
     * Has no path variable, so every parameter of the push-setting query must be in the options
     * map.
     */
    @GET("/business/course/query/push/setting.json")
    Call<CoursePushInfo> getSchoolCourseReadingPushData(@QueryMap Map<String,String> options);

    /**
     * Reads the tags of one group by its number in the path.
     */
    @GET("/business/course/query/tag/{group_number}.json")
    Call<CategoryResp> getCourseTagInfos(@Path("group_number") String group);

    /**
     * Sends schoolId as a single query value; Retrofit leaves the parameter out when schoolId is
     * null.
     */
    @GET("/business/course/find/tags")
    Call<CategoryResp> getCourseTags(@Query("schoolId") String schoolId);

    /**
     * Takes no parameters at all, so the request is identical for every caller.
     */
    @GET("/business/course/find/message/tags")
    Call<CategoryResp> getDisCoverTags();

    /**
     * Posts a CoursePushInfo and parses the reply into the same type, as
     * setClassIsAcceptSchoolReadPush also does.
     */
    @POST("/business/course/setting/push")
    Call<CoursePushInfo> setSchoolReadCoursePushWeek(@Body CoursePushInfo resp);

    /*推送，取消推送*/
    @POST("/business/course/setting/schoolPush/isAccept")
    Call<CoursePushInfo> setClassIsAcceptSchoolReadPush(@Body CoursePushInfo resp);


    /**
     * Course discovery list; all filters come from the options map and the result is a GroupResp.
     */
    @GET("/business/course/query/discovery.json")
    Call<GroupResp> getRecommendCourses(@QueryMap Map<String,String> options);

    /**
     * Keyword search on the /business course route; the keyword and any paging must be entries of
     * the options map.
     */
    @GET("/business/course/query/keyword")
    Call<GroupResp> getSchoolSearchCourseResults(@QueryMap Map<String,String> options);

    /**
     * Keyword search on the /base group route rather than the course route, with the same
     * options-map shape and GroupResp result.
     */
    @GET("/base/group/query/keyword.json")
    Call<GroupResp> getSearchCourseResults(@QueryMap Map<String,String> options);

    /**
     * Looks up a rating by message id and parses it into TemplateData, the same type that
     * queryTemplateDetial returns.
     */
    @GET("/business/course/query/rating/{msgId}.json")
    Call<TemplateData> queryEvaluateDetail(@Path("msgId") String msgId);

    /**
     * Unlike most routes here, this path has no .json suffix; the message id fills the path.
     */
    @GET("/business/course/details/{msgId}")
    Call<VideoMessageResp> getVideoDetail(@Path("msgId") String msgId);

    /**
     * 获得课程列表
     */
    @GET("/business/course/query/myself")
    Call<GroupResp> getMyCourseList(@QueryMap Map<String,String> options);

    /**
     * 获得用户未推荐的课程列表
     * @param schoolId 学校Id
     */
    @GET("/business/course/query/unpush/{groupId}.json")
    Call<GroupResp> getClassUnpushCoursesLists(@Path("groupId")String schoolId,@QueryMap Map<String,String> options);

    /**
     * 获得学校所有，绑定课程列表
     * @param schoolId 学校Id
     */
    @GET("/business/course/query/push/{groupId}.json")
    Call<GroupResp> getSchoolBindCourses(@Path("groupId")String schoolId,@QueryMap Map<String,String> options);

    /**
     * 获得用户所有课程列表
     * @param userId 用户Id
     */
    @GET("/business/course/query/pushlist/{groupId}.json")
    Call<GroupResp> getAllCourseLists(@Path("groupId")String userId,@QueryMap Map<String,String> options);

    /**
     * 获得课程目录列表
     * @param groupId 课程Id
     */
    @GET("/business/course/catalogue/{groupId}")
    Call<CourseOutlineResp> getCourseDirectory(@Path("groupId")String groupId);

    /**
     * 获得课程详情
     * @param groupId 课程Id
     */
    @GET("/business/course/intro/{groupId}")
    Call<CourseResp> checkCourseDetail(@Path("groupId")String groupId);

    /**
     * Returns the about information of a course as a MediaResp, keyed by the group id in the path.
     */
    @GET("/business/course/about/{groupId}")
    Call<MediaResp> getCourseAboutInfo(@Path("groupId")String groupId);


    /**
     * 删除课程申请
     * @param groupId 课程Id
     */
    @POST("/business/course/delete/application/{courseId}.json")
    Call<GroupResp> deleteCourseNotApply(@Path("courseId")String groupId);

    /**
     * 查询课程申请
     * @param groupId 课程Id
     */
    @GET("/business/course/query/application/{courseId}.json")
    Call<CourseSubscribeResp> getCourseCreateApplyDetail(@Path("courseId")String groupId);

    /**
     * 获得课程订阅范围
     */
    @GET("/business/course/query/subscribe/range.json")
    Call<CategoryResp> getCourseSubscriberRang(@QueryMap Map<String,String> options);

    /**
     * 学校绑定课程
     */
    @POST("/business/course/add/push.json")
    Call<CourseSubscribeResp> schoolBindCourse(@Body CourseSubscribeResp resp);

    /**
     * 回复
     */
    @POST("/rest/reply/add/course.json")
    Call<ReplyListResp> reply(@Body ArrayList<Reply> reply);

    /**
     * 获取课程下的回复
     * @param ts 时间戳
     */
    @GET("/rest/reply/list/subject/{courseId}.json")
    Call<ReplyListResp> queryReply(@Path("courseId") String courseId,
                                   @Query("ts") long ts);


    /**
     * Marks a media file as read under /base/media and reads back only a BaseResp.
     */
    @POST("/base/media/readed/{fileId}")
    Call<BaseResp> postReadHistory(@Path("fileId")String fileId);

    /**
     * The argument named courseId fills the {templateId} segment, so the value passed here is a
     * template id.
     */
    @GET("/business/course/query/template/{templateId}.json")
    Call<TemplateData> queryTemplateDetial(@Path("templateId")String courseId);

    /**
     * The argument named courseId fills the {groupId} segment, and paging or filter values go in
     * the options map.
     */
    @GET("/business/course/query/template/list/{groupId}.json")
    Call<TemplatePageResp> queryTemplateLists(@Path("groupId")String courseId,
                                              @QueryMap Map<String,String> options);

}
