/*
 * Shows the students of one group who can receive a growth record and lets the user open the
 * evaluation screen for one of them. On activity creation a cached response is shown first, and
 * then a network request runs. showSummary rebuilds the list with unfinished students first, then
 * a section row, then finished students. The response's metadata sets the subtitle and is kept as
 * JSON for the picker opened from the right title button. The picker's result, an evaluation
 * screen reporting success, or an addStageInfoAction broadcast updates the subtitle or reloads the
 * list.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.transport.data.EvaluateStudentResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择被成长记录的人列表
 */
@FragmentName("SelectEvaluateStudentFragment")
public class SelectEvaluateStudentFragment extends BaseListFragment {
    private MGReceiver mReceiver;
    private EvaluateStudentAdapter adapter;
    /**
     * Taken from the first metadata entry of a response, or from the picker result, and passed on
     * to the evaluation screen when a student is tapped; null until one of those arrives.
     */
    private String metaTitle, metaCode;//元数据
    /**
     * The whole metadata list serialized to JSON and handed to the picker as the "text" extra;
     * stays null until a response with metadata has been handled.
     */
    private String metaDatasJson;
    /**
     * Read from the "group_number" argument and used in the request, in the cache file name and in
     * every intent this fragment starts.
     */
    private String groupNumber;
    private GrowRecordLogic requestHelper;
    private String messageType;

    /**
     * Created once and reused, so the cached response and the network response fill the same
     * adapter instance already attached to the list.
     */
    private EvaluateStudentAdapter getEvaluateAdapter() {
        if (adapter == null) {
            adapter = new EvaluateStudentAdapter(getActivity());
            adapter.setDividersEnabled(false);
        }
        return adapter;
    }

    /**
     * Built from the application context, so the helper does not keep a reference to the activity.
     */
    private GrowRecordLogic getRequestHelper() {
        if (null == requestHelper) {
            requestHelper = new GrowRecordLogic(getActivity().getApplicationContext());
        }
        return requestHelper;
    }

    //请求被评价学生列表
    private void requestData() {
        // Called on first load, after an evaluation screen returns result_ok, and on each
        // addStageInfoAction broadcast; each call shows the progress dialog again.
        showProgressDialog();
        getRequestHelper().getGrowEvaluateStudentList(getCurrentUserId(), groupNumber, messageType, true, new WeakRefResponseListener(this));
    }

