/*
 * Lists the departments and teams of the school id given in the arguments, together with custom
 * entries saved on the device, and returns the tapped entry to the caller. onActivityCreated
 * requests the list, and onResponse merges the server groups with the entries stored in
 * UserPrefsCache under "custom_drop_list". A header row that shows the user's role name returns an
 * empty result. A footer text field adds a custom entry of type "5" when Enter is pressed, both to
 * the visible list and to the stored JSON. A tapped list row is returned as a GroupSignature JSON
 * string under "json_string".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 选择部门
 */
@FragmentName("SelectSchoolDepartmesntFragment")
public class SelectSchoolDepartmentFragment extends BaseListFragment<GroupInfo> {

    /**
     * onCreate reads "school_id" back from the fragment arguments.
     */
    public static final  Intent createIntent(Context context, String schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectSchoolDepartmentFragment.class);
        intent.putExtra("school_id", schoolId);
        return intent;
    }
    /**
     * Set in onCreate, which runs before onActivityCreated sends the request that uses it.
     */
    private String schoolId;
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    /**
     * The arrow is hidden. Types "5" (custom entries added here) and "1" get the pressed divider
     * background, and every other type gets the plain one.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupInfo item) {
        super.convertItem(holder, item);

        holder.setGone(R.id.arrow, false);
        holder.setText(R.id.key, item.getName());
        holder.setBackgroundRes(R.id.item,"5".equals(item.getType()) || "1".equals(item.getType())
                ? R.drawable.bg_pref_item_divider_pressed : R.drawable.bg_pref_item_divider);
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Saved custom entries are added to the adapter's own list before the reply is
            // checked. Server groups then go in at index 0. The order is: server groups, rows
            // already shown, custom entries. The adapter is refreshed whatever the reply, so the
            // custom entries show even when the server sent no groups.
            case 21: {
                Object data = response.getData();
                List<GroupInfo> list = adapter.getData();
                if (list == null) {
                    list = new ArrayList<>();
                }
                loadCustomDropList(list);
                GroupResp resp = (GroupResp) data;
                if (resp != null && resp.getCode() == 1) {
                    List<GroupInfo> groupInfos = resp.getGroups();
                    if (Utility.isNotEmpty((Collection<?>) groupInfos)) {
                        list.addAll(0, groupInfos);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                getAdapter().setNewData(list);
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Sent only once the activity exists; the reply is handled by onResponse.
        new UserManager(getAppContext()).getDepartmentAndTeams2(schoolId, new WeakRefResponseListener(this));
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolId = getArguments().getString("school_id");
    }

    /**
     * Copies the tapped entry's name, group id, type, id and parent id into a GroupSignature.
     * Custom entries only have name and type set, so the other fields are sent as they are.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        Intent intent = new Intent();
        GroupInfo item = (GroupInfo) getAdapter().getItem(position);
        ActivityData.GroupSignature groupSignature = new ActivityData.GroupSignature();
        groupSignature.groupName = item.getName();
        groupSignature.groupId = item.getGroupId();
        groupSignature.groupType = item.getType();
        groupSignature.id = item.getId();
        groupSignature.parentId = item.getParentId();
        intent.putExtra("json_string", groupSignature.toJson());
        setResultAndFinish(intent);
    }
    /**
     * Kept as a field because the key listener and the delayed runnable both read it.
     */
    private EditText customInput;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.inscribed_title);
        // Tapping the role-name header returns a result intent with no "json_string" extra. A
        // section row is added after it.
        View defaultItem = addHeader(R.layout.pref_item_a);
        defaultItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultAndFinish(new Intent());
            }
        });
        TextView key = (TextView) defaultItem.findViewById(R.id.key);
        String roleName = UserInfo.getInstance().getRoleName();
        key.setText(StringUtils.nullToEmpty(roleName));
        addHeader(R.layout.list_section_item);

        // The keyboard stays hidden at first, and pan mode moves the window so the focused footer
        // field stays visible when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View customItem = addFooter(R.layout.pref_item_edit_text);
        View keyView = customItem.findViewById(R.id.key);
        keyView.setVisibility(View.GONE);

        customInput = (EditText) customItem.findViewById(R.id.value);
        customInput.setHint(R.string.custom_drop);
        customInput.setGravity(Gravity.LEFT);
        customInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter key-down is handled; key-up and all other keys return false and pass
                // through.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String string = customInput.getText().toString();
                    // Empty input shows a hint toast and returns false, so the event is not
                    // consumed.
                    if (StringUtils.isEmpty(string)) {
                        showShortToast(getStringWithArg(R.string.hint_input_what, R.string.custom_drop));
                        return false;
                    }
                    // The text is copied into a final local because the field is cleared inside
                    // the runnable.
                    final String content = string;
                    // The entry is added 500 ms later on the view's thread, and returning true
                    // consumes the Enter press.
                    customInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            GroupInfo dropItem = new GroupInfo();
                            dropItem.setName(content);
                            dropItem.setType("5");
                            adapter.addData(dropItem);
                            adapter.notifyDataSetChanged();
                            customInput.setText("");
                            // The stored list is read again, the new entry is appended, and the
                            // whole list is written back as Gson JSON. Entries build up across
                            // sessions, and duplicate names are kept.
                            String rawPref = UserPrefsCache.loadString("custom_drop_list");
                            List<GroupInfo> list;
                            if (StringUtils.isEmpty(rawPref)) {
                                list = new ArrayList<GroupInfo>();
                            } else {
                                list = Utility.parseArrayList(rawPref, GroupInfo.class);
                            }
                            list.add(dropItem);
                            UserPrefsCache.saveString("custom_drop_list", GsonUtil.getGson().toJson(list));

                        }
                    }, 500);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Appends the saved entries to the end of the caller's list. An empty preference or an empty
     * parse result leaves the list unchanged.
     */
    private void loadCustomDropList(List<GroupInfo> list) {
        String rawPref = UserPrefsCache.loadString("custom_drop_list");
        if (StringUtils.isEmpty(rawPref)) {
            return;
        }
        List<GroupInfo> groupInfos = Utility.parseArrayList(rawPref, GroupInfo.class);
        if (Utility.isEmpty((Collection<?>)groupInfos)) {
            return;
        }
        list.addAll(groupInfos);
    }
}
