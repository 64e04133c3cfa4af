/*
 * Shows the avatars of up to three managers of one group, reusing the image views it removes.
 * loadManagers fills the bar from the cached GroupResp only. requestManagers also fills from
 * cache, then creates the Handler and broadcast receiver once and starts a network fetch; the
 * result reaches onResponse, is passed through the Handler and is applied by handleResponse only
 * if its code is 1 and its group matches the current one. A broadcast for the current group
 * reloads from cache. release() marks the bar destroyed and unregisters the receiver; after that,
 * responses and broadcasts are ignored.
 */
package cn.soldalix.groups.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class ManagerAvatarsBar extends LinearLayout implements Response.ResponseListener {

    /**
     * Broadcasts with this action and a "group_number" extra equal to the current group cause a
     * reload from cache.
     */
    private static final String ACTION_GET_MANAGERS = "cn.soldalix.classtree.action.GET_MANAGERS";

    private static final int MSG_RESPONSE = 0;

    private ArrayList<View> avatarViews;

    private LayoutInflater inflater;

    /**
     * Set only by release(); every callback checks it first.
     */
    private boolean destroyed;

    /**
     * The group currently shown; responses and broadcasts for any other group are dropped.
     */
    private String groupNumber;

    private Handler handler;

    private BroadcastReceiver receiver;

    private class ResponseCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj is the Response that onResponse passed on.
            Response response = (Response) msg.obj;
            handleResponse(response);
            return true;
        }
    }

    private class GroupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (destroyed) {
                return;
            }

            // The group is checked here and again inside the runnable, because the bar may be
            // released or switched to another group before the posted runnable runs.
            final String groupNumber = intent.getStringExtra("group_number");
            if (StringUtils.equals(groupNumber, ManagerAvatarsBar.this.groupNumber)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        if (StringUtils.equals(groupNumber, ManagerAvatarsBar.this.groupNumber)) {
                            // The current user's id is passed as the second argument, so the cache
                            // lookup is keyed by it.
                            loadManagers(groupNumber, UserInfo.getInstance().getUserId());
                        }
                    }
                });
            }
        }
    }

    public ManagerAvatarsBar(Context context) {
        super(context);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void loadManagers(String groupNumber, String groupId) {
        // Only the cache is read; if no cache file exists, the avatars currently shown are left
        // unchanged.
        this.groupNumber = groupNumber;
        final String managerFileName = GroupManager.buildGroupFileKey(groupId, "managers", groupNumber, null);
        GroupResp resp = Utility.readCacheFile(getContext(), groupId, managerFileName, GroupResp.class);
        if (resp != null) {
            refreshAvatars(resp, groupId);
        }
    }

    public void requestManagers(String groupNumber, String groupId) {
        this.groupNumber = groupNumber;
        // The fetch gets the cached response's ts, or 0 when there is no cache or its ts is null.
        long ts = 0;
        final String managerFileName = GroupManager.buildGroupFileKey(groupId, "managers", groupNumber, null);
        GroupResp resp = Utility.readCacheFile(getContext(), groupId, managerFileName, GroupResp.class);
        if (resp != null) {
            refreshAvatars(resp, groupId);
           ts = (resp.getTs() != null ? resp.getTs() : 0);
        }

        if (handler == null) {
            // Created once, on the Looper of the thread that first calls requestManagers, so
            // responses are handled there.
            handler = new Handler(new ResponseCallback());
        }

        if (receiver == null) {
            // Registered only once, even if requestManagers is called again for another group;
            // release() unregisters it.
            GroupReceiver groupReceiver = new GroupReceiver();
            GroupManager.registerReceiver2(getContext(), groupReceiver, new IntentFilter(ACTION_GET_MANAGERS));
            receiver = groupReceiver;
        }

        new GroupManager(getContext().getApplicationContext()).getGroupManagers(groupId, groupNumber, "managers", true, ts, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // The handler is null until requestManagers has run, and a response arriving before then
        // is dropped.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(MSG_RESPONSE, response).sendToTarget();
        }
    }

    protected void handleResponse(Response response) {
        if (destroyed) {
            return;
        }

        GroupResp resp = (GroupResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            // The group id from the original request is compared with the current one, e.g. after
            // requesting group A and then group B, a late response for A is ignored.
            String groupNumber = ((GroupManager.GroupRequestParams) response.getRequestInfo().getData()).getGroupId();
            if (!StringUtils.equals(groupNumber, this.groupNumber)) {
                return;
            }
            refreshAvatars(resp, groupNumber);
        }
    }

    // 回收已有头像视图后，最多显示3个管理员头像
    private synchronized void refreshAvatars(GroupResp resp, String groupNumber) {
        // Every current child is moved into the avatarViews pool so that addAvatarView can reuse
        // it.
        while (getChildCount() > 0) {
            if (avatarViews == null) {
                avatarViews = new ArrayList<View>();
            }
            View child = getChildAt(0);
            avatarViews.add(child);
            removeView(child);
        }

        List<GroupRelationInfo> managers = resp.getRelations();
         if (managers != null && !managers.isEmpty()) {
             for (GroupRelationInfo manager: managers) {
                 addAvatarView(manager.getAvatar());

                 // Stops at three views, e.g. five managers show only the first three avatars.
                 if (getChildCount() >= 3) {
                     break;
                 }
             }
        }
    }

    private void addAvatarView(String icon) {
        View view;
        // Pooled views are reused first, and a view is inflated only when the pool is empty.
        if (avatarViews != null &&
                !avatarViews.isEmpty()) {
            view = avatarViews.remove(0);
        } else {
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }

            view = inflater.inflate(R.layout.manage_avatars_bar_item, this, false);
        }

        // The item layout's root must be an ImageView, or this cast fails.
        ImageView iconView = (ImageView) view;
        ImageLoaderUtils.displayAvatar(iconView, icon);

        addView(view);
    }

    /**
     * Visible avatars stay attached; only the receiver and the reuse pool are released.
     */
    public void release() {
        destroyed = true;
        if (receiver != null) {
            GroupManager.unregisterReceiver2(getContext(), receiver);
            receiver = null;
        }

        if (avatarViews != null) {
            avatarViews.clear();
        }
    }
}
