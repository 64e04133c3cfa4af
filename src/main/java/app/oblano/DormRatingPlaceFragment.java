/*
 * Fetches a group's rating places from the server, shows them grouped under floor headings, and
 * opens a detail screen for the tapped place with the rating-method settings it needs. onCreate
 * reads the arguments. onActivityCreated reattaches any kept adapter, starts loadPlaces, and in
 * mode 2 registers a local broadcast receiver. That receiver's handler reloads the list through
 * handleMessage. onResponse creates the adapter on first data, regroups the places with
 * showPlaces, and records ratingMethod, starRating, extensionJson and hasAuth, which onItemClick
 * later puts on the intent. onDestroyView unregisters the receiver under the same mode-2 condition
 * used to register it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews.ItemViewHolder2;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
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

@FragmentName("DormRatingSelectPlaceFragemnt")
public class DormRatingPlaceFragment extends PrefListFragment implements Handler.Callback {

    /**
     * Created in onResponse on the first place data. It is a fragment field, so it outlives
     * onDestroyView and onActivityCreated can reattach it to a recreated list.
     */
    public PlaceAdapter adapter;

    /**
     * Stays null until a successful place response arrives. In mode 1 it is forwarded as the
     * "book_name" extra.
     */
    public Boolean hasAuth;

    public String groupNumber;//班级号

    public UIAction.CommonReceiver commonReceiver;

    /**
     * Read from the "data" argument with a default of 2, so it is never null after onCreate. Mode
     * 1 adds the time extras on click and hides the right title button. Mode 2 registers the
     * reload receiver.
     */
    public Integer ratingMode;

    public String selectTime;

    /**
     * Stays "rank" until a response carries method metadata. After that it holds "star",
     * "self:<key>", "point:<key>:<extension>", or the raw obj for any other method.
     */
    public String ratingMethod = "rank";

    public String extensionJson;

    public String starRating;

    /**
     * 返回的空间的标题id
     */
    @Override
    protected int getTitleResId() {
        return R.string.new_dorm_rating_title;
    }

    /**
     * 返回页面布局id
     */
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

        DormRatingData.Place place = (DormRatingData.Place) parent.getItemAtPosition(position);
        // Section rows are the placeholder Places that showPlaces builds with only a name and
        // isSection set, so they open nothing.
        if (null == place || Boolean.TRUE.equals(place.isSection)) {
            return;
        }

        Intent intent = DormRatingPlaceFragment2.newIntent(getActivity(), place.groupId, place.name,ratingMethod, groupNumber,place.id);
        if (ratingMode == 1) {
            intent.putExtra("data", 1);
            intent.putExtra("time", selectTime);
            intent.putExtra("book_name", hasAuth);
        }

        //把评价传递到下一个页面
        if ("star".equals(ratingMethod)) {
            intent.putExtra("ratingNumber", starRating);
        }else if (ratingMethod != null && ratingMethod.startsWith("self")){

            intent.putExtra("extension_json", extensionJson);
        }

        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Reattaching the kept adapter shows the previous places while the new request runs.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        loadPlaces();
        // The receiver is created only once per view. Handler(this) delivers its messages to
        // handleMessage, where what 1 reloads the places.
        if(commonReceiver == null){
            commonReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
                    "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            // Only mode 2 registers the receiver. onDestroyView checks the same mode, so
            // registering and unregistering stay paired.
            if(ratingMode == 2){
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, filter);
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        ratingMode = arguments.getInt("data", 2);
        selectTime = arguments.getString("time");


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A mode other than 1 gets the category button; its click is handled in onClick.
        if (ratingMode != 1) {
            UIAction.setRightTitleButton(view, R.string.vs_select_evaluate_mode_category_btn_title, this);
        }

        // The subtitle shows the selected time when one was passed, otherwise today's date.
        if (StringUtils.isEmpty(selectTime)) {
            UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
        } else {
            // selectTime is parsed as a compact date, then shown in the same format as today's
            // date in the branch above.
            UIAction.setSubTitleText(this,TimeFormatUtil.formatDate(getActivity(), TimeFormatUtil.parseCompactDate(selectTime)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case has no break, so a tap on the right title button runs the item case and
            // opens the project screen for the same group.
            case R.id.title_right_btn: {
            }
            case R.id.item: {
                startActivity(DormRatingProjectFragment.newIntent(getActivity(), groupNumber));
                break;
            }
            default:
                super.onClick(v);
        }
    }

    protected void loadPlaces() {

        DormRatingRequests requests = new DormRatingRequests(getAppContext());
        // The reply is handled in onResponse, which picks it out by request id.
        requests.getRatingPlaces(groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // If the fragment has been detached, the response is dropped without calling super.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();

        // Only this request id updates the screen. Every response that gets past the isAdded
        // check, this one included, still reaches super.onResponse at the end.
        if (requestId == 69634) {
            dismissProgress();

            DormRatingData ratingData = (DormRatingData) response.getData();
            // Data is applied only when the response is non-null and its code is 1. Otherwise the
            // list, the method and hasAuth keep their earlier values.
            if (ratingData != null && 1 == ratingData.getCode()) {
                if (ratingData.places != null) {
                    if (adapter == null) {
                        adapter = new PlaceAdapter(getActivity());
                        listView.setAdapter(adapter);
                    }
                    showPlaces(ratingData.places);
                }

                MetaData methodMeta = ratingData.methodMetaData;
                if (methodMeta != null) {
                    // Example: obj "self" with key "k2" gives ratingMethod "self:k2" and stores
                    // the extension in extensionJson. obj "point" with a null key and extension
                    // "5" gives "point::5". obj "star" keeps "star" and stores the extension in
                    // starRating.
                    if ("m_dormitory_rating_method".equals(methodMeta.getMetaType())) {
                        ratingMethod = methodMeta.getObj();
                        if ("star".equals(ratingMethod)) {
                            starRating = methodMeta.getExtension();
                        } else if ("self".equals(ratingMethod)) {
                            extensionJson = methodMeta.getExtension();
                            ratingMethod = String.format("%s:%s", ratingMethod, methodMeta.getKey());
                        } else if ("point".equals(ratingMethod)) {
                            //积分扣分制
                            String key = methodMeta.getKey();
                            ratingMethod = String.format("%s:%s:%s", ratingMethod, StringUtils.nullToEmpty(key), StringUtils.nullToEmpty(methodMeta.getExtension()));
                        }
                    }
                }

                Boolean hasAuth = ratingData.hasAuth;
                // This overwrites any earlier value, even with null.
                this.hasAuth = hasAuth;

            }
        }
        super.onResponse(response);
    }

    /**
     * Groups places by floorName, with a header row in front of each group. Places with an empty
     * floor are left out. If no place has a floor, the source list is shown unchanged.
     */
    private void showPlaces(List<DormRatingData.Place> source) {
        List<DormRatingData.Place> items;
        Map<String, List<DormRatingData.Place>> map = new HashMap<>();
        if (Utility.isNotEmpty(source)) {
            for (DormRatingData.Place place : source) {
                String floor = place.floorName;
                if (StringUtils.isEmpty(floor)) {
                    // Example: A on "1F", B with no floor, C on "2F" give [1F header, A, 2F
                    // header, C]. B is dropped, and the header order follows HashMap iteration,
                    // not the source order.
                    continue;
                }
                List<DormRatingData.Place> list = map.get(floor);
                if (list == null) {
                    list = new ArrayList<>();
                    if (!map.containsKey(floor)) {
                        map.put(floor, list);
                    }
                }
                list.add(place);
            }
        }

        if (Utility.isMapNotEmpty(map)) {
            Set<Map.Entry<String, List<DormRatingData.Place>>> entries = map.entrySet();
            items = new ArrayList<>();
            for (Map.Entry<String, List<DormRatingData.Place>> entry : entries) {
                String key = entry.getKey();
                List<DormRatingData.Place> value = entry.getValue();
                // The header is a new Place that carries only the floor name and isSection=true.
                // getItemViewType and onItemClick both rely on that flag.
                DormRatingData.Place place = new DormRatingData.Place();

                place.name = key;
                place.isSection = true;

                items.add(place);
                items.addAll(value);
            }
        } else {
            items = source;
        }
        // The adapter is non-null here because onResponse creates it before calling showPlaces.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    public class PlaceAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public PlaceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        protected int getDividerRes(int position, boolean hasSelectedBg) {
            // The last row gets the no-divider background. Every other row uses the superclass
            // choice.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return super.getDividerRes(position, hasSelectedBg);
            }
        }

        @Override
        public int getItemViewType(int position) {
            DormRatingData.Place place = (DormRatingData.Place) getItem(position);
            // A null isSection counts as a normal place: type 0 is a header, type 1 is a place
            // row.
            Boolean b = place.isSection;
            if (b == null) {
                b = false;
            }
            return b ? 0 : 1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {

            DormRatingData.Place item = (DormRatingData.Place) getItem(position);
            ItemViewHolder2 holder2;
            SectionViewHolder holder3;
            switch (type) {
                case 0: {
                    // A recycled convertView has the same view type, so its tag holds the matching
                    // holder.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder3 = new SectionViewHolder();
                        holder3.bind(convertView);
                        convertView.setTag(holder3);
                    } else {
                        holder3 = (SectionViewHolder) convertView.getTag();
                    }
                    holder3.title.setText(StringUtils.nullToEmpty(item.name));
                    break;
                }
                case 1: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder2 = new ItemViewHolder2();
                        holder2.key = (TextView) convertView.findViewById(R.id.key);
                        holder2.value = (TextView) convertView.findViewById(R.id.value);
                        convertView.setTag(holder2);
                    } else {
                        holder2 = (ItemViewHolder2) convertView.getTag();
                    }
                    // Example: name "A101" with floorNum "1" shows "A101(1)". An empty floorNum
                    // shows just "A101".
                    StringBuilder builder = new StringBuilder(StringUtils.nullToEmpty(item.name));
                    if (StringUtils.isNotEmpty(item.floorNum)) {
                        builder.append("(")
                                .append(item.floorNum)
                                .append(")");
                    }
                    holder2.key.setText(builder.toString());
                    holder2.value.setText(StringUtils.nullToEmpty(item.description));
                    break;
                }
            }
            return convertView;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Message 1 comes from the broadcast receiver. It is ignored once the fragment is
                // detached, and the method always returns false.
                if (!isAdded()) {
                    return false;
                }
                loadPlaces();
                break;
        }
        return false;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the receiver to null lets the next onActivityCreated create and register a new
        // one.
        if(commonReceiver != null && ratingMode == 2){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commonReceiver);
            commonReceiver = null;
        }

    }
}
