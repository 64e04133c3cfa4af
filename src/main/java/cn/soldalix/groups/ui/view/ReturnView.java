/*
 * Shows return-related actions for an order, based on its status string and the current user.
 * bindAction must run first: it sets the visibility and title for status "12" when the current
 * user is the sender, or status "9" when the current user is the executor. If the order has no
 * executor, it is looked up among message members. A click on return_view opens an action sheet
 * for status "12" and reports action "10" directly for status "9". The fields are filled in
 * onFinishInflate, so the layout must contain key and return_view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class ReturnView extends LinearLayout implements View.OnClickListener, ActionSheet.ActionSheetListener {

    public interface ReturnListener{
        void onReturnAction(MessageDetail bundle, String type, String paramType);
        void onSoldAction(MessageDetail bundle, String type);
    }

    private TextView titleText;
    private View returnView;
    private ReturnListener listener;
    private MessageDetail order;
    private ActionSheet actionPopup;

    public ReturnView(Context context) {
        super(context);
    }

    public ReturnView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReturnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReturnView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The sheet is built once and reused. A call while it is showing does nothing, and the cancel
     * item (id 2) gets no handling.
     */
    private void showActionMenu() {
        if (actionPopup != null && actionPopup.isShowing()) {
            return;
        }

        if (actionPopup == null) {
            actionPopup = new ActionSheet(getContext());
            actionPopup.setListener(this);
            actionPopup.addItem(0, R.string.menu_return);
            actionPopup.addItem(1, R.string.menu_sold);
            actionPopup.addItem(2, R.string.cancel);
        }
        actionPopup.show();
    }
    public void bindAction(MessageDetail order, String myUserId, ReturnListener listener) {
        this.order = order;
        this.listener = listener;

        // Any status other than "12" or "9", and any user who does not match, hides both this view
        // and return_view.
        String status = order.getStatus();
        if ("12".equals(status) && StringUtils.isEqual(myUserId, order.getFromUserId())) {
            setVisibility(VISIBLE);
            returnView.setVisibility(VISIBLE);
            titleText.setText(R.string.goods_return);
        } else if ("9".equals(status)) {
            String executorId = order.getExecutorId();
            if (StringUtils.isEmpty(executorId)) {
                // The first executor member found is written back onto the order, so later binds
                // skip this query.
                ArrayList<ContentQueries.MessageMember> members = ContentQueries.MessageMember.listMembersByType(ClassTreeContract.MmUris.mmUri, getContext(), order.getMsgId(), myUserId, "executor");
                executorId = members == null || members.isEmpty() ? null : members.get(0).getMuId();
                order.setExecutorId(executorId);
            }
            if (StringUtils.isEmpty(executorId)) {
                setVisibility(GONE);
                returnView.setVisibility(GONE);
            } else {
                if (StringUtils.isEqual(myUserId, executorId)) {
                    setVisibility(VISIBLE);
                    returnView.setVisibility(VISIBLE);
                    titleText.setText(R.string.confirm_return);
                } else {
                    setVisibility(GONE);
                    returnView.setVisibility(GONE);
                }
            }
        } else {
            setVisibility(GONE);
            returnView.setVisibility(GONE);
        }
    }

    @Override
    public void onActionSheetItemClick(ActionSheet bar, ActionSheet.ActionSheetItem item) {
        // Only events from this view's own sheet are handled. Return reports type "9"; sold passes
        // only the order type.
        if (actionPopup == bar) {
            switch (item.getId()) {
                case 0:
                    listener.onReturnAction(order,"9", order.getType());
                    break;
                case 1:
                    listener.onSoldAction(order, order.getType());
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before bindAction, or without a listener, are ignored.
        if (listener == null) return;
        if (order == null) return;
        String status = order.getStatus();
        if ("12".equals(status)) {
            showActionMenu();
        } else if ("9".equals(status)) {
            listener.onReturnAction(order, "10", order.getType());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before bindAction, which uses both views.
        titleText = (TextView) findViewById(R.id.key);
        returnView = findViewById(R.id.return_view);
        returnView.setOnClickListener(this);
    }
}
