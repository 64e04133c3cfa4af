/*
 * Lists a group's rating items, grouped into sections by parent name, and opens an item's detail
 * screen on tap. onActivityCreated checks that the group exists locally, creates the
 * GroupEvaluateManager and requests the items. The reply comes to onResponse as request 4870 and
 * is turned into list rows by showRatingSets. A local broadcast of the save-evaluates action
 * reaches handleMessage as message 1 through a CommonReceiver and triggers a reload. The receiver
 * is registered with the view and unregistered in onDestroyView, which also drops the adapter so
 * the next view gets a new one.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("ClassItemRatingFragment")
public class ClassItemRatingFragment extends PrefListFragment implements Handler.Callback {
    private GroupEvaluateManager ratingService; // 打分服务
    private ClassItemRatingFragment.RatingItemAdapter ratingAdapter;
    private UIAction.CommonReceiver commonReceiver;
    private String groupNumber;
    private String ratingNumber; // 打分组编号
    private String ratingType;

    /**
     * Kept from the most recent settings load; its extension is attached to every item intent
     * opened afterwards.
     */
    private MetaData metaData;

    // 显示打分规则
    protected void showRatingSets(RatingResp data) {
        RatingResp.RatingSetting sets = data.sets;
        // A reply without settings leaves the current list unchanged.
        if (sets == null) {
            return;
        }
        metaData = sets.methodMeta;
        List<RatingRecord> ratingItems = sets.ratingItems;
        // Groups records by parentName. Because this is a HashMap, the order of the sections is
        // not fixed.
        Map<String, List<RatingRecord>> childMap = new HashMap<String, List<RatingRecord>>();
        if (Utility.isNotEmpty((Collection<?>) ratingItems)) {
            for (RatingRecord record : ratingItems) {
                String pid = record.parentName;
                // Records without a parent name are left out of the grouped list. They are shown
                // only when no record has a parent name, because then the original list is used as
                // it came.
                if (StringUtils.isEmpty(pid)) {
                    continue;
                }

                List<RatingRecord> childs = childMap.get(pid);
                if (childs == null) {
                    childs = new ArrayList<RatingRecord>();
                    if (!childMap.containsKey(pid)) {
                        childMap.put(pid, childs);
                    }
                }

                childs.add(record);
            }
        }

        if (Utility.isMapNotEmpty(childMap)) {
            // Example: A and B under P, C under Q, and D with no parent give [header P, A, B,
            // header Q, C] (or Q first). D is dropped.
            ratingItems = new ArrayList<RatingRecord>();

            Set<Map.Entry<String, List<RatingRecord>>> entrySet = childMap.entrySet();
            for (Map.Entry<String, List<RatingRecord>> entry : entrySet) {
                String key = entry.getKey();
                List<RatingRecord> records = entry.getValue();

                // A header record carries only a name. Its null id makes the adapter draw it as a
                // section title and makes onItemClick ignore it.
                RatingRecord bean = new RatingRecord();
                bean.setName(key);
                ratingItems.add(bean);
                ratingItems.addAll(records);
            }
        }

        // The adapter is created on the first load of each view; later reloads replace its items.
        if (ratingAdapter == null) {
            ratingAdapter = new ClassItemRatingFragment.RatingItemAdapter(getActivity());
            ratingAdapter.setItems(ratingItems);
            listView.setAdapter(ratingAdapter);
        } else {
            ratingAdapter.setItems(ratingItems);
            ratingAdapter.notifyDataSetChanged();
        }
    }

    // 加载打分组下所有的打分项和规则
    protected void loadRatings(String userId, long time, String groupNumber) {
        ensureHandler();
        // WeakRefResponseListener wraps this fragment. The reply is handled in onResponse under
        // request id 4870.
        ratingService.getRattingItems(userId, this.groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment has been detached; it is ignored then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4870: {
                RatingResp resp = (RatingResp) response.getData();
                // Only code 1 counts as success; any other code, or no data, shows the response
                // message instead.
                if (resp != null && resp.getCode() == 1) {
                    showRatingSets(resp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }

            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1 is the message code given to the CommonReceiver below, so a save-evaluates broadcast
        // reloads the list.
        if (msg.what == 1) {
            if (!isAdded()) {
                return false;
            }
            loadRatings(getCurrentUserId(), 0, groupNumber);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, userId);
        // A group that cannot be found in the local content is not shown; the screen closes
        // instead.
        if (groupInfo == null) {
            finishCurrent();
            return;
        }
        groupInfo.getPId();

        // The manager gets the application context, so it does not hold on to the activity.
        ratingService = new GroupEvaluateManager(getActivity().getApplicationContext());

        loadRatings(userId, 0, groupNumber);

        // The null check stops a second registration while one is active. onDestroyView resets the
        // field, so the receiver is registered again when a new view is created.
        if (commonReceiver == null) {
            commonReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
                    "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
            // The right title button, labelled in onViewCreated, also just goes back.
            case R.id.title_right_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        // These two keys are camel case, unlike "group_number"; they are passed on to each item's
        // detail screen.
        ratingType = bundle.getString("ratingType");
        ratingNumber = bundle.getString("ratingNumber");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (commonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commonReceiver);
            commonReceiver = null;
        }
        // Dropping the adapter makes showRatingSets create and attach a new one for the next
        // ListView.
        ratingAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header views come before the adapter rows, so a position below the header count is
            // not a rating item.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        RatingRecord data = (RatingRecord) parent.getItemAtPosition(position);
        // Section headers have a null id, so tapping one does nothing.
        if (data == null || data.id == null) {
            return;
        }

        Intent intent = NormalActivity.newRatingItemIntent(getActivity(), String.valueOf(data.id), data.getName(), groupNumber, ratingType, String.valueOf(data.parentId));
        intent.putExtra("ratingNumber", ratingNumber);
        RatingRecord rule = data.rule;
        // Score limits are added only when the item has a rule; otherwise the detail screen gets
        // no "max", "min" or "max_score" extras.
        if (rule != null) {
            intent.putExtra("max", rule.maxPoint);
            intent.putExtra("min", rule.minPoint);
            intent.putExtra("max_score", rule.maxScore);
        }
        List<CategoryResp.Category> childs = data.getChilds();
        if (Utility.isNotEmpty(childs)) {
            // Child categories travel as Gson JSON under "text".
            intent.putExtra("text", GsonUtil.getGson().toJson(childs));
        }

        MetaData metaData = this.metaData;
        if (metaData != null) {
            intent.putExtra("extension_json", metaData.getExtension());
        }
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view, R.string.vs_select_evaluate_mode_group_btn_title, this);
        // The subtitle shows today's date, formatted for the current activity.
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
    }


    /**
     * Draws two kinds of rows chosen by getItemViewType: section titles (type 0, null id) and
     * name/description rows (type 1).
     */
    class RatingItemAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public RatingItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position, boolean first) {
            // The last row has no divider.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, first);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int itemType) {
            RatingRecord record = (RatingRecord) getItem(position);
            if (itemType == 0) {
                // A recycled view is reused only for a row of the same type, so section rows
                // always get section layouts back.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.section_title);
                String parentName = record.getName();
                textView.setText(parentName);
                return convertView;
            }

            TextView keyText;
            TextView valueText;
            // New item rows store their text views in a holder tag; recycled rows read them back
            // from that tag instead of searching the view again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                GridItemViews.ItemViewHolder holder = new GridItemViews.ItemViewHolder();
                convertView.setTag(holder);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                keyText = holder.keyView;
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                valueText = holder.valueView;
                valueText.setGravity(Gravity.RIGHT);
            } else {
                GridItemViews.ItemViewHolder holder = (GridItemViews.ItemViewHolder) convertView.getTag();
                keyText = holder.keyView;
                valueText = holder.valueView;
            }

            // A null record keeps whatever text the recycled view already shows.
            if (record == null) {
                return convertView;
            }

            keyText.setText(StringUtils.nullToEmpty(record.getName()));
            valueText.setText(StringUtils.nullToEmpty(record.getDescription()));
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            RatingRecord item = (RatingRecord) getItem(position);
            // Every record without an id, including the headers built in showRatingSets, is drawn
            // as a section title.
            if (item.id == null) {
                return 0;
            }
            return 1;
        }
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.vs_select_evaluate_mode_category_title;
    }
}
