package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.GroupScreenResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 描述: V屏请求
 */
public interface VScreenServer {

    // 查询用户在群组内是否有管理校屏权限
    // 请求方法: GET
    // header：token
    // 参数1：groupId:群组编号 例：1001
    // 参数2：userId:用户编号 例：4567
    // 成功返回: true 或者 false
    @GET("/business/vscreen/screenmessage/checkAuth/{groupId}/{userId}")
    Call<BaseResp> checkAuth(@Path("groupId") String groupId, @Path("userId") String userId);

    // 查询当前学校（数量）
    // 请求方法: GET
    // header：token
    // 参数1：groupId:学校群号
    // 返回案例: 12
    @GET("/rest/vscreen/count.json")
    Call<GroupScreenResp> getVScreenCountBySchoolGroupNumber(@Query("groupId") String groupId);

    // 查询当前学校（vscreen列表）
    // 请求方法: GET
    // header：token
    // 参数1：groupNumber:学校群号
    @GET("/rest/vscreen/schoolScreens/{group_number}.json")
    Call<GroupScreenResp> getVScreenListBySchoolId(@Path("group_number") String groupNumber);

    /**
     * The whole list becomes one request body through the configured converter.
     */
    @POST("/rest/vscreen/inspection.json")
    Call<BaseResp> inspecte(@Body ArrayList<GroupScreenResp.GroupScreen> mInspectList);


}
