/*
 * Declares Retrofit endpoints for duty rosters: metadata, duty days, weekly duties, the school
 * duty table and the campus list. queryDutyStudents and addDutyStudents share TimetableData, so
 * the same model serves both reading and saving duty days.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.DutyRecord;
import cn.soldalix.groups.logic.transport.data.TimetableData;
import cn.soldalix.groups.logic.transport.data.DutyTableData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DutyServer {

    @GET("/business/duty/metaData/query")
    Call<MetaData> queryMetaData(@Query("groupId") String schoolId);

    /**
     * Call<Object> gives no typed result, so callers get whatever untyped value the configured
     * converter produces.
     */
    @POST("/business/duty/modify.json")
    Call<Object> modifyDuty(@Body DutyRecord reply);

    @GET("/business/duty/days/query")
    Call<TimetableData> queryDutyStudents(@Query("groupId") String schoolId);
    /**
     * Posts the TimetableData body and parses the reply into the same type.
     */
    @POST("/business/duty/days/add")
    Call<TimetableData> addDutyStudents(@Body TimetableData reply);

    /**
     * weekCount is sent as the reference query parameter, written as the decimal text of the int.
     */
    @GET("/business/duty/week.json")
    Call<Object> getDutiesByWeek(@Query("groupId") String groupId,
                                 @Query("reference")int weekCount);

    @GET("/rest/schoolduty/table/{campusId}.json")
    Call<DutyTableData> getDutyTable(@Path("campusId") String campusId);

    @GET("/base/school/campus/{schoolId}.json")
    Call<GroupResp> getDutyCampusList(@Path("schoolId") String schoolId);
}
