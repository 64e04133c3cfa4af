/*
 * Shows a vertical list of category reward cards, one encourage_item row per category, and hides
 * itself when the list is null or empty. setCategorys first moves every current row into a pool,
 * then addCategoryView fills each row from that pool or by inflating, so rows are reused across
 * calls. Margin, sizes and colours are set on every bind because a pooled row still carries its
 * previous category's values. Tapping a row opens the reward popup for the category stored in its
 * tag.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.ResourceMessageHelper;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EncourageView extends LinearLayout {
    public EncourageView(Context context) {
        super(context);
    }

    public EncourageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EncourageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EncourageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Removes children from index 0 once per child counted at the start and appends each to the
     * pool in order; the pool is created on first use.
     */
    private void recycleChildViews() {
        for (int i = getChildCount(); i > 0; i--) {
            View v = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(v);
        }
    }

    private ArrayList<View> recycledViews;
    /**
     * Binds one category to a pooled or freshly inflated row and appends it; position only decides
     * the top margin, so the first row gets 0 and later rows get card_message_margin_top, and the
     * explicit 0 clears a margin a pooled row may still carry.
     */
    private void addCategoryView(CategoryResp.Category category, int position) {
        View view;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            view = recycledViews.remove(0);
        } else {
            // Inflating against this layout without attaching gives LinearLayout.LayoutParams,
            // which the cast below relies on.
            view = LayoutInflater.from(getContext()).inflate(R.layout.encourage_item, this, false);
        }
        LinearLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
        if (position > 0) {
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.card_message_margin_top);
        } else {
            lp.topMargin = 0;
        }
        view.setLayoutParams(lp);
        View bg = view.findViewById(R.id.bg);
        TextView name = (TextView) view.findViewById(R.id.name);
        ImageView iconEncourage = (ImageView) view.findViewById(R.id.icon_encourage);
        TextView parentName = (TextView) view.findViewById(R.id.parent_name);
        TextView value = (TextView) view.findViewById(R.id.value);
        String logo = category.getLogo();
        name.setText(StringUtil.nullToEmpty(category.getName()));
        ImageLoaderUtils.displayEvaluationImage(iconEncourage, logo);
        String parent = StringUtil.nullToEmpty(category.getParentName());
        parentName.setText(parent);
        value.setText(StringUtil.nullToEmpty(category.getValue()));
        Resources resources = getResources();
        // Texts of up to six characters use ts_28 and longer ones ts_26; a seven-character parent
        // name, for example, gets ts_26, and a value that StringUtil.isEmpty treats as empty also
        // gets ts_26.
        parentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.length() <= 6
                ? resources.getDimension(R.dimen.ts_28)
                : resources.getDimension(R.dimen.ts_26));
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                !StringUtil.isEmpty(category.getValue()) && category.getValue().length() <= 6
                ? resources.getDimension(R.dimen.ts_28)
                : resources.getDimension(R.dimen.ts_26));

        int color;
        // A value starting with a minus sign, such as "-5", gets the red background and the
        // warning colour; any other value, such as "12", gets the normal background and link_text,
        // replaced by the user's link colour when UserInfo has one set.
        if (!StringUtil.isEmpty(category.getValue()) && category.getValue().startsWith("-")) {
            bg.setBackgroundResource(R.drawable.bg_red_radius);
            color = getResources().getColor(R.color.text_warn);
        } else {
            bg.setBackgroundResource(R.drawable.bg_radius);
            color = getContext().getResources().getColor(R.color.link_text);
            UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null && !StringUtil.isEmpty(userInfo.getLinkColor())) {
                color = userInfo.resolveLinkColor(getContext());
            }
        }
        value.setTextColor(color);
        addView(view);
        // The listener reads the category back from the clicked view's tag.
        view.setTag(category);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryResp.Category category = (CategoryResp.Category) v.getTag();
                ResourceMessageHelper.showRewardPopup(category, getContext());
            }
        });
    }

    public void setCategorys(List<CategoryResp.Category> categorys) {
        if (categorys == null || categorys.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        setOrientation(VERTICAL);
        recycleChildViews();
        int position = 0;
        for (CategoryResp.Category c : categorys) {
            addCategoryView(c, position++);
        }
    }
}
