package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.MessageViewHolder;
import cn.soldalix.groups.utils.TimeFormatUtil;

/**
 * The rows of a message list (ListView): each row is the card layout bound through a
 * {@link MessageHolder}. Rows come from loaded {@link MessageItem}s or, for server lists, from
 * {@link MessageDetail}s.
 */
public class MessageListAdapter extends BaseAdapter {

    /** The holder a card row keeps in its tag. */
    public static class MessageHolder extends MessageViewHolder {
        public MessageHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private List<MessageItem> items;
    private List<MessageDetail> details;
    private HashMap<String, GroupApp> appMap;
    private int itemLayout = R.layout.card_message_list_item;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener keyActionListener;
    private Uri messagesUri;
    private String groupNumber;
    private String extraParam;
    private String userType;
    private boolean reviewEnabled;
    private boolean manager;
    private boolean likeCountMode;
    private boolean fromSearch;
    private boolean showActions = true;
    private boolean showGroupName = true;
    private boolean showCategory = true;
    private boolean showReadCount;
    private boolean showSource;
    private boolean showLabel;
    private boolean simpleMode;
    private boolean remarkMode;
    private boolean waitingApproval;
    private boolean expenditureMode;
    private boolean fileMode;
    private ApprovalView.ApprovalListener approvalListener;

    public MessageListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Puts a header view into a card frame: the view gets a card background and, when margin is
     * set, the list's side margins. Returns the frame to add in the view's place.
     */
    public static View wrapCard(Context context, View view, boolean margin, int bottomMargin) {
        FrameLayout card = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (margin) {
            int side = (int) (8 * context.getResources().getDisplayMetrics().density);
            lp.setMargins(side, 0, side, bottomMargin);
        }
        card.addView(view, lp);
        return card;
    }

    public void setItems(ArrayList<MessageItem> items) {
        this.items = items;
    }

    public void setData(ArrayList<MessageDetail> details) {
        this.details = details;
    }

    /** A search reset passes null: the rows are dropped. */
    public void setCursor(Cursor cursor) {
        if (cursor == null) {
            items = null;
            details = null;
        }
    }

    public void setAppMap(HashMap<String, GroupApp> appMap) {
        this.appMap = appMap;
    }

    public void setItemLayout(int layoutId) {
        this.itemLayout = layoutId;
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        this.actionClickListener = listener;
    }

    /**
     * Taps on a card's action buttons (key_action_one/two), each tagged with its message as stored
     * under messagesUri in the group.
     */
    public void setOnKeyActionClickListener(View.OnClickListener listener, Uri messagesUri, String groupNumber) {
        this.keyActionListener = listener;
        this.messagesUri = messagesUri;
        this.groupNumber = groupNumber;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setReviewEnabled(boolean reviewEnabled) {
        this.reviewEnabled = reviewEnabled;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public void setLikeCountMode(boolean likeCountMode) {
        this.likeCountMode = likeCountMode;
    }

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public void setShowGroupName(boolean showGroupName) {
        this.showGroupName = showGroupName;
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    public void setShowReadCount(boolean showReadCount) {
        this.showReadCount = showReadCount;
    }

    public void setShowSource(boolean showSource) {
        this.showSource = showSource;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /** Rows without the action bar. */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    public void setRemarkMode(boolean remarkMode) {
        this.remarkMode = remarkMode;
    }

    public void setWaitingApproval(boolean waitingApproval) {
        this.waitingApproval = waitingApproval;
    }

    public void setExpenditureMode(boolean expenditureMode) {
        this.expenditureMode = expenditureMode;
    }

    /** Rows of a group's files list: each names its message's files where other lists show the text. */
    public void setFileMode(boolean fileMode) {
        this.fileMode = fileMode;
    }

    public void setApprovalListener(ApprovalView.ApprovalListener listener) {
        this.approvalListener = listener;
    }

    @Override
    public int getCount() {
        if (details != null) {
            return details.size();
        }
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (details != null) {
            return details.get(position);
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
            holder = new MessageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        Object item = getItem(position);
        String name;
        String title;
        String content;
        long time;
        String type;
        int likeCount = 0;
        String groupName = null;
        if (item instanceof MessageDetail) {
            MessageDetail d = (MessageDetail) item;
            name = d.getFromUserName();
            title = d.getTitle();
            content = d.getContent();
            time = d.getCreateTime();
            type = d.getType();
        } else {
            MessageItem m = (MessageItem) item;
            name = m.getUserName();
            title = m.getTitle();
            content = fileMode && m.getAttachments() != null ? fileNames(m) : m.getContent();
            time = m.getCreateTime();
            type = m.getType();
            likeCount = m.getLikeCount();
            groupName = m.getGroupName();
        }
        GroupApp app = appMap != null && type != null ? appMap.get(type) : null;
        setText(holder.nameText, name);
        setText(holder.dateView, time > 0 ? TimeFormatUtil.formatDateMinute(time) : null);
        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        setText(titleView, title != null ? title : app != null ? app.getName() : null);
        TextView contentView = (TextView) convertView.findViewById(R.id.multi_text);
        setText(contentView, content);
        setText(holder.columnNameText, showGroupName ? groupName : null);
        if (holder.likeCountText != null) {
            holder.likeCountText.setText(likeCountMode || likeCount > 0 ? String.valueOf(likeCount) : "");
        }
        if (holder.bottomActionView != null) {
            holder.bottomActionView.setVisibility(showActions && !fromSearch && !simpleMode ? View.VISIBLE : View.GONE);
        }
        String source = item instanceof MessageItem ? ((MessageItem) item).getSourceType() : null;
        setText(holder.sourceText, showSource ? source : null);
        if (holder.moreButton != null) {
            holder.moreButton.setTag(item);
            holder.moreButton.setOnClickListener(actionClickListener);
        }
        // the action buttons of a vote (results, join) and the other types MessageViewHolder gives two
        String userId = UserInfo.getInstance().getUserId();
        MessageDetail detail = item instanceof MessageDetail ? (MessageDetail) item : null;
        if (detail == null && keyActionListener != null && holder.isSpecialCode(type)) {
            MessageItem m = (MessageItem) item;
            detail = MessageQueries.queryMessageDetail(context, messagesUri, m.getMessageId(),
                    m.getGroupNumber() == null ? groupNumber : m.getGroupNumber(), userId);
        }
        if (detail != null) {
            holder.bindActionItems(context, detail, keyActionListener, userId, userType, manager, false);
        } else if (holder.getActionItem(false) != null) {
            holder.getActionItem(false).setVisible(R.id.action_item, false); // a reused row keeps no buttons
        }
        return convertView;
    }

    private static String fileNames(MessageItem m) {
        StringBuilder names = new StringBuilder();
        for (ContentQueries.Attachment a : m.getAttachments()) {
            names.append(names.length() > 0 ? "\n" : "").append(a.getName());
        }
        return names.toString();
    }

    private static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
