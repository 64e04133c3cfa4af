/*
 * Shows an encourage summary: teacher rows in this fragment and, outside group mode, a list of web
 * items passed to a result listener. On activity creation it first replays any cached summary
 * file, then requests a fresh one from the server. Both paths wrap the header and footer strings
 * as items around the body items and call showResults. showResults sends the teacher list through
 * a Handler after 500 ms, and handleMessage fills the adapter only if the fragment is still added.
 * groupType, set through setResultListener, switches the function id, cache file, request and
 * detail intent to their group versions.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.EvaluateManager;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.EvaluateSummaryAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExtendLinearListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价结果
 */
@FragmentName("EvaluateResultFragment")
public class EvaluateResultFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        Handler.Callback, View.OnClickListener {

    private ExtendLinearListView listView;

    private EvaluateSummaryAdapter adapter;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment and routes
     * messages to handleMessage.
     */
    private Handler handler = new Handler(this);

    private String groupId;
    private String groupNumber;
    /**
     * Receives the web item list; stays null unless setResultListener is called.
     */
    private EvaluateResultFragment2 resultListener;
    private String groupType;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evaluate_result_list, container, false);
    }

    /**
     * Must be called before onActivityCreated to affect the cache and request: "group" selects the
     * group versions, and any other value, null included, selects the default ones.
     */
    public void setResultListener(EvaluateResultFragment2 resultListener, String type) {
        this.resultListener = resultListener;
        groupType = type;
    }

    protected void openDetail(String groupId, String groupNumber, EncourageSummary.EvaluateTeacherItem teacherItem) {
        Activity activity = getActivity();
        Intent intent = NormalActivity.newEvaluateDetailIntent(activity, String.valueOf(teacherItem.getUserId()), teacherItem.getName(), groupNumber);
        // In group mode the detail screen also receives the group type "18".
        if ("group".equals(groupType)) {
            NormalActivity.putGroupType(intent, "18");
        }
        startActivity(intent);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Requests 4608 and 4613 both carry an EncourageSummary. A null body or a code other than
        // 1 shows the server message; success is processed the same way as the cached copy in
        // onActivityCreated.
        if (requestId == 4608
                || requestId == 4613) {
            EncourageSummary r = (EncourageSummary) response.getData();
            if (r == null || r.getCode() != 1) {
                Activity a = getActivity();
                UIAction.showResponseMessage(this, a, response, 0);
            } else {
                List<EncourageSummary.EvaluateItem> list = r.getItems();
                List<EncourageSummary.EvaluateTeacherItem> teachers = r.getTeachers();
                String topStr = r.getHeader();
                String bottomStr = r.getFooter();
                if (list == null) {
                    list = new ArrayList<>();
                }
                // Header and footer become items holding only a URL. For example, header "h",
                // items [a, b] and footer "f" give [h, a, b, f]; null items with only a header
                // give [h].
                if (!StringUtils.isEmpty(topStr)) {
                    EncourageSummary.EvaluateItem li = new EncourageSummary.EvaluateItem();
                    li.setUrl(topStr);
                    list.add(0, li);
                }

                if (!StringUtils.isEmpty(bottomStr)) {
                    EncourageSummary.EvaluateItem li = new EncourageSummary.EvaluateItem();
                    li.setUrl(bottomStr);
                    list.add(li);
                }

                showResults(teachers, list);
            }
        } else {
            super.onResponse(response);
        }
    }

    private void showResults(List<EncourageSummary.EvaluateTeacherItem> teacherList, List<EncourageSummary.EvaluateItem> topList) {
        // The teacher list goes through the handler with a 500 ms delay instead of being set
        // directly; if the fragment is detached by then, handleMessage drops it.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = teacherList;
        handler.sendMessageDelayed(msg, 500);

        // The web items are passed on only when a listener is set and the fragment is not in group
        // mode.
        if (resultListener != null && !"group".equals(groupType)) {
            resultListener.updateWebViews(topList);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for a detached fragment leaves the list untouched.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1: {
                List<EncourageSummary.EvaluateTeacherItem> teacherItems = (List<EncourageSummary.EvaluateTeacherItem>) msg.obj;
                EvaluateSummaryAdapter adapter = getAdapter();
                adapter.setData(teacherItems);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cache file name is built from the user, function id and group number; group mode
        // rebuilds it with "g_encourage_summary", so the two modes keep separate caches.
        final String ownerId = getCurrentUserId();
        String fn = EvaluateManager.buildFileName(ownerId, "encourage_summary", groupNumber, null);
        String functionId = "encourage_summary";
        if ("group".equals(groupType)) {
            functionId = "g_encourage_summary";
            fn = EvaluateManager.buildFileName(ownerId, functionId, groupNumber, null);
        }

        // A cached summary with code 1 is shown at once; the network reply later goes through
        // onResponse, so showResults can run twice.
        EncourageSummary r = Utility.readCacheFile(getActivity(), getCurrentUserId(), fn, EncourageSummary.class);
        if (r != null && r.getCode() == 1) {
            List<EncourageSummary.EvaluateItem> list = r.getItems();
            List<EncourageSummary.EvaluateTeacherItem> teachers = r.getTeachers();
            String topStr = r.getHeader();
            String bottomStr = r.getFooter();
            if (list == null) {
                list = new ArrayList<>();
            }
            if (!StringUtils.isEmpty(topStr)) {
                EncourageSummary.EvaluateItem li = new EncourageSummary.EvaluateItem();
                li.setUrl(topStr);
                list.add(0, li);
            }

            if (!StringUtils.isEmpty(bottomStr)) {
                EncourageSummary.EvaluateItem li = new EncourageSummary.EvaluateItem();
                li.setUrl(bottomStr);
                list.add(li);
            }

            showResults(teachers, list);
        }

        // The request is sent whether or not a cached copy was shown; both branches pass the same
        // owner, group number, function id and true flag.
        showProgress();
        if ("group".equals(groupType)) {
            new EvaluateManager(getActivity()).requestGroupEncourageSummary(ownerId,
                    groupNumber, functionId, true, new WeakRefResponseListener(this));
        } else {
            new EvaluateManager(getActivity()).requestEncourageSummary(ownerId,
                    groupNumber, functionId, true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        // Row clicks come through the adapter's click listener, with the teacher item stored as
        // the view tag. Unlike onItemClick, no isClick check is made here.
        if (v.getId() == R.id.item) {
            EncourageSummary.EvaluateTeacherItem teacherItem = (EncourageSummary.EvaluateTeacherItem) v.getTag();
            if (teacherItem == null) {
                return;
            }
            openDetail(groupId, groupNumber, teacherItem);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        args.getString("group_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header taps give a negative adjusted position and are ignored; getItemAtPosition still
        // takes the raw position.
        if (parent instanceof ListView) {
            int actualPosition = position - ((ListView) parent).getHeaderViewsCount();
            if (actualPosition < 0) {
                return;
            }
        }
        EncourageSummary.EvaluateTeacherItem item = (EncourageSummary.EvaluateTeacherItem) parent.getItemAtPosition(position);
        // Items need a user id, and they open only when isClick equals the string form of
        // Constants.ToggleFlag.ENABLED.
        if (item == null || item.getUserId() == null) {
            return;
        }
        String isOpen = item.getIsClick();
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(isOpen))
            openDetail(groupId, groupNumber, item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExtendLinearListView) view.findViewById(R.id.list);
        // The list starts with the shared, possibly empty adapter; handleMessage fills it later.
        listView.setAdapter(getAdapter());
    }

    /**
     * Created once; the fragment registers itself as the row click listener, which feeds onClick.
     */
    private EvaluateSummaryAdapter getAdapter() {
        if (adapter == null) {
            adapter = new EvaluateSummaryAdapter(getActivity());
            adapter.setClickListener(this);
        }

        return adapter;
    }
}
