package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;

/**
 * The sub-items of a rating as tags; tapping a tag selects it (isSelect 1) or unselects it.
 * With single select, selecting a tag unselects the others. Tags are made from the item layout
 * when one is set (its root, or its first TextView, shows the name), else as plain text views.
 */
public class RatingChildsBar extends FlowLayout implements View.OnClickListener {

    private static final Integer SELECTED = 1;
    private static final Integer UNSELECTED = 0;

    private List<CategoryResp.Category> childs = new ArrayList<>();
    private boolean multiSelect = true;
    private boolean itemClickable = true;
    private boolean showOnlySelected;
    private int itemLayoutResId;

    public RatingChildsBar(Context context) {
        super(context);
    }

    public RatingChildsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingChildsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setItemClickable(boolean clickable) {
        this.itemClickable = clickable;
    }

    public void setShowOnlySelected(boolean showOnlySelected) {
        this.showOnlySelected = showOnlySelected;
        populate();
    }

    public void setItemLayoutResId(int layoutResId) {
        this.itemLayoutResId = layoutResId;
    }

    public void setChilds(List<CategoryResp.Category> childs) {
        this.childs = childs == null ? new ArrayList<CategoryResp.Category>() : childs;
        populate();
    }

    public List<CategoryResp.Category> getChilds() {
        return childs;
    }

    private static boolean isSelected(CategoryResp.Category c) {
        return SELECTED.equals(c.getIsSelect());
    }

    private void populate() {
        removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (CategoryResp.Category c : childs) {
            if (showOnlySelected && !isSelected(c)) {
                continue;
            }
            View item;
            TextView text;
            if (itemLayoutResId != 0) {
                item = LayoutInflater.from(getContext()).inflate(itemLayoutResId, this, false);
                text = findText(item);
            } else {
                text = new TextView(getContext());
                text.setPadding(pad * 2, pad, pad * 2, pad);
                item = text;
            }
            if (text != null) {
                text.setText(c.getName());
            }
            item.setSelected(isSelected(c));
            if (text != null && itemLayoutResId == 0) {
                text.setTextColor(isSelected(c) ? Color.rgb(0x1E, 0x88, 0xE5) : Color.DKGRAY);
            }
            item.setTag(c);
            if (itemClickable) {
                item.setOnClickListener(this);
            }
            addView(item);
        }
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = findText(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        CategoryResp.Category c = (CategoryResp.Category) v.getTag();
        boolean select = !isSelected(c);
        if (select && !multiSelect) {
            for (CategoryResp.Category other : childs) {
                other.setIsSelect(UNSELECTED);
            }
        }
        c.setIsSelect(select ? SELECTED : UNSELECTED);
        populate();
    }
}
