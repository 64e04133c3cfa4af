/*
 * Quick evaluation screen built on PublishEvaluateFragment. It shows categories passed as JSON in
 * the arguments and sends as soon as one is selected. loadCategoryData is empty, and
 * onActivityCreated shows either the parsed list or, when that is empty, the err_msg text in the
 * empty view. toggleCategory calls doSend whenever the selection is non-empty after a toggle, and
 * onResponseFailed clears the selection. closeAndBroadcast broadcasts the group number locally
 * before the base close runs, then shows a success toast.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.evaluation.teacher.PublishEvaluateFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryHolder;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 快速点评
 */
@FragmentName("PublishEvaluationQuicklyFragment")
public class PublishEvaluationQuicklyFragment extends PublishEvaluateFragment {

    private TextView emptyView;
    private ArrayList<CategoryResp.Category> categories;
    private String errorMessage;

    @Override
    protected void loadCategoryData() {

    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected boolean isFullEditorMode() {
        return false;
    }

    @Override
    protected boolean isVisualRangeShown() {
        return false;
    }

    @Override
    protected boolean hasContent() {
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
        emptyView = (TextView) view.findViewById(R.id.empty_nfc_medals);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String json = bundle.getString("categories");
            if (!StringUtils.isEmpty(json)) {
                // Malformed JSON is logged and leaves categories null, which onActivityCreated
                // then treats like an empty list.
                try {
                    categories = GsonUtil.getGson()
                            .fromJson(json, new TypeToken<ArrayList<CategoryResp.Category>>() {
                            }.getType());
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PublishEvaluationQuicklyFragment", "fromJson error", e);
                }
            }
            errorMessage = bundle.getString("err_msg");
        }
    }

    @Override
    protected View addCategoryGrid(LayoutInflater inflater, String title, List<CategoryResp.Category> categories, int size) {
        View v = super.addCategoryGrid(inflater, title, categories, size);
        // The section header of each grid is hidden after the base class builds it.
        v.findViewById(R.id.section).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void toggleCategory(String espId, CategoryResp.Category category, EvaluateCategoryFragment holder) {
        super.toggleCategory(espId, category, holder);
        // A tap that leaves at least one category selected sends at once, while a tap that clears
        // the last selection sends nothing.
        HashMap<String, CategoryResp.Category> selectedCategories = this.selectedCategories;
        if (null != selectedCategories && !selectedCategories.isEmpty()) {
            doSend();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (categories != null && !categories.isEmpty()) {
            showCategories(categories);
        } else {
            // emptyView is found in onViewCreated, which has to run before this. A null err_msg
            // shows as empty text.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(StringUtils.nullToEmpty(errorMessage));
        }
    }


    @Override
    protected synchronized void showCategories(List<CategoryResp.Category> data) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // One grid, with a null title and size 0, is added for the whole list. A null or empty
        // list adds nothing.
        if (Utility.isNotEmpty((Collection) data)) {
            addCategoryGrid(inflater, null, data, 0);
        }
    }

    @Override
    protected void onResponseFailed(Response response) {
        super.onResponseFailed(response);
        HashMap<String, CategoryResp.Category> selectedCategories = this.selectedCategories;
        // After a failure the selection is emptied, so an earlier choice is not carried into the
        // next toggle.
        if (null != selectedCategories) {
            selectedCategories.clear();
        }
    }

    @Override
    protected void closeAndBroadcast() {
        //发送一个广播，设置默认显示的班级
        Intent intent = new Intent("cn.soldalix.classtree.action.SET_PREFERED_GROUP_NUMBER");
        // The group number is broadcast locally before the base close step runs.
        intent.putExtra("group_number", getGroupNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        super.closeAndBroadcast();
        showShortToast(R.string.publish_evaluate_quickly_save_successful);

    }
}
