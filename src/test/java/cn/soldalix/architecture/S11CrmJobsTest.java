package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 26's two NormalActivity factories (replies s11crm): a channel's contact opens its card, and the schools
// under the one a school belongs to are removed under that school's group.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11CrmJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void aChannelsContactCardAndASchoolRemovedFromTheOneItBelongsTo() {
        Host.useReplies(Host.replies("start"), Host.replies("s11crm"));
        host = new Host(new File("target/s11crm"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // a channel's page: its message asked by id, its contacts listed; the second tapped shows that contact's card
        host.open(NormalActivity.newChannelDetailIntent(main, "101", "G101", "2", "Sales team", "7801"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7801.json"));
        assertTrue(host.awaitText("Ma Jun"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Ma Jun");
        while (row.getId() != R.id.item) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.waitUntil(() -> screen() instanceof CrmContactInfoFragment2));
        assertEquals("Ma Jun", text(R.id.crm_contact_info_name));
        assertEquals("Manager", text(R.id.crm_contact_info_job));
        assertEquals("13900000012", text(R.id.crm_contact_info_mobile));
        assertEquals("East Books", text(R.id.crm_contact_info_customer));
        assertEquals(main.getString(R.string.crm_channel_relation), text(R.id.crm_contact_info_customer_key));
        assertTrue(text(R.id.section_title), text(R.id.section_title).contains("Chen Yu"));
        // titled by the channel message's time (the server's "yyyy-MM-dd HH:mm:ss.SSS Z", as the messages save it)
        assertTrue(text(R.id.section_title), text(R.id.section_title).contains("2025-11-03"));
        host.snapshot("channel-contact");
        host.top().finish();
        host.top().finish();
        host.settle(300);

        // a school's info page: the group it belongs to; its row opens that group's schools, one removed under its number
        host.open(NormalActivity.createSchoolInfoIntent(main, "201", "North School"));
        assertTrue(host.awaitRequest("GET", "/base/school/belong"));
        assertTrue(host.awaitText("City Education Group"));
        host.click(R.id.school_belong_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof RemoveBelongSchoolFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/belong/list/500"));
        assertTrue(host.awaitText("Lake Primary"));
        View school = Host.findText(host.top().getWindow().getDecorView(), "Lake Primary");
        while (!(school.getParent() instanceof RecyclerView)) {
            school = (View) school.getParent();
        }
        host.click(school);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/school/belong/remove"));
        JsonObject removed = new JsonParser().parse(Host.lastRequest("POST", "/base/school/belong/remove").get("body")
                .getAsString()).getAsJsonObject();
        assertEquals("G500", removed.get("groupId").getAsString());
        assertEquals("[302]", removed.get("schoolIds").toString());
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
