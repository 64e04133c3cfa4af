/*
 * Shows the teacher evaluation summary of one group as a list. It first shows a cached summary if
 * there is one, then replaces it with the result of a network query. The group number, contact id
 * and title come from the fragment arguments in onCreate. One lazily built adapter is shared by
 * onViewCreated, which attaches it to the list, and bindData, which fills it. Tapping an enabled
 * row opens a detail screen for that teacher.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.EvaluateSummaryAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("EvaluateTeacherGroupFragment")
public class EvaluateTeacherGroupFragment extends BaseListFragment{

    private EvaluateSummaryAdapter adapter;

    private String groupNumber;
    private String contactId;
    private String title;

    /**
     * Creating the adapter on first use means the list and bindData get the same instance,
     * whichever of them runs first.
     */
    private EvaluateSummaryAdapter getSummaryAdapter() {
        if (adapter == null){
            adapter = new EvaluateSummaryAdapter(getActivity());
        }
        return adapter;
    }

    private void bindData(EncourageSummary summary){
        EvaluateSummaryAdapter adapter = getSummaryAdapter();
        // The adapter's items are replaced wholesale by the summary's teacher list, and
        // notifyDataSetChanged then redraws the rows.
        adapter.setItems(summary.getTeachers());
        adapter.notifyDataSetChanged();
    }

    protected void openDetail(String groupNumber, EncourageSummary.EvaluateTeacherItem remark) {
        Intent intent = NormalActivity.createEvaluateTeacherIntent(getActivity(), String.valueOf(remark.getUserId()),
                remark.getName(), groupNumber);
        // The fragment type "18" is stored in the intent so NormalActivity knows which screen to
        // build around the teacher id, name and group number.
        NormalActivity.putFragmentType(intent, "18");
        startActivity(intent);
    }


    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached, and getActivity would then be null
        // in bindData or in the message display.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 2062 is handled here; any other request is passed to the base list
        // fragment.
        if (requestId != 2062) {
            super.onResponse(response);
            return;
        }

        EncourageSummary data = (EncourageSummary) response.getData();
        // Null data or a code other than 1 counts as failure: the response message is shown and
        // the current items, possibly from the cache, stay on screen.
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        bindData(data);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String userId = getCurrentUserId();
        final Context context = getActivity().getApplicationContext();
        // 首先尝试读取本地缓存数据。有缓存就显示出来
        String cacheKey = ClassGroupLogic.buildTeacherClassGroupKey(userId, contactId, groupNumber);
        // The cache key is built from the user, contact and group, the same three values sent in
        // the query below. A cached summary is shown only when its code is 1.
        EncourageSummary cacheData = Utility.readCacheFile(getActivity(), userId, cacheKey, EncourageSummary.class);
        if (cacheData != null && cacheData.getCode() == 1) {
            bindData(cacheData);
        }

        // The network query runs even when cached data was shown, so the response at onResponse
        // overwrites it.
        showProgress();
        final ClassGroupLogic classGroupLogic = new ClassGroupLogic(context);
        classGroupLogic.queryTeacherClassGroup(userId, contactId, groupNumber, new WeakRefResponseListener(EvaluateTeacherGroupFragment.this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // This assumes the arguments are set; a fragment created without arguments would throw
        // here.
        groupNumber = args.getString("group_number");
        contactId = args.getString("contact_id");
        title = args.getString("title");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions below the header count are header rows. For example, with one header, position
        // 0 gives -1 and is ignored, while position 1 maps to the first teacher.
        if (parent instanceof ListView
                && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        EncourageSummary.EvaluateTeacherItem remark = (EncourageSummary.EvaluateTeacherItem) parent.getItemAtPosition(position);
        if (remark == null) {
            return;
        }
        // isClick is compared with the string form of the enabled flag; any other value makes the
        // row do nothing.
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(remark.getIsClick())){
            openDetail(groupNumber,remark);
        }

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing title is shown as an empty string.
        UIAction.setTitleText(this,StringUtils.nullToEmpty(title));
        listView.setAdapter(getSummaryAdapter());
    }
}
