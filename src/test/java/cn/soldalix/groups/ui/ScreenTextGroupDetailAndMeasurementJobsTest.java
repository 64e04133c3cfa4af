package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.soldalix.groups.ui.fragment.PublishMarqueeMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectSubjectFragment;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// Screens reached from the home tab (replies: start, screen-text-group-detail-and-measurement; the rest the stand-in's empty success).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ScreenTextGroupDetailAndMeasurementJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("screen-text-group-detail-and-measurement"));
        host = new Host(new File("target/screen-text-group-detail-and-measurement"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void screenTextNextStepAndAClassMessageDetail() {
        Activity main = host.top();
        // app 1276 in the school (home → North School → Apps → Welcome text → the school's row → "+"): a welcome text,
        // then "next step" opens the marquee form of the same school
        host.openGroupApp("North School", "Welcome text");
        host.tapRow("North School");
        Activity texts = host.await(SearchMessage.class);
        host.click(texts.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != texts));
        Activity form = host.top();
        assertTrue(host.awaitRequest("GET", "/business/vscreen/screenmessage/checkAuth/G201/9001"));
        host.type((EditText) host.find(R.id.text), "Welcome back!");
        Host.clearJournal();
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishMarqueeMessageFragment));
        assertEquals("G201", host.top().getIntent().getStringExtra("group_number"));
        assertEquals("Welcome back!", ((EditText) host.find(R.id.text)).getText().toString());
        assertTrue(host.awaitRequest("GET", "/business/vscreen/screenmessage/checkAuth/G201/9001"));
        host.snapshot("marquee");
        for (int i = 0; i < 6 && host.top() != main; i++) {
            host.top().finish();
            host.settle(200);
        }

        // a recitation read by another's child (ReciteSelectChildFragment) opens the class message detail
        Host.clearJournal();
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A", "6001", "1186",
                "9002", "Spring Dawn", null));
        // it asks for the class's settings by name and the message's resources, then closes: the message is not stored
        // on the device
        assertTrue(host.awaitRequest("GET", "/business/classroom/metaData/query"));
        assertEquals("m_classroom_question_background,m_classroom_show_expain,m_allow_non_creator_query_quality_report",
                Host.lastRequest("GET", "/business/classroom/metaData/query").getAsJsonObject("params")
                        .get("metaType").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("6001", Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params")
                .get("parentId").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == main));
    }

    @Test
    public void aMemberOpensTheGroupDetailFromItsApps() {
        // app 10010 from the class's apps (home → Class 3A → Apps → Class detail): the class's own record is shown,
        // a member gets Exit and no Join
        Host.clearJournal();
        host.openGroupApp("Class 3A", "Class detail");
        assertTrue(host.waitUntil(() -> screen() instanceof GroupInfoFragment));
        host.settle(1000);
        host.snapshot("group-detail");
        assertTrue(host.awaitRequest("GET", "/base/group/query/G101.json"));
        View root = host.top().getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.join).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.exit).getVisibility());
        assertEquals("G101", ((TextView) root.findViewById(R.id.group_id)).getText().toString());
    }

    @Test
    public void aSubjectMeasurementPicksItsSubjectAndKnowledgePoints() {
        // app 1152's subject measurement (home → Class 3A → Apps → Subject measurement → "+"): the teacher's subjects
        // asked for, the first shown
        Activity main = host.top();
        Activity measurements = host.openGroupApp("Class 3A", "Subject measurement");
        host.click(measurements.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() instanceof PublishSujectMesurementActivity));
        Activity form = host.top();
        assertTrue(host.awaitRequest("GET", "/rest/metadata/query.json"));
        // (the subject rows head the list of questions, which shows once they come; here they are taken from its header)
        ListView list = (ListView) form.getWindow().getDecorView().findViewById(R.id.list);
        View header = list.getAdapter().getView(0, null, list);
        TextView subject = (TextView) header.findViewById(R.id.subject_value);
        assertTrue(host.waitUntil(() -> "Math".contentEquals(subject.getText())));
        // the subject row opens the subject picker with the subjects; one picked shows on the form
        host.click(header.findViewById(R.id.subject_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectSubjectFragment));
        assertEquals("m_teach_course", host.top().getIntent().getStringExtra("category_type"));
        host.snapshot("subject-picker");
        ListView subjects = (ListView) host.find(R.id.list);
        assertTrue(host.waitUntil(() -> subjects.getAdapter() != null && subjects.getAdapter().getCount() > 1));
        int music = subjects.getHeaderViewsCount() + 1;
        subjects.performItemClick(null, music, subjects.getItemIdAtPosition(music));
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.waitUntil(() -> "Music".contentEquals(subject.getText())));
        // the knowledge row opens the picker of that subject's knowledge points, asked for by subject
        Host.clearJournal();
        host.click(header.findViewById(R.id.knowledge_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectSubjectFragment));
        assertTrue(host.awaitRequest("GET", "/business/subjectevaluation/list/item/G101"));
        assertEquals("32", Host.lastRequest("GET", "/business/subjectevaluation/list/item/G101")
                .getAsJsonObject("params").get("remark").getAsString());
        // a v-show's category type (PublishVShowMessageFragment) is picked from its dictionary
        host.top().finish();
        Host.clearJournal();
        host.open(NormalActivity.newCategoryIntent(main, "G101", null, "78", null));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=78"));
    }

    @Test
    public void aRatedQuestionIsSentUnderItsOwnId() {
        // app 1152's subject measurement form ("+"): its questions and knowledge map come; the second question tapped
        // takes "4 stars" from the rating picker, and the form is sent
        Host.useReplies(Host.replies("start"), Host.replies("screen-text-group-detail-and-measurement"),
                Host.replies("screen-text-group-detail-and-measurement-rating"));
        Activity measurements = host.openGroupApp("Class 3A", "Subject measurement");
        host.click(measurements.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() instanceof PublishSujectMesurementActivity));
        ListView list = (ListView) host.top().getWindow().getDecorView().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + 2));
        TextView knowledge = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.knowledge_value);
        assertTrue(host.waitUntil(() -> "Fractions".contentEquals(knowledge.getText())));
        int second = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, second, list.getItemIdAtPosition(second));
        assertTrue(host.waitUntil(() -> host.showingDialog() != null));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "4 stars"));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        // the rating goes out under the question's id
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject message = JsonParser.parseString(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        JsonObject rated = JsonParser.parseString(message.get("data").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("702", rated.get("id").getAsString());
        assertEquals("4", rated.get("result").getAsString());
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
