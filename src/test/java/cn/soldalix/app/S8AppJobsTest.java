package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.appraisal.TeacherAppraisalSelectChildFragment;
import app.homevisit.HomeVisitsAnswerFragment;
import app.homevisit.HomeVisitsClassAnswerInfoFragment;
import app.homework.ImgTextHomeworkFragment;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

// Homework (1002, online image-text 1067) answered from the class message detail's homework item, and
// a home visit (1260) tapped: its answers, then the class's answers in the group; the teacher
// appraisal's questionnaire answered and sent (replies: start, s8app; an evaluation (1005) summary row's student
// history is S9AppJobsTest's; s15app3-parent signs in a parent, type 3, whose 1178 card opens the child choice).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S8AppJobsTest {

    @Test
    public void homeworkAnsweredFromTheClassDetail() {
        Host host = signIn();
        Activity main = host.top();
        // home → Class 3A: the class's page stores its cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        // the detail's homework item (1002, online image-text) tapped by a student who hasn't answered
        MessageDetail homework = new MessageDetail();
        homework.setType("1002");
        homework.setMsgType("1002");
        homework.setSubType("1067");
        homework.setMsgId("6201");
        homework.setFromUserId("9002");
        homework.setContent("{\"content\":\"Write about spring\"}");
        View item = new View(main);
        item.setId(R.id.action_item);
        item.setTag(homework);
        ((View.OnClickListener) screen(host)).onClick(item);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ImgTextHomeworkFragment));
        assertTrue(host.shows(main.getString(R.string.home_work_online_img_text)));
        // an empty answer is refused with its prompt
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.img_text_homework_empty_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.lastRequest("POST", "/business/message/add") == null);
        host.type((EditText) host.find(R.id.answer_text), "Spring is warm");
        host.snapshot("homework-answer");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1067\"", "\"content\":\"Spring is warm\"", "\"relatedId\":\"6201\"");

        // a home visit (1260) tapped in the class: its answers by family, then the class's answers under its name
        assertTrue(host.waitUntil(() -> screen(host) instanceof SearchMessageFragment));
        MessageDetail visit = new MessageDetail();
        visit.setMsgId("6301");
        visit.setType("1260");
        visit.setReaded(2);
        visit.setFromUserId("9002");
        MessageNavigator.getInstance().openDetail((BaseFragment) screen(host), visit, "9001", "101", "G101",
                "Class 3A", "2", null);
        assertTrue(host.waitUntil(() -> screen(host) instanceof HomeVisitsAnswerFragment));
        assertTrue(host.awaitRequest("GET", "/business/homevisit/query/detail/6301"));
        assertTrue(host.awaitText("Home visit week 3"));
        View header = Host.findText(screen(host).getView(), "Home visit week 3");
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        host.click(header);
        assertTrue(host.waitUntil(() -> screen(host) instanceof HomeVisitsClassAnswerInfoFragment));
        assertEquals("G101", screen(host).getArguments().getString("group_number"));
        assertEquals("Class 3A", screen(host).getArguments().getString("sub_title"));
        host.snapshot("home-visit-class-answers");
    }

    @Test
    public void appraisalQuestionnaireAnswered() {
        // a parent's account (user type 3): home tab → Class 3A → the appraisal's card (1178) → the child choice
        Host.useReplies(Host.replies("start"), Host.replies("s8app"), Host.replies("s15app3-parent"));
        Host host = new Host(new File("target/s8app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        S13AppJobsTest.tapCard(host, "7801");
        assertTrue(host.waitUntil(() -> screen(host) instanceof TeacherAppraisalSelectChildFragment));
        assertTrue(host.awaitText("Amy Lin"));
        View child = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(child.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            child = (View) child.getParent();
        }
        host.click(child);
        assertTrue(host.awaitText("Ms Wang"));
        Activity teachers = host.top();
        ListView list = (ListView) teachers.findViewById(R.id.list);
        View teacher = Host.findText(list, "Ms Wang");
        while (teacher.getParent() != list) {
            teacher = (View) teacher.getParent();
        }
        list.performItemClick(teacher, list.getPositionForView(teacher), 0);
        assertTrue(host.waitUntil(() -> host.top() != teachers && host.top().findViewById(R.id.list) != null));
        Activity form = host.top();
        // the question below the appraisal's header row: its answer typed
        ListView questions = (ListView) form.findViewById(R.id.list);
        questions.setSelection(questions.getHeaderViewsCount());
        host.settle(300);
        View row = questions.getChildAt(questions.getHeaderViewsCount() - questions.getFirstVisiblePosition());
        host.type((EditText) row.findViewById(R.id.essay_input_view).findViewById(R.id.edit), "Clear lessons");
        host.snapshot("appraisal-answered");
        Host.clearJournal();
        S4AppJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/teacherappraisal/appraise/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/teacherappraisal/appraise/add").get("body").getAsString(),
                "\"targetId\":501", "\"content\":\"Clear lessons\"", "\"id\":61");
        assertTrue("the questionnaire closes once sent", host.waitUntil(() -> form.isFinishing()));
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s8app"));
        Host host = new Host(new File("target/s8app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
