/*
 * Shows a vertical list of pending system messages for one user and group, each item built from
 * the sys_msg_item layout. setup stores the footer and ids, loads the messages by calling
 * SysMsgLoader.loadInBackground directly, and binds them. A UriObserver on the system-message uri
 * is created once; on each change it recycles the children and rebinds. Clicking an item passes
 * the matching group app to the footer, and clicking an item or its delete button sets the message
 * status to 0 and removes a view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.SysMsgLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UriObserver;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒发布的视图
 */
public class RemindToPublishView extends LinearLayout implements View.OnClickListener {

    private PublishMessageFooter footer;
    private LayoutInflater inflater;
    /**
     * Holds item views taken off by recycleChildViews; bindItems reuses them in order, and the
     * list is created on first recycle.
     */
    private ArrayList<View> recycledViews;

    private String groupId;
    private String userId;
    private SysMsgLoader messageLoader;
    private UriObserver dataObserver;

    public RemindToPublishView(Context context) {
        super(context);
    }

    public RemindToPublishView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RemindToPublishView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 绑定项
     */
    private void bindItems(List<ContentQueries.MessageEntry> msgEntries) {
       // A null or empty list hides the whole view; callers recycle the old children first, so
       // nothing stale remains.
       if(msgEntries == null || msgEntries.isEmpty()) {
           setVisibility(GONE);
           return;
       }
       setVisibility(VISIBLE);
       for(ContentQueries.MessageEntry msgEntry : msgEntries) {
            View itemView;
            if(recycledViews != null && !recycledViews.isEmpty()) {
                // The oldest recycled view is reused first; only when the pool is empty is a new
                // one inflated, without attaching it, so the addView below adds it once.
                itemView = recycledViews.remove(0);
            } else {
                itemView = inflater.inflate(R.layout.sys_msg_item, this, false);
            }
            TextView msgContent = (TextView) itemView.findViewById(R.id.content);
            // The content text carries this view under tag_on_at_click_listener, while the
            // clickable item and its delete button carry the message entry, which onClick reads
            // back.
            msgContent.setTag(R.id.tag_on_at_click_listener, this);
            View item = itemView.findViewById(R.id.item);
            item.setTag(msgEntry);
            item.setOnClickListener(this);
            View delete = item.findViewById(R.id.delete);
            delete.setOnClickListener(this);
            delete.setTag(msgEntry);
            final String content = msgEntry.getContent();
            if (!StringUtil.isEmpty(content)) {
                msgContent.setText(content);
            } else {
                msgContent.setText("");
            }
            addView(itemView);
        }
     }

    // 回收子对象
    public void recycleChildViews() {
        View childView;
        // Index 0 is taken until no children remain, so children enter the pool in display order.
        while (getChildCount() > 0) {
            childView = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(childView);

        }
    }

    public void setup(Fragment fragment, PublishMessageFooter footer,
                      String unitId, String groupNumber, String groupName,
                      String groupId, String userId) {
        this.footer = footer;
        inflater = LayoutInflater.from(getContext());
        setOrientation(VERTICAL);
        this.groupId = groupId;
        this.userId = userId;
        // Old items go to the pool, and any previous loader is reset and cancelled before a new
        // one is made for this user and group.
        recycleChildViews();
        if (messageLoader != null) {
            messageLoader.reset();
            messageLoader.cancelLoad();
        }
        messageLoader = new SysMsgLoader(getContext());
        messageLoader.setParams(userId, groupId);
        List<ContentQueries.MessageEntry> msgEntries = messageLoader.loadInBackground();
        bindItems(msgEntries);
        // The observer is built only on the first setup; its listener reads the messageLoader
        // field, so it always reloads through the loader from the latest setup.
        if (dataObserver == null) {
            dataObserver = new UriObserver(getContext(), ClassTreeContract.SmsgUris.contentUri, new UriObserver.ChangeListener() {
                @Override
                public void changed(boolean selfChange) {
                    recycleChildViews();
                    List<ContentQueries.MessageEntry> msgEntries = messageLoader.loadInBackground();
                    bindItems(msgEntries);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        ContentQueries.MessageEntry msgEntry = (ContentQueries.MessageEntry) v.getTag();
        // Nothing happens unless the tag holds an entry and groupId, userId and footer are all
        // set.
        if ((msgEntry != null) && !StringUtil.isEmpty(groupId) && !StringUtil.isEmpty(userId)  && !ViewUtil.isNull(footer)) {
            if (id == R.id.item) {
                // The group app is looked up by group id, the message's mt value and user id.
                ContentQueries.GroupApp groupApp = ContentQueries.GroupApp.findByGroupAndType(getContext(), groupId, msgEntry.mt, userId);
                footer.handleItemClick(groupApp, groupApp.getUrl(), groupApp.getType());
            }
            // Both kinds of click set the message status to 0 before a view is removed.
            ContentQueries.MessageEntry.updateStatus(getContext(), userId, msgEntry.getMsgId(), 0);
            if (id == R.id.delete) {
                // For the delete button, its parent view is removed; for an item click, the
                // clicked view itself is removed.
                removeView((ViewGroup) v.getParent());
            } else {
                removeView(v);
            }
        }
    }

}
