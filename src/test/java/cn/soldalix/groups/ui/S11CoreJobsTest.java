package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.SessionListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Jobs of the start and main screens: a class of a school applied for from the home "+", a course searched from the
// discover tab, a session found in the messages tab's search (replies: start, s4ac2, s11core).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11CoreJobsTest {

    @Test
    public void classOfAFoundSchoolAppliedFor() {
        Host.useReplies(Host.replies("start"), Host.replies("s4ac2"), Host.replies("s11core"));
        Host host = new Host(new File("target/host-screens/s11core"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home "+" → "add school": the area picked, the school searched by name and tapped
        host.pressTab("home");
        host.click(fragmentOf(main, CourseHomeFragment.class).getView().findViewById(R.id.title_right_img_btn));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(popup.getContentView().findViewById(R.id.add_school_item));
        Activity select = host.top();
        host.answerPermissions(true);
        host.click(select.findViewById(R.id.area_item));
        ListView areas = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> areas.getAdapter() != null && areas.getAdapter().getCount() > areas.getHeaderViewsCount()));
        int at = areas.getHeaderViewsCount();
        areas.performItemClick(areas.getAdapter().getView(at, null, areas), at, areas.getAdapter().getItemId(at));
        assertTrue(host.waitUntil(() -> host.top() == select));
        EditText search = (EditText) select.findViewById(R.id.search_school_item).findViewById(R.id.value);
        host.type(search, "Elm");
        RecyclerView schools = recyclerOf(search);
        Host.clearJournal();
        tapRow(host, schools, "Elm school");

        // the school's classes under their grade: the grade opens, a class tapped opens its application
        assertTrue(host.awaitRequest("GET", "/base/school/class/tree"));
        assertEquals("schoolId=801", Host.lastRequest("GET", "/base/school/class/tree").get("query").getAsString());
        RecyclerView tree = recyclerIn(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(() -> host.shows("Grade 1")));
        tapRow(host, tree, "Grade 1");
        assertTrue(host.waitUntil(() -> host.shows("Class 1B")));
        tapRow(host, tree, "Class 1B");
        Activity apply = host.top();

        // the teacher's name and a reason: no reason is refused with its prompt; then the application is sent
        pickTeacher(host, apply);
        host.type((EditText) apply.findViewById(R.id.nick_name), "Lin Ke");
        host.click(R.id.title_right_img_btn);
        assertTrue("no reason refused", host.shows(apply.getString(R.string.leave_reason_hint)));
        assertNull(Host.lastRequest("POST", "/base/group/apply/join.json"));
        host.type((EditText) apply.findViewById(R.id.text), "I teach maths there");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/apply/join.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/base/group/apply/join.json").get("body").getAsString())
                .getAsJsonObject();
        assertEquals("I teach maths there", sent.get("content").getAsString());
        JsonObject relation = sent.getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals("G702", relation.get("groupId").getAsString());
        assertEquals("Lin Ke", relation.get("name").getAsString());
        assertTrue("back on the main screen", host.waitUntil(() -> host.top() != null && host.mainClass().isInstance(host.top())));
    }

    @Test
    public void courseSearchedFromDiscoverOpensItsGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("s11core"));
        Host host = new Host(new File("target/host-screens/s11core"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the discover tab's search: a typed keyword is sent, the found course listed and tapped
        host.pressTab("dis");
        assertTrue(host.awaitText("Geometry"));
        host.click(main.findViewById(R.id.search_icon));
        Activity search = host.top();
        Host.clearJournal();
        host.type((EditText) search.findViewById(R.id.text), "Geo");
        assertTrue(host.awaitRequest("GET", "/business/course/find/courses"));
        String query = Host.lastRequest("GET", "/business/course/find/courses").get("query").getAsString();
        assertTrue(query, query.contains("keyword=Geo") && query.contains("currentPage=0"));
        RecyclerView found = recyclerIn(search.getWindow().getDecorView());
        tapRow(host, found, "Grade 2Geometry");
        // not one of the user's groups: its page opens online, in the course's group
        assertTrue(host.waitUntil(() -> host.top() != search));
        Activity course = host.top();
        assertEquals("C601", course.getIntent().getStringExtra("group_number"));
        assertTrue(course.getIntent().getBooleanExtra("group_online", false));
        assertTrue(host.awaitText("Geometry"));
    }

    @Test
    public void sessionFoundInTheMessagesSearchOpensItsChat() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the messages tab's search: the typed name keeps only its session (any case), which opens its group chat
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3B"));
        host.click(fragmentOf(main, SessionListFragment.class).getView().findViewById(R.id.container));
        Activity search = host.top();
        host.type(((SearchBar) search.findViewById(R.id.search_bar)).getEditText(), "3b");
        ListView list = (ListView) search.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() - list.getHeaderViewsCount() == 1));
        assertNotNull(Host.findText(list, "Class 3B"));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertNotNull("the chat; in front: " + host.top(), host.await(Chat.class));
        assertTrue(host.awaitText("Class 3B"));
    }

    private static void pickTeacher(Host host, Activity form) {
        host.click(form.findViewById(R.id.identity_view));
        ListView list = listIn(host.top().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, form.getString(R.string.identity_teacher))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        assertTrue("the identity picked", host.waitUntil(() -> host.top() == form));
    }

    private static <T extends Fragment> T fragmentOf(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " on " + activity);
    }

    /** Scrolls to the list's row that holds this text and taps it, as a person does. */
    private static void tapRow(Host host, RecyclerView list, String text) {
        assertTrue(text, host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holds(holder.itemView, text)) {
                list.scrollToPosition(i);
                host.settle(300);
                host.click(list.findViewHolderForAdapterPosition(i).itemView);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static RecyclerView recyclerOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return (RecyclerView) v.getParent();
    }

    private static RecyclerView recyclerIn(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = recyclerIn(((ViewGroup) v).getChildAt(i));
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

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
