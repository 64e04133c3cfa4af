/*
 * Edits one piece of text, set up entirely from the fragment arguments. onCreate reads from_vc and
 * read_only. onViewCreated finds the CountEditTextView and adds the back button, plus the OK
 * button unless the screen is read-only. onActivityCreated then applies the title, initial text,
 * hint, input type, line count and length limit. OK hands the trimmed text back as the "text"
 * extra of the result Intent; in score mode the text must first parse as an integer from 0 to 100.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 获取一条文本信息的类
 * <p/>
 */
@FragmentName("EditSingleTextFragment")
public class EditSingleTextFragment extends BaseFragment implements View.OnClickListener {

    /** The default input limit, the same as when "max_length" is absent. */
    public static final int INPUT_LIMIT = 32;

    /**
     * Assigned in onViewCreated and used by onActivityCreated and the getters, so none of them may
     * run before the view exists.
     */
    protected CountEditTextView editView;
    /**
     * When both are set, the resource id wins over the plain string in validateInput.
     */
    protected int emptyToastResId;
    protected String emptyToast;

    /**
     * Read from the "is_check" argument. When true, submit accepts only whole numbers from 0 to
     * 100.
     */
    private boolean scoreMode;

    /**
     * When true, the activity is forced to landscape on each resume and notch adjustment is turned
     * off.
     */
    private boolean fromVc;

    /**
     * When true, the text field is disabled and the OK button is never added, so submit cannot be
     * reached from the title bar.
     */
    private boolean readOnly;

    /**
     * When true, empty input skips the empty-toast check and goes on to the score check or to
     * being returned.
     */
    protected boolean required;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                getActivity().onBackPressed();
                break;

            case R.id.title_right_img_btn:
                submit();
                break;
        }
    }

    protected void submit() {
        String input = getInputText();
        // Empty input that is not required stops only if an empty toast is set up. With no toast
        // id and no toast string, validateInput returns false and the empty string is returned.
        if (input.length() < 1 && !required) {
            if (validateInput()) {
                return;
            }
        }
        if (scoreMode) {
            int score;
            try {
                // Text that does not parse, such as "abc" or an empty string, shows the score
                // toast and returns nothing.
                score = Integer.valueOf(input);
            } catch (NumberFormatException e) {
                showShortToast(getString(R.string.add_evaluate_input_right_score));
                return;
            }
            // Both bounds are inclusive, so 0 and 100 pass and 101 or -1 are rejected.
            if (score < 0 || score > 100) {
                showShortToast(getString(R.string.add_evaluate_input_right_score));
                return;
            }
            // Returns the parsed value's canonical text, so an entry of "007" comes back as "7".
            input = String.valueOf(score);
        }
        KeyboardUtils.hideSoftInput(getActivity(), getView());
        returnResult(input);
    }

    /**
     * Returns true when a toast was shown, which tells submit to stop.
     */
    protected boolean validateInput() {
        if (emptyToastResId > 0) {
            showShortToast(emptyToastResId);
            return true;
        } else if (emptyToast != null) {
            showShortToast(emptyToast);
            return true;
        }
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    protected boolean shouldAdjustNotch() {
        // Notch adjustment is turned off for from_vc screens and otherwise left to the base class.
        return fromVc ? false : super.shouldAdjustNotch();
    }

    /**
     * A subclass may override this, but the layout must contain R.id.edit as a CountEditTextView,
     * because onViewCreated casts it.
     */
    protected int getLayoutRes() {
        return R.layout.edit_single_text;
    }

    /**
     * The caller reads the result from the "text" extra.
     */
    protected void returnResult(String data) {
        Intent intent = new Intent();
        intent.putExtra("text", data);
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the editor keeps its layout defaults and the fields stay at their zero
        // values.
        if (args == null) {
            return;
        }

        String title = args.getString("title");
        String text = args.getString("text");
        String hint = args.getString("hint_text");

        // Defaults to true, so the length limit counts bytes unless the caller passes false.
        boolean calcByByte = args.getBoolean("calc_by_byte", true);

        emptyToastResId = args.getInt("empty_text_toast_res_id", 0);
        emptyToast = args.getString("empty_text_toast");
        // Any non-zero input_type switches the field to the number class; the value itself is not
        // otherwise used.
        int inputType = args.getInt("input_type", 0);
        scoreMode = args.getBoolean("is_check");
        required = args.getBoolean("update_course_info ", false);
        if (title != null) {
            UIAction.setTitleText(this, title);
        }
        EditText editText = editView.getEditText();
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the initial text.
            editText.setSelection(editText.getText().length());
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        if (inputType != 0) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // A value above 1 makes the field multi-line with that many lines and removes the clear
        // control. The default of 1 keeps it single-line.
        int lines = args.getInt("lines", 1);
        if (lines > 1) {
            editText.setSingleLine(false);
            editText.setLines(lines);
            editView.setClearable(false);
        } else {
            editText.setSingleLine();
        }

        // With no max_length argument the limit is INPUT_LIMIT, that is 32, counted in bytes or
        // characters according to calc_by_byte.
        int maxLength = args.getInt("max_length", INPUT_LIMIT);
        if (calcByByte) {
            editView.setMaxByteLength(maxLength);
        } else {
            editView.setMaxLength(maxLength);
        }

        // readOnly was set in onCreate. Here the field is disabled and the window asks for the
        // keyboard to stay hidden.
        if (readOnly) {
            editText.setEnabled(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg == null) {
            return;
        } else {
            // from_vc changes the field only when the key is present; otherwise it keeps its
            // default.
            if (arg.containsKey("from_vc")) {
                fromVc = arg.getBoolean("from_vc", false);
            }

            readOnly = arg.getBoolean("read_only", false);

        }

    }


    @Override
    public void onResume() {
        super.onResume();
        if (fromVc) {
            // Runs on every resume, so returning to the screen reapplies landscape and hides the
            // keyboard again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.hideSoftInput(getActivity().getWindow());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editView = (CountEditTextView) view.findViewById(R.id.edit);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (!readOnly) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
    }

    protected final EditText getEditText() {
        return editView.getEditText();
    }

    protected final CountEditTextView getCountEditTextView() {
        return editView;
    }

    protected final String getInputText() {
        // The text is trimmed, so "  abc " becomes "abc" and input made only of spaces counts as
        // empty in submit.
        return editView.getEditText().getText().toString().trim();
    }
}
