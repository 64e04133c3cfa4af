package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

// Factories opened with their callers' values reach the screens their callers mean (replies: start).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class FactoriesOpenTheirScreensJobsTest {

    private Host host;

    // Opens the factory's intent and asserts the screen stays and asks its request; leaves it.
    private void opens(Intent intent, String method, String path, String query) {
        Host.clearJournal();
        Activity screen = host.open(intent);
        assertTrue(path + " in " + Host.journal(), host.awaitRequest(method, path));
        if (query != null) {
            JsonObject request = Host.lastRequest(method, path);
            assertTrue(request.toString(), request.get("query").getAsString().contains(query));
        }
        assertFalse("closed at once: " + screen, screen.isFinishing());
        screen.finish();
    }

    @Test
    public void factoriesOpenTheScreensTheirCallersMean() {
        Host.useReplies(Host.replies("start"));
        host = new Host(new File("target/factories-open-their-screens"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // the attendance type item picks one of the class's periods
        opens(NormalActivity.newTypeIntent(main, "G101"), "GET", "/business/workAttendance/query/attendancePeriods/G101", null);
        // a new group's chat opens on that group (it closed at once without the chat id)
        ArrayList<String> people = new ArrayList<>();
        people.add("9001");
        opens(NormalActivity.newChatIntent(main, "77", "G101", "Class 3A", "2", people), "GET", "/rest/metadata/query.json", "m_is_forbid_im");
        // a practice from the exercise list shows its version's categories, a category its chapter's exercises
        opens(NormalActivity.newPracticeDetailIntent(main, "31", "Grade 3", "G101", "41", "{\"id\":41,\"versionId\":31}"),
                "GET", "/business/practice/query/version/31.json", "extensionId=41");
        opens(NormalActivity.exerciseListIntent(main, "51", "Unit 1", "41"), "GET", "/business/practice/query/51/41.json", null);
        // dictionary pickers ask their dictionary type: a teacher's politics, a contact's job, a student's nation
        opens(NormalActivity.createDictIntent(main, "135", R.string.teacher_development_archive_politics, 0L),
                "GET", "/base/category/query.json", "type=135");
        Intent job = NormalActivity.buildCategoryPickerIntent(main, null, null, false, R.string.crm_contact_info_job, "73");
        Host.clearJournal();
        host.open(job);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=73"));
        assertTrue(host.awaitText(main.getString(R.string.crm_contact_info_job)));
        host.top().finish();
        // a task's category (PublishTaskFragment) is picked from the task category dictionary
        opens(NormalActivity.createCategorySelectIntent(main, null, "G101", null, "104", "2"), "GET", "/base/category/query.json", "type=104");
        opens(NormalActivity.getSelectNationIntent(main, null, "", "89", "u2", "Amy", 1), "GET", "/base/category/query.json", "type=89");
        // the class remark form's pickers: the school's rated classes, then a rating category
        opens(NormalActivity.getSelectGroupIntent(main, "S1", "School"), "GET", "/base/school/group/S1.json", "rating=1");
        opens(NormalActivity.getSelectCategoryIntent(main, "S1", "School"), "GET", "/rest/rating/category/S1.json", null);
        // a teacher adds a title from the title list: the add form asks the title dictionary
        opens(NormalActivity.createPositionalTitleIntent(main, 1, null), "GET", "/base/category/query.json", "type=134");
    }
}
