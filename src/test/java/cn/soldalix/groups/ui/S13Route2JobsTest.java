package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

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

// Issue 17/23, routing leftovers of the P jobs (replies: start).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13Route2JobsTest {

    @Test
    public void invoiceAppliedForFromItsAppList() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(new File("target/host-screens/s13route2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // app 1102's "+" (SearchMessageFragment, createFeedback): the invoice form of the group
        Activity list = host.open(ToolsMenuNavigator.getInstance(host.top()).buildIntent(SearchMessageFragment.class,
                null, "Invoices", "Class 3A", "101", "1102", "G101", "2", false));
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen(host) instanceof PublishInvoiceFragment));
        assertEquals("G101", screen(host).getArguments().getString("group_number"));
        assertTrue(host.shows(host.top().getString(R.string.invoice_apply)));
        host.snapshot("invoice-apply");
        // sent with nothing chosen: the client is asked for, nothing goes out
        host.click(R.id.title_right_img_btn);
        assertEquals(host.top().getString(R.string.please_select_fmt_toast,
                host.top().getString(R.string.publish_sign_client)), ShadowToast.getTextOfLatestToast());
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
