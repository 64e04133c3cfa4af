/*
 * Wraps the dormitory endpoints of DormitoryApi. Each public method builds a Retrofit Call and
 * hands it to the inherited enqueue2 with a numeric request id. The two writes, adding a person
 * and removing a relative person, pass null as the cache key. The reads build a key from the user
 * id, the request id and the queried dormitory, campus or group id.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.DormitoryApi;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.http.base.Response;

import retrofit2.Call;

public class DormitoryManager extends BaseLogic implements Response.ResponseListener {
    private DormitoryApi dormitoryApi;
    /**
     * Gives the constructor the application context instead of the caller's context.
     */
    public static DormitoryManager create(Context context){
        return new DormitoryManager(context.getApplicationContext());
    }


    public DormitoryManager(Context context) {
        super(context);
        this.dormitoryApi = createServer(DormitoryApi.class);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
    }

    public void addPersonToDormitory(DormitoryData data, Response.ResponseListener listener){
        Call call = dormitoryApi.addPerToDormitory(data);
        enqueue2(call, 36868, null, listener);
    }

    public void removeRelativePerson(Integer dormitoryobjid, Response.ResponseListener listener){
        Call call = dormitoryApi.delRelativePer(dormitoryobjid);
        enqueue2(call, 36866, null, listener);
    }

    public void getUsersInDormitory(String userId, Integer dormitoryId,Response.ResponseListener listener){
        Call call = dormitoryApi.getUsersInDormitory(dormitoryId);
        // The key parts are user id, request id and dormitory id, in that order. The server call
        // itself takes only dormitoryId.
        enqueue2(call,36867,buildCacheKey(userId,String.valueOf(36867),String.valueOf(dormitoryId)),listener);
    }

    public void getSchoolList(String userId,String campusId,Response.ResponseListener listener){
        Call call = dormitoryApi.getSchoolList(campusId);
        enqueue2(call,36865,buildCacheKey(userId,String.valueOf(36865),campusId),listener);
    }

    public void getUsersListInClass(String userId,String GroupId,Response.ResponseListener listener){
        Call call = dormitoryApi.getUsersListInClass(GroupId);
        enqueue2(call,36869,buildCacheKey(userId,String.valueOf(36869),GroupId),listener);

    }
}
