package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// The answer lists of pref_input_list_view (a questionnaire, the mistake book's practice) fill the screen below
// the title bar: their first question shows as they open, without scrolling (replies: start, question-rows-input-lists).
//
// A praxis shows its header title right under the title bar, with no spinner or second bar in its header; a
// questionnaire's essay row holds its question and input without empty blocks, its single-choice row and a score
// question's cells show as one row each, the question first (replies: start, question-rows-input-lists,
// question-rows-praxis-header, main-screen-courses-and-rows).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class QuestionRowsJobsTest {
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

    @Test
    public void questionnaireAndPracticeShowTheirFirstQuestion() {
        Host.useReplies(Host.replies("start"), Host.replies("question-rows-input-lists"));
        Host host = new Host(new File("target/question-rows-input-lists"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // a questionnaire card's tap (MessageClickHandler's questionnaire branch) opens its answer list
        Activity survey = host.open(NormalActivity.newQuestionnaireIntent(main, "7801", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7801"));
        assertTrue(host.awaitText("Library survey"));
        assertTrue(host.awaitText("Which books should we buy"));
        assertFills(survey);
        host.snapshot("questionnaire-first-question");
        // the mistake book's practice:
        Activity sheet = host.open(NormalActivity.createPraxisIntent(main));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/quiz"));
        // (its title is a web page) its first row laid out under the title bar
        final ListView rows = (ListView) sheet.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> rows.getChildCount() > 0));
        assertTrue(rows.getChildAt(0).findViewById(R.id.praxis_view).isShown());
        assertFills(sheet);
        host.snapshot("mistake-practice-first-question");
    }

    /** The list takes the room below the title bar, down to the window's bottom. */
    private static void assertFills(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        View root = screen.findViewById(android.R.id.content);
        assertTrue("list " + list.getHeight() + " of " + root.getHeight(), list.getHeight() > root.getHeight() / 2);
    }

    @Test
    public void praxisHeaderAndEachQuestionRowAreCompact() {
        Host.useReplies(Host.replies("start"), Host.replies("question-rows-input-lists"), Host.replies("question-rows-praxis-header"),
                Host.replies("main-screen-courses-and-rows"));
        Host host = new Host(new File("target/question-rows-praxis-header"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        float dp = main.getResources().getDisplayMetrics().density;

        // a reading task's practice (the completed screen's start button) shows the praxis title as its header
        Activity praxis = host.open(NormalActivity.getStartPraxisIntent(main, "G101", null, "1090", "5201", "61", "Book"));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/question/random.json"));
        assertTrue(host.awaitText("Chapter one questions"));
        ListView list = (ListView) praxis.findViewById(R.id.list);
        TextView title = Host.findText(list, "Chapter one questions");
        View header = (View) title.getParent().getParent();
        assertTrue(title.isShown());
        assertEquals(0, count(header, ProgressBar.class));
        int[] at = new int[2];
        int[] listAt = new int[2];
        title.getLocationOnScreen(at);
        list.getLocationOnScreen(listAt);
        assertTrue("title at " + (at[1] - listAt[1]), at[1] - listAt[1] < 24 * dp);
        host.snapshot("question-rows-praxis-header-praxis-header");

        // the questionnaire's essay question: its row holds the question and the input, no empty blocks
        Activity survey = host.open(NormalActivity.newQuestionnaireIntent(main, "7801", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7801"));
        assertTrue(host.awaitText("Which books should we buy"));
        View row = rowOf(survey, "Which books should we buy");
        assertTrue("row " + row.getHeight(), row.getHeight() < 250 * dp);
        host.snapshot("question-rows-praxis-header-essay-row");
        // the other rows (a place, a count, a score) likewise start with their question
        Activity trip = host.open(NormalActivity.newQuestionnaireIntent(main, "7802", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitText("Rate the bus"));
        assertTrue(rowOf(trip, "Where did we stop").findViewById(R.id.item).isShown());
        rowOf(trip, "Count the pupils");
        rowOf(trip, "Rate the bus");
        host.snapshot("question-rows-praxis-header-other-rows");
        // a single-choice row (questionnaire_answer_single_item) and a score question's cells (score_item)
        Activity survey2 = host.open(NormalActivity.newQuestionnaireIntent(main, "7803", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7803"));
        assertTrue(host.awaitText("Rate the trip"));
        host.snapshot("question-rows-choice-and-score");
        // the choice: its question, then its options one under the other, as written (no score after them)
        View choice = rowOf(survey2, "Favourite fruit");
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
        GridView grid = (GridView) rowOf(survey2, "Rate the trip").findViewById(R.id.grid);
        assertEquals(5, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("1", ((TextView) cell.findViewById(R.id.score_text)).getText().toString());
        assertTrue("cell " + cell.getHeight(), cell.getHeight() <= 48 * dp);
        assertFalse(Host.findText(grid, "5") == null);
    }


    private static int count(View v, Class<?> type) {
        int n = type.isInstance(v) && v.getVisibility() == View.VISIBLE ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += count(((ViewGroup) v).getChildAt(i), type);
            }
        }
        return n;
    }
}
