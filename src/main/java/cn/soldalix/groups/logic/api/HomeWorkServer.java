/*
 * Declares Retrofit endpoints for homework submission status, homework settings and score lists,
 * and message read and unread lists with their reminders. Each method only describes a request.
 * Retrofit builds it from the annotations and returns a Call that has not run yet, which the
 * caller executes or enqueues once. The leading slash in each path resolves against the host root
 * of the base URL, so any path part of the base URL is dropped.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface HomeWorkServer {

    /**
     * 获得学生家庭作业提交情况
     */
    @GET("/business/homework/uncommitted/{msgId}.json")
    Call<MessageStatResp> getUnCommitStudents(@Path("msgId") String msgId);

    /**
     * 通过Im提醒用户未提交作业
     */
    @POST("/business/homework/uncommitted/tip.json")
    Call<BaseResp> notifyUnCommitStudentsByIm(@Body JsonObject body);

    /**查询作业开关*/
    @GET("/business/homework/settings")
    Call<CategoryResp> getHomeWorkSetting(@Query("groupId") String groupId,@Query("isMeta") String isMeta,
                                          @Query("appType") String appType);

    /**获取作业答案统计*/
    @GET("/business/homework/query/scorelist.json")
    Call<MessageStatResp> getHomeWorkScores(@QueryMap Map<String,String> map);

    /**修改作业开关*/
    @POST("/business/homework/settings/add")
    Call<CategoryResp> editHomeWorkSettings(@Body CategoryResp categoryResp);

    /**
     * msgId fills the path segment and is URL-encoded. A null msgId makes Retrofit throw
     * IllegalArgumentException when the request is built.
     */
    @GET("/business/message/unread/list/{msgId}")
    Call<MessageStatResp> getAllUnreadList(@Path("msgId") String msgId);

    /**
     * Map entries are appended as query parameters after the path value. Retrofit rejects a null
     * key or value in the map.
     */
    @GET("/base/readed/query/{msgId}.json")
    Call<MessageStatResp> getReadMembersByMsgIdReadType(@Path("msgId") String msgId,@QueryMap Map<String,String> map);

    @POST("/business/message/unread/tip")
    Call<BaseResp> remindAllUnreadPerson(@Body MessageStatResp messageStatResp);
}
