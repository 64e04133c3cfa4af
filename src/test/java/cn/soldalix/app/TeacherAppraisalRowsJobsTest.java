package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A teacher appraisal (1178, opened as MessageClickHandler opens it: child, then teacher) shows its essay, single-score
// and score-entry questions as one row each, the question first; an essay typed and a score option picked are sent
// (replies: start, teacher-appraisal-rows).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class TeacherAppraisalRowsJobsTest {

    @Test
    public void essayAndScoreQuestionsShowAsOneRowEachAndAreSent() {
        // a parent (signed-in-parent): home tab → Class 3A → the appraisal's card (1178) → the child choice
        Host.useReplies(Host.replies("start"), Host.replies("teacher-appraisal-rows"), Host.replies("signed-in-parent"));
        Host host = new Host(new File("target/host-screens/teacher-appraisal-rows"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ReadAloudActivityJobsTest.tapCard(host, "7811");
        assertTrue(host.awaitText("Amy Lin"));
        View child = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(child.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            child = (View) child.getParent();
        }
        host.click(child);
        assertTrue(host.awaitText("Mr Zhao"));
        Activity teachers = host.top();
        ListView list = (ListView) teachers.findViewById(R.id.list);
        View teacher = rowOf(list, "Mr Zhao");
        list.performItemClick(teacher, list.getPositionForView(teacher), 0);
        assertTrue(host.waitUntil(() -> host.top() != teachers && host.top().findViewById(R.id.list) != null));
        Activity form = host.top();
        assertTrue(host.awaitText("Marks for homework feedback"));
        host.snapshot("appraisal-rows");
        ListView questions = (ListView) form.findViewById(R.id.list);
        float dp = form.getResources().getDisplayMetrics().density;

        // the essay: its question, then its one answer field
        View essay = rowOf(questions, "What helps most");
        assertTrue("essay row " + essay.getHeight(), essay.getHeight() < 200 * dp);
        assertEquals(1, countEditTexts(essay));
        // the single score: its question, then its options with their scores
        View single = rowOf(questions, "How clear are the lessons");
        assertTrue("score row " + single.getHeight(), single.getHeight() < 240 * dp);
        assertNotNull(Host.findText(single, "Sometimes unclear(2分)"));
        // the score entry: its question, then its number field and remark
        View entry = rowOf(questions, "Marks for homework feedback");
        assertEquals(1, countEditTexts(entry));
        assertNotNull(entry.findViewById(R.id.remark_item));

        host.type((EditText) essay.findViewById(R.id.edit), "Clear lessons");
        View option = Host.findText(single, "Very clear(5分)");
        while (option.getId() != R.id.item) {
            option = (View) option.getParent();
        }
        host.click(option);
        host.type((EditText) entry.findViewById(R.id.edit), "8");
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/teacherappraisal/appraise/add"));
        String sent = Host.lastRequest("POST", "/business/teacherappraisal/appraise/add").get("body").getAsString();
        PublishFromAppsJobsTest.expect(sent,
                "\"targetId\":502", "\"content\":\"Clear lessons\"", "\"optionId\":\"721\"", "\"score\":5");
        // the score typed into the score entry goes as its score, not as answer text
        PublishFromAppsJobsTest.expect(sent, "\"id\":73,\"score\":8");
        assertTrue(sent, !sent.contains("\"content\":\"8\""));
        assertTrue("the appraisal closes once sent", host.waitUntil(() -> form.isFinishing()));
    }

    @Test
    public void aScoreQuestionNobodyScoredShowsItsSummary() {
        // the sender's analysis of an appraisal: a score question with no options still shows its join count and average
        Host.useReplies(Host.replies("start"), Host.replies("teacher-appraisal-rows"));
        Host host = new Host(new File("target/host-screens/teacher-appraisal-rows"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(NormalActivity.newPraiseListIntent(host.top(), "7811", "8002", "G101"));
        assertTrue(host.awaitText("Teacher noself appraisal 3 8.5"));
    }

    @Test
    public void aScoreQuestionNobodyScoredOpensItsOwnTable() {
        // the sender's analysis of an appraisal: tapping the summary of a score question with no options opens its table
        Host.useReplies(Host.replies("start"), Host.replies("teacher-appraisal-rows"));
        Host host = new Host(new File("target/host-screens/teacher-appraisal-rows"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity analysis = host.open(NormalActivity.newPraiseListIntent(host.top(), "7811", "8002", "G101"));
        assertTrue(host.awaitText("Teacher noself appraisal 3 8.5"));
        host.click((View) Host.findText(analysis.getWindow().getDecorView(), "Teacher noself appraisal 3 8.5").getParent());
        assertTrue(host.waitUntil(() -> host.top() != analysis));
        assertEquals(73L, host.top().getIntent().getLongExtra("question_id", 0));
    }

    /** The list row showing the text, which starts with it. */
    private static View rowOf(ListView list, String text) {
        TextView shown = Host.findText(list, text);
        assertNotNull(text, shown);
        View row = shown;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        int[] rowAt = new int[2];
        shown.getLocationOnScreen(at);
        row.getLocationOnScreen(rowAt);
        assertTrue(text + " at " + (at[1] - rowAt[1]), at[1] - rowAt[1] < 24 * list.getResources().getDisplayMetrics().density);
        return row;
    }

    private static int countEditTexts(View view) {
        if (view instanceof EditText) {
            return view.isShown() ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countEditTexts(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
