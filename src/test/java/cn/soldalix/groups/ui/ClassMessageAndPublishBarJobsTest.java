package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.soldalix.architecture.crm.AddCrmChannelFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.EvaluationApproveListFragment;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A class message and the publish bar (replies: start, class-message-and-publish-bar; the rest the stand-in's empty success).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassMessageAndPublishBarJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-message-and-publish-bar"));
        host = new Host(new File("target/class-message-and-publish-bar"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aClassMessageOpensItsDetail() {
        Activity main = host.top();
        // the class's card list (home → Class 3A) stores its messages on the device
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        host.snapshot("class-cards");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        // a recitation read by another's child (ReciteSelectChildFragment) opens the class message detail,
        // which finds the stored message (under the card list's group uri) and stays, asking for its replies
        Host.clearJournal();
        Activity detail = host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("6001", Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params")
                .get("parentId").getAsString());
        // the stored message is the teacher's own: the page offers to start the class
        assertTrue(host.awaitText(main.getString(R.string.vc_message_detail_start)));
        host.snapshot("class-message-detail");
        assertTrue(screen() instanceof VcMessageDetailFragment2);
        assertTrue(host.top() == detail && !detail.isFinishing());
    }

    @Test
    public void publishBarChannelCommuteClockAndAReportsApprovals() {
        Activity main = host.top();
        // the publish bar's app 1079 opens the channel form in the same group
        ContentValues app = new ContentValues();
        app.put("userId", "9001");
        app.put("appId", "79");
        app.put("type", "1079");
        app.put("name", "Channels");
        app.put("pId", "1200");
        main.getContentResolver().insert(ClassTreeContract.AppUris.contentUri, app);
        Activity select = host.open(NormalActivity.createGroupAppIntent(main, "101", "G101", "Class 3A", "2").putExtra("message_type", "1200"));
        host.snapshot("select-app");
        ListView apps = (ListView) host.find(R.id.list);
        View row = Host.findText(apps, "Channels");
        assertNotNull(row);
        int position = apps.getPositionForView(row);
        apps.performItemClick(row, position, apps.getItemIdAtPosition(position));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmChannelFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertEquals("101", host.top().getIntent().getStringExtra("group_id"));
        host.snapshot("add-channel");
        host.top().finish();
        select.finish();
        host.settle(200);
        // the commute clock (app 1120: home → Class 3A → Apps → Commute clock → "+"): a category's sign-in and
        // sign-out are rows a person taps to choose one
        Activity clocks = host.openGroupApp("Class 3A", "Commute clock");
        host.click(clocks.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != clocks));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Get off"));
        View off = (View) Host.findText(host.top().getWindow().getDecorView(), "Get off").getParent();
        host.click(off);
        assertTrue(((CheckBox) off.findViewById(R.id.result_sign_out)).isChecked());
        host.snapshot("commute-clock");
        host.top().finish();
        host.settle(200);
        // a report's approval records (SummaryFragment's third option) list who approved
        host.open(NormalActivity.newApproveRecordIntent(main, "R77"));
        assertTrue(screen() instanceof EvaluationApproveListFragment);
        assertTrue(host.awaitRequest("GET", "/business/evaluation/list/approve/R77"));
        assertTrue(host.awaitText("Head Li"));
        host.snapshot("approve-records");
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
