package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.renmebex.PublishRenmeBexFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Issue 23: the publish forms' layouts (replies: start, then s10pub's group apps), opened as a member of Class 3A.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10TmplJobsTest {

    @Test
    public void schoolNoticeHidesItsBarButtonsAndSavesATemplate() {
        Host.useReplies(Host.replies("start"), Host.replies("s10pub"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the school notice app's list (1016), its "+"
        Activity list = host.open(ToolsMenuNavigator.getInstance(context).buildIntent(SearchMessageFragment.class, null,
                "App1016", "Class 3A", "101", "1016", "G101", "2", false));
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && form(host) != null && form(host).getView() != null));
        View root = form(host).getView();
        assertTrue("no picker open", !root.findViewById(R.id.date_picker).isShown());
        // the form hides the bar's face, @ and record buttons (no loose copies take the hiding)
        View bar = root.findViewById(R.id.options);
        assertTrue(bar.isShown() && bar.findViewById(R.id.pick_image).isShown());
        for (int id : new int[] {R.id.face, R.id.at, R.id.record}) {
            assertTrue("bar button shown", root.findViewById(id).getParent() != root && !bar.findViewById(id).isShown());
        }
        host.type((EditText) root.findViewById(R.id.title), "Fire drill");
        host.type((EditText) root.findViewById(R.id.text), "At ten");
        // the save-template row carries its label; pressed, the template (type 2) goes out
        TextView save = (TextView) root.findViewById(R.id.save_template);
        assertTrue(save.isShown() && save.getText().length() > 0);
        host.snapshot("s10tmpl-school-notice");
        Host.clearJournal();
        host.click(save);
        assertTrue(host.awaitRequest("POST", "/business/message/modify/template"));
        JsonObject template = new JsonParser().parse(Host.lastRequest("POST", "/business/message/modify/template")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("template");
        assertEquals("1016", template.get("appType").getAsString());
        assertEquals(2, template.get("type").getAsInt());
        assertEquals("Fire drill", template.getAsJsonObject("message").get("title").getAsString());
        // the important task's form (1290): its rows, then the text, the message bar below them all
        Activity task = host.open(PublishRenmeBexFragment.newIntent(host.top(), "101", "G101", "Class 3A", "2", "1290"));
        host.snapshot("s10tmpl-important-task");
        int[] month = new int[2], text = new int[2], options = new int[2];
        task.findViewById(R.id.month_item).getLocationOnScreen(month);
        task.findViewById(R.id.text).getLocationOnScreen(text);
        task.findViewById(R.id.options).getLocationOnScreen(options);
        assertTrue(month[1] < text[1] && text[1] < options[1] && task.findViewById(R.id.options).isShown());
    }

    private static Fragment form(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
