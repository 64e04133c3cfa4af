/*
 * Drives V-card operations through PayService: binding, card lists, details, record pages,
 * recharge orders, withdrawal and cancellation, plus fetching WeChat payment parameters. A static
 * helper hands those parameters to the WeChat SDK. Each request method stamps a Request with a
 * numeric id, and the read calls also attach a CardRequestData with the owner, type tag, card id,
 * page and refresh flag. onResponse caches successful replies to ids 9473 through 9476 with
 * Utility.saveContentToCache under a name from buildPayFileName, and only when refresh was set.
 * Every other id gets no handling here.
 */
package cn.soldalix.groups.logic;

import android.app.Activity;
import android.content.Context;

import cn.soldalix.groups.logic.api.PayService;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 
 * 刷卡操作 和 微信支付操作
 */

public class CardPayLogic extends BaseLogic implements Response.ResponseListener {

    /**
     * Service proxy created in the constructor; every network method below takes its call from it.
     */
    private PayService mService;

    /**
     * Snapshot of a request's arguments kept on the Request so onResponse can rebuild the cache
     * name. Every caller that sets userId passes its typeTag argument there. page is stored but
     * plays no part in the cache name.
     */
    public static class CardRequestData {

        private String mUserId;
        private String mOwnerId;
        private String mCardId;
        private boolean mRefresh;
        private int mPage;

        public String getCardId() {
            return mCardId;
        }

        public void setCardId(String cardId) {
            this.mCardId = cardId;
        }

        public void setRefresh(boolean refresh) {
            this.mRefresh = refresh;
        }

        public void setPage(int page) {
            this.mPage = page;
        }

        public int getPage() {
            return mPage;
        }

        public void setUserId(String mUserId) {
            this.mUserId = mUserId;
        }

        public String getUserId() {
            return mUserId;
        }

        public void setOwnerId(String mOwnerId) {
            this.mOwnerId = mOwnerId;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public boolean isRefresh() {
            return mRefresh;
        }

    }

    public CardPayLogic(Context context) {
        super(context);
        mService = createServer(PayService.class);
    }

    /**
     * 创建用户缓存文件名称
     * @param ownerId 用户ID
     * @param typeTag 类型
     * @param cardId V卡ID
     * @return 文件名称
     */
    public static final String buildPayFileName(String ownerId, String typeTag, String cardId) {
        // Each part is added only when non-empty, behind its marker, with no separator between
        // parts. Example: ("12", "vip", "5") gives "pay_file_u_12t_vipc_5". If all three are
        // empty, only "pay_file_" remains.
        StringBuilder sb = new StringBuilder();
        sb.append("pay_file_");
        if (!StringUtils.isEmpty(ownerId)) {
            sb.append("u_");
            sb.append(ownerId);
        }
        if (!StringUtils.isEmpty(typeTag)) {
            sb.append("t_");
            sb.append(typeTag);
        }
        if (!StringUtils.isEmpty(cardId)) {
            sb.append("c_");
            sb.append(cardId);
        }
        return sb.toString();
    }

    public static void startWeChatPay(Activity activity, CardInfoResp.WxPayInfo wxPayInfo) {
        // The app id both creates the IWXAPI and goes into the request. Every other field of
        // wxPayInfo, including sign, is copied into the PayReq unchanged and sent as is, with
        // nothing recomputed here.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, wxPayInfo.getAppId());

        PayReq req = new PayReq();
        req.appId = wxPayInfo.getAppId();
        req.partnerId = wxPayInfo.getPartnerId();
        req.prepayId = wxPayInfo.getPrepayId();
        req.packageValue = wxPayInfo.getPackageValue();
        req.timeStamp = wxPayInfo.getTimesTamp();
        req.nonceStr = wxPayInfo.getNonceStr();
        req.sign = wxPayInfo.getSign();
        api.sendReq(req);
    }

    /**
     * 绑定V卡
     * @param cardInfo 绑定请求
     * @param listener 响应监听器
     */
    public void bindVcard(CardInfoResp cardInfo, Response.ResponseListener listener) {
        // Id 9480 with a null third argument; onResponse has no case for 9480.
        enqueue2(mService.bindVcard(cardInfo), 9480, null,listener);
    }

