/*
 * Lets the user pick an address by searching place suggestions within the current city. Location
 * permission is requested first, and the permission callback onPermissionsDenied starts a
 * LocationClient whose fix supplies the city. Suggestion results from the SuggestionSearch
 * listener go through a Handler to the list adapter. Tapping a suggestion reverse-geocodes its
 * point: a complete answer finishes the fragment with the address, its details, the coordinates
 * and the suggestion key as extras, and an incomplete one only dismisses the loading indicator.
 * The search and geocoder objects are created lazily on first use and released in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.baidu.location.Address;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult.AddressComponent;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.List;

@FragmentName("SearchAddressFragment")
public class SearchAddressFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Hint for the search box, read from the "title" argument; when it is absent the layout's own
     * hint stays.
     */
    private String title;
    private EditText searchEdit;
    private ListView listView;

    /**
     * Created on the first search from the click handler, so its messages and posted runnables run
     * on the UI thread where click callbacks run; it stays null until then.
     */
    private Handler handler;

    /**
     * City from the last location fix; searches are refused while it is empty.
     */
    private String city;
    private SuggestionSearch suggestionSearch;
    private SuggestionAdapter suggestionAdapter;

    /**
     * Set when any location callback fires, even one with no fix, so an empty city can be reported
     * as an error instead of being ignored.
     */
    private boolean locationReceived = false;
    private LocationClient locationClient;

    private GeoCoder geoCoder;
    /**
     * Suggestion last tapped; its key becomes the "place" extra once reverse geocoding succeeds.
     */
    private SuggestionInfo selectedInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here; without them title stays null.
        Bundle bundle = getArguments();
        if (null != bundle) {
            title = bundle.getString("title");
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_address, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back arrow and the Search title button both route to onClick, which tells them apart
        // by view id.
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        UIAction.addListFooterSpace(listView);
        searchEdit = (EditText) view.findViewById(R.id.text);
        if (title != null) {
            searchEdit.setHint(title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the permission request happens here; the location client is started from the
        // permission callback below.
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(true);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // The map SDK is initialised before any location object is built, and the client is
        // created on the application context.
        MGApp.initMapSdk(getActivity());
        locationClient = new LocationClient(getActivity().getApplicationContext());
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            // Every callback marks locationReceived; a non-null fix overwrites city with its
            // address city, and a null one shows an error toast.
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                FileLogger.debug("SearchAddressFragment", String.valueOf(bdLocation));
                locationReceived = true;
                if (bdLocation != null) {
                    Address address = bdLocation.getAddress();
                    city = address.city;
                } else {
                    showShortToast(R.string.get_local_error);
                }
            }
        });
        LocationClientOption option = new LocationClientOption();
        // Address lookup is enabled so the fix carries the address whose city searchSuggestions
        // needs.
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The SDK objects are released with the view and set to null, so a later search or tap
        // creates fresh ones.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
        if (suggestionSearch != null) {
            suggestionSearch.destroy();
            suggestionSearch = null;
        }

        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            searchSuggestions();
        }
    }

    /**
     * Runs from the Search button. Nothing is sent until a city is known, and an empty keyword is
     * ignored silently.
     */
    private synchronized void searchSuggestions() {
        String keyWord = searchEdit.getText().toString().trim();
        // Suggestions are searched within the located city only.
        if (StringUtils.isEmpty(city)) {
            // Before the first fix a tap is ignored quietly; after a fix that gave no city the
            // user sees an error.
            if (locationReceived) {
                showShortToast(R.string.search_error);
            }
            return;
        }

        if (!StringUtils.isEmpty(keyWord)) {
            KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            // The handler and the search client are built once and reused by later searches.
            if (handler == null) {
                handler = new Handler(new SuggestionHandlerCallback());
            }
            if (suggestionSearch == null) {
                suggestionSearch = SuggestionSearch.newInstance();
                suggestionSearch.setOnGetSuggestionResultListener(new SuggestionResultListener());
            }
            // The loading indicator is dismissed by SuggestionHandlerCallback when a result is
            // delivered.
            showLoadingRes(R.string.loading_data);
            suggestionSearch.requestSuggestion((new SuggestionSearchOption())
                    .keyword(keyWord).city(city));
            FileLogger.info("SearchAddressFragment", "requestSuggestion " + keyWord);
        }
    }

    /**
     * Each row shows the suggestion key as its title and "city district" below it, with a missing
     * part printed empty; for example a city X with no district gives "X " with a trailing space.
     */
    private class SuggestionAdapter extends BaseListAdapter2<SuggestionInfo> {

        public SuggestionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view stores a ViewHolder in its tag, and a reused view
            // gives that holder back.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.search_address_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SuggestionInfo info = getItem(position);
            if (info != null) {
                holder.titleView.setText(StringUtils.nullToEmpty(info.key));
                holder.contentView.setText(String.format("%s %s", StringUtils.nullToEmpty(info.city),
                        StringUtils.nullToEmpty(info.district)));
            } else {
                holder.titleView.setText("");
                holder.contentView.setText("");
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
            TextView contentView;
        }
    }

    private class SuggestionHandlerCallback implements Handler.Callback {

        /**
         * Runs on the handler's thread with the suggestion list in msg.obj; once the fragment is
         * detached it returns false and leaves the message unhandled.
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (!isAdded()) {
                return false;
            }
            dismissProgress();
            @SuppressWarnings("unchecked")
            List<SuggestionInfo> suggestions = (List<SuggestionInfo>) msg.obj;
            // The adapter is attached to the list on the first result only; later results replace
            // its items and refresh it.
            if (suggestionAdapter == null) {
                suggestionAdapter = new SuggestionAdapter(getActivity());
                suggestionAdapter.setItems(suggestions);
                listView.setAdapter(suggestionAdapter);
            } else {
                suggestionAdapter.setItems(suggestions);
                suggestionAdapter.notifyDataSetChanged();
            }
            return true;
        }
    }

    /**
     * SDK callback that only forwards the list to the handler, so the list view is updated on the
     * handler's thread. A null result or a detached fragment drops the response.
     */
    private class SuggestionResultListener implements OnGetSuggestionResultListener {

        @Override
        public void onGetSuggestionResult(SuggestionResult res) {
            FileLogger.info("SearchAddressFragment", String.format(
                    "onGetSuggestionResult res!=null:%s, getAllSuggestions:%d",
                    res != null,
                    res != null ? res.getAllSuggestions() != null ? res.getAllSuggestions().size() : 0 : 0));
            if (!isAdded()) {
                return;
            }
            if (res == null) {
                return;
            }

            List<SuggestionInfo> suggestions = res.getAllSuggestions();
            // The handler is non-null here because searchSuggestions creates it before calling
            // requestSuggestion.
            handler.obtainMessage(0, suggestions).sendToTarget();
        }
    }

    /**
     * Tapping a suggestion looks up the full address of its point; the answer arrives in
     * GeoCoderResultListener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SuggestionInfo info = (SuggestionInfo) parent.getItemAtPosition(position);
        if (info != null) {
            showLoadingWithId(R.string.please_wait, true);
            if (geoCoder == null) {
                geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(new GeoCoderResultListener());
            }
            FileLogger.info("SearchAddressFragment", "reverseGeoCode " + info.uid);
            // Stored before the request so handleReverseGeoResult can read the key when the answer
            // arrives; a second tap before then replaces it.
            selectedInfo = info;
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(info.pt));
        }
    }

    private class GeoCoderResultListener implements OnGetGeoCoderResultListener {

        /**
         * Only reverse geocoding is requested, so the forward-geocode callback has nothing to do.
         */
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult res) {
            FileLogger.info("SearchAddressFragment", String.format(
                    "onGetReverseGeoCodeResult res!=null:%s, address:%s",
                    res != null,
                    res != null ? res.getAddress()
                            : null));
            handleReverseGeoResult(res);
        }
    }

    /**
     * Finishes only when the address detail, the description and the location are all present. The
     * extras are "address_parcel" for the AddressComponent, "address" for the text, "location" for
     * the LatLng, and "place" for the tapped suggestion key when one is stored.
     */
    protected void handleReverseGeoResult(ReverseGeoCodeResult res) {
        if (!isAdded()) {
            return;
        }

        if (res != null) {
            AddressComponent address = res.getAddressDetail();
            String addressDesc = res.getAddress();
            LatLng location = res.getLocation();
            if (address != null && addressDesc != null && location != null) {
                Intent data = new Intent();
                data.putExtra("address_parcel", address);
                data.putExtra("address", addressDesc);
                data.putExtra("location", location);
                SuggestionInfo info = this.selectedInfo;
                if (info != null) {
                    data.putExtra("place", info.key);
                }
                setResultAndFinish(data);
                return;
            }
        }

        // Every other outcome reaches this point. The progress is dismissed on the handler's
        // thread, and isAdded is checked again because the fragment may detach before the runnable
        // runs. The handler exists here because list rows only appear after a search has created
        // it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
            }
        });
    }

    /**
     * Returns null until the first search.
     */
    protected final Handler getHandler() {
        return handler;
    }
}
