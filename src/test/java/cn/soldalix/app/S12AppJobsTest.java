package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.evrovex.EvroVexSettingFragment;
import app.homework.UnsubmitFragment;
import app.leave.LeaveRuleDetailFragment;
import app.leave.LeaveSettingFragment;

import cn.soldalix.architecture.evrovex.view.ProtocolView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

// An office's leave rules from the leave app's settings (group type 1); a school's camera protocols and server
// addresses from the camera app's settings; a task sender's missing answers (1047) from the task's count
// (replies: start, s12app).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12AppJobsTest {

    @Test
    public void leaveRulesOfAnOffice() {
        Host host = signIn();
        // the office's leave app (1235): home → North Office → Apps → Leave → the list's settings tile, its rules row
        S7AppJobsTest.openSettings(host, "North Office", "Leave");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveSettingFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/rules/O401"));
        assertTrue(host.awaitText("Ms Zhao"));
        Activity rules = host.top();
        host.snapshot("leave-rules");
        // the rules can't be edited by the teachers: the switch saved for the office
        Host.clearJournal();
        host.click(rules.findViewById(R.id.can_edit_item).findViewById(R.id.chk_is_work_on));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString(),
                "\"metaType\":\"m_teacher_leave_allow_delete_default_person\"", "\"obj\":\"0\"");
        // the second rule (past 3 days, stored as 7): its approvers by step, then the rule deleted and the rules asked again
        View rule = Host.findText(rules.getWindow().getDecorView(), rules.getString(R.string.leave_rule_index_fmt, 2));
        while (!(rule.getParent() instanceof RecyclerView)) {
            rule = (View) rule.getParent();
        }
        host.click(rule);
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveRuleDetailFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/query"));
        assertEquals("rule=7&groupId=O401", Host.lastRequest("GET", "/rest/teacher/leave/approver/query").get("query").getAsString());
        assertTrue(host.awaitText("Mr Qian"));
        host.snapshot("leave-rule");
        Host.clearJournal();
        host.click(R.id.del_btn);
        assertTrue(host.awaitRequest("POST", "/rest/teacher/leave/approver/rule/delete"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/rest/teacher/leave/approver/rule/delete").get("body").getAsString(),
                "\"rule\":\"7\"", "\"groupId\":\"O401\"");
        assertTrue(host.waitUntil(() -> host.top() == rules));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/rules/O401"));
        // a new rule: its day limit required
        host.click(clickable(Host.findText(rules.getWindow().getDecorView(), rules.getString(R.string.leave_new_rule))));
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveRuleDetailFragment && host.top() != rules));
        host.click(R.id.title_right_img_btn);
        assertEquals(rules.getString(R.string.upper_limit_day_emty_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraProtocolAndServerAddressesOfASchool() {
        Host host = signIn();
        // the school's camera app (1279) settings (home → North School → Apps → Cameras → the list's settings
        // tile), its rules row: protocol and server addresses
        S7AppJobsTest.openSettings(host, "North School", "Cameras");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof EvroVexSettingFragment));
        Activity settings = host.top();
        // a protocol's password typed and the accounts saved; the page closes
        host.click(R.id.protocol_setting_item);
        assertTrue(host.awaitRequest("GET", "/terminal/vision/protocolaccount/S301"));
        assertTrue(host.awaitText("Hikvision"));
        View hik = Host.findText(host.top().getWindow().getDecorView(), "Hikvision");
        while (!(hik instanceof ProtocolView)) {
            hik = (View) hik.getParent();
        }
        host.type((EditText) hik.findViewById(R.id.password).findViewById(R.id.edit), "cam123");
        host.snapshot("camera-protocols");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/terminal/vision/protocolaccount/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/terminal/vision/protocolaccount/add").get("body").getAsString(),
                "\"account\":\"admin\",\"id\":51", "\"password\":\"cam123\"", "\"id\":52");
        assertTrue(host.waitUntil(() -> host.top() == settings));
        // the local server's addresses: the saved one and a new one typed in the blank row, saved
        host.click(R.id.local_server_ip_setting_item);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=228"));
        assertTrue(host.waitUntil(() -> host.top() != settings && ((RecyclerView) host.top().findViewById(R.id.recycle_view)).getChildCount() == 2));
        RecyclerView ips = (RecyclerView) host.top().findViewById(R.id.recycle_view);
        assertEquals("192.168.1.10", ((EditText) ips.getChildAt(0).findViewById(R.id.edit)).getText().toString());
        host.type((EditText) ips.getChildAt(1).findViewById(R.id.edit), "192.168.1.11");
        host.snapshot("camera-local-ips");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString(),
                "\"id\":2281", "\"name\":\"192.168.1.11\"", "\"type\":\"228\"");
        assertTrue(host.waitUntil(() -> host.top() == settings));
    }

    @Test
    public void aTaskSendersMissingAnswersReminded() {
        Host host = signIn();
        // the class's notices (app 10012): a reply to one's own reading task (1047) opens the task
        host.openGroupApp("Class 3A", "Notices");
        assertNotNull(host.await(NotifyList.class));
        ListView notices = host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> Host.findText(notices, "replied to your reading task") != null));
        int row = notices.getPositionForView(Host.findText(notices, "replied to your reading task"));
        notices.performItemClick(notices.getChildAt(row - notices.getFirstVisiblePosition()), row, row);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ShowMessageDetailFragment));
        // its count of answers, tapped: those who haven't answered, all picked, reminded
        assertTrue(host.awaitText(host.top().getString(R.string.join_title_fmt, 3)));
        host.click(Host.findText(host.top().getWindow().getDecorView(), host.top().getString(R.string.join_title_fmt, 3)));
        assertTrue(host.waitUntil(() -> screen(host) instanceof UnsubmitFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/unread/list/7302"));
        assertTrue(host.awaitText("Han Mei"));
        host.snapshot("missing-answers");
        Host.clearJournal();
        host.click(R.id.title_right_btn);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), host.top().getString(R.string.contact_stuff_remind)));
        assertTrue(host.awaitRequest("POST", "/business/message/unread/tip"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/message/unread/tip").get("body").getAsString(),
                "\"id\":\"7302\"", "\"userId\":9102", "\"userId\":9103");
    }

    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Host signIn(File... more) {
        Host.useReplies(Host.replies("start"), Host.replies("s12app"), Host.replies("s15app2"));
        Host host = new Host(new File("target/host-screens/s12app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
