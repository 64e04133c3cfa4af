/*
 * Shows a group's sub-departments two levels deep in one flat list and lets the user open any
 * entry that has children. onActivityCreated computes the indents and asks GroupManager for the
 * structure. Request 358 lists each top entry followed by its own sub-groups and marks the
 * sub-groups by setting rootType. convertItem uses that mark to indent rows and toggle the expand
 * icon, and toggles the arrow from childCount. Clicking an entry with children opens this same
 * screen for that entry's rootId.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("ViewInsituInfoSummaryFragment")
public class ViewInsituInfoSummaryFragment extends BaseListFragment<GroupInfo> {
    @SimpleAutowire("group_id")
    String groupId;
    @SimpleAutowire("group_name")
    String groupName;
    /**
     * Pixel indents from 10dp and 20dp, set in onActivityCreated before the request that fills the
     * list.
     */
    private int indentSmall;
    private int indentLarge;
    private GroupManager summaryLoader;

    public static Intent createIntent(Context context, String groupId, String groupName) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ViewInsituInfoSummaryFragment.class);
        ArgumentInjector.injectIntent(intent, ViewInsituInfoSummaryFragment.class, groupId, groupName);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_add_with_img;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupInfo item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getName());
        holder.setText(R.id.value, StringUtils.valueOrEmpty(item.remark));
        holder.setImageResource(R.id.add, R.drawable.org_arch_expend);
        // A non-null rootType marks a second-level row; the response handler sets it to 3 for each
        // sub-group.
        boolean hasChil = item.rootType != null;
        holder.setGone(R.id.add, hasChil);
        View add = holder.getView(R.id.add);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) add.getLayoutParams();
        // Example: a sub-group row gets a 20dp icon margin and no key margin, while a top row gets
        // 10dp on both.
        params.leftMargin = hasChil ? indentLarge : indentSmall;
        add.setLayoutParams(params);

        View key = holder.getView(R.id.key);
        params = (LinearLayout.LayoutParams) key.getLayoutParams();
        params.leftMargin = hasChil ? 0 : indentSmall;
        key.setLayoutParams(params);

        // The arrow is toggled by whether the entry has children; a null count is treated as zero.
        holder.setGone(R.id.arrow, NullSafe.nullToZero(item.childCount) > 0);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResponse(Response response) {
        // Base handling runs first for every response.
        super.onResponse(response);
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            //查询所有下级部门结构
            case 358:
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                List<GroupInfo> result = resp.getGroups();
                // An empty answer leaves the current list unchanged.
                if (Utility.isEmpty((Collection<?>) result)) {
                    return;
                }
                List<GroupInfo> datas = new ArrayList<>();
                // Example: A with children [A1, A2] and B give rows A, A1, A2, B; marking the
                // children after adding still affects the rows, because the list holds the same
                // objects.
                for(GroupInfo groupInfo : result) {
                    List<GroupInfo> sub = groupInfo.getGroups();
                    datas.add(groupInfo);
                    if (Utility.isNotEmpty(sub)) {
                        datas.addAll(sub);
                        for(GroupInfo info : sub) {
                            info.rootType = 3;
                        }
                    }
                }
                adapter.setNewData(datas);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleText(this, StringUtils.valueOrEmpty(groupName));
        indentLarge = KeyboardUtils.dp2px(getActivity(), 20f);
        indentSmall = KeyboardUtils.dp2px(getActivity(), 10f);
        ensureHandler();
        summaryLoader = new GroupManager(getActivity().getApplication());
        summaryLoader.getInstituInfo(groupId, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo menu = (GroupInfo) adapter.getItem(position);
        if (menu == null) {
            return;
        }
        // Entries without children do nothing; others open a new copy of this screen rooted at
        // their rootId.
        if (NullSafe.nullToZero(menu.childCount) > 0) {
            startActivity(createIntent(getActivity(), String.valueOf(menu.rootId), menu.getName()));
        }
    }
}
