/*
 * Shows the dictation content passed in the "extension_json" argument as a numbered list of each
 * question's explanation. onCreate parses the JSON once to check it and finishes the screen if it
 * cannot be parsed or holds no questions. onViewCreated prepares the layout by hiding the progress
 * and web views and showing the content text. onActivityCreated then parses the JSON again and
 * fills the text.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 听写——查看听写内容详情
 */
@FragmentName("DictationContentMessageFragment")
public class DictationContentMessageFragment extends BaseFragment implements View.OnClickListener {

    private String groupName;
    private String extensionJson;
    private ExpandTextView contentText;
    private List<Question> contentItems;

    /**
     * Numbers follow each item's position, not the count of shown items. count rises for every
     * non-null question, even one with an empty explanation. For example, explanations "a", "" and
     * "c" produce entries numbered 1 and 3. Null questions are skipped without advancing the
     * count.
     */
    private String buildContentText(String extensionJson) {
        if (StringUtils.isEmpty(extensionJson)) {
            return "";
        }
        PushContent contents = PushContent.parse(extensionJson);
        if (contents == null) {
            return "";
        }
        List<Question> contentItems = contents.getQuestions();
        if (contentItems == null || contentItems.isEmpty()) {
            return "";
        }
        StringBuilder builder = null;
        int count = 1;
        for (Question item : contentItems) {
            if (item == null) {
                continue;
            }
            String content = item.getExplain();
            if (!StringUtils.isEmpty(content)) {
                // A newline separates each shown item from the one shown before it.
                if (builder == null) {
                    builder = new StringBuilder();
                } else {
                    builder.append("\n");
                }
                builder.append(getString(R.string.dictation_content_count,count,content));
            }
            count++;
        }
        if (builder != null) {
            return builder.toString();
        }
        return "";
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.push_set_model_esssay_message_detial_view, container, false);
    }

    /**
     * contentText is assigned in onViewCreated, which Android calls before onActivityCreated.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contentText.setText(StringUtils.nullToEmpty(buildContentText(extensionJson)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn: {//返回
                getActivity().onBackPressed();
                break;
            }
        }
    }

    /**
     * Missing arguments or an empty extension_json leave the screen open with empty text. Only
     * JSON that fails to parse or has no questions finishes it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        if (args.containsKey("group_name")) {
            groupName = args.getString("group_name");
        }
        if (args.containsKey("extension_json")) {
            extensionJson = args.getString("extension_json");
        }
        if (StringUtils.isEmpty(extensionJson)) {
            return;
        }
        PushContent contents = PushContent.parse(extensionJson);
        if (contents == null) {
            finishCurrent();
            return;
        }
        // Stored here only to check for emptiness; buildContentText parses the JSON again.
        contentItems = contents.getQuestions();
        if (contentItems == null || contentItems.isEmpty()) {
            finishCurrent();
        }
    }

    /**
     * The layout is shared with other detail screens, so only the section header and the content
     * text are made visible, and the progress and web views are hidden.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.dictation_detail_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        view.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
        view.findViewById(R.id.progress).setVisibility(View.GONE);
        view.findViewById(R.id.webview).setVisibility(View.GONE);
        View sectionHeader = view.findViewById(R.id.section_view);
        sectionHeader.setVisibility(View.VISIBLE);
        ((TextView) sectionHeader.findViewById(R.id.section_title)).setText(R.string.dictation_content);

        contentText = (ExpandTextView) view.findViewById(R.id.content_text);
        contentText.setVisibility(View.VISIBLE);
    }
}
