/*
 * Keeps a growing list of numbered text rows for entering dictation items. setInfo must run first,
 * as it supplies the fragment used for hint strings and creates the inflater; it seeds three rows.
 * Only the last row carries a focus listener, so focusing it appends another row, while the delete
 * buttons shrink the list but stop at two rows. getDictationContent returns the trimmed non-empty
 * entries.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 听写 编辑听写内容
 */
public class AddDictationContentView extends LinearLayout {

    private LinearLayout itemContainer;
    private LinkedList<View> itemViews;
    private BaseFragment host;

    private LayoutInflater inflater;

    public AddDictationContentView(Context context) {
        super(context);
    }

    public AddDictationContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddDictationContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddDictationContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Adds a row at the end and renumbers, so the new row becomes the only one that grows the list
     * on focus; its label is hidden and its button gets the delete icon.
     */
    private void addItem() {
        if (itemViews == null) {
            itemViews = new LinkedList<View>();
        }

        View view = inflater.inflate(R.layout.add_column_view_item, itemContainer, false);
        itemContainer.addView(view);
        itemViews.add(view);

        refreshNumbers();
        View key = view.findViewById(R.id.key);
        key.setVisibility(View.GONE);

        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.img_btn);
        deleteButton.setImageResource(R.drawable.ic_grid_item_delete);
        deleteButton.setOnClickListener(new ItemDeleteListener(view));
    }

    /**
     * Hints read 1..n in list order through the host fragment, so host must be set. The focus
     * listener goes on the last row and is removed from every other row, so only the current last
     * row triggers another add.
     */
    private void refreshNumbers() {
        int index = 1;
        for (View v : itemViews) {
            EditText text = (EditText) v.findViewById(R.id.text);
            text.setOnFocusChangeListener(index == itemViews.size() ? new AddOnFocusListener(text) : null);
            text.setHint(host.getString(R.string.dictation_content_number, index++));
        }
    }

    /**
     * Returns null when there are no rows, otherwise a list that may be empty; blank rows are
     * skipped and the rest trimmed.
     */
    public List<String> getDictationContent() {
        List<String> contentList = null;
        for (View v : itemViews) {
            if (contentList == null) {
                contentList = new ArrayList<String>();
            }
            String text = ((EditText) v.findViewById(R.id.text)).getText().toString();
            if (StringUtils.isEmpty(text)) {
                continue;
            }
            contentList.add(StringUtils.trim(text));
        }
        return contentList;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the row list on detach.
        if (itemViews != null) {
            itemViews.clear();
            itemViews = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemContainer = (LinearLayout) findViewById(R.id.root_view);
    }

    public void setInfo(BaseFragment fragment) {
        this.host = fragment;

        inflater = LayoutInflater.from(getContext());

        int itemChildCount = itemContainer.getChildCount();
        if (itemChildCount == 0) {
            // Runs for i = 1, 2, 3, giving three blank rows; a view that already has rows is left
            // as it is.
            for (int i = 1, c = 4; i < c; i++) {
                addItem();
            }
        }
    }

    /**
     * Repeats addItem's steps; after refreshNumbers the focused row is no longer last and loses
     * this listener, so each focus on the last row adds one row.
     */
    public class AddOnFocusListener implements OnFocusChangeListener {

        public AddOnFocusListener(EditText text) {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (itemViews == null) {
                    itemViews = new LinkedList<View>();
                }

                View view = inflater.inflate(R.layout.add_column_view_item, itemContainer, false);
                itemContainer.addView(view);
                itemViews.add(view);

                refreshNumbers();
                view.findViewById(R.id.key).setVisibility(View.GONE);

                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.img_btn);
                deleteButton.setImageResource(R.drawable.ic_grid_item_delete);
                deleteButton.setOnClickListener(new ItemDeleteListener(view));
            }
        }
    }

    public class ItemDeleteListener implements OnClickListener {

        private View itemView;

        public ItemDeleteListener(View v) {
            this.itemView = v;
        }

        @Override
        public void onClick(View v) {

            if (itemContainer == null) {
                return;
            }
            int itemChildCount = itemContainer.getChildCount();
            // Ignored while two or fewer rows remain, so deleting never takes the list below two
            // rows.
            if (itemChildCount <= 2) {
                return;
            }
            itemContainer.removeView(itemView);
            itemViews.remove(itemView);
            refreshNumbers();
        }
    }
}
