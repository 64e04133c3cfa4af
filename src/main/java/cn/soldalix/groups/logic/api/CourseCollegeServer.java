/*
 * Declares the Retrofit endpoints for college courses: course and unit lists, merged subject units
 * and scores, questionnaire submission and watch-time updates. Each method describes one request
 * and returns an unstarted Call.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.DataListData;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.ResourceData;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CourseCollegeServer {
    @GET("/rest/universitysubject/query/{groupId}.json")
    Call<ResourceData> getCourseCollegeList(@Path("groupId") String groupId, @Query("ts") long timestamp);

    @GET("/rest/universitysubject/query/unit/{courseId}.json")
    Call<CategoryResp> getCourseCollegeUnitList(@Path("courseId") String courseId, @Query("ts") long timestamp);

    /**
     * Same route as the previous method but parsed as DataListData, so the caller picks the reply
     * shape by choosing the method.
     */
    @GET("/rest/universitysubject/query/unit/{courseId}.json")
    Call<DataListData> getMergeCourseCollegeScoreList(@Path("courseId") String courseId, @Query("ts") long timestamp);

    @GET("/rest/subjectmerge/query/unit/{courseId}.json")
    Call<CategoryResp> getsubjectmergeList(@Path("courseId") String courseId, @Query("ts") long timestamp);

    @GET("/rest/subjectmerge/query/user/score/{courseId}.json")
    Call<DataListData> getCourseCollegeScoreList(@Path("courseId") String courseId, @Query("ts") long timestamp);

    /**
     * Sends the query as a POST body rather than query parameters; the ResourceQuery object is
     * written by the configured converter.
     */
    @POST("/rest/universitysubject/query.json")
    Call<ResourceData> getCollegeCourseList(@Body ResourceData.ResourceQuery info);

    @POST("/rest/universitysubject/submit/questionnaire.json")
    Call<ResourceData> submitQuestion(@Body QuestionInfo info);

    /**
     * The whole list goes as one request body; an empty list still produces a request.
     */
    @POST("/rest/subjectmerge/modify/watchtime.json")
    Call<BaseResp> updateMediaWatcher(@Body ArrayList<CourseSubscribeResp.WatchRecord> watchRecord);
}
