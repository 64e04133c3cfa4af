/*
 * Renders correction entries as key/value rows and forwards row taps to a listener. setData stores
 * the listener, praxis id and question, moves the current children into a recycle pool, then
 * either hides the view for a null or empty list or builds one row per entry, reusing pooled views
 * before inflating new ones. Each row's clickable area carries its entry as a tag, which onClick
 * reads to report the entry's type together with the stored praxis id and question. setFromVc must
 * be called before setData to affect the background of newly inflated rows.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PraxisCorrectView extends LinearLayout implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(String praxisId, String optionId, Question praxis);
    }

    private ItemClickListener listener;

    private String praxisId;
    private LayoutInflater inflater;

    private Question praxis;
    private boolean fromVc;

    public PraxisCorrectView(Context context) {
        super(context);
    }

    public PraxisCorrectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisCorrectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisCorrectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Pool of detached rows, created on first use; recycleChildren fills it and addCorrectItem
     * takes rows from the front.
     */
    private ArrayList<View> recycledViews;

    private void recycleChildren() {
        // Always removes index 0, so the loop ends once the layout is empty; three rows, for
        // example, leave the pool holding those three views in their old order.
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);

            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(child);
        }
    }

    private void addCorrectItem(Question.QuestionData data) {
        View view = null;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            view = recycledViews.remove(0);
        }

        if (view == null) {
            // The vc background is applied only to freshly inflated rows; a reused row keeps
            // whatever background it already had.
            view = inflater.inflate(R.layout.pref_item_a_none_divider, this, false);
            if (fromVc) {
                view.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
            }
        }


        View item = view.findViewById(R.id.item);
        item.setOnClickListener(this);

        TextView keyView = (TextView)view.findViewById(R.id.key);
        TextView valueView = (TextView)view.findViewById(R.id.value);

        item.setTag(data);
        // Type "2" takes the link colour (the user's colour if one is configured) and type "3"
        // takes the warning colour; any other type leaves the value colour unchanged, which on a
        // reused row is the colour from its previous entry.
        if ("2".equals(data.getType())) {
            int color = getContext().getResources().getColor(R.color.link_text);
            final UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                color = userInfo.resolveLinkColor(getContext());
            }
            valueView.setTextColor(color);
        } else if ("3".equals(data.getType())) {
            int color = getResources().getColor(R.color.text_warn);
            valueView.setTextColor(color);
        }
        keyView.setText(StringUtils.nullToEmpty(data.getKey()));
        valueView.setText(StringUtils.nullToEmpty(data.getValue()));

        addView(view);
    }


    public void setData(String praxisId, Question praxis, List<Question.QuestionData> correctItems, ItemClickListener listener) {
        this.listener = listener;
        this.praxisId = praxisId;
        this.praxis = praxis;
        recycleChildren();
        // Recycling runs before the empty check, so an empty update still clears the old rows.
        if (correctItems == null || correctItems.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        // addCorrectItem needs this inflater, and none of the constructors set it.
        inflater = LayoutInflater.from(getContext());
        for (Question.QuestionData data : correctItems) {
            addCorrectItem(data);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.item) {
            if (listener == null) {
                return;
            }

            final Question.QuestionData correctItem = (Question.QuestionData) v.getTag();
            if (correctItem == null) {
                return;
            }

            // The entry's type is passed in the optionId slot of the callback.
            this.listener.onItemClick(praxisId, correctItem.getType(), praxis);
        }
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }
}
