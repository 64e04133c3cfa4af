package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.crm.contract.PublishCrmContractFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ComprehensivePraxisMessageFragment;
import cn.soldalix.groups.ui.fragment.CountAmountFragment;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;
import cn.soldalix.groups.ui.fragment.CreatePraxisFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListNewFragment;
import cn.soldalix.groups.ui.fragment.PraxisListDetailFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.util.Locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Publishing: the praxis lists' "add question" and error-count views,
// the contract list's "+", the mood diary, the note and a post's hand-over.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PraxisListsContractAndDiaryJobsTest {

    private Host host;

    private Context context;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("praxis-lists-contract-and-diary"), Host.replies("praxis-lists-contract-and-diary-apps"), Host.replies("praxis-lists-contract-and-diary-course"));
        host = new Host(null);
        assertNotNull("no main screen after signing in", host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void praxisListsOpenTheirAddAndDetailScreens() {
        // Class 3A's praxis app (1047): its list's "+" lists one's courses (selectFromCourse); a course: its chapters
        Host.useReplies(Host.replies("start"), Host.replies("praxis-lists-contract-and-diary"), Host.replies("praxis-lists-contract-and-diary-apps"), Host.replies("praxis-lists-contract-and-diary-course"),
                Host.replies("praxis-lists-contract-and-diary-praxis"));
        Activity list = host.openGroupApp("Class 3A", "Praxis");
        host.click(wired(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof MyCourseListNewFragment));
        host.tapRow("Algebra");
        assertTrue(host.waitUntil(() -> screen() instanceof CourseCategoryFragment));
        final Activity chapters = host.top();
        // a flagless chapter: its praxis list (SelectPraxisList); "add question" opens the praxis form
        host.tapRow("Unit 1");
        assertTrue(host.waitUntil(() -> host.top() != chapters && screen() != null && screen().getView() != null));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof CreatePraxisFragment));
        assertEquals("31", host.top().getIntent().getStringExtra("category_id"));
        assertEquals("Unit 1", host.top().getIntent().getStringExtra("category_name"));
        while (host.top() != chapters) {
            host.top().finish();
            host.settle(100);
        }
        // a flagged chapter: its praxis messages (ComprehensivePraxisMessageFragment); a message's action shows its
        // questions with error counts
        host.tapRow("Unit 2");
        assertTrue(host.waitUntil(() -> screen() instanceof ComprehensivePraxisMessageFragment));
        assertTrue(host.awaitText("Praxis of unit 2"));
        host.click((View) host.top().findViewById(R.id.key).getParent());
        assertTrue(host.waitUntil(() -> screen() instanceof PraxisListDetailFragment));
        assertTrue(host.top().getIntent().getBooleanExtra("show_error_count", false));
        assertFalse("the questions stay shown", host.top().isFinishing());
        ListView questions = (ListView) screen().getView().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> questions.getAdapter() != null));
        assertEquals(2, questions.getAdapter().getCount() - questions.getHeaderViewsCount() - questions.getFooterViewsCount());
    }

    @Test
    public void aChaptersPraxisListAsksForItsNewestQuestions() {
        // Class 3A's praxis app: "+", a course, a flagless chapter: its praxis list asks for the newest ("down") page
        Host.useReplies(Host.replies("start"), Host.replies("praxis-lists-contract-and-diary"), Host.replies("praxis-lists-contract-and-diary-apps"), Host.replies("praxis-lists-contract-and-diary-course"),
                Host.replies("praxis-lists-contract-and-diary-praxis"));
        Activity list = host.openGroupApp("Class 3A", "Praxis");
        host.click(wired(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof MyCourseListNewFragment));
        host.tapRow("Algebra");
        assertTrue(host.waitUntil(() -> screen() instanceof CourseCategoryFragment));
        host.tapRow("Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/praxis/query.json"));
        String query = Host.lastRequest("GET", "/business/praxis/query.json").get("query").getAsString();
        assertTrue(query, query.contains("categoryId=31") && query.contains("type=down"));
    }

    @Test
    public void contractListPlusOpensTheContractForm() {
        // the contract app (106501) from the main screen (Class 3A's page): its list's "+" opens the contract form
        host.openGroupApp("Class 3A", "Contracts");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(500);
        assertTrue(String.valueOf(screen()), screen() instanceof PublishCrmContractFragment);
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertEquals("101", host.top().getIntent().getStringExtra("group_id"));
        assertFalse("the form stays open", host.top().isFinishing());
        // a product counted on a device whose locale writes "7,50": its total still worked out
        Locale.setDefault(Locale.GERMANY);
        Activity count = host.open(NormalActivity.newCountAmountIntent(host.top(),
                "{\"productId\":7,\"productName\":\"Pen\",\"price\":2.5}", "G101", null, CountAmountFragment.class));
        host.type((EditText) count.findViewById(R.id.crm_contract_num), "3");
        assertEquals("7.5", ((TextView) count.findViewById(R.id.crm_contract_amount)).getText().toString());
    }

    @Test
    public void aProductCountedWithNoNumberIsReturnedAsNone() {
        // a product's count screen: OK with the number left empty returns the product with none counted
        Activity count = host.open(NormalActivity.newCountAmountIntent(host.top(),
                "{\"productId\":7,\"productName\":\"Pen\",\"price\":2.5}", "G101", null, CountAmountFragment.class));
        host.click(count.findViewById(R.id.title_right_img_btn));
        String product = org.robolectric.Shadows.shadowOf(count).getResultIntent().getStringExtra("text");
        assertTrue(product, product.contains("\"num\":0") && product.contains("\"amount\":0.0"));
    }

    @Test
    public void diaryNoteAndHandOverArePublished() {
        // app 1111 from the main screen (Class 3A's page, its list's "+"): the mood diary, its text asked for, then sent
        Activity diary = openFromMain("1111");
        pressSend();
        assertEquals(context.getString(R.string.psy_title_hint_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.text), "A calm day");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1111", sent.get("type").getAsString());
        assertEquals("A calm day", sent.get("content").getAsString());
        assertTrue(host.waitUntil(() -> diary.isFinishing()));
        // app 1194 from the main screen: a note, to the group unless a member is picked
        Activity note = reopenFromMain("1194");
        assertTrue(host.shows("Class 3A"));
        host.type((EditText) host.find(R.id.text), "Lunch at noon");
        pressSend();
        sent = sent();
        assertEquals("1159", sent.get("type").getAsString());
        assertEquals("Lunch at noon", sent.get("content").getAsString());
        assertTrue(host.waitUntil(() -> note.isFinishing()));
        // app 1176 from the main screen: a post is asked for, then an included or inheritor person, then the hand-over is sent
        Activity form = reopenFromMain("1176");
        host.type((EditText) host.find(R.id.text), "Keys in the office");
        pressSend();
        assertEquals(context.getString(R.string.publish_hand_over_chose_post), ShadowToast.getTextOfLatestToast());
        // the post list (request 0) and the member picker (request 2) hand back their picks as JSON "text"
        screen().onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("text", "{\"id\":5,\"name\":\"Gate\"}"));
        assertTrue(host.shows("Gate"));
        pressSend();
        assertEquals(context.getString(R.string.publish_hand_over_must_chose_one), ShadowToast.getTextOfLatestToast());
        screen().onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("text", "[{\"id\":9002,\"name\":\"Zhao Min\"}]"));
        assertTrue(host.shows("Zhao Min"));
        pressSend();
        sent = sent();
        assertEquals("1176", sent.get("type").getAsString());
        JsonObject post = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject();
        assertEquals("5", post.get("postCategoryId").getAsString());
        assertEquals("Keys in the office", post.get("diary").getAsString());
        JsonObject heir = new JsonParser().parse(sent.get("extension").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("9002", heir.get("userId").getAsString());
        assertEquals("1", heir.get("type").getAsString());
        assertTrue(host.waitUntil(() -> form.isFinishing()));
    }

    /**
     * Presses send: the title bar's button where the layout holds one, else (these layouts have no title bar) the
     * screen's click handler the button is wired to.
     */
    private void pressSend() {
        View send = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        if (send == null) {
            send = new View(context);
            send.setId(R.id.title_right_img_btn);
            ((View.OnClickListener) screen()).onClick(send);
        } else {
            host.click(send);
        }
        host.settle(1000);
    }

    private JsonObject sent() {
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        Host.clearJournal();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    /**
     * Back on the main screen, Class 3A's page again: it opens on the Apps pane it was left on (tapping that tab
     * again would switch the pane to its grid), where the app's entry is tapped, then its list's "+".
     */
    private Activity reopenFromMain(String type) {
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        host.pressTab("home");
        host.tapRow("Class 3A");
        final Activity page = host.await(OEMMainActivity.class);
        host.tapRow("App" + type);
        assertTrue(host.waitUntil(() -> host.top() != page));
        return plus(host.top());
    }

    /** From the main screen: the app's entry on Class 3A's page, then its list's "+". */
    private Activity openFromMain(String type) {
        return plus(host.openGroupApp("Class 3A", "App" + type));
    }

    private Activity plus(final Activity list) {
        host.click(wired(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        return host.top();
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view with this id under root that has a click listener, or null. */
    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = wired(((android.view.ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
