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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PublishBackPayFragment;
import cn.soldalix.groups.ui.fragment.PublishCruxSummaryFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Publishing in a group app (ui/fragment P screens), opened as a group's app opens them: filled in and
// sent, the stand-in's journal holds what was sent.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PublishJobsTest {

    private Host host;

    private Context context;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms"), Host.replies("publish-apps"));
        host = new Host(null);
        assertNotNull("no main screen after signing in", host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void noticeIsPublished() {
        Activity screen = openFromMain("1006");
        pressSend();
        assertTrue("empty title refused", host.shows(context.getString(R.string.publish_notice_err_empty_title)));
        host.type((EditText) field(R.id.notice_title), "Sports day");
        host.type((EditText) field(R.id.text), "Bring water");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1006", sent.get("type").getAsString());
        assertEquals("Sports day", sent.get("title").getAsString());
        assertEquals("Bring water", sent.get("content").getAsString());
        assertClosed(screen);
    }

    @Test
    public void messageIsPublishedAfterServerError() {
        Activity screen = open("1003");
        pressSend();
        assertTrue("empty message refused", host.shows(context.getString(R.string.publish_message_err_empty_content)));
        host.type((EditText) field(R.id.text), "Class photos tomorrow");
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms"), Host.replies("publish-forms-error"));
        pressSend();
        sent();
        assertTrue("server's message shown", host.awaitText("Group closed for posting"));
        assertFalse("stays open after an error", screen.isFinishing());
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms"));
        pressSend();
        JsonObject sent = sent();
        assertEquals("1003", sent.get("type").getAsString());
        assertEquals("Class photos tomorrow", sent.get("content").getAsString());
        assertClosed(screen);
    }

    @Test
    public void formsAskForWhatTheyNeed() {
        // academic research (1158): its app's list publishes notes (1159, SearchInGroupBaseInfoFragment:812), so the form
        // comes from a form's apps panel (BaseContentFragment.onAppClick): Class 3A → Apps → App1077 → "+" → "Apps" → App1158
        final Activity vr = openFromMain("1077");
        host.click(R.id.apps);
        host.tapRow("App1158");
        assertTrue("no form", host.waitUntil(() -> vr.isFinishing() && screen() != null && screen().getView() != null));
        assertEquals("1158", host.top().getIntent().getStringExtra("message_type"));
        TextView type = (TextView) field(R.id.type_item).findViewById(R.id.key);
        assertEquals("row keeps its label", context.getString(R.string.publish_acadmic_research_type_key), type.getText().toString());
        host.type((EditText) field(R.id.research_title), "Reading circles");
        pressSend();
        assertTrue("type asked for", host.shows(context.getString(R.string.please_select_fmt,
                context.getString(R.string.publish_acadmic_research_type_key))));
    }

    @Test
    public void schoolNoticeAndPickedTemplateArePublished() {
        Activity notice = openFromMain("1016");
        pressSend();
        assertTrue("empty title refused", host.shows(context.getString(R.string.publish_school_notice_err_empty_title)));
        host.type((EditText) field(R.id.title), "Open day");
        host.type((EditText) field(R.id.text), "Parents welcome");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1016", sent.get("type").getAsString());
        assertEquals("Open day", sent.get("title").getAsString());
        assertClosed(notice);
        // a plain message filled from a saved template, as the picker (request 209) hands it back
        Activity share = open("1003");
        Intent picked = new Intent().putExtra("json_string", "{\"content\":\"Bring your PE kit\",\"type\":\"1002\"}");
        screen().onActivityResult(209, Activity.RESULT_OK, picked);
        assertEquals("Bring your PE kit", ((TextView) field(R.id.text)).getText().toString());
        pressSend();
        sent = sent();
        assertEquals("sent as the screen's type", "1003", sent.get("type").getAsString());
        assertEquals("Bring your PE kit", sent.get("content").getAsString());
        assertClosed(share);
    }

    @Test
    public void answerQuestionnaireAndServiceFormsAskForWhatTheyNeed() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms"), Host.replies("publish-ask-forms"));
        openFromMain("1007");
        pressSend();
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        reopenFromMain("1099");
        pressSend();
        assertEquals(context.getString(R.string.hint_input_what, context.getString(R.string.questionnaire_title)),
                ShadowToast.getTextOfLatestToast());
        reopenFromMain("1169");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.server_object_title)),
                ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", Host.lastRequest("POST", "/business/message/add") == null);
    }

    @Test
    public void keyEventSummaryAndPaymentBackOpenTheirScreens() {
        // a payment-back message (122001) tapped in the group's card list (through MessageClickHandler)
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        tapCard(group, "5032");
        Intent payment = host.top().getIntent();
        assertEquals(PublishBackPayFragment.class.getName(), payment.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("G101", payment.getStringExtra("group_number"));
        assertEquals("101", payment.getStringExtra("group_id"));
        assertEquals("Class 3A", payment.getStringExtra("group_name"));
        assertFalse(host.top().isFinishing());
        // the key-summary app (1189) from the main screen, its list's right button (SearchMessageFragment): the members with key events
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        Activity apps = host.openGroupApp("Class 3A", "App1189");
        host.click(wired(apps.getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/business/criticalEvents/summary/count.json"));
        // the rows as the list binds them (the shared layout, pref_list_view, leaves the list no room)
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == list.getHeaderViewsCount() + 1;
            }
        }));
        int row = list.getHeaderViewsCount();
        View member = list.getAdapter().getView(row, null, list);
        assertEquals("Zhao Min", ((TextView) member.findViewById(R.id.key)).getText().toString());
        list.performItemClick(member, row, 0);
        host.settle(500);
        Intent summary = host.top().getIntent();
        assertEquals(PublishCruxSummaryFragment.class.getName(), summary.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("9002", summary.getStringExtra("contact_id"));
        assertEquals("2026-1", summary.getStringExtra("season"));
        assertTrue(host.awaitRequest("GET", "/business/criticalEvents/summary/detail.json"));
    }

    private void tapCard(Activity group, final String msgId) {
        assertTrue(host.waitUntil(() -> MistakeBookPraisesPatrolAndBookReviewJobsTest.cards(group.getWindow().getDecorView(), msgId) != null));
        final ListView cards = MistakeBookPraisesPatrolAndBookReviewJobsTest.cards(group.getWindow().getDecorView(), msgId);
        cards.performItemClick(null, MistakeBookPraisesPatrolAndBookReviewJobsTest.cardAt(cards, msgId), 0);
        host.settle(500);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Presses the title bar's send button once the cover (opacity_view), which the layouts leave shown, is tapped
     * away. Where the layout leaves the title bar without its buttons, the press goes to the screen's click handler
     * the button is wired to.
     */
    private void pressSend() {
        Fragment screen = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View cover = wired(screen.getView(), R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        View bar = screen.getView().findViewById(R.id.title_bar);
        View send = wired(bar == null ? screen.getView() : bar, R.id.title_right_img_btn);
        if (send == null) {
            send = new View(context);
            send.setId(R.id.title_right_img_btn);
            ((View.OnClickListener) screen).onClick(send);
        } else {
            host.click(send);
        }
        host.settle(1000);
    }

    /** The screen's own view with this id, not one in the signature row that the screen adds. */
    private View field(int id) {
        Fragment screen = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return own(screen.getView(), id);
    }

    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with this id under root that has a click listener, or null. */
    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity open(String type) {
        Activity screen = host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", type));
        host.snapshot("publish-" + type);
        return screen;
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
        assertTrue("no form", host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        return host.top();
    }

    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private void assertClosed(final Activity screen) {
        assertTrue("closed once sent", host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return screen.isFinishing();
            }
        }));
    }
}
