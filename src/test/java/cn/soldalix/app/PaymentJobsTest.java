package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.payment.PaymentDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


// Payments (app 1265): a parent pays a child's fee by WeChat from the fee's detail (its card on Class 3A's page, from
// the home tab); the order goes to the server and, with no WeChat app on the device, the fee stays unpaid.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class PaymentJobsTest {

    @Test
    public void payFeeByWeChatStaysUnpaid() {
        Host.useReplies(Host.replies("start"), Host.replies("app-payment"), Host.replies("payment-fee"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the fee's card (1265, to pay) on Class 3A's page, from the home tab: the fee's detail with its payers
        ReadAloudActivityJobsTest.tapCard(host, "7707");
        assertTrue(host.waitUntil(() -> host.top() instanceof FragmentActivity && ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PaymentDetailFragment));
        Activity detail = host.top();
        assertTrue(host.awaitRequest("GET", "/business/appPay/query/user/7707"));
        RecyclerView list = (RecyclerView) host.find(R.id.recycle_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(host.awaitText(context.getString(R.string.payment_pay_state_not)));
        Host.useReplies(Host.replies("start"), Host.replies("app-payment"), Host.replies("payment-fee"), Host.replies("app-payment-error"));
        tapText(host, "Tom Lin");
        tapText(host, context.getString(R.string.confirm_select_greeting_card_weixin_pay));
        assertTrue("server's refusal not shown", host.awaitText("Fee closed by the school"));

        Host.useReplies(Host.replies("start"), Host.replies("app-payment"), Host.replies("payment-fee"));
        tapText(host, "Tom Lin");
        tapText(host, context.getString(R.string.confirm_select_greeting_card_weixin_pay));
        assertTrue(host.awaitRequest("POST", "/base/pay/unifiedorder.json"));
        String order = Host.lastRequest("POST", "/business/appPay/order").get("body").getAsString();
        assertTrue(order, order.contains("\"msgId\":\"7707\"") && order.contains("\"userId\":\"9101\""));
        host.settle(1000);
        assertTrue("paid without WeChat", host.shows(context.getString(R.string.payment_pay_state_not)));
        assertSame("pay result opened", detail, host.top());
    }

    /** Taps the shown text (its row, where the row takes the tap) as a person does. */
    private static void tapText(Host host, String text) {
        Dialog dialog = host.showingDialog();
        View view = dialog == null ? null : Host.findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            view = Host.findText(host.top().getWindow().getDecorView(), text);
        }
        assertNotNull("not shown: " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        host.click(view);
        host.settle(500);
    }
}