    /**
     * 支付（获取微信支付信息）
     * @param orderNo 订单ID
     * @param tradeType 值
     * @param ownerId 用户ID
     * @param typeTag 类型
     * @param refresh 刷新标志
     * @param listener 响应监听器
     */
    public void getPayInfo(Long orderNo, String tradeType, String ownerId, String typeTag, boolean refresh, Response.ResponseListener listener) {
        // The data carries owner, type tag and refresh but no card id, so the c_ part never
        // appears in this request's cache name.
        Request request = new Request();
        request.setRequestId(9473);

        CardRequestData data = new CardRequestData();
        data.setOwnerId(ownerId);
        data.setUserId(typeTag);
        data.setRefresh(refresh);

        request.setData(data);

        CardInfoResp.PayChargeRequest charge = new CardInfoResp.PayChargeRequest();
        charge.setOrderNo(orderNo);
        charge.setTradeType(tradeType);
        CardInfoResp.VcardPayWrapper wrapper = new CardInfoResp.VcardPayWrapper();
        wrapper.setPayCharge(charge);
        engine.enqueue(mService.getPayInfo(wrapper), getContext(), request, this, listener);
    }

    /**
     * V卡记录
     * @param ownerId 用户ID
     * @param cardId V卡ID
     * @param page 页码
     * @param typeTag 类型
     * @param refresh 刷新标志
     * @param listener 响应监听器
     */
    public void getVCardRecordList(String ownerId, String cardId,int page, String typeTag, boolean refresh, Response.ResponseListener listener) {
        // page goes to the server and into the data. The cache name uses only owner, type tag and
        // card id, so every refreshed page of one card is saved under one name.
        Request request = new Request();
        CardRequestData data = new CardRequestData();
        request.setRequestId(9475);

        data.setOwnerId(ownerId);
        data.setCardId(cardId);
        data.setUserId(typeTag);
        data.setRefresh(refresh);
        data.setPage(page);
        request.setData(data);

        engine.enqueue(mService.getVCardRecordList(cardId,page), getContext(), request, this, listener);
    }

    /**
     * 取消订单
     * @param cardId V卡 ID
     * @param schoolId 园所 ID
     * @param listener 响应监听器
     */
    public void cancelRecord(String cardId, String schoolId, Response.ResponseListener listener) {
        Request request = new Request();
        // No request data is attached, and id 9478 has no case in onResponse.
        request.setRequestId(9478);

        CardInfoResp data = new CardInfoResp();

        data.vcardDetails = new ArrayList<CardInfoResp.CardDetail>();
        CardInfoResp.CardDetail item = new CardInfoResp.CardDetail();
        // Long.valueOf throws NumberFormatException if schoolId or cardId is null or not a whole
        // number, and this happens before anything is queued.
        item.schoolId = Long.valueOf(schoolId);
        item.id = Long.valueOf(cardId);
        data.vcardDetails.add(item);
        new CardRequestData();

        engine.enqueue(mService.cancelRecord(data), getContext(), request, this, listener);
    }

    /**
     * 申请提现
     * @param cardId V卡ID
     * @param amount 提现金额
     * @param listener 响应监听器
     */
    public void cashCard(String cardId,String amount, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9479);

        CardInfoResp data = new CardInfoResp();
        data.card = new CardInfoResp.CardDetail();
        // cardId must parse as a long or NumberFormatException is thrown. amount is sent as the
        // given string without parsing.
        data.card.id = Long.valueOf(cardId);
        data.card.amount =  amount;
        engine.enqueue(mService.cashCard(data), getContext(), request, this, listener);
    }

    /**
     * 充值
     * @param ownerId 用户ID
     * @param cardId V卡ID
     * @param amount 充值金额
     * @param payMethod 支付方法
     * @param typeTag 用户ID
     * @param listener 响应监听器
     */
    public void getVCardOrder(String ownerId,String cardId,String amount, String payMethod, String typeTag, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9477);

