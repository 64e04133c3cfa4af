/*
 * Shows a group's profile page: avatar, name and number, a panel of app entries and, for some
 * group types, a contact list. onCreate reads the group arguments, onViewCreated finds the views
 * and registers broadcast receivers, and onActivityCreated loads the local group row, shows cached
 * online apps and registers content observers. The observers post to a Handler so a database
 * change re-runs refreshGroupInfo. Panel taps go to built-in pages by relation id, or to server
 * apps by app type; async replies come back through handleResponse by request id. Receivers and
 * observers are released in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.course.ClassCourseTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AppsEntryPanel;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.VShowChildView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click, app-click, list-item and Handler callback, so every listener path
 * lands in a method of this class and shares its fields.
 */
@FragmentName("SearchInGroupBaseInfoFragment")
public class SearchInGroupBaseInfoFragment extends BaseFragment implements View.OnClickListener,
        AppsEntryViewPager.OnAppClickListener, Handler.Callback, AdapterView.OnItemClickListener {

    // 分组id
    protected String groupId;

    // 分组号
    protected String groupNumber;

    // 分组名称
    protected String groupName;

    // 分组类型
    protected String groupType;

    // 面板
    private AppsEntryPanel appsPanel;

    /**
     * Handler backed by this fragment's handleMessage; both content observers post to it with a
     * what-code, and handleMessage acts on code 2 by reloading the group row.
     */
    private Handler handler32 = new Handler(this);

    // 大头像
    private ImageView avatarView;
    // 名称
    private TextView classNameView;
    // 编号
    private TextView classNumberView;

    // 成员区域
    private View userAvatarView;
    /**
     * Hidden in onViewCreated; a click on it reaches onClick and is ignored there.
     */
    private View managerLayout;

    // 退出分组广播接收器
    private GroupChangeReceiver groupChangeReceiver;

    /**
     * Created in registerReceivers when groupType is "22" and left null otherwise, which is why
     * unregisterReceivers checks it.
     */
    private SubscriberReceiver subscriberReceiver;

    /**
     * Inflated at most once, the first time a qualifying group type shows its contact list; after
     * that contactListView is non-null and the guards skip inflation.
     */
    private ViewStub contactListStub;
    /**
     * Null until the stub is inflated; bound to the group 200 ms after inflation and released in
     * onDestroyView.
     */
    private ContactListView contactListView;

    /**
     * Hidden on creation and handed to the contact list through bindGroupWithView.
     */
    private View headerView;

    /**
     * Watches GarUris.garUri and its descendants, posting what-code 3 to handler32.
     */
    private HandlerContentObserver relationObserver;

    /**
     * One instance registered on two URIs: the group row under the table from finishActivity and
     * GrUris.contentUri; each change posts what-code 2, which re-runs refreshGroupInfo.
     */
    private HandlerContentObserver contentObserver;
    /**
     * 有没有权限
     */
    private boolean checkPermission;

    /**
     * Recomputed from local membership data on every refreshGroupInfo; showContactListView and
     * addMenuItems read it, so the menu reflects whatever value it had when showApps last ran.
     */
    private boolean isManager;

    /**
     * Created on the first app-type "1005" tap that needs a child list and reused afterwards.
     */
    private SummaryLogic dataLoader;

    /**
     * Row whose click opens a ranking or a web info page depending on the group type;
     * showContactListView hides it.
     */
    private View itemView;

    /**
     * Receives the value text from a successful request-9223 reply.
     */
    private TextView valueText;

    /**
     * App remembered while its access check is in flight; openSelectedItem, called from the 309
     * reply, reads it.
     */
    private ContentQueries.GroupApp selectedItem;

    /**
     * Set by GroupChangeReceiver when an exit broadcast names this group; onResume then closes the
     * page.
     */
    private boolean pendingRefresh = false;

    private VShowChildView vShowChildView;

    /**
     * Built on the first title-right tap and reused on later taps.
     */
    private OptionPicker sortPicker;

    /**
     * Latest row found by refreshGroupInfo. It stays null until a row exists, and while null the
     * chat entry, the address-list check and the non-manager app path in onAppClick are skipped.
     */
    private ContentQueries.GroupInfo2 groupInfo;

    /**
     * Read from the arguments; it picks the table URI in finishActivity, hides the chat entry and
     * turns on the online app list load in onActivityCreated.
     */
    private boolean groupOnline;

    /**
     * Read from the arguments and passed only to bindGroup on the CommCheck.isType5 path.
     */
    private String parentId;

    /**
     * Set in onActivityCreated and used there to build the cache key of the online app list.
     */
    private String userId;

    /**
     * Called from onViewCreated. onCreate has already read groupType by then, so the "22" check
     * sees the argument value.
     */
    private void registerReceivers() {

        groupChangeReceiver = new GroupChangeReceiver();
        // The filter comes from popFragment, so a subclass that overrides popFragment changes
        // which actions mark this page for closing.
        GroupManager.registerReceiver2(getActivity(), groupChangeReceiver, popFragment());

        // Group type "22" also listens for in-process V_SHOW_SUBSCRIBER broadcasts sent through
        // LocalBroadcastManager.
        if ("22".equals(groupType)) {
            subscriberReceiver = new SubscriberReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.V_SHOW_SUBSCRIBER");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriberReceiver, filter);
        }
    }

    /**
     * Does not close the page directly; it sets pendingRefresh, and the page closes on the next
     * onResume.
     */
    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment is detached; this check keeps the handler
            // from touching fragment state then.
            if (!isAdded()) return;

            String groupNumber = intent.getStringExtra("group_number");
            // A broadcast for any other group number leaves the flag unchanged, so only an exit of
            // this page's group closes it.
            if (StringUtils.isEqual(groupNumber, SearchInGroupBaseInfoFragment.this.groupNumber)) {
                pendingRefresh = true;
            }
        }
    }

    /**
     * On V_SHOW_SUBSCRIBER it asks the server for the subscriber tip; the reply returns through
     * handleResponse via the weak-reference listener.
     */
    private class SubscriberReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.V_SHOW_SUBSCRIBER".equals(action)) {
                requestSubscriberTip();
            }
        }
    }

    /**
     * Builds the set of actions after which this page should close; it is protected so subclasses
     * can add or replace actions.
     */
    protected IntentFilter popFragment() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
        filter.addAction("cn.soldalix.classtree.action.EXIT_CLIENT");
        return filter;
    }

    /**
     * Runs at the end of onActivityCreated. The observer instances are created once and reused, so
     * each registration uses the same objects that unregisterObservers later removes.
     */
    private void registerObservers() {
        if (!isAdded()){
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        if (relationObserver == null) {
            // The second argument is the what-code this observer posts to handler32.
            relationObserver = new HandlerContentObserver(handler32, 3);
        }
        resolver.registerContentObserver(ClassTreeContract.GarUris.garUri, true, relationObserver);

        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler32, 2);
        }
        // The observed URI is the table URI from finishActivity with groupId appended as a path
        // segment; true also reports changes to descendant URIs.
        resolver.registerContentObserver(Uri.withAppendedPath(finishActivity(), groupId), true, contentObserver);
        resolver.registerContentObserver(ClassTreeContract.GrUris.contentUri, true, contentObserver);
    }

    /**
     * Returns GUris.ogUri when groupOnline is true, otherwise GUris.gUri. Group lookups, observer
     * registration and contact-list binding go through it; the "1005" app path reads gUri
     * directly.
     */
    protected Uri finishActivity(){
        return groupOnline ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;
    }

    /**
     * A non-manager sees the list only when the group row has isAddressList 1. Otherwise the item
     * row is hidden, the member row gets the divider-less background and nothing is inflated.
     */
    private void showContactListView() {
        if (!isManager && !(groupInfo != null && groupInfo.getIsAddressList() == 1)) {
            itemView.setVisibility(View.GONE);
            UIAction.setBackgroundKeepPadding(userAvatarView, R.drawable.bg_pref_item_divider_none);
            return;
        }

        // The item row is hidden in both branches; the contact list takes its place.
        itemView.setVisibility(View.GONE);
        // refreshGroupInfo runs again on every content change, and a ViewStub can be inflated only
        // once, so inflation is guarded by both null checks.
        if (contactListStub != null && contactListView == null) {
            View view = contactListStub.inflate();

            if (view == null) return;

            contactListView = (ContactListView) view.findViewById(R.id.contact_list_view);
            if (contactListView == null) return;

            // Binding is posted 200 ms later on the view's queue. The runnable reads the fields
            // when it runs, so values changed in between are the ones bound.
            contactListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contactListView.bindGroupWithView(SearchInGroupBaseInfoFragment.this, groupId, groupType, groupName, groupNumber, getCurrentUserId(),headerView,finishActivity());
                }
            }, 200L);
        }
    }

    /**
     * Loads the row for groupNumber and the current user from the table chosen by finishActivity.
     * With no row it returns before touching any view, leaving groupInfo and isManager as they
     * were. It runs from onActivityCreated and again on each what-code 2 message.
     */
    private void refreshGroupInfo() {

        String userId = getCurrentUserId();
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), finishActivity(), groupNumber, userId);
        if (groupInfo == null) {
            return;
        }

        this.groupInfo = groupInfo;

        // Replaces the type-based title from getPageTitle with the stored group name; a null name
        // becomes an empty string.
        UIAction.setTitleText(this, StringUtils.emptyIfNull(groupInfo.getName()));
        classNameView.setText(StringUtils.emptyIfNull(groupInfo.getName()));
        classNumberView.setText(StringUtils.emptyIfNull(groupInfo.getNumber()));

        loadGroupAvatar(groupInfo.getLogo());
        // Fresh on every refresh, so a change in the user's role that reaches the observed tables
        // updates the list rule on the next refresh.
        isManager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);

        // Only when the arguments ask for a permission check: a non-manager in a group whose
        // isAddressList is 0 gets the no-permission layout shown.
        if(checkPermission){
            if(!isManager){
                int isAddressList = groupInfo.getIsAddressList();
                View viewById = getView().findViewById(R.id.no_permission_layout);
                if(isAddressList == 0){
                    if (viewById != null){
                        viewById.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Types "2", "1", "20" and "23" go through showContactListView and its manager or
        // address-list rule. Types accepted by CommCheck.isType5 always inflate the list and bind
        // it with bindGroup and parentId. Every other type gets no list.
        if ("2".equals(groupType) || "1".equals(groupType) ||"20".equals(groupType) || "23".equals(groupType)) {
            showContactListView();
        } else if(CommCheck.isType5(groupType)){

            // Same once-only guard as in showContactListView, needed because this method runs on
            // each content change.
            if (contactListStub != null && contactListView == null) {
                View view = contactListStub.inflate();

                if (view == null) return;

                contactListView = (ContactListView) view.findViewById(R.id.contact_list_view);
                if (contactListView == null) return;

                contactListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contactListView.bindGroup(SearchInGroupBaseInfoFragment.this, getCurrentUserId(), groupType, groupId, groupNumber,
                                getCurrentUserId(), finishActivity(), parentId);
                    }
                }, 200L);
            }
        }

    }

    /**
     * The null checks cover receivers never created, such as subscriberReceiver for groups other
     * than "22".
     */
    private void unregisterReceivers() {

        if (groupChangeReceiver != null) {
            GroupManager.unregisterReceiver2(getActivity(), groupChangeReceiver);
        }

        if (subscriberReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriberReceiver);
        }
    }

    /**
     * Reaching the ContentResolver needs an attached activity, so the method returns early when
     * the fragment is not added.
     */
    private void unregisterObservers() {
        if (!isAdded()){
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        if (contentObserver != null) {
            resolver.unregisterContentObserver(contentObserver);
        }

        if (relationObserver != null) {
            resolver.unregisterContentObserver(relationObserver);
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_in_group_base, container, false);
    }

    /**
     * Finds every view field and hides the header, app panel, manager layout and VShow view; later
     * code shows what applies, for example showApps makes the panel visible. Receivers are
     * registered here, so a broadcast can arrive before onActivityCreated has loaded any group
     * data.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title chosen from groupType alone; refreshGroupInfo later overwrites it with the stored
        // group name once a row is found.
        UIAction.setTitleText(this, getPageTitle());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        headerView = view.findViewById(R.id.header_view);
        headerView.setVisibility(View.GONE);

        appsPanel = (AppsEntryPanel) view.findViewById(R.id.apps_panel);
        AppsEntryViewPager viewPager = appsPanel.getViewPager();
        viewPager.setOnAppClickListener(this);
        // The click listener and value getter are set here, before showApps first calls populate
        // on the pager.
        viewPager.setValueGetter(new AppEntry.AppEntryAdapter());

        appsPanel.setVisibility(View.GONE);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        classNameView = (TextView) view.findViewById(R.id.class_name);
        classNumberView = (TextView) view.findViewById(R.id.class_number);

        userAvatarView = view.findViewById(R.id.user_avatar);
        userAvatarView.setOnClickListener(this);
        managerLayout = view.findViewById(R.id.manager_layout);
        managerLayout.setOnClickListener(this);
        managerLayout.setVisibility(View.GONE);

        // groupType is already known from onCreate at this point, so the type "22" receiver is
        // registered when it applies.
        registerReceivers();

        itemView = view.findViewById(R.id.item);
        itemView.setOnClickListener(this);
        valueText = (TextView) view.findViewById(R.id.value);
        TextView key = (TextView) itemView.findViewById(R.id.key);

        // VShow
        vShowChildView = (VShowChildView) view.findViewById(R.id.v_show_child);
        vShowChildView.setVisibility(View.GONE);
        contactListStub = (ViewStub) view.findViewById(R.id.contact_list_stub);
        ViewStub listViewStub = (ViewStub) view.findViewById(R.id.list_view_stub);
        ViewStub groupListStub = (ViewStub) view.findViewById(R.id.group_list_stub);
    }

    /**
     * Dispatches on the clicked view's id; an id with no matching branch does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.text) {
            // Category-0 message search limited to this group, with the group name passed as the
            // class id.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setCategory(0);
            options.setClassId(groupName);
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), options));

        } else if (id == R.id.user_avatar) {
            Intent intent;
            // The member row opens a page chosen by group type: "12", "13", "14" and "20" open
            // home-school info, "16" a group profile, "5" school info, "8", "9" and "10"
            // subscriber info, and any other type group info with the online flag.
            if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType) || "20".equals(groupType)) {
                intent = NormalActivity.createHomeSchoolInfoIntent(getActivity(), groupId, groupNumber, groupType);
            } else if ("16".equals(groupType)) {
                intent = NormalActivity.createGroupProfileIntent(getActivity(), groupId, groupNumber);
            } else if ("5".equals(groupType)) {
                intent = NormalActivity.createSchoolInfoIntent(getActivity(), groupId, groupName);
            } else if ("10".equals(groupType) || "9".equals(groupType) || "8".equals(groupType)) {
                intent = NormalActivity.createSubscriberInfoIntent(getActivity(), groupId, groupNumber);
            } else {
                intent = NormalActivity.createGroupInfoIntent(getActivity(), groupId, groupNumber);
                intent.putExtra("group_online", groupOnline);
            }

            startActivity(intent);

        } else if (id == R.id.chat_item) {
            // Without a group number there is no chat to open, so the tap is ignored.
            if (groupNumber == null){
                return;
            }
            Intent intent;
            Bundle bundle = getArguments();
            // 从群聊天界面进入，直接finish当前界面
            if (bundle != null && bundle.getBoolean("from_group_chat", false)) {
                finishCurrent();
            } else {
                intent = Chat.createIntent(getActivity(), groupNumber, "2", groupName);
                startActivity(intent);
            }

        } else if (id == R.id.manager_layout) {
            // The manager row is accepted as a click target but has no action.
            return;
        } else if (id == R.id.item) {
            Intent intent;
            // Type "22" opens the ranking page, type "5" a web page for the group's base info, and
            // every other type ignores the tap.
            if ("22".equals(groupType)) {
                intent = NormalActivity.createRankingIntent(getActivity(), groupId, groupNumber, groupName, groupType);
            } else if ("5".equals(groupType)){
                // Type "5" needs the stored group row for its PId and OType; if the row is missing
                // the tap does nothing.
                ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), finishActivity(), groupNumber, getCurrentUserId());
                if(info2 == null){
                    return;
                }
                // The group's PId fills schoolId, groupNumber fills groupId and OType fills type
                // in the path template.
                String url = UrlHelper.ApiUrls.formatUrl("/rest/webpage/index?path=sms-info&name=index&schoolId=%1$s&groupId=%2$s&type=%3$s",
                        info2.getPId(),groupNumber,info2.getOType());
                intent = ViewWebPage.newIntent(getActivity(), getString(R.string.base_info_title), url);
                ViewWebPage.putGroupInfo(intent,groupId, groupNumber,groupName, groupType, null);
            } else {
                return;
            }

            startActivity(intent);

        } else if(id == R.id.checkbox) {
            // The checkbox carries its SubscribeGroup in the view tag. Entries already enabled, or
            // without an id, are ignored; any other entry shows a loading dialog and sends an
            // update request for that id.
            LeaderboardResp.SubscribeGroup sg = (LeaderboardResp.SubscribeGroup) v.getTag();
            if (sg == null) {
                return;
            }
            // Status is a string, so it is compared with the enabled flag converted by
            // String.valueOf.
            if (sg.getStatus() != null && String.valueOf(Constants.ToggleFlag.ENABLED).equals(sg.getStatus())) {
                return;
            }
            if (sg.getId() == null) {
                return;
            }
            showLoadingWithId(R.string.submitting_data, false);
            // ensureHandler is called before each request this class sends, here and in the other
            // request paths.
            ensureHandler();
            new VShowLogic(getActivity().getApplicationContext()).updateSubscriber(String.valueOf(sg.getId()),
                    getCurrentUserId(), new WeakRefResponseListener(this));

        } else if(id == R.id.title_right_btn) {
            // The picker is built on the first tap only, and its listener reads groupNumber and
            // contactListView when an option is chosen.
            if (sortPicker == null) {
                sortPicker = new OptionPicker(getActivity());
                sortPicker.addItem(1, R.string.sort_by_name);
                sortPicker.addItem(2, R.string.sort_by_student_num);
                sortPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem optionItem) {
                        // Option id 1 sorts by name and 2 by student number; the choice is saved
                        // per group number with AppPrefs and applied to the contact list at once.
                        AppPrefs.setSortType(getActivity(), groupNumber, optionItem.getId());
                        contactListView.setSortMode(optionItem.getId());
                    }
                });
            }
            sortPicker.show();
        }
    }

    /**
     * While attached it returns true for every message, marking each as handled; only what-code 2
     * leads to work, by reloading the group row.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 2:
                refreshGroupInfo();
                break;
        }

        return true;
    }

    /**
     * Successful results for request codes 4097 and 4098 go to the contact list; all other
     * results, and any result that is not RESULT_OK, go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4097 || requestCode == 4098) {
                contactListView.handleActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routes a tapped panel entry. AppEntry items are the built-in entries from addMenuItems and
     * are matched by relation id. Any other item is treated as a GroupApp and routed by app type
     * in this order: direct URL, special type codes, manager status, then the app's access flag,
     * which may need a server check.
     */
    @Override
    public void onAppClick(AppsEntryViewPager viewPager, GridView gridView,
                                     View view, int position, Object item) {

        if (item == null) {
            return;
        }

        // Every route below needs the group number, so a tap before it is known does nothing.
        if (groupNumber == null) {
            return;
        }

        if (item instanceof AppEntry) {
            String name = ((AppEntry) item).getRelationId();

            Intent intent;
            // Types "12", "13" and "14" build a summary URL from the group number. Other types
            // need the stored group's PId, and all but type "5" add the group number as a query.
            // Example: PId "p1", group "g9", type "1" gives the report URL for p1 followed by
            // "?groupId=g9". An empty URL ends the tap.
            if ("__vitality_indices".equals(name)) {
                if (StringUtils.isEmpty(groupNumber)) {
                    return;
                }

                String url=null;
                if ("12".equals(groupType)|| "13".equals(groupType) ||  "14".equals(groupType)){
                    url = UrlHelper.ApiUrls.formatUrl("/rest/subjectmerge/query/data/summary/%1$s",groupNumber);
                }else {
                    ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), finishActivity(), groupNumber, getCurrentUserId());
                    if (groupInfo == null || StringUtils.isEmpty(groupInfo.getPId())) {
                        return;
                    }
                    url = UrlHelper.ApiUrls.formatUrl("/rest/statistics/report/%1$s", groupInfo.getPId());
                    url = "5".equals(groupType) ? url : url + "?groupId=" + groupNumber;
                }
                if(StringUtils.isEmpty(url)){
                    return;
                }
                ContentQueries.GroupApp groupApp = (ContentQueries.GroupApp) item;
                intent = NormalActivity.createVitalityIntent(getActivity(), groupApp.getAppName(),groupName, groupId, groupApp.getAppType(), groupNumber,groupType);
            } else if ("__class_schedule".equals(name)) {
                intent = ClassCourseTableFragment.newIntent(getActivity(), groupId, groupNumber,groupName);
            } else if ("__my".equals(name)) {
                // Uses the current user's latest member record in this group; without one there is
                // no profile to show and the tap is ignored.
                ContentQueries.GroupMember groupMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
                if (groupMember == null) {
                    return;
                }
                intent = NormalActivity.createMemberInfoIntent(getActivity(), groupMember.getPersonId(),
                        groupNumber, groupId, groupName, groupMember.getName(), groupMember.getJob(),groupType);

            } else if ("__topic".equals(name)) {
                intent = NormalActivity.createTopicIntent(getActivity(), groupId, groupNumber, groupName,groupType);

            } else if ("__notification".equals(name)) {
                intent = NotifyList.createIntent(getActivity(), groupId, groupNumber, groupName,groupType);

            } else if ("__images".equals(name)) {
                intent = NormalActivity.createImagesIntent(getActivity(), groupId, groupNumber, groupName,groupType);

            } else if ("__files".equals(name)) {
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                options.setCategory(6);
                intent = SearchMessage.createIntentWithOptions(getActivity(), options);

            } else if ("__group_info".equals(name)) {
                // Same type-to-page mapping as the member row in onClick, except that type "20"
                // falls through to the group info page here.
                if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
                    intent = NormalActivity.createHomeSchoolInfoIntent(getActivity(), groupId, groupNumber, groupType);
                } else if ("16".equals(groupType)) {
                    intent = NormalActivity.createGroupProfileIntent(getActivity(), groupId, groupNumber);
                } else if ("5".equals(groupType)) {
                    intent = NormalActivity.createSchoolInfoIntent(getActivity(), groupId, groupName);
                } else if ("10".equals(groupType) || "9".equals(groupType) || "8".equals(groupType)) {
                    intent = NormalActivity.createSubscriberInfoIntent(getActivity(), groupId, groupNumber);
                } else {
                    intent = NormalActivity.createGroupInfoIntent(getActivity(), groupId, groupNumber);
                    intent.putExtra("group_online", groupOnline);
                }

            } else if ("__client_contact".equals(name)) {
                intent = NormalActivity.createClientContactIntent(getActivity(), groupId, groupNumber, groupName);
            } else if ("__class_group".equals(name)) {
                intent = NormalActivity.createClassGroupIntent(getActivity(), groupNumber, groupId, groupName);
            } else if ("__EVALUATE".equals(name)) {
                // User types "4", "3" and "2" open the evaluation page for the current user; any
                // other user type, or a missing member record, ignores the tap.
                ContentQueries.GroupMember groupMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
                if (groupMember == null){
                    return;
                }
                String admissionType = groupMember.getUserType();
                if ("4".equals(admissionType) || "3".equals(admissionType)) {
                    intent=NormalActivity.createEvaluateIntent(getActivity(), getCurrentUserId(),groupMember.getName(), groupId, groupNumber,groupName);
                } else if ("2".equals(admissionType)) {
                    intent = NormalActivity.createEvaluateIntent(getActivity(),getCurrentUserId(),groupMember.getName(),groupId, groupNumber,groupName);
                } else {
                    return;
                }
            } else if ("__class_rating".equals(name)){
                intent =  NormalActivity.createOblaNoIntent(getActivity(), groupId, groupNumber);
            } else if ("__manager".equals(name)) {
                // Listed as a relation id but has no action.
                return;
            } else if ("__course".equals(name)) {
                // Starts its activity itself and returns, instead of using the shared
                // startActivity at the end of this block.
                intent =  NormalActivity.createCourseIntent(getActivity(), groupId, groupNumber,groupName,groupType);
                startActivity(intent);
                return;
            } else if ("__members".equals(name)) {
                intent = GroupMembers.newIntent(getActivity(),groupId,groupNumber,groupName,groupType);
            } else if ("__add_members".equals(name)) {
                if (StringUtils.isEmpty(groupId)){
                    return;
                }
                // Person ids of the members listed for this group and user go to the add screen;
                // the list stays null when no members are found.
                ArrayList<ContentQueries.GroupMember> members = ContentQueries.GroupMember.listByGroupUser(getActivity(), groupNumber, getCurrentUserId());
                ArrayList<String> userids = null;
                if (members != null &&!members.isEmpty()) {
                    userids = new ArrayList<String>();
                    for (ContentQueries.GroupMember member : members) {
                        userids.add(member.getPersonId());
                    }
                }

                intent = NormalActivity.createAddMembersIntent(getActivity(), groupId, groupNumber, groupName, groupType, userids);
            } else if ("__app_center".equals(name)) {
                // App center needs a group id; type "5" opens the school app center, other types
                // the general one, and both carry the online flag.
                if (StringUtils.isEmpty(groupId)) {
                    return;
                }

                // 学校应用中心
                if ("5".equals(groupType)) {
                    intent = NormalActivity.createSchoolAppCenterIntent(getActivity(), groupId, groupNumber, groupType, groupName);
                } else {
                    intent = NormalActivity.createAppCenterIntent(getActivity(), groupId, groupNumber, groupName,groupType);
                }
                intent.putExtra("group_online", groupOnline);
            } else if ("__chat".equals(name)) {
                if (groupNumber == null){
                    return;
                }
                Bundle bundle = getArguments();
                // 从群聊天界面进入，直接finish当前界面
                if (bundle != null && bundle.getBoolean("from_group_chat", false)) {
                    finishCurrent();
                } else {
                    intent = Chat.createIntent(getActivity(), groupNumber, "2", groupName);
                    startActivity(intent);
                }
                return;
            } else {
                return;
            }

            startActivity(intent);
            return;
        }

        // From here the item is a server app converted in showApps.
        Intent intent;
        ContentQueries.GroupApp groupApp = (ContentQueries.GroupApp) item;
        String type = groupApp.getAppType();
        String appUrl = groupApp.getUrl();

        // Type "1005" never opens its URL directly; clearing appUrl sends it to the dedicated
        // "1005" branch further down.
        if ("1005".equals(type)) {
            appUrl = null;
        }
        // 直接打开url
        if (!StringUtils.isEmpty(appUrl)) {
            String url = UrlHelper.ApiUrls.buildUrl(appUrl);
            intent = ViewWebPage.newIntent(getActivity(), "", url);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber,groupName, groupType, type);
            startActivity(intent);
            return;
        }
        if ("1011".equals(type)) {
            startActivity(NormalActivity.createAppHomeIntent(getActivity(), groupId, groupNumber,groupType,groupName));
            return;
        } else if("1046".equals(type)){
            intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                    groupNumber, groupType);
            startActivity(intent);
            return;
        } else if ("1122".equals(type)) {
            String url = UrlHelper.ApiUrls.buildUrl("/rest/webpage/index?path=rcd-assess&name=index#index");
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.grow_evaluate_summary_title), url);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber,groupName, groupType, type);
            startActivity(intent);
            return;
        } else if ("1124".equals(type)) {
            String url = UrlHelper.ApiUrls.buildUrl("/rest/webpage/index?path=rcd-kidShow&name=index");
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.v_show_summary_title), url);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber,groupName, groupType, type);
            startActivity(intent);
            return;
        } else if ("1056".equals(type)) {
            String userId = getCurrentUserId();
            // Type "1056" is refused with a toast for non-managers and when there is no network.
            if (!ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId)) {
                showLongToast(R.string.permission_denied_not_manager);
                return;
            }

            if (!Utility.isNetworkConnected(getActivity())) {
                showLongToast(R.string.network_broken);
                return;
            }
            startActivity(NormalActivity.createManagerAppIntent(getActivity(), groupApp.getAppName(), groupNumber,groupName));
            return;
        } else if ("1212".equals(type)) {
            if (!Utility.isNetworkConnected(getActivity())) {
                showLongToast(R.string.network_broken);
                return;
            }

            String userId = getCurrentUserId();
            if (!ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId)) {
                SearchMessageFragment.SearchOptions o = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                o.setCategory(2);
                o.setMessageType("121201");
                o.setSubCategory("type");
                intent = NormalActivity.createSearchOptionsIntent(getActivity(), o);
                startActivity(intent);
                return;
            }
        } else if ("1062".equals(type)) {
            startActivity(NormalActivity.createAppWithTitleIntent(getActivity(), groupId, groupNumber, groupName, groupApp.getAppName()));
            return;

        } else if ("1165".equals(type)) {
            startActivity(NormalActivity.createRelatedAppIntent(getActivity(), groupId, groupNumber, groupName,groupType,"1157"));
            return;

        } else if ("1173".equals(type)) {
            startActivity(NormalActivity.createLinkedAppIntent(getActivity(), groupId, groupNumber, groupName,groupType,"1132"));
            return;

        } else if ("1160".equals(type) || "1162".equals(type)) {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setCategory(18);
            options.setTitle(groupApp.getAppName());
            // "1160" and "1162" share category 18 with the app name as title, each mapped to its
            // own message type.
            if("1160".equals(type)) {
                options.setMessageType("1161");
            }else if("1162".equals(type)){
                options.setMessageType("1163");
            }
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), options));
            return;
        }else if("1189".equals(type)){
            SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            so.setCategory(2);
            so.setMessageType(type);
            so.setTitle(StringUtils.emptyIfNull(groupApp.getAppName()));
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), so));
            return;
        }else if ("1158".equals(type)) {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setCategory(2);
            if("1158".equals(type)) {
                options.setMessageType("1159");
            }
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), options));
            return;
        }else if("1169".equals(type)){
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setCategory(2);
            options.setMessageType(type);
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), options));
            return;
        } else if ("1172".equals(type)) {
            // The yearbook URL gets this group's number as a query and is marked as a yearbook for
            // the web view.
            String url = UrlHelper.ApiUrls.buildUrl(UrlHelper.ApiUrls.yearbookUrl);
            url = url + "?groupId=" + groupNumber;
            intent = ViewWebPage.newIntent(getActivity(), groupName, url);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, type);
            ViewWebPage.putYearBook(intent, true);
            startActivity(intent);
            return;
        } else if ("1047".equals(type)||"1072".equals(type) || "1001".equals(type)) {
            // 是否有搜索模板
            if (UserPrefsCache.isSearchModelEnabled(getActivity(), getCurrentUserId(), groupNumber, type)) {
                // 有搜索模板,显示搜索模板界面
                if("1001".equals(type)){
                    intent =NormalActivity.createSearchTemplateIntent(getActivity(),groupId,groupNumber,groupName,groupType,type);
                }else{
                    intent = NormalActivity.createSearchModelIntent(getActivity(), groupId, groupNumber, groupName, groupType, type);
                }
                startActivity(intent);
                return;
            }
        }else if ("1078".equals(type)){
            startActivity(NormalActivity.createGroupAppIntent(getActivity(), groupId, groupNumber, groupName, groupType));
            return;
        }else if ("1005".equals(type)){
            // A missing member record becomes an empty one so getUserType can be called. The group
            // row is read from gUri regardless of groupOnline.
            ContentQueries.GroupMember groupMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(),ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());

            if (groupMember == null) {
                groupMember = new ContentQueries.GroupMember();
            }
            String order = null;
            if(group!=null){
                order = group.getOType();
            }

            // In group type "2", user types "4" and "3" load a child list first and user type "2"
            // opens the app with its user type. Everyone else opens the app, with grade_id "1"
            // added when the group's OType is "100000".
            String userType = groupMember.getUserType();
            if (("4".equals(userType) || "3".equals(userType)) && "2".equals(groupType)) {
                showLoadingWithId(R.string.loading_data, false);
                ensureHandler();
                if (dataLoader == null) {
                    dataLoader = new SummaryLogic(getActivity().getApplicationContext());
                }
                // The reply comes back through the weak-reference listener into handleResponse.
                dataLoader.loadChidList(groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
            } else if ("2".equals(userType) && "2".equals(groupType)) {
                intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
                intent.putExtra("type",userType);
                startActivity(intent);
            }else{
                intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
                if (!StringUtils.isEmpty(order) && String.valueOf(100000).equals(order)) {
                    intent.putExtra("grade_id","1");
                }
                startActivity(intent);
            }
            return;
        }else if ("1106".equals(type)){

            // Type "1106" opens the app directly in type "5" groups and an app list in all other
            // group types.
            if ("5".equals(groupType)){
                intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
            }else{
                intent = NormalActivity.createAppListIntent(getActivity(), groupId,groupNumber,groupName,groupType,type,groupApp.getAppName());
            }
            startActivity(intent);
            return;
        }else if ("1181".equals(type) && "2".equals(groupType)){
            intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                    groupNumber, groupType);
            startActivity(intent);
            return;
        }

        String currentUserId = getCurrentUserId();
        // Managers skip the access check: "1123" opens the manage page, "1203" and "1306" the
        // detail page, and any other type the plain app page.
        if (ContentQueries.GroupMember.isManager(getActivity(), groupNumber, currentUserId, currentUserId)) {
            if ("1123".equals(type)) {
                intent = NormalActivity.createAppManageIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
            }else if ("1203".equals(type) || "1306".equals(type)) {
                intent = NormalActivity.createAppDetailIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
            } else {
                intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                        groupNumber, groupType);
            }
            startActivity(intent);
            return;
        }
        // Non-managers need the stored group row, so a tap before refreshGroupInfo has found one
        // does nothing.
        if (groupInfo == null) {
            return;
        }
        // An app whose access flag equals the enabled flag opens at once. Otherwise the app is
        // remembered in selectedItem and the server is asked, with a loading dialog, whether this
        // user may use it.
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(groupApp.getAccessFlag())) {
            intent = NormalActivity.createAppIntent(getActivity(), groupApp.getAppName(), groupName, groupId, groupApp.getAppType(),
                    groupNumber, groupType);
            startActivity(intent);
        } else {
            selectedItem = groupApp;
            showLoadingWithId(R.string.loading_data, false);
            ensureHandler();
            // Groups of type "5" send an empty group number; all others send the stored group
            // number.
            String groupNo = "5".equals(groupInfo.getGroupType()) ? "" : groupInfo.getNumber();
            new GroupManager(getActivity().getApplicationContext()).getIsAppManager(currentUserId,
                    groupInfo.getPId(), groupNo, groupApp.getAppType(), currentUserId, new WeakRefResponseListener(this));
        }
    }

    /**
     * Taps on list header rows are dropped. For example, with one header position 0 is the header
     * and position 1 is the first item, since getItemAtPosition counts headers too. Other items
     * are SubscribeGroup entries: enabled ones open the leaderboard, and the rest open a
     * category-12 search by source.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            if (position - lv.getHeaderViewsCount() < 0){
                return;
            }
        }

        Object object = parent.getItemAtPosition(position);

        LeaderboardResp.SubscribeGroup sg = (LeaderboardResp.SubscribeGroup) object;
        if (sg == null) {
            return;
        }

        Intent intent;
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(sg.getStatus())) {
            intent = NormalActivity.createLeaderboardIntent(getActivity(), groupId, groupNumber, groupName,
                    groupType, String.valueOf(sg.getGroupId()), sg.getName());
        } else {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setCategory(12);
            options.setTitle(groupName);
            options.setSourceId(sg.getSourceId());
            options.setSourceName(sg.getName());
            intent = SearchMessage.createIntentWithOptions(getActivity(), options);
        }
        startActivity(intent);
    }

    /**
     * Types "2", "1" and "5" use fixed titles, "22" and "23" use the group name, and any other
     * type uses the subscriber title.
     */
    private String getPageTitle() {
        if ("2".equals(groupType)) {
            return getString(R.string.search_in_group_base_info_class_title);
        } else if ("1".equals(groupType)) {
            return getString(R.string.search_in_group_base_info_group_title);
        } else if ("5".equals(groupType)) {
            return getString(R.string.search_in_group_base_info_school_title);
        } else if ("22".equals(groupType) || "23".equals(groupType)) {
            return StringUtils.emptyIfNull(groupName);
        } else {
            return getString(R.string.search_in_group_base_info_subscriber_title);
        }
    }

    /**
     * Each case returns on success. A failed reply breaks out of the switch so UIAction shows the
     * response message. Reply 308 always returns without a message, and unknown request ids go to
     * the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9223: {
                LeaderboardResp resp = (LeaderboardResp) response.getData();
                // A code of 1 counts as success in every case here.
                if (resp != null && resp.getCode() == 1) {
                    String value = resp.getValue();
                    valueText.setText(StringUtils.emptyIfNull(value));
                    return;
                }
            }
            break;

            case 309: {
                // The loading dialog from the access check is dismissed first, whatever the
                // outcome.
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<AppInfo> appInfoList = resp.getApps();
                    // Whether the server returned any app decides between opening the app and
                    // falling back to a message search in openSelectedItem.
                    boolean hasApp = !(appInfoList == null || appInfoList.isEmpty());
                    openSelectedItem(hasApp);
                    return;
                }
            }
            break;

            case 308: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showApps(resp.getApps());
                }
            }
            return;

            // Builds a history search from the first relation returned; an empty list or a null
            // first entry ends quietly without a message.
            case 10506: {
                dismissProgress();
                SubscriberResp resp = (SubscriberResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupRelationInfo> list = resp.getRelations();
                    if (list == null || list.isEmpty()) {
                        return;
                    }

                    GroupRelationInfo sg = list.get(0);
                    if (sg == null) {
                        return;
                    }

                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    options.setCategory(2);
                    options.setSubCategory("history");
                    options.setMessageType("1005");
                    options.setParentId(sg.getParentId());
                    options.setSubtitleText(sg.getName());
                    startActivity(NormalActivity.createHistoryIntent(getActivity(), options));
                    return;
                }
            }
            break;
            default:
                super.handleResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Converts server AppInfo records to GroupApp entries, lets addMenuItems insert the built-in
     * entries, then feeds the combined list to both the pager and the panel. It runs from
     * onActivityCreated with cached data and again on the 308 reply, rebuilding the whole list
     * each time.
     */
    private void showApps(List<AppInfo> appList) {
        ArrayList menuList = new ArrayList();
        ArrayList<ContentQueries.GroupApp> apps = new ArrayList<ContentQueries.GroupApp>();
        if (!(appList == null || appList.isEmpty())) {
            for (AppInfo ai : appList) {
                ContentQueries.GroupApp app = new ContentQueries.GroupApp();
                app.setName(ai.getName());
                app.setType(ai.getType());
                app.setNewIconNormal(ai.getCardShowLogo());
                app.setReportUrl(ai.getReportUrl());
                // The numeric isOpen value is stored as its string form.
                app.setNoOp(String.valueOf(ai.getIsOpen()));
                apps.add(app);
            }
        }

        // addMenuItems edits apps in place, so the returned list is not needed here.
        addMenuItems(apps);
        // menuList is empty at this point, so adding at index 0 copies apps in order.
        menuList.addAll(0, apps);

        appsPanel.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            appsPanel.getViewPager().setCurrentItem(0);
        }
        appsPanel.getViewPager().populate(menuList, R.layout.group_compound_info_apps_grid_view, false, 2);
        appsPanel.bindApps(menuList, 8);

    }

    /**
     * Built-in entries go around the server apps in a fixed order. Example for a manager in an
     * offline type "2" group with chat on, a member record and server apps A and B: the chat entry
     * goes first, giving chat, A, B; then vitality and app center are each put at index 0, giving
     * center, vitality, chat, A, B; notification, my, topic, images and files are appended.
     */
    protected ArrayList<ContentQueries.GroupApp> addMenuItems(ArrayList<ContentQueries.GroupApp> apps) {

        if (apps == null) {
            apps = new ArrayList<ContentQueries.GroupApp>();
        }

        addChatEntry(apps);

        // Vitality is offered to managers or in online groups, but in no type "22" group.
        if ((isManager || groupOnline) && !"22".equals(groupType)) {
            apps.add(0, AppEntry.create("__vitality_indices", getString(R.string.vitality_indices),
                    R.drawable.ico_summarize));
        }

        if (isManager) {
            apps.add(0, AppEntry.create("__app_center", getString(R.string.app_center_title),
                    R.drawable.ic_application_in_panel));
        }

        apps.add(AppEntry.create("__notification", getString(R.string.main_right_menu_filter_notification),
                R.drawable.ico_search_remind));

        final ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        // The "my" entry needs a member record; in type "5" groups it also needs a visible app of
        // one of the listed types for this user.
        if (member != null&&(!"5".equals(groupType) ||ContentQueries.GroupApp.existsVisibleAppByGroups(getActivity(), groupNumber, new String[]{"1016", "1011", "104901"},getCurrentUserId(),"1"))) {
                apps.add(AppEntry.create("__my", getString(R.string.main_right_menu_filter_my),
                        R.drawable.ic_my_in_panel));
        }

        apps.add(AppEntry.create("__topic", getString(R.string.main_right_menu_filter_topic),
                R.drawable.ic_topic_in_panel));

        // Types "12", "13" and "14" get neither images nor files, and type "22" gets images
        // without files.
        if (!"12".equals(groupType) && !"13".equals(groupType) && !"14".equals(groupType)) {
            apps.add(AppEntry.create("__images", getString(R.string.main_right_menu_filter_image),
                    R.drawable.ic_images_in_panel));
            if (!"22".equals(groupType)) {
                apps.add(AppEntry.create("__files", getString(R.string.main_right_menu_filter_file),
                        R.drawable.ic_files_in_panel));
            }
        }

        return apps;
    }

    /**
     * Offline groups whose stored isChat equals the enabled flag get chat as the first entry;
     * protected so a subclass can change the rule.
     */
    protected void addChatEntry(ArrayList<ContentQueries.GroupApp> apps) {
        if (groupInfo != null && groupInfo.getIsChat() == Constants.ToggleFlag.ENABLED.intValue() && !groupOnline) { // 聊天
            apps.add(0, AppEntry.create("__chat", getString(R.string.member_permission_chat), R.drawable.ico_group_chat));
        }
    }

    /**
     * A true argument opens the app, using the detail page for "1203" and "1306". A false one
     * opens a message search of the app's type: category 12 titled with the app name for online
     * course codes, category 2 for others. With no remembered app it does nothing.
     */
    private void openSelectedItem(boolean send) {
        if (selectedItem == null) {
            return;
        }

        Intent it;
        if (send) {
            if("1203".equals(selectedItem.getAppType()) || "1306".equals(selectedItem.getAppType())) {
                it= NormalActivity.createAppDetailIntent(getActivity(), selectedItem.getAppName(), groupName, groupId, selectedItem.getAppType(),
                        groupNumber, groupType);
                startActivity(it);
                return;
            }else{
                it = NormalActivity.createAppIntent(getActivity(), selectedItem.getAppName(), groupName, groupId, selectedItem.getAppType(),
                        groupNumber, groupType);
            }
        } else {
            SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            if(Utility.isOnlineCourseCode(selectedItem.getAppType())){
                so.setCategory(12);
                so.setTitle(selectedItem.getAppName());
            }else{
                so.setCategory(2);
            }
            so.setMessageType(selectedItem.getAppType());
            it = SearchMessage.createIntentWithOptions(getActivity(),so);
        }
        startActivity(it);
    }

    /**
     * Picks a default cover by group type, for example "20" gives the subscriber icon, "2" and
     * "22" the class cover, and any unlisted type the school cover. A remote thumbnail is loaded
     * only when a URL exists and external storage is mounted.
     */
    private void loadGroupAvatar(String url) {
        int defaultId;
        boolean notLandSchool = !"2".equals(groupType) && !"22".equals(groupType);
        if (notLandSchool) {
            if ("1".equals(groupType)) {
                defaultId = R.drawable.ic_group_cover_small;
            } else if ("5".equals(groupType)) {
                defaultId = R.drawable.ic_school_cover_small;
            } else if ("9".equals(groupType) || "10".equals(groupType) || "8".equals(groupType) || "20".equals(groupType)) {
                defaultId = R.drawable.ico_subscriber;
            } else if ("23".equals(groupType)) {
                defaultId = R.drawable.ic_course_cover_small;
            } else {
                defaultId = R.drawable.ic_school_cover_small;
            }
        } else {
            defaultId = R.drawable.ic_class_cover_small;
        }

        if (StringUtils.isEmpty(url) || !FileUtil.isExternalStorageMounted()) {
            avatarView.setImageResource(defaultId);
        } else {
            url = UrlHelper.ApiUrls.getThumbUrl(url);
            ImageLoader.loadImage(getActivity(), url, avatarView);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A pending exit of this group closes the page as soon as it is resumed.
        if(pendingRefresh){
            finishCurrent();
        }
        // The contact list may close the page itself when it detects a change.
        if (contactListView != null) {
            contactListView.finishIfChanged();
        }
    }

    /**
     * Observers and receivers are dropped with the view, and the child views release their own
     * resources.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unregisterObservers();
        unregisterReceivers();
        if(vShowChildView != null) {
            vShowChildView.release();
        }
        if(contactListView != null){
            contactListView.release();
        }
    }

    private void requestSubscriberTip() {
        ensureHandler();
        new VShowLogic(getActivity().getApplicationContext()).getSubscriberTip(getCurrentUserId(),
                "subscriber_tip", true, new WeakRefResponseListener(this));
    }

    /**
     * refreshGroupInfo runs before showApps so that groupInfo and isManager are set when
     * addMenuItems builds the menu. Online groups first show the cached app list, then fetch a
     * fresh one under the same key name. Observers are registered last, after the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userId = getCurrentUserId();
        refreshGroupInfo();
        if (groupOnline) {
            String key = GroupManager.buildGroupFileKey(userId, "onLine_app_list", null, groupNumber);
            GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, GroupResp.class);
            if(resp != null && resp.getCode() == 1 ){
                showApps(resp.getApps());
            }
            ensureHandler();
            new GroupManager(getActivity().getApplicationContext()).getOnlineAppList(getCurrentUserId(),
                    groupNumber, "onLine_app_list", true, new WeakRefResponseListener(this));
        }
        registerObservers();
    }

    /**
     * Arguments are required: the bundle is used without a null check, and the group id, number,
     * name and type are read here before any view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        groupOnline = bundle.getBoolean("group_online", false);
        checkPermission = bundle.getBoolean("check_permission", false);
        parentId = bundle.getString("parent_id");
    }
}
