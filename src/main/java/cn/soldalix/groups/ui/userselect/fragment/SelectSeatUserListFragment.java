/*
 * Shows a group's users so that one can be picked for a seat, or lets the seat be set to empty,
 * and returns the choice to the caller. onCreate reads the arguments from createIntent, and
 * onViewCreated sets the titles and adds a hidden "set empty" button. onActivityCreated picks one
 * of two loads by user type. handleResponse decides whether to show the button, drops the filtered
 * ids and fills the list. A row tap returns the row as JSON under "json", and the button returns
 * "isEmpty" set to true.
 */
package cn.soldalix.groups.ui.userselect.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.userselect.UserListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectSeatUserListFragment")
public class SelectSeatUserListFragment extends BaseListFragment<GroupRelationInfo> {

    String groupNumber;
    private String subTitle;
    private Button setEmptyButton;
    String userType;
    String userId;
    /**
     * Ids whose rows are removed from the loaded list before it is shown.
     */
    private ArrayList<String> filterIds;

    /**
     * The extra keys must match those read in onCreate. Note that the user id key is "userId",
     * while the others use underscores.
     */
    public static Intent createIntent(Context context, String groupNumber, String subTitle, String userId, String userType, ArrayList<String> filterIds) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectSeatUserListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("user_type", userType);
        intent.putExtra("userId", userId);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_user_select;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // Registers this fragment for clicks on child views inside rows. A tap on a whole row goes
        // to onItemClick.
        UserListAdapter userListAdapter = new UserListAdapter(null);
        userListAdapter.setOnItemChildClickListener(this);
        return userListAdapter;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Request ids 283 and 348 both carry a GroupResp and are handled the same way, and any
        // other id goes to the base class. The progress opened in onActivityCreated is dismissed
        // first, so it also closes on an error.
        if (requestId == 283 || requestId == 348) {
            dismissProgress();
            Object dataObj = response.getData();
            GroupResp resp = (GroupResp) dataObj;
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                List<GroupRelationInfo> datas = resp.getRelations();
                // the "set empty" button is shown only when the given user is a manager or one of the listed teachers
                boolean isThisSchool = false;
                // For user type "2", a non-empty userId is enough. For "3", userId must equal the
                // user id of one returned row. Any other type leaves the button hidden.
                if ("2".equals(userType)) {
                    if (StringUtils.isNotEmpty(userId)) {
                        isThisSchool = true;
                    }
                } else if ("3".equals(userType) && Utility.isNotEmpty(datas)) {
                    for (GroupRelationInfo relationInfo : datas) {
                        if (StringUtils.isNotEmpty(userId)) {
                            if (userId.equals(relationInfo.getUserId())) {
                                isThisSchool = true;
                                break;
                            }
                        }

                    }
                }
                // This check runs on the full list, before the filter below. A user whose id is in
                // filterIds can therefore still make the button appear.
                if(isThisSchool){
                    setEmptyButton.setVisibility(View.VISIBLE);
                }
                // Rows are removed through the iterator, which avoids a
                // ConcurrentModificationException and edits the response's own list in place.
                // Example: rows with ids a, b and c and filterIds [b] leave a and c.
                if (Utility.isNotEmpty(datas) && Utility.isNotEmpty(filterIds)) {
                    Iterator<GroupRelationInfo> iterator = datas.iterator();
                    while (iterator.hasNext()) {
                        GroupRelationInfo info = iterator.next();
                        String id = info.getUserId();
                        if (filterIds.contains(id)) {
                            iterator.remove();
                        }
                    }
                }
                // The list is handed over even when it is empty, so the adapter always takes the
                // latest result.
                getAdapter().setNewData(datas);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading indicator opened here is closed in handleResponse when either handled
        // request answers.
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        GroupManager manager = new GroupManager(getAppContext());
        // User type "2" calls getSelectSeatUserList with this fragment as the listener. Every
        // other type, null included, asks for the current user's child groups under this group
        // number, through a weak listener.
        if ("2".equals(userType)) {
            manager.getSelectSeatUserList(groupNumber, this);
        } else {
            manager.getChildGroups(getCurrentUserId(),groupNumber,"", true,0,new WeakRefResponseListener(SelectSeatUserListFragment.this));
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The only click handled here is the one on title_right_btn. It finishes with "isEmpty"
        // true and no "json", and every other click goes to the base class.
        if (id == R.id.title_right_btn) {
            Intent data = new Intent();
            data.putExtra("isEmpty", true);
            setResultAndFinish(data);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // getArguments is read without a null check, so the fragment needs the bundle built by
        // createIntent.
        groupNumber = args.getString("group_number");
        subTitle = args.getString("sub_title");
        userType = args.getString("user_type");
        userId = args.getString("userId");
        filterIds = args.getStringArrayList("filter_ids");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Unlike ChildrenSelectFragment, this does not call the base onItemClick. A null row
        // returns nothing and keeps the screen open.
        GroupRelationInfo info = this.adapter.getItem(position);
        if (info != null) {
            String json = info.toJson();
            Intent intent = new Intent();
            intent.putExtra("json", json);
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, subTitle);
        UIAction.setTitleRes(this, R.string.edit_seat);
        // The button starts hidden, and handleResponse is the only place that shows it, once the
        // data has arrived.
        setEmptyButton = UIAction.setRightTitleButton(view, R.string.set_empty, this);
        setEmptyButton.setVisibility(View.GONE);

    }
}
