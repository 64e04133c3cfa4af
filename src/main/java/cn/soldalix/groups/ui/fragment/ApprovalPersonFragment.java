/*
 * Shows the approval categories of one group, each row with a "to" recipient item and an executor
 * item, and opens an editing screen when either item is tapped. When the activity is created, any
 * cached ApprovalResp is shown first and then fresh data is requested. Message type "1039"
 * switches the request to the work-order principal list and hides the executor half of each row.
 * Responses with request id 9730 refill the shared adapter, and other ids go to the base class.
 * While the view exists, a local broadcast receiver built with code 1 leads handleMessage to
 * request the list again.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("ApprovalPersonManagerFragment")
public class ApprovalPersonFragment extends BaseListFragment implements Handler.Callback {

    private String groupName;
    private String groupNumber;
    private String groupType;
    private String groupId;
    private String messageType;

    private PersonAdapter adapter;
    private UIAction.CommonReceiver receiver;

    /**
     * Lazily creates the one adapter, so onViewCreated and showApprovalPersons use the same
     * instance whichever runs first. The fragment itself is passed as the row click listener.
     */
    private PersonAdapter getPersonAdapter() {
        if (adapter == null) {
            adapter = new PersonAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be supplied; a fragment without them throws NullPointerException
        // here, and any missing key leaves its field null.
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");
        groupType = data.getString("group_type");
        messageType = data.getString("message_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key uses only the user and group number. Cached data with code 1 fills the
        // list before the network request below returns.
        String cacheFileName = ApprovalLogic.buildApprovalFileKey(userId, groupNumber, null, null);
        ApprovalResp resp = Utility.readCacheFile(getActivity(), userId, cacheFileName, ApprovalResp.class);
        if (resp != null && resp.getCode() == 1) {
            showApprovalPersons(resp);
        }
        requestApprovalPersons();
    }

    private void requestApprovalPersons() {
        ensureHandler();
        String userId = getCurrentUserId();
        // Only "1039" selects the work-order principal list; any other value, including null,
        // requests approval persons. Both calls pass the same arguments.
        if ("1039".equals(messageType)) {
            new ApprovalLogic(getActivity())
                    .getWorkOrderPrincipalList(userId, null, groupNumber, null, true, new WeakRefResponseListener(this));
        } else {
            new ApprovalLogic(getActivity())
                    .getApprovalPerson(userId, null, groupNumber, null, true, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity and the views are
        // no longer usable, so it is dropped.
        if (!isAdded()) {
            return;
        }

        // A successful 9730 response replaces the list and returns. Null data or a code other than
        // 1 falls through to the message shown at the end.
        if (response.getRequestInfo().getRequestId() == 9730) {
            ApprovalResp resp = (ApprovalResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                showApprovalPersons(resp);
                return;
            }

        } else {
            super.handleResponse(response);
            return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    private void showApprovalPersons(ApprovalResp resp) {
        PersonAdapter adapter = getPersonAdapter();
        adapter.setItems(resp.getTreatDefaults());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, groupName);
        listView.setAdapter(getPersonAdapter());

        // onDestroyView unregisters the receiver and clears it, so each created view registers
        // exactly once.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.ADD_APPROVAL_PERSON");
            // Code 1 is the message value that handleMessage treats as a reload request.
            receiver = new UIAction.CommonReceiver(this, new Handler(this),
                    1, "cn.soldalix.classtree.action.ADD_APPROVAL_PERSON");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on anything other than the two row items are left to the base class.
        if (id != R.id.to_item && id != R.id.executor_item){
            super.onClick(v);
            return;
        }

        // getItemView tags both items with the row's ApprovalPerson; without a tag there is
        // nothing to open.
        ApprovalResp.ApprovalPerson person = (ApprovalResp.ApprovalPerson) v.getTag();
        if (person == null) {
            return;
        }

        // The to item sends action type "1" and the executor item sends "2", together with the
        // category id as a string and its name.
        String actionType = id == R.id.to_item ? "1" : "2";
        startActivity(NormalActivity.createApprovalPersonIntent(getActivity(), groupId, groupNumber, groupName,
                groupType, String.valueOf(person.getCategoryId()), person.getName(), actionType, messageType));
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what == 1) {
            requestApprovalPersons();
        }
        // Returning false means, per Handler.Callback, that the Handler's own handleMessage still
        // runs.
        return false;
    }

    /**
     * The structure of each row is fixed when it is inflated, depending on messageType. Later
     * binds only update text and tags.
     */
    private class PersonAdapter extends BaseListAdapter2<ApprovalResp.ApprovalPerson> {
        private View.OnClickListener clickListener;

        public PersonAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.approval_person_item, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.section_title);
                holder.toKeyView = (TextView) view.findViewById(R.id.to_key);
                holder.toKeyView.setText(R.string.work_to_title);
                holder.toValueView = (TextView) view.findViewById(R.id.to_value);
                holder.toItemView = view.findViewById(R.id.to_item);
                // Outside 1039 the executor item is labelled and the to item gets a divider
                // background. For 1039 the executor item is hidden and the to item gets no
                // divider.
                if (!"1039".equals(messageType)) {
                    holder.executorKeyView = (TextView) view.findViewById(R.id.executor_key);
                    holder.executorKeyView.setText(R.string.approval_executor_title);
                    holder.toItemView.setBackgroundResource(R.drawable.bg_pref_item_divider);
                } else {
                    View executorView = view.findViewById(R.id.executor_item);
                    executorView.setVisibility(View.GONE);
                    holder.toItemView.setBackgroundResource(R.drawable.bg_pref_item_divider_none);
                }
                // Executor views are looked up in both cases, even when hidden, so binding below
                // can set their text and tags.
                holder.executorValueView = (TextView) view.findViewById(R.id.executor_value);
                holder.executorItemView = view.findViewById(R.id.executor_item);
                if (clickListener != null) {
                    holder.toItemView.setOnClickListener(clickListener);
                    holder.executorItemView.setOnClickListener(clickListener);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            ApprovalResp.ApprovalPerson person = getItem(position);
            holder.titleView.setText(person.getName());

            // With no recipients, or a null list, the text is cleared so a recycled row drops its
            // old value. One recipient shows that name, and e.g. 3 recipients show
            // publish_notice_members_fmt filled with 3.
            List<ApprovalMetaData> toUsers = person.getToUsers();
            if (toUsers == null || toUsers.isEmpty()) {
                holder.toValueView.setText("");
            } else {
                int size = toUsers.size();
                if (size == 1) {
                    holder.toValueView.setText(toUsers.get(0).getName());
                } else {
                    holder.toValueView.setText(getString(R.string.publish_notice_members_fmt, size));
                }
            }


            // Executors follow the same rule as the to recipients above.
            List<ApprovalMetaData> executorUsers = person.getExecutorUsers();
            if (executorUsers == null || executorUsers.isEmpty()) {
                holder.executorValueView.setText("");
            } else {
                int size = executorUsers.size();
                if (size == 1) {
                    holder.executorValueView.setText(executorUsers.get(0).getName());
                } else {
                    holder.executorValueView.setText(getString(R.string.publish_notice_members_fmt, size));
                }
            }


            // Tags are set again on every bind, so a recycled row opens the person it now shows,
            // not the one it was created for.
            holder.toItemView.setTag(person);
            holder.executorItemView.setTag(person);


            return view;
        }

        /**
         * Holds the lookups made once at inflation, so rebinding a recycled row needs no
         * findViewById.
         */
        class ViewHolder {
            TextView titleView;
            TextView toKeyView;
            TextView toValueView;
            TextView executorKeyView;
            TextView executorValueView;
            View toItemView;
            View executorItemView;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.approval_default_person_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

}
