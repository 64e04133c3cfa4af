/*
 * Declares, as a Retrofit interface, the HTTP calls for practices: practice categories for a
 * version, a practice's message list, message details, pass status for a message, subscribable
 * practices for a group, subscribing, a group's pushed practices and a group summary. Each method
 * only builds a Call, and nothing is sent until the caller executes or enqueues it. A Call runs
 * once, so a retry needs clone(). Every path starts with a slash, so it resolves from the host
 * root of the base URL rather than beneath any path the base URL carries.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.UserListResp2;
import cn.soldalix.groups.logic.transport.data.PracticeResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PracticeServer {

    /**
     * 获取练习分类
     *
     * @param unit
     * @param queryOptions
     * @return
     */
    @GET("/business/practice/query/version/{versionId}.json")
    Call<CategoryResp> getPracticeCategoryList(@Path("versionId") String unit,
                                               @QueryMap Map<String, String> queryOptions);

    /**
     * 获取练习的消息列表
     *
     * @param mDirId
     * @param mId
     * @return
     */
    @GET("/business/practice/query/{chapterId}/{practiceId}.json")
    Call<MessageResp> getPracticeMessageList(@Path("chapterId") String mDirId,
                                             @Path("practiceId") String mId);

    /**
     * 获取练习消息详情
     *
     * @param practiceId
     * @return
     */
    @GET("/business/message/query/{groupId}.json")
    Call<MessageResp> getNewPracticeMessageDetail(@Path("groupId") String practiceId, @QueryMap Map<String, String> params);

    /**
     * 获取练习过关情况
     *
     * @param msgId
     * @return
     */
    @GET("/business/practice/query/pass/situation/{msgId}.json")
    Call<UserListResp2> getPracticePassList(@Path("msgId") String msgId);

    /**
     * 获取所有可订阅的练习
     *
     * @param groupNumber
     * @param state
     * @return
     */
    @GET("/business/practice/query/suitable/teachbook/{group_number}.json")
    Call<PracticeResp> getMySubscriberPracticeList(@Path("group_number") String groupNumber,
                                                   @Query("type") String state);

    /**
     * 订阅练习
     *
     * @param data
     * @return
     */
    @POST("/business/practice/subscribe.json")
    Call<BaseResp> practiceSubscriber(@Body PracticeResp data);

    /**
     * 获取群组练习列表
     *
     * @param groupNumber
     * @return
     */
    @GET("/business/practice/query/group/{group_number}/{practiceId}.json")
    Call<PracticeResp> getPracticePushList(@Path("group_number") String groupNumber,
                                           @Path("practiceId") String method);

    /**
     * 获取练习概要
     * @param group_number
     * @return
     */
    @GET("/business/practice/query/summary/{group_number}.json")
    Call<PracticeResp> practiceSummary(@Path("group_number") String group_number);
}
