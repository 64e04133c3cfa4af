package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.patrol_class.PatorlClassLiveDetailActivity;
import cn.soldalix.architecture.weekly_review.InputEvaluationFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Cards, weekly reviews and patrols, opened as their callers open them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CardsWeeklyReviewAndPatrolJobsTest {

    @Test
    public void cardsWeeklyReviewAndPatrol() {
        Host.useReplies(Host.replies("start"), Host.replies("cards-weekly-review-and-patrol"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // app 1243 for a school manager: the cards of the group
        ParameterEntity entity = new ParameterEntity.ParameterEntityBuilder().setGroupId("101")
                .setGroupNumber("G101").setGroupName("Class 3A").setUserRole("5").setManager(true)
                .setTitle("Cards").setAppType("1243").build();
        host.open(TerminalGroupListFragment.createIntent(main, entity));
        assertTrue(host.awaitRequest("GET", "/terminal/vcard/list/G101"));
        assertTrue(rowShown(host, shown(host, TerminalGroupListFragment.class), "Grade 3 cards"));
        // the row tapped: the group's answer cards; a name typed keeps its card, though one card has no name
        View cards = Host.findText(host.top().getWindow().getDecorView(), "Grade 3 cards");
        host.click(((RecyclerView) cards.getRootView().findViewById(R.id.recycle_view)).findContainingItemView(cards));
        assertTrue(host.awaitRequest("GET", "/terminal/answercard/list/G300"));
        assertTrue(host.awaitText("Ben Wu"));
        host.type(((SearchBar) host.find(R.id.search_bar)).getEditText(), "Amy");
        assertTrue(host.shows("Amy Li"));
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);

        // app 1308 "+" (Class 3A's page from the home tab, its apps): the week's students, a tap opens the student's evaluation
        Activity list = host.openGroupApp("Class 3A", "Weekly review");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/weeklyrating/times"));
        assertTrue(host.awaitRequest("GET", "/business/weeklyrating/profiles"));
        JsonObject profiles = Host.lastRequest("GET", "/business/weeklyrating/profiles");
        assertTrue(profiles.toString(), profiles.get("query").getAsString().contains("startDate=20261207"));
        assertTrue(rowShown(host, ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0), "Lily Wang"));
        View name = Host.findText(host.top().getWindow().getDecorView(), "Lily Wang");
        host.click(((RecyclerView) name.getRootView().findViewById(R.id.recycle_view)).findContainingItemView(name));
        Fragment evaluation = shown(host, InputEvaluationFragment.class);
        assertEquals(501L, evaluation.getArguments().get("userId"));
        assertTrue(host.awaitRequest("GET", "/business/weeklyrating/detail/501"));
        assertTrue(rowShown(host, evaluation, "Polite"));
        host.top().finish();
        host.settle(300);

        // a patrol pick: the classroom's live page titled by the classroom it was handed
        EvroVexResp.GroupInfo room = new EvroVexResp.GroupInfo();
        room.name = "Room 2";
        room.description = "Math";
        room.extension = "Ms Li";
        room.groupId = "G201";
        host.open(PatorlClassLiveDetailActivity.createIntent(main, "G101", "77", room));
        assertTrue(host.awaitText("Room 2Math(Ms Li)"));
    }

    @Test
    public void aStudentsEvaluationNamesTheStudentUnderItsTitle() {
        Host.useReplies(Host.replies("start"), Host.replies("cards-weekly-review-and-patrol"));
        Host host = new Host(null);
        host.signInToMain("13800000001", "secret1");
        // the week's students (app 1308's "+"), a student tapped: the evaluation's header names the student
        Activity list = host.openGroupApp("Class 3A", "Weekly review");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/weeklyrating/profiles"));
        assertTrue(rowShown(host, ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0), "Lily Wang"));
        View name = Host.findText(host.top().getWindow().getDecorView(), "Lily Wang");
        host.click(((RecyclerView) name.getRootView().findViewById(R.id.recycle_view)).findContainingItemView(name));
        Fragment evaluation = shown(host, InputEvaluationFragment.class);
        assertEquals(list.getString(R.string.weekly_review_title),
                ((TextView) evaluation.getView().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Lily Wang", ((TextView) evaluation.getView().findViewById(R.id.sub_title_text)).getText().toString());
    }

    /** Lists keep their rows under header views that fill the small test window: scrolls to the row showing the text. */
    private static boolean rowShown(Host host, Fragment list, String text) {
        RecyclerView rv = (RecyclerView) list.getView().findViewById(R.id.recycle_view);
        for (int i = 0; i < rv.getAdapter().getItemCount() && !host.shows(text); i++) {
            rv.scrollToPosition(i);
            host.settle(200);
        }
        return host.shows(text);
    }

    private static Fragment shown(Host host, Class<? extends Fragment> cls) {
        host.settle(500);
        Activity top = host.top();
        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " in " + top + " " + top.getIntent().getExtras());
    }
}
