/*
 * Declares Retrofit endpoints for app payments. A GET reads the payment data for a message id.
 * POSTs that share the PaymentReq body count unpaid members, send them reminders, create an order
 * or deduct a payment. Every response is read as PaymentData.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PaymentData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

@SuppressWarnings("UnusedDeclaration")
public interface PaymentServer {

    @GET("/business/appPay/query/user/{msgId}")
    Call<PaymentData> getPaymentData(@Path("msgId") String msgId);

    @POST("/business/appPay/getUnPaidNum")
    Call<PaymentData> getUnPaidNum(@Body PaymentData.PaymentReq message);

    @POST("/business/appPay/order")
    Call<PaymentData> wxPayPayment(@Body PaymentData.PaymentReq message);

    @POST("/business/appPay/sendUnPaidMsg")
    Call<PaymentData> sendUnPaidMsg(@Body PaymentData.PaymentReq message);

    @POST("/business/appPay/deduct")
    Call<PaymentData> blancePayPayment(@Body PaymentData.PaymentReq message);

}
