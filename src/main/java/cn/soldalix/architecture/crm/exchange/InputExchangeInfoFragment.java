/*
 * Fills the exchange address input form with a default phone, area and address for the group. When
 * jsonText is empty, onActivityCreated asks VcMemberManager to load the
 * m_exchange_default_receive_info setting for the group found by its number, passing a
 * WeakRefResponseListener that wraps this fragment. onResponse handles the reply with request id
 * 7433 itself: it parses the first MetaData's JSON into an ExpressForm and copies its express
 * fields into the inherited mobileEdit, areaView and addressEdit. Every other response goes to
 * InputFragment.
 */
package cn.soldalix.architecture.crm.exchange;

import android.content.Context;
import android.os.Bundle;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ExpressForm;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.InputFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 	换货信息填写
 */
@FragmentName("InputExChangeInfoFragment")
public class InputExchangeInfoFragment extends InputFragment {

    @Override
    public void onResponse(Response response) {
        // Any request id other than 7433 goes to the parent unchanged, so the inherited response
        // handling still runs for it.
        if (response.getRequestInfo().getRequestId() != 7433) {
            super.onResponse(response);
        } else {
            CategoryResp categoryResp = (CategoryResp) response.getData();
            List<MetaData> metaDatas = categoryResp.getMetaDatas();
            // Only the first MetaData is read. An empty list, empty JSON, or a form without an
            // express address leaves the inputs as they were.
            if (Utility.isNotEmpty(metaDatas)) {
                String json = metaDatas.get(0).getObj();
                if (StringUtil.isNotEmpty(json)) {
                    ExpressForm expressForm = GsonUtil.getGson().fromJson(json, ExpressForm.class);
                    if (expressForm != null) {
                        ExpressForm.ExpressAddress expressAddress = expressForm.express;
                        if (expressAddress != null) {
                            mobileEdit.setText(StringUtil.nullToEmpty(expressAddress.phone));
                            areaView.setText(StringUtil.nullToEmpty(expressForm.express.area));
                            addressEdit.setText(StringUtil.nullToEmpty(expressForm.express.address));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Defaults are loaded only when jsonText is empty, so a form opened with existing address
        // JSON is not overwritten by the reply.
        if (StringUtil.isEmpty(jsonText)) {
            ensureHandler();
            VcMemberManager memberManager = new VcMemberManager(this.getAppContext());
            Context context = this.getActivity();
            memberManager.loadSettings(ContentQueries.GroupInfo2.getPIdByNumber(context, groupNumber),
                    new String[]{"m_exchange_default_receive_info"}, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
