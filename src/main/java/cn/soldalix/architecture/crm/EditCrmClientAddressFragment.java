/*
 * Lets the user pick a place through the base address search and saves it as the group's client
 * address. handleReverseGeoResult turns a complete reverse geocode result into an Address, wraps
 * its JSON in a single "m_client_address" metadata entry and submits it with CrmManager. The reply
 * arrives as request 3843: success finishes the screen, and failure hides the progress and shows
 * the server message.
 */
package cn.soldalix.architecture.crm;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SearchAddressFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtil;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;

/**
 * 编辑客户/联系人地址
 */
@FragmentName("EditCRMClientAddressFragment")
public class EditCrmClientAddressFragment extends SearchAddressFragment {

    /**
     * The group whose address is updated; null when no arguments were passed.
     */
    private String groupNumber;

    @Override
    protected void handleReverseGeoResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (!isAdded()) {
            return;
        }
        if (reverseGeoCodeResult != null) {
            ReverseGeoCodeResult.AddressComponent addressComponent = reverseGeoCodeResult.getAddressDetail();
            String address = reverseGeoCodeResult.getAddress();
            LatLng location = reverseGeoCodeResult.getLocation();
            // The address detail, the address text and the location must all be present; otherwise
            // the failure toast below runs.
            if (addressComponent != null && address != null && location != null) {
                Address data = new Address();
                data.province = addressComponent.province;
                data.city = addressComponent.city;
                data.district = addressComponent.district;
                // Street and street number are joined with nulls turned into empty strings, so a
                // street with no number gives just the street.
                data.address = StringUtil.nullToEmpty(addressComponent.street) + StringUtil.nullToEmpty(addressComponent.streetNumber);
                data.longtitude = location.longitude;
                data.latitude = location.latitude;

                MetaData metaData = new MetaData();
                metaData.setKey("m_client_address");
                metaData.setGroupNumber(groupNumber);
                metaData.setObj(data.toJsonString());

                ArrayList<MetaData> metaDatas = new ArrayList<MetaData>(1);
                metaDatas.add(metaData);

                ensureHandler();
                // The progress stays up until handleResponse either finishes the screen or
                // dismisses it on failure.
                showLoadingWithId(R.string.submitting_data, false);
                new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(metaDatas,
                        groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));

                return;
            }
        }
        // The failure is posted to the view's queue to run on the main thread, and isAdded is
        // checked again because the fragment can detach before the posted code runs.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
                showShortToast(R.string.action_failed);
            }
        });
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Responses to other requests go to the base search fragment.
        if (response.getRequestInfo().getRequestId() != 3843) {
            super.handleResponse(response);
            return;
        }

        ClientResp r = (ClientResp) response.getData();
        if (r != null && r.getCode() == 1) {
            // Finishes with a null intent.
            setResultAndFinish(null);
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave groupNumber null.
        Bundle data = getArguments();
        if (data == null) {
            return;
        }

        groupNumber = data.getString("group_number");
    }
}
