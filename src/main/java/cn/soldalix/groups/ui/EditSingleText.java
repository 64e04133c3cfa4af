/*
 * Builds launch intents for a single-text editing screen and hosts the matching fragment. Callers
 * start from newIntent or newPersonIntent and chain the put helpers. Each helper writes extras
 * onto the same intent and returns it. On creation the activity reads the intent back through
 * buildFragment, which picks the person variant when "type" is 1, and adds that fragment under the
 * "saved_state" tag.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.EditPersonMemoNameFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

public class EditSingleText extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, EditSingleText.class);
    }

    /**
     * Sets "type" to 1, the value buildFragment checks to choose EditPersonMemoNameFragment
     * instead of the plain editor.
     */
    public static Intent newPersonIntent(Context context, String userId) {
        Intent intent = newIntent(context);
        intent.putExtra("type", 1);
        intent.putExtra("person_id", userId);
        return intent;
    }


    public static Intent putInputType(Intent intent, int inputType) {
        intent.putExtra("input_type", inputType);
        return intent;
    }

    public static Intent putSort(Intent intent, String sort) {
        intent.putExtra("sort", sort);
        return intent;
    }

    /**
     * Writes all text settings in one call. errorRes and errorTip go under the
     * "empty_text_toast_res_id" and "empty_text_toast" keys, and isCalcByByte goes under
     * "calc_by_byte" next to "max_length".
     */
    public static Intent putTextExtras(Intent intent, String title, String text, String hintText,
                                       int errorRes, String errorTip,
                                       int maxLines, boolean isCalcByByte, int maxLength) {
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("hint_text", hintText);
        intent.putExtra("empty_text_toast_res_id", errorRes);
        intent.putExtra("empty_text_toast", errorTip);
        intent.putExtra("lines", maxLines);
        intent.putExtra("calc_by_byte", isCalcByByte);
        intent.putExtra("max_length", maxLength);
        return intent;
    }

    public static Intent putIsCheck(Intent intent, boolean isCheck){
        intent.putExtra("is_check", isCheck);
        return intent;
    }

    protected EditSingleTextFragment createFragment(Intent intent) {
        return buildFragment(intent);
    }

    public static EditSingleTextFragment buildFragment(Intent intent) {
        EditSingleTextFragment f;
        // A missing "type" extra reads as 0, so intents built without newPersonIntent get the
        // plain EditSingleTextFragment.
        if (intent.getIntExtra("type", 0) == 1) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(EditPersonMemoNameFragment.class, intent);
        } else {
            f = MGBaseFragmentActivity.getFragmentFromIntent(EditSingleTextFragment.class, intent);
        }
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged fragment, so a fresh one is
        // built and added only when this lookup finds none. Adding it every time would stack a
        // second editor in content_frame.
        Fragment fragment = fm.findFragmentByTag("saved_state");

        if (fragment == null) {
            Intent intent = getIntent();
            fragment = createFragment(intent);
            fm.beginTransaction().add(R.id.content_frame, fragment, "saved_state").commit();
        }
    }
}
