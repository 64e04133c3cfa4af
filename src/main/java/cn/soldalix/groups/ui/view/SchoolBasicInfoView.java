/*
 * A ListView that turns a school's group response into one flat list of section titles and
 * clickable rows, and opens the matching screen when a row or a header item is tapped. setData
 * builds the list from a GroupResp and also resets the user's change flags for certain school
 * types. onResponse posts each reply through the handler, and handleMessage then dispatches it by
 * request id on the handler's thread. Opening a group first looks in the local class tree and
 * falls back to a server lookup whose reply, request 307, opens the group. fragment is used
 * without a null check when starting activities, so it must be set before any click or response
 * arrives.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.WaitAuthorListFragment;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 学校基础数据
 *
 */
public class SchoolBasicInfoView extends ListView implements AdapterView.OnItemClickListener, Response.ResponseListener, Handler.Callback, View.OnClickListener{

    /**
     * Created with this view as callback, so replies posted in onResponse are handled in
     * handleMessage on the thread whose looper the handler uses.
     */
    private Handler handler = new Handler(this);

    private BaseFragment fragment;

    /**
     * setData reads this without a null check, while the click paths return early when it is null.
     */
    private ContentQueries.GroupInfo2 schoolInfo;

    private String schoolId;

    private String groupId;

    private GroupAdapter adapter;

    private View headerView;

    private boolean showHeader = false;

    /**
     * Keeps headerView from being added more than once across repeated setData calls.
     */
    private boolean headerAdded = false;

    public SchoolBasicInfoView(Context context) {
        super(context);
    }

    public SchoolBasicInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolBasicInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SchoolBasicInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Created lazily with dividers off; every setData call reuses the same instance.
     */
    private GroupAdapter getGroupAdapter() {
        if (adapter == null) {
            adapter = new GroupAdapter(getContext());
            adapter.setDividersEnabled(false);
        }
        return adapter;
    }

    /**
     * Builds the list in fixed order: the waiting-authorization row, the departments section, the
     * classroom section (graduate row first, then classes), then school resources. Titles get no
     * type, so the adapter draws them as disabled section headers. E.g. 3 uncertified, departments
     * A and B, no classes and 0 graduated give [wait-author row with 3, department title, A, B].
     * Null counts are read as 0.
     */
    private void setData(GroupResp response) {
        int notPassedCount = response.getGraduatedCount() == null ? 0 : response.getGraduatedCount();
        int unauthorizedCount = response.getUnCertifiedCount() == null ? 0 : response.getUnCertifiedCount();
        List<GroupInfo> departments = response.getDepartments();
        List<GroupInfo> grades = response.getClasses();
        List<GroupInfo> schoolResources = response.getSchoolResources();

        Context context = getContext();
        List<GroupInfo> list = new ArrayList<GroupInfo>();
        if (unauthorizedCount > 0) {
            GroupInfo info = new GroupInfo();
            info.setName(context.getString(R.string.wait_author_title));
            info.setCount(unauthorizedCount);
            info.setType("un_auth");
            list.add(info);

            // The header is added only when there are uncertified members, headerView exists and
            // it was not added before; the false flag makes it unselectable.
            if (!showHeader) {
                if (!headerAdded && headerView != null) {
                    addHeaderView(headerView, null, false);
                    headerAdded = true;
                }
            }
        }

        if (departments != null && !departments.isEmpty()) {
            GroupInfo info = new GroupInfo();
            info.setName(context.getString(R.string.group_department_title));
            list.add(info);
            list.addAll(departments);
        }

        // The classroom title appears if there are graduated classes or any classes.
        if (notPassedCount > 0 || (grades != null && !grades.isEmpty())) {
            GroupInfo info = new GroupInfo();
            info.setName(context.getString(R.string.classroom));
            list.add(info);
            if (notPassedCount > 0) {
                GroupInfo item = new GroupInfo();
                item.setName(context.getString(R.string.graduate_class_title));
                item.setType("graduate");
                item.setCount(notPassedCount);
                list.add(item);
            }
            if (grades != null && !grades.isEmpty()) {
                list.addAll(grades);
            }
        }

        if (schoolResources != null && !schoolResources.isEmpty()) {
            GroupInfo info = new GroupInfo();
            info.setName(context.getString(R.string.from_school_resource_title));
            list.add(info);
            list.addAll(schoolResources);
        }

        // Only an organization type of exactly "100000" clears the changed state for the school's
        // pId.
        String otype = schoolInfo.getOType();
        if (!StringUtils.isEmpty(otype) && String.valueOf(100000).equals(otype)){
            UserInfo.getInstance().clearChangedWith(schoolInfo.getPId());
        }

        String dtype = schoolInfo.getType();
        // The manager check needs a fragment and a school id; for type "5" schools, a manager has
        // the changed state reset.
        boolean isManager = fragment != null && !StringUtils.isEmpty(schoolId) && ContentQueries.GroupMember.isManager(fragment.getActivity(), schoolId, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
        if ("5".equals(dtype) && isManager){
            UserInfo.getInstance().resetChanged();
        }

        // setItems replaces all items, so the list shows exactly what the latest response holds.
        GroupAdapter adapter = getGroupAdapter();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The request id stored on the response picks the branch; a missing body or a code other
        // than 1 ends handling without any change.
        Response response = (Response) msg.obj;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 314: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return false;
                }

                setData(resp);
                break;
            }
            case 307:
            {
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return false;
                }

