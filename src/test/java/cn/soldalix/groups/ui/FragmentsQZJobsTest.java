package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.ui.fragment.SetUserStateFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevTableFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevelopmentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;


// Jobs of the screens Q–Z, ui/base, userselect: the settings state and the teacher archive of
// the me screens, the supervisor list's switch and a summary's drill-down (the member list and
// the work Wi-Fi added: S8QzJobsTest, S12Qz2JobsTest, S13QzJobsTest).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class FragmentsQZJobsTest {

    @Test
    public void meTabSettingsStateAndTeacherArchive() {
        Host.useReplies(Host.replies("start"), Host.replies("qz-jobs"));
        Host host = signIn();
        // the me tab of this main screen is the settings screen (ClassTreeSetting): the user's
        // state from myself, handed on to its editor
        host.pressTab("me");
        assertTrue("state shown", host.awaitText("On leave"));
        host.click(R.id.user_state);
        Intent state = host.top().getIntent();
        assertEquals(SetUserStateFragment.class.getName(), state.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(state.getStringExtra("json_string").contains("On leave"));
        assertNotNull(state.getStringExtra("userId"));
        // the archive's menu, as the me screen of the other main screen (AboutMeFragment) opens it
        // once it has shown the teacher row and saved the user as its teacher
        AppPrefs.saveTeacherInfo(host.top(), "9001", "Li Lei", "user_self");
        host.open(NormalActivity.createTeacherDevIntent(host.top()));
        assertEquals(TeacherDevelopmentFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/evaluation/items"));
        // the rows are bound (the layout, pref_sub_list_view, leaves the list no height yet)
        AbsListView list = (AbsListView) host.top().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Teaching process", ((StaffProfileResp.ProfileField) list.getItemAtPosition(0)).getName());
        list.performItemClick(null, 0, 0);
        host.settle(300);
        assertEquals(TeacherDevTableFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue("process table asked for", host.awaitRequest("GET", "/rest/teacher/teaching/process/detail"));
        assertTrue(Host.lastRequest("GET", "/rest/teacher/teaching/process/detail").toString().contains("teacherId=9001"));
    }

    @Test
    public void supervisorSwitchAndSummary() {
        Host.useReplies(Host.replies("start"), Host.replies("qz-jobs"));
        Host host = signIn();
        // the app list's "+" for type 1160 (home tab → Class 3A → Apps): the supervisor list by school, its switch by item
        Activity list = host.openGroupApp("Class 3A", "Inspections");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list));
        assertTrue(awaitPathFrom(host, "/business/supervisor/list/user/group/"));
        host.click(R.id.title_right_btn);
        Intent byItem = host.top().getIntent();
        assertEquals(SupervisorEvaluationFragment.class.getName(), byItem.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals(1, byItem.getIntExtra("type", 0));
        assertTrue(awaitPathFrom(host, "/business/supervisor/list/user/item/"));
        // an approval summary's drill-down asks for its tabs with the group and the dates
        host.open(NormalActivity.newApproveSummaryIntent(host.top(), "Leave", "Grade 3", "1039", "G101", "2",
                false, null, "2026-12-01", "2026-12-15", null, "9001"));
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1039/G101.json"));
        String query = Host.lastRequest("GET", "/report/business/tab/1039/G101.json").toString();
        assertTrue(query, query.contains("startDate=2026-12-01") && query.contains("endDate=2026-12-15"));
    }

    @Test
    public void questionnaireResultsShown() {
        Host.useReplies(Host.replies("start"), Host.replies("qz-jobs"));
        Host host = signIn();
        // a questionnaire's results, as its answer screen opens them once answered: a count
        // question's answer with its unit and a score question's grid
        host.open(NormalActivity.getQuestionnaireResultIntent(host.top(), "G101", "Class 3A", "M77"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/M77.json"));
        // the rows as the list binds them (the shared layout, pref_sub_list_divider, leaves the
        // list little room)
        final AbsListView list = (AbsListView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 3;
            }
        }));
        View count = list.getAdapter().getView(1, null, list);
        View score = list.getAdapter().getView(2, null, list);
        View answer = count.findViewById(R.id.result_view);
        assertEquals("12", ((TextView) answer.findViewById(R.id.key)).getText().toString());
        assertEquals("chairs", ((TextView) answer.findViewById(R.id.value)).getText().toString());
        assertEquals(View.VISIBLE, score.findViewById(R.id.grid).getVisibility());
    }

    private static boolean awaitPathFrom(Host host, final String prefix) {
        return host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                for (com.google.gson.JsonObject r : Host.journal()) {
                    if (r.get("path").getAsString().startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
