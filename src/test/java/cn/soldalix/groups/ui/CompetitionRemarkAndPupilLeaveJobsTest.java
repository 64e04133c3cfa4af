package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.OblaNoFragment;
import cn.soldalix.groups.ui.fragment.OblaNoSelectCategoryFragment;
import cn.soldalix.groups.ui.fragment.PublishCompetitionFragment;
import cn.soldalix.groups.ui.fragment.PublishGroupWorkChildMessageFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectAreaFragment;
import cn.soldalix.groups.ui.fragment.SelectCommendTemplateFragment;
import cn.soldalix.groups.ui.fragment.SelectExpenditureCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectSignTypeFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Publishing: each form opened from its app's list "+" in the group (the
// group page loads the group's apps, which show the "+"), filled, sent; the request and the closed form asserted.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class CompetitionRemarkAndPupilLeaveJobsTest {

    private Host host;

    private Context context;

    private long lastPress;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms-group-apps"), Host.replies("competition-remark-and-pupil-leave"), Host.replies("competition-remark-and-pupil-leave-apps"),
                Host.replies("competition-remark-and-pupil-leave-team"));
        String out = System.getProperty("competition-remark-and-pupil-leave.shots");
        host = new Host(out == null ? null : new File(out));
        assertNotNull("no main screen after signing in", host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void competitionAndExpenditureAreSent() {
        // competition (1143): its list searches the child type 114301, whose "+" shows once the group has that app
        Activity form = openFromMain("1143");
        assertTrue(screen() instanceof PublishCompetitionFragment);
        host.type((EditText) host.find(R.id.text), "Spring maths cup");
        pressSend();
        assertEquals(context.getString(R.string.hint_input_what, context.getString(R.string.competition_name)),
                ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.competition_name), "Maths cup");
        pick(R.id.competition_city_view, SelectAreaFragment.class, 306,
                new Intent().putExtra("text", "{\"areaId\":21,\"area\":\"Nanjing\"}").putExtra("provice_name", "Jiangsu"));
        assertTrue(host.shows("JiangsuNanjing"));
        JsonObject sent = send(form);
        assertEquals("114301", sent.get("type").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("Maths cup") && sent.toString().contains("JiangsuNanjing"));
        // expenditure (1170): category, start date and amount asked for in turn; sent from the "submit" option
        form = openApp("1170");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.trad_type)),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.category_type_view, SelectExpenditureCategoryFragment.class, 306,
                new Intent().putExtra("text", "{\"id\":74,\"name\":\"Travel\"}"));
        assertTrue(host.shows("Travel"));
        host.click(host.find(R.id.start_time_item));
        host.click(host.find(R.id.date_picker).findViewById(R.id.confirm));
        pressSend();
        assertEquals(context.getString(R.string.hint_input_what, context.getString(R.string.crm_contract_amount)),
                ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.amount), "12.5");
        host.type((EditText) host.find(R.id.text), "Train to the fair");
        pressSend();
        Dialog options = host.showingDialog();
        assertNotNull("the send options show", options);
        host.click(Host.findText(options.getWindow().getDecorView(), context.getString(R.string.submit)));
        sent = sent(form);
        assertEquals("74", sent.get("categoryId").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("12.5"));
        // style (1119): published as the signed-in member the group lists; its picture asked for, uploaded, sent
        form = openApp("1119");
        assertTrue(host.shows("Zhang Min"));
        host.type((EditText) host.find(R.id.text), "Chess club winner");
        pressSend();
        assertEquals(context.getString(R.string.upload_style_img_empty_toast), ShadowToast.getTextOfLatestToast());
        pick(R.id.icon_item, SelectImages.class, 306, new Intent().putExtra("selected_paths", new String[]{picture()}));
        pressSend();
        sent = sent(form);
        assertEquals("1119", sent.get("type").getAsString());
        assertEquals("9001", sent.get("userId").getAsString());
        JsonObject photo = sent.getAsJsonArray("medias").get(0).getAsJsonObject();
        assertTrue("the uploaded file's id: " + photo, "photo".equals(photo.get("type").getAsString())
                && !photo.get("fileId").getAsString().startsWith("/"));
    }

    @Test
    public void remarkAndSignInAreSent() {
        // group remark (1107): its category asked for, picked from the rating categories; sent, the form opens the
        // group's rating page
        Activity form = openFromMain("1107");
        host.type((EditText) host.find(R.id.text), "Tidy desks all week");
        pressSend();
        assertEquals(context.getString(R.string.publish_group_evaluate_remark_err_empty_category),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.select, OblaNoSelectCategoryFragment.class, 2,
                new Intent().putExtra("category_id_long", 61L).putExtra("category_name", "Order"));
        assertTrue(host.shows("Order"));
        JsonObject sent = send(form);
        assertEquals("1107", sent.get("type").getAsString());
        assertEquals("61", sent.get("categoryId").getAsString());
        assertEquals("Tidy desks all week", sent.get("content").getAsString());
        assertEquals(OblaNoFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        // commendation (1048): people and text asked for, then the next step's template picked sends it
        form = openApp("1048");
        host.type((EditText) host.find(R.id.text), "Helped clean the lab");
        pressSend();
        assertEquals(context.getString(R.string.please_select_commend_person), ShadowToast.getTextOfLatestToast());
        pick(R.id.item_commend_person, GroupMembers.class, 402, new Intent().putExtra("text", "[" + PUPIL + "]"));
        pressSend();
        assertEquals(SelectCommendTemplateFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        final ListView templates = (ListView) host.top().findViewById(R.id.list);
        assertTrue("templates listed", host.waitUntil(() -> templates.getCount() > templates.getHeaderViewsCount()));
        host.click(templates.getChildAt(templates.getHeaderViewsCount()).findViewById(R.id.content));
        pressSend();
        sent = sent(form);
        assertEquals("1048", sent.get("type").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("star.png") && sent.toString().contains("Li Lei"));
        // sign-in (1033): its type and place asked for in turn, then the sign-in is sent with its place
        form = reopenFromMain("1033");
        host.answerPermissions(true);
        pressSend();
        assertEquals(context.getString(R.string.please_select_sign_type), ShadowToast.getTextOfLatestToast());
        pick(R.id.sign_type_item, SelectSignTypeFragment.class, 32768, new Intent().putExtra("text", "{\"id\":91,\"name\":\"Field visit\"}"));
        assertTrue(host.shows("Field visit"));
        pressSend();
        assertEquals(context.getString(R.string.please_select_sign_address), ShadowToast.getTextOfLatestToast());
        pick(R.id.sign_address_item, BaseSearchLocation.class, 32769, new Intent().putExtra("address", "North Gate")
                .putExtra("latitude", 31.2).putExtra("longitude", 121.5));
        sent = send(form);
        assertEquals("1033", sent.get("type").getAsString());
        assertEquals("91", sent.get("categoryId").getAsString());
        assertEquals("North Gate", sent.getAsJsonArray("positions").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void leaveIsAskedForAPupil() {
        // leave (1050): pupil, approver, type (from the leave categories) and class-hour span asked for in turn
        Activity form = openFromMain("1050");
        pressSend();
        // each prompt is looked for among the toasts shown: another screen's (a location timeout of an earlier test
        // in this JVM) may come after it
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(context.getString(R.string.leave_person_tip)));
        pick(R.id.leave_person_item, GroupMembers.class, 402, new Intent().putExtra("text", PUPIL));
        // opened again, the picker starts from the pupil picked
        host.click(host.find(R.id.leave_person_item));
        assertEquals("[9101]", String.valueOf(host.top().getIntent().getStringArrayListExtra("selected_ids_in")));
        host.top().finish();
        host.settle(100);
        pressSend();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(context.getString(R.string.please_selected_approval_person)));
        pick(R.id.approveor_item, GroupMembers.class, 426, new Intent().putExtra("text", TEACHER));
        pressSend();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(context.getString(R.string.leave_type_tip)));
        host.click(host.find(R.id.leave_type_item));
        Dialog types = host.showingDialog();
        assertNotNull("the leave types show", types);
        host.click(Host.findText(types.getWindow().getDecorView(), "Sick leave"));
        host.click(host.find(R.id.start_time_item));
        host.click(host.find(R.id.date_picker).findViewById(R.id.confirm));
        host.click(host.find(R.id.end_time_item));
        host.click(host.find(R.id.date_picker).findViewById(R.id.confirm));
        assertTrue(host.shows("Period 2"));
        host.type((EditText) host.find(R.id.text), "Fever");
        // the server refuses once: its reason shows and the form stays to be sent again
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms-group-apps"), Host.replies("competition-remark-and-pupil-leave"), Host.replies("publish-forms-error"));
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast("Group closed for posting")));
        // (the form starts its one-second guard against a second send when the refusal comes in)
        lastPress = System.currentTimeMillis();
        assertTrue(!form.isFinishing());
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms-group-apps"), Host.replies("competition-remark-and-pupil-leave"), Host.replies("competition-remark-and-pupil-leave-team"));
        pressSend();
        assertTrue("sent; last toast: " + ShadowToast.getTextOfLatestToast(), host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(body, body.contains("1050") && body.contains("Sick leave") && body.contains("Fever") && body.contains("Period 2"));
        assertTrue("closed once sent", host.waitUntil(() -> form.isFinishing()));
        // group work (1237) from the main screen, in a group of type 1 (Team A's page, Apps): the clock-in form lists
        // the work types; place and type asked for
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        final Activity list = host.openGroupApp("Team A", "App1237");
        host.click(shown(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen() instanceof PublishGroupWorkChildMessageFragment));
        final Activity work = host.top();
        host.answerPermissions(true);
        final ListView works = (ListView) host.find(R.id.list);
        assertTrue("work types listed", host.waitUntil(() -> works.getCount() > 0));
        ShadowToast.reset();
        Host.clearJournal();
        pressSend();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(
                context.getString(R.string.please_select_fmt_toast, context.getString(R.string.work_position))));
        View place = null; // the form's own row, not the union rows of the list above it
        for (int i = 0; i < ((ViewGroup) works.getParent()).getChildCount(); i++) {
            View child = ((ViewGroup) works.getParent()).getChildAt(i);
            place = child.getId() == R.id.position_item ? child : place;
        }
        pick(place, BaseSearchLocation.class, 0x08001, new Intent().putExtra("address", "Lab 2")
                .putExtra("latitude", 31.2).putExtra("longitude", 121.5));
        pressSend();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(
                context.getString(R.string.please_select_fmt_toast, context.getString(R.string.work_child_type))));
        assertTrue("the work types show", host.waitUntil(() -> works.getChildCount() > 0));
        host.click(works.getChildAt(0).findViewById(R.id.sign_in_item));
        JsonObject sent = send(work);
        assertEquals("123701", sent.get("type").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("Lab 2") && sent.toString().contains("Office"));
    }

    private static final String PUPIL = "{\"id\":71,\"userId\":\"9101\",\"name\":\"Li Lei\",\"groupId\":\"G101\"}";

    private static final String TEACHER = "{\"id\":72,\"userId\":\"9102\",\"name\":\"Ms Wang\",\"userType\":\"2\"}";

    /** A small picture in the app's files, as the image picker hands back. */
    private String picture() {
        File file = new File(context.getCacheDir(), "style.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    /**
     * Taps the row, which opens the picker (asserted), then hands the form the result in the shape the form reads.
     */
    private Intent pick(int row, Class<?> picker, int request, Intent result) {
        return pick(host.find(row), picker, request, result);
    }

    private Intent pick(View row, Class<?> picker, int request, Intent result) {
        Activity form = host.top();
        host.click(row);
        Intent opened = host.top().getIntent();
        assertTrue(picker.getName(), picker == host.top().getClass()
                || picker.getName().equals(opened.getStringExtra(NormalActivity.EXTRA_FRAGMENT)));
        host.top().finish();
        host.settle(100);
        assertEquals(form, host.top());
        screen().onActivityResult(request, Activity.RESULT_OK, result);
        return opened;
    }

    /** Back on Class 3A's page (the screens above it closed, as back does), the app's entry, then its list's "+". */
    private Activity openApp(String type) {
        while (!(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(100);
        }
        return plus(type, host.tapAppEntry("App" + type));
    }

    /** From the main screen: the app's entry on Class 3A's page, then its list's "+". */
    private Activity openFromMain(String type) {
        return plus(type, host.openGroupApp("Class 3A", "App" + type));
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
        return plus(type, host.top());
    }

    private Activity plus(String type, final Activity list) {
        View plus = shown(list.getWindow().getDecorView(), R.id.title_right_img_btn);
        assertNotNull("the list of " + type + " shows its +", plus);
        host.click(plus);
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        host.snapshot("form" + type);
        ShadowToast.reset();
        Host.clearJournal();
        return host.top();
    }

    /** Presses the form's send, a second after the last press (the form ignores quicker presses). */
    private void pressSend() {
        View send = shown(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        if (send == null) {
            send = shown(host.top().getWindow().getDecorView(), R.id.title_right_btn);
        }
        assertNotNull("send shown", send);
        host.settle(Math.max(0, lastPress + 1100 - System.currentTimeMillis()));
        lastPress = System.currentTimeMillis();
        host.click(send);
    }

    /** Presses send; the message the stand-in got, once the form closed. */
    private JsonObject send(final Activity form) {
        pressSend();
        return sent(form);
    }

    private JsonObject sent(final Activity form) {
        assertTrue("sent; last toast: " + ShadowToast.getTextOfLatestToast(), host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue("closed once sent", host.waitUntil(() -> form.isFinishing()));
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shown view with this id under root that has a click listener, or null. */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
