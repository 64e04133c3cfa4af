/*
 * Declares Retrofit requests for live-room availability, participants, room tokens, classroom
 * place lookup, user info, bookings and replies. Each returns an unexecuted Call decoded by the
 * converter.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryDetailResp;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.UserProfileData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 描述: 视频会议请求
 */
public interface VideoMeetingServer {

    /**
     * All three values are path segments, so a null in any of them fails request building.
     */
    @GET("/business/live/check/able/{schoolId}/{appType}/{userId}")
    Call<LiveRoomResp> getLiveAlbe(@Path("schoolId") String schoolId, @Path("appType") String appType, @Path("userId") String userId);

    /**
     * ts is a primitive long, so it is always sent and cannot be left out.
     */
    @GET("/business/live/participants/V2/{msgId}")
    Call<LiveRoomResp> getOnlineMembers(@Path("msgId") String msgId, @Query("ts") long ts);

    /**
     * groupId goes in the path; userId and clientId are queries and are dropped when null.
     */
    @GET("/business/live/trtc/token/{groupId}")
    Call<LiveRoomResp> getTrtcToken(@Path("groupId") String groupId, @Query("userId") String userId, @Query("clientId") String clientId);

    /**
     * Each map entry becomes one query parameter for the place lookup.
     */
    @GET("/business/classroom/place/query")
    Call<CategoryDetailResp> queryClassroomPlaceIpAddress(@QueryMap Map<String, String> options);

    /**
     * Same URL as UserServer.getUserInfo, but it sends no query map.
     */
    @GET("/base/user/{userId}.json")
    Call<UserProfileData> getUserInfo(@Path("userId") String userId);

    /**
     * 视频直播预约
     */
    @GET("/business/live/add/check/{schoolId}/{appType}/{userId}")
    Call<LiveRoomResp> submitLiveTime(@Path("schoolId") String schoolId, @Path("appType") String appType, @Path("userId") String userId);

    /**
     * 提问　回复
     */
    @GET("/business/live/reply/{msgId}")
    Call<LiveRoomResp> getReplyList(@Path("msgId") String msgId, @Query("direction") String direction, @Query("id") String queryParameter);
}
