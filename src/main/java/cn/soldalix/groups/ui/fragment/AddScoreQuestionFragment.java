/*
 * Lets the user edit a score question: a media view holds the question body and attachments, and a
 * picker chooses the top score from 2 to 10. onCreate parses any question JSON passed as the
 * "text" argument, and onViewCreated finds the views. onActivityCreated then binds that question
 * to the media view and shows its saved top score. Confirming builds a question of type "5" whose
 * single option carries the chosen score, and returns its JSON under "text". Backing out with
 * edits present opens a cancel-edit dialog instead of leaving.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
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
 * 添加评分题的编辑题目
 */
@FragmentName("AddScoreQuestionFragment")
public class AddScoreQuestionFragment extends BaseFragment
        implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, Selectable {

    /**
     * Parsed from the "text" argument in onCreate. It stays null when that argument is absent or
     * empty, and is handed to the media view in onActivityCreated.
     */
    private QuestionInfo.QuestionItem question;

    /**
     * 图片语音视频的view
     */
    private QuestionMediaView mediaView;

    /**
     * Read in onCreate before the view exists, then applied in onViewCreated to show or hide the
     * media view's attachments.
     */
    private boolean showImageIcon;

    /**
     * Cancel-edit dialog opened on back; kept in a field so onDestroyView can dismiss it.
     */
    private MessageDialog loadingDialog9;

    // 最高分
    private TextView scoreText;

    // 评分范围
    private final Pair<Integer, Integer> scoreRange = new Pair<>(2, 10);
    // 最高分选择对话框
    private OptionPicker scorePicker;

    /**
     * Returns true to consume the back press while the dialog is up, and false to let the host
     * handle back when nothing was entered.
     */
    @Override
    public boolean onBackPressed() {
        if (hasEdits()) {
            loadingDialog9 = UIAction.createCancelEditDialogFor(getActivity(), this);
            loadingDialog9.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts as edited when the media view reports content or the score label holds non-blank
     * text, including a score filled in from an existing question.
     */
    private boolean hasEdits() {
        if (mediaView.hasContent()) {
            return true;
        }

        boolean ret = !StringUtils.isEmpty(scoreText.getText().toString().trim());

        return ret;
    }

    /**
     * Returns without a result when the media view yields no question; a blank score shows a
     * "please select" toast and keeps the screen open.
     */
    private void submitQuestion() {
        QuestionInfo.QuestionItem question = mediaView.getQuestion();
        if (question == null) {
            return;
        }

        String score = scoreText.getText().toString().trim();
        if (StringUtils.isEmpty(score)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.questionnaire_max_score_tip));
            return;
        }

        // The label is only set from the picker's integers or from a stored start value, so it
        // holds a number here.
        int scoreInt = Integer.parseInt(score);

        // The top score is stored as the start value of one option, e.g. picking 8 gives one
        // option with start value 8; onActivityCreated reads it back from the first option.
        List<QuestionInfo.QuestionOption> options = new ArrayList<>();
        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
        option.setStartValue(scoreInt);
        options.add(option);

        question.setType("5");
        question.setOptions(options);

        String text = question.toJson();
        Intent intent = new Intent();
        intent.putExtra("text", text);

        // Hides the keyboard before setting the result and closing.
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        setResultAndFinish(intent);
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_score_question, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.questionnaire_score);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        mediaView = (QuestionMediaView) view.findViewById(R.id.medias_view);
        // Uses the flag already set in onCreate, which runs before this method.
        mediaView.setAttachmentsVisible(showImageIcon);
        UIAction.setBackgroundKeepPadding(mediaView, R.drawable.bg_pref_item_divider);

        // Tapping the score row opens the score picker.
        view.findViewById(R.id.score_item).setOnClickListener(this);

        scoreText = (TextView) view.findViewById(R.id.score_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called before the null check, so a new question is bound as well; only an existing
        // question's first option fills the score label.
        mediaView.bindQuestion(this, question);
        if (question == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<QuestionInfo.QuestionOption> options = question.getOptions();
        // Without options, or with a null first option, the label stays blank.
        if (options != null && !options.isEmpty()) {
            QuestionInfo.QuestionOption option = options.get(0); // 获取第一项
            if (option == null) {
                return;
            }
            scoreText.setText(String.valueOf(option.getStartValue()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                // With RESULT_OK, request codes 257 and 258 go to the media view, which handles
                // those picks; all other results go to the base class.
                case 257:
                case 258:
                    mediaView.onActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitQuestion();
        }  else if (id == R.id.score_item) {
            showScorePicker();
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only the score picker is handled; each of its items carries the score as Integer data,
        // as added in showScorePicker.
        if (picker == scorePicker) {
            Integer score = (Integer) item.getData();
            if (score == null) {
                return;
            }

            scoreText.setText(String.valueOf(score));

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // showImageIcon defaults to true only when "text" holds non-empty content. Otherwise it
        // defaults to false, which hides the attachments.
        if (bundle != null) {
            showImageIcon = bundle.getBoolean("show_image_icon", false);
        }
        // A present but empty "text" returns early, leaving question null and the flag as read
        // above.
        if (bundle != null && bundle.containsKey("text")) {
            String content = bundle.getString("text");
            if (StringUtils.isEmpty(content)) {
                return;
            }
            question = QuestionInfo.QuestionItem.fromJson(content);
            showImageIcon = bundle.getBoolean("show_image_icon", true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses both popups so they do not outlive the view, and nulls them so a recreated
        // view builds a fresh picker.
        if (loadingDialog9 != null) {
            if (loadingDialog9.isShowing()) {
                loadingDialog9.dismiss();
            }
            loadingDialog9 = null;
        }

        if (scorePicker != null) {
            scorePicker.dismiss();
            scorePicker = null;
        }
    }

    private void showScorePicker() {
        // Returns if the picker is already showing, so repeated taps do not reopen it.
        if (scorePicker != null && scorePicker.isShowing()) {
            return;
        }

        if (scorePicker == null) {
            scorePicker = new OptionPicker(getActivity());
            scorePicker.setOnOptionSelectedListener(this);
        }
        // Clears and refills on every show; the range 2..10 gives nine options, each using the
        // score as id, label and data.
        scorePicker.clear();
        for (int i = scoreRange.first; i <= scoreRange.second; i++) {
            scorePicker.addOption(i, String.valueOf(i), i);
        }
        scorePicker.show();
    }
}
