/*
 * Sends the auto-recording requests through AutoRecordServer. Each public method gets a call
 * object from the server proxy and tags a new Request<String> with a fixed request id. It then
 * hands both to the shared engine, together with the context, this service and the caller's
 * listener. Results reach the caller only through that listener. The class keeps no state besides
 * the proxy made in the constructor, so the methods may be called in any order.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.AutoRecordServer;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * 自动录播
 */
public class AutoRecordService extends BaseLogic {

    /**
     * Built once by createServer in the constructor and read by every request method below.
     */
    private AutoRecordServer autoRecordServer;

    public AutoRecordService(Context context) {
        super(context);
        // The proxy has to exist before any load or set method runs, and the constructor is the
        // only place that assigns it.
        autoRecordServer = createServer(AutoRecordServer.class);
    }

    /**
     * 设置VBOX 流地址
     *
     * @param recordingEntry entry
     * @param response       回调接口
     */
    public void pushStreamVBox(RecordingListResp.RecordingEntry recordingEntry, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        // Each method in this class sets its own id, from 77825 to 77831, so a returning response
        // can be matched to the call that made it. These requests carry no data payload.
        r.setRequestId(77830);
        // Both this service and the caller's listener go to the engine; the caller's listener is
        // the only place the result comes back to.
        engine.enqueue(autoRecordServer.pushStreamVBox(recordingEntry), getContext(), r, this, response);
    }

    /**
     * 设置自动录播
     *
     * @param body     body
     * @param response 回调接口
     */
    public void settingAutoRecord(RecordingListResp body, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77826);
        // The whole RecordingListResp is sent as the request body, and this method does not check
        // or change it.
        engine.enqueue(autoRecordServer.settingAutoRecord(body), getContext(), r, this, response);
    }

    /**
     * 教师导播权限
     *
     * @param userId  userId
     */
    public void loadAutorecordGroups(String userId, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77831);
        // Only the user id goes to the server call; the id 77831 is what separates this reply from
        // the other auto-record requests.
        engine.enqueue(autoRecordServer.getAutorecordGroups(userId), getContext(), r, this, response);
    }

    /**
     * 获取自动录播设置
     *
     * @param schoolId  学校Id
     * @param userId    userId
     */
    public void loadAutoRecordSettings(String schoolId, String userId, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77825);
        engine.enqueue(autoRecordServer.getAutoRecordSettings(schoolId, userId), getContext(), r, this, response);
    }

    /**
     * 直播列表
     *
     * @param schoolId  schoolId
     * @param groupId   groupId
     * @param userId    userId
     */
    public void loadOnLineAutoRecordPlaceList(String schoolId, String groupId, String userId, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77827);
        engine.enqueue(autoRecordServer.getOnLineAutoRecordPlaceList(schoolId, groupId, userId), getContext(), r, this, response);
    }

    /**
     * 直播课表
     *
     * @param schoolId  schoolId
     * @param groupId   groupId
     * @param userId    userId
     * @param id        id
     */
    public void loadOnLineAutoRecordTimeTable(String schoolId, String groupId, String userId, String id, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77828);
        // The id argument goes to the server as the fourth value after schoolId, groupId and
        // userId.
        engine.enqueue(autoRecordServer.getOnLineAutoRecordTimeTable(schoolId, groupId, userId, id), getContext(), r, this, response);
    }

    /**
     * 直播课表
     *
     * @param schoolId  schoolId
     * @param groupId   groupId
     * @param userId    userId
     * @param id        id
     * @param date      date
     */
    public void loadOnLineAutoRecordTimeTableByDate(String schoolId, String groupId, String userId, String id, String date, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(77829);
        // Same lookup as loadOnLineAutoRecordTimeTable with the date string as an extra argument.
        // Nothing here parses or checks the date; it is forwarded as given.
        engine.enqueue(autoRecordServer.getOnLineAutoRecordTimeTableByDate(schoolId, groupId, userId, id, date), getContext(), r, this, response);
    }

}
