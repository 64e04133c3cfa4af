package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingDetailFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingFragment;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;
import cn.soldalix.groups.ui.fragment.MonitoringOpenFragment;
import cn.soldalix.groups.ui.fragment.MonitoringOpenRuleEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D–O not yet covered, opened by a signed-in user (replies: start, then s4do2)
// through the factories their callers use.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S4Do2JobsTest {

    @Test
    public void examGradeBandsListedAndSavedOrRefused() {
        Host.useReplies(Host.replies("start"), Host.replies("s4do2"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the exam app's summary opens its grade settings (SummaryFragment, push_set of app 1123)
        host.open(NormalActivity.newExamGradeSettingIntent(host.top(), "G101", "1123"));
        host.settle(500);
        assertEquals(ExamGradeSettingFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/grades.json"));
        String query = Host.lastRequest("GET", "/business/entranceexam/setting/query/grades.json")
                .get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101"));
        assertTrue(host.awaitText("Grade Seven"));

        // a grade's row opens its bands, asked for by group and grade
        AbsListView list = (AbsListView) host.find(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GradeSettingsResp.GradeSetting) {
                row = i;
            }
        }
        assertTrue("no grade row", row >= 0);
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        host.settle(500);
        assertEquals(ExamGradeSettingDetailFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/detail.json"));
        query = Host.lastRequest("GET", "/business/entranceexam/setting/query/detail.json").get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101") && query.contains("grade=7"));
        assertTrue("the band the server holds", host.awaitText("Excellent"));

        // saved: the grade's bands go out, and the editor closes on success
        final Activity detail = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/entranceexam/setting/add.json"));
        String body = Host.lastRequest("POST", "/business/entranceexam/setting/add.json").get("body").getAsString();
        assertTrue(body, body.contains("G101") && body.contains("Excellent") && body.contains("Maths"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return detail.isFinishing();
            }
        }));

        // the server refusing the list: its message is shown
        Host.useReplies(Host.replies("start"), Host.replies("s4do2"), Host.replies("s4do2-error"));
        host.open(NormalActivity.newExamGradeSettingIntent(host.top(), "G102", "1123"));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/grades.json"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return host.shows("No grade settings yet");
            }
        }));
    }

    @Test
    public void monitoringRulesListedByTheSchoolAndOneSaved() {
        Host.useReplies(Host.replies("start"), Host.replies("s4do2"), Host.replies("s14do-6"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the school's monitoring app (1281), as its manager: the list's setting cell, then the app rule row
        Activity app = host.openGroupApp("No.1 School", "Monitoring");
        assertTrue(host.awaitText("Exam score grade set"));
        View cell = Host.findText(app.getWindow().getDecorView(), "Exam score grade set");
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        host.click(cell);
        assertTrue(host.waitUntil(() -> host.top() != app && host.find(R.id.app_rule_layout) != null));
        host.click(R.id.app_rule_layout);
        assertEquals(MonitoringOpenFragment.class.getName(), fragmentInFront(host));
        // asked for by the school above the class
        assertTrue(host.awaitRequest("GET", "/terminal/monitoring/timetable/500"));
        assertTrue(host.awaitText("School hours"));
        assertTrue("its chosen days and hours", host.awaitText("Mon、Wed08:00~17:00"));

        // the rule's row opens it in the editor; saved as it stands
        View row = Host.findText(host.top().getWindow().getDecorView(), "School hours");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertEquals(MonitoringOpenRuleEditFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitText("Room 101"));
        final Activity editor = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/terminal/monitoring/timetable/add"));
        String body = Host.lastRequest("POST", "/terminal/monitoring/timetable/add").get("body").getAsString();
        assertTrue(body, body.contains("School hours") && body.contains("\"id\":61") && body.contains("Room 101"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        }));

        // a new rule from the footer row: without a name it is refused with its prompt, nothing sent
        host.settle(500);
        Host.clearJournal();
        RecyclerView rules = (RecyclerView) row.getParent();
        rules.scrollToPosition(rules.getAdapter().getItemCount() - 1);
        host.settle(300);
        View add = Host.findText(host.top().getWindow().getDecorView(), "Monitoring open role");
        while (add.getId() != R.id.item) {
            add = (View) add.getParent();
        }
        host.click(add);
        assertEquals(MonitoringOpenRuleEditFragment.class.getName(), fragmentInFront(host));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Please input Monitoring open name"));
        assertNull(Host.lastRequest("POST", "/terminal/monitoring/timetable/add"));
    }

    @Test
    public void visualRangePickedForAMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("s4do2"), Host.replies("s14do-3"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a text message's "who may see it" row (PublishTextMessageFragment's, the welcome words app's "+")
        Activity app = host.openGroupApp("Class 3A", "Welcome words");
        host.click(app.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != app && host.find(R.id.visual_range) != null));
        host.click(R.id.visual_range);
        assertEquals(MessageVisualRangeFragment.class.getName(), fragmentInFront(host));
        // the partial range opens the class's member picker
        AbsListView list = (AbsListView) host.find(R.id.list);
        assertEquals(4, list.getCount());
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        host.settle(500);
        assertNotNull(host.await(GroupMembers.class));
        host.top().finish();
        host.settle(300);
        // private chosen and confirmed: handed back under "text"
        final Activity range = host.top();
        list = (AbsListView) host.find(R.id.list);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        host.click(R.id.title_right_img_btn);
        assertTrue(range.isFinishing());
        String text = org.robolectric.Shadows.shadowOf(range).getResultIntent().getStringExtra("text");
        assertTrue(text, text.contains("visual_private"));
    }

    private static String fragmentInFront(Host host) {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }
}
