/*
 * Declares Retrofit endpoints for group ratings: group, item, class and school-affairs results,
 * rating categories and the scoring form, and posting class and school ratings. Date-filtered
 * reads pass sdate as a plain string query parameter, while the item and type views take an open
 * params map. RatingResp is both the result of several reads and the body of saveGroupEvaluates,
 * and RatingData plays the same double role for the school-affairs read and submitRatting.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.RatingData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface GroupEvaluateServer {

    /**
     * 获取小组评价
     */
    @GET("/business/rating/list/group/result/{groupId}")
    Call<RatingResp> getGroupEvaluateByGroupNumber(@Path("groupId") String groupNumber,
                                                   @Query("sdate") String sdate);

    /**
     * 按项目评价所有的学生
     */
    @GET("/business/rating/list/item/result/{groupId}")
    Call<RatingResp> getGroupEvaluateByType(@Path("groupId") String groupNumber,
                                            @QueryMap Map<String,String> params);

    /**
     * The only /rest route here; the argument named schoolId fills the {group_number} segment and
     * the reply is a CategoryResp.
     */
    @GET("/rest/rating/category/{group_number}.json")
    Call<CategoryResp> getRatingCategoryList(@Path("group_number")String schoolId);

    /**
     * 获得算评分的 表单
     */
    @GET("/business/rating/query/item/detail/{groupId}")
    Call<RatingRecord> getRatingCategory(@Path("groupId") String schoolId,
                                         @QueryMap Map<String,String> params);

    /**
     * 获得学校事务评级结果
     */
    @GET("/business/schoolrating/list/result/{groupId}")
    Call<RatingData> getSchoolAffairsResult(@Path("groupId") String groupNumber,
                                             @Query("sdate") String sdate);

    /**
     *评级年级
     */
    @GET("/business/rating/list/user/items/{groupId}")
    Call<RatingResp> getRattingItems(@Path("groupId") String groupId);
    /**
     *评级班级
     */
    @GET("/business/rating/list/rating/items/{groupId}")
    Call<RatingResp> getVsGroupEvaluateByGroupNumber(@Path("groupId") String groupId,
                                                     @Query("sdate") String sdate);

    /**
     *评级班级
     */
    @GET("/business/rating/list/rating/item/class/{groupId}")
    Call<RatingResp> getVsGroupEvaluateByType(@Path("groupId") String groupId,
                                                     @QueryMap Map<String,String> params);

    /**
     * 提交评分表单
     */
    @POST("/business/rating/class.json")
    Call<RatingResp> saveGroupEvaluates(@Body RatingResp ratingResp);

    /**
     * Posts a RatingData to the schoolrating route and reads back only a BaseResp, whereas
     * saveGroupEvaluates returns a full RatingResp.
     */
    @POST("/business/schoolrating/school")
    Call<BaseResp> submitRatting(@Body RatingData ratingResp);

}
