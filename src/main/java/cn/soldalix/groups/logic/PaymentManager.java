/*
 * Sends payment calls through PaymentServer: balance and wechat payment, payment data by order,
 * unpaid count and unpaid reminder. Each method creates a Request holding only a request id from
 * 28673 to 28677, with no payload. It then builds the Call and enqueues it with this manager as
 * the handler plus the caller's listener. The class has no onResponse of its own, so BaseLogic's
 * handles responses here.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.PaymentServer;
import cn.soldalix.groups.logic.transport.data.PaymentData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import retrofit2.Call;

public class PaymentManager extends BaseLogic implements Response.ResponseListener {
    private PaymentServer paymentServer;

    public PaymentManager(Context context) {
        super(context);
        this.paymentServer = createServer(PaymentServer.class);
    }

    /**
     * 通过余额支付
     * @param req 请求参数对象
     * @param listener 响应监听
     */
    public void payByBalance(PaymentData.PaymentReq req, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(28675);
        Call call = paymentServer.blancePayPayment(req);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    /**
     *
     * @param orderId 订单id
     * @param listener 响应监听
     */
    public void getPaymentData(String orderId, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(28673);
        Call call = paymentServer.getPaymentData(orderId);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    /**
     * Both unpaid calls take the same PaymentReq type as the payment calls. They differ only in
     * server method and request id.
     */
    public void getUnPaidNum(PaymentData.PaymentReq req, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(28676);
        Call call = paymentServer.getUnPaidNum(req);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    public void sendUnPaidMsg(PaymentData.PaymentReq req, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(28677);
        Call call = paymentServer.sendUnPaidMsg(req);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    /**
     * Same pattern as payByBalance, sent to the wechat payment endpoint under id 28674.
     */
    public void payByWechat(PaymentData.PaymentReq req, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(28674);
        Call call = paymentServer.wxPayPayment(req);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }
}
