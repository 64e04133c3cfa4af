/*
 * Sends the vision-lane requests of EvroVexServer. These cover recordings, replies, protocol
 * accounts, bound devices, places, monitoring footage, console settings, tour-class rooms and
 * templates. Each method creates a Request with a fixed id, either through the Request(int)
 * constructor or setRequestId, and builds a query map when needed. It then enqueues the server
 * call with the context, this service and the caller's listener. The only state is the final
 * server proxy, so the methods do not depend on one another.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.EvroVexServer;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;

import java.util.HashMap;

/**
 * 可视巷道
 */

public class VisionService extends BaseLogic {

    /**
     * Final proxy created once by createServer in the constructor.
     */
    private final EvroVexServer visionServer;

    public VisionService(Context context) {
        super(context);
        visionServer = createServer(EvroVexServer.class);
    }

    /**
     * 获取录像记录列表
     * @param currentPage 分页
     * @param responseListener 响应回调
     */
    public void loadUserRecordList(int currentPage,Response.ResponseListener responseListener) {
        Request request = new Request(65541);
        // currentPage is passed straight to the server call; no range is checked here.
        engine.enqueue(visionServer.getUserRecordList(currentPage), getContext(), request, this, responseListener);
    }

    /**
     * 回复
     *
     * @param reply 回复
     * @param responseListener 响应回调
     */
    public void sendReply(Reply reply, WeakRefResponseListener responseListener) {
        Request r = new Request(65556);
        ReplyRequest replyRequest = new ReplyRequest();
        // The Reply is wrapped in a ReplyRequest, which is the body type the server call takes.
        // This is the only method here that takes a WeakRefResponseListener.
        replyRequest.setReply(reply);
        engine.enqueue(visionServer.reply(replyRequest), getContext(), r, this, responseListener);
    }

    /**
     * 绑定可视巷道账号
     * @param evroVexResp 可视巷道
     * @param responseListener 回调
     */
    public void addProtocolAccount(EvroVexResp evroVexResp, Response.ResponseListener responseListener) {
        final Request r = new Request(65555);
        engine.enqueue(visionServer.addProtocolAccount(evroVexResp), getContext(), r, this, responseListener);
    }

    /**
     * 获取所有可视巷道设备
     * @param userId 　用户id
     * @param responseListener 　回调
     */
    public void loadAllBindVisionDevices(String userId,Response.ResponseListener responseListener) {
        final Request r = new Request();
        r.setRequestId(65540);
        engine.enqueue(visionServer.getAllBindVisionDeviceList(userId), getContext(), r, this, responseListener);
    }


    /**
     * 查看回复列表
     *
     * @param sender sender
     * @param itemId 回复id
     * @param backNoteSource 查询类型
     * @param responseListener 响应回调
     */
    public void queryReplys(String sender, Long itemId, String backNoteSource, Response.ResponseListener responseListener) {
        Request request = new Request(65552);
        HashMap<String, String> builder = new HashMap<>();
        // A null itemId or backNoteSource is left out of the query. A present itemId becomes its
        // decimal string, so 15L gives id=15.
        if (itemId != null) {
            builder.put("id", String.valueOf(itemId));
        }
        if (backNoteSource != null) {
            builder.put("queryType", backNoteSource);
        }
        // backNoteSource is also stored as the request data, even when it is null.
        request.setData(backNoteSource);
        engine.enqueue(visionServer.queryReplys(sender, builder), getContext(), request, this, responseListener);
    }

    /**
     * 查询监控请看列表
     * @param code 学校id
     * @param fromDate 开始时间
     * @param toDate　结束时间
     * @param responseListener 回调
     */
    public void loadMonitoringFootageList(String code, String fromDate, String toDate, Response.ResponseListener responseListener) {
        Request request = new Request(65544);
        HashMap<String, String> params = new HashMap<>();
        // All three entries are put without checks, so a null date becomes an entry with a null
        // value.
        params.put("schoolId", code);
        params.put("startTime", fromDate);
        params.put("endTime", toDate);
        engine.enqueue(visionServer.getMonitoringFootageList(params), getContext(), request, this, responseListener);
    }
    /**
     * 添加一个可视巷道的场馆
     * @param evroVexResp EvroVexResp
     * @param responseListener 　responseListener
     */
    public void addVisionPlace(EvroVexResp evroVexResp, Response.ResponseListener responseListener) {
        final Request r = new Request();
        r.setRequestId(65537);
        engine.enqueue(visionServer.addVisionPlace(evroVexResp), getContext(), r, this, responseListener);
    }

