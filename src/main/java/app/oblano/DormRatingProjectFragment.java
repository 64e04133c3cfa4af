/*
 * Fetches a group's rating items, shows them grouped under parent-name headings, and opens a
 * detail screen for the tapped item with method settings and its point range. newIntent puts the
 * group number into the intent, and onCreate reads it back. onActivityCreated closes the screen if
 * the group isn't found locally for the current user. Otherwise it loads the items and registers a
 * local broadcast receiver whose handler message 1 reloads them, and onDestroyView unregisters it.
 * onResponse passes the items to showItems and the method metadata to applyMetaData, whose
 * ratingMethod, ratingNumber and metaData onItemClick later forwards.
 */
package app.oblano;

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
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews.ItemViewHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//寝室选择项目
@FragmentName("DormRatingSelectProjectFragment")
public class DormRatingProjectFragment extends PrefListFragment implements Handler.Callback {
    /**
     * Created on the first showItems call and reused for every reload.
     */
    private ProjectAdapter adapter;
    private String groupNumber;

    private UIAction.CommonReceiver commonReceiver;

    /**
     * Null until metadata of the dormitory-method type arrives. It then holds "star",
     * "self:<extension>", "point:<key>:<extension>", or the raw obj for any other method.
     */
    private String ratingMethod;

    /**
     * Set only for star methods, but onItemClick puts it on the intent every time, even when it is
     * null.
     */
    private String ratingNumber;
    
    /**
     * The most recent metadata from applyMetaData, null included. Its extension is forwarded as
     * extension_json for every method type.
     */
    private MetaData metaData;

