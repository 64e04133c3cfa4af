package cn.soldalix.architecture.comm;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.SelectManagerGroup;

/**
 * The reminder settings an app of a school shares with its members.
 */
public final class ShareManager {

    /** The request id of {@link GroupManager#getRemindSets}. */
    private static final int REQUEST_REMIND_SETS = 351;

    private ShareManager() {
    }

    /**
     * Reads the reminder set of an app of a school and shows it in a row of a settings screen.
     */
    public static class RemindDataReceiver implements Response.ResponseListener {

        private final Fragment fragment;
        private final Context context;
        private TextView keyView;
        private TextView valueView;
        private RemindPayload.RemindSet remindSet;
        private boolean registered = true;

        /**
         * Starts reading the reminder set at once.
         *
         * @param schoolId the school
         * @param appType  the app (its message type)
         * @param userId   the signed-in user
         */
        public RemindDataReceiver(Fragment fragment, Context context, String schoolId, String appType, String userId) {
            this.fragment = fragment;
            this.context = context.getApplicationContext();
            new GroupManager(this.context).getRemindSets(schoolId, appType, null, new WeakRefResponseListener(this));
        }

        /**
         * Puts the row into the group of rows at the index (-1: at the end).
         */
        public void attachGroup(ViewGroup group, int index) {
            // a selector list (a RecyclerView) takes the row as its footer
            View row = group instanceof SelectManagerGroup ? ((SelectManagerGroup) group).addFooter(R.layout.pref_item_a)
                    : LayoutInflater.from(group.getContext()).inflate(R.layout.pref_item_a, group, false);
            keyView = (TextView) row.findViewById(R.id.key);
            valueView = (TextView) row.findViewById(R.id.value);
            keyView.setText(R.string.remind_time);
            if (!(group instanceof SelectManagerGroup)) {
                group.addView(row, index);
            }
            bind();
        }

        /** Stops showing what is read. */
        public void unregister() {
            registered = false;
        }

        private void bind() {
            if (remindSet == null || valueView == null) {
                return;
            }
            valueView.setText(remindSet.period != null ? remindSet.period : remindSet.description);
        }

        @Override
        public void onResponse(Response response) {
            if (!registered || !fragment.isAdded()
                    || response.getRequestInfo().getRequestId() != REQUEST_REMIND_SETS) {
                return;
            }
            RemindPayload payload = (RemindPayload) response.getData();
            if (payload != null && payload.getCode() == 1) {
                remindSet = payload.remindSets;
                bind();
            }
        }
    }
}
