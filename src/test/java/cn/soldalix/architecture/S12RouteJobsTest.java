package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.comm.PositionInfoFragment;
import cn.soldalix.architecture.crm.SelectCrmContactFragment;
import cn.soldalix.architecture.crm.delivery.PublishLendGoodsFragment;
import cn.soldalix.architecture.crm.purchase.PublishPurchaseFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.SelectVisitObjectTabFragment;
import cn.soldalix.groups.ui.fragment.EditCategoryFragment;
import cn.soldalix.groups.ui.fragment.InputFragment;
import cn.soldalix.groups.ui.fragment.PublishVisitFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 17 (replies s12route): a visited client's contact is picked from that client's contacts; goods to lend are
// counted among the company's products, and a purchase's product picked there; a school position is added; a school's classes are listed.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S12RouteJobsTest {

    private Host host;

    @Test
    public void aVisitedClientsContactPicked() {
        Activity main = signIn();
        // the visit app's "+" (1083: home → Sales team → Apps → Visits → "+"): a client picked as the visit's object,
        // then one of its contacts
        host.openGroupApp("Sales team", "Visits");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        host.click(screen().getView().findViewById(R.id.client_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectVisitObjectTabFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/query/client"));
        tapRow("Acme School");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        Host.clearJournal();
        host.click(screen().getView().findViewById(R.id.client_contact_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectCrmContactFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/client/contact/list"));
        assertEquals("clientId=501", Host.lastRequest("GET", "/business/crm/client/contact/list").get("query").getAsString());
        tapRow("Sun Li");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        View contact = screen().getView().findViewById(R.id.client_contact_item);
        assertEquals("Sun Li", ((TextView) contact.findViewById(R.id.value)).getText().toString());
        host.snapshot("visit-client-contact");
    }

    @Test
    public void goodsToLendPickedFromTheCompanysProducts() {
        Activity main = signIn();
        // the lend app's "+" (1105: home → Sales team → Apps → Lending → "+"): the goods row opens the products of the
        // group's company (G201) to count
        host.openGroupApp("Sales team", "Lending");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishLendGoodsFragment));
        host.click(screen().getView().findViewById(R.id.item_want_borrow_goods));
        assertTrue(host.waitUntil(() -> screen() instanceof InputFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Projector"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Projector");
        host.type((EditText) ((View) row.getParent()).findViewById(R.id.number), "3");
        host.snapshot("goods-to-lend");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        // handed back: the form counts the goods to lend
        assertTrue(host.waitUntil(() -> screen() instanceof PublishLendGoodsFragment));
        assertTrue(host.awaitText(main.getString(R.string.num_product_hint, 3)));
    }

    @Test
    public void aPurchasesProductPickedAmongTheCompanys() {
        Activity main = signIn();
        // the publish bar's purchase (1238): its product row lists the company's products; a tapped one comes back
        host.open(PublishPurchaseFragment.createIntent(main, "G101", "101", "Sales team", "2"));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishPurchaseFragment));
        host.click(screen().getView().findViewById(R.id.publsih_pruchase_product));
        assertTrue(host.waitUntil(() -> screen() instanceof InputFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Projector"));
        host.click((View) Host.findText(host.top().getWindow().getDecorView(), "Projector").getParent());
        assertTrue(host.waitUntil(() -> screen() instanceof PublishPurchaseFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/component.json"));
        assertTrue(Host.lastRequest("GET", "/business/crm/list/product/component.json").get("query").getAsString()
                .contains("productId=73"));
    }

    @Test
    public void aSchoolPositionAdded() {
        Activity main = signIn();
        // a school's positions (10037: home → North Company → Apps → Positions): a group's "+" chip names a new position
        host.openGroupApp("North Company", "Positions");
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
        assertTrue(host.awaitText(main.getString(R.string.add_new_pos)));
        View chip = Host.findText(host.top().getWindow().getDecorView(), main.getString(R.string.add_new_pos));
        while (!(chip.getParent() instanceof RecyclerView)) {
            chip = (View) chip.getParent();
        }
        host.click(chip);
        assertTrue(host.waitUntil(() -> screen() instanceof EditCategoryFragment));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Librarian");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        String body = Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"name\":\"Librarian\"") && body.contains("\"type\":\"150\""));
        // saved: back on the positions, asked again
        assertTrue(host.waitUntil(() -> screen() instanceof PositionInfoFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
    }

    @Test
    public void aSchoolsClassesListedFromItsApps() {
        signIn();
        // a school's "classes" app (10005: home → North Company → Apps → Classes): the classes under the school (its
        // parent id, 200)
        host.openGroupApp("North Company", "Classes");
        assertTrue(host.awaitRequest("GET", "/base/school/groups"));
        assertEquals("schoolId=200&type=2", Host.lastRequest("GET", "/base/school/groups").get("query").getAsString());
        assertTrue(host.awaitText("Class 1A"));
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s12route"));
        host = new Host(new File("target/s12route"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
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
}
