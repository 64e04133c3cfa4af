package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AnswerCardData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.CardResponse;
import cn.soldalix.groups.logic.transport.data.ConsumeCategoriesResp;
import cn.soldalix.groups.logic.transport.data.ConsumeSetsResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.RoadGateData;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.data.VBoxData;
import cn.soldalix.groups.logic.transport.data.VCardResp;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxAllotsResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxsResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.data.VRoadGateResp;
import cn.soldalix.groups.logic.transport.data.VSModeData;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.data.VisualResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 智能终端请求: 班牌(vscreen)、消费机(vpos)、盒子(vbox)、平板(vpad)、储物柜(vlocker)、道闸(vroadgate)、卡片(vcard)
 */
public interface TerminalServer {

    // ---- 盒子 / 消费机 ----

    @POST("/terminal/vbox/add")
    Call<ScreenCategoriesResp> addBox(@Body TerminalResp data);

    @POST("/terminal/vbox/modify")
    Call<ScreenCategoriesResp> modifyBox(@Body TerminalResp data);

    @POST("/terminal/vbox/delete")
    Call<BaseResp> deleteBox(@Body TerminalResp data);

    @GET("/terminal/vbox/list/{departId}")
    Call<VBoxData> getVBoxList(@Path("departId") String departId);

    @POST("/terminal/vpos/add")
    Call<ScreenCategoriesResp> addPos(@Body TerminalResp data);

    @POST("/terminal/vpos/modify")
    Call<ScreenCategoriesResp> modifyPos(@Body TerminalResp data);

    @POST("/terminal/vpos/delete")
    Call<BaseResp> deletePos(@Body TerminalResp data);

    @GET("/terminal/vpos/list/{departId}")
    Call<VBoxData> getVPosList(@Path("departId") String departId);

    @GET("/terminal/place/list/{uid}")
    Call<PlacesResp> getPlaceList(@Path("uid") String uid, @Query("type") String type);

    @POST("/terminal/vpos/cmd/{id}")
    Call<BaseResp> publishCmdToVPos(@Path("id") String id, @Query("cmd") String cmd);

    @POST("/terminal/vbox/cmd/{id}")
    Call<BaseResp> publishCmdToVBox(@Path("id") String id, @Query("cmd") String cmd);

    // ---- 班牌 ----

    @POST("/terminal/vscreen/cmd/{id}")
    Call<BaseResp> publishCmdToVScreen(@Path("id") String id, @Query("cmd") String cmd);

    @POST("/terminal/vscreen/edit")
    Call<ScreenCategoriesResp> editVScreen(@Body TerminalResp data);

    @GET("/terminal/vscreen/spaces/{departId}")
    Call<VScreenSpacesResp> getVScreenSpaces(@Path("departId") String departId);

    @GET("/terminal/vscreen/categories/{id}")
    Call<ScreenCategoriesResp> getVScreenCategories(@Path("id") String id);

    @POST("/terminal/vscreen/category/modify")
    Call<ScreenCategoriesResp> modifyVScreenType(@Body ScreenCategoriesResp data);

    @GET("/terminal/vscreen/category/sets")
    Call<VScreenCategorySetsResp> getVScreenCategorySets(@Query("typeId") Long typeId, @Query("categoryId") Long categoryId);

    @POST("/terminal/vscreen/category/sets/modify")
    Call<VScreenCategorySetsResp> modifyVScreenCategorySets(@Body VScreenCategorySetsResp data);

    @POST("/terminal/vscreen/app/modify")
    Call<VScreenCategorySetsResp> modifyVScreenApp(@Body VScreenCategorySetsResp data);

    @GET("/terminal/vscreen/templet/sets")
    Call<ScreenCategoriesResp> getVScreenTempleSets(@Query("schoolId") Long schoolId, @Query("categoryId") Long categoryId,
                                                    @Query("category") String category);

    @POST("/terminal/vscreen/templet/sets/modify")
    Call<VScreenCategorySetsResp> modifyVScreenTempleSets(@Body VScreenCategorySetsResp data);

    @GET("/terminal/vscreen/visualize/{id}")
    Call<VisualResp> getVisualize(@Path("id") String id);

    @POST("/terminal/vscreen/visualize/save")
    Call<VisualResp> saveVisualize(@Body VisualResp data);

    @GET("/terminal/vscreen/mode/list")
    Call<VSModeData> getVSModeList(@Query("type") String type, @Query("departId") String departId);

    @POST("/terminal/vscreen/mode/save")
    Call<VSModeData> saveVSMode(@Body VSModeData data);

    @GET("/terminal/vscreen/client/{clientId}")
    Call<VScreenSpacesResp> getScreenInfoFormClientId(@Path("clientId") String clientId);

    @POST("/terminal/vscreen/unbind/{serialNumber}")
    Call<BaseResp> unbindBySerNum(@Path("serialNumber") String serialNumber);

    // ---- 通用设备 ----

