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
import android.widget.TextView;

import cn.soldalix.architecture.assets_app.CreateStorageGoodsFragment;
import cn.soldalix.architecture.assets_app.ExecuteAssestsBorrowFragment;
import cn.soldalix.architecture.assets_app.PublishAssetsBorrowFragment;
import cn.soldalix.architecture.assets_app.PublishAssetsReturnFragment;
import cn.soldalix.architecture.assets_app.PublishAssetsStorageFragment;
import cn.soldalix.architecture.assets_app.PublishAssetsUseFragment;
import cn.soldalix.architecture.assets_app.ScrappedAssetsFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import features.publish.modules.classinfo.ClassReport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

// Opened as their callers open them (replies assets): the assets
// app (1305) from a class's apps: borrow, use, return and scrap sent; a tall report's history over its last rows.
//
// Assets kept in a depot (replies assets-store-and-borrow over assets): the assets app (1305) stores a fixed asset
// from a class's apps; a depot manager executes a borrow, picking the numbered assets handed out.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class AssetsJobsTest {
    private Host host;
    private Activity main;

    @Test
    public void assetsBorrowedUsedReturnedAndScrappedThenATallReport() throws Exception {
        signIn();
        // the class tapped on home, its apps pane, app 1305: the depot's entries; Borrow tapped
        host.pressTab("home");
        tapRow("Class 3A");
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        tapRow("Assets");
        // its messages, and their publish button (+)
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchMessage));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/depotmanage/list"));
        tapRow("Borrow");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishAssetsBorrowFragment));
        Activity form = host.top();
        View rows = host.find(R.id.assets_type_layout);
        int[] top = new int[2];
        rows.getLocationOnScreen(top);
        assertTrue("rows at " + top[1], top[1] > 0 && top[1] < 200);
        assertTrue(host.shows("Assets type") && host.shows("Plan to return") && host.shows("13800000001"));
        host.snapshot("borrow-form");
        // sent without a type: refused with its prompt
        send();
        assertEquals("Please select Assets type", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == form && Host.lastRequest("POST", "/business/message/add") == null);
        // the type picked from the depot's allowed types, two asked for, back in a week
        host.click(R.id.assets_type_layout);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/allowAssemanageType/list"));
        assertTrue(Host.lastRequest("GET", "/business/assemanage/allowAssemanageType/list").get("query").getAsString().contains("asseType=1"));
        tapRow("Basketball");
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Sports-Basketball"));
        host.type((EditText) host.find(R.id.borrow_num_item).findViewById(R.id.value), "2");
        host.click(R.id.plan_to_return_item);
        DatePicker picker = (DatePicker) host.find(R.id.picker);
        assertTrue(picker.isShown());
        picker.setDate(new Date(System.currentTimeMillis() + 7 * 86400000L));
        host.click(picker.findViewById(R.id.confirm));
        assertTrue(!picker.isShown());
        assertTrue(((TextView) host.find(R.id.plan_to_return_item).findViewById(R.id.value)).length() > 0);
        host.snapshot("borrow-filled");
        host.settle(1000); // past the form's one-second guard against a second send
        send();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "130501", "\"categoryId\":71", "\"applyAmount\":2", "\"userId\":\"9001\"", "\"groupId\":\"G101\"");
        // the form closes, handing its entries the OK that closes them too
        assertTrue(host.waitUntil(() -> form.isFinishing() || form.isDestroyed()));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        assertTrue("the entries closed with the form", host.waitUntil(() -> host.top() instanceof SearchMessage));

        // Use tapped among the entries, opened again: its rows on screen, sent with its type and count for the user
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        tapRow("Use");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishAssetsUseFragment));
        Activity use = host.top();
        assertTrue(host.shows("Use person") && host.shows("13800000001"));
        host.click(R.id.assets_type_layout);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/allowAssemanageType/list"));
        assertTrue(Host.lastRequest("GET", "/business/assemanage/allowAssemanageType/list").get("query").getAsString().contains("asseType=2"));
        tapRow("Basketball");
        assertTrue(host.waitUntil(() -> host.top() == use));
        host.type((EditText) host.find(R.id.use_num_item).findViewById(R.id.value), "1");
        host.snapshot("use-filled");
        send();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"130501\"", "\"msgType\":\"3\"", "\"categoryId\":71", "\"applyAmount\":1", "\"asseType\":\"2\"");
        assertTrue(host.waitUntil(() -> use.isFinishing() || use.isDestroyed()));
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchMessage));

        // Return tapped from the + again: the user's borrowed assets listed; one checked, back today, sent under its borrow
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        tapRow("Return");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishAssetsReturnFragment));
        Activity back = host.top();
        assertTrue(host.awaitRequest("GET", "/business/assemanage/borrowApply/list"));
        assertEquals("groupId=G101&userId=9001", Host.lastRequest("GET", "/business/assemanage/borrowApply/list").get("query").getAsString());
        assertTrue(host.awaitText("BB-07"));
        host.click(R.id.return_time_layout);
        DatePicker at = (DatePicker) host.find(R.id.picker);
        at.setDate(new Date(System.currentTimeMillis() + 86400000L));
        host.click(at.findViewById(R.id.confirm));
        View asset = Host.findText(back.getWindow().getDecorView(), "BB-07");
        host.click((View) asset.getParent());
        host.snapshot("return-filled");
        send();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"130501\"", "\"msgType\":\"2\"", "\"borrowId\":501", "\"giveBackTime\"", "\"userId\":\"9001\"");
        assertTrue(host.waitUntil(() -> back.isFinishing() || back.isDestroyed()));
        // the entries close on its OK, and the app's messages are in front again
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchMessage));

        // Scrap tapped from the + again: fixed assets chosen as its kind, one of the depot's picked, sent as kind 5
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        tapRow("Scrap");
        assertTrue(host.waitUntil(() -> screen() instanceof ScrappedAssetsFragment));
        Activity scrap = host.top();
        host.click(R.id.scrapped_type_item);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Type fix"));
        host.click(R.id.assets_type_layout);
        assertTrue(host.awaitRequest("GET", "/business/assemanage/allowScrapAsse/list"));
        assertTrue(host.awaitText("BB-09"));
        tapRow("BB-09");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == scrap));
        assertTrue(host.shows("Type fix") && host.shows(scrap.getString(R.string.grow_record_item_fmt, 1)));
        host.snapshot("scrap-filled");
        send();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        assertTrue(Host.lastRequest("GET", "/business/assemanage/allowScrapAsse/list").get("query").getAsString().contains("asseType=1"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"130501\"", "\"msgType\":\"5\"", "\"inventoryId\":801", "\"serialNumber\":\"BB-09\"", "\"applyAmount\":1");

        // app 1228 "+" in the class (ClassReport): 24 pupils' rows, and the past weeks under them
        host.open(ClassReport.createIntent(main, "101", "3", "G101", "C3"));
        assertTrue(host.awaitRequest("GET", "/report/business/1228/G101"));
        assertTrue(host.awaitText("Pupil 1"));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1228/G101"));
        // its history pinned over the rows' bottom, inside the window (it was added after the rows, off screen)
        assertTrue(host.awaitText("Week 49"));
        assertTrue(host.shows("Week 48") && host.shows("23"));
        View report = screen().getView();
        int[] first = new int[2];
        int[] week = new int[2];
        Host.findText(report, "Pupil 1").getLocationOnScreen(first);
        TextView history = Host.findText(report, "Week 48");
        history.getLocationOnScreen(week);
        assertTrue(first[1] + " above " + week[1], first[1] < week[1]);
        assertTrue("history at " + week[1], week[1] + history.getHeight() <= report.getRootView().getHeight());
        host.snapshot("tall-report");
    }

    private void signIn() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("assets"));
        host = new Host(new File("target/assets"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the form's send button. */
    private void send() {
        View image = host.find(R.id.title_right_img_btn);
        host.click(image != null && image.isShown() ? R.id.title_right_img_btn : R.id.title_right_btn);
    }

    private static void expect(String sent, String... parts) {
        String plain = sent.replace("\\\"", "\""); // the message JSON inside the body unquoted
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

    @Test
    public void aFixedAssetStoredThenABorrowExecuted() throws Exception {
        signInAtTheDepot();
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
        expectAtTheDepot(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(), "\"type\":\"130501\"",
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
        // the model's header tapped first picks nothing; only the numbered asset goes out
        tapRow("Molten GG7");
        tapRow("BB-12");
        host.snapshot("execute");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        expectAtTheDepot(Host.lastRequest("POST", "/business/message/update").get("body").getAsString(), "\"type\":\"8\"",
                "\"id\":7005", "\"inventoryIds\":[902]", "\"groupNumber\":\"G101\"");
        assertTrue(host.waitUntil(() -> execute.isFinishing() || execute.isDestroyed()));
    }

    private void signInAtTheDepot() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("assets"), Host.replies("assets-store-and-borrow"));
        host = new Host(new File("target/assets-store-and-borrow"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }


    private static void expectAtTheDepot(String sent, String... parts) {
        String plain = sent.replace("\\\"", "\"").replace(" ", ""); // the message JSON inside the body unquoted
        for (String part : parts) {
            assertTrue(part + " not in " + sent, plain.contains(part));
        }
    }
}
