package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DormRatingData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 宿舍评分请求
 */
public interface DormRatingServer {

    @POST("/rest/dormitory/rating/save")
    Call<BaseResp> saveRating(@Body DormRatingData data);

    @GET("/rest/dormitory/rating/place/items/{uid}")
    Call<DormRatingData> getItemsFromPlace(@Path("uid") String uid);

    @GET("/rest/dormitory/rating/item/places/{uid}/{id}")
    Call<DormRatingData> getPlacesFromItem(@Path("uid") String uid, @Path("id") Long id);

    @GET("/rest/dormitory/rating/items/{uid}")
    Call<DormRatingData> getRatingItems(@Path("uid") String uid);

    @GET("/rest/dormitory/rating/places/{uid}")
    Call<DormRatingData> getRatingPlaces(@Path("uid") String uid);
}
