/*
 * Message list for a public class detail that adds a title row above the messages and an optional
 * summary-evaluation button. onCreate reads the template and parent ids from the arguments and
 * sets fromWhere. onViewCreated shows create_btn only when options exist, the group number is set
 * and options carry no tip text. The loader built in onCreateLoader feeds onLoadFinished, which
 * for loader 1 puts a MessageDetail of type "-1001" first, titled from the content record of
 * classId. Tapping the button opens the template screen through NormalActivity and closes this
 * one.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 新的公开课～～专用List
 */
@FragmentName("PublicClassDetailMessageFragment")
public class PublicClassDetailMessageFragment extends SearchMessageFragment {
    private Button create_btn;
    private String sourceId;
    private String classId;
    private boolean hasSourceId;
    private ArrayList<String> loadedItems;
    private String templateId;

    /**
     * Does nothing unless both templateId and vcParentId are set. Otherwise it starts the template
     * intent with the current group fields and finishes the current screen.
     */
    private void unregisterReceivers() {
        if (!StringUtils.isEmpty(templateId) && null != vcParentId) {
            startActivity(NormalActivity
                    .buildTemplateIntent(getActivity(), templateId, vcParentId, groupNumber,
                            groupName, sourceId, groupId, groupType));
            finishCurrent();
        }
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // classId and loadedItems are set only when options and a group number exist, so
        // onLoadFinished can query the title with a null classId, and onDestroyView checks
        // loadedItems for null.
        if (null != options && !StringUtils.isEmpty(groupNumber)) {
            classId = options.getParentId();
            loadedItems = new ArrayList<>();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The create button is handled here and not passed on; every other click goes to the base
        // class.
        if (id == R.id.create_btn) {
            unregisterReceivers();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            templateId = bundle.getString("template_id");
            vcParentId = bundle.getString("parent_id");
            bundle.getString("class_speak_teacher_id");
            bundle.getBoolean("class_is_open_anonymous", false);
        }
        fromWhere = "1192";
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        MessageListLoader2.ReplyMessageListLoader loader = new MessageListLoader2.ReplyMessageListLoader(getActivity(), groupId, groupNumber,
                getCurrentUserId(),
                false, true, false, false, getContentUri());
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setGroupMode(groupMode);
        loader.setExcludedTypes(getExcludedTypes());
        loader.setPendingIds(pendingIds);
        // Only mode 17 of the options turns on setLastCountOrder on the loader.
        if (null != options && options.getMode() == 17) {
            loader.setLastCountOrder(true);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != loadedItems) {
            loadedItems.clear();
        }
        getCourseInfoStore();

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 1) {
            ArrayList<MessageDetail> list = (ArrayList<MessageDetail>) data;
            if (list != null && !list.isEmpty()) {
                // A new list is built so the title row sits at index 0 ahead of all loaded
                // messages, and the loader's own list is left unchanged.
                ArrayList<MessageDetail> items = new ArrayList<MessageDetail>();
                String title = ContentQueries.ContentRecord.queryTitle(getActivity(),
                        MessageManager.getGroupMessageUri(groupNumber), classId, getCurrentUserId());
                MessageDetail l = new MessageDetail();
                l.setTitle(StringUtils.nullToEmpty(title));
                l.setType("-1001");
                items.add(0, l);
                items.addAll(list);
                data = items;
            } else {
                // A null or empty result hides the load-more control, and the data passes through
                // unchanged.
                refreshListView.setLoadMoreVisible(false);
            }

        }
        // Every loader result, changed or not, reaches the base handler.
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != options && !StringUtils.isEmpty(groupNumber)) {
            sourceId = options.getMessageType();
            // Any non-empty tip text counts as having a source id and keeps the create button
            // hidden.
            hasSourceId = !StringUtils.isEmpty(options.getTipText());
            if (!hasSourceId) {
                create_btn = (Button) view.findViewById(R.id.create_btn);
                create_btn.setVisibility(View.VISIBLE);
                create_btn.setText(R.string.summary_evaluation);
                create_btn.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void setupEmptyView(View view) {
        super.setupEmptyView(view);
        UIAction.setEmptyIcon(view, R.drawable.ico_commoneuse);
        UIAction.setEmptyTextRes(view, R.string.empty_evaluate_content);
    }
}
