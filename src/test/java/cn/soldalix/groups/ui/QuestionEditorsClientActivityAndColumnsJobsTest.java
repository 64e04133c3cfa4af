package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them: a question's option edited in its own editor, essay and
// score questions written, a model essay's key words picked; a CRM client's activity and a contract product's amount; a course group's columns.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class QuestionEditorsClientActivityAndColumnsJobsTest {

    @Test
    public void optionEssayAndScoreQuestionsWritten() {
        Host.useReplies(Host.replies("start"), Host.replies("question-editors-client-activity-and-columns"), Host.replies("class-apps-teams-reading-and-essay"), Host.replies("question-editors-client-activity-and-columns-clock-in-and-essay"));
        Host host = signIn();
        Activity main = host.top();
        // a clock-in's content (Class 3A's clock-in app, its list's "+", the form's content row): its "add" row offers
        // the question types
        Activity clocks = host.openGroupApp("Class 3A", "Clock-in");
        host.click(clocks.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != clocks));
        host.click(R.id.clock_content);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        // a single choice question: its second option tapped opens the option editor, changed and handed back
        Activity edit = addQuestion(host, "Single choice");
        ListView list = listIn(edit.getWindow().getDecorView());
        host.type((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.answer_text), "Best day?");
        int at = list.getHeaderViewsCount() + 1;
        host.type((EditText) list.getAdapter().getView(at - 1, null, list).findViewById(R.id.answer_text), "Friday");
        host.type((EditText) list.getAdapter().getView(at, null, list).findViewById(R.id.answer_text), "Monday");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.waitUntil(() -> host.top() != edit));
        Activity option = host.top();
        assertTrue("the option editor " + (option == edit) + " " + list.getAdapter().getItem(at), option != edit && host.shows(main.getString(R.string.answer_options_hint_fmt, at)));
        host.snapshot("question-editors-client-activity-and-columns-option");
        EditText text = (EditText) option.findViewById(R.id.answer_text);
        host.type(text, "");
        host.click(R.id.title_right_img_btn);
        assertTrue("an empty option refused", host.shows(main.getString(R.string.question_option_content_empty)));
        host.type(text, "Tuesday");
        host.click(R.id.title_right_img_btn);
        assertTrue("the option handed back", host.waitUntil(() -> host.top() == edit));
        host.click(R.id.title_right_img_btn);
        assertTrue("the question handed back", host.waitUntil(() -> edit.isFinishing()));
        String json = Shadows.shadowOf(edit).getResultIntent().getStringExtra("text");
        assertTrue(json, json.contains("Tuesday") && !json.contains("Monday") && json.contains("Friday"));

        // a text (essay) question: its text required, handed back as type 3
        Activity essay = addQuestion(host, "Text question");
        host.click(R.id.title_right_img_btn);
        assertTrue("no text refused", host.shows(main.getString(R.string.reply_footer_panel_hint_text)));
        host.type((EditText) essay.findViewById(R.id.answer_text), "Your summer");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> essay.isFinishing()));
        json = Shadows.shadowOf(essay).getResultIntent().getStringExtra("text");
        assertTrue(json, json.contains("Your summer") && json.contains("\"type\":\"3\""));

        // a score question: its top score required (picked), handed back as type 5
        Activity score = addQuestion(host, "Score question");
        host.type((EditText) score.findViewById(R.id.answer_text), "Rate the trip");
        host.click(R.id.title_right_img_btn);
        assertTrue("no score refused", host.shows(main.getString(R.string.questionnaire_max_score_tip)));
        host.click(R.id.score_item);
        Dialog picker = host.showingDialog();
        host.click(Host.findText(picker.getWindow().getDecorView(), "8"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> score.isFinishing()));
        json = Shadows.shadowOf(score).getResultIntent().getStringExtra("text");
        assertTrue(json, json.contains("Rate the trip") && json.contains("\"type\":\"5\"") && json.contains("\"startValue\":8"));

        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }
        // a model essay's key words (Class 3A's model essay app, its list's "+", "create in class", the form's key
        // words row): a word typed is searched, a found word tapped, the words handed back
        Activity essays = host.openGroupApp("Class 3A", "Model essay");
        host.click(essays.findViewById(R.id.title_right_img_btn));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Create in class"));
        assertTrue(host.waitUntil(() -> host.top() != essays));
        host.click(R.id.model_esssay_key_word);
        assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.add_edit) != null));
        Activity words = host.top();
        host.type((EditText) words.findViewById(R.id.add_edit), "Su");
        assertTrue(host.awaitRequest("GET", "/business/modelessay/keyword/search.json"));
        String query = Host.lastRequest("GET", "/business/modelessay/keyword/search.json").get("query").getAsString();
        assertTrue(query, query.contains("word=Su"));
        ListView found = ((MGSwipeRefreshListView) words.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue("the words found", host.waitUntil(() -> found.getAdapter().getCount() > found.getHeaderViewsCount()));
        host.snapshot("question-editors-client-activity-and-columns-words");
        int first = found.getHeaderViewsCount();
        found.performItemClick(found.getAdapter().getView(first, null, found), first, found.getAdapter().getItemId(first));
        host.settle(200);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> words.isFinishing()));
        json = Shadows.shadowOf(words).getResultIntent().getStringExtra("text");
        assertEquals("[\"Summer\"]", json);
    }

    @Test
    public void clientActivityAndProductAmountWritten() {
        Host.useReplies(Host.replies("start"), Host.replies("question-editors-client-activity-and-columns"), Host.replies("question-editors-client-activity-and-columns-crm"), Host.replies("school-and-office-app-settings"),
                Host.replies("class-apps-clock-in-clients-and-contracts"));
        Host host = signIn();
        // a CRM client's "activity" (Class 3A's "Clients" app, a client's row, its info's activity row): the record
        // written and sent as the client's custom metadata, then the page closes
        host.openGroupApp("Class 3A", "Clients");
        host.tapRow("Acme School");
        assertTrue(host.waitUntil(() -> host.find(R.id.activity) != null));
        Activity info = host.top();
        host.click(R.id.activity);
        assertTrue(host.waitUntil(() -> host.top() != info));
        Activity activity = host.top();
        host.snapshot("question-editors-client-activity-and-columns-client-activity");
        host.type(editIn(activity.findViewById(R.id.edit)), "Visited the campus");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/crm/modify/client.json"));
        String sent = Host.lastRequest("POST", "/rest/crm/modify/client.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"m_custom\"") && sent.contains("Visited the campus") && sent.contains("C501"));
        assertTrue("the saved activity closes the page", host.waitUntil(() -> activity.isFinishing()));

        // a contract's product (Class 3A's Contracts, the list's "+", the form's product "add" row, the school's product
        // picked) tapped: its count typed, the amount counted from the price and handed back
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        Activity contracts = host.openGroupApp("Class 3A", "Contracts");
        host.click(contracts.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != contracts && host.find(R.id.product_list) != null));
        Activity form = host.top();
        host.click(form.findViewById(R.id.product_list).findViewById(R.id.action));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/S301.json"));
        host.tapRow("Piano lessons");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form && form.findViewById(R.id.product_list).findViewById(R.id.custom_id) != null));
        host.click(form.findViewById(R.id.product_list).findViewById(R.id.custom_id));
        assertTrue(host.waitUntil(() -> host.top() != form && host.find(R.id.crm_contract_num) != null));
        Activity amount = host.top();
        assertTrue(host.shows("Piano lessons"));
        host.type((EditText) amount.findViewById(R.id.crm_contract_num), "3");
        assertTrue("the amount counted", host.shows("360"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> amount.isFinishing()));
        String json = Shadows.shadowOf(amount).getResultIntent().getStringExtra("text");
        assertTrue(json, json.contains("\"num\":3") && json.contains("\"amount\":360"));
    }

    @Test
    public void courseColumnsEditedAndGroupSearched() {
        Host.useReplies(Host.replies("start"), Host.replies("question-editors-client-activity-and-columns"), Host.replies("question-editors-client-activity-and-columns-course"));
        Host host = signIn();
        Activity main = host.top();
        // a course group's manager edits its columns from the group info (the course on the home tab, its page's info
        // button, the info's columns row)
        host.pressTab("home");
        host.tapRow("Piano course");
        Activity page = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> host.find(R.id.title_right_img_btn) != null && host.find(R.id.title_right_img_btn).isShown()));
        host.click(R.id.title_right_img_btn);
        assertTrue("no info page", host.waitUntil(() -> host.top() != page));
        assertTrue(host.awaitRequest("GET", "/business/course/query/chapter/C301.json"));
        host.click(R.id.course_group_column_layout);
        assertTrue(host.waitUntil(() -> host.find(R.id.column_view) != null));
        Activity columns = host.top();
        host.snapshot("question-editors-client-activity-and-columns-columns");
        ViewGroup first = (ViewGroup) columns.findViewById(R.id.column_view);
        EditText name = (EditText) first.getChildAt(0).findViewById(R.id.text);
        assertEquals("Units", name.getText().toString());
        host.type(name, "");
        host.click(R.id.title_right_img_btn);
        assertTrue("a column's rows without its name refused", host.shows(columns.getString(R.string.course_group_column_input_toast, 1)));
        assertEquals(null, Host.lastRequest("POST", "/business/course/add.json"));
        host.type(name, "Chapters");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/course/add.json"));
        String sent = Host.lastRequest("POST", "/business/course/add.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"Chapters\"") && sent.contains("\"Unit 1\"") && sent.contains("C301"));
        assertTrue("the saved columns close the editor", host.waitUntil(() -> columns.isFinishing()));
        host.top().finish();
        page.finish();
        assertTrue(host.waitUntil(() -> host.top() == main));

        // the home "+" "join class": the search bar opens the group search, a number required, then searched
        Activity entry = SchoolsMembersAndQuestionsJobsTest.homePlus(host, "Join class");
        host.click(entry.findViewById(R.id.text));
        assertTrue(host.waitUntil(() -> host.top() != entry));
        Activity search = host.top();
        host.click(R.id.title_right_btn);
        assertTrue("no number refused", host.shows(search.getString(R.string.please_input_fmt, search.getString(R.string.search_id))));
        host.type((EditText) search.findViewById(R.id.text), "G555");
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/base/group/query/keyword.json"));
        String query = Host.lastRequest("GET", "/base/group/query/keyword.json").get("query").getAsString();
        assertTrue(query, query.contains("keyword=G555"));
        assertTrue("the class found opens its join form", host.waitUntil(() -> host.top() != search && host.shows("Class 6B")));
        host.snapshot("question-editors-client-activity-and-columns-join");
    }

    /** The content's "add" row: its list's footer (the questions listed above it hold views of the same id). */
    private static View addRow(View decor) {
        ListView list = listIn(decor);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The clock-in content's "add" row, then the question type named: the editor it opens. */
    private static Activity addQuestion(Host host, String type) {
        Activity content = host.top();
        host.click(addRow(content.getWindow().getDecorView()));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), type));
        assertTrue(host.waitUntil(() -> host.top() != content && host.find(R.id.answer_text) != null));
        return host.top();
    }

    private static EditText editIn(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Host signIn() {
        String out = System.getProperty("question-editors-client-activity-and-columns.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
