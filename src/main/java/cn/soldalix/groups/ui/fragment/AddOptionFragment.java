/*
 * Edits one question option in a media view and returns it to the caller as JSON, or asks to
 * delete it. onCreate reads the option JSON, title, deletable flag and option count from the
 * arguments. onViewCreated finds the media view and sets up the title bar and the delete button.
 * onActivityCreated then binds the parsed option into that view, so the view must exist before
 * binding. The confirm button checks and returns the option, the delete button confirms and
 * returns a deletion flag, and back asks before discarding input.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("AddOptionFragment")
public class AddOptionFragment extends BaseFragment implements View.OnClickListener, Selectable {

    /**
     * Shown in the title bar. Its last character is returned as the option's position, so it must
     * be non-empty when confirming.
     */
    private String title;

    /**
     * Parsed from the "text" argument. It stays null when that argument is empty, and the media
     * view is then bound with null.
     */
    private QuestionInfo.QuestionOption option;

    private OptionMediaView mediaView;

    /**
     * Read from the arguments only when option text is present; otherwise it keeps its default of
     * true.
     */
    private boolean deletable = true;

    private Button addOptionButton;
    private MessageDialog deleteDialog;

    /**
     * Number of options in the question, from the "size" argument. It stays 0 when the argument is
     * absent, which hides the delete button.
     */
    private int optionCount;

    private MessageDialog dialog;
    /**
     * Deleting is offered only while more than this many options exist, so a question keeps at
     * least two.
     */
    private int minOptionCount = 2;

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the media view holds an answer, and the cancel-edit dialog
        // then decides whether to leave. Returning false lets the host handle back normally.
        if (isOptionChanged()) {
            dialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            dialog.show();
            return true;
        }
        return false;
    }

    private boolean isOptionChanged() {
        return mediaView.hasAnswer();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_question_option, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mediaView.bindOption(this,option);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Only successful results that carry data reach the media view. Cancelled or empty results
        // fall through to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // results of the media view's own picker requests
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
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            QuestionInfo.QuestionOption option = mediaView.getOption();
            if (option == null) {
                showShortToast(R.string.question_option_content_empty);
                return;
            }

            // Text is optional when at least one media item is attached. An option with neither
            // text nor media is rejected with the same toast as a null option.
            if (StringUtils.isEmpty(option.getContent())) {
                if (option.getMedias() == null || option.getMedias().isEmpty()) {
                    showShortToast(R.string.question_option_content_empty);
                    return;
                }
            }

            Intent data = new Intent();
            data.putExtra("text", option.toJson());

            String title = this.title;
            // Example: a title ending in "B" sends position "B". An empty or null title would
            // throw here.
            data.putExtra("position", Character.toString(title.charAt(title.length() - 1)));

            setResultAndFinish(data);
        } else if (id == R.id.add_option) {
            // Repeats the limit from onViewCreated. With three options deleting goes ahead; with
            // two, the tip is shown instead.
            if (optionCount <= minOptionCount) {
                showShortToast(R.string.questionnaire_options_min_tip);
                return;
            }
            // The dialog is built once per view and then reused. onDestroyView clears it, so a new
            // view builds it again.
            if (deleteDialog == null) {
                deleteDialog = UIAction.createCommonDialog(getActivity());
                deleteDialog.setMaxProgress(R.string.del_question_option_confirm_title);
                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent result = new Intent();
                                // The caller receives only the IS_DELETED flag, with no option
                                // text.
                                result.putExtra("IS_DELETED", true);
                                setResultAndFinish(result);
                            }
                        });
                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            }
            deleteDialog.show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        String text = arg.getString("text");
        title = arg.getString("title");
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // Read after the empty-text check. An empty text therefore leaves deletable true,
        // optionCount 0 and option null.
        deletable = arg.getBoolean("IS_DELETED", true);
        option = QuestionInfo.QuestionOption.fromJson(text);

        if (arg.containsKey("size"))
            optionCount = arg.getInt("size", 0);

    }

    @Override
    public void onDestroyView() {
        // Dismisses every open dialog so none outlives its view. The delete dialog is also nulled,
        // so it is rebuilt with the next view's activity.
        super.onDestroyView();
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
        if (mediaView != null) {
            mediaView.dismissDialogs();
        }

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        mediaView = (OptionMediaView) view.findViewById(R.id.medias_view);
        int padding = (int) getResources().getDimension(R.dimen.list_padding_left);
        mediaView.setPadding(0, 0, 0, padding);


        addOptionButton = (Button) view.findViewById(R.id.add_option);
        // Example: deletable with size 3 shows the delete label, while size 2 or a missing size
        // hides the button. The click listener is set either way.
        if (deletable && optionCount > minOptionCount) {
            addOptionButton.setText(R.string.del_question_option_title);
        } else {
            addOptionButton.setVisibility(View.GONE);
        }
        addOptionButton.setOnClickListener(this);

    }
}