                GroupInfo info = resp.getGroup();
                if (info == null) {
                    return false;
                }
                // The group from the server opens with group_online set, and its logo is passed on
                // only when non-empty.
                Intent intent = NormalActivity.newGroupIntent(getContext(), String.valueOf(info.getId()), info.getGroupId(), info.getName(), info.getType());
                if (!StringUtils.isEmpty(info.getLogo())) {
                    intent.putExtra("group_avatar", info.getLogo());
                }
                intent.putExtra("group_online", true);
                fragment.startActivity(intent);
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Each of four view tags maps to one web page, with the school's pId and the user's phone
        // as query values; any other tag, or no schoolInfo, does nothing. The page title comes
        // from the view's R.id.tag tag, and the school number is attached to the intent.
        switch (view.getId()){
            case R.id.item:
                if (schoolInfo == null){
                    return;
                }
                String url = null;
                String tag = (String) view.getTag();
                String phone = UserInfo.getInstance().getPhone();
                String pid = schoolInfo.getPId();
                if ("teacher_info".equals(tag)){
                    url = ApiUrls.formatUrl("/html5/pages/basice/teacher?schoolId=%1$s&tokenId=%2$s", pid, phone);
                }else if ("course_info".equals(tag)){
                    url = ApiUrls.formatUrl("/html5/pages/basice/subject?schoolId=%1$s&tokenId=%2$s", pid, phone);
                }else if ("place_info".equals(tag)){
                    url = ApiUrls.formatUrl("/html5/pages/basice/place?schoolId=%1$s&tokenId=%2$s", pid, phone);
                }else if ("teacher_time_info".equals(tag)){
                    url = ApiUrls.formatUrl("/html5/pages/basice/time?schoolId=%1$s&tokenId=%2$s", pid, phone);
                }

                if (StringUtils.isEmpty(url)){
                    return;
                }

                Intent intent = ViewWebPage.newIntent(getContext(),(String) view.getTag(R.id.tag), url);
                ViewWebPage.putGroupNumber(intent, schoolInfo.getNumber());
                fragment.startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to header views, which have no GroupInfo; this
        // is checked only when the clicked view is a ListView.
        if (view instanceof ListView) {
            if (position - ((ListView)parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo item = (GroupInfo) parent.getItemAtPosition(position);
        String type = item.getType();
        // Section titles have no type, so a click on one does nothing.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        if ("graduate".equals(type)) {
            if (schoolInfo == null) {
                return;
            }
            String pId = schoolInfo.getPId();
            if (StringUtils.isEmpty(pId)) {
                return;
            }
            Intent intent = NormalActivity.newGraduateClassesIntent(getContext(), pId);
            fragment.startActivity(intent);

        } else if ("un_auth".equals(type)) {
            if (schoolInfo == null) {
                return;
            }

            String pId = schoolInfo.getPId();
            if (StringUtils.isEmpty(pId)) {
                return;
            }
            Intent intent = WaitAuthorListFragment.newIntent(getContext(), pId);
            fragment.startActivity(intent);

        } else {
            // Other rows are looked up locally by their group number within groupId; if found, the
            // group opens at once without the group_online extra, otherwise request 307 asks the
            // server and handleMessage opens the result.
            String number = item.getGroupId();
            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getContext(), ClassTreeContract.GUris.gUri, number,
                    groupId);
            if (group == null) {
                if (group == null) {
                    GroupManager manager = new GroupManager(getContext());
                    manager.findGroupByGroupId(groupId, number, 307, new WeakRefResponseListener(this));
                } else {
                    Intent intent = NormalActivity.newGroupIntent(getContext(), group.getGroupId(), group.getNumber(), group.getName(), group.getType());
                    if (!StringUtils.isEmpty(group.getLogo())) {
                        intent.putExtra("group_avatar", group.getLogo());
                    }
                    intent.putExtra("group_online", true);
                    fragment.startActivity(intent);
                }

            } else {
                Intent intent = NormalActivity.newGroupIntent(getContext(), group.getGroupId(), group.getNumber(), group.getName(), group.getType());
                if (!StringUtils.isEmpty(group.getLogo())) {
                    intent.putExtra("group_avatar", group.getLogo());
                }
                fragment.startActivity(intent);
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped; the rest are posted to the
        // handler, so handling moves off the calling thread.
        if (!fragment.isAdded()) {
            return;
        }
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }

    /**
     * Items with an empty type are view type 0, drawn as section titles and disabled; all others
     * are type 1 rows, and graduate or un_auth rows show their count while the rest show their
     * summary.
     */
    private class GroupAdapter extends DividerListAdapter {

        /** 布局器 */
        private LayoutInflater mInflater;

        /**
         * 构造函数
         *
         * @param context 上下文
         */
        public GroupAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            GroupInfo item = (GroupInfo) getItem(position);
            // Holders are cached in the row's tag, which relies on the list only passing back a
            // convertView made for the same view type.
            switch (type) {
                case 0:
                    GridItemViews.SectionHolder sectionHolder = null;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new GridItemViews.SectionHolder();
                        sectionHolder.bind(convertView);
                        convertView.setTag(sectionHolder);
                    } else {
                        sectionHolder = (GridItemViews.SectionHolder) convertView.getTag();
                    }
                    sectionHolder.titleView.setText(item.getName());
                break;

                case 1:
                    GridItemViews.ItemViewHolder2 itemViewHolder2 = null;
                    if (convertView == null) {
                        itemViewHolder2 = new GridItemViews.ItemViewHolder2();
                        convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                        itemViewHolder2.bind(convertView);
                        convertView.setTag(itemViewHolder2);

                    } else {
                        itemViewHolder2 = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }
                    itemViewHolder2.titleView.setText(StringUtils.emptyIfNull(item.getName()));
                    String type1 = item.getType();
                    if ("graduate".equals(type1) || "un_auth".equals(type1)) {
                        itemViewHolder2.valueView.setText(String.valueOf(item.getCount()));
                    } else {
                        itemViewHolder2.valueView.setText(StringUtils.emptyIfNull(item.getSummary()));
                    }

                break;
            }
            return convertView;
        }

        protected LayoutInflater getInflater() {
            return mInflater;
        }

        @Override
        public int getItemViewType(int position) {
            boolean b = StringUtils.isEmpty(((GroupInfo) getItem(position)).getType());
            return b ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 0;
        }
    }



}
