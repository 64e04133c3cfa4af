/*
 * Declares Retrofit endpoints for dormitory data: listing a school's dormitories, the users of a
 * place and a class's users, adding a person, and deleting a relation by id. The reads and the add
 * return DormitoryData, while the delete is sent as a GET and returns BaseResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DormitoryApi {

    @GET("/business/dormitory/list/dormitory/{schoolId}")
    Call<DormitoryData> getSchoolList(@Path("schoolId")String schoolId);

    /**
     * With no leading slash, this path resolves against the base URL's path rather than its host
     * root; the Integer placeId is written into the path as text.
     */
    @GET("business/dormitory/list/dormitory/user/{placeId}")
    Call<DormitoryData> getUsersInDormitory(@Path("placeId")Integer placeId);

    @GET("/business/dormitory/list/classInfo/{group_number}")
    Call<DormitoryData> getUsersListInClass(@Path("group_number")String group_number);

    @POST("/business/dormitory/userInfo/add")
    Call<DormitoryData> addPerToDormitory(@Body DormitoryData resp);

    @GET("/business/dormitory/userInfo/delete/{id}")
    Call<BaseResp> delRelativePer(@Path("id")Integer placeId);


}
