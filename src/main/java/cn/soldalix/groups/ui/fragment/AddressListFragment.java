/*
 * Lists a group's school addresses, which are kept as metadata records under the key
 * "m_school_address", and lets group managers add or delete them. loadAddresses reads the records
 * from the local content store. A content observer on the metadata URI posts message 1 to
 * handler13, so any change to that store reloads the list. Adding starts a location picker with
 * request code 2 and sends the picked place as Address JSON with status "1". Deleting sends the
 * row's record id with status "d". A reply with request id 285 and code 1 reloads the list from
 * the local store.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

@FragmentName("AddressDetailFragment")
public class AddressListFragment extends PrefListFragment {

    /**
     * Created lazily by getAdapter, so whether rows get a delete listener is fixed by the value of
     * canAdd at the first call.
     */
    private AddressAdapter adapter;

    /**
     * Read from the "group_number" argument in onCreate and used as the key for every query and
     * upload here.
     */
    private String groupNumber;

    /**
     * True only when the current user is a manager of the group; it enables both the add button in
     * the title bar and the per-row delete buttons.
     */
    private boolean canAdd;

    /**
     * Registered once per view in onViewCreated and unregistered and cleared in onDestroyView, so
     * a recreated view does not stack observers.
     */
    private HandlerContentObserver contentObserver;

    /**
     * Receives what = 1 from contentObserver and reloads the list; other message codes are
     * ignored.
     */
    public Handler handler13 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadAddresses();
                    break;
            }
            return false;
        }
    });

    private AddressAdapter getAdapter() {
        if (adapter == null) {
            // Passing the fragment as listener routes row delete clicks to onClick; passing null
            // leaves the delete buttons hidden.
            if (canAdd) {
                adapter = new AddressAdapter(getActivity(), this);
            }else{
                adapter = new AddressAdapter(getActivity(), null);
            }
        }
        return adapter;
    }

    private void loadAddresses() {
        // Fetches this group's "m_school_address" metadata records for the current user.
        List<ContentQueries.MessageExt> addresses = ContentQueries.
                MessageExt.queryByArgs(AddressListFragment.this.getActivity(), groupNumber, new String[]{"m_school_address"}, getCurrentUserId());
        AddressAdapter adapter = getAdapter();
        // When two or more records come back, the first is dropped; a single record is kept. For
        // example, three records show as two rows.
        if (Utility.isNotEmpty(addresses) && addresses.size() >1) {
            addresses.remove(0);
        }
        adapter.setData(addresses);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // A reply can arrive after the fragment is detached, when getActivity would be null, so it
        // is dropped.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 285:
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                // A missing body or a code other than 1 shows the server message and leaves the
                // current rows unchanged.
                if ((resp == null) || (resp.getCode() != 1)) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // The list is rebuilt from the local store rather than from the reply body.
                loadAddresses();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a group number nothing can be queried, so the screen closes before any view
        // setup.
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
            return;
        }

        String userId = getCurrentUserId();
        // Manager status is looked up with the current user id in both user arguments.
        canAdd = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        if (canAdd) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_add, this);
        }

        // The adapter is attached before the first load so the rows that loadAddresses sets are
        // shown at once.
        listView.setAdapter(getAdapter());
        loadAddresses();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
        // Request code 2 matches the location picker started from the title button in onClick.
        case 2:
            if (data == null) {
                return;
            }
            ReverseGeoCodeResult.AddressComponent addressComponent = data.getParcelableExtra("address_parcel");
            LatLng latLng = data.getParcelableExtra("location");
                // Without an address component no Address can be built, so the pick is ignored.
                if (addressComponent == null) {
                    return;
                }
            String place = data.getStringExtra("place");
            Address address = new Address();
            address.province = addressComponent.province;
            address.city = addressComponent.city;
            address.district = addressComponent.district;
            address.latitude = latLng.latitude;
            address.longtitude = latLng.longitude;
            address.place = place;
            String json = address.toJsonString();

            // Wraps one MetaData with status "1", the group number, the JSON and the same key that
            // loadAddresses queries, so the new record appears on the next reload.
            GroupResp s = new GroupResp();
            MetaData metaData = new MetaData();
            metaData.setStatus("1");
            metaData.setGroupNumber(groupNumber);
            metaData.setObj(json);
            metaData.setKey("m_school_address");
            List<MetaData> metaDatas = new ArrayList<MetaData>();
            metaDatas.add(metaData);
            s.setMetaDatas(metaDatas);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new GroupManager(getActivity().getApplicationContext()).addGroupMetaData(s, getCurrentUserId(), new WeakRefResponseListener(this));
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title's right button is set up only for managers, so only they reach the picker.
        if (id == R.id.title_right_img_btn) {
            startActivityForResult(NormalActivity.createLocationPickerIntent(getActivity(), getString(R.string.school_address)),
                    2);
        } else if (id == R.id.del) {
            // The tag is set in getItemView to the row's record, or to null when its JSON could
            // not be parsed.
            ContentQueries.MessageExt data = (ContentQueries.MessageExt) v.getTag();
            if (data == null) {
                return;
            }
            GroupResp s = new GroupResp();
            MetaData metaData = new MetaData();
            // The id is parsed as a long only when present; with an empty id the delete request
            // carries no id.
            if (!StringUtils.isEmpty(data.getMId())) {
                metaData.setId(Long.parseLong(data.getMId()));
            }
            // Status "d" marks the record for deletion; unlike an add, no group number or key is
            // set.
            metaData.setStatus("d");
            List<MetaData> metaDatas = new ArrayList<MetaData>();
            metaDatas.add(metaData);
            s.setMetaDatas(metaDatas);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new GroupManager(getActivity().getApplicationContext()).addGroupMetaData(s, getCurrentUserId(), new WeakRefResponseListener(this));
        }else {
            super.onClick(v);
        }

    }

    @Override
    protected int getTitleResId() {
        return R.string.school_address;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required here; without them getString cannot be called.
        groupNumber = bundle.getString("group_number");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler13, 1);
            getActivity().getContentResolver().registerContentObserver(ClassTreeContract.MdUris.contentUri, true, contentObserver);
        }
    }
    /**
     * Renders each metadata record as a place title above a composed province, city, district and
     * address line.
     */
    public class AddressAdapter extends BaseListAdapter2<ContentQueries.MessageExt> {

        private View.OnClickListener deleteListener;

        public AddressAdapter(Context context,View.OnClickListener deleteListener) {
            super(context);
            this.deleteListener = deleteListener;
        }

        /**
         * Holds the row's child views so recycled rows skip the findViewById lookups.
         */
        class AddressViewHolder {
            View container;
            TextView title;
            TextView content;
            ImageView deleteButton;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            AddressViewHolder holder;
            if (convertView == null) {
                holder = new AddressViewHolder();
                view = getInflater().inflate(R.layout.address_item, parent, false);
                holder.container = view.findViewById(R.id.item);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.deleteButton = (ImageView) view.findViewById(R.id.del);
                // The delete button is made visible only when a listener was given; otherwise it
                // keeps the layout's default visibility.
                if (deleteListener != null) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(deleteListener);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (AddressViewHolder) view.getTag();
            }
            ContentQueries.MessageExt info = getItem(position);
            // The record's object string is parsed back into an Address; a null result takes the
            // blank branch below.
            Address address = Address.parse(info.getObj());
            if (address != null) {
                holder.title.setText(address.place);
                StringBuilder sb = new StringBuilder();
                sb.append(address.province);
                // The city is skipped when it equals the province. For example, province "A", city
                // "A" and district "B" give "AB", not "AAB".
                if (address.city != null && !address.city.equals(address.province)) {
                    sb.append(address.city);
                }
                if (address.district != null) {
                    sb.append(address.district);
                }
                if (address.address != null) {
                    sb.append(address.address);
                }
                holder.content.setText(sb.toString());
                // The tag lets onClick find the record to delete when this button is tapped.
                holder.deleteButton.setTag(info);
            } else {
                // Clearing the texts and the tag keeps a recycled row from showing or deleting a
                // previous record.
                holder.title.setText("");
                holder.content.setText("");
                holder.deleteButton.setTag(null);
            }
            UIAction.setBackgroundKeepPadding(holder.container, getItemBackground(position));
            return view;
        }

    }
}
