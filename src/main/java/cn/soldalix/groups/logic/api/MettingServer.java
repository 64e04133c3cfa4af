/*
 * Declares two Retrofit GETs for meetings. One lists the rooms of a school within a start and end
 * time given as query parameters, and the other lists the users reserved for one meeting by
 * message id. A null time is omitted from the query.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AddressRoomResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MettingServer {

    /**
     * 获取会议室列表
     *
     * @return 会议室列表
     */
    @GET("/business/meeting/rooms/{schoolId}.json")
    Call<AddressRoomResp> getMeetingRoomList(@Path("schoolId")String groupNumber,
                                             @Query("startTime")String startTime,
                                             @Query("endTime") String endTime);

    //获取会议人员列表
    @GET("/rest/meeting/listRoomReserve/{msgId}.json")
    Call<AddressRoomResp> getMeetingUserList(@Path("msgId")String msgId);
}
