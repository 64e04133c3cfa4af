/*
 * Lists place names in one of two modes, chosen in onCreate by whether the arguments carry a
 * "place_list". With a list, the names come from it, and a tap looks up the place id, opens the
 * place-reservation screen with the group extras copied over, and closes this screen. Without a
 * list (reserve mode), the reservation types are fetched from the server, and a tap returns the
 * chosen name and its type value to the caller. Both modes fill placeNames_, which the inner
 * PlaceAdapter displays and onItemClick indexes by row position.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PlaceReserveManager;
import cn.soldalix.groups.logic.transport.data.CategoryListData;
import cn.soldalix.groups.logic.transport.data.PlaceListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectPlaceFragment")
public class SelectPlaceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Kept so onItemClick can copy the group extras into the reservation intent.
     */
    private Bundle arguments;
    private List<CategoryListData.CategoryItem> places;
    private String startTime;
    private String endTime;
    private String selectDate;
    private ArrayList<PlaceListResp.Places> placeList;
    private boolean reserveMode;

    private Context context;
    private PlaceReserveManager placeListRequest;
    private String selectedType;
    private String selectedName;
    private String showTime;

    /**
     * Shared by both modes; each index matches the list row at the same position, and names are
     * only ever appended.
     */
    private ArrayList<String> placeNames_ = new ArrayList<>();

    private ListView listView;
    private PlaceAdapter adapter;
    private View emptyView;

    /**
     * The adapter is created once and reattached on each call, after the names have been appended,
     * so its count reflects them.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new PlaceAdapter();
        }
        listView.setAdapter(adapter);

    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_place, null);
    }

    @Override
    protected void handleResponse(Response response) {
        // Only the place-type request is handled here; other responses go to the base class.
        if(response.getRequestInfo().getRequestId() == 0x2D01){
            CategoryListData data = (CategoryListData)response.getData();
            // On failure the server message is shown and the empty view stays visible, so the user
            // can tap it to fetch again.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            places = data.getCategorys();
            // A null category list also leaves the empty view showing.
            if(places == null) return;
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < places.size(); i++) {
                placeNames_.add(places.get(i).getName());
            }
            setupAdapter();
        }else{
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // In reserve mode the empty view is shown while the types load, and it doubles as the
        // retry target handled in onClick.
        if(reserveMode) {
            emptyView.setVisibility(View.VISIBLE);
            ensureHandler();
            new PlaceReserveManager(getActivity().getApplicationContext()).getPlaceType(new WeakRefResponseListener(this));
        }else{
            // placeList is non-null here, because onCreate sets reserveMode only when it is null.
            for(int i=0;i<placeList.size();i++){
                placeNames_.add(placeList.get(i).getPlaceName());
            }
            setupAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_left_img_btn == id) {
            finishCurrent();
        }else if(R.id.empty_view == id){
            // The manager is created lazily and reused for each retry.
            if (null == placeListRequest) {
                placeListRequest = new PlaceReserveManager(getActivity().getApplicationContext());
            }
            placeListRequest.getPlaceType(new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        // Arguments are required here. A missing "place_list" switches to reserve mode, and the
        // time fields are read only when a list is present.
        placeList = (ArrayList<PlaceListResp.Places>)arguments.getSerializable("place_list");
        if(placeList == null){
            reserveMode = true;
        }else{
            reserveMode = false;
            startTime = arguments.getString("start_time");
            endTime = arguments.getString("end_time");
            selectDate = arguments.getString("select_date");
            showTime = arguments.getString("show_time");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow placeNames_, which has the same order as the rows PlaceAdapter shows.
        selectedName = placeNames_.get(position);
        if(!reserveMode){
            // Looks the place up by name and takes the first match, so of two places both named
            // "Hall", the earlier one's id is used. If no name matches, the id stays 0.
            long placeId = 0;
            for(int i=0;i<placeList.size();i++){
                if(selectedName.equals(placeList.get(i).getPlaceName())) {
                    placeId = placeList.get(i).getPlaceId();
                    break;
                }
            }
            Intent intent = NormalActivity.createPlaceReserveIntent(context,startTime,endTime,selectDate,placeId,selectedName, showTime);
            intent.putExtra("group_id", arguments.getString("group_id"));
            intent.putExtra("group_number", arguments.getString("group_number"));
            intent.putExtra("group_name", arguments.getString("group_name"));
            intent.putExtra("group_type", arguments.getString("group_type"));
            intent.putExtra("message_type",arguments.getString("message_type"));
            startActivity(intent);
            // This screen finishes after starting the reservation screen, so going back does not
            // return here.
            getActivity().finish();
            return;
        }
        // There is no break, so the last category with a matching name sets the type. If none
        // matches, selectedType keeps its earlier value, which is null on the first tap.
        for(int i=0;i<places.size();i++){
            if(selectedName.equals(places.get(i).getName())){
                selectedType = places.get(i).getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("name",selectedName);
        intent.putExtra("type",selectedType);
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title depends on the mode, and only place-list mode shows showTime as a subtitle.
        if(reserveMode){
            UIAction.setTitleText(this, getString(R.string.title_reserve_type));
        }else {
            UIAction.setTitleText(this, getString(R.string.title_select_place));
            UIAction.setSubTitleText(this,showTime);
        }

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        emptyView = view.findViewById(R.id.empty_view);
        // Taps on the empty view reach onClick, which requests the place types again.
        emptyView.setOnClickListener(this);
    }

    /**
     * Reads placeNames_ directly from the fragment, and each row's id is simply its position.
     */
    class PlaceAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return placeNames_.size();
        }

        @Override
        public String getItem(int position) {
            return placeNames_.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView key;
            if (convertView == null) {
                // On first inflation the value view is hidden and the key TextView is cached in
                // the tag, so recycled rows skip findViewById.
                convertView = LayoutInflater.from(context).inflate(R.layout.pref_item, parent, false);
                key = (TextView) convertView.findViewById(R.id.key);
                View viewById = convertView.findViewById(R.id.value);
                viewById.setVisibility(View.GONE);
                convertView.setTag(key);
            } else {
                key = (TextView) convertView.getTag();
            }

            key.setText(getItem(position));
            return convertView;
        }
    }
}
