package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SelectPublishMessageGroupFragment;
import cn.soldalix.groups.ui.fragment.TemplateEvaResultFragment;
import cn.soldalix.groups.ui.fragment.TemplateListDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Jobs of a class that sits in a school (replies: start, evaluation-templates-and-attached-files): the evaluation
// templates of a class's school, a template's detail and its result grades; the group picker of a
// course resource to publish; a notice's attached file.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class EvaluationTemplatesAndAttachedFilesJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("evaluation-templates-and-attached-files"));
        host = new Host(new File("target/evaluation-templates-and-attached-files"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void evaluationTemplateAndItsResultGrades() {
        // the class rating app's "+" (1135, home tab → Class 3A → Apps → Evaluate class): the templates of the
        // class's school; a template's preview shows its detail, whose results row lists the grades with their scores
        Activity app = host.openGroupApp("Class 3A", "Evaluate class");
        host.click(app.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != app));
        Activity list = host.top();
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/list/G300.json"));
        assertTrue(host.awaitText("Class rating"));
        assertTrue(host.shows("Tidy desks and a quiet start"));
        host.click(Host.findText(list.getWindow().getDecorView(), list.getString(R.string.template_preview)));
        assertTrue(host.waitUntil(() -> showing(TemplateListDetailFragment.class)));
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/71.json"));
        assertTrue(host.awaitText(list.getString(R.string.evaluation_results_grade, "2")));
        host.snapshot("template-detail");
        host.click(host.top().getWindow().getDecorView().findViewWithTag("template_eva_result_detial"));
        assertTrue(host.waitUntil(() -> showing(TemplateEvaResultFragment.class)));
        assertTrue(host.awaitText("Excellent"));
        assertTrue(host.shows(list.getString(R.string.evaluation_results_score, "90")));
        assertTrue(host.shows(list.getString(R.string.evaluation_results_score, "75")));
        host.snapshot("template-results");
    }

    @Test
    public void groupPickerForACourseResourceListsTheClasses() {
        // a course resource published outside a group asks for its class (1072): the user's classes
        // are listed, the school is not; a class whose resource app is not open is refused
        Activity picker = host.open(NormalActivity.newIntent(host.top(), SelectPublishMessageGroupFragment.class)
                .putExtra("message_type", "1072"));
        assertTrue(host.awaitText("Class 3A"));
        assertFalse(host.shows("North School"));
        host.snapshot("group-picker");
        ListView rows = (ListView) picker.findViewById(R.id.list);
        int position = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        host.settle(300);
        assertEquals(picker.getString(R.string.class_un_open_resource), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void attachedFileDownloadedAndOpened() {
        // a notice's attached file (home → Class 3A → the notice → its detail's file row; the phone's
        // storage mounted): it is fetched from the file service into the app's files and shown as loaded
        Host.useReplies(Host.replies("start"), Host.replies("evaluation-templates-and-attached-files"), Host.replies("evaluation-templates-and-attached-files-notice"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.pressTab("home");
        host.tapRow("Class 3A");
        host.tapRow("Trip plan attached");
        assertTrue(host.awaitText("plan.txt"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "plan.txt");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity file = host.await(ViewFile.class);
        assertNotNull("the file; in front: " + host.top(), file);
        assertTrue(host.awaitRequest("GET", "/commons/file/F1"));
        assertTrue(host.awaitText(file.getString(R.string.view_file_load_done)));
        assertTrue(host.shows("plan.txt"));
        assertTrue(host.shows("100%"));
        // no viewer on this phone: the screen stays with its button to try other apps
        assertTrue(file.findViewById(R.id.button).isShown());
    }

    private boolean showing(Class<?> cls) {
        return host.top() instanceof NormalActivity
                && cls.getName().equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
    }
}
