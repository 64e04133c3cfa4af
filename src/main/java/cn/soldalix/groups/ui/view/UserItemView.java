/*
 * A selectable user row that inflates its own layout in the constructor and shows a
 * SelectableItem's tag as an image, id as key, name as remark and optional value. Selection is
 * kept in three places: the view's selected state, the item's selected flag and the checkbox.
 * setSelected writes all three once data is bound. Disabling the row shows a mask view over it.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.SelectableItem;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

public class UserItemView extends FrameLayout {

    protected ImageView icon;

    protected TextView keyText;

    protected TextView valueText;

    protected TextView remarkText;

    protected ImageView arrow;

    protected ButtonDrawableCenterCheckbox checkBox;

    /**
     * The bound item, which is also written by setSelected; null until setData is called.
     */
    SelectableItem itemData;

    private View maskView;

    public UserItemView(@NonNull Context context) {
        this(context, null);
    }

    public UserItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Attaches the inflated layout to this view, so every child lookup below searches it.
        LayoutInflater.from(getContext()).inflate(R.layout.pref_item_user_select, this, true);

        checkBox = (ButtonDrawableCenterCheckbox) findViewById(R.id.checkbox);
        icon = (ImageView) findViewById(R.id.icon);
        keyText = (TextView) findViewById(R.id.key);
        valueText = (TextView) findViewById(R.id.value);
        remarkText = (TextView) findViewById(R.id.remark);
        arrow = (ImageView) findViewById(R.id.arrow);
        LinearLayout group = (LinearLayout) findViewById(R.id.group);
        maskView = findViewById(R.id.mask_view);
    }

    private void updateChecked() {
        checkBox.setChecked(itemData.isSelected());
    }

    public void setArrowVisible(boolean visible) {
        arrow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setData(final SelectableItem item) {
        // itemData is assigned before setSelected runs so that the selection is copied back to the
        // item and the checkbox.
        itemData = item;
        ImageLoader.loadImage(getContext(), itemData.getTag(), icon);
        setSelected(item.isSelected());
        keyText.setText(StringUtils.emptyIfNull(item.getId()));
        remarkText.setText(StringUtils.emptyIfNull(itemData.getName()));

        String value = item.getValue();
        // An empty value hides its text view entirely rather than showing a blank line.
        if (StringUtils.isEmpty(value)) {
            valueText.setVisibility(GONE);
        } else {
            valueText.setVisibility(VISIBLE);
            valueText.setText(value);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The mask is shown only while the row is disabled.
        maskView.setVisibility(enabled ? GONE : VISIBLE);
    }

    public void setKeyText(int textId) {
        keyText.setText(textId);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Before setData only the view's own state changes; after it, the item flag and checkbox
        // follow each call.
        if (null != itemData) {
            itemData.setSelected(selected);
            updateChecked();
        }
    }
}
