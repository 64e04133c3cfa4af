/*
 * Edits one questionnaire question. A list header holds the question's own text and media, and the
 * list rows are its answer options. The options list is handed to the adapter after every change.
 * Tapping a row opens an option editor as request 17. Results for codes 257 and 258 go to the
 * tapped option's view, and results for 261 and 262 go to the header view. A handler message keeps
 * a blank option at the end whenever the last one has input. On submit, blank options are dropped,
 * file data is folded back into each option's medias, and the question JSON is returned as the
 * "text" result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.QuestionOptionAdapter;
import cn.soldalix.groups.ui.view.OptionMediaView;
import cn.soldalix.groups.ui.view.QuestionMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 功能描述: 创建问题
 *
 */

@FragmentName("AddQuestionFragment")
public class AddQuestionFragment extends PrefListFragment implements Selectable,
        QuestionOptionAdapter.OptionClickListener, QuestionOptionAdapter.ContentChangeListener {

    private QuestionMediaView questionMediaView;
    private MessageDialog deleteDialog;
    /**
     * Question type from the arguments. The values "1" and "2" pick the single- or multiple-choice
     * title in onViewCreated, and the type is set on the question at submit.
     */
    private String questionType;
    /**
     * Options shown by the adapter. When editing, this is the same list object the parsed question
     * returned from getOptions, so changes land in that question.
     */
    private List<QuestionInfo.QuestionOption> options;
    private QuestionOptionAdapter optionAdapter;
    /**
     * Option the user last tapped in onItemClick; the result of request 17 updates or removes this
     * object.
     */
    private QuestionInfo.QuestionOption selectedOption;
    private boolean isNewOption = false;
    /**
     * Parsed from the "text" argument in onCreate. Null means a new question; otherwise its
     * options are loaded for editing.
     */
    private QuestionInfo.QuestionItem question;
    /**
     * Whether attachments are offered. It is read in onCreate, before the adapter is first built,
     * because getOptionAdapter passes it to setEnabled only once.
     */
    private boolean showImageIcon;
    /**
     * Option and view recorded by onOptionClicked; results for codes 257 and 258 are applied to
     * them.
     */
    private QuestionInfo.QuestionOption currentOption;
    private static String POSITION_KEY = "position";
    /**
     * Raw ListView position of the last tapped row, header rows included. It is used in the editor
     * title and as the unit of a padding option in request 17.
     */
    private int clickedPosition;
    private OptionMediaView currentOptionView;
    private MessageDialog settingsDialog;
    private static String TYPE_KEY = "type";

    /**
     * Message 1 appends a blank option when the last option has text, files, images or medias, so
     * there is always an empty row to type into. An empty list or a blank last option leaves the
     * list as is. The adapter receives this handler too, and onActivityResult sends message 1
     * after option media changes.
     */
    private Handler handler = new Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1){
                List<QuestionInfo.QuestionOption> qs = getOptionAdapter().getItems();
                if (qs.isEmpty()) {
                    return true;
                }
                QuestionInfo.QuestionOption qo = qs.get(qs.size() - 1);
                if (hasOptionInput(qo)) {
                    qs.add(new QuestionInfo.QuestionOption());
                    getOptionAdapter().setItems(qs);
                    getOptionAdapter().notifyDataSetChanged();
                    return true;
                }
            }
            return false;
        }
    });

    /**
     * Builds the adapter once and wires this fragment as its option-click and content-change
     * listener. Later calls return the same instance, so settings given here, such as setEnabled,
     * are fixed at first use.
     */
    private QuestionOptionAdapter getOptionAdapter(){
        if (optionAdapter == null) {
            optionAdapter = new QuestionOptionAdapter(getActivity());
            optionAdapter.setFragment2(this);
            optionAdapter.setOptionClickListener(this);
            optionAdapter.setContentChangeListener(this);
            optionAdapter.setHandler(handler);
            optionAdapter.setEnabled(showImageIcon);
        }
        return optionAdapter;
    }

    /**
     * Used by onBackPressed to decide whether leaving needs a confirmation dialog.
     */
    private boolean hasQuestionContent() {
        return questionMediaView.hasContent();
    }

    /**
     * 处理提交问题
     */
    private void submitQuestion() {
        // A null question from the header view ends the submit without feedback.
        QuestionInfo.QuestionItem questionInfo = questionMediaView.getQuestion();
        if (questionInfo == null) {
            return;
        }
        questionInfo.setType(questionType);
        if (options == null || options.isEmpty()) {
            showShortToast(R.string.questionnaire_options_min_tip);
            return;
        }
        // An option is kept when it has text or a non-empty medias list; images and fileInfos
        // alone do not count here. For example, the options "A", blank, and photo-only with medias
        // keep two entries and pass the check below.
        List<QuestionInfo.QuestionOption> questionOptions = new ArrayList<>();
        for (QuestionInfo.QuestionOption qo : options) {
            if (StringUtils.isEmpty(qo.getContent())) {
                if (qo.getMedias() == null) {
                    continue;
                } else if (qo.getMedias().isEmpty()) {
                    continue;
                }
            }
            questionOptions.add(qo);
        }
        // Fewer than two kept options shows the same minimum-options tip as an empty list.
        if (questionOptions.size() < 2) {

            showShortToast(R.string.questionnaire_options_min_tip);
            return;
        }
        // Must run before setOptions and toJson so the serialized options carry medias, with
        // images and fileInfos cleared.
        prepareMediaForSubmit(questionOptions);
        questionInfo.setOptions(questionOptions);
        String questionInfoJson = questionInfo.toJson();
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        Intent intent = new Intent();
        // The caller reads the question JSON from the "text" extra.
        intent.putExtra("text", questionInfoJson);
        setResultAndFinish(intent);
    }

    /**
     * 得到该问题至少又一个有效的内容
     *
     * @param option
     * @return
     */
    private boolean hasOptionInput(QuestionInfo.QuestionOption option) {
        // True when any of text, fileInfos, images or medias is non-empty; null lists count as
        // empty.
        return !StringUtils.isEmpty(option.getContent())
                || (option.getFileInfos() != null && !option.getFileInfos().isEmpty())
                || (option.getImages() != null && !option.getImages().isEmpty())
                || (option.getMedias() != null && !option.getMedias().isEmpty());
    }

    /**
     * 填充图片 , 视频 ，文件等资源
     *
     * @param options
     */
    private void attachMediaItems(List<QuestionInfo.QuestionOption> options) {
        // Reverse of prepareMediaForSubmit, for display. Each "photo" media becomes an Image with
        // its local URI, and each "file" or "video" media becomes a FileItem with path, name and
        // size. Other types are ignored, and options without medias are skipped.
        for (QuestionInfo.QuestionOption questionOption : options) {
            ArrayList<Image> images = new ArrayList<>();
            List<Media> medias = questionOption.getMedias();
            ArrayList<FileData.FileItem> items = new ArrayList<>();
            if (medias == null) {
                continue;
            }
            for (Media media : medias) {
                String mediaType = media.getType();
                if ("photo".equals(mediaType)) {
                    Image image = new Image();
                    image.setLocalUri(media.getLocalPath());
                    images.add(image);
                } else if ("file".equals(mediaType) || "video".equals(mediaType)) {
                    FileData.FileItem item = new FileData.FileItem();
                    item.setPath(media.getLocalPath());
                    item.setName(media.getFileName());
                    item.setSize(media.getSize());
                    items.add(item);
                }
            }

            // Lists are set only when non-empty, so an option with only photos keeps whatever
            // fileInfos it already had, and the reverse.
            if (!items.isEmpty()) {
                questionOption.setFileInfos(items);
            }
            if (!images.isEmpty()) {
                questionOption.setImages(images);
            }
        }
    }

    /**
     * 转换提交给服务器的格式
     *
     * @param questionOptions
     */
    private void prepareMediaForSubmit(List<QuestionInfo.QuestionOption> questionOptions) {
        // Images are cleared first. In this class they are only derived from photo medias
        // (attachMediaItems and request 257), so dropping them loses nothing that medias lacks.
        for (QuestionInfo.QuestionOption qo : questionOptions) {
            qo.setImages((ArrayList<Image>) null);
        }
        for (QuestionInfo.QuestionOption qo : questionOptions) {
            List<Media> medias = qo.getMedias();
            // Gives every kept option a non-null medias list, so file items can be appended and
            // hasLocalMedia can scan it.
            if (medias == null) {
                medias = new ArrayList<Media>();
                qo.setMedias(medias);
            }
            List<FileData.FileItem> items = qo.getFileInfos();
            if (items != null && !items.isEmpty()) {
                for (FileData.FileItem item : items) {
                    String path = item.getPath();
                    // File items with an empty path, a file that no longer exists, or a path
                    // already present in medias are skipped.
                    if (StringUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);

                    // For example, a file item whose path already equals a media's localPath is
                    // not added a second time.
                    if (!file.exists() || hasLocalMedia(medias, path)) {
                        continue;
                    }
                    Media media = new Media();
                    // Item type 1 maps to "video" and any other type maps to "file". The size is
                    // the file's current length in bytes, written as a string.
                    media.setType(item.getType() == 1 ? "video" : "file");
                    media.setLocalPath(file.getPath());
                    media.setFileName(file.getName());
                    media.setSize(String.valueOf(file.length()));
                    media.setLocalFlag("1");
                    medias.add(media);
                }
                // Once converted, the file items are cleared and detached so only medias remain;
                // skipped items are dropped with them.
                items.clear();
                qo.setFileInfos((List<FileData.FileItem>) null);
            }
        }
    }

    /**
     * Linear scan comparing exact path strings. attachMediaItems copies file and video medias into
     * fileInfos, so without this check each such file would be appended to medias again on submit.
     */
    private boolean hasLocalMedia(List<Media> medias, String path) {
        for (Media media : medias) {
            if (path.equals(media.getLocalPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends two blank options, the minimum submitQuestion accepts, creating the list if needed,
     * then hands the list to the adapter.
     */
    protected void initEmptyOptions() {
        if (options == null) {
            options = new ArrayList<>();
        }
        for (int i = 0; i < 2; i++) {
            QuestionInfo.QuestionOption qo = new QuestionInfo.QuestionOption();
            options.add(qo);
        }
        QuestionOptionAdapter qa = getOptionAdapter();
        qa.setItems(options);
        qa.notifyDataSetChanged();
    }

    /**
     * Returns true, consuming the back press, only when the header view reports content and the
     * cancel-edit dialog is shown. Otherwise it returns false so the default back handling runs.
     */
    @Override
    public boolean onBackPressed() {
        if (hasQuestionContent()) {
            settingsDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            settingsDialog.show();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores the option view taken from the option argument, and the option saved in that view's
     * tag under the question_option_media layout id. The results of requests 257 and 258 are then
     * applied to this pair.
     */
    @Override
    public void onOptionClicked(OptionMediaView view, int position, Object option) {
        currentOptionView = (OptionMediaView) option;
        currentOption = (QuestionInfo.QuestionOption) currentOptionView.getTag(R.layout.question_option_media);
    }

    /**
     * For an option still in the list that has both images and medias, a content change clears its
     * images and removes every "photo" media. The adapter is refreshed in every case.
     */
    @Override
    public void onContentChanged(OptionMediaView view, String content) {
        QuestionInfo.QuestionOption questionOption = (QuestionInfo.QuestionOption) view.getTag(R.layout.question_option_media);
        if (options.contains(questionOption)) {
            ArrayList<Image> images = questionOption.getImages();
            List<Media> medias = questionOption.getMedias();
            if (images != null && medias != null) {
                images.clear();
                Iterator<Media> iterator = medias.iterator();
                while (iterator.hasNext()) {
                    if (StringUtils.isEqual(iterator.next().getType(), "photo")) {
                        iterator.remove();
                    }
                }
            }
        }

        getOptionAdapter().setItems(options);
        getOptionAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (question == null) { //新增空状态
            initEmptyOptions();
        } else {                //编辑选项之后的状态
            List<QuestionInfo.QuestionOption> qs = question.getOptions();
            if (qs == null || qs.isEmpty()) {
                initEmptyOptions();
            } else {
                // Uses the question's own list rather than a copy, so later edits change the
                // parsed question.
                options = qs;
                int size = options.size();
                if (size < 2) {
                    for (int i = size; i <= 2; i++) {
                        options.add(new QuestionInfo.QuestionOption());
                    }
                }
                // Fills images and fileInfos from medias so the rows can show existing
                // attachments.
                attachMediaItems(qs);
                QuestionOptionAdapter qa = getOptionAdapter();
                qa.setItems(options);
                qa.notifyDataSetChanged();
                questionMediaView.getEditView().requestFocus();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored when the fragment is detached, and non-OK results go to the
        // superclass. Cases 17 and 261/262 return on their own, while 257 and 258 fall through to
        // the shared refresh and message 1 at the end.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 17: {
                if (data == null) {
                    return;
                }
                // A delete result removes the tapped option and clears the selection.
                if (data.getBooleanExtra("IS_DELETED", false) && selectedOption != null && options != null && !options.isEmpty()) {
                    options.remove(selectedOption);
                    selectedOption = null;
                    QuestionOptionAdapter qa = getOptionAdapter();
                    qa.setItems(options);
                    qa.notifyDataSetChanged();
                    return;
                }
                String text = data.getStringExtra("text");
                String position = data.getStringExtra(POSITION_KEY);
                if (StringUtils.isEmpty(text) && StringUtils.isEmpty(position)) {
                    return;
                }
                // A missing position means 0; a non-numeric one makes Integer.valueOf throw.
                int p = StringUtils.isEmpty(position) ? 0 : Integer.valueOf(position);
                QuestionInfo.QuestionOption option = QuestionInfo.QuestionOption.fromJson(text);
                if (option == null) {
                    return;
                }
                if (options == null) {
                    options = new ArrayList<>();
                }

                // Looks for an option whose unit equals the tapped row position and whose content
                // equals the selected option's. If none exists and the returned position is 2 or
                // more, a blank option carrying that position as its unit is appended before the
                // result is applied. For example, tapping row 3 with position "3" and no matching
                // unit adds one blank option with unit "3".
                String p2 = String.valueOf(clickedPosition);
                boolean hasPosition = false;
                for (QuestionInfo.QuestionOption o : options) {
                    if (StringUtils.areEqual(o.getUnit(), p2) && StringUtils.isEqual(o.getContent(), selectedOption.getContent())) {
                        hasPosition = true;
                    }
                }

                if (p >= 2 && !hasPosition) {
                    QuestionInfo.QuestionOption qo = new QuestionInfo.QuestionOption();
                    options.add(qo);
                    qo.setUnit(String.valueOf(clickedPosition));
                }
                if (isNewOption || selectedOption == null) {
                    options.add(option);
                } else {
                    // The tapped option is edited in place, so it keeps its place in the list;
                    // only content and medias are copied from the result.
                    selectedOption.setContent(option.getContent());
                    selectedOption.setMedias(option.getMedias());
                }
                QuestionOptionAdapter qa = getOptionAdapter();
                qa.setItems(options);
                qa.notifyDataSetChanged();
            }
            return;
            case 261:
            case 262: {
                if (data == null) {
                    return;
                }
                // Results for the question header are handed to its media view.
                if (questionMediaView != null) {
                    questionMediaView.onActivityResult(requestCode, resultCode, data);
                }
            }
            return;
            case 257: {
                if (data == null || currentOptionView == null) {
                    return;
                }
                // The option view processes the result first. Its option then supplies the medias
                // that replace currentOption's, and images are rebuilt from the photo entries.
                currentOptionView.onActivityResult(requestCode, resultCode, data);
                QuestionInfo.QuestionOption question = currentOptionView.getOption();
                ArrayList<Image> images = currentOption.getImages();
                if (images == null) {
                    images = new ArrayList<>();
                }
                // An option no longer in the list is left untouched, and no refresh happens.
                if (!options.contains(currentOption)) {
                    return;
                }
                List<Media> medias = question.getMedias();
                currentOption.setMedias(medias);
                images.clear();
                for (Media media : medias) {
                    if ("photo".equals(media.getType())) {
                        Image image = new Image();
                        image.setLocalUri(media.getLocalPath());
                        images.add(image);
                    }
                }
                currentOption.setImages(images);
            }
            break;
            case 258: {
                if (currentOptionView == null) {
                    return;
                }
                currentOptionView.onActivityResult(requestCode, resultCode, data);
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                // The "text" extra is parsed as a FileItemList, and its content becomes the
                // current option's text. A missing or unparsable result stops before the refresh.
                FileData.FileItemList list = FileData.FileItemList.fromJson(text);
                if (list == null) {
                    return;
                }
                currentOption.setContent(list.getContent());
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        // Reached only from 257 and 258. It refreshes the rows, then lets the handler append a
        // blank trailing option if the edited last option now has input.
        getOptionAdapter().setItems(options);
        getOptionAdapter().notifyDataSetChanged();
        handler.sendEmptyMessage(1);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitQuestion();
        } else if (id == R.id.add_option) {
            // The dialog is created once and reused; onDestroyView dismisses it and clears the
            // reference.
            if (deleteDialog == null) {
                deleteDialog = UIAction.createCommonDialog((Context) getActivity());
                deleteDialog.setTitle(R.string.del_question_confirm_title);
                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("IS_DELETED", true);
                        setResultAndFinish(intent);
                    }
                });
                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            }
            deleteDialog.show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, since TYPE_KEY is read without a check.
        Bundle bundle = getArguments();
        questionType = bundle.getString(TYPE_KEY);
        // An empty "text" argument returns early. showImageIcon then stays false, and the soft
        // input mode from "na_sim" is not applied.
        if (bundle.containsKey("text")) {
            String text = bundle.getString("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }
            question = QuestionInfo.QuestionItem.fromJson(text);
        }
        // The "na_sim" int, 0 when absent, is passed straight to the window as its soft input
        // mode.
        int mode = bundle.getInt("na_sim");
        showImageIcon = bundle.getBoolean("show_image_icon", true);

        getActivity().getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onDestroyView() {
        // Dismisses any showing dialog and drops the references so they do not outlive the view;
        // the handler reference is cleared too.
        super.onDestroyView();
        if (settingsDialog != null) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            settingsDialog = null;
        }

        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }

        if (handler != null) {
            handler = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerCount = listView.getHeaderViewsCount();
            if ((position - headerCount) < 0) {
                return;
            }
        }
        QuestionInfo.QuestionOption q = (QuestionInfo.QuestionOption) parent.getItemAtPosition(position);
        if (q == null) {
            return;
        }

        // Keeps the raw position, header included. With one header, the first option is position
        // 1, which is also the number shown in the editor title.
        clickedPosition = position;
        String title = getString(R.string.answer_options_hint_fmt, clickedPosition);
        isNewOption = false;
        selectedOption = q;

        // Opens the option editor as request 17 with the option JSON, the title and the adapter's
        // current row count.
        Intent intent = NormalActivity.buildOptionIntent(getActivity(), selectedOption.toJson(), true, title, getOptionAdapter().getCount());
        intent.putExtra("size", getOptionAdapter().getCount());
        startActivityForResult(intent, 17);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only types "1" and "2" set a title; any other type keeps the default.
        if ("1".equals(questionType)) {
            UIAction.setTitleRes(this, R.string.questionnaire_single);

        } else if ("2".equals(questionType)) {
            UIAction.setTitleRes(this, R.string.questionnaire_multi);
        }
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headView = inflater.inflate(R.layout.questionnaire_media_view, listView, false);
        questionMediaView = (QuestionMediaView) headView.findViewById(R.id.medias_view);
        questionMediaView.setMessageType(TYPE_KEY);
        //是否显示附件
        questionMediaView.setAttachmentsVisible(showImageIcon);

        // Adds a spacer with the content background below the take_image view at the bottom of the
        // header.
        View v = new View(getActivity());
        v.setBackgroundResource(R.drawable.bg_content);
        int height = getResources().getDimensionPixelSize(R.dimen.praxis_value_bottom);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.BELOW, R.id.take_image);
        v.setLayoutParams(lp);
        questionMediaView.addView(v);
        //媒体文件 第一条 获取焦点
        EditText editText = questionMediaView.getEditView();
        if (editText != null) {
            editText.requestFocus();
        }
        int margin = (int) getResources().getDimension(R.dimen.list_padding_left);
        questionMediaView.setPadding(0, 0, 0, margin);
        // Binds the existing question, or null for a new one.
        questionMediaView.bindQuestion(this, question);
        // The header is added as not selectable. Header and footer are added before setAdapter,
        // which older platform versions require.
        listView.addHeaderView(headView, listView, false);
        // Only an existing question gets the footer. Its add_option button is relabelled as delete
        // and wired to onClick.
        if (question != null) {
            View footer = inflater.inflate(R.layout.questionnaire_footer, listView, false);
            Button btn = (Button) footer.findViewById(R.id.add_option);
            btn.setOnClickListener(this);
            btn.setText(R.string.delete_subject);
            listView.addFooterView(footer, listView, false);
        }
        listView.setAdapter(getOptionAdapter());
    }
}