    /**
     * 控制台设置
     * @param groupId 班级id
     * @param responseListener 　responseListener
     */
    public void loadConsoleSetting(String groupId, Response.ResponseListener responseListener) {
        Request request = new Request(65547);
        engine.enqueue(visionServer.getConsoleSetting(groupId), getContext(), request, this, responseListener);
    }

    /**
     * 保存录像记录
     * @param evroVexResp evroVexResp
     * @param responseListener 　responseListener
     */
    public void saveRecord(EvroVexResp evroVexResp, Response.ResponseListener responseListener) {
        Request request = new Request(65546);
        engine.enqueue(visionServer.saveRecord(evroVexResp), getContext(), request, this, responseListener);
    }

    /**
     * 获取可视巷道账号
     * @param userId 　userId
     * @param responseListener responseListener
     */
    public void loadProtocolAccount(String userId,Response.ResponseListener responseListener) {
        Request request = new Request(65554);
        engine.enqueue(visionServer.getProtocolAccount(userId), getContext(), request, this, responseListener);
    }
    /**
     * 获取摄像头信息
     * @param groupId roomId 摄像头 id
     * @param responseListener 　responseListener
     */
    public void loadTourClassRoomDetail(String groupId,Response.ResponseListener responseListener) {
        Request request = new Request(65551);
        engine.enqueue(visionServer.getTourClassRoomDetail(groupId), getContext(), request, this, responseListener);
    }

    /**
     * 获取摄像头分组信息
     * @param schoolId 学校id
     * @param responseListener 　responseListener
     */
    public void loadTourClassRoomGroups(String schoolId,Response.ResponseListener responseListener) {
        Request request = new Request(65548);
        engine.enqueue(visionServer.getTourClassRoomGroups(schoolId), getContext(), request, this, responseListener);
    }

    /**
     * 查询可视巷道场馆集合
     * @param schoolId schoolId
     * @param responseListener 　回调
     */
    public void loadVisionPlaceList(String schoolId,Response.ResponseListener responseListener) {
        final Request r = new Request();
        r.setRequestId(65538);
        engine.enqueue(visionServer.getVisionPlaceList(schoolId), getContext(), r, this, responseListener);
    }


    /**
     * 获取某个场馆的详细信息
     *
     * @param groupId
     * @param responseListener
     */
    public void loadVisionPlaceDetailByGroup(String groupId, Response.ResponseListener responseListener) {
        final Request r = new Request();
        r.setRequestId(65539);
        HashMap<String,String> params = new HashMap<>(1);
        // Both place-detail loaders use id 65539 and getVisionPlaceDetail. They differ only in the
        // single query key, groupId here and placeId in loadVisionPlaceDetailByPlace.
        params.put("groupId",groupId);
        engine.enqueue(visionServer.getVisionPlaceDetail(params), getContext(), r, this, responseListener);
    }

    /**
     * 获取某个场馆的详细信息
     *
     * @param id
     * @param responseListener
     */
    public void loadVisionPlaceDetailByPlace(String id, Response.ResponseListener responseListener) {
        final Request r = new Request();
        r.setRequestId(65539);
        HashMap<String,String> params = new HashMap<>(1);
        // Same id 65539 as the group lookup, so the request id alone does not tell the two lookups
        // apart.
        params.put("placeId",id);
        engine.enqueue(visionServer.getVisionPlaceDetail(params), getContext(), r, this, responseListener);
    }
    /**
     * 查询设备在线状态
     * @param deviceSn 　deviceSn
     * @param responseListener 　responseListener
     */
    public void queryAudience(String deviceSn,Response.ResponseListener responseListener) {
        Request request = new Request(65553);
        engine.enqueue(visionServer.queryAudience(deviceSn), getContext(), request, this, responseListener);
    }

    /**
     *  查询巡课模板详情
     * @param tourClassTemplateId tourClassTemplateId
     * @param responseListener responseListener
     */
    public void queryTourClassTemplateDetail(String tourClassTemplateId,Response.ResponseListener responseListener) {
        Request request = new Request(65550);
        engine.enqueue(visionServer.queryTourClassTemplateDetail(tourClassTemplateId), getContext(), request, this, responseListener);
    }

    /**
     * 获得巡课模板
     * @param schoolId schoolId
     * @param responseListener responseListener
     */
    public void queryTourClassTemplates(String schoolId,Response.ResponseListener responseListener) {
        Request request = new Request(65549);
        // The second argument is a fixed string sent on every call; only schoolId varies.
        engine.enqueue(visionServer.queryTourClassTemplates(schoolId,"1286"), getContext(), request, this, responseListener);
    }
}
