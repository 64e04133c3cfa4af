package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A publish screen that stores the message locally first (the screen-text publisher) then sends it.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class LocalSaveTest {

    @Test
    public void screenTextIsSavedThenSent() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        assertNotNull("no main screen after signing in", host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        host.open(NormalActivity.createVScreenTypeIntent(context, "2", "101", "G101", "Class 3A", "3", "1051", 0L, "Text"));
        Fragment screen = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        host.type((EditText) screen.getView().findViewById(R.id.text), "Assembly at nine");
        View send = new View(context);
        send.setId(R.id.title_right_img_btn);
        ((View.OnClickListener) screen).onClick(send);
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertEquals("Assembly at nine", new JsonParser().parse(body).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString());
    }
}
