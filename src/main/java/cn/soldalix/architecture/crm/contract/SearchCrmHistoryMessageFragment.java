/*
 * Shows history messages for one CRM message. buildIntent stores the search options and the whole
 * message as JSON. onActivityCreated shows a subtitle, rebuilds the request from that JSON and
 * runs a first-page type query. isTypeEnabled returns false for every type, and setupListView does
 * nothing.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

@FragmentName("SearchCrmHistoryMessageFragment")
public class SearchCrmHistoryMessageFragment extends SearchMessageFragment {

    public static Intent buildIntent(Context context, SearchMessageFragment.SearchOptions options, Message message) {
        Intent intent = NormalActivity.createIntent(context, SearchCrmHistoryMessageFragment.class);
        intent.putExtra("options", options.toJson59());
        // The serialized message is read back in onActivityCreated and becomes the search request.
        intent.putExtra("msgJson_text", message.toJsonString());
        return intent;
    }

    @Override
    protected boolean isTypeEnabled(String type) {
        return false;
    }

    @Override
    protected void setupListView() {
        // do nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View contentView = getView();
        TextView subTitleText = (TextView) contentView.findViewById(R.id.sub_title_text);
        // The subtitle is set only when the layout contains that view.
        if (subTitleText != null) {
            subTitleText.setVisibility(View.VISIBLE);
            subTitleText.setText(getString(R.string.crm_history_message));
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            String jsonText = bundle.getString("msgJson_text");
            // With missing arguments or empty JSON, the request keeps the value it already had.
            if (!StringUtils.isEmpty(jsonText)) {
                request = Message.fromJsonString(jsonText);
            }
        }

        ensureHandler();
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        // Always starts from the first page.
        pageNo = 1;
        messageSearcher.queryTypeMessages(request, getCurrentUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));

    }
}
