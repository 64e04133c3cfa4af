/*
 * Shows a course synopsis with an enter-course button and lets the user pick a grade from the
 * categories that the synopsis carries. When the synopsis loads, its description fills the web
 * view and the first category becomes the selected grade, shown as the subtitle. The right title
 * button turns the category list into JSON and opens the grade picker for a result. The JSON it
 * returns replaces the selected grade. The enter button opens a message search for this group and
 * message, with the selected grade's name as subtitle.
 */
package cn.soldalix.architecture.practise_calligraphy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm_curriculum.BaseCurriculumSynopsisFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AppResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 提升练字功力
 */
@FragmentName("PractiseCalligraphyFragment")
public class PractiseCalligraphyFragment extends BaseCurriculumSynopsisFragment {

    /**
     * Categories from the last loaded synopsis; null until a synopsis with app info has loaded,
     * and while null the right title button opens nothing.
     */
    private List<CategoryResp.Category> categories;
    /**
     * Set to the first category on load and replaced by the picker's result; null while no
     * categories have loaded.
     */
    private CategoryResp.Category selectedCategory;//选择的年级

    @Override
    protected void onSynopsisLoaded(AppResp data) {
        AppResp.AppInfo2 aInfo = data.getApp();
        // With no app info the page is left as it was and no categories are stored.
        if (aInfo == null) {
            return;
        }
        String introduce = aInfo.getDescription();//简介
        Utility.loadHtmlContent(webView, introduce);
        subscribeButton.setText(R.string.enter_course);
        subscribeButton.setVisibility(View.VISIBLE);
        indexView.setVisibility(View.GONE);
        this.categories = aInfo.getCategories();
        // By here the description and button are already set, so an empty category list only
        // leaves the subtitle unshown and no grade selected.
        if (Utility.isEmpty(categories)) {
            return;
        }
        subTitleView.setVisibility(View.VISIBLE);

        // Defaults to the first grade, so entering the course before picking still sends a grade
        // name.
        selectedCategory = categories.get(0);
        UIAction.setSubTitleText(this, selectedCategory.getName());
    }

    @Override
    protected void onTitleRightClick(View v) {
        super.onTitleRightClick(v);
        if (categories == null) {
            return;
        }
        // The whole list travels to the picker as one JSON string; REQUEST_CODE ties the answer
        // back to onActivityResult.
        startActivityForResult(SelectGradeWithJsonFragment.createIntent(getActivity(), GsonUtil.getGson().toJson(categories)), REQUEST_CODE);
    }

    private static final int REQUEST_CODE = 34;//请求码

    @Override
    protected void onSubscribeClick(View view) {
        super.onSubscribeClick(view);
        //进入课程
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        // Search type, message type and the launch extra below are fixed values passed as they
        // stand; msgId is sent as the parent id.
        searchParams.setSearchType(7);
        searchParams.setMessageType("1242");
        searchParams.setParentId(msgId);
        searchParams.setTitle(title);
        // The selected grade is the subtitle; with no grade (an empty category list) there is none.
        searchParams.setSubTitle(selectedCategory == null ? null : selectedCategory.getName());
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
        intent.putExtra("from_where", "1241");
        this.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment is detached; returning early keeps it from
        // touching views or resources it no longer has.
        if (!isAdded()) {
            return;
        }
        // Only successful results that carry data are handled here; cancelled or empty results go
        // to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE://选择年级
                    // The picker sends the chosen category back as JSON under "text"; the subtitle
                    // changes only when that JSON gives a non-null category.
                    selectedCategory = CategoryResp.Category.fromJson(data.getStringExtra("text"));
                    if (selectedCategory != null) {
                        UIAction.setSubTitleText(this, selectedCategory.getName());
                    }
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the right title button with this fragment as its handler.
        UIAction.setRightTitleButton(view, R.string.select_evalu_stu_switch, this);
    }
}
