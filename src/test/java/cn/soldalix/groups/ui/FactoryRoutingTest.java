package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;

import app.evaluation.teacher.PublishEvaluateFragment;
import app.homework.HomeworkSummaryPageFragment;
import app.appraisal.TeacherAppraisalAnalyzeFragment;
import app.appraisal.TeacherAppraisalStatisticsFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.delivery.ConfirmDeliveryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.fragment.CourseMessageListFragment;
import cn.soldalix.groups.ui.fragment.PraxisRankFragment;
import cn.soldalix.groups.ui.fragment.PublicClassNewEvaluateFragment;
import cn.soldalix.groups.ui.fragment.PraxisTeacherFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskCompletedFragment;
import cn.soldalix.groups.ui.fragment.ReadWorkPushGradeFragment;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.ui.fragment.SelectMyCourseListFragment;
import cn.soldalix.groups.ui.fragment.SelectPlaceFragment;
import cn.soldalix.groups.ui.fragment.StudentEvaluateResultFragment;
import cn.soldalix.groups.ui.fragment.TeacherEvaluateResultFragment;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.oem.AddGroupEntryFragment;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.SelectTreeGroupSchoolIdFragment;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

// NormalActivity's factories open the screens their names and callers mean, with the values under
// the keys those screens read.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class FactoryRoutingTest {

    @Test
    public void homePathsOpenTheirScreens() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-factories"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // home "+" → join by number
        host.pressTab("home");
        host.click(fragmentOf(main, CourseHomeFragment.class).getView().findViewById(R.id.title_right_img_btn));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no add menu", popup);
        host.click(popup.getContentView().findViewById(R.id.add_number_item));
        assertShown(host, AddGroupEntryFragment.class);
        host.top().finish();
        host.settle(300);

        // a discover course opens that course's page, which asks for its apps
        host.pressTab("dis");
        assertTrue(host.awaitText("Algebra I"));
        host.click(clickableParent(Host.findText(main.getWindow().getDecorView(), "Algebra I")));
        Fragment course = assertShown(host, CourseMessageListFragment.class);
        assertEquals("C501", course.getArguments().getString("group_number"));
        assertTrue(host.awaitRequest("GET", "/base/group/app/C501.json"));

        // a school picked from the search lists its classes
        Host.clearJournal();
        host.open(SelectTreeGroupSchoolIdFragment.createIntent(main, "77", "No.1 School", "0", false));
        assertTrue(host.awaitRequest("GET", "/base/school/class/tree"));
        JsonObject tree = Host.lastRequest("GET", "/base/school/class/tree");
        assertEquals("schoolId=77", tree.get("query").getAsString());
    }

    @Test
    public void noFactoryOpensAnAbstractScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> abstractOnes = new ArrayList<String>();
        int opened = 0;
        for (Method m : NormalActivity.class.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())
                    || m.getReturnType() != Intent.class) {
                continue;
            }
            Object[] args = argsFor(m.getParameterTypes(), context);
            if (args == null) {
                continue;
            }
            Intent intent;
            try {
                intent = (Intent) m.invoke(null, args);
            } catch (Exception e) {
                continue;
            }
            String name = intent == null ? null : intent.getStringExtra(NormalActivity.EXTRA_FRAGMENT);
            if (name == null || !name.contains(".")) {
                continue; // given the screen by name
            }
            opened++;
            if (Modifier.isAbstract(Class.forName(name).getModifiers())) {
                abstractOnes.add(m.getName() + " → " + name);
            }
        }
        assertTrue("factories tried: " + opened, opened > 500);
        assertEquals(new ArrayList<String>(), abstractOnes);
    }

    @Test
    public void factoriesPutTheirValuesUnderTheKeysTheirScreensRead() {
        Context c = RuntimeEnvironment.getApplication();
        // the reading course's grade picker gets the grades already picked
        Intent grades = NormalActivity.selectPushGrades(c, "G1", new ArrayList<String>(Arrays.asList("7")));
        assertOpens(grades, ReadWorkPushGradeFragment.class);
        assertEquals(Arrays.asList("7"), grades.getStringArrayListExtra("push_set_grade_id"));
        // a finished reading task's praxis: the task's completion page with its book
        Intent task = NormalActivity.createTaskPraxisResultIntent(c, "M1", "G1", "T1", "B1", "Book");
        assertOpens(task, ReadTaskCompletedFragment.class);
        assertEquals("B1", task.getStringExtra("book_id"));
        // a praxis' result and its summary: its ranking; the sender's own praxis: the teacher's view
        assertOpens(NormalActivity.createPraxisResultIntent(c, "M1", "G1"), PraxisRankFragment.class);
        assertOpens(NormalActivity.buildPraxisSummaryIntent(c, "G1", "M1", ""), PraxisRankFragment.class);
        Intent sent = NormalActivity.createPraxisDetailIntent(c, "M1", "G1");
        NormalActivity.setControllerMode(sent, true);
        assertOpens(sent, PraxisTeacherFragment.class);
        assertTrue(sent.getBooleanExtra("praxis_controller", false));
        // an appraisal tapped: its analysis for the sender, or the term's statistics
        Intent praise = NormalActivity.newPraiseListIntent(c, "M1", "U1", "G1");
        assertOpens(praise, TeacherAppraisalAnalyzeFragment.class);
        assertEquals("U1", praise.getStringExtra("messaeg_from_user_id"));
        assertEquals("G1", praise.getStringExtra("group_number"));
        assertOpens(NormalActivity.newTermPraiseIntent(c, "M1", "U1", "{}", "G1"), TeacherAppraisalStatisticsFragment.class);
        // a tapped questionnaire encouragement (1032): its questions rated for the first person
        Intent approval = NormalActivity.newApprovalDetailIntent(c, "Trip", "M1", "Wang", "101", "7", null);
        assertOpens(approval, TeacherEncourageFragment.class);
        assertEquals("M1", approval.getStringExtra("msg_id"));
        // a place reservation's type picker: the place types, name and type returned
        assertOpens(NormalActivity.newPlaceTypeIntent(c), SelectPlaceFragment.class);
        // goods sent or lent (1104/1105) executed: the delivery confirmation of that message
        Intent delivery = NormalActivity.createExecuteIntent(c, "G1", "M1", "1104");
        assertOpens(delivery, ConfirmDeliveryFragment.class);
        assertEquals("M1", delivery.getStringExtra("msg_id"));
        // a web page's growth record: the student's record of that term's archive
        Intent record = NormalActivity.newGrowRecordIntent(c, "S1", "A1", "http://x", "1");
        assertOpens(record, StudentRecordFragment.class);
        assertEquals("A1", record.getStringExtra("ArchiveId"));
        // the school's model essays: a course picked to bind to the school
        Intent model = NormalActivity.createModelPushIntent(c, "7", "G1", "School", "5", "1181");
        assertOpens(model, SelectMyCourseListFragment.class);
        assertEquals("1181", model.getStringExtra("message_type"));
        // a form (1192) filled: the form screen of its template, under the form's message
        Intent form = NormalActivity.newFillFormIntent(c, "T1", "M1", "7", "G1", "1192", true, 1, "1192", "Class");
        assertOpens(form, PublicClassNewEvaluateFragment.class);
        assertEquals("M1", form.getStringExtra("parent_id"));
        assertEquals("T1", form.getStringExtra("template_id"));
        // client (1080) and channel (1087) contact lists add a contact of their type
        Intent contact = NormalActivity.createNotice(c, "G1", "Sales", "1087");
        assertOpens(contact, AddCrmContactFragment.class);
        assertEquals("1087", contact.getStringExtra("message_type"));
        // a class's encourage button: the results for a teacher or a student, in that class
        Intent teacher = NormalActivity.getTeacherEncourageIntent(c, "U1", "C1", "7", "G1", "Class 1");
        assertOpens(teacher, TeacherEvaluateResultFragment.class);
        assertEquals("Class 1", teacher.getStringExtra("group_name"));
        assertOpens(NormalActivity.getStudentEncourageIntent(c, "U1", "C1", "7", "G1", "Class 1"),
                StudentEvaluateResultFragment.class);
        // the picked students encouraged: the evaluation form gets them as its relations
        GroupRelationInfo pupil = new GroupRelationInfo();
        pupil.setName("Li");
        Intent encourage = NormalActivity.createEncourageIntent(c, "2", "U1", "G1", "1005",
                new ArrayList<GroupRelationInfo>(Arrays.asList(pupil)), new ArrayList<GroupRelationInfo>());
        assertOpens(encourage, PublishEvaluateFragment.class);
        assertEquals("G1", encourage.getStringExtra("group_number"));
        assertEquals("Li", Utility.parseArrayList(encourage.getStringExtra("json_string"), GroupRelationInfo.class).get(0).getName());
        // a class session's pushed example managed by its sender: the sender's view of it
        Intent pushed = NormalActivity.newPushManageIntent(c, "M1", "G1");
        assertOpens(pushed, PraxisTeacherFragment.class);
        assertEquals("M1", pushed.getStringExtra("msg_id"));
        // a homework message's detail for its teacher: that message's summary in its group
        Intent homework = NormalActivity.newClassPerformanceDetailIntent(c, "M1", "7", "G1");
        assertOpens(homework, HomeworkSummaryPageFragment.class);
        assertEquals("G1", homework.getStringExtra("group_number"));
    }

    private static void assertOpens(Intent intent, Class<? extends Fragment> cls) {
        assertEquals(cls.getName(), intent.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
    }

    /** Plain values for a factory's parameters; null for the factories that are given the screen's class. */
    private static Object[] argsFor(Class<?>[] types, Context context) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t == Class.class || t == Intent.class) {
                return null;
            } else if (t == Context.class) {
                args[i] = context;
            } else if (t == String.class) {
                args[i] = "1";
            } else if (t == boolean.class || t == Boolean.class) {
                args[i] = Boolean.FALSE;
            } else if (t == int.class || t == Integer.class) {
                args[i] = 1;
            } else if (t == long.class || t == Long.class) {
                args[i] = 1L;
            } else if (t == double.class || t == Double.class) {
                args[i] = 1d;
            } else if (t == float.class || t == Float.class) {
                args[i] = 1f;
            }
        }
        return args;
    }

    private static Fragment assertShown(Host host, Class<? extends Fragment> cls) {
        Activity top = host.await(NormalActivity.class);
        assertNotNull(cls.getSimpleName() + " not opened; in front: " + host.top(), top);
        Fragment f = ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("shown instead of " + cls.getSimpleName() + ": " + f, cls.isInstance(f));
        return f;
    }

    private static <T extends Fragment> T fragmentOf(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " on " + activity);
    }

    private static View clickableParent(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return v;
    }
}
