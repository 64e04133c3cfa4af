package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.architecture.aienglish.article.ArticleDetailFragment;
import cn.soldalix.architecture.aienglish.word.WordReviewFragment;
import cn.soldalix.architecture.course.PublishMediationCourseMessageFragment;
import cn.soldalix.architecture.course.SelectSubstituteTeacherFragment;
import cn.soldalix.architecture.crm.SelectCrmChannelTabFragment;
import cn.soldalix.architecture.crm.plan.PlanDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.SelectVisitObjectTabFragment;
import cn.soldalix.groups.ui.fragment.PublishVisitFragment;
import cn.soldalix.groups.ui.view.SearchBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// Course swap, AI English, CRM channel search and plan edits opened as their callers open them (replies course-swap-ai-english-and-channels).
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class CourseSwapAiEnglishAndChannelsJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void courseSwapAskedAndSentForApproval() {
        signIn();
        // app 1234's list in the class (its entry on the class's page, from the home tab); its "+" offers a swap or a substitute
        host.openGroupApp("Class 3A", "Course swap");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), main.getString(R.string.create_adjust_class)));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishMediationCourseMessageFragment));
        // the week's periods, then the teacher's lessons of the first one
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation/periods"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation"));
        assertTrue(host.awaitText("Week 16"));
        assertTrue(host.awaitText("Maths"));
        // the lesson to move, then the one to swap it with
        host.click(Host.findText(screen().getView(), "Maths"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/exchange"));
        assertTrue(host.awaitText("Music"));
        host.snapshot("course-swap");
        host.click(Host.findText(screen().getView(), "Music"));
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/rest/timetable/teacher/mediation/commit"));
        String commit = Host.lastRequest("POST", "/rest/timetable/teacher/mediation/commit").get("body").getAsString();
        assertTrue(commit, commit.contains("\"fromCellId\":\"701\"") && commit.contains("\"toCellId\":\"703\""));
        // sent for approval: an approver is needed first
        pressSend();
        assertEquals(main.getString(R.string.publish_approval_person_empty), ShadowToast.getTextOfLatestToast());
        screen().onActivityResult(16386, Activity.RESULT_OK, new Intent().putExtra("text", "[{\"userId\":\"9003\",\"name\":\"Wu Fan\"}]"));
        pressSend();
        JsonObject sent = sent();
        assertEquals("1234", sent.get("type").getAsString());
        assertEquals("1", sent.get("msgType").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("9003"));
        // a substitute: the lesson, then a teacher from the free ones, confirmed
        assertTrue(host.waitUntil(() -> !(screen() instanceof PublishMediationCourseMessageFragment)));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), main.getString(R.string.create_replace_class)));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishMediationCourseMessageFragment));
        assertTrue(host.awaitText("Maths"));
        host.click(Host.findText(screen().getView(), "Maths"));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectSubstituteTeacherFragment));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/substitution/teachers"));
        String query = Host.lastRequest("GET", "/rest/timetable/substitution/teachers").get("query").getAsString();
        assertTrue(query, query.contains("cellId=701") && query.contains("startDate=2026-12-14"));
        assertTrue(host.awaitText("Sun Hao"));
        View row = Host.findText(screen().getView(), "Sun Hao");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        host.click(row);
        assertTrue(host.answerDialog(true));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishMediationCourseMessageFragment));
        assertTrue(host.awaitRequest("POST", "/rest/timetable/teacher/mediation/commit"));
        commit = Host.lastRequest("POST", "/rest/timetable/teacher/mediation/commit").get("body").getAsString();
        assertTrue(commit, commit.contains("\"toUserId\":\"9005\"") && commit.contains("\"type\":\"2\""));
    }

    @Test
    public void aiEnglishWordsReviewed() {
        signIn();
        // app 1233's messages in the class (its entry on the class's page); a student's word list (123301) tapped
        host.openGroupApp("Class 3A", "AI English");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRow("Words for Lin Ke");
        assertTrue(host.waitUntil(() -> screen() instanceof WordReviewFragment));
        // the message's words asked for with the student, then the student's totals
        assertTrue(host.awaitRequest("GET", "/business/aienglish/word/new"));
        String query = firstRequest("GET", "/business/aienglish/word/new").get("query").getAsString();
        assertTrue(query, query.contains("studentId=9002") && query.contains("apple"));
        assertTrue(host.awaitRequest("GET", "/business/aienglish/userWord/summary"));
        assertTrue(host.awaitText("apple"));
        assertTrue(host.awaitText("12"));
        assertTrue("meaning shown before the answer", !host.shows("a round fruit"));
        host.snapshot("word-review");
        // "not sure": the word sent as not remembered, its meaning shown, then the next word
        host.click(field(R.id.unsureness_button));
        assertTrue(host.awaitRequest("POST", "/business/aienglish/userWord"));
        String body = Host.lastRequest("POST", "/business/aienglish/userWord").get("body").getAsString();
        assertTrue(body, body.contains("\"word\":\"apple\"") && body.contains("9002"));
        assertTrue(host.awaitText("a round fruit"));
        host.click(field(R.id.unsureness_button));
        assertTrue(host.awaitText("river"));
        // "I know it": the next word sent as remembered
        Host.clearJournal();
        host.click(field(R.id.confirm_button));
        assertTrue(host.awaitRequest("POST", "/business/aienglish/userWord"));
        body = Host.lastRequest("POST", "/business/aienglish/userWord").get("body").getAsString();
        assertTrue(body, body.contains("\"word\":\"river\"") && body.contains("\"flag\":\"1\""));
        // the line under the words opens a new article for the student, then its detail
        host.click(field(R.id.bottom_hint));
        assertTrue(host.waitUntil(() -> screen() instanceof ArticleDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/aienglish/article/new"));
        assertEquals("studentId=9002", Host.lastRequest("GET", "/business/aienglish/article/new").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/aienglish/article/detail"));
        assertTrue(host.awaitText("The long river"));
        assertTrue(host.awaitText("runs to the sea"));
        host.snapshot("article");
    }

    @Test
    public void visitChannelSearchedAndOwnPlanEdited() {
        signIn();
        // app 1083's "+" (its entry on the class's page; a visit); its visit object row offers the clients' and the channels' tabs
        host.openGroupApp("Class 3A", "Visits");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        host.click(field(R.id.client_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectVisitObjectTabFragment));
        ((android.support.v4.view.ViewPager) field(R.id.view_pager)).setCurrentItem(1);
        host.settle(500);
        SelectCrmChannelTabFragment channels = null;
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            if (f instanceof SelectCrmChannelTabFragment) channels = (SelectCrmChannelTabFragment) f;
        }
        assertNotNull(channels);
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/list"));
        assertTrue(host.awaitText("East Books"));
        // the search bar above the list narrows the channels by name
        ViewGroup window = channels.getView().findViewById(R.id.window);
        SearchBar bar = window.getChildAt(window.getChildCount() - 1).findViewById(R.id.search_bar);
        assertTrue(bar.isShown() && bar.getHeight() > 0);
        host.type(bar.getEditText(), "west");
        host.settle(300);
        assertTrue(!host.shows("East Books"));
        host.snapshot("channel-search");
        tapRow("West Media");
        // handed back to the visit as its object
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        assertTrue(host.awaitText("West Media"));

        // one's own month plan (1093) tapped: the type router opens it for editing with the plan it carries
        String extra = "{\"month\":\"2026-12-01\",\"goalAmount\":5000.0,\"backpayAmount\":1000.0,\"addClientCount\":3,"
                + "\"addAgentCount\":1,\"visitClientCount\":6,\"visitAgentCount\":2,\"deployCount\":2,\"signProjectCount\":1,"
                + "\"projects\":[{\"projectId\":71,\"projectName\":\"Smart classrooms\"}]}";
        host.open(NormalActivity.newPlanEditIntent(main, "101", "2", "1093", "G101", "9001", "5301", extra, PlanDetailFragment.class));
        assertTrue(host.waitUntil(() -> screen() instanceof PlanDetailFragment));
        assertTrue(host.awaitText("2026-12"));
        assertTrue(host.awaitText("Smart classrooms"));
        assertEquals("2", ((EditText) field(R.id.crm_plan_deploy)).getText().toString());
        assertTrue(host.awaitText("Chen Yu"));
        // the deploy target changed, then saved as an update of the same message
        host.type((EditText) field(R.id.crm_plan_deploy), "5");
        host.snapshot("plan-edit");
        Host.clearJournal();
        pressSend();
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + paths(), host.awaitRequest("POST", "/business/message/update"));
        String body = Host.lastRequest("POST", "/business/message/update").get("body").getAsString();
        assertTrue(body, body.contains("5301") && body.contains("Smart classrooms") && body.contains("deployCount\\\":5"));
    }

    private static String paths() {
        StringBuilder b = new StringBuilder();
        for (JsonObject j : Host.journal()) b.append(j.get("method").getAsString()).append(j.get("path").getAsString()).append(' ');
        return b.toString();
    }

    private static JsonObject firstRequest(String method, String path) {
        for (JsonObject j : Host.journal()) {
            if (method.equals(j.get("method").getAsString()) && path.equals(j.get("path").getAsString())) return j;
        }
        return null;
    }

    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        StringBuilder b = new StringBuilder();
        boolean came = host.awaitRequest("POST", "/business/message/add");
        for (JsonObject j : Host.journal()) b.append(j.get("method")).append(j.get("path")).append(j.get("body")).append('\n');
        assertTrue("sent " + b, came);
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("course-swap-ai-english-and-channels"));
        host = new Host(new File("target/course-swap-ai-english-and-channels"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the title bar's send button, past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(300);
    }

    private View field(int id) {
        return screen().getView().findViewById(id);
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
