package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.architecture.assets_app.CreateStorageGoodsFragment;
import cn.soldalix.architecture.assets_app.ExecuteAssestsBorrowFragment;
import cn.soldalix.architecture.assets_app.PublishAssetsStorageFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Issue 26 left after session 10 (replies s11arch over s10arch): the assets app (1305) stores a fixed asset
// from a class's apps; a depot manager executes a borrow, picking the numbered assets handed out.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11ArchAssetsJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void aFixedAssetStoredThenABorrowExecuted() throws Exception {
        signIn();
        // the class tapped on home, its apps pane, app 1305 and its "+": the depot's entries; Storage tapped
        host.pressTab("home");
        tapRow("Class 3A");
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        tapRow("Assets");
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchMessage));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/depotmanage/list"));
        tapRow("Storage");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishAssetsStorageFragment));
        Activity form = host.top();
        // an asset added before its kind is chosen is refused, as is a send with no asset
        host.click(R.id.add_item_layout);
        assertEquals(main.getString(R.string.please_select_fmt, main.getString(R.string.teacher_leave_type_title)),
                ShadowToast.getTextOfLatestToast());
        host.click(R.id.assets_type_layout);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Type fix"));
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.hint_add_assets), ShadowToast.getTextOfLatestToast());
        // a fixed asset's editor asks for its number and model (no count); its type picked from the group's kinds
        host.click(R.id.add_item_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof CreateStorageGoodsFragment));
        Activity editor = host.top();
        assertTrue(host.find(R.id.input_assets_num_layout).isShown() && !host.find(R.id.input_num_layout).isShown());
        assertTrue(!host.find(R.id.del).isShown());
        host.click(R.id.assets_type_layout);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/assemanageType/list"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/assemanage/assemanageType/list").get("query").getAsString());
        tapRow("Projector");
        assertTrue(host.waitUntil(() -> host.top() == editor));
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.please_input_fmt, main.getString(R.string.assets_num)), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.input_assets_num_layout).findViewById(R.id.value), "PJ-01");
        host.type((EditText) host.find(R.id.input_model_layout).findViewById(R.id.value), "EB-X05");
        Fragment storage = ((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        // the host hands a closed screen's answer back under the request code last noted for an equal intent (it
        // matches intents without extras): the type picker's, opened after the editor; handed on as the form asked
        storage.onActivityResult(24576, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
        assertTrue(host.awaitText("Teaching\nProjector"));
        assertTrue(host.shows("EB-X05\nPJ-01"));
        host.snapshot("storage-filled");
        host.settle(1000); // past the form's one-second guard against a second send
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(), "\"type\":\"130501\"",
                "\"msgType\":\"1\"", "\"categoryId\":81", "\"serialNumber\":\"PJ-01\"", "\"modelName\":\"EB-X05\"",
                "\"asseType\":\"1\"", "\"applyAmount\":1");
        assertTrue(host.waitUntil(() -> form.isFinishing() || form.isDestroyed()));

        // a borrow's execute (ViewOfficalAccountMessageFragment hands the message id, then the group): the
        // numbered assets of the borrowed model; none picked is refused, one picked goes out as the update
        Host.clearJournal();
        host.open(ExecuteAssestsBorrowFragment.createIntent(main, "7005", "G101"));
        Activity execute = host.top();
        assertTrue(host.awaitRequest("GET", "/business/assemanage/fixedAsseInventory/list"));
        assertEquals("groupId=G101&msgId=7005",
                Host.lastRequest("GET", "/business/assemanage/fixedAsseInventory/list").get("query").getAsString());
        assertTrue(host.awaitText("Molten GG7") && host.awaitText("BB-12"));
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.please_select_fmt, main.getString(R.string.select_assets_num_hint)),
                ShadowToast.getTextOfLatestToast());
        tapRow("BB-12");
        host.snapshot("execute");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        expect(Host.lastRequest("POST", "/business/message/update").get("body").getAsString(), "\"type\":\"8\"",
                "\"id\":7005", "\"inventoryIds\":[902]", "\"groupNumber\":\"G101\"");
        assertTrue(host.waitUntil(() -> execute.isFinishing() || execute.isDestroyed()));
    }

    private void signIn() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s10arch"), Host.replies("s11arch"));
        host = new Host(new File("target/s11arch"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void expect(String sent, String... parts) {
        String plain = sent.replace("\\\"", "\"").replace(" ", ""); // the message JSON inside the body unquoted
        for (String part : parts) {
            assertTrue(part + " not in " + sent, plain.contains(part));
        }
    }

    /** Taps the list row that shows this text. */
    private void tapRow(String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
