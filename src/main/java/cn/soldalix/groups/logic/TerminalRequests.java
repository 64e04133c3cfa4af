/*
 * Wraps the terminal server's endpoints as asynchronous calls. The constructor builds the server
 * interface once; each method asks it for a call and enqueues that call, either through
 * enqueueCall with a Request carrying the request id and sometimes extra data, or through the
 * inherited enqueue2 with the id passed directly. No method returns a value, so every outcome
 * reaches the caller through the listener, and three methods return without enqueuing when no user
 * id is available.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.TerminalServer;
import cn.soldalix.groups.logic.transport.data.AnswerCardData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.ConsumeSetsResp;
import cn.soldalix.groups.logic.transport.data.RoadGateData;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxAllotsResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxsResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.VSModeData;
import cn.soldalix.groups.logic.transport.data.VisualResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TerminalRequests  extends BaseLogic {
    /**
     * Set once in the constructor and read by every request method, so createServer must have run
     * before any of them is called.
     */
    private TerminalServer terminalServer;

    @SuppressWarnings("unchecked")
    public TerminalRequests(Context context) {
        super(context);
        terminalServer = createServer(TerminalServer.class);
    }
    /**
     * Passes this object as owner and the current context, so each enqueueCall-based method only
     * supplies the call, its Request and the listener.
     */
    private void enqueueCall(Call<? extends BaseResp> call, Request request, Response.ResponseListener listener) {
        engine.enqueue(call, getContext(), request, this, listener);
    }

    //修改消费设置
    public void modifyConsumeSettings(ConsumeSetsResp data,Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(16644);
        enqueueCall(terminalServer.modifyConsumeSettings(data), request, listener);
    }

    public void addBox(TerminalResp.TerminalInfo info, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16385);
        // Wraps the single terminal info in a fresh TerminalResp as vBox; no other field of the
        // wrapper is set here.
        TerminalResp data = new TerminalResp();
        data.vBox=info;
        enqueueCall(terminalServer.addBox(data), request, listener);
    }

    //编辑大屏
    public void editVScreen(TerminalResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17156);
        enqueueCall(terminalServer.editVScreen(data), info, listener);
    }

    //绑定硬件终端
    public void bindHardwareDevices(TerminalResp data,String no, Response.ResponseListener listener) {
        // Argument order: the number goes first and the data second on the server call, the
        // reverse of this method's parameters. No Request is built; enqueue2 gets id 17172 and a
        // null third argument.
        enqueue2(terminalServer.hardwareCommBindDevices(no, data),
                17172, null, listener);
    }

    //学生柜分配给用户
    public void allotVLockerToUser(VLockerBoxAllotsResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17413);
        // The allocation data goes to the server call; the request holds only id 17413.
        enqueueCall(terminalServer.allotVLockerToUser(data), info, listener);
    }


    //新增智能柜
    public void addVLockerBox(VLockerBoxsResp.Box box, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17411);
        // Even a single box is sent as a one-element list inside a new VLockerBoxsResp.
        VLockerBoxsResp boxs = new VLockerBoxsResp();
        List<VLockerBoxsResp.Box> list = new ArrayList<>();
        list.add(box);
        boxs.setBoxList(list);
        enqueueCall(terminalServer.addVLocker(boxs), info, listener);
    }

    //编辑智能柜
    public void modifyVLocker(VLockerBoxsResp data, Response.ResponseListener listener) {
        // enqueue2 path with id 17419 and a null third argument.
        enqueue2(terminalServer.modifyVLocker(data),
                17419, null, listener);
    }

    //Vpad桌面信息
    public void bindVpad(VPadSpaceResp data, WeakRefResponseListener listener) {
        Request request=new Request();
        request.setRequestId(16399);
        // A WeakRefResponseListener can be passed here because enqueueCall takes a
        // Response.ResponseListener, which it must therefore implement or extend.
        enqueueCall(terminalServer.bindVpad(data),request,listener);
    }

    public void modifyVScreenApp(VScreenCategorySetsResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17160);
        enqueueCall(terminalServer.modifyVScreenApp(data), info, listener);
    }

    public void saveVisualize(VisualResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17165);
        enqueueCall(terminalServer.saveVisualize(data), info, listener);
    }

    public void getVisualize(String id, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17164);
        enqueueCall(terminalServer.getVisualize(id), info, listener);
    }

    public void addRatingCard(boolean needRecharge, CardResp data, Response.ResponseListener listener) {
        Request info = new Request();
        // needRecharge becomes the request's data, not part of the server payload, so it travels
        // with the request and can be read back from the response's request info.
        info.setData(needRecharge);
        info.setRequestId(16649);
        enqueueCall(terminalServer.addRatingCard(data), info, listener);
    }
    public void addCard(CardResp card, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16642);
        enqueueCall(terminalServer.addCard(card), info, listener);
    }
    public void bindAnswerCard(AnswerCardData data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16898);
        enqueueCall(terminalServer.bindAnswerCard(data), info, listener);
    }

    //绑定vro
    public void bindVRoadGate(RoadGateData data, Response.ResponseListener listener) {
        // Road-gate binding goes through enqueue2 with id 18178 and a null third argument.
        enqueue2(terminalServer.bindVRoadGate(data),
                18178, null, listener);
    }
    //保存vs模式
    public void saveVSMode(VSModeData data, Response.ResponseListener listener) {
        final String userId = UserInfo.getInstance().getUserId();
        // With no signed-in user id the method returns without enqueuing anything, so the listener
        // is never called.
        if (StringUtils.isBlank(userId)) {
            return;
        }
        enqueue2(terminalServer.saveVSMode(data),
                17167, null, listener);
    }
    public void deleteBox(Long id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16387);
        TerminalResp data = new TerminalResp();
        // The delete payload is a TerminalResp whose vBox is built from the id alone.
        data.vBox=new TerminalResp.TerminalInfo(id);
        enqueueCall(terminalServer.deleteBox(data), request, listener);
    }

    public void getVScreenCategorySets(Long typeId,Long cId,Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(17155);
        enqueueCall(terminalServer.getVScreenCategorySets(typeId,cId), request, listener);
    }

    //获取工具箱属性模版
    public void getVScreenTempleSets(Long sid,Long categoryId, String category, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(17162);
        // All three identifiers, including the category string, are passed straight to the server
        // call.
        enqueueCall(terminalServer.getVScreenTempleSets(sid,categoryId,category), request, listener);
    }

    public void modifyVScreenType(Object data, ScreenCategoriesResp screenCategoriesResp, Response.ResponseListener listener) {

        Request request = new Request();
        // data is attached to the request only; the server receives screenCategoriesResp.
        request.setData(data);
        request.setRequestId(17158);
        enqueueCall(terminalServer.modifyVScreenType(screenCategoriesResp), request, listener);
    }

    //删除 VRO
    public void delVRoadGate(String iccid,  Response.ResponseListener listener) {
        // enqueue2 with id 18181 and a null third argument; the iccid is the only value sent.
        enqueue2(terminalServer.delVRoadGate(iccid),
                18181, null, listener);
    }

    //获取VPad的桌面信息
    public void getDesktopConfig(String mac, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16403);
        enqueueCall(terminalServer.getDesktopConfig(mac), request, listener);
    }


    //获取虚拟场所信息
    public void getPlaceList(String uid,String type,  Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16393);
        enqueueCall(terminalServer.getPlaceList(uid,type), request, listener);
    }

    //查询学校卡信息
    public void searchSchoolCardListByKey(String uId, String key, WeakRefResponseListener listener) {
        // enqueue2 with id 17169 and a null third argument, taking a WeakRefResponseListener as
        // the listener.
        enqueue2(terminalServer.searchSchoolCardListByKey(uId,key),
                17169, null, listener);
    }
    //获取空间分类
    public void getVScreenSpaces(String departId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(17152);
        enqueueCall(terminalServer.getVScreenSpaces(departId), request, listener);
    }

    public void getVBoxList(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16388);
        enqueueCall(terminalServer.getVBoxList(id), request, listener);
    }

    //获取虚拟机列表
    public void getVScreenCategories(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(17157);
        enqueueCall(terminalServer.getVScreenCategories(id), request, listener);
    }

    //获取消费设置
    public void getConsumeSettings(String uid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16643);
        enqueueCall(terminalServer.getConsumeSettings(uid), request, listener);
    }

    public void getVCards(String departId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16640);
        enqueueCall(terminalServer.getVCards(departId), request, listener);
    }

    public void getVCardsDetail(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16641);
        enqueueCall(terminalServer.getVCardsDetail(id), request, listener);
    }

    public void getVPadList(String departId, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16398);
        // Like the other pad methods, the WeakRefResponseListener is passed on unchanged.
        enqueueCall(terminalServer.getVPadList(departId), request, listener);
    }

    //获取售饭机详情
    public void getVPosList(String departId,  Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16392);
        enqueueCall(terminalServer.getVPosList(departId), request, listener);
    }
    //获取vro 列表
    public void getVRoadGateList(String departId, Response.ResponseListener listener) {
        // Returns silently when no user id is available, since the key below is built from it.
        final String userId = UserInfo.getInstance().getUserId();
        if (StringUtils.isBlank(userId)) {
            return;
        }
        // The third enqueue2 argument comes from buildCacheKey over the user id, the request id as
        // text and departId; for user "u1" and department "d9" that is buildCacheKey("u1",
        // "18177", "d9").
        enqueue2(terminalServer.getVRoadGateList(departId),
                18177,
                buildCacheKey(userId, Integer.toString(18177),departId),
                listener);
    }

    public void getVPadInternetWhiteList(String departId, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16400);
        // The server call always receives "1" as its second argument.
        enqueueCall(terminalServer.getVPadInternetWhiteList(departId,"1"), request, listener);
    }
    //获取VS 模式列表
    public void getVSModeList(String type,String departId, Response.ResponseListener listener) {
        final String userId = UserInfo.getInstance().getUserId();
        if (StringUtils.isBlank(userId)) {
            return;
        }
        // Same blank-user guard as getVRoadGateList; the key adds type before departId, as in
        // buildCacheKey(userId, "17166", type, departId).
        enqueue2(terminalServer.getVSModeList( type, departId),
                17166,
                buildCacheKey(userId,Integer.toString(17166),
                        type,departId),
                listener);
    }
    public void modifyBox(TerminalResp.TerminalInfo info, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16386);
        TerminalResp data = new TerminalResp();
        // Same wrapping as addBox, sent to the modify endpoint under id 16386.
        data.vBox=info;
        enqueueCall(terminalServer.modifyBox(data), request, listener);
    }

    //置空智能柜
    public void setVLockerEmpty(VLockerBoxAllotsResp data, Response.ResponseListener listener) {
        // enqueue2 with id 17417 and a null third argument.
        enqueue2(terminalServer.setVLockerEmpty(data),
                17417, null, listener);
    }
    //修改Vpad桌面信息
    public void saveDesktopConfig(VPadSpaceResp data, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16402);
        enqueueCall(terminalServer.saveDesktopConfig(data), request, listener);
    }
    //修改虚拟机类型
    public void modifyVScreenCategorySets(VScreenCategorySetsResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17159);
        enqueueCall(terminalServer.modifyVScreenCategorySets(data), info, listener);
    }

    //修改虚拟机模版
    public void modifyVScreenTempleSets(VScreenCategorySetsResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17163);
        enqueueCall(terminalServer.modifyVScreenTempleSets(data), info, listener);
    }

    //挂失充值卡
    public void lockVCard(CardResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16646);
        enqueueCall(terminalServer.lockVCard(data), info, listener);
    }
    /**
     * Overloaded with the CardResp version below; Java picks one by the argument's compile-time
     * type, so an AnswerCardData uses id 16643 and a CardResp id 16648, and a bare null argument
     * would not compile because the call is ambiguous.
     */
    public void delCard(AnswerCardData data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16643);
        enqueueCall(terminalServer.delCard(data), info, listener);
    }
    public void delCard(CardResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16648);
        enqueueCall(terminalServer.delCard(data), info, listener);
    }
    //修改vro
    public void modifyBindVRoadGate(RoadGateData data, Response.ResponseListener listener) {
        // Modify and unbind both send RoadGateData through enqueue2, under ids 18179 and 18180,
        // with a null third argument.
        enqueue2(terminalServer.modifyBindVRoadGate(data),
                18179, null, listener);
    }
    public void unBindVRoadGate(RoadGateData data, Response.ResponseListener listener) {
        enqueue2(terminalServer.unBindVRoadGate(data),
                18180, null, listener);
    }
    public void rechargeVCard(CardResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16645);
        enqueueCall(terminalServer.rechargeVCard(data), info, listener);
    }
    //转移卡
    public void transferVCard(CardResp data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(16647);
        enqueueCall(terminalServer.transferVCard(data), info, listener);
    }

    //查询智能柜信息
    public void queryVLocker(String departId, Response.ResponseListener listener) {
        // enqueue2 with id 17415 and a null third argument.
        enqueue2(terminalServer.queryVLocker(departId),
                17415, null, listener);
    }

    //获取柜子的分配情况
    public void getVLockerBoxAllot(Long boxId, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(17412);
        enqueueCall(terminalServer.getVLockerBoxAllot(boxId), info, listener);
    }


    /**
     * Both identifiers go to the server call; enqueue2 gets id 17171 and a null third argument.
     */
    public void hardwareCommQuerySchoolDetails(String departId,String gId, Response.ResponseListener listener) {
        enqueue2(terminalServer.hardwareCommQuerySchoolDetails(departId,gId),
                17171, null, listener);
    }

    //  获取终端信息
    public void getScreenInfoFormClientId(String clientId, Response.ResponseListener listener) {
        // Passes the client id to the server through enqueue2 with id 17168 and a null third
        // argument.
        enqueue2(terminalServer.getScreenInfoFormClientId(clientId),
                17168, null, listener);
    }

    //硬件解绑
    public void unbindBySerNum(String iccId, Response.ResponseListener listener) {
        // Only the iccId is sent; enqueue2 uses id 17170 and a null third argument.
        enqueue2(terminalServer.unbindBySerNum(iccId),
                17170, null, listener);
    }
    //硬件解绑
    public void unbindHardwareDevices(TerminalResp data,String no, Response.ResponseListener listener) {
        // Mirrors bindHardwareDevices, with the number first and the data second on the server
        // call, under id 17173.
        enqueue2(terminalServer.hardwareCommUnbindDevices(no, data),
                17173, null, listener);
    }
    /**
     * The three publishCmd methods pass a fixed "2" alongside the id and differ only in endpoint
     * and request id (16395, 16397, 16396).
     */
    public void publishCmdToVPos(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16395);
        enqueueCall(terminalServer.publishCmdToVPos(id,"2"), request, listener);
    }
    public void publishCmdToVBox(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16397);
        enqueueCall(terminalServer.publishCmdToVBox(id,"2"), request, listener);
    }
    public void publishCmdToVScreen(String id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16396);
        enqueueCall(terminalServer.publishCmdToVScreen(id,"2"), request, listener);
    }

    public void setEquipmentType(VLockerBoxAllotsResp data, Response.ResponseListener listener) {
        // enqueue2 with id 17418 and a null third argument.
        enqueue2(terminalServer.setEquipmentType(data),
                17418, null, listener);

    }


    public void getAnswerCardList(String departId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16897);
        enqueueCall(terminalServer.getAnswerCardList(departId), request, listener);
    }

    public void modifyPos(TerminalResp.TerminalInfo info, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16390);
        TerminalResp data = new TerminalResp();
        // POS requests fill vPos rather than vBox of the TerminalResp wrapper.
        data.vPos=info;
        enqueueCall(terminalServer.modifyPos(data), request, listener);
    }

    //新建售饭机
    public void addPos(TerminalResp.TerminalInfo info, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16389);
        TerminalResp data = new TerminalResp();
        data.vPos=info;
        enqueueCall(terminalServer.addPos(data), request, listener);
    }
    //删除售饭机
    public void deletePos(Long id, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16391);
        TerminalResp data = new TerminalResp();
        // Like deleteBox, the payload holds only an id, here in vPos.
        data.vPos=new TerminalResp.TerminalInfo(id);
        enqueueCall(terminalServer.deletePos(data), request, listener);
    }

    //编辑网址
    public void editVpadInternetWhiteUrl(VPadSpaceResp data, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(16401);
        enqueueCall(terminalServer.editVpadInternetWhiteUrl(data), request, listener);
    }

}
