/*
 * Multi-line text editor screen that returns the entered text to the caller, or shows the text
 * read-only in detail mode. newIntent packs the title, hint, text, empty-text toast and detail
 * flag. onCreate reads these back from the arguments, and onViewCreated applies them to the edit
 * box and the title bar.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("EditBigTextFragment")
public class EditBigTextFragment extends TitleBarFragment implements View.OnClickListener {

    private String title;

    private String hint;

    private String text;

    private EditText editText;
    private int toastRes;

    private boolean detail;

    /**
     * The extra keys used here must match the ones onCreate reads from the arguments.
     */
    public static Intent newIntent(Context context, String title, String hint, String text, int toastRes, boolean detail) {
        return NormalActivityIntents.createIntent(context, EditBigTextFragment.class).putExtra("hint", hint).
                putExtra("detail", detail).putExtra("toast", toastRes).putExtra("text", text).putExtra("title", title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {
            String content = editText.getText().toString();
            // Empty input is never returned; the caller-supplied toast message is shown instead.
            if (StringUtils.isEmpty(content)) {
                showShortToast(toastRes);
                return;
            } else {
                Intent intent = new Intent();
                intent.putExtra("text", content);
                setResultAndFinish(intent);
            }
        } else {
            // Other clicks, such as the back button, go to the base class.
            super.onClick(v);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.edit_big_text;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString("title");
        hint = args.getString("hint");
        text = args.getString("text");
        toastRes = args.getInt("toast");
        detail = args.getBoolean("detail");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard tied to the edit box so it does not stay up after the view is gone.
        if (editText != null) {
            KeyboardUtils.hideSoftInput(getActivity(), editText.getWindowToken());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText = (EditText) view.findViewById(R.id.edit);
        editText.setHint(hint);
        if (text != null) {
            editText.setText(text);
            // Places the cursor after the preset text so that typing appends to it.
            editText.setSelection(text.length());
        }
        // Detail mode disables editing and shows no confirm button, so no result can be returned.
        // In edit mode the keyboard is kept visible instead.
        if (detail) {
            editText.setEnabled(false);
            editText.setFocusable(false);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, title);

    }
}
