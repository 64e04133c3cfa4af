/*
 * Shows the places open for dorm rating in one group as a list split into floor sections, and
 * returns the tapped place to the caller as the activity result. onCreate reads the group number
 * from the arguments, onActivityCreated starts the place request, and handleResponse creates the
 * adapter on the first good reply and passes the places to showPlaces. showPlaces puts a made-up
 * section row in front of each floor's places. The adapter's row types and onItemClick both tell
 * section rows from places by the isSection flag, which only those made-up rows set. A handler
 * message with code 1 loads the list again.
 */
package app.oblano;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.ui.view.GridItemViews.ItemViewHolder2;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("DormRatingPlacesFragment")
public class PlaceListFragment extends BaseListFragment implements Handler.Callback {

    /**
     * Group whose places are requested; set from the "group_number" argument in onCreate and
     * passed on to the project screen in onClick.
     */
    public String groupNumber;
    /**
     * Created on the first successful place reply, so it is null until then; showPlaces uses it
     * without a null check and is only reached after it exists.
     */
    public PlaceAdapter adapter;
    /**
     * Built once in onActivityCreated with message code 1, the code handleMessage answers by
     * reloading.
     */
    public UIAction.CommonReceiver receiver;

    /**
     * The group number goes under "group_number", the key onCreate reads back.
     */
    public static final Intent newIntent(Context context, String groupNumber) {
        Intent intent = NormalActivity.newIntent(context, PlaceListFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_dorm_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    /**
     * Groups places by floorName and flattens them into one list with a section row holding the
     * floor name before each floor's places. For example, places A on "1F", B on "2F" and C on
     * "1F" become a 1F section followed by A and C, and a 2F section followed by B. Within a
     * floor, input order is kept, but sections follow HashMap iteration order. Once any floor
     * group exists, places with an empty floorName are left out; if no place has a floor name, the
     * list is shown as it came, without sections.
     */
    private void showPlaces(List<DormRatingData.Place> places) {
        // 按楼层分组，每组前插入一个标题项
        Map<String, List<DormRatingData.Place>> map = new HashMap<>();
        if (Utility.isNotEmpty(places)) {
            for (DormRatingData.Place place : places) {
                String type = place.floorName;
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                // The list stored in the map is the one later places append to, so every place
                // with the same floor lands in one group.
                List<DormRatingData.Place> caches = map.get(type);
                if (caches == null) {
                    caches = new ArrayList<>();
                    if (!map.containsKey(type)) {
                        map.put(type, caches);
                    }
                }
                caches.add(place);
            }
        }
        List<DormRatingData.Place> datas = places;
        if (Utility.isMapNotEmpty(map)) {
            Set<Map.Entry<String, List<DormRatingData.Place>>> es = map.entrySet();
            datas = new ArrayList<>();
            for (Map.Entry<String, List<DormRatingData.Place>> entry : es) {
                String typeName = entry.getKey();
                List<DormRatingData.Place> typeList = entry.getValue();

                // Only name and isSection are set on the section row, and those are the only
                // fields the section view and getItemViewType read.
                DormRatingData.Place typeHead = new DormRatingData.Place();
                typeHead.name = typeName;
                typeHead.isSection = true;
                datas.add(typeHead);

                datas.addAll(typeList);
            }
        }
        // Replaces the whole adapter content. handleResponse only calls this with a non-null
        // places list.
        adapter.setItems(datas);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each call sends a new place request for groupNumber with this fragment as listener;
     * handleResponse picks out the reply by its request id.
     */
    protected void loadPlaces() {
        new DormRatingRequests(getAppContext()).getRatingPlaces(groupNumber,
                new WeakRefResponseListener<>(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since building the
        // adapter needs getActivity and the list view.
        if (!isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        // 宿舍评比地点列表请求
        if (requestId == 69634) {
            // The progress indicator is dismissed for every reply to this request, failed ones
            // included; a code other than 1 or a null places list leaves the current rows as they
            // are.
            dismissProgress();
            DormRatingData resp = (DormRatingData) response.getData();
            if (resp != null && 1 == resp.getCode()) {
                if (resp.places != null) {
                    if (adapter == null) {
                        adapter = new PlaceAdapter(getActivity());
                        listView.setAdapter(adapter);
                    }
                    showPlaces(resp.places);
                }
            }
        }
        // The base class still receives every response, including the place reply handled above.
        super.handleResponse(response);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 1 is the code given to the receiver in onActivityCreated; the reload is skipped
        // when detached, and false is returned in every case.
        switch (msg.what) {
            case 1:
                if (!isAdded()) {
                    return false;
                }
                loadPlaces();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Loads on every activity creation, while the receiver below is only built when none
        // exists yet.
        loadPlaces();
        if (receiver == null) {
            receiver = new UIAction.CommonReceiver(this, new Handler(this),
                    1, "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
        }
    }

    @Override
    public void onClick(View v) {
        // Both the list item id and the title's right button open the project screen for the same
        // group; other ids go to the base handler.
        switch (v.getId()) {
            case R.id.item:
            case R.id.title_right_btn:
                startActivity(DormRatingProjectFragment.newIntent(getActivity(), groupNumber));
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Needs an arguments bundle; a null one from getArguments throws here.
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on list header views are ignored. For example, with one header, position 0 gives 0
        // - 1 < 0 and returns.
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        DormRatingData.Place place = (DormRatingData.Place) parent.getItemAtPosition(position);
        // Section rows are not selectable. isSection is a Boolean that can be null on real places,
        // so it is checked for null before unboxing.
        if (place == null || (place.isSection != null && place.isSection)) {
            return;
        }
        Intent intent = new Intent();
        // The chosen place goes back to the caller under "data", and the screen finishes.
        intent.putExtra("data", place);
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Today's date is formatted once at view creation and is not updated while the screen
        // stays open.
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
    }

    /**
     * Each row is either type 0, the floor section rows made in showPlaces, or type 1, a place;
     * getItemViewType decides per row and getItemView binds by that type.
     */
    public class PlaceAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public PlaceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        protected int getDividerRes(int position, boolean drawTop) {
            // Only the last row gets the no-divider drawable; every other row keeps the base class
            // choice.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, drawTop);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            DormRatingData.Place item = (DormRatingData.Place) getItem(position);
            switch (viewType) {
                case 0: { // 是header
                    SectionViewHolder holder;
                    // A new view gets its holder stored as the tag, and a reused view has it read
                    // back, so findViewById runs only at inflation.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new SectionViewHolder();
                        holder.bind(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (SectionViewHolder) convertView.getTag();
                    }

                    holder.titleText.setText(StringUtils.nullToEmpty(item.name));
                    break;
                }
                case 1: { // 是item
                    ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder = new ItemViewHolder2();
                        holder.keyText = (TextView) convertView.findViewById(R.id.key);
                        holder.valueText = (TextView) convertView.findViewById(R.id.value);
                        // The arrow is hidden once at inflation, so reused rows keep it hidden.
                        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
                        convertView.setTag(holder);
                    } else {
                        holder = (ItemViewHolder2) convertView.getTag();
                    }
                    // The key text is the place name followed by the floor number in brackets when
                    // there is one. For example, name "Room A" with floorNum "3" shows "Room
                    // A(3)"; a null name shows as empty.
                    StringBuilder sb = new StringBuilder(StringUtils.nullToEmpty(item.name));
                    if (StringUtils.isNotEmpty(item.floorNum)) {
                        sb.append("(");
                        sb.append(item.floorNum);
                        sb.append(")");
                    }
                    holder.keyText.setText(sb.toString());
                    // A null description shows as empty text.
                    holder.valueText.setText(StringUtils.nullToEmpty(item.description));
                    break;
                }

                default:
                    break;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            DormRatingData.Place placeHeader = (DormRatingData.Place) getItem(position);
            // A null isSection counts as a place row.
            if (placeHeader.isSection != null && placeHeader.isSection) { // 若是header
                return 0;
            }
            return 1;
        }
    }
}
