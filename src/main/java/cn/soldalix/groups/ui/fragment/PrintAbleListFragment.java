package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PrinterManager;
import cn.soldalix.groups.logic.transport.data.PrintListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Lists the printers the group's school can use. Picking one returns it as JSON under "text".
 */
@FragmentName("PrintAbleListFragment")
public class PrintAbleListFragment extends KvRecycleViewFragment<PrintListData.PrintDevice> {

    private String groupNumber;

    public static Intent newIntent(Context context, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PrintAbleListFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, PrintListData.PrintDevice item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        PrintListData.PrintDevice device = this.adapter.getData().get(position);
        Intent intent = new Intent();
        intent.putExtra("text", device.toJson());
        setResultAndFinish(intent);
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 81921) {
            dismissProgress();
            PrintListData data = (PrintListData) response.getData();
            if (data != null && data.getCode() == 1) {
                this.adapter.setNewData(data.getPrints());
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.cloud_print_item_title);
        ensureHandler();
        // The printers are listed per school: the school is the group's parent.
        String schoolId = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
        new PrinterManager(getAppContext()).getAblePrinterList(schoolId, new WeakRefResponseListener(this));
        showLoadingRes(R.string.loading_data);
    }
}
