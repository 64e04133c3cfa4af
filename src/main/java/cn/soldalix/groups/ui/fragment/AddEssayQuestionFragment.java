/*
 * Lets the user write or edit an essay question inside a QuestionMediaView and returns it to the
 * caller as JSON. onCreate reads the arguments: existing question JSON under "text", plus title,
 * max_length, type and show_image_icon. onViewCreated configures the view from them, and
 * onActivityCreated then binds the parsed question, so those three must run in that order. The
 * confirm button builds the result and finishes, while the back button asks for confirmation
 * whenever the view still holds content.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

@FragmentName("AddEssayQuestionFragment")
public class AddEssayQuestionFragment extends BaseFragment implements View.OnClickListener, Selectable {

    private QuestionMediaView mediaView;
    private String title;
    private boolean showImageIcon = true;
    private QuestionInfo.QuestionItem question;
    private String answerType;
    /**
     * -1 means no limit, because onViewCreated calls setTitleMaxLength only for any other value; a
     * missing max_length key leaves the view's own default.
     */
    private int maxLength = -1;
    /**
     * Cancel-edit dialog created on back press, kept in a field so onDestroyView can dismiss it if
     * it is still showing.
     */
    private MessageDialog progressDialog12;

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the media view reports content; an empty view returns false,
        // so the default back handling runs without a prompt.
        if (popFragment()) {
            progressDialog12 = UIAction.createCancelEditDialogFor(getActivity(), this);
            progressDialog12.show();
            return true;
        }
        return false;
    }

    private boolean popFragment() {
        return mediaView.hasContent();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_essay_question, container, false);
    }

    private void finishActivity() {
        QuestionInfo.QuestionItem question = mediaView.getQuestion();
        // A null question from the view means there is nothing to return, so the screen stays open
        // and no result is set.
        if (question == null) {
            return;
        }
        question.setType(answerType);

        // Any options on the question are replaced by a list holding one option with empty
        // content, so the returned JSON always carries exactly one option.
        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
        option.setContent("");
        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
        options.add(option);
        question.setOptions(options);
        String questionJson = question.toJson();
        Intent intent = new Intent();
        intent.putExtra("text", questionJson);
        setResultAndFinish(intent);

        // Hides the soft keyboard once the result has been handed back.
        KeyboardUtils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated follows onViewCreated, so mediaView is already assigned here; question
        // is null when no non-empty "text" argument was given.
        mediaView.bindQuestion(this, question);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only requests 257 and 258 are forwarded to the media view, and any other successful
        // result is dropped; non-OK results already went to the superclass above.
        switch (requestCode) {
            case 257:
            case 258:
                mediaView.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            finishActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("text")) {
                String content = bundle.getString("text");
                if (!StringUtils.isEmpty(content)) {
                    question = QuestionInfo.QuestionItem.fromJson(content);
                }
            }
            // The default title applies only when arguments exist; with no arguments title stays
            // null.
            title = getString(R.string.questionnaire_essay);
            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }
            maxLength = bundle.getInt("max_length", -1);
            answerType = bundle.getString("type");
            showImageIcon = bundle.getBoolean("show_image_icon", true);
        }
        // Type falls back to "3" when the argument is missing or empty, or when there are no
        // arguments at all.
        if (StringUtils.isEmpty(answerType)) {
            answerType = "3";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog12 != null) {
            if (progressDialog12.isShowing()) {
                progressDialog12.dismiss();
            }
            progressDialog12 = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        mediaView = (QuestionMediaView) view.findViewById(R.id.medias_view);
        mediaView.setAttachmentsVisible(showImageIcon);
        if(maxLength != -1) {
            mediaView.setTitleMaxLength(maxLength);
        }
    }
}
