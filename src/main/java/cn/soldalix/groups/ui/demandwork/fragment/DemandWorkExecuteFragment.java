/*
 * Edits a list of executors and their work hours for a demand task. The starting list arrives as
 * JSON in the arguments and is shown in the list. The footer row opens the group member picker,
 * and each picked member is appended as a new entry. Tapping a row's execute view opens the hours
 * picker, and confirming writes the chosen value into that row's item. The confirm button checks
 * the hours and returns the whole list as JSON under "text".
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.demandwork.view.DemandWorkExecuteView;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.WorkHoursPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 需求工作执行人及工时设置
 */
@FragmentName("DemandworkExecuteFragment")
public class DemandWorkExecuteFragment extends BaseListFragment<GroupRelationInfo> implements DemandWorkExecuteView.OnExecuteListener, PickerBase.PickerListener{
    private String groupId;
    private String groupNumber;
    private String groupName;
    /**
     * Executors read from the arguments, or created empty on the first pick; they are handed to
     * the adapter and serialized by the confirm button.
     */
    private List <GroupRelationInfo> executorList;
    /**
     * Row whose execute view was tapped last; onConfirm writes the picked hours into its item.
     */
    private DemandWorkExecuteView executeView;
    private WorkHoursPicker picker;

    /**
     * The executor list travels as JSON under "users" and is left out when null. onCreate then
     * reads it back as no list.
     */
    public static Intent newIntent(Context context, String groupId, String groupName, String groupNumber,List<GroupRelationInfo> executor) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DemandWorkExecuteFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        Gson gson = GsonUtil.getGson();
        if(executor != null){
            intent.putExtra("users", gson.toJson(executor));
        }
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_demand_work_excute_person;
    }

    @Override
    public void onConfirm() {
        // Stores the picker value as the tapped item's value and rebinds that row. This relies on
        // onExecute having set executeView before the picker was shown.
        picker.dismiss();
        String hours = picker.getValue();
        GroupRelationInfo info = executeView.getGroupRelationInfo();
        info.value = String.valueOf(hours);
        executeView.setData(info);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupRelationInfo item) {
        super.convertItem(helper, item);
        // Each row's execute view reports taps back to this fragment through onExecute.
        DemandWorkExecuteView executeView = (DemandWorkExecuteView) helper.getView(R.id.execute_view);
        executeView.setData(item);
        executeView.setEventListener(this);
    }

    @Override
    public void onExecute(DemandWorkExecuteView view) {
        executeView = view;
        picker.show();
    }

    @Override
    protected int popFragment() {
        return R.layout.demand_work_execute_fragment;
    }

    @Override
    protected void onRightImageClicked(View view, int position) {
        super.onRightImageClicked(view, position);
        // An empty or missing list shows the add-executor prompt and keeps the screen open.
        if(!Utility.isEmpty(executorList)){
            try {
                // only validates that each non-PM executor's hours parse as a number
                for (GroupRelationInfo user : executorList) {
                    // PM entries and empty values are skipped. For example, "1.5" passes, while
                    // "abc" on a non-PM entry throws, shows the time-format prompt and returns
                    // without a result.
                    if(!"PM".equals(user.getJob())){
                        if(!StringUtils.isEmpty(user.value)){
                            Float.valueOf(user.value);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                showShortToast(R.string.please_input_right_time);
                return;
            }

            // The result carries the full list, PM entries included, as JSON under "text".
            Intent intent = new Intent();
            if(executorList != null){
                intent.putExtra("text", GsonUtil.getGson().toJson(executorList));
            }
            setResultAndFinish(intent);
        }else{
            showShortToast(R.string.please_add_excutor);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view,R.drawable.ic_ok,this);
        setTitleText(R.string.approval_executor_title);
        picker = (WorkHoursPicker) view.findViewById(R.id.picker);
        picker.setPickerEventListener(this);
        // onClick treats a click on a view with the id item as the footer tap and opens the member
        // picker from it.
        View footer = addFooter(R.layout.pref_item);
        TextView key = (TextView) footer.findViewById(R.id.key);
        key.setText(R.string.add_executor);
        footer.setOnClickListener(this);
    }

    @Override
    public void onCancel() {
        picker.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check. A missing or empty "users" leaves executorList
        // null until the first pick.
        Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        String usersJson = arguments.getString("users");
        if (StringUtils.isNotEmpty(usersJson)) {
            executorList = Utility.parseArrayList(usersJson, GroupRelationInfo.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes null when no users were supplied; the first pick then creates the list.
        adapter.setNewData(executorList);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item) {
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, null);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putShowSelectAll(intent, false);
            startActivityForResult(intent, 20000);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 20000:
                // A result with no data adds nothing.
                if (null == data) {
                    return;
                }
                // On first use the list is created and handed to the adapter, so the added member
                // has a backing list.
                if(executorList  == null){
                    executorList = new ArrayList<>();
                    getAdapter().setNewData(executorList);
                }
                String json = data.getStringExtra("text");
                try {
                    // Only type, name, id and avatar are copied into a fresh entry, so a new
                    // executor starts with no hours and no job. JSON that fails to parse or yields
                    // null is logged, and nothing is added.
                    GroupRelationInfo info = new GroupRelationInfo();
                    GroupRelationInfo temp = GroupRelationInfo.fromJson(json);
                    info.setUserType(temp.getUserType());
                    info.setName(temp.getName());
                    info.setUserId(temp.getUserId());
                    info.setAvatar(temp.getAvatar());
                    getAdapter().addData(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
