/*
 * Shows a read-only, numbered list of completion answers. setDataInfo parses the item's display
 * content as a JSON array of strings and adds one row per entry, labelling each with a 1-based
 * number through a format string. Before each bind, the current rows are detached into a pool, and
 * addValueView reuses pooled rows before inflating new ones. The view hides itself when the
 * content is empty, cannot be parsed, or parses to an empty list. setFromVc only affects rows
 * inflated after it is called, because pooled rows keep the background they were given when first
 * inflated.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CompletionInputValueView extends LinearLayout {
    private boolean fromVc;
    private LayoutInflater inflater;
    /**
     * Holds rows detached by recycleChildren; addValueView takes from the front of this pool, so
     * rows come back in their old on-screen order.
     */
    private ArrayList<View> recycledViews;

    public CompletionInputValueView(Context context) {
        super(context);
    }

    public CompletionInputValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompletionInputValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CompletionInputValueView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void recycleChildren() {
        if (recycledViews == null) {
            recycledViews = new ArrayList<>();
        }
        // Index 0 is removed each time until no children remain, so the pool receives the rows in
        // display order.
        while (getChildCount() > 0) {
            View view = getChildAt(0);
            removeViewAt(0);
            recycledViews.add(view);
        }
    }

    private void addValueView(String value, int index) {
        View root;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            root = recycledViews.remove(0);
        } else {
            // inflater is assigned in setDataInfo before any row is added. attachToRoot is false
            // so that the single addView at the end attaches both fresh and recycled rows the same
            // way.
            root = inflater.inflate(R.layout.comletion_value_view, this, false);
            // The background is applied only to freshly inflated rows; a recycled row keeps
            // whatever background it already had.
            if (fromVc) {
                root.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
            }
        }
        TextView keyView = (TextView) root.findViewById(R.id.key);
        TextView textView = (TextView) root.findViewById(R.id.value);
        keyView.setText(getContext().getString(R.string.praxis_completion_fmt, index));
        // A JSON null entry reaches here as a null String, and String.valueOf renders it as the
        // text "null".
        textView.setText(String.valueOf(value));
        addView(root);
    }

    public void setDataInfo(AnswerItem answerItem) {
        // Rows are pooled before the emptiness checks, so a hidden view is left with no stale
        // rows. answerItem must be non-null because it is dereferenced right after this.
        recycleChildren();
        String answerString = answerItem.getDisplayContent();
        if (StringUtils.isEmpty(answerString)) {
            setVisibility(GONE);
            return;
        }
        List<String> dataList = null;
        try {
            dataList = GsonUtil.getGson().fromJson(answerString, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            // A parse failure is only printed; dataList stays null and the view is hidden below.
            // For example, content ["a","b"] produces two rows labelled with 1 and 2.
            e.printStackTrace();
        }
        if (dataList == null || dataList.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        inflater = LayoutInflater.from(getContext());
        int index = 1;
        for (String answer : dataList) {
            addValueView(answer, index);
            index++;
        }
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }
}
