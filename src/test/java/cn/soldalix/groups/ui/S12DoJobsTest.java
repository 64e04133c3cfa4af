package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.fragment.EditIdCardFragment;
import cn.soldalix.groups.ui.fragment.EditInterestFragment;
import cn.soldalix.groups.ui.fragment.EditStudentNumberFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.SettingsFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D-O as a signed-in teacher of Class 3A (replies: start, then s11do and s12do): signing out from
// the me tab; a student's interests picked from her record, her ID card number refused until well formed, then sent;
// her student number edited from her card.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12DoJobsTest {

    private Host host;

    @Test
    public void signedOutFromTheMeTab() {
        Host.useReplies(Host.replies("start"), Host.replies("s12do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.answerDialog(false);
        host.pressTab("me");
        final int before = host.started().size();
        host.click(fragment(host.top(), SettingsFragment.class).getView().findViewById(R.id.logout));
        assertTrue(host.answerDialog(true));
        // the guest main screen and Login are started together (the host opens them last first): Login stays open
        assertTrue("Login opens", host.waitUntil(() -> host.started().subList(before, host.started().size()).stream()
                .anyMatch(a -> a instanceof Login && !a.isFinishing())));
        assertTrue("as a guest", UserInfo.getInstance().pending);
        assertFalse("the login cleared", ContentQueries.LoginAccount.hasAutoLoginSession(host.top()));
    }

    @Test
    public void studentInterestsPickedFromHerRecord() {
        Host.useReplies(Host.replies("start"), Host.replies("s11do"), Host.replies("s12do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // her record, as a teacher opens it (her card's record row, as S11DoJobsTest follows it)
        host.open(NormalActivity.createStudentRecordIntent(host.top(), "9201", "Xiao Ming", "", "1"));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final Activity record = host.top();
        host.click(R.id.interest_specialty_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditInterestFragment.class) != null));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue("the hobbies listed", host.awaitText("Chess"));
        View chess = Host.findText(host.top().getWindow().getDecorView(), "Chess");
        while (!(chess.getParent() instanceof AdapterView)) {
            chess = (View) chess.getParent();
        }
        AdapterView<?> grid = (AdapterView<?>) chess.getParent();
        int at = grid.getPositionForView(chess);
        grid.performItemClick(chess, at, grid.getItemIdAtPosition(at));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("7802") && !body.contains("7801"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void studentIdCardRefusedUntilWellFormedThenSent() {
        Host.useReplies(Host.replies("start"), Host.replies("s11do"), Host.replies("s12do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(NormalActivity.createStudentRecordIntent(host.top(), "9201", "Xiao Ming", "", "1"));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final Activity record = host.top();
        host.click(R.id.student_id_card_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditIdCardFragment.class) != null));
        EditText field = ((CountEditTextView) host.find(R.id.edit)).getEditText();
        Host.clearJournal();
        host.type(field, "1101051949");
        host.click(R.id.title_right_img_btn);
        assertTrue("refused with its prompt", host.shows(host.top().getString(R.string.student_id_card_error)));
        assertNull("nothing sent", Host.lastRequest("POST", "/base/user/add.json"));
        host.type(field, "11010519491231002X");
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("11010519491231002X"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void studentNumberEditedFromHerCard() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s11do"), Host.replies("s12do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.answerDialog(false);
        // the class's members app, her row, her card's student number row
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10001");
        app.setName("Members");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        host.settle(500);
        AbsListView list = (AbsListView) host.find(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GroupRelationInfo
                    && "Xiao Ming".equals(((GroupRelationInfo) list.getItemAtPosition(i)).getName())) {
                row = i;
            }
        }
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        assertTrue(host.waitUntil(() -> fragment(host.top(), PersonInfoFragment.class) != null));
        final Activity card = host.top();
        assertTrue(host.awaitText("320102201500123"));
        host.click(R.id.student_number_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditStudentNumberFragment.class) != null));
        EditText number = (EditText) host.find(R.id.value);
        assertEquals("the number after its fixed part", "01500123", number.getText().toString());
        host.type(number, "01500999");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/group/user.json"));
        String body = Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString();
        assertTrue(body, body.contains("m_student_no") && body.contains("320102201500999") && body.contains("9201"));
        assertTrue("back on her card", host.waitUntil(() -> host.top() == card));
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }
}
