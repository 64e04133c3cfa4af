/*
 * Lets the user set duty time slots and pick up to five group members for each duty category, then
 * publishes both as one message. Categories are shown first from a cached file and then refreshed
 * by a server request. Each category's member picks are saved through UserPrefsCache and held in
 * personMap, and the adapter reads that same map to label rows. The list has two header rows: a
 * duty time row that opens the time picker, and a section divider. Category rows open the member
 * picker. The OK button is accepted only when at least one time and one member selection exist,
 * and the back button asks for confirmation once anything has been entered.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CalendarResp;
import cn.soldalix.groups.logic.transport.data.CategoryGroupUsers;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@FragmentName("PublishDutyDayFragment")
public class PublishDutyDayFragment extends BaseFragment implements View.OnClickListener, Selectable, AdapterView.OnItemClickListener {

    /**
     * Passed to the member picker. groupNumber, not groupId, is used as the message group id and
     * as part of the key for saved selections.
     */
    public String groupId;

    public String groupNumber;
    public String groupName;
    public String messageType;

    /**
     * Created by onBackPressed when there is unsaved input. onDestroyView dismisses it and drops
     * the reference.
     */
    private MessageDialog quitDialog;

    private TextView timeText;

    /**
     * Last parsed duty time picker result. It is sent back to the picker as JSON so the picker
     * reopens with the current choice.
     */
    private CalendarResp timeInfo;
    /**
     * Dates taken from timeInfo. It must be non-empty before finishActivity will submit.
     */
    private List<DutyTime> dutyTimes;

    /**
     * Category id mapped to the members chosen for it. Values come from saved selections or from
     * the picker result, and the adapter and finishActivity both skip null or empty lists.
     */
    private HashMap<Long, ArrayList<GroupRelationInfo>> personMap;

    private ListView listView;
    private CategoryAdapter adapter;

    /**
     * Set by onItemClick before the member picker starts, and read when request 2 returns, so the
     * result is filed under the row that was tapped.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * Entry looked up by message type. When it is found, its name becomes the title.
     */
    private ContentQueries.AppEntry contentInfo;

    /**
     * Uses the entry name (null becomes empty) when contentInfo exists, otherwise the default duty
     * title string.
     */
    private String getTitle() {
        if (contentInfo != null) {
            return StringUtils.nullToEmpty(contentInfo.getName());
        }
        return getString(R.string.duty_day_teacher_title);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is read without a null check, so the fragment must be created with
        // arguments.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        messageType = bundle.getString("message_type");

        contentInfo = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), messageType);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subtitle falls back to an empty string when no group name was passed.
        UIAction.setTitleText(this, getTitle());
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The right button is handled in onClick, which calls finishActivity to validate and
        // submit.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // Headers are added before setAdapter, which older ListView versions require.
        addHeaderViews();
        listView.setAdapter(getAdapter());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (quitDialog != null) {
            if (quitDialog.isShowing()) {
                quitDialog.dismiss();
            }
            quitDialog = null;
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached. Touching the activity then would
        // fail, so they are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1280://获取值日设置列表
                CategoryResp resp = (CategoryResp) response.getData();
                // A code of 1 is treated as success, and the categories replace the list. Any
                // other code or missing data shows the server message instead.
                if ((resp != null) && (resp.getCode() == 1)) {
                    refreshAdapter(resp.getCategories());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 1026:
                // Dismisses the loading indicator. On code 1 it sets an empty result intent and
                // finishes, otherwise it shows the server message and stays on the form.
                dismissProgress();
                BaseResp resp2 = (BaseResp) response.getData();
                if ((resp2 != null) && (resp2.getCode() == 1)) {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, before any refreshAdapter call, so the cache path and the server response
        // both fill the same map instance.
        personMap = new HashMap<Long, ArrayList<GroupRelationInfo>>();
        String userId = getCurrentUserId();

        // Builds the cache file name with the same category type value that the server request
        // below uses.
        String fileName = CategoryRequestManager.buildFileName(userId, null, null, "38", null, null, null, null);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        // Timestamp sent with the request. It stays 0 when there is no usable cache or the cache
        // has no timestamp.
        long ts = 0;
        if (categoryResp != null && categoryResp.getCode() == 1) {
            if (categoryResp.getTs() != null) {
                ts = categoryResp.getTs();
            }
            // Cached categories show right away, and a later successful server response replaces
            // them through refreshAdapter.
            refreshAdapter(categoryResp.getCategories());
        }

        ensureHandler();
        //从服务器获取数据
        new CategoryRequestManager(getActivity()).getCategoryListDefault(userId, ts, "38", new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the base class, so a cancelled picker keeps the
        // current times and members.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Duty time picker result. A parsed result replaces timeInfo and dutyTimes, and an
            // empty result clears them. An unparseable result just blanks the row text.
            case 1: {
                // A missing intent or empty text clears both the parsed times and the row text.
                if (data == null) {
                    timeInfo = null;
                    dutyTimes = null;
                    timeText.setText("");
                    return;
                }

                String cal = data.getStringExtra("text");
                if (StringUtils.isEmpty(cal)) {
                    timeInfo = null;
                    dutyTimes = null;
                    timeText.setText("");
                    return;
                }
                CalendarResp resp = CalendarResp.parse(cal);
                // An unparseable result only blanks the row text. timeInfo and dutyTimes keep
                // their previous values.
                if (resp == null) {
                    timeText.setText("");
                    return;
                }
                timeInfo = resp;
                dutyTimes = timeInfo.getDates();
                if (dutyTimes == null || dutyTimes.isEmpty()) {
                    timeText.setText("");
                } else {
                    // The row shows a count. For example, three dates format duty_time_fmt with 3.
                    String s = getString(R.string.duty_time_fmt, dutyTimes.size());
                    timeText.setText(s);
                }

                break;
            }
            // Member selection for selectedCategory, which onItemClick sets before starting this
            // request. An empty result saves an empty selection for that category id and removes
            // it from personMap.
            case 2: {
                // Nothing picked: an empty selection is saved so the next loadCategoryMembers
                // finds no members for this category, and the row label clears.
                if (data == null) {
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "to", String.valueOf(selectedCategory.getId()), selection);
                    personMap.remove(selectedCategory.getId());
                    getAdapter().notifyDataSetChanged();
                    return;
                }

                String info = data.getStringExtra("text");
                if (StringUtils.isEmpty(info)) {
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "to", String.valueOf(selectedCategory.getId()), selection);
                    personMap.remove(selectedCategory.getId());
                    getAdapter().notifyDataSetChanged();
                    return;
                }
                // The picker returns a JSON array of members. If parsing fails, the error is
                // logged and ret stays null, and that null is saved and mapped below.
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                ArrayList<GroupRelationInfo> ret = null;
                try {
                    ret = GsonUtil.getGson().fromJson(info, type);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PublishDutyDayFragment", " fromJson error", e);
                }

                GroupSelection selection = new GroupSelection();
                selection.setSelectAll(false);
                selection.setInfos(ret);
                UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "to", String.valueOf(selectedCategory.getId()), selection);
                // The adapter already holds this map by reference, so setPersonMap here just
                // reasserts it before the redraw.
                personMap.put(selectedCategory.getId(), ret);
                CategoryAdapter adapter = getAdapter();
                adapter.setPersonMap(personMap);
                adapter.notifyDataSetChanged();

                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (viewId == R.id.title_right_img_btn) {
            finishActivity();
        } else if (viewId == R.id.item) {// 选择值日时间
            // Passes an empty string when no time has been chosen yet, otherwise the current
            // choice as JSON.
            String data = "";
            if (timeInfo != null) {
                data = timeInfo.toJsonString();
            }
            Intent intent = NormalActivity.createDutyTimeIntent(getActivity(), data);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            // Header rows come first. getItemAtPosition on a header returns the ListView given as
            // its data object, which the Category cast below would reject, so those positions are
            // skipped.
            final int s = lv.getHeaderViewsCount();
            if (position - s < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Categories without an id cannot key personMap or the saved selection, so clicks on them
        // are ignored.
        if (category == null || category.getId() == null) {
            return;
        }
        selectedCategory = category;

        ArrayList<String> oldData = null;
        // The user ids already chosen for this category are passed so the picker opens with them
        // preselected. It passes null when there are none.
        if (personMap != null && personMap.containsKey(selectedCategory.getId())) {
            ArrayList<GroupRelationInfo> list1 = personMap.get(selectedCategory.getId());

            if (list1 != null && !list1.isEmpty()) {

                oldData = new ArrayList<String>();
                for (GroupRelationInfo inf : list1) {
                    oldData.add(inf.getUserId());
                }
            }
        }

        // 跳到班级成员
        Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, oldData, null);
        // Limits the pick to five members, with duty_person_limit_fmt as the limit message, and
        // leaves the current user out of the list.
        GroupMembers.putMaxCount(intent, 5, R.string.duty_person_limit_fmt);
        GroupMembers.setIncludeSelf(intent, false);
        startActivityForResult(intent, 2);
    }

    /**
     * A null or empty list returns early, so a failed or empty refresh keeps the rows already
     * shown.
     */
    private void refreshAdapter(List<CategoryResp.Category> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Saved selections are loaded before the data is set, so the first draw already shows
        // member counts.
        loadCategoryMembers(list);
        CategoryAdapter adapter = getAdapter();
        adapter.setData(list);
        adapter.setPersonMap(personMap);
        adapter.notifyDataSetChanged();
    }

    private void addHeaderViews() {
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        View header = inflate.inflate(R.layout.pref_item_a, listView, false);
        timeText = (TextView) header.findViewById(R.id.value);
        header.findViewById(R.id.item).setOnClickListener(this);

        TextView name = (TextView) header.findViewById(R.id.key);
        name.setText(getString(R.string.duty_time_title));

        // The ListView is passed as the header's data object and the header is not selectable. Its
        // clicks come through the R.id.item listener set above.
        listView.addHeaderView(header, listView, false);

        // The second header is a plain section row that takes no clicks.
        header = inflate.inflate(R.layout.list_section_item, listView, false);
        listView.addHeaderView(header, listView, false);
    }

    public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {

        /**
         * Same map instance as the fragment's personMap, set through setPersonMap. Changes become
         * visible after notifyDataSetChanged.
         */
        private HashMap<Long, ArrayList<GroupRelationInfo>> personMap;

        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GridItemViews.ItemViewHolder2 holder;
            View view;
            // Reuses recycled rows and their holders, and inflates a new row only when none is
            // given.
            if (convertView == null) {
                holder = new GridItemViews.ItemViewHolder2();
                view = getInflater().inflate(R.layout.pref_item_a, parent, false);
                holder.findViews(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GridItemViews.ItemViewHolder2) view.getTag();
            }

            CategoryResp.Category category = getItem(position);
            holder.keyView.setText(StringUtils.nullToEmpty(category.getName()));

            Long cId = category.getId();

            // A category with a non-empty list shows its count. For example, two members give
            // duty_person_fmt with 2. Other rows are blanked so a recycled row does not keep an
            // old count.
            if (personMap != null && personMap.containsKey(cId)) {
                List<GroupRelationInfo> list = personMap.get(cId);
                if (list != null && !list.isEmpty()) {
                    String s = getString(R.string.duty_person_fmt, list.size());
                    holder.valueView.setText(s);
                    return view;
                }
            }
            holder.valueView.setText("");

            return view;
        }

        public void setPersonMap(HashMap<Long, ArrayList<GroupRelationInfo>> personMap) {
            this.personMap = personMap;
        }
    }

    /**
     * Created lazily as a single instance, so onViewCreated, refreshAdapter and the result
     * handlers all update the same adapter.
     */
    private CategoryAdapter getAdapter() {
        if (adapter == null) {
            adapter =  new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    private void loadCategoryMembers(List<CategoryResp.Category> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (personMap == null) {
            personMap = new HashMap<Long, ArrayList<GroupRelationInfo>>();
        }
        // The map is rebuilt from saved selections on each refresh, dropping entries for
        // categories that are no longer listed.
        personMap.clear();

        for (CategoryResp.Category category : list) {
            Long key = category.getId();
            if (key == null) {
                continue;
            }
            // Saved selections are keyed by user, group number, message type, "to" and the
            // category id as a string, the same key onActivityResult saves under.
            GroupSelection selection = UserPrefsCache.loadPerson(getActivity(), getCurrentUserId(), groupNumber, messageType, "to", String.valueOf(key));
            if (selection == null) {
                continue;
            }
            // The cast assumes getInfos returns an ArrayList. Empty lists are left out so they do
            // not count as a selection.
            ArrayList<GroupRelationInfo> ret = (ArrayList<GroupRelationInfo>) selection.getInfos();
            if (ret == null || ret.isEmpty()) {
                continue;
            }
            personMap.put(key, ret);
        }
    }

    protected void finishActivity() {
        // Times are checked before members, so with neither set only the time toast appears.
        if (dutyTimes == null || dutyTimes.isEmpty()) {
            showShortToast(R.string.duty_time_select_toast);
            return;
        }

        if (personMap == null || personMap.isEmpty()) {
            showShortToast(R.string.duty_day_teacher_toast);
            return;
        }

        Message message = new Message();
        message.setType(messageType);
        message.setGroupId(groupNumber);
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        List<AddressData> addressDates = new ArrayList<AddressData>();
        // Each duty time becomes one AddressData entry with its day and its start and end
        // formatted as GMT date-times, in dutyTimes order.
        for (DutyTime dutyTime : dutyTimes) {
            AddressData addressData = new AddressData();
            addressData.setDay(dutyTime.getDay());
            addressData.setStartTime(TimeFormatUtil.formatGmtDateTime(getActivity(), dutyTime.getStartDate()));
            addressData.setEndTime(TimeFormatUtil.formatGmtDateTime(getActivity(), dutyTime.getEndDate()));
            addressDates.add(addressData);
        }
        message.setAddressDates(addressDates);

        // Builds the message JSON: each category keeps only its members' user ids. For example,
        // category 7 with users A and B becomes one CategoryGroupUsers with id 7 and two entries
        // holding only userId A and B.
        List<CategoryGroupUsers> users = new ArrayList<CategoryGroupUsers>();
        Iterator<Map.Entry<Long, ArrayList<GroupRelationInfo>>> iterator = personMap.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<Long, ArrayList<GroupRelationInfo>> entry = iterator.next();
            Long key = entry.getKey();
            ArrayList<GroupRelationInfo> value = entry.getValue();

            if (key == null || value == null || value.isEmpty()) {
                continue;
            }

            CategoryGroupUsers categoryUsers = new CategoryGroupUsers();
            categoryUsers.setCategoryId(key);

            ArrayList<GroupRelationInfo> groupRelationInfos = new ArrayList<GroupRelationInfo>();
            for (GroupRelationInfo groupUsers : value) {
                GroupRelationInfo groupRelationInfo = new GroupRelationInfo();
                groupRelationInfo.setUserId(groupUsers.getUserId());
                groupRelationInfos.add(groupRelationInfo);
            }
            categoryUsers.setUsers(groupRelationInfos);
            users.add(categoryUsers);
        }

        String text = GsonUtil.getGson().toJson(users);
        message.setMsgJson(text);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(PublishDutyDayFragment.this));
    }

    @Override
    public boolean onBackPressed() {
        // When popFragment reports entered data, a cancel-edit dialog is shown and true is
        // returned. Otherwise false is returned with no dialog.
        boolean back = popFragment();
        if (back) {
            quitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            quitDialog.show();
        }

        return back;
    }

    public boolean popFragment() {
        // True when any duty time is set or any category has an entry in personMap.
        return !(dutyTimes == null || dutyTimes.isEmpty()) || (personMap != null && !personMap.isEmpty());
    }
}
