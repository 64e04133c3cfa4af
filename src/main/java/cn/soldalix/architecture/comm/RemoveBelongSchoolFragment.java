/*
 * Lets the user pick schools linked to a group and unlink them. onActivityCreated requests the
 * school list for parentId (request 367), and handleResponse shows it. Row taps toggle ids in
 * selectedIds, the header row selects or clears all, and the search bar filters the loaded list by
 * name or pinyin without a new request. The OK button sends the group number with the chosen ids
 * (request 370), and the screen closes when that reply arrives.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SearchBarListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除所属学校
 */
@FragmentName("RemoveBelongSchoolFragment")
public class RemoveBelongSchoolFragment extends SearchBarListFragment<SchoolResponse.School> {

    private String parentId;

    /**
     * Ids of the checked schools. The list is created in onActivityCreated, so the click handlers
     * rely on that having run. Because rows look up their state by id, checks survive filtering.
     */
    private List<Long> selectedIds;

    private CheckableLinearLayout selectAllView;
    private GroupManager schoolRequest;

    /**
     * Full list from the last 367 reply. Filtering builds new lists and leaves this one intact, so
     * clearing the search can restore it.
     */
    private List<SchoolResponse.School> schools;
    private String groupNumber;

    public static Intent createIntent(final Context context, String groupNumber, String parentId) {
        return NormalActivityIntents.createIntent(context, RemoveBelongSchoolFragment.class)
                .putExtra("group_number", groupNumber)
                .putExtra("parent_id", parentId);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    protected int getHintResId() {
        return R.string.from_school_resource_title;
    }


    @Override
    public void convertItem(BaseRVHolderWrapper helper, SchoolResponse.School item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getName());
        CheckableLinearLayout checkItem = (CheckableLinearLayout) helper.getView(R.id.group);
        checkItem.setCheckableChild((Checkable) helper.getView(R.id.checkbox));
        // The row's check state is recomputed from selectedIds on every bind, so
        // notifyDataSetChanged is enough to refresh the checks.
        checkItem.setChecked(selectedIds != null && selectedIds.contains(item.id));
    }


    @Override
    public void onSearchCleared(SearchBar view) {
        super.onSearchCleared(view);
        adapter.setNewData(schools);
    }

    @Override
    public void onSearchTextChanged(SearchBar view, String text) {
        super.onSearchTextChanged(view, text);
        if (Utility.isEmpty(schools)) {
            return;
        }

        List<SchoolResponse.School> result = new ArrayList<>();
        for (SchoolResponse.School item : schools) {
            String name = item.getName();
            // Plain String.contains is used, so matching is case-sensitive and may hit anywhere in
            // the name or pinyin. An empty text keeps every school.
            if (name.contains(text) || item.pinyin.contains(text)) {
                result.add(item);
            }
        }
        adapter.setNewData(result);
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 367:
                // Keeps the full list for later filtering and shows it unfiltered.
                schools = ((SchoolResponse) response.getData()).schools;
                adapter.setNewData(schools);
                break;
            case 370:
                // The removal reply closes the screen without its content being read.
                dismissProgress();
                finishCurrent();
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        // A true result from validateInput ends the click before any request is made.
        if (validateInput(selectedIds, 1, R.string.remove_belong_school)) {
            return;
        }

        SchoolResponse r = new SchoolResponse();
        r.groupId = groupNumber;
        r.schoolIds = selectedIds;

        showLoadingRes(R.string.please_wait);
        schoolRequest.removeBelongSchool(r, getWeakListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        schoolRequest = new GroupManager(getAppContext());
        schoolRequest.querySchoolList(parentId, getWeakListener());
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on a view with id R.id.group are handled as the select-all header, whose listener
        // is this fragment.
        if (v.getId() == R.id.group) {
            // 全选
            selectAllView.setChecked(!selectAllView.isChecked());
            // The header's new state drives the selection. Checked adds every loaded id not yet
            // present, so no duplicates appear. Unchecked clears all ids, including those picked
            // one by one.
            if (selectAllView.isChecked()) {
                if (Utility.isNotEmpty(schools)) {
                    for (SchoolResponse.School s : schools) {
                        if (!selectedIds.contains(s.id)) {
                            selectedIds.add(s.id);
                        }
                    }
                }
            } else {
                selectedIds.clear();
            }
            adapter.notifyDataSetChanged();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        parentId = bundle.getString("parent_id");
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        SchoolResponse.School item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }

        // id is a Long object, so List.remove(Object) removes that value rather than an index. For
        // example, id 3 removes the element 3, not position 3.
        Long id = item.id;
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.remove_belong);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The header reuses the row layout and is wired to its checkbox the same way convertItem
        // wires each row.
        selectAllView = (CheckableLinearLayout) addHeader(R.layout.pref_item_with_check);
        selectAllView.setCheckableChild((Checkable) selectAllView.findViewById(R.id.checkbox));
        selectAllView.setOnClickListener(this);
        UIAction.setKeyTextRes(selectAllView, R.string.select_all);
    }
}
