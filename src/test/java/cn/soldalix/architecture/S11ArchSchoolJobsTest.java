package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.approval.ApprovalCommendFragment;
import cn.soldalix.architecture.approval.DocumentApprovalFragment;
import cn.soldalix.architecture.comm.AssociationInfoFragment;
import cn.soldalix.architecture.comm.BaseViewInfoFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Issue 26's school jobs without a test before session 11 (replies s11arch-school): a school's clubs, and the
// schools under it removed; a document disagreed by its approver.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11ArchSchoolJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void clubsBelongingSchoolsAndADocumentsApproval() {
        Host.useReplies(Host.replies("start"), Host.replies("s11arch-school"));
        host = new Host(new File("target/s11arch-school2"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // a school's contacts page (ContactListView), its clubs: the school's clubs by kind, each with its remark
        host.open(BaseViewInfoFragment.newIntent(main, "200", "G201", null, "5", AssociationInfoFragment.class)
                .putExtra("category_type", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/queryByType"));
        assertEquals("isElectiveClass=2&schoolId=200&type=2", sorted(Host.lastRequest("GET", "/base/group/queryByType")));
        assertTrue(host.awaitText("Chess club") && host.awaitText("30 members"));
        assertEquals(main.getString(R.string.association), ((TextView) host.find(R.id.title_text)).getText().toString());
        host.snapshot("clubs");
        host.top().finish();

        // its "remove belonging" row: the schools under it; none picked is refused, one picked is removed
        Activity remove = host.open(RemoveBelongSchoolFragment.createIntent(main, "G201", "200"));
        assertTrue(host.awaitRequest("GET", "/base/school/belong/list/200"));
        assertTrue(host.awaitText("Lake Primary"));
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.please_select_fmt, main.getString(R.string.remove_belong_school)),
                ShadowToast.getTextOfLatestToast());
        tap("Lake Primary");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/school/belong/remove"));
        JsonObject removed = new JsonParser().parse(Host.lastRequest("POST", "/base/school/belong/remove").get("body")
                .getAsString()).getAsJsonObject();
        assertEquals("G201", removed.get("groupId").getAsString());
        assertEquals("[302]", removed.get("schoolIds").toString());
        assertTrue(host.waitUntil(() -> remove.isFinishing() || remove.isDestroyed()));

        // a document's approver (the scanner's 1248 branch: number, message, type, group, name, the approvers):
        // its approval chain and viewers; agreed or disagreed, here disagreed with a reason
        ArrayList<String> approverIds = new ArrayList<>(Arrays.asList("9101", "9001"));
        Activity sign = host.open(ApprovalCommendFragment.newIntent(main, "G101", "7100", "1248", "101", "Class 3A",
                approverIds, DocumentApprovalFragment.class));
        assertTrue(host.awaitRequest("GET", "/business/document/getUsers/7100"));
        assertTrue(host.awaitRequest("GET", "/business/approve/metaData/1248/200"));
        assertTrue(host.awaitText("Wu Fan"));
        assertTrue(host.shows(main.getString(R.string.edit_watch_per)));
        host.snapshot("document-approval");
        assertTrue(host.shows("Lin Ke > Lin Wei"));
        tap(main.getString(R.string.approval_disagree));
        host.type((EditText) host.find(R.id.text), "Date clashes with exams");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject signed = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(7100, signed.get("id").getAsInt());
        assertEquals("5", signed.get("status").getAsString());
        assertEquals("Date clashes with exams", signed.get("remark").getAsString());
        assertEquals("1248", signed.get("type").getAsString());
        assertTrue(host.waitUntil(() -> sign.isFinishing() || sign.isDestroyed()));
    }

    /** The request's query parameters in name order. */
    private static String sorted(JsonObject request) {
        String[] parts = request.get("query").getAsString().split("&");
        Arrays.sort(parts);
        return String.join("&", parts);
    }

    /** Taps the list row that shows this text. */
    private void tap(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
