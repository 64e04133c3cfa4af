package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.ui.fragment.SetUserStateFragment;
import cn.soldalix.groups.ui.fragment.SummaryHistoryFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationFragment;
import cn.soldalix.groups.ui.fragment.TeacherBaseInfoSelectFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevTableFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevelopmentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// the settings state and the teacher archive of
// the me screens, the supervisor list's switch and a summary's drill-down (the member list and
// the work Wi-Fi added: ReadingTaskJobsTest, OnlineLessonAndSeatingJobsTest, SchoolQuestionnaireAndWorkWifiJobsTest).
//
// a summary's history of a period (from the exam results app), whose rows open the
// history of their own week; a supervisor's score form for a school's item and its score rules.
//
// A supervisor's score for a school's item sent from its score form.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SupervisorAndSummaryJobsTest {
    @Test
    public void meTabSettingsStateAndTeacherArchive() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary"));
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
        // the record with no politics entry yet: its politics row opens the dictionary
        host.open(NormalActivity.newTeacherRecordIntent(host.top()));
        host.click(R.id.item_politics_status);
        assertEquals(TeacherBaseInfoSelectFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void supervisorSwitchAndSummary() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary"));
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
        // its item's title row opens the item search too
        Activity items = host.top();
        host.tapRow("Campus");
        assertTrue(host.waitUntil(() -> host.top() != items));
        // an approval summary's drill-down asks for its tabs with the group and the dates
        host.open(NormalActivity.newApproveSummaryIntent(host.top(), "Leave", "Grade 3", "1039", "G101", "2",
                false, null, "2026-12-01", "2026-12-15", null, "9001"));
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1039/G101.json"));
        String query = Host.lastRequest("GET", "/report/business/tab/1039/G101.json").toString();
        assertTrue(query, query.contains("startDate=2026-12-01") && query.contains("endDate=2026-12-15"));
    }

    @Test
    public void questionnaireResultsShown() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary"));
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

    @Test
    public void summaryHistoryAndItsWeek() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary-history"));
        Host host = signInForSummaries();
        // the exam results app's table of periods (home → Class 3A → Apps → Exam results, 1123): a period
        // forwarding to "history" opens its history of the period
        host.openGroupApp("Class 3A", "Exam results");
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        Activity table = host.top();
        Host.clearJournal();
        host.tapRow("September");
        assertTrue(host.waitUntil(() -> host.top() != table));
        Activity history = host.top();
        assertEquals(SummaryHistoryFragment.class.getName(), history.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        assertEquals("endDate=2026-09-30&startDate=2026-09-01", query(host));
        assertTrue(host.awaitText("Week 1"));
        assertTrue(host.shows("3 done"));
        assertTrue(host.shows("September"));
        host.snapshot("supervisor-and-summary-history-history");
        // its week row (typed "history" too) opens that week's history under the week's name
        Host.clearJournal();
        tapListRow(host, "Week 1");
        assertTrue(host.waitUntil(() -> host.top() != history));
        assertEquals(SummaryHistoryFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        assertEquals("endDate=2026-09-07&startDate=2026-09-01", query(host));
        assertTrue(host.awaitText("Week 1"));
    }

    @Test
    public void supervisorScoreFormAndItsRules() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary-history"));
        Host host = signInForSummaries();
        // a supervisor's item row opens its score form (home tab → Class 3A → Apps → Inspections (1160) → "+" → the
        // schools → North School's items → Hygiene): score out of 10 for the school's item 31; no score or one over
        // 10 refused
        Activity list = host.openGroupApp("Class 3A", "Inspections");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("North School"));
        tapListRow(host, "North School");
        assertTrue(host.awaitRequest("GET", "/business/supervisor/list/item/result/501/200"));
        assertTrue(host.awaitText("Hygiene"));
        Activity items = host.top();
        // the project's title row above it opens nothing
        host.click(clickable(Host.findText(items.getWindow().getDecorView(), "Campus")));
        assertTrue(host.top() == items && !items.isFinishing());
        host.click(clickable(Host.findText(items.getWindow().getDecorView(), "Hygiene")));
        assertTrue(host.waitUntil(() -> host.top() != items));
        Activity form = host.top();
        // its title bar holds the item's name and the send button; the publish bar's own buttons
        // for faces, mentions, tags, records, files and range are hidden
        assertTrue(host.shows("Hygiene"));
        assertTrue(form.findViewById(R.id.title_right_img_btn).isShown());
        assertTrue(!form.findViewById(R.id.face).isShown() && !form.findViewById(R.id.visual_range).isShown());
        EditText score = (EditText) form.findViewById(R.id.number);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows(form.getString(R.string.add_evaluate_input_score)));
        host.type(score, "11");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows(form.getString(R.string.add_evaluate_input_right_score)));
        assertNull(Host.lastRequest("POST", "/business/message/add"));
        host.snapshot("supervisor-and-summary-history-supervisor");
    }

    // the query's pairs in their order by name (the logic sends them from a hash map)
    private static String query(Host host) {
        String[] pairs = Host.lastRequest("GET", "/report/business/history/1123/G101").get("query").getAsString().split("&");
        java.util.Arrays.sort(pairs);
        return String.join("&", pairs);
    }

    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }

    private static boolean findRow(View root, String text, Object[] hit) {
        if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
            AbsListView list = (AbsListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (holds(list.getAdapter().getView(i, null, list), text)) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (findRow(((ViewGroup) root).getChildAt(i), text, hit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View clickable(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Host signInForSummaries() {
        Host host = new Host(new java.io.File("target/supervisor-and-summary-history"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void supervisorScoreSent() {
        Host.useReplies(Host.replies("start"), Host.replies("supervisor-and-summary-score"));
        Host host = new Host(new java.io.File("target/supervisor-and-summary-score"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the evaluation search's item row (by item, type 2) opens the score form of item 31 under inspection 7
        Activity form = host.open(NormalActivity.newSupervisorEvaluationIntent(host.top(), 2, "Hygiene",
                "North School", "G101", "31", "7", "Inspections", "1160", null, 10));
        host.type((EditText) form.findViewById(R.id.number), "8");
        host.type((EditText) form.findViewById(R.id.text), "Clean rooms");
        host.snapshot("supervisor-and-summary-score-score");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1168\"", "\"score\":8", "\"categoryId\":31",
                "\"content\":\"Clean rooms\"", "\"extension\":\"G101\"", "\"groupId\":\"7\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("score form left open", host.waitUntil(form::isFinishing));
    }
}
