/*
 * A non-scrolling three-column grid of encouragement items for one category. setData stores the
 * category and clears the cached JSON. When the category has sub-items, it creates the adapter and
 * grid manager on first use and loads the list. CategoryAdapter draws each item with its name and
 * value, an icon chosen by Utility.isOldVersion, and deduction or bonus backgrounds by the sign of
 * the value. A click opens a reward popup, or at position 8 a full page built from the category's
 * JSON.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.fragment.ResourceMessageHelper;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import encourage.MultipleEncourageFragment;

import java.util.List;

/**
 * 多维度评价视图
 */

public class MultipleEncourageView extends RecyclerView implements BaseQuickAdapter.OnItemClickListener {



    private Context context;
    private CategoryAdapter adapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private CategoryResp.Category category;
    private String categoryJson;

    public MultipleEncourageView(Context context) {
        super(context);
    }

    public MultipleEncourageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleEncourageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // context and recyclerView are assigned only here, so setData and onItemClick rely on the
        // view having been inflated from a layout.
        context = getContext();
        recyclerView = this;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        CategoryResp.Category subCategory = this.adapter.getItem(position);
        // Position 8 is the ninth cell. It starts the activity from
        // MultipleEncourageFragment.newIntent with the whole category as JSON, serialized once per
        // setData and then reused.
        if(position == 8){
            if(StringUtil.isBlank(categoryJson)){
                categoryJson = category.toJson();
            }
            context.startActivity(MultipleEncourageFragment.newIntent(context, categoryJson));

        }
        else {
            ResourceMessageHelper.showRewardPopup(subCategory, context);
        }
    }

    /**
     * 更新激励项
     * @param category 激励项
     */
    public void setData(CategoryResp.Category category){
        this.category = category;
        // Resetting the cached JSON makes the next position-8 click serialize the new category.
        this.categoryJson = null;
        // A null category, or one with no sub-items, returns early and leaves the previous adapter
        // data shown.
        if(this.category == null){
            return;
        }
        List<CategoryResp.Category> list = this.category.getDatas();
        if(Utility.isEmpty(list)){
            return;
        }
        if(this.adapter == null) {
            this.adapter = new CategoryAdapter();
            layoutManager = new GridLayoutManager(getContext(), 3);
            this.adapter.setOnItemClickListener(this);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);
        this.adapter.setNewData(list);

    }


    @Override
    public boolean startNestedScroll(int axes) {
        return false;
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return false;
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
    }

    @Override
    public void stopNestedScroll(int type) {
        super.stopNestedScroll(type);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return false;
    }

    private class CategoryAdapter extends SimpleAdapter<CategoryResp.Category>{

        public CategoryAdapter() {
            super(R.layout.card_evaluate_grid_item, null);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, CategoryResp.Category item) {
            super.convert(helper, item);
            if(item != null){
                String imageUri = item.getLogo();
                String value = item.getValue();
                // Name and value are joined with a space, e.g. name "Focus" and value "+1" give
                // "Focus +1".
                helper.setText(R.id.reward_name, String.format("%s %s", StringUtil.nullToEmpty(item.getName()), StringUtil.nullToEmpty(item.getValue())));
                // isOldVersion decides which of the two icon views is visible and receives the
                // logo.
                boolean isOldVersion = Utility.isOldVersion(item.getExtension(), item.getLogo());
                ImageView icon = helper.getView(R.id.icon);
                ImageView icon1 = helper.getView(R.id.icon1);
                ViewUtil.setVisibilityIfNotNull(icon,isOldVersion);
                ViewUtil.setVisibilityIfNotNull(icon1,!isOldVersion);
                ImageLoader.load(mContext, imageUri, !isOldVersion ? icon1 : icon, 0);
                int bgResId,bannerResId;
                // A value starting with "-" picks the deduction backgrounds, so "-2" counts as a
                // deduction while "3", blank or null count as a bonus.
                if(!StringUtil.isBlank(value) && value.startsWith("-")){
                    bgResId = R.drawable.bg_deduction;
                    bannerResId = R.drawable.bg_banner_deduction;
                }
                else {
                    bgResId = R.drawable.bg_bonus_point;
                    bannerResId = R.drawable.bg_banner_bonus_point;
                }
                helper.setBackgroundRes(R.id.bg,bgResId);
                helper.setBackgroundRes(R.id.banner,bannerResId);

            }
        }
    }
}