    /**
     * Rebuilds the adapter items from a response: empty or null summaries clear the list,
     * otherwise the order is unfinished, then a header, then finished.
     */
    private void showSummary(EvaluateStudentResp response) {
        List<EvaluateStudentResp.StudentInfo> summary = response.summarys;
        EvaluateStudentAdapter adapter = getEvaluateAdapter();
        if (Utility.isEmpty(summary)) {
            adapter.setItems(null);
        } else {
            //组合数据
            List<EvaluateStudentResp.StudentInfo> result = new ArrayList<EvaluateStudentResp.StudentInfo>();
            List<EvaluateStudentResp.StudentInfo> complete = new ArrayList<EvaluateStudentResp.StudentInfo>();
            List<EvaluateStudentResp.StudentInfo> unComplete = new ArrayList<EvaluateStudentResp.StudentInfo>();
            for (EvaluateStudentResp.StudentInfo info : summary) {
                // Only status "1" counts as finished; any other value, including null, puts the
                // student in the unfinished group.
                if ("1".equals(info.getStatus())) {
                    complete.add(info);
                } else {
                    unComplete.add(info);
                }
            }
            if (!unComplete.isEmpty()) {
                result.addAll(unComplete);
            }
            if (!complete.isEmpty()) {
                // The header entry has only a name and no user id, so getItemViewType returns 0
                // for it and it renders as a disabled section row. Example: statuses [0, 1, 0] for
                // s0, s1, s2 give [s0, s2, header, s1].
                EvaluateStudentResp.StudentInfo info = new EvaluateStudentResp.StudentInfo();
                info.setName(getString(R.string.grow_evaluate_completed_title));
                result.add(info);
                result.addAll(complete);
            }
            adapter.setItems(result);
        }
        // Runs in both branches, so clearing the list also refreshes the view.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request id 9984 is handled here; every other response goes to the base class
        // unchanged.
        if (response.getRequestInfo().getRequestId() != 9984) {
            super.handleResponse(response);
            return;
        }

        EvaluateStudentResp resp = (EvaluateStudentResp) response.getData();
        // A missing body or a code other than 1 shows the server message and leaves the current
        // list and metadata as they are.
        if (null == resp || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        showSummary(resp);

        //展示元数据
        List<MetaData> metaData = resp.metaDatas;
        // Only the first entry supplies the code and the title, but the full list is serialized so
        // the picker can offer all of them.
        if (Utility.isNotEmpty(metaData)) {
            MetaData d = metaData.get(0);
            metaCode = d.getKey();
            metaTitle = d.getObj();
            String.valueOf(d.getId());

            UIAction.setSubTitleText(this, metaTitle);
            metaDatasJson = GsonUtil.getGson().toJson(metaData);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_btn:
                // Opens the metadata picker for "m_teach_course" with the current list; the choice
                // comes back in onActivityResult under request code 0.
                Intent intent = NormalActivity.createMetaDataIntent(getActivity(), groupNumber, "m_teach_course", null, null);
                intent.putExtra("text", metaDatasJson);
                startActivityForResult(intent, 0);
                return;
        }
        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result can arrive after the fragment is detached, and the later calls need the
        // activity.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // The chosen entry comes back as JSON in "text"; an empty string or one that
                    // does not parse keeps the previous code and title.
                    String metadata = data.getStringExtra("text");
                    if (StringUtils.isEmpty(metadata)) {
                        return;
                    }

                    MetaData md = MetaData.fromJsonString(metadata);
                    if (md == null) {
                        return;
                    }

                    metaCode = md.getKey();
                    metaTitle = md.getObj();

                    UIAction.setSubTitleText(this, metaTitle);

                    // Request 0 returns here, so super.onActivityResult is not called for it.
                    return;
                case 1:
                    // Request 1 comes from a student tap; the list reloads only when the
                    // evaluation screen reports result_ok as true.
                    boolean result = data.getBooleanExtra("result_ok", false);
                    if (result) { // 更新
                        requestData();
                    }
                    break;
            }

            // Request 1 and unknown codes still reach the base class after being handled.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; only group_number and message_type are kept, and both feed
        // the request and the cache file name.
        Bundle arg = getArguments();
        arg.getString("group_id");
        groupNumber = arg.getString("group_number");
        arg.getString("group_type");
        arg.getString("group_name");

        messageType = arg.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The right title button calls back into onClick, which opens the metadata picker.
        UIAction.setRightTitleButton(view, R.string.select_evalu_stu_switch, this);

        ListView list = listView;
        // getEvaluateAdapter returns the same instance that onActivityCreated sets again.
        list.setAdapter(getEvaluateAdapter());

        // The receiver is created with each view and reloads the list on addStageInfoAction. It
        // is unregistered in onDestroyView.
        if (mReceiver == null) {
            mReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int resultCode) {
                    // Broadcasts that arrive after detach are ignored because requestData needs
                    // the activity.
                    if (!isAdded()) {
                        return;
                    }
                    requestData();
                }
            }, GrowRecordLogic.addStageInfoAction);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(getEvaluateAdapter());

        Context context = getActivity();
        String userId = getCurrentUserId();
        // The cache file name uses the same user, group and message type as the network request,
        // with the other parts left null.
        String fileName = GrowRecordLogic.buildFileName(userId, groupNumber, null, messageType, null);
        // A cached response with code 1 is shown right away so the list is not empty while the
        // fresh request runs.
        EvaluateStudentResp resp = Utility.readCacheFile(context, userId, fileName, EvaluateStudentResp.class);
        if (resp != null && resp.getCode() == 1) {
            showSummary(resp);
        }

        requestData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field lets the next onViewCreated register a new receiver, because it only
        // creates one when the field is null.
        MGReceiver mReceiver = this.mReceiver;
        if (mReceiver != null) {
            mReceiver.unregister();
            this.mReceiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Header rows are disabled by isEnabled; the null user id check still stops a header item
        // from opening the evaluation screen.
        EvaluateStudentResp.StudentInfo info = (EvaluateStudentResp.StudentInfo) parent.getItemAtPosition(position);
        if (info == null || info.getUserId() == null) {
            return;
        }
        //跳转响应的成长记录策略
        Intent intent = NormalActivity.createGrowEvaluateIntent(getActivity(), groupNumber, String.valueOf(info.getUserId()), info.getName(), messageType, metaCode, metaTitle, null, 1);

        // Request code 1 makes onActivityResult reload the list when the evaluation screen reports
        // success.
        startActivityForResult(intent, 1);
    }

    /**
     * Uses two row kinds: type 0 is a section header using list_section_item and a SectionHolder,
     * and type 1 is a student row using praxis_rank_item and a ViewHolder. Each holder is stored
     * in the row's tag for reuse.
     */
    private class EvaluateStudentAdapter extends DividerListAdapter {

        private LayoutInflater mInflater;

        public EvaluateStudentAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Kept in the row's tag so a recycled student row does not repeat its findViewById calls.
         */
        public class ViewHolder {
            public ImageView icon; //头像
            public TextView key;  //名称
            public TextView value; //评价次数
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            ViewHolder viewHolder;
            EvaluateStudentResp.StudentInfo m = (EvaluateStudentResp.StudentInfo) getItem(position);
            switch (type) {
                case 0: {
                    GridItemViews.SectionHolder sectionHolder;
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new GridItemViews.SectionHolder();
                        sectionHolder.initViews(convertView);
                        convertView.setTag(sectionHolder);
                    } else {
                        sectionHolder = (GridItemViews.SectionHolder) convertView.getTag();
                    }
                    // Section rows show only the name, which showSummary set to the completed
                    // title.
                    sectionHolder.titleView.setText(StringUtils.emptyIfNull(m.getName()));
                    break;
                }
                case 1: {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.praxis_rank_item, parent, false);
                        viewHolder = new ViewHolder();
                        convertView.setTag(viewHolder);

                        convertView.findViewById(R.id.item);
                        viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        viewHolder.key = (TextView) convertView.findViewById(R.id.key);
                        viewHolder.value = (TextView) convertView.findViewById(R.id.value);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    bindViewHolder(viewHolder, m, position);
                    break;
                }
            }

            return convertView;
        }

        private void bindViewHolder(ViewHolder holder, EvaluateStudentResp.StudentInfo member, int position) {
            // Each student row shows avatar, name and the evaluation count formatted through a
            // string resource.
            ImageLoaderUtils.displayAvatar(holder.icon, member.getAvatar());
            holder.key.setText(StringUtils.emptyIfNull(member.getName()));

            //评价次数
            Integer count = member.count;
            holder.value.setText(StringUtils.emptyIfNull(getString(R.string.select_evaluate_num, count)));
        }

        @Override
        public int getItemViewType(int position) {
            EvaluateStudentResp.StudentInfo item = (EvaluateStudentResp.StudentInfo) getItem(position);

            // A user id that is null or 0 marks a section header, as with the entry built in
            // showSummary; any other id is a student row.
            return item.getUserId() == null || item.getUserId() == 0 ? 0 : 1;
        }

        @Override
        protected int getDividerRes(int position, boolean bottom) {
            // Only the bottom edge of a row gets the notify list background; other positions get
            // the no-divider drawable.
            return bottom ? R.drawable.bg_notify_list_item : R.drawable.bg_pref_item_divider_none;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be tapped, so onItemClick is only reached for students.
            return getItemViewType(position) != 0;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_evaluate_student_title;
    }
}
