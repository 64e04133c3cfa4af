package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A questionnaire's single-choice row (questionnaire_answer_single_item) and a score question's cells (score_item)
// show as one row each: the question first, then its options or numbered cells (replies: start, s11core).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11CoreRowsJobsTest {

    @Test
    public void choiceAndScoreQuestionsShowAsOneRowEach() {
        Host.useReplies(Host.replies("start"), Host.replies("s11core"));
        Host host = new Host(new File("target/host-screens/s11core-rows"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        float dp = main.getResources().getDisplayMetrics().density;
        Activity survey = host.open(NormalActivity.newQuestionnaireIntent(main, "7803", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7803"));
        assertTrue(host.awaitText("Rate the trip"));
        host.snapshot("s11core-rows");

        // the choice: its question, then its options one under the other, as written (no score after them)
        View choice = rowOf(survey, "Favourite fruit");
        assertTrue("row " + choice.getHeight(), choice.getHeight() < 320 * dp);
        TextView apple = Host.findText(choice, "Apple");
        TextView pear = Host.findText(choice, "Pear");
        assertEquals("Pear", pear.getText().toString());
        int[] appleAt = new int[2];
        int[] pearAt = new int[2];
        apple.getLocationOnScreen(appleAt);
        pear.getLocationOnScreen(pearAt);
        assertTrue(pearAt[1] > appleAt[1]);

        // the score: five numbered cells, each a small one
        GridView grid = (GridView) rowOf(survey, "Rate the trip").findViewById(R.id.grid);
        assertEquals(5, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("1", ((TextView) cell.findViewById(R.id.score_text)).getText().toString());
        assertTrue("cell " + cell.getHeight(), cell.getHeight() <= 48 * dp);
        assertFalse(Host.findText(grid, "5") == null);
    }

    /** The list row showing the question, which starts with it. */
    private static View rowOf(Activity screen, String text) {
        View list = screen.findViewById(R.id.list);
        TextView question = Host.findText(list, text);
        View row = question;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        int[] rowAt = new int[2];
        question.getLocationOnScreen(at);
        row.getLocationOnScreen(rowAt);
        assertTrue(text + " at " + (at[1] - rowAt[1]), at[1] - rowAt[1] < 24 * screen.getResources().getDisplayMetrics().density);
        return row;
    }
}
