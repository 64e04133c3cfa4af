/*
 * Lists the campuses of the school given by "group_id". It either only displays them or, with
 * "submit_enable" set, moves a class to the tapped campus. onViewCreated runs first and creates
 * campusAdapter in the row style that matches the mode. onActivityCreated checks the arguments and
 * starts the campus query, request 2052, whose response fills that adapter. In submit mode a tap
 * sends modifyClass as request 2059. Success triggers a lookup of the class by its number and
 * finishes with an empty result intent. Failure shows the server message and keeps the screen
 * open.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * 选择校区
 */
@FragmentName("SelectCampusFragment")
public class SelectCampusFragment extends PrefListFragment {

    /**
     * School id from the arguments. In submit mode it is passed to Long.parseLong, so it must be
     * numeric.
     */
    private String groupId;
    private Call<GroupResp> call;
    private CampusAdapter campusAdapter;
    /**
     * Read in onViewCreated. It sets the row layout and decides whether taps send anything.
     */
    private boolean submitEnable;

    /**
     * Class number. Without it, taps in submit mode do nothing.
     */
    private String groupNumber;

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Campus list answer. A failed response leaves the list empty.
        if (requestId == 2052) {
            GroupResp data = (GroupResp) response.getData();
            if (data != null && data.getCode() == 1) {
                campusAdapter.setData(data.getGroups());
                campusAdapter.notifyDataSetChanged();
            }

        } else if (requestId == 2059) {
            // Answer to the modifyClass request sent in onItemClick. It closes the loading dialog
            // that call opened.
            dismissProgress();
            GroupResp data = (GroupResp) response.getData();
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            // The screen finishes right after sending this lookup, without waiting. Request id 265
            // is not handled here, so any answer that arrives while the fragment is still added
            // goes to super.onResponse.
            manager.findGroupById(265, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
            setResultAndFinish(new Intent());

        }else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        // Without a school id there is nothing to query, so the host activity closes.
        if (StringUtils.isEmpty(groupId)) {
            getActivity().finish();
            return;
        }
        if (bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }

        ensureHandler();
        call = new ClassGroupLogic(getActivity().getApplicationContext()).queryCampusList(groupId, new WeakRefResponseListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView && (position - ((ListView) parent).getHeaderViewsCount()) < 0) {
            return;
        }
        GroupInfo groupInfo=(GroupInfo) parent.getItemAtPosition(position);
        if (groupInfo==null) {
            return;
        }
        // Outside submit mode a tap does nothing more than the list's own single-choice check.
        if(submitEnable){
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            // The request body is one user entry. Its group carries the class number, the school
            // id parsed to long, and the tapped campus's group id.
            ArrayList<UserInfo2> users = new ArrayList<>();
            UserInfo2 u = new UserInfo2();
            UserInfo2.GroupInfo2 info2 = new UserInfo2.GroupInfo2();
            info2.setGroupId(groupNumber);
            info2.setSchoolId(Long.parseLong(groupId));
            info2.setCampusId(groupInfo.getGroupId());
            ensureHandler();
            u.setGroup(info2);
            users.add(u);
            new ClassGroupLogic(getActivity().getApplicationContext()).modifyClass(2059, users, getCurrentUserId(), this);
            showLoadingWithId(R.string.submitting_data,false);
            ensureHandler();

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       Bundle bundle=getArguments();
        String title=null;
        // A non-empty "title" argument wins. Otherwise the default select-campus title is used.
        if(bundle.containsKey("title")){
            title=bundle.getString("title");
        }
        if (StringUtils.isEmpty(title)) {
            title=getString(R.string.select_campus_title);
        }
        submitEnable=bundle.getBoolean("submit_enable",false);
        UIAction.setTitleText(this,title);
        // Single choice lets the list keep one checked row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        campusAdapter=new CampusAdapter(getActivity(),submitEnable);
        listView.setAdapter(campusAdapter);
    }

    /**
     * Row layout is fixed per adapter by its own copy of submitEnable. Recycled convert views
     * therefore always match the holder type stored in their tag.
     */
    public class CampusAdapter extends BaseListAdapter2<GroupInfo> {

        private boolean submitEnable;

        public CampusAdapter(Context context,boolean submitEnable) {
            super(context);
            this.submitEnable=submitEnable;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View v;
            GridItemViews.CategoryViewHolder h;
            // Submit mode inflates select_list_item and lets the holder bind itself. Otherwise
            // pref_item is used, with only the title and item views filled in. Both paths are
            // needed for the setText and background calls below.
            if (convertView == null) {
                h = new GridItemViews.CategoryViewHolder();
                if(submitEnable){
                    v = getInflater().inflate(R.layout.select_list_item, parent, false);
                    h.bindViews(v);
                }else {
                    v = getInflater().inflate(R.layout.pref_item, parent, false);
                    h.titleView = (TextView) v.findViewById(R.id.key);
                    h.itemView = v.findViewById(R.id.item);

                }
                v.setTag(h);
            } else {
                v = convertView;
                h = (GridItemViews.CategoryViewHolder) v.getTag();
            }

           GroupInfo info= getItem(position);
            h.titleView.setText(StringUtils.nullToEmpty(info.getName()));
            // The background is chosen per position by getItemBackground.
            UIAction.setBackgroundKeepPadding(h.itemView,getItemBackground(position));

            return v;
        }
    }
}
