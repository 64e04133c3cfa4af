package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import cn.soldalix.groups.ui.fragment.AutoRecordSettingListFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// a course tapped on the Discover tab opens its course group's cards; a class's
// auto-recording card (1313) tapped lists its classrooms, a classroom that room's recordings of the week; a recorded
// screen's card (131501) shows its recording.
//
// a class's auto-recording card (1313) tapped shows its classrooms under the card's business
// name (stored with the message); the me tab's about page and its "review us" dialog, whose tweet opens the support chat
// with its FAQ questions, and the FAQ's full list; a class created from the home "+" menu with its permissions set.
//
// Card rows hold the views their holder looks up (a few fit the window); the auto-record list of a classroom shows
// its recordings below its search bar (no picker or action bars in its header).
//
// a school's addresses: a place handed back by the address search saved, listed, and
// deleted from its row; the classes that record lessons automatically, one switched on.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class AutoRecordingJobsTest {
    @Test
    public void discoverCourseOpensItsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording"));
        Host host = signIn();
        Activity main = host.top();
        host.pressTab("dis");
        assertTrue("the Discover tab's courses", host.awaitText("Grade 3 Geometry"));
        Host.clearJournal();
        View course = Host.findText(main.getWindow().getDecorView(), "Grade 3 Geometry");
        host.click((View) course.getParent());
        assertTrue("the course opens", host.waitUntil(() -> host.top() != main));
        // the course group's cards are asked for by the course's group, and show
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"groupNumber\":\"C801\""));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue("the course's card listed", host.waitUntil(() -> rowAt(cards, "Triangles and their angles") >= 0));
        host.snapshot("auto-recording-discover-course");
    }

    @Test
    public void autoRecordedLessonsListedFromTheirCard() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording"));
        Host host = signIn();
        // the class page (home row tapped): the auto-recording card (1313) tapped lists its classrooms
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> rowAt(cards, "Recorded lessons this week") >= 0));
        int at = rowAt(cards, "Recorded lessons this week");
        cards.performItemClick(cards.getAdapter().getView(at, null, cards), at, cards.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/terminal/autorecording/groups/6902"));
        assertTrue(host.awaitText("Room 201"));
        assertTrue("the recording count", host.shows("4"));
        // the classrooms' page is titled by the card's business name
        assertEquals("Lesson recording", String.valueOf(((TextView) host.find(R.id.title_text)).getText()));
        host.snapshot("auto-recording-autorecord-groups");
        // a classroom tapped: the class's recordings of that classroom and week are asked for
        Host.clearJournal();
        Activity rooms = host.top();
        host.click((View) Host.findText(rooms.getWindow().getDecorView(), "Room 201").getParent());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("clientId=201") && query.contains("type=1313")
                && query.contains("startDate=2026-12-07") && query.contains("endDate=2026-12-13"));
        ListView found = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> rowAt(found, "Geometry lesson in Room 201") >= 0));
        host.settle(500);
        // the first recording is in the window below the search bar, with no picker or action bar above it
        View roomDecor = host.top().getWindow().getDecorView();
        assertTrue(onScreen(Host.findText(roomDecor, "Geometry lesson in Room 201"), roomDecor));
        assertTrue(rowAt(found, "Algebra lesson in Room 201") >= 0);
        assertTrue(!host.shows("My PC") && Host.findText(roomDecor, "Cancel") == null);
        host.snapshot("auto-recording-autorecord-room");
        host.top().finish();
        host.settle(500);
        // back on the cards, a recorded screen (131501) tapped shows its recording's teacher, course and class
        host.top().finish();
        host.settle(500);
        int screen = rowAt(cards, "Screen recorded in Room 201");
        cards.performItemClick(cards.getAdapter().getView(screen, null, cards), screen, cards.getAdapter().getItemId(screen));
        assertTrue(host.awaitText("Lin Wei"));
        assertTrue(host.shows("Geometry"));
        // the recording's rows have room under the video
        View decor = host.top().getWindow().getDecorView();
        TextView teacher = Host.findText(decor, "Lin Wei");
        int[] at2 = new int[2];
        teacher.getLocationInWindow(at2);
        assertTrue(teacher.getHeight() > 0 && at2[1] + teacher.getHeight() <= decor.getHeight());
        host.snapshot("auto-recording-autorecord-screen");
    }

    private static int rowAt(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean holds(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Host signIn() {
        String out = System.getProperty("auto-recording.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void meTabAboutPageAndReviewDialog() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording-about-and-class-creation"));
        Host host = signInForAboutPage();
        host.pressTab("me");
        assertTrue(host.awaitText("About class tree"));
        host.snapshot("auto-recording-about-and-class-creation-me-tab");
        Activity main = host.top();
        // about: the about page opens on its web address
        host.click(R.id.about_class_tree);
        assertTrue(host.waitUntil(() -> host.top() != main));
        Intent about = host.top().getIntent();
        assertEquals(ViewWebPage.class.getName(), about.getComponent().getClassName());
        assertEquals("http://about.example/", about.getStringExtra("page_url"));
        assertEquals("About class tree", about.getStringExtra("page_title"));
        host.top().finish();
        host.settle(300);
        // review: the dialog asks for a review; its tweet button opens the support chat (user "0")
        host.click(R.id.review_class_tree);
        Dialog dialog = host.showingDialog();
        assertNotNull("the review dialog", dialog);
        assertTrue(host.shows("Review class tree"));
        host.snapshot("auto-recording-about-and-class-creation-review-dialog");
        assertTrue(host.shows("Application evaluation tweet"));
        host.click(Host.findText(dialog.getWindow().getDecorView(), "Application evaluation tweet"));
        assertTrue(host.waitUntil(() -> host.top() instanceof Chat));
        Intent chat = host.top().getIntent();
        assertEquals("0", chat.getStringExtra("chat_user_id"));
        assertEquals("Contact stuff", chat.getStringExtra("chat_user_name"));
        // the support chat asks for the FAQ and shows its questions after an "All question" chip
        assertTrue(host.awaitRequest("GET", "/base/faq/list"));
        assertTrue(host.awaitText("How do I join a class?"));
        host.snapshot("auto-recording-about-and-class-creation-support-chat");
        Activity support = host.top();
        host.click(Host.findText(support.getWindow().getDecorView(), "All question"));
        assertTrue(host.waitUntil(() -> host.top() != support));
        assertTrue("the help list", host.awaitText("Ask its head teacher for the class number."));
        host.snapshot("auto-recording-about-and-class-creation-help-list");
    }

    @Test
    public void classCreatedFromHomeWithItsPermissions() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording-about-and-class-creation"));
        Host host = signInForAboutPage();
        Activity main = host.top();
        // home "+": the menu's rows are labelled; "Add class" opens the class form
        host.pressTab("home");
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                host.click(f.getView().findViewById(R.id.title_right_img_btn));
            }
        }
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no add menu", menu);
        assertNotNull(Host.findText(menu.getContentView(), "Join class"));
        host.click(Host.findText(menu.getContentView(), "Add class"));
        assertTrue(host.waitUntil(() -> host.top() != main));
        Activity create = host.top();
        host.type((EditText) create.findViewById(R.id.name_item).findViewById(R.id.value), "Class 4B");
        // the permission row: the column tab on, members may not leave; the form shows them as its own
        host.click(R.id.permission_item);
        assertTrue(host.waitUntil(() -> host.top() != create));
        assertTrue(host.awaitRequest("GET", "/base/category/queryByType.json"));
        host.click(R.id.column_item);
        host.click(R.id.person_exit_item);
        assertTrue(host.shows("Class permission exit"));
        host.snapshot("auto-recording-about-and-class-creation-class-permissions");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == create && host.shows("Class tree create personality")));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject added = new JsonParser().parse(Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Class 4B", added.get("name").getAsString());
        assertEquals("4", added.get("viewType").getAsString());
        assertEquals(2, added.get("isWithdraw").getAsInt());
        assertEquals(1, added.get("isNew").getAsInt());
    }


    private static Host signInForAboutPage() {
        String out = System.getProperty("auto-recording-about-and-class-creation.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void courseCardRowsFitTheWindow() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording"), Host.replies("auto-recording-card-rows"));
        Host host = signInForCardRows();
        Activity main = host.top();
        host.pressTab("dis");
        assertTrue(host.awaitText("Grade 3 Geometry"));
        View course = Host.findText(main.getWindow().getDecorView(), "Grade 3 Geometry");
        host.click((View) course.getParent());
        assertTrue(host.waitUntil(() -> host.top() != main));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        View decor = host.top().getWindow().getDecorView();
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.awaitText("Triangles and their angles"));
        host.settle(500);
        // each card row is a few lines tall (not the whole window), its text shown in the window
        for (int i = 0; i < cards.getChildCount(); i++) {
            int h = cards.getChildAt(i).getHeight();
            assertTrue("row " + i + ": " + h, h > 0 && h < decor.getHeight() / 3);
        }
        assertTrue("rows in the list's window: " + cards.getChildCount(), cards.getChildCount() >= 2);
        assertTrue(onScreen(Host.findText(decor, "Triangles and their angles"), decor));
        host.snapshot("auto-recording-card-rows-course-cards");
    }


    private static boolean onScreen(View v, View decor) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return v.isShown() && v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= decor.getHeight();
    }

    private static Host signInForCardRows() {
        String out = System.getProperty("auto-recording-card-rows.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void schoolAddressesSavedAndDeleted() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording-addresses"));
        Host host = signInForAddresses();
        Activity main = host.top();
        // a school's sign-in addresses (school info's "addresses"): the place the address search hands back is saved
        Activity addresses = host.open(NormalActivity.newSchoolAddressIntent(main, "S103"));
        host.click(R.id.title_right_img_btn);
        host.answerPermissions(true);
        assertTrue(host.waitUntil(() -> host.top() != addresses));
        ReverseGeoCodeResult.AddressComponent area = new ReverseGeoCodeResult.AddressComponent();
        area.province = "Hebei";
        area.city = "Baoding";
        area.district = "Lianchi";
        Activity search = host.top();
        search.setResult(Activity.RESULT_OK, new Intent().putExtra("address_parcel", area)
                .putExtra("location", new LatLng(38.87, 115.46)).putExtra("place", "Elm school gate"));
        search.finish();
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        String sent = Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString();
        assertTrue(sent, sent.contains("m_school_address") && sent.contains("Elm school gate") && sent.contains("S103"));
        ListView list = listIn(addresses.getWindow().getDecorView());
        assertTrue("the saved address listed", host.waitUntil(() -> rowHolds(list, "Elm school gate")
                && rowHolds(list, "HebeiBaodingLianchi")));
        host.snapshot("auto-recording-addresses-addresses");
        // its manager's delete on the row
        Host.clearJournal();
        host.click(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.del));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        sent = Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"id\":61") && sent.contains("\"status\":\"d\""));
    }

    @Test
    public void autoRecordingClassesSet() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording-addresses"), Host.replies("school-and-office-app-settings"), Host.replies("auto-recording-settings"));
        Host host = signInForAddresses();
        // the school's lesson auto-recording app (1312; North School → Apps → its list's settings tile → rules row): the
        // school's classes listed
        cn.soldalix.app.HomeworkJobsTest.openSettings(host, "North School", "Auto recording");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> host.top().getIntent().getComponent() != null
                && AutoRecordSettingListFragment.class.getName().equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity settings = host.top();
        assertTrue(host.awaitRequest("GET", "/terminal/autorecording/settings/301/1312"));
        RecyclerView rows = recyclerIn(settings.getWindow().getDecorView());
        assertTrue("the classes listed", host.waitUntil(() -> host.shows("Class 3A") && host.shows("Class 3B")));
        host.snapshot("auto-recording-addresses-autorecord");
        // a class tapped switches its recording on: that one class sent with the app's type
        Host.clearJournal();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.findText(rows.getChildAt(i), "Class 3A") != null) {
                host.click(rows.getChildAt(i));
                break;
            }
        }
        assertTrue(host.awaitRequest("POST", "/terminal/autorecording/settings"));
        String sent = Host.lastRequest("POST", "/terminal/autorecording/settings").get("body").getAsString();
        assertTrue(sent, sent.contains("\"id\":71") && sent.contains("\"isSelect\":1") && sent.contains("\"type\":\"1312\"")
                && !sent.contains("G102"));
        assertTrue("the list asked again", host.awaitRequest("GET", "/terminal/autorecording/settings/301/1312"));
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

    private static boolean rowHolds(ListView list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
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

    private static Host signInForAddresses() {
        String out = System.getProperty("auto-recording-addresses.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
