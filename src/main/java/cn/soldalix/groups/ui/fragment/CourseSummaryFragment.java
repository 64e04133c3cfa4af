/*
 * Shows a course's title, summary and member grid, plus an exit-course button that is hidden when
 * the current user's membership role is "1". onCreate reads the group number, and onViewCreated
 * binds the views and registers two content observers. onActivityCreated fills the screen from the
 * local database and a cached managers response, then asks the server for fresh managers and group
 * data; handleResponse applies the replies. Observer notifications reach messageHandler, which
 * re-reads local rows. The exit flow runs from onClick through an OptionPicker to request 260.
 * setTitleBar must be called before data arrives, because message 1 and response 265 both write to
 * titleBar.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.GrUris;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("CourseSummaryFragment")
public class CourseSummaryFragment extends BaseFragment implements ScrollChecker.ScrollableViewProvider, View.OnClickListener, OptionPicker.OnOptionSelectedListener, AdapterView.OnItemClickListener {

    private TextView summaryText;
    private MemberGridExtGridView membersGrid;
    private ScrollView scrollView;
    private Button exitButton;
    private boolean exitHidden;
    private TitleUpdater titleBar;
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Observer messages can arrive after the fragment is detached, when getActivity()
            // would be null, so they are dropped.
            if (!isAdded()) {
                return false;
            }

            // Case 1 comes from the group-table observer and case 2 from the relation-table
            // observer; the codes match those passed to HandlerContentObserver in
            // registerObservers.
            switch (msg.what) {
                case 1: {
                    // Re-reads the local group row after a change; if the row is gone, the title
                    // and summary keep their current text.
                    GroupInfo2 groupInfo = GroupInfo2.findByNumber(getActivity(), GUris.gUri, groupNumber, getCurrentUserId());
                    if (groupInfo == null) {
                        return false;
                    }
                    titleBar.updateTitle(StringUtils.emptyIfNull(groupInfo.getName()));
                    summaryText.setText(StringUtils.emptyIfNull(groupInfo.getSummary()));
                }
                break;
                case 2:
                    updateExitButton();
                    break;
            }
            return false;
        }
    });

    private GroupMember courseInfo;
    private OptionPicker exitDialog;
    private HandlerContentObserver groupObserver;
    private HandlerContentObserver relationObserver;
    private String groupNumber;
    private cn.soldalix.groups.ui.fragment.CourseSummaryFragment.GroupMembersAdapter membersAdapter;

    /**
     * Nulls each field after unregistering, so a later registerObservers call creates fresh
     * observers instead of skipping them.
     */
    private void unregisterObservers() {
        ContentResolver resolver = getActivity().getContentResolver();
        if (groupObserver != null) {
            resolver.unregisterContentObserver(groupObserver);
            groupObserver = null;
        }
        if (relationObserver != null) {
            resolver.unregisterContentObserver(relationObserver);
            relationObserver = null;
        }
    }

    /**
     * The same adapter instance is reused; it gets the new list and is handed back to the grid
     * before refresh so the grid redraws from it.
     */
    private void showMembers(List<GroupRelationInfo> relations) {
        GroupMembersAdapter adapter = getMembersAdapter();
        adapter.setItems(relations);
        membersGrid.setMembers(adapter);
        membersGrid.refresh();
    }

    /**
     * Created lazily so onViewCreated and showMembers share one adapter; it starts with no items,
     * which gives a count of 0.
     */
    private GroupMembersAdapter getMembersAdapter() {
        if (membersAdapter == null) {
            membersAdapter = new GroupMembersAdapter(getActivity());
        }
        return membersAdapter;
    }

    /**
     * The null checks stop a second registration of the same observer; notifyForDescendants is
     * true, so changes under child URIs also notify.
     */
    private void registerObservers() {

        ContentResolver resolver = getActivity().getContentResolver();
        // 监听group(课程)数据库
        if (groupObserver == null) {
            groupObserver = new HandlerContentObserver(messageHandler, 1);
            resolver.registerContentObserver(GUris.gUri, true, groupObserver);
        }
        // 监听群人员关系数据库
        if (relationObserver == null) {
            relationObserver = new HandlerContentObserver(messageHandler, 2);
            resolver.registerContentObserver(GrUris.contentUri, true, relationObserver);
        }
    }

    /**
     * Looks up the current user's latest membership record in this group. For example, role "1"
     * hides the button, while role "2" or no record shows it. With no record, courseInfo is null
     * and onClick will not open the dialog.
     */
    private void updateExitButton() {


        courseInfo = GroupMember.findLatestMember(getActivity(),
                groupNumber, getCurrentUserId(), getCurrentUserId());
        /*
        是否隐藏退出课程按钮
         */
        exitHidden = courseInfo != null && "1".equals(courseInfo.getRole());
        exitButton.setVisibility(exitHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * The picker is built once and reused; item ids 0 and 1 are the ids onOptionSelected checks,
     * and only id 0 acts.
     */
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }

        if (exitDialog == null) {
            exitDialog = new OptionPicker(getActivity());
            exitDialog.setOnOptionSelectedListener(this);
            exitDialog.addItem(0, R.string.exit_course);
            exitDialog.addItem(1, R.string.cancel);
        }
        exitDialog.show();
    }

    @Override
    public View getScrollableView() {
        return scrollView;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_sumamry, container, false);
    }

    public void setTitleBar(TitleUpdater titleBar) {
        this.titleBar = titleBar;
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem selectedItem) {

        // The identity check ignores callbacks from any other OptionPicker; choosing the cancel
        // item (id 1) does nothing here.
        if (picker == exitDialog) {
            if (selectedItem.getId() == 0) {
                ensureHandler();
                // The membership record id is sent as a long. A non-numeric id makes parseLong
                // throw before exitGroups runs, so no request is sent and no loading indicator
                // appears.
                String relationId = courseInfo.getRecordId();
                if (relationId != null) {
                    try {
                        ensureHandler();
                        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
                        // Request id 260 ties this call to the 260 case in handleResponse, where
                        // the progress shown just below is dismissed.
                        manager.exitGroups(new long[]{Long.parseLong(relationId)}, groupNumber, 260,
                                new WeakRefResponseListener(this));
                        showLoadingWithId(R.string.group_info_exiting, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 260: {
                // Code 1 means the exit succeeded and the screen closes; any other code, or null
                // data, shows the response's message and keeps the screen open.
                GroupResp gr = (GroupResp) response.getData();
                dismissProgress();
                if (gr != null && gr.getCode() == 1) {
                    finishCurrent();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            // A relation list from this reply replaces what the cached managers response showed in
            // the grid.
            case 264: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showMembers(resp.getRelations());
                }
            }
            break;

            case 265: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupInfo> groups = resp.getGroups();
                    // Only the first group in the reply is used; an empty or missing list leaves
                    // the title and summary unchanged.
                    if (groups == null || groups.isEmpty()) {
                        return;
                    }

                    GroupInfo info = groups.get(0);
                    if (info == null) {
                        return;
                    }
                    titleBar.updateTitle(StringUtils.emptyIfNull(info.getName()));
                    summaryText.setText(StringUtils.emptyIfNull(info.getSummary()));
                }
            }
            break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();

        // With no local group row, the method returns early: the exit button stays hidden, the
        // grid stays empty and no network request is made.
        GroupInfo2 groupInfo = GroupInfo2.findByNumber(getActivity(), GUris.gUri, groupNumber, userId);
        if (groupInfo == null) {
            return;
        }

        updateExitButton();

        summaryText.setText(StringUtils.emptyIfNull(groupInfo.getSummary()));

        // The cache key uses the "managers" tag, the same tag passed to getGroupManagers below, so
        // the cached copy and the fresh request describe the same list.
        String key = GroupManager.buildGroupFileKey(userId, "managers", groupNumber, (String) null);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        // The cached list is shown first so the grid has content before the network reply arrives.
        if (resp != null && resp.getCode() == 1) {
            showMembers(resp.getRelations());
        }

        ensureHandler();
        // Both requests use weak-reference listeners, and their replies arrive through
        // handleResponse.
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        // 拉取管理员列表数据
        manager.getGroupManagers(userId, groupNumber, "managers", true, 0L, new WeakRefResponseListener(this));
        // 拉取课程信息
        manager.findGroupById(265, groupNumber, userId, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_course:
                // Without a membership record, there is no record id to send, so the dialog is not
                // offered.
                if (courseInfo != null) {
                    showExitDialog();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        // group_number is the key used in every local lookup, cache key and request in this
        // fragment.
        groupNumber = bundle.getString("group_number");
        bundle.getString("group_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerObservers call in onViewCreated, so each view lifetime registers
        // the observers once and releases them once.
        unregisterObservers();
        if (exitDialog != null) {
            // The picker is dropped with the view, and showExitDialog builds a new one against the
            // current activity.
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose member has no user id are ignored; the others open that user's detail screen
        // within this group.
        GroupRelationInfo info = (GroupRelationInfo) parent.getItemAtPosition(position);
        if (info == null) {
            return;
        }
        if (StringUtils.isEmpty(info.getUserId())) {
            return;
        }
        startActivity(NormalActivity.createUserDetailIntent(getActivity(), info.getUserId(), groupNumber, info.getName(), false));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        summaryText = (TextView) view.findViewById(R.id.course_summary);
        membersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        // Tells the grid it sits inside a scrolling container.
        membersGrid.setInScrollContainer(true);
        membersGrid.setOnItemClickListener(this);
        // Attaches the shared adapter right away, even though it is still empty, so later
        // showMembers calls update the same instance.
        membersGrid.setMembers(getMembersAdapter());

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        exitButton = (Button) view.findViewById(R.id.exit_course);
        // Stays hidden until updateExitButton has checked the user's role.
        exitButton.setVisibility(View.GONE);
        exitButton.setOnClickListener(this);
        // Observers are registered only after the views are bound, because handler cases 1 and 2
        // write to summaryText and exitButton.
        registerObservers();
    }

    public class GroupMembersAdapter extends MemberGridAdapter {
        private LayoutInflater inflater;

        private List<GroupRelationInfo> items;

        public GroupMembersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.course_manager_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupRelationInfo info = (GroupRelationInfo) getItem(position);
            // A null item clears the name, cancels any pending avatar load and sets the default
            // image, so a recycled row does not keep a previous member's avatar.
            if (info != null) {
                holder.name.setText(StringUtils.emptyIfNull(info.getName()));
                ImageLoaderUtils.displayAvatar(holder.icon, info.getAvatar());
            } else {
                holder.name.setText("");
                ImageLoaderUtils.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
            }

            return convertView;
        }

        public void setItems(List<GroupRelationInfo> items) {
            // Stores the caller's list reference; getCount and getItem read straight from it.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // With no list the result is null; a position outside the list throws from List.get.
            return items == null ? null : items.get(position);
        }

        class ViewHolder {
            ImageView icon;
            TextView name;

        }
    }
}
