package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them: the home "+" "add school" (schools searched in an
// area, then a school created with its area and learning sections), a member added directly, a class applied for, a book picked for a
// reading task, a choice question written, a contract's payment added.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SchoolsMembersAndQuestionsJobsTest {

    @Test
    public void schoolSearchedInItsAreaThenCreated() {
        Host.useReplies(Host.replies("start"), Host.replies("schools-members-and-questions"));
        Host host = signIn();
        // the home "+" "add school": an area picked, then schools of that area searched by name
        Activity select = homePlus(host, "Add or create school");
        host.answerPermissions(true);
        pickArea(host, select);
        EditText search = (EditText) select.findViewById(R.id.search_school_item).findViewById(R.id.value);
        host.type(search, "Elm");
        assertTrue(host.awaitRequest("GET", "/base/school/query/keywords"));
        String query = Host.lastRequest("GET", "/base/school/query/keywords").get("query").getAsString();
        assertTrue(query, query.contains("areaId=310") && query.contains("name=Elm"));
        RecyclerView schools = recyclerOf(search);
        assertTrue("the area's school listed", host.waitUntil(() -> rowHolds(schools, "Elm school")));

        // not there: "create" with the typed name; area and sections required, then sent
        host.click(select.findViewById(R.id.section));
        Activity create = host.top();
        assertEquals("Elm", ((EditText) create.findViewById(R.id.name_item).findViewById(R.id.value)).getText().toString());
        host.answerPermissions(true);
        host.click(R.id.title_right_img_btn);
        assertTrue("no area refused", host.shows("Please select"));
        pickArea(host, create);
        host.click(R.id.title_right_img_btn);
        assertEquals(null, Host.lastRequest("POST", "/base/school/add"));
        host.click(create.findViewById(R.id.category_item));
        assertTrue(host.awaitRequest("GET", "/base/category/queryByType.json"));
        RecyclerView sections = recyclerIn(host.top().getWindow().getDecorView());
        assertTrue("the sections listed", host.waitUntil(() -> rowHolds(sections, "Junior")));
        tapRow(host, sections, "Primary");
        tapRow(host, sections, "Junior");
        host.click(R.id.title_right_img_btn);
        assertTrue("the sections show", host.waitUntil(() -> host.top() == create && host.shows("Primary、Junior")));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/school/add"));
        JsonObject school = new JsonParser().parse(Host.lastRequest("POST", "/base/school/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("school");
        assertEquals("Elm", school.get("name").getAsString());
        assertEquals(3101, school.get("areaId").getAsInt());
        assertEquals("the sections' values summed", "3", school.get("schoolType").getAsString());
        assertTrue("the main screen again", host.waitUntil(() -> host.top() != null && host.mainClass().isInstance(host.top())));
    }

    @Test
    public void bookPickedForAReadingTask() {
        Host.useReplies(Host.replies("start"), Host.replies("schools-members-and-questions"), Host.replies("class-apps-teams-reading-and-essay"));
        Host host = signIn();
        // the group's reading-task app (1189) on Class 3A's page, its list's "+": the books listed, one tapped opens
        // its detail with its reviews
        Activity list0 = host.openGroupApp("Class 3A", "Reading task");
        host.click(list0.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list0));
        Activity books = host.top();
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book.json"));
        ListView list = ((MGSwipeRefreshListView) books.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue("the book listed", host.waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                && holds(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), "Charlotte's Web")));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book/review/hottest/88.json"));
        assertTrue("the book's detail shows", host.waitUntil(() -> host.top() != books && host.shows("Charlotte's Web")));
    }

    @Test
    public void memberAddedAndClassAppliedFor() {
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers-members"), Host.replies("schools-members-and-questions"));
        Host host = signIn();
        Activity main = host.top();
        // a group's members "add" (messages tab → Class 3A's chat → its info button → members row → the list's
        // "add members" header, shown to the class's manager): a teacher typed in with name and mobile, identity
        // required first
        host.pressTab("mes");
        host.tapRow("Class 3A");
        assertNotNull("the chat; in front: " + host.top(), host.await(Chat.class));
        Activity chat = host.top();
        host.click(chat.findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE
                ? R.id.title_right_btn : R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() != chat));
        host.click(R.id.member_item);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        Activity members = host.top();
        String addRow = members.getString(R.string.group_members_add_members);
        assertTrue("the add header shows", host.awaitText(addRow));
        View header = Host.findText(members.getWindow().getDecorView(), addRow);
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        host.click(header);
        assertTrue(host.waitUntil(() -> host.top() != members));
        Activity add = host.top();
        pickTeacher(host, add);
        host.click(R.id.title_right_img_btn);
        assertTrue("no name refused", host.shows(main.getString(R.string.please_input_nick_name)));
        assertEquals(null, Host.lastRequest("POST", "/base/group/relation.json"));
        host.type((EditText) add.findViewById(R.id.nick_name), "Lin Ke");
        host.type((EditText) add.findViewById(R.id.mobile_num), "13900000002");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        JsonObject user = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("userInfos").get(0).getAsJsonObject();
        assertTrue(user.toString(), user.toString().contains("13900000002") && user.toString().contains("Lin Ke"));
        assertTrue("the added member closes the page", host.waitUntil(() -> add.isFinishing()));

        // a class applied for from "create group" (a class of a campus): the applicant as teacher, sent; the class opens
        Activity apply = host.open(ApplyJoinClass.createIntent(main, "Class 5A", "700", "C1", "61", "2026", null));
        pickTeacher(host, apply);
        host.type((EditText) apply.findViewById(R.id.nick_name), "Lin Ke");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        String applied = Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString();
        assertTrue(applied, applied.contains("\"Lin Ke\"") && applied.contains("\"Class 5A\"") && applied.contains("700"));
        assertTrue("the class applied for closes the form", host.waitUntil(() -> apply.isFinishing()));
        assertTrue("the new class opens", host.awaitRequest("GET", "/base/group/app/G301.json"));
    }

    @Test
    public void questionAndPaymentWritten() {
        Host.useReplies(Host.replies("start"), Host.replies("schools-members-and-questions"), Host.replies("schools-members-and-questions-clock-in"), Host.replies("class-apps-clock-in-clients-and-contracts"));
        Host host = signIn();
        // a clock-in's "single choice" question (Class 3A's clock-in app, its list's "+", the form's content row, its
        // "add" row): the question and two options typed, handed back as JSON
        Activity list0 = host.openGroupApp("Class 3A", "Clock-in");
        host.click(list0.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list0));
        host.click(R.id.clock_content);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        host.click(R.id.custom_id);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Single choice"));
        assertTrue(host.waitUntil(() -> host.find(R.id.answer_text) != null));
        Activity edit = host.top();
        ListView list = listIn(edit.getWindow().getDecorView());
        host.type((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.answer_text), "Best day?");
        int first = list.getHeaderViewsCount();
        host.type((EditText) list.getAdapter().getView(first, null, list).findViewById(R.id.answer_text), "Friday");
        host.click(R.id.title_right_img_btn);
        // the refusals are looked for among the toasts shown: an earlier test's location timeout toast may come after them
        assertTrue("one option refused", ShadowToast.showedToast(edit.getString(R.string.questionnaire_options_min_tip)));
        host.type((EditText) list.getAdapter().getView(first + 1, null, list).findViewById(R.id.answer_text), "Monday");
        host.click(R.id.title_right_img_btn);
        assertTrue("the question handed back", host.waitUntil(() -> edit.isFinishing()));
        String json = Shadows.shadowOf(edit).getResultIntent().getStringExtra("text");
        assertTrue(json, json.contains("Best day?") && json.contains("Friday") && json.contains("Monday"));

        // a CRM contract's "add payment" (Class 3A's Contracts, the list's "+", the form's payment "add" row): its date,
        // then its amount, required; handed back as JSON and listed on the form
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        Activity contracts = host.openGroupApp("Class 3A", "Contracts");
        host.click(contracts.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != contracts && host.find(R.id.pay_type_container) != null));
        Activity form = host.top();
        host.click(((ViewGroup) form.findViewById(R.id.pay_type_container)).getChildAt(0));
        assertTrue(host.waitUntil(() -> host.top() != form && host.find(R.id.pay_amount) != null));
        Activity pay = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue("no date refused", host.shows(pay.getString(R.string.crm_pay_type_time)));
        host.click(R.id.pay_time);
        host.click(R.id.confirm);
        assertTrue("the date picked", host.waitUntil(() -> !pay.findViewById(R.id.date_picker).isShown()));
        host.click(R.id.title_right_img_btn);
        assertTrue("no amount refused", host.waitUntil(() -> host.shows(pay.getString(R.string.publish_expenditure_input_amount))
                || ShadowToast.showedToast(pay.getString(R.string.publish_expenditure_input_amount))));
        host.type((EditText) pay.findViewById(R.id.pay_amount).findViewById(R.id.value), "1200");
        host.click(R.id.title_right_img_btn);
        assertTrue("the payment handed back", host.waitUntil(() -> pay.isFinishing()));
        JsonObject payment = new JsonParser().parse(Shadows.shadowOf(pay).getResultIntent().getStringExtra("text")).getAsJsonObject();
        assertEquals("1200", payment.get("money").getAsString());
        assertTrue(payment.toString(), payment.has("payTime"));
        assertTrue("the payment listed", host.waitUntil(() -> host.top() == form) && host.awaitText("1200"));
    }

    /** The home tab's "+" menu, one of its rows tapped: the screen it opens. */
    static Activity homePlus(Host host, String row) {
        Activity main = host.top();
        host.pressTab("home");
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof cn.soldalix.oem.CourseHomeFragment) {
                host.click(f.getView().findViewById(R.id.title_right_img_btn));
            }
        }
        android.widget.PopupWindow menu = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(Host.findText(menu.getContentView(), row));
        assertTrue("the menu's " + row + " opens nothing", host.waitUntil(() -> host.top() != main));
        return host.top();
    }

    /** Opens the form's identity row and picks "teacher". */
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

    /** Opens the screen's area row and picks the area the stand-in lists. */
    private static void pickArea(Host host, Activity screen) {
        host.click(screen.findViewById(R.id.area_item));
        assertTrue(host.awaitRequest("GET", "/rest/common/query/area.json"));
        Activity areas = host.top();
        ListView list = (ListView) areas.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue("the area picked", host.waitUntil(() -> host.top() == screen && host.shows("Haidian")));
    }

    private static RecyclerView recyclerOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return (RecyclerView) v.getParent();
    }

    /** Whether a row the list's adapter makes (headers included) holds this text. */
    private static boolean rowHolds(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holds(holder.itemView, text)) {
                return true;
            }
        }
        return false;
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

    /** Scrolls to the list's row that holds this text and taps it, as a person does. */
    private static void tapRow(Host host, RecyclerView list, String text) {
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

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
