/*
 * Publishes a class medal for a single chosen group by reusing the evaluation publishing screen.
 * createIntent packs the group into the intent as JSON, and onCreate reads it back. Medals are
 * requested for groupNumber2 and shown in the grid, where only one can be selected at a time.
 * buildMessage turns the selection into a message whose body lists the group and medal and whose
 * extension carries the chosen category.
 */
package cn.soldalix.architecture.classmedal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import app.evaluation.teacher.PublishEvaluateFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryBatch;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 发表班级勋章
 */

@FragmentName("PublishClassMedalFragment")
public class PublishClassMedalFragment extends PublishEvaluateFragment {
    /**
     * groupInfo must not be null, because its JSON is stored under "group_info" for onCreate to
     * parse.
     */
    public static final Intent createIntent(Context context, String groupId, String groupName, String groupNumber,
                                                   String mediaType, GroupInfo groupInfo) {
        Intent intent = NormalActivity.newIntent(context, PublishClassMedalFragment.class);
        NormalActivity.putGroupExtras(intent, groupId, groupNumber, groupName, null);
        intent.putExtra("message_type", mediaType);
        NormalActivity.applyWindowOptions(intent);
        NormalActivity.applyTitleOptions(intent);
        NormalActivity.setIntentMode(intent, 2);
        intent.putExtra("group_info", groupInfo.toJson());
        return intent;
    }

    @Override
    protected void onMedalLayoutReady(LinearLayout gridLayout) {
        super.onMedalLayoutReady(gridLayout);
        refreshGridItems();
    }

    @Override
    protected void toggleIdInList(ArrayList<String> ids, String requestKey, CategoryResp.Category category) {
        // Keeps at most one id. With ids [a], tapping b gives [b] and selects b; tapping b again
        // gives [] and clears both selected fields.
        if (selectedCategory != null && ids.contains(requestKey)) {
            ids.remove(requestKey);
            selectedMedalId = null;
            selectedCategory = null;
        } else {
            if (Utility.isNotEmpty(ids)) {
                ids.clear();
            }
            ids.add(requestKey);
            selectedMedalId =  requestKey;
            selectedCategory = category;
        }
    }

    @Override
    protected Message buildMessage(boolean isExit) {
        // The selection check comes before the draft check, so a missing medal shows a toast even
        // when no draft exists, while a null draft returns null silently.
        Message msg = restoreDraft();
        if (StringUtils.isEmpty(selectedMedalId)) {
            showShortToast(R.string.publish_evaluate_err_empty_selected_medal);
            return null;
        }

        if (msg == null){
            return null;
        }

        // The body is a one-element list holding the chosen group's id and the medal id; the
        // extension is a separate batch holding just the selected category.
        ArrayList<CategoryBatch> batches = new ArrayList<>();
        CategoryBatch batch = new CategoryBatch();
        batches.add(batch);
        batch.setGroupId(groupInfo.getGroupId());
        batch.setCategoryId(selectedMedalId);
        Gson gson = GsonUtil.getGson();
        msg.setMsgJson(gson.toJson(batches));
        CategoryBatch batch1 = new CategoryBatch();
        batch1.addData(selectedCategory);
        msg.setExtensionType(gson.toJson(batch1));
        msg.setType("114401");
        return msg;
    }

    @Override
    protected CategoryResp saveDraft() {
        // Reads the cached medal categories for the current user and group, stored under a file
        // name built with the "1144" key.
        String requestKey = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber2, null, null, null, null, null, "1144");
        return Utility.readCacheFile(getActivity(), getCurrentUserId(), requestKey, CategoryResp.class);
    }

    @Override
    public String clearGridDeleteMode() {
        return "70";
    }

    @Override
    protected void requestCategories() {
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getClassMedals(groupNumber2, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String groupInfoStr = getArguments().getString("group_info");
        if (StringUtils.isEmpty(groupInfoStr)) {
            finishCurrent();
        }

        groupInfo = GroupInfo.fromJson(groupInfoStr);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The recipient list and footer from the base screen are hidden, since the recipient is
        // the single chosen group.
        usersTextView.setVisibility(View.GONE);
        view.findViewById(R.id.footer).setVisibility(View.GONE);
    }

    private GroupInfo groupInfo;
    /**
     * Holds the same single id that toggleIdInList keeps in the list; null means nothing is
     * selected.
     */
    private String selectedMedalId;
    private CategoryResp.Category selectedCategory;
}
