package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import app.ui.publish.PublishClassFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PublishInvoiceFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

// An invoice and an open class, each from its app list (replies: start).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class InvoiceAndOpenClassJobsTest {

    @Test
    public void invoiceAppliedForFromItsAppList() {
        // app 1102's "+" (SearchMessageFragment, createFeedback): the invoice form of the group
        Host host = openPlus("Invoices", "1102");
        assertTrue(host.waitUntil(() -> screen(host) instanceof PublishInvoiceFragment));
        assertEquals("G101", screen(host).getArguments().getString("group_number"));
        assertTrue(host.shows(host.top().getString(R.string.invoice_apply)));
        host.snapshot("invoice-apply");
        // sent with nothing chosen: the client is asked for, nothing goes out
        host.click(R.id.title_right_img_btn);
        // a toast of an earlier test's screen (its location timeout) may come after it: the prompt is looked for among those shown
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(host.top().getString(R.string.please_select_fmt_toast,
                host.top().getString(R.string.publish_sign_client))));
        // a client, then its contract: an amount over the contract's is cut to it, written out in full
        pick(host, R.id.crm_client_item, "{\"id\":5,\"name\":\"Acme\"}");
        pick(host, R.id.crm_contract_item, "{\"id\":7,\"name\":\"Campus\",\"amount\":20000000}");
        EditText amount = (EditText) host.find(R.id.invoice_amount);
        host.type(amount, "30000000");
        assertEquals("20000000", amount.getText().toString());
        // a contract of a smaller amount cuts it again
        pick(host, R.id.crm_contract_item, "{\"id\":8,\"name\":\"Gym\",\"amount\":100}");
        assertEquals("100.0", amount.getText().toString());
    }

    @Test
    public void openClassToEvaluateFromItsAppList() {
        // app 1192's "+" (createSummaryEvaluation): the open-class form with its evaluation template
        Host host = openPlus("Class evaluation", "1192");
        assertTrue(host.waitUntil(() -> screen(host) instanceof PublishClassFragment));
        assertEquals("1192", screen(host).getArguments().getString("message_type"));
        assertTrue(host.shows(host.top().getString(R.string.publish_class_eva_template)));
        host.snapshot("open-class");
        // sent with nothing filled: the presenter is asked for
        host.click(R.id.title_right_img_btn);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(host.top().getString(R.string.publish_class_select_tip,
                host.top().getString(R.string.publish_class_presenter_teacher))));
    }

    /** Signed in, an app's list in Class 3A, its "+" tapped. */
    private static Host openPlus(String title, String app) {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(new File("target/host-screens/invoice-and-open-class"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.open(ToolsMenuNavigator.getInstance(host.top()).buildIntent(SearchMessageFragment.class,
                null, title, "Class 3A", "101", app, "G101", "2", false));
        host.click(list.findViewById(R.id.title_right_img_btn));
        return host;
    }

    /** Taps the row; the picker it opens hands back this "text" and closes. */
    private static void pick(Host host, int row, String text) {
        Activity form = host.top();
        host.click(row);
        assertTrue(host.waitUntil(() -> host.top() != form));
        host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
