package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A signed-in teacher of Class 3A (replies: start) opens a summary form's range button: the range picker lists
// compact rows, each with one box; a tapped row ticks, is handed back to the bar and sends the message as private.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class RangePickerJobsTest {

    @Test
    public void rangeRowsAreCompactAndTheTickedOneSendsThePrivateMessage() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(new File("target/host-screens/range-picker"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity form = host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1036"));
        host.type((EditText) host.find(R.id.text), "Range check");
        host.click(R.id.visual_range);
        assertTrue(host.waitUntil(() -> MessageVisualRangeFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        host.settle(300);
        host.snapshot("range-picker-rows");
        ListView list = (ListView) host.find(R.id.list);
        assertEquals(4, list.getCount());
        float density = list.getResources().getDisplayMetrics().density;
        for (int i : new int[]{0, 1, 3}) {
            View row = list.getChildAt(i);
            assertTrue("row " + i + " is " + row.getHeight() + " px", row.getHeight() <= 64 * density);
            assertEquals("one box in row " + i, 1, boxes(row));
        }
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.settle(200);
        assertTrue(box(list.getChildAt(1)).isChecked());
        assertFalse(box(list.getChildAt(0)).isChecked());
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        host.settle(300);
        assertTrue(host.shows(form.getString(R.string.message_visual_private)));
        Host.clearJournal();
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertTrue(sent.toString(), sent.toString().contains("Range check"));
        assertEquals("1", sent.get("isPrivate").getAsString());
    }

    private static int boxes(View view) {
        int n = view instanceof CheckBox ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += boxes(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    private static CheckBox box(View row) {
        return (CheckBox) row.findViewById(R.id.checkbox);
    }
}