    public static final Intent newIntent(Context context, String groupNumber) {
        Intent intent = NormalActivity.createIntent(context, DormRatingProjectFragment.class);
        // onCreate reads this value back from the "group_number" argument.
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int getTitleResId() {
        return R.string.new_dorm_rating_title;
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // The position includes list header views, so a negative offset means a header was
            // tapped.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        RatingRecord item = (RatingRecord) parent.getItemAtPosition(position);
        // Rows without an id open nothing.
        if (item != null && item.id != null) {

            // String.valueOf on a null parentId gives the text "null".
            Intent intent = DormRatingProjectFragment2.newIntent(getActivity(), String.valueOf(item.id), item.getName(), groupNumber, ratingMethod, String.valueOf(item.parentId), item);
            intent.putExtra("ratingNumber", ratingNumber);
            RatingRecord rule = item.rule;
            // The min and max point extras are sent only when the item carries a rule.
            if (rule != null) {
                intent.putExtra("max", rule.maxPoint);
                intent.putExtra("min", rule.minPoint);
            }

            if (metaData != null) {
                intent.putExtra("extension_json", metaData.getExtension());
            }

            startActivity(intent);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // If the group isn't found for this user, the screen closes before any request or receiver
        // is set up. commonReceiver then stays null, so onDestroyView skips unregistering.
        if (ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, userId) == null) {
            finishCurrent();
            return;
        }

        loadData();
        // Unlike the place screen, this screen registers the receiver in every case.
        if (commonReceiver == null) {
            commonReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
                    "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, filter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view, R.string.dorm_rating_from_dorm, this);
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The right title button and the left image button both act as back. Clicks on other
            // views do nothing here and are not passed to super.
            case R.id.title_right_btn:
            case R.id.title_left_img_btn:{
                getActivity().onBackPressed();
                break;
            }
        }
    }

    protected void loadData() {
        // ensureHandler runs before every request, including reloads started from handleMessage.
        ensureHandler();
        DormRatingRequests requests = new DormRatingRequests(getAppContext());
        requests.getRatingItems(groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // If the fragment has been detached, the response is dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();

        // Only this request id is handled here. Any other response goes to super.onResponse, and
        // this one does not.
        if (requestId == 69633) {
            dismissProgress();
            DormRatingData data = (DormRatingData) response.getData();
            DormRatingData.RatingSets sets = data.sets;
            // If sets is null, the list and the method fields keep their earlier values.
            if (sets != null) {
                showItems(sets.ratingItems);
                MetaData metaData = sets.methodMeta;
                applyMetaData(metaData);
            }

            Boolean hasAuth = data.hasAuth;
        } else {
            super.onResponse(response);
        }
    }

    /**
     * Stores the metadata first, so a null argument clears the extension that onItemClick
     * forwards. Example: obj "point" with key "k" and a null extension gives "point:k:". obj
     * "self" with extension "e" gives "self:e".
     */
    private void applyMetaData(MetaData metaData) {
        this.metaData = metaData;
        if (metaData == null) {
            return;
        }
        // Metadata of any other type leaves ratingMethod and ratingNumber as they were.
        if ("m_dormitory_rating_method".equals(metaData.getMetaType())) {
            ratingMethod = metaData.getObj();
            if ("star".equals(ratingMethod)) {
                ratingNumber = metaData.getExtension();
            } else if ("self".equals(ratingMethod)) {
                metaData.getExtension();
                ratingMethod = String.format("%s:%s", ratingMethod, metaData.getExtension());
            } else if ("point".equals(ratingMethod)) {
                //积分扣分制
                String key = metaData.getKey();
                ratingMethod = String.format("%s:%s:%s", ratingMethod, StringUtils.nullToEmpty(key), StringUtils.nullToEmpty(metaData.getExtension()));
            }
        }
    }

    /**
     * Groups records by parentName, each group behind a header record that has only a name.
     * Records with an empty parentName are dropped. If none have one, the source list is shown
     * unchanged. Group order follows HashMap iteration.
     */
    protected void showItems(List<RatingRecord> source) {
        List<RatingRecord> items;
        Map<String, List<RatingRecord>> map = new HashMap<>();
        if (Utility.isNotEmpty(source)) {
            for (RatingRecord record : source) {
                String parentName = record.parentName;
                if (StringUtils.isEmpty(parentName)) {
                    continue;
                }

                List<RatingRecord> list = map.get(parentName);
                if (list == null) {
                    list = new ArrayList<>();
                    if (!map.containsKey(parentName)) {
                        map.put(parentName, list);
                    }
                }
                list.add(record);
            }
        }

        if (Utility.isMapNotEmpty(map)) {
            Set<Map.Entry<String, List<RatingRecord>>> entries = map.entrySet();
            items = new ArrayList<>();
            for (Map.Entry<String, List<RatingRecord>> entry : entries) {
                String key = entry.getKey();
                List<RatingRecord> value = entry.getValue();
                RatingRecord record = new RatingRecord();
                record.setName(key);
                items.add(record);
                items.addAll(value);
            }
        } else {
            items = source;
        }

        // The first call creates and attaches the adapter with the items. Later calls swap the
        // items and refresh.
        if (adapter == null) {
            adapter = new ProjectAdapter(getActivity());
            adapter.setItems(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }


    class ProjectAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public ProjectAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position, boolean hasSelectedBg) {
            // The last row gets the no-divider background.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return super.getDividerRes(position, hasSelectedBg);
            }
        }

        @Override
        public int getItemViewType(int position) {
            RatingRecord record = (RatingRecord) getItem(position);
            // A row with a non-empty name and a null parent id is drawn as a header (type 0).
            // Every other row is drawn as an item (type 1).
            if (!StringUtils.isEmpty(record.getName()) && record.getParentId() == null) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            ItemViewHolder item;
            RatingRecord record = (RatingRecord) getItem(position);
            switch (type) {
                case 0: {
                    // Section views get no holder tag, so section_title is looked up on every
                    // bind.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    }
                    TextView text1 = (TextView) convertView.findViewById(R.id.section_title);
                    text1.setText(record.getName());
                    break;
                }
                default: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        item = new ItemViewHolder();
                        convertView.setTag(item);

                        item.key = (TextView) convertView.findViewById(R.id.key);
                        item.value = (TextView) convertView.findViewById(R.id.value);
                        // Right gravity lines the item descriptions up on the right edge.
                        item.value.setGravity(Gravity.RIGHT);
                    } else {
                        item = (ItemViewHolder) convertView.getTag();
                    }

                    // A null record leaves the recycled view's text unchanged.
                    if (null == record) {
                        break;
                    }
                    item.key.setText(StringUtils.nullToEmpty(record.getName()));
                    item.value.setText(StringUtils.nullToEmpty(record.getDescription()));
                    break;
                }
            }
            return convertView;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message 1 comes from the broadcast receiver and reloads the items, unless the
            // fragment is detached.
            case 1:
                if (!isAdded()) {
                    return false;
                }
                loadData();
                break;
        }
        return false;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (commonReceiver != null) {
            // Setting the receiver to null lets the next onActivityCreated create and register a
            // new one.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commonReceiver);
            commonReceiver = null;
        }
    }
}
