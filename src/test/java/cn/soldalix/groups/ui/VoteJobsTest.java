package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.JoinQuestionFragment;
import cn.soldalix.groups.ui.fragment.PublishAnswerFragment;
import cn.soldalix.groups.ui.view.OptionMediaView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A vote (1007) from Class 3A's vote app: set up from its list's "+" and sent with its question and options; cast
// from its card on the list, then its results (replies: start, then vote).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class VoteJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("vote"));
        host = new Host(new File("target/host-screens/vote"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
    }

    @Test
    public void voteIsSentWithItsQuestionAndOptions() {
        final Activity list = host.openGroupApp("Class 3A", "Class vote");
        host.click(wired(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> screen() instanceof PublishAnswerFragment && screen().getView() != null));
        final View form = screen().getView();
        host.type((EditText) form.findViewById(R.id.text), "Vote by Friday");
        // the question and the two option rows, in the list under the form's rows
        assertTrue("no question field", host.waitUntil(() -> hinted(form, main.getString(R.string.answer_title_hint)) != null));
        host.type(hinted(form, main.getString(R.string.answer_title_hint)), "Where shall we go?");
        final ListView rows = (ListView) form.findViewById(R.id.list);
        rows.setSelection(rows.getCount() - 1); // scrolled down to the option rows below the question
        assertTrue("no option rows", host.waitUntil(() -> hinted(form, main.getString(R.string.answer_options_hint_fmt, 2)) != null));
        host.type(hinted(form, main.getString(R.string.answer_options_hint_fmt, 1)), "Museum");
        host.type(hinted(form, main.getString(R.string.answer_options_hint_fmt, 2)), "Zoo");
        // a file on the first option, from the file picker its row opens; uploaded before the vote goes out
        File plan = new File("target/host-screens/vote/plan.pdf");
        try {
            java.nio.file.Files.write(plan.toPath(), new byte[] {1, 2, 3});
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        View option = hinted(form, main.getString(R.string.answer_options_hint_fmt, 1));
        while (!(option instanceof OptionMediaView)) {
            option = (View) option.getParent();
        }
        host.click(option.findViewById(R.id.file));
        host.await(FileChooseMainTab.class).finish();
        assertTrue(host.waitUntil(() -> screen() != null && screen().getView() == form));
        screen().onActivityResult(258, Activity.RESULT_OK, new Intent().putExtra("text",
                "{\"items\":[{\"path\":\"" + plan.getAbsolutePath() + "\",\"name\":\"plan.pdf\",\"type\":2}]}"));
        // the end time picked, the results' visibility as the server's category gives it
        rows.setSelection(0);
        assertTrue(host.waitUntil(() -> form.findViewById(R.id.end_time_item) != null && form.findViewById(R.id.end_time_item).isShown()));
        host.click(form.findViewById(R.id.end_time_item));
        DateHourPicker picker = (DateHourPicker) form.findViewById(R.id.date_picker);
        picker.setDate(new Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000));
        host.click(picker.findViewById(R.id.confirm));
        assertTrue(host.awaitText("Results for all"));
        host.click(wired(form, R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject message = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1007", message.get("type").getAsString());
        assertTrue("the file uploaded first", Host.lastRequest("POST", "/commons/file/upload.json") != null);
        JsonObject settings = new JsonParser().parse(message.get("msgJson").getAsString()).getAsJsonObject();
        assertTrue("the show settings, not the questions: " + settings, settings.has("maxValue"));
        JsonObject question = new JsonParser().parse(message.get("extensionType").getAsString()).getAsJsonObject()
                .getAsJsonArray("questions").get(0).getAsJsonObject();
        assertEquals("Where shall we go?", question.get("title").getAsString());
        JsonArray options = question.getAsJsonArray("options");
        assertEquals(2, options.size());
        assertEquals("Museum", options.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("Zoo", options.get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void voteCastFromItsCardThenItsResults() {
        Activity list = host.openGroupApp("Class 3A", "Class vote");
        final View screen = list.getWindow().getDecorView();
        final String join = main.getString(R.string.jon_answer_question_title);
        assertTrue("no join on the vote's card", host.waitUntil(() -> shownText(screen, join) != null));
        host.click(shownText(screen, join));
        assertTrue(host.waitUntil(() -> JoinQuestionFragment.class.getName().equals(inFront())));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/6201"));
        assertTrue(host.awaitText("Which lunch?"));
        AbsListView options = (AbsListView) host.find(R.id.list);
        int rice = -1;
        for (int i = 0; i < options.getCount(); i++) {
            Object o = options.getItemAtPosition(i);
            if (o instanceof QuestionInfo.QuestionOption && "Rice".equals(((QuestionInfo.QuestionOption) o).getContent())) {
                rice = i;
            }
        }
        assertTrue("no option Rice", rice > 0);
        options.performItemClick(null, rice, options.getItemIdAtPosition(rice));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/questionnaire/submit/answer"));
        String body = Host.lastRequest("POST", "/business/questionnaire/submit/answer").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":88") && body.contains("\"id\":12}") && !body.contains("\"id\":11}"));
        // voted: the vote's results
        assertTrue(host.waitUntil(() -> AnswerResultFragment.class.getName().equals(inFront())));
        assertTrue(host.awaitText("Which lunch?"));
    }

    private String inFront() {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shown edit field with this hint under root, or null. */
    private static EditText hinted(View root, String hint) {
        if (root instanceof EditText && root.isShown() && ((EditText) root).getHint() != null
                && hint.equals(((EditText) root).getHint().toString())) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = hinted(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view with this text under root that has a click listener, or null. */
    private static View shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && root.hasOnClickListeners()
                && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view with this id under root that has a click listener, or null. */
    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = wired(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
