/*
 * Edits a statistics question, stored with type "4", made of a numeric range with an optional unit
 * plus media handled by QuestionMediaView. onCreate parses any existing question from the "text"
 * argument. onActivityCreated binds it to the media view and fills the start, end and unit fields
 * from its first option. On confirm, finishActivity validates the range and returns the question
 * JSON under "text". Pressing back while anything has been entered shows a discard dialog instead
 * of leaving.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.QuestionMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计题
 *
 */
@FragmentName("AddStaticsQuestionFragment")
public class StaticsQuestionFragment extends BaseFragment implements View.OnClickListener, Selectable {

    private MessageDialog cancelDialog;
    /**
     * The question being edited, or null when the screen opens empty; it is used only to prefill
     * the views.
     */
    private QuestionInfo.QuestionItem question;
    private EditText startNumberEdit;
    private EditText endNumberEdit;
    private EditText unitEdit;
    /**
     * Owns the question's text and media; it builds the QuestionItem that is returned.
     */
    public QuestionMediaView mediaView;

    @Override
    public boolean onBackPressed() {
        // When any field has content, a confirm-cancel dialog is shown and true is returned so the
        // back press is consumed; with nothing entered, false lets the normal back handling run.
        final boolean pop = popFragment();
        if (pop) {
            cancelDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            cancelDialog.show();
        }
        return pop;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_statics_question, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The media view is bound even when question is null, so it can set up an empty editor.
        mediaView.bindQuestion(this, question);
        if (question == null) {
            return;
        }

        List<QuestionInfo.QuestionOption> list = question.getOptions();
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first option is read, because finishActivity always saves exactly one option
        // holding the range.
        QuestionInfo.QuestionOption option = list.get(0);
        if (option == null) {
            return;
        }

        startNumberEdit.setText(String.valueOf(option.getStartValue()));
        endNumberEdit.setText(String.valueOf(option.getEndValue()));
        unitEdit.setText(StringUtils.emptyIfNull(option.getUnit()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 257 and 258 are results from pickers the media view started, so they go back to
                // it.
                case 257:
                case 258:
                    mediaView.onActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                finishActivity();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // With no "text" argument, or an empty one, question stays null and the editor starts
        // blank.
        if (data != null && data.containsKey("text")) {
            String json = data.getString("text");
            if (StringUtils.isEmpty(json)) {
                return;
            }

            question = QuestionInfo.QuestionItem.fromJson(json);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed and dropped with the view, so it isn't left showing for a view
        // that no longer exists.
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.questionnaire_statics);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        mediaView = (QuestionMediaView) view.findViewById(R.id.medias_view);
        UIAction.setBackgroundKeepPadding(mediaView, R.drawable.bg_pref_item_divider);

        startNumberEdit = (EditText) view.findViewById(R.id.start_number);
        endNumberEdit = (EditText) view.findViewById(R.id.end_number);
        unitEdit = (EditText) view.findViewById(R.id.unit_text);
    }


    private boolean popFragment() {
        // Returns true when the media view or any of the three trimmed fields has content; only
        // then does back ask for confirmation.
        if (mediaView.hasContent()) {
            return true;
        }

        String startNumber = startNumberEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(startNumber)) {
            return true;
        }

        String endNumber = endNumberEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(endNumber)) {
            return true;
        }

        String text = unitEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(text)) {
            return true;
        }

        return false;
    }

    private void finishActivity() {
        QuestionInfo.QuestionItem question = mediaView.getQuestion();
        // A null result from the media view stops saving here, before the range is checked.
        if (question == null) {
            return;
        }

        question.setType("4");

        String startNumber = startNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(startNumber)) {
            showShortToast(R.string.questionnaire_start_number_empty);
            return;
        }

        String endNumber = endNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(endNumber)) {
            showShortToast(R.string.questionnaire_end_number_empty);
            return;
        }

        // An end equal to the start is accepted; for example, start 10 and end 5 fails because 5 <
        // 10, while 10 and 10 passes.
        int startNumberInt = Integer.valueOf(startNumber);
        int endNumberInt = Integer.valueOf(endNumber);
        if (endNumberInt < startNumberInt) {
            showShortToast(R.string.questionnaire_end_low_start_number);
            return;
        }

        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
        option.setStartValue(startNumberInt);
        option.setEndValue(endNumberInt);
        String text = unitEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(text)) {
            option.setUnit(text);
        }

        // Any options already on the question are replaced by this single range option.
        List<QuestionInfo.QuestionOption> list = new ArrayList<QuestionInfo.QuestionOption>();
        list.add(option);
        question.setOptions(list);

        String json = question.toJson();
        Intent data = new Intent();
        data.putExtra("text", json);
        // The question JSON is returned under the same "text" key that onCreate reads, so the
        // result can later reopen this editor.
        setResultAndFinish(data);

        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }
}
