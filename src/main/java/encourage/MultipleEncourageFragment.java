/*
 * Shows a list of reward categories passed in as JSON text, grouped by parent name into a
 * three-column grid. newIntent puts the JSON under "text", onCreate reads it from the arguments,
 * and onActivityCreated parses it and hands the categories to loadCategories. There each
 * parent-name group becomes a titled section row, its item cards and an untitled spacer row. The
 * adapter's span lookup makes section rows full width and cards one column. convert binds both row
 * kinds, keeping the original height and background of reused section views in their tag so a
 * spacer binding can be undone.
 */
package encourage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.architecture.comm.adapter.BaseMultiItemFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 作用:展示传入的奖励列表
 */
@FragmentName("ShowMultipleEncourageFragment")
public class MultipleEncourageFragment extends BaseMultiItemFragment<CategoryResp.Category> {
     /**
      * Spacer row height in pixels (dp_13), set in onActivityCreated and read when binding
      * untitled section rows.
      */
     private int sectionHeight;
     private String text;

     /**
      * The text is the JSON body of the category list.
      */
     public static Intent newIntent(Context context,String text){
         return NormalActivity.createIntent(context, MultipleEncourageFragment.class).putExtra("text",text);
     }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        this.text = arguments.getString("text");
        // Empty text means nothing to show, so the screen is closed.
        if (StringUtils.isEmpty(text)) {
            finishCurrent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(R.string.evaluate);
        getView().findViewById(R.id.window).setBackgroundColor(getResources().getColor(R.color.white));
        // Parses the whole list at once; an empty list leaves the grid empty.
        CategoryResp categoryResp = CategoryResp.fromJson(text);
        List<CategoryResp.Category> categories = categoryResp.getDatas();
        if(Utility.isNotEmpty(categories)){
            loadCategories(categories);
        }
        sectionHeight = AppResources.getDimensionPixelOffset(R.dimen.dp_13);
    }

    /**
     * Groups by parent name. The key extractor also clears each item's type, and the filler wraps
     * every group as [section row titled with the key, its items, untitled section row]; e.g. key
     * "Study" with items a and b gives [Study, a, b, spacer]. Both added rows have type "1".
     */
    private void loadCategories(List<CategoryResp.Category> categories) {
        ListGrouper<String, CategoryResp.Category> grouper = new ListGrouper<String, CategoryResp.Category>();
        grouper.setItems(categories);
        grouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, CategoryResp.Category>() {
            @Override
            public String extractKey(CategoryResp.Category item) {
                item.setType(null);
                return item.getParentName();
            }
        });
        grouper.setGroupFiller(new ListGrouper.GroupFiller<String, CategoryResp.Category>() {
            @Override
            public void fill(String key, List<CategoryResp.Category> sourceItems, List<CategoryResp.Category> result) {
                CategoryResp.Category header = new CategoryResp.Category();
                header.setType("1");
                header.setParentName(key);
                result.add(header);

                result.addAll(sourceItems);

                CategoryResp.Category bottom = new CategoryResp.Category();
                bottom.setType("1");
                result.add(bottom);

            }
        });
        List<CategoryResp.Category> source = grouper.group();
        adapter.setNewData(source);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = super.createAdapter();
        ((MultiItemAdapter)adapter).setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                CategoryResp.Category category = MultipleEncourageFragment.this.adapter.getItem(position);
                if(category == null)
                    return 3;
                return category.getItemType() == 0 ? 1 : 3;
            }
        });
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(this.getActivity(), 3);
    }

    @Override
    protected void initItemTypes(SparseArray map) {
        super.initItemTypes(map);
        map.put(1, R.layout.list_section_item);
        map.put(0, R.layout.card_evaluate_grid_item);
    }

    @Override
    public void convert(BaseViewHolder helper, CategoryResp.Category item) {
        super.convert(helper, item);
        int itemType = item.getItemType();
        switch (itemType){
            // Card: a "name value" label, the logo in one of two image views chosen by
            // Utility.isOldVersion, and deduction backgrounds when the value starts with "-",
            // bonus ones otherwise, including empty.
            case 0: {
                String logo = item.getLogo();
                String valueStr = item.getValue();
                helper.setText(R.id.reward_name, String.format("%s %s", StringUtils.nullToEmpty(item.getName()), StringUtils.nullToEmpty(item.getValue())));
                boolean alpha = Utility.isOldVersion(item.getExtension(), item.getLogo());
                ImageView icon0 = (ImageView) helper.getView(R.id.icon);
                ImageView icon1 = (ImageView) helper.getView(R.id.icon1);
                ViewUtil.setVisibilityIfNotNull(icon0, alpha);
                ViewUtil.setVisibilityIfNotNull(icon1, !alpha);
                ImageLoader.displayImage(getActivity(), logo, !alpha ? icon1 : icon0, 0);

                int bgId;
                if (!StringUtils.isEmpty(valueStr) && valueStr.startsWith("-")) {
                    helper.setBackgroundRes(R.id.bg, R.drawable.bg_deduction);
                    bgId = R.drawable.bg_banner_deduction;
                } else {
                    helper.setBackgroundRes(R.id.bg, R.drawable.bg_bonus_point);
                    bgId = R.drawable.bg_banner_bonus_point;
                }
                helper.setBackgroundRes(R.id.banner, bgId);
                break;
            }
            // Section rows: a titled row keeps the view as laid out, an untitled one is shrunk
            // into a white spacer.
            case 1: {
                String categoryName = item.getParentName();
                if(StringUtils.isNotEmpty(categoryName)) {
                    helper.setText(R.id.section_title, StringUtils.nullToEmpty(categoryName));
                    View titleSection = helper.getView(R.id.section);
                    // RecyclerView reuses views, so a view bound earlier as a spacer still has the
                    // small height and white background; the tag saved then holds the original
                    // height and background, which are put back here.
                    Object[] original = (Object[]) titleSection.getTag();
                    if (original != null) {
                        ViewGroup.LayoutParams titleParams = titleSection.getLayoutParams();
                        titleParams.height = (Integer) original[0];
                        titleSection.setLayoutParams(titleParams);
                        titleSection.setBackgroundDrawable((Drawable) original[1]);
                    }
                }else {
                    View sectionView = helper.getView(R.id.section);

                    ViewGroup.LayoutParams layoutParams = sectionView.getLayoutParams();
                    // The tag is written only on the first spacer binding, before any change, so
                    // it holds the layout's own values and not the spacer ones.
                    if (sectionView.getTag() == null) {
                        sectionView.setTag(new Object[]{layoutParams.height, sectionView.getBackground()});
                    }
                    layoutParams.height = sectionHeight;
                    sectionView.setBackgroundColor(Color.WHITE);
                }
                break;
            }
        }
    }


}
