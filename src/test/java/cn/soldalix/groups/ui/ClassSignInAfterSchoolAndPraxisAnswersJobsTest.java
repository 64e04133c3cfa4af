package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Forms sent from a form's apps panel and a praxis's answers (replies: start, class-sign-in-after-school-and-praxis-answers, then
// class-sign-in-after-school-and-praxis-answers-school and class-sign-in-after-school-and-praxis-answers-apps).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassSignInAfterSchoolAndPraxisAnswersJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-sign-in-after-school-and-praxis-answers"), Host.replies("class-sign-in-after-school-and-praxis-answers-school"),
                Host.replies("class-sign-in-after-school-and-praxis-answers-apps"));
        host = new Host(new File("target/host-screens/class-sign-in-after-school-and-praxis-answers"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void classSignInSentFromAFormsAppsPanel() {
        // class sign-in (1072) tapped in a form's apps panel in Class 3A: its type and place picked, the sign-in sent
        // as 1072
        Activity form = openFromForm("Class sign-in");
        host.answerPermissions(true);
        answer(form, R.id.sign_type_item, new Intent().putExtra("text", "{\"id\":91,\"name\":\"Morning class\"}"));
        assertTrue(host.awaitText("Morning class"));
        answer(form, R.id.sign_address_item, new Intent().putExtra("address", "North Gate")
                .putExtra("latitude", 31.2).putExtra("longitude", 121.5));
        host.click(R.id.title_right_img_btn);
        JsonObject sent = sent();
        assertEquals("1072", sent.get("type").getAsString());
        assertEquals("North Gate", sent.getAsJsonArray("positions").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void afterSchoolSentFromAFormsAppsPanel() {
        // after-school (1173) tapped in a form's apps panel in Class 3A: the pupils listed as gone after school, the table sent
        Activity form = openFromForm("After school");
        assertTrue(host.awaitRequest("GET", "/base/group/query/student/G101.json"));
        assertTrue(host.awaitText("Wang Fang"));
        host.click(R.id.title_right_img_btn);
        JsonObject sent = sent();
        assertEquals("1173", sent.get("type").getAsString());
        assertTrue(sent.get("table").toString(), sent.get("table").toString().contains("Wang Fang"));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void praxisAnswersOfAnOptionFromTheTeachersPraxis() {
        // a lesson's praxis item (1047) as its sender taps it: home tab → Class 3A → the lesson's card (6703, sent by
        // the signed-in teacher; reply set class-sign-in-after-school-and-praxis-answers-lessons) → VcMessageDetailFragment2 → the before-class item's count (who
        // read it), then its action; the questions, then who chose an option
        Host.useReplies(Host.replies("start"), Host.replies("class-sign-in-after-school-and-praxis-answers"), Host.replies("class-sign-in-after-school-and-praxis-answers-school"),
                Host.replies("class-sign-in-after-school-and-praxis-answers-apps"), Host.replies("class-sign-in-after-school-and-praxis-answers-lessons"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        host.tapRow("Fractions lesson");
        assertTrue(host.waitUntil(() -> !(host.top() instanceof OEMMainActivity)));
        Activity lesson = host.top();
        assertTrue(host.awaitText("Fractions praxis"));
        View item = Host.findText(lesson.getWindow().getDecorView(), "Fractions praxis");
        while (item.findViewById(R.id.action_item) == null) {
            item = (View) item.getParent();
        }
        // its count opens who read the resource (the 1047 branch: the sender handed on), asked by the item's id
        host.click(item.findViewById(R.id.vote_title));
        assertTrue(host.waitUntil(() -> host.top() != lesson));
        Activity readers = host.top();
        assertTrue(host.awaitRequest("GET", "/base/readed/query/8101.json"));
        assertEquals("9001", readers.getIntent().getStringExtra("contact_id"));
        assertTrue(host.awaitText("Wang Fang"));
        readers.finish();
        assertTrue(host.waitUntil(() -> host.top() == lesson));
        host.click(item.findViewById(R.id.action_item));
        assertTrue(host.waitUntil(() -> host.top() != lesson));
        Activity praxis = host.top();
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/8101.json"));
        assertTrue(host.awaitText("3/4"));
        View option = (View) Host.findText(praxis.getWindow().getDecorView(), "3/4").getParent();
        while (option.findViewById(R.id.option_item_selected) == null) {
            option = (View) option.getParent();
        }
        host.click(option.findViewById(R.id.option_item_selected));
        assertTrue(host.waitUntil(() -> host.top() != praxis));
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/answer/detail/81/11.json"));
        assertTrue(host.awaitText("Wang Fang"));
    }

    @Test
    public void modelEssaySentFromItsAppList() {
        // model essay (1181) from the app list's "+" in a school (home tab → Elm school → Apps → Model essay, the app's
        // groups being the school alone; in a class the "+" opens the in-class menu): the name asked for, then sent as
        // the title
        Activity list = host.openGroupApp("Elm school", "Model essay");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.title_right_img_btn);
        assertEquals(form.getString(R.string.add_group_entry_err_empty_create_group_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) form.findViewById(R.id.model_esssay_name).findViewById(R.id.value), "Spring rain");
        host.type((EditText) form.findViewById(R.id.text), "It rained all night.");
        host.settle(1100); // the form ignores a press within a second of the last
        host.click(R.id.title_right_img_btn);
        JsonObject sent = sent();
        assertEquals("1181", sent.get("type").getAsString());
        assertEquals("Spring rain", sent.get("title").getAsString());
        assertTrue(host.waitUntil(form::isFinishing));
    }

    /**
     * The app tapped in a form's apps panel (BaseContentFragment.onAppClick; the group home's panel,
     * CardMessageListFragment.onAppClick, is never shown): home tab → Class 3A → Apps → VR class → "+" → the
     * form's "Apps" button → the app.
     */
    private Activity openFromForm(String app) {
        Activity list = host.openGroupApp("Class 3A", "VR class");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity vr = host.top();
        host.click(R.id.apps);
        host.tapRow(app);
        assertTrue("no form", host.waitUntil(() -> host.top() != vr && vr.isFinishing()));
        return host.top();
    }

    /** Taps the form's row; the picker it opens hands back this result and closes. */
    private void answer(Activity form, int row, Intent result) {
        host.click(form.findViewById(row));
        assertTrue(host.waitUntil(() -> host.top() != form));
        Activity picker = host.top();
        assertNotSame(form, picker);
        picker.setResult(Activity.RESULT_OK, result);
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    private JsonObject sent() {
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        return new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
    }
}