    @GET("/terminal/hardware/school/{departId}")
    Call<TerminalResp> hardwareCommQuerySchoolDetails(@Path("departId") String departId, @Query("groupId") String groupId);

    @POST("/terminal/hardware/bind/{no}")
    Call<BaseResp> hardwareCommBindDevices(@Path("no") String no, @Body TerminalResp data);

    @POST("/terminal/hardware/unbind/{no}")
    Call<BaseResp> hardwareCommUnbindDevices(@Path("no") String no, @Body TerminalResp data);

    // ---- 平板 ----

    @POST("/terminal/vpad/bind")
    Call<BaseResp> bindVpad(@Body VPadSpaceResp data);

    @GET("/terminal/vpad/list/{departId}")
    Call<VPadSpaceResp> getVPadList(@Path("departId") String departId);

    @GET("/terminal/vpad/whitelist/{departId}")
    Call<VPadSpaceResp> getVPadInternetWhiteList(@Path("departId") String departId, @Query("type") String type);

    @POST("/terminal/vpad/whitelist/edit")
    Call<BaseResp> editVpadInternetWhiteUrl(@Body VPadSpaceResp data);

    @GET("/terminal/vpad/desktop/{mac}")
    Call<VPadSpaceResp> getDesktopConfig(@Path("mac") String mac);

    @POST("/terminal/vpad/desktop/save")
    Call<BaseResp> saveDesktopConfig(@Body VPadSpaceResp data);

    // ---- 储物柜 ----

    @POST("/terminal/vlocker/add")
    Call<BaseResp> addVLocker(@Body VLockerBoxsResp boxs);

    @POST("/terminal/vlocker/modify")
    Call<BaseResp> modifyVLocker(@Body VLockerBoxsResp data);

    @GET("/terminal/vlocker/list/{departId}")
    Call<VLockerBoxsResp> queryVLocker(@Path("departId") String departId);

    @GET("/terminal/vlocker/allot/{boxId}")
    Call<VLockerBoxAllotsResp> getVLockerBoxAllot(@Path("boxId") Long boxId);

    @POST("/terminal/vlocker/allot")
    Call<BaseResp> allotVLockerToUser(@Body VLockerBoxAllotsResp data);

    @POST("/terminal/vlocker/empty")
    Call<BaseResp> setVLockerEmpty(@Body VLockerBoxAllotsResp data);

    @POST("/terminal/vlocker/equipment/type")
    Call<VLockerBoxAllotsResp> setEquipmentType(@Body VLockerBoxAllotsResp data);

    // ---- 道闸 ----

    @GET("/terminal/vroadgate/list/{departId}")
    Call<VRoadGateResp> getVRoadGateList(@Path("departId") String departId);

    @POST("/terminal/vroadgate/bind")
    Call<BaseResp> bindVRoadGate(@Body RoadGateData data);

    @POST("/terminal/vroadgate/bind/modify")
    Call<BaseResp> modifyBindVRoadGate(@Body RoadGateData data);

    @POST("/terminal/vroadgate/unbind")
    Call<BaseResp> unBindVRoadGate(@Body RoadGateData data);

    @POST("/terminal/vroadgate/delete/{iccid}")
    Call<BaseResp> delVRoadGate(@Path("iccid") String iccid);

    // ---- 卡片 ----

    @GET("/terminal/vcard/list/{departId}")
    Call<VCardResp> getVCards(@Path("departId") String departId);

    @GET("/terminal/vcard/detail/{id}")
    Call<VCardsResp> getVCardsDetail(@Path("id") String id);

    @GET("/terminal/vcard/search/{schoolId}")
    Call<VCardsResp> searchSchoolCardListByKey(@Path("schoolId") String schoolId, @Query("key") String key);

    @POST("/terminal/vcard/add")
    Call<BaseResp> addCard(@Body CardResp card);

    @POST("/terminal/vcard/rating/add")
    Call<BaseResp> addRatingCard(@Body CardResp data);

    @POST("/terminal/vcard/delete")
    Call<BaseResp> delCard(@Body CardResp data);

    @POST("/terminal/answercard/delete")
    Call<BaseResp> delCard(@Body AnswerCardData data);

    @POST("/terminal/vcard/lock")
    Call<CardResponse> lockVCard(@Body CardResp data);

    @POST("/terminal/vcard/recharge")
    Call<BaseResp> rechargeVCard(@Body CardResp data);

    @POST("/terminal/vcard/transfer")
    Call<BaseResp> transferVCard(@Body CardResp data);

    @GET("/terminal/vcard/consume/settings/{uid}")
    Call<ConsumeCategoriesResp> getConsumeSettings(@Path("uid") String uid);

    @POST("/terminal/vcard/consume/settings/modify")
    Call<BaseResp> modifyConsumeSettings(@Body ConsumeSetsResp data);

    @GET("/terminal/answercard/list/{departId}")
    Call<VCardsResp> getAnswerCardList(@Path("departId") String departId);

    @POST("/terminal/answercard/bind")
    Call<BaseResp> bindAnswerCard(@Body AnswerCardData data);
}
