/*
 * Lists the classes of one graduate year in a group. If a cached GroupResp has code 1, it is shown
 * first, and its ts goes into the query. Without a cache or ts, the value is 0. The reply with
 * request id 2068 then replaces the list, and a tap on a class opens its group detail.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 入学年份班级列表
 *
 */
@FragmentName("SchoolGraduateClassYearFragment")
public class SchoolGraduateClassYearFragment extends BaseListFragment2<GroupInfo> {

    private String groupNumber;
    private String year;
    private String title;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String cacheKey = ClassGroupLogic.buildGraduateYearKey(userId, groupNumber, year);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, cacheKey, GroupResp.class);
        // The value stays 0 when there is no usable cache or when the cached ts is null.
        long ts = 0;
        if (resp != null && resp.getCode() == 1) {
            if (resp.getTs() != null) {
                ts = resp.getTs();
            }
            bindGroups(resp);
        }
        ensureHandler();
        // The query runs whether or not a cache was found, and it reports back through
        // onRequestResponse.
        new ClassGroupLogic(getActivity().getApplicationContext()).queryGraduateClassByYearList(userId, groupNumber, year, ts, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must not be null. "title" is read here before onViewCreated puts it in
        // the action bar.
        groupNumber = bundle.getString("group_number");
        year = bundle.getString("year");
        title = bundle.getString("title");
    }

    @Override
    protected String getItemTitle(GroupInfo object) {
        return object.getName();
    }

    @Override
    protected String getItemValue(GroupInfo object) {
        return object.getTitle();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows, which have a negative data index, are ignored before
            // getItemAtPosition is cast to GroupInfo.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo item = (GroupInfo) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        Intent intent = NormalActivity.groupDetail(getActivity(), String.valueOf(item.getId()), item.getGroupId(), item.getName(), item.getType());
        // The avatar is passed only when the logo is not empty. The group is always marked online.
        if (!StringUtils.isEmpty(item.getLogo())) {
            intent.putExtra("group_avatar", item.getLogo());
        }
        intent.putExtra("group_online", true);
        startActivity(intent);
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 2068) {
            GroupResp data = (GroupResp) response.getData();
            // A missing reply or a code other than 1 shows the server message and keeps the rows
            // already shown, which may be the cached ones.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                bindGroups(data);
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    private void bindGroups(GroupResp data) {
        List<GroupInfo> groups = data.getGroups();
        PrefItemAdapter2<GroupInfo> adapter = getAdapter();
        // setSource replaces all rows with the reply's groups, and notifyDataSetChanged redraws
        // the list.
        adapter.setSource(groups);
        adapter.notifyDataSetChanged();
    }
}
