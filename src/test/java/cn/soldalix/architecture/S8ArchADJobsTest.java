package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.crm.delivery.ConfirmDeliveryFragment;
import cn.soldalix.architecture.crm.delivery.PublishReturnGoodsFragment;
import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 26's leftovers (replies s8ad over s7goods/s7plan): the goods on loan as both goods forms read them, the
// delivery confirmation's photo uploaded before the update, and another's project plan showing its table.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S8ArchADJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void goodsOnLoanReadAndDeliveryPhotoUploaded() {
        signIn();
        // app 1211 (publish bar): the goods on loan, read from the inBorrow reply's status and list
        host.open(PublishReturnGoodsFragment.buildIntent(main, "G101", "101", "Class 3A", "2", "1211"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertTrue(host.awaitText("1 set on loan"));
        View borrowed = screen().getView().findViewById(R.id.item_has_borrowed);
        assertTrue("the goods on loan can be opened", borrowed.isEnabled() && borrowed.hasOnClickListeners());
        host.snapshot("return-on-loan");
        host.top().finish();
        host.settle(300);
        // app 1105's "+": the lend form reads the same reply's status
        Host.clearJournal();
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1105"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertTrue(host.awaitText("1 set on loan"));
        host.top().finish();
        host.settle(300);

        // a sent goods order's consigner confirms the delivery: the photo is uploaded, then sent by its file id
        Host.clearJournal();
        host.open(NormalActivity.createExecuteIntent(main, "G101", "7001", "1104"));
        Fragment confirm = screen();
        assertTrue(confirm instanceof ConfirmDeliveryFragment);
        host.type((EditText) own(confirm.getView(), R.id.logistics_number), "SF2002");
        File photo = new File("target/s8ad/parcel.jpg");
        try {
            java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        confirm.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("selected_paths", new String[] {photo.getAbsolutePath()}));
        host.type((EditText) own(confirm.getView(), R.id.text), "Shipped today");
        host.snapshot("delivery-photo");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/commons/file/upload.json"));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject confirmed = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        JsonObject media = confirmed.getAsJsonArray("medias").get(0).getAsJsonObject();
        assertEquals("photo", media.get("type").getAsString());
        assertEquals("f8parcel", media.get("fileId").getAsString());
        assertEquals(7001, confirmed.get("parentId").getAsInt());
        assertTrue(host.waitUntil(() -> confirm.getActivity() == null || confirm.getActivity().isFinishing()));
    }

    @Test
    public void anotherOnesPlanShowsItsTable() {
        signIn();
        // app 1093's list in the class: another's plan opens its detail table and its projects
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Project plans", "Class 3A", "101", "1093", "G101", "2", true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRow("Wu Fan's plan");
        assertTrue(host.waitUntil(() -> screen() instanceof ProjectPlanDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1046/G101.json"));
        String query = Host.lastRequest("GET", "/report/business/1046/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("5402"));
        assertTrue(host.awaitText("Deploys"));
        assertTrue(host.awaitText("Visits"));
        // the header row above the rows: the first column's title left of the others
        assertTrue(host.shows("Goal") && host.shows("Done"));
        int[] head = new int[2];
        int[] row = new int[2];
        Host.findText(screen().getView(), "Item").getLocationOnScreen(head);
        Host.findText(screen().getView(), "Deploys").getLocationOnScreen(row);
        assertTrue(head[1] + " above " + row[1], head[1] < row[1]);
        // the plan's projects asked for under it
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        String asked = Host.lastRequest("GET", "/business/crm/project/list.json").get("query").getAsString();
        assertTrue(asked, asked.contains("msgId=5402"));
        host.snapshot("plan-table");
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7goods"), Host.replies("s7plan"), Host.replies("s8ad"));
        host = new Host(new File("target/s8ad"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the title bar's send button past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        host.settle(300);
    }

    /** Taps the message list's row showing this text, scrolled to as a person does. */
    private void tapRow(String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        View row = null;
        for (int p = list.getHeaderViewsCount(); row == null && p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            row = Host.findText(list, text);
        }
        assertNotNull("no row shows " + text, row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        host.settle(500);
    }

    /** The screen's own view with this id, not one in the signature row or a product row. */
    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature && root.getId() != R.id.product_list) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