        // The data has no refresh flag, and 9477 has no case in onResponse, so order replies are
        // not cached here.
        CardRequestData data = new CardRequestData();
        data.setOwnerId(ownerId);
        data.setCardId(cardId);
        request.setData(data);
        CardInfoResp.VcardPayRequest vcardPayRequest = new CardInfoResp.VcardPayRequest();
        // Float.parseFloat rejects a non-numeric amount (NullPointerException if it is null), and
        // Long.parseLong rejects a typeTag that is not a whole number. Either failure throws
        // before the request is queued. cardId is passed both as the first call argument and
        // inside the body.
        vcardPayRequest.setAmount(Float.parseFloat(amount));
        vcardPayRequest.setCardId(cardId);
        vcardPayRequest.setPayMethod(payMethod);
        vcardPayRequest.setUserId(Long.valueOf(Long.parseLong(typeTag)));
        CardInfoResp.VcardPayWrapper vcardPayWrapper = new CardInfoResp.VcardPayWrapper();
        vcardPayWrapper.setVcard(vcardPayRequest);
        engine.enqueue(mService.getVCardOrder(cardId,vcardPayWrapper), getContext(), request, this, listener);
    }

    /**
     *  V卡详情
     * @param ownerId 用户ID
     * @param cardId V卡ID
     * @param typeTag 类型
     * @param refresh 刷新标志
     * @param listener 响应监听器
     */
    public void getVCardDetail(String ownerId,String cardId, String typeTag, boolean refresh, Response.ResponseListener listener) {
        Request request = new Request();
        // A refreshed reply is cached under owner, type tag and card id in that order, even though
        // this method takes cardId before typeTag. Example: ownerId "12", cardId "5", typeTag
        // "vip" gives "pay_file_u_12t_vipc_5".
        request.setRequestId(9476);

        CardRequestData data = new CardRequestData();
        data.setOwnerId(ownerId);
        data.setCardId(cardId);
        data.setRefresh(refresh);
        data.setUserId(typeTag);

        request.setData(data);
        engine.enqueue(mService.getVCardDetail(cardId), getContext(), request, this, listener);
    }

    /**
     * 获取V卡列表
     * @param ownerId 用户ID
     * @param schoolId 学校ID
     * @param typeTag 标签
     * @param refresh 刷新标志
     * @param listener 响应监听器
     */
    public void getCardList(String ownerId, String schoolId, String typeTag, boolean refresh, Response.ResponseListener listener) {
        Request request = new Request();
        CardRequestData data = new CardRequestData();
        data.setOwnerId(ownerId);
        data.setUserId(typeTag);
        data.setRefresh(refresh);
        request.setRequestId(9474);
        request.setData(data);

        // schoolId is sent only when non-empty, while userId is always sent with ownerId. The
        // cache name for this list has no card id part.
        Map<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(schoolId)) {
            params.put("schoolId", schoolId);
        }
        params.put("userId", ownerId);
        engine.enqueue(mService.getCardList(params), getContext(), request, this, listener);
    }

    /**
     * 处理返回结果
     *
     * @param response 返回结果信息
     */
    @Override
    public void onResponse(Response response) {
        // Only the four read ids are handled; any other id, including every write operation, ends
        // the switch with no action.
        Request requestInfo = response
                .getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 9473:
            case 9475:
            case 9476:
            case 9474: {
                // The cast relies on all four ids being sent with CardRequestData by the methods
                // above. Replies to unrefreshed requests are not cached.
                CardRequestData data = (CardRequestData) requestInfo.getData();
                if (!data.isRefresh()) {
                    return;
                }

                CardInfoResp resp = (CardInfoResp) response.getData();
                // Caching needs a non-null body with code 1. The owner id both scopes the cache
                // and forms the u_ part of the name.
                if (resp != null&&resp.getCode()==1) {
                    String ownerId = data.getOwnerId();
                    String cardId = data.getCardId();
                    String fileName = buildPayFileName(ownerId, data.getUserId(),cardId);
                    Utility.saveContentToCache(getContext(), ownerId, fileName, resp);
                }
            }
        }
    }
}
