/*
 * Shows an institution's columns as a two-level sectioned list. Each top-level GroupInfo gets a
 * blank header row, then its own row, then a row for each direct child, and child rows are marked
 * with rootType 3. Data comes from GroupManager.getInstituInfo, handled as request id 358, or at
 * start from whatever obtainHelper returns for groupId and 358. Both paths pass through
 * handleGroups to showSections. Tapping a "school" row opens InsitutionColumnListFragment in
 * select mode, and tapping a row with children opens ViewInsituInfoSummaryFragment.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 机构信息 - 栏目列表
 */
@FragmentName("InstitutionalInfoGroupListFragment")
public class InstitutionalInfoGroupListFragment extends GroupListFragment {

    /**
     * Left margin in pixels (20dp) for the add image on rows whose rootType is set.
     */
    private int expandIndent;
    /**
     * Left margin in pixels (10dp) for the add image and key on rows without rootType, and for
     * nothing else.
     */
    private int plainIndent;

    public static Intent createIntent2(Context context, ParameterEntity parameter) {
        Intent intent = NormalActivity.createIntent(context, InstitutionalInfoGroupListFragment.class);
        ArgumentInjector.injectIntent(intent, GroupListFragment.class, parameter);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Converted from dp once the activity exists, because the conversion needs it.
        expandIndent = KeyboardUtils.dpToPx(getActivity(), 20.0F);
        plainIndent = KeyboardUtils.dpToPx(getActivity(), 10.0F);
        // Removes the view at index 1 of the adapter's header layout, so that layout must already
        // hold at least two views here.
        sectionAdapter.getHeaderLayout().removeViewAt(1);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();

        // The key 358 matches the request id handled in onResponse.
        GroupResp resp = obtainHelper(GroupResp.class,new String[]{groupId, String.valueOf(358)});
        if (resp != null) {
            handleGroups(resp);
        }
    }

    @Override
    protected void loadChildren(String id) {
        final GroupManager manager = new GroupManager(getAppContext());
        // The id argument is ignored; the tree is always loaded for groupId.
        manager.getInstituInfo(groupId, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_add_with_img;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        GroupInfo g = (GroupInfo) item.t;
        holder.setText(R.id.key, g.getName());
        holder.setText(R.id.value, StringUtils.nullToEmpty(g.remark));
        holder.setImageResource(R.id.add, R.drawable.org_arch_expend);
        // rootType is set by showSections on child rows, so "isHeader" is true for second-level
        // rows and false for top-level ones unless the server fills it.
        boolean isHeader = g.rootType != null;
        holder.setGone(R.id.add, isHeader);
        View av = holder.getView(R.id.add);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) av.getLayoutParams();
        // With rootType set the image margin is 20dp and the key margin is 0; without it both are
        // 10dp.
        lp.leftMargin = isHeader ? expandIndent : plainIndent;
        av.setLayoutParams(lp);

        av = holder.getView(R.id.key);
        lp = (LinearLayout.LayoutParams) av.getLayoutParams();
        lp.leftMargin = isHeader ? 0 : plainIndent;
        av.setLayoutParams(lp);

        // 是否有下一级
        boolean hasChildren = NullSafe.intOrZero(g.childCount).intValue() > 0 ||
                (StringUtils.isNotEmpty(g.getExtension()) && "school".equals(g.getExtension()));
        // A null childCount counts as zero, so a row has children only when childCount > 0 or its
        // extension is "school", the same two cases onItemClick opens.
        holder.setGone(R.id.arrow, hasChildren);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SectionWrapper sw = (SectionWrapper) adapter.getItem(position);
        if (sw == null) {
            return;
        }
        GroupInfo g = (GroupInfo) sw.t;
        if (g == null) {
            return;
        }
        Intent intent = null;
        // "school" rows are checked first, so a school with a positive childCount still opens the
        // sub-column list. Rows matching neither case do nothing.
        if (StringUtils.isNotEmpty(g.getExtension()) && "school".equals(g.getExtension())) {
            ParameterEntity entity = new ParameterEntity.ParameterEntityBuilder()
                    .setId(String.valueOf(g.getId()))
                    .setGroupId(g.getGroupId())
                    .setName(g.getName())
                    .setType(g.getType())
                    .setParentId(g.getParentId()+"")
                    .setTitle(getString(R.string.insitu_title))
                    .setSelectable(false)
                    .setAppType("10038")
                    .build();
            intent = InsitutionColumnListFragment.createIntent(getActivity(),entity);
            // Tells the sub-column list to run in select mode, skipping its own search and paging.
            intent.putExtra("select_type",true);
        } else if (NullSafe.intOrZero(g.childCount).intValue() > 0) {
            intent = ViewInsituInfoSummaryFragment.createIntent(getActivity(),
                    String.valueOf(g.getId()),g.getName());
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Any request other than 358 goes to the superclass.
        if (response.getRequestInfo().getRequestId() != 358) {
            super.onResponse(response);
            return;
        }
        // The progress indicator is dismissed before rendering, even when the list turns out
        // empty.
        dismissProgress();
        GroupResp resp = (GroupResp) response.getData();
        handleGroups(resp);
    }

    private void handleGroups(GroupResp resp) {
        List<GroupInfo> list = resp.getGroups();
        // An empty or null group list keeps the rows already shown.
        if (Utility.isEmpty(list)) {
            return;
        }
        showSections(list);
    }

    @Override
    protected void showSections(List<GroupInfo> groups) {
        // The section list is rebuilt from scratch on every call, and the adapter receives a copy
        // of it.
        sections = new ArrayList<>();

        for (GroupInfo g : groups) {
            List<GroupInfo> childrenG = g.getGroups();
            boolean hasChildren = Utility.isNotEmpty(childrenG);
            // For example, groups A (children a1, a2) and B (none) produce [header, A, a1, a2,
            // header, B]; only one level of children is flattened.
            addHeader(sections);
            SectionWrapper sw = new SectionWrapper<>(g);
            sections.add(sw);
            if (hasChildren) {
                for (GroupInfo child : childrenG) {
                    // Marks the child as second-level; convertSection bases the image visibility
                    // and margins on rootType being non-null.
                    child.rootType = 3; // 二级栏目
                    sw = new SectionWrapper<>(child);
                    sections.add(sw);
                }
            }
        }
        sectionAdapter.setNewData(new ArrayList<SectionWrapper>(sections));
    }

    private void addHeader(List<SectionWrapper<GroupInfo>> list){
        // A header row with an empty title, used as a gap above each top-level group.
        list.add(new SectionWrapper<GroupInfo>(true, ""));
    }
}
