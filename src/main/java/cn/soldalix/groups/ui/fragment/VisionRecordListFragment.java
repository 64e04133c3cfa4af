/*
 * Shows the current user's vision-input records as a paged list and lets a record be forwarded to
 * chosen groups. onActivityCreated creates the VisionService and asks for page 1. Each 65541
 * response fills or extends the adapter, and scrolling to the end asks for the next page. The
 * "more" button on a row remembers that record and opens a one-option picker. Choosing the option
 * opens a group chooser for result 300, and the chosen ids produce a new Message that carries the
 * record's JSON and is saved through MessageManager.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.EvroVexCardVideoView;
import cn.soldalix.groups.utils.DividerItemDecoration;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 视力录入记录
 */
@FragmentName("UserRecordListFragment")
public class VisionRecordListFragment extends BaseListFragment<Message> implements BaseQuickAdapter.RequestLoadMoreListener,
        OptionPicker.OnOptionSelectedListener {

    /**
     * Created in onActivityCreated; requestRecords must not run before then.
     */
    private VisionService visionService;
    private OptionPicker picker;
    private Message selectedMessage;
    /**
     * The last page the server reported; onLoadMoreRequested asks for the page after it.
     */
    public int pageNumber=1;



    public static Intent createIntent(Context context) {
        return NormalActivity.createIntent(context, VisionRecordListFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.evrovex_record_item;
    }


    /**
     * Results come back through handleResponse as request 65541.
     */
    public void requestRecords(int currentPage){
        visionService.loadUserRecordList(currentPage,new WeakRefResponseListener(this));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }


    /**
     * 填充消息发送者的姓名和头像信息。
     */
    protected void fillSenderInfo(Message info) {
        UserInfo userInfo = UserInfo.getInstance();
        info.setFromUserName(userInfo.getRoleName());
        info.setFromUserAvatar(userInfo.getDepartmentName());
    }


    @Override
    public void convertItem(BaseRVHolderWrapper holder, Message item) {
        super.convertItem(holder, item);
        UserInfo userInfo = UserInfo.getInstance();
        ImageView avatar=holder.getView(R.id.avatar);
        holder.setText(R.id.name,item.getFromUserName());
        holder.setText(R.id.business_name,item.getBusinessName());
        // createTime is parsed as a GMT timestamp and then shown as a time relative to now.
        holder.setText(R.id.time, TimeFormatUtil.formatRelativeDateTime(getActivity(),
                TimeFormatUtil.parseGmtTime(getActivity(),item.getCreateTime()).getTime()));
        ExpandTextLayout expandTextLayout=holder.getView(R.id.expand_layout);
        expandTextLayout.setContent("",StringUtils.safeString(item.getContent()));
        EvroVexCardVideoView videoView=holder.getView(R.id.video_card_view);
        videoView.setData(item);
        // The avatar is loaded from the item's sender.
        ImageLoader.loadAvatar(getActivity(), item.getFromUserAvatar(), avatar);
        // Taps on the "more" view are delivered to onItemChildClick with the row position.
        holder.addOnClickListener(R.id.more);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        Intent intent = ShareRecordFragment.newIntent(getActivity());
        startActivityForResult(intent, 300);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 65541:
                EvroVexResp vsp= (EvroVexResp) response.getData();
                List<Message> messages=vsp.messages;
                boolean hasNextPage=vsp.isHasNextPage();
                // The first page replaces the list and later pages are appended. pageNumber then
                // takes the page number reported by the server, and onLoadMoreRequested requests
                // the page after that value.
                if(vsp.getCurrentPage()==1) {
                    adapter.setNewData(messages);
                }else {
                    adapter.addData(messages);
                }
                // Copying the server's page number keeps load-more in step even if a page arrives
                // out of order.
                pageNumber=vsp.getCurrentPage();
                if(hasNextPage) {
                    adapter.loadMoreComplete();
                }else {
                    adapter.loadMoreEnd();
                }
                break;
            // Closes the progress dialog and shows the success toast only when the response code
            // is 1; any other code shows the failure toast.
            case 1026: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                int resId = resp.getCode() == 1 ? R.string.select_groups_to_forward_successful : R.string.action_failed;
                showShortToast(resId);
                break;
            }
            // Request ids not handled above are passed to the base list fragment.
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }



    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler and the service are set up before the first request, which always asks for
        // page 1.
        ensureHandler();
        visionService=new VisionService(getAppContext());
        requestRecords(1);
    }

    @Override
    public void onLoadMoreRequested() {
        requestRecords(pageNumber + 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseQuickAdapter adapter=getAdapter();
        updateEmptyView();
        // Registers this fragment as the load-more listener of the adapter that backs the list.
        adapter.setOnLoadMoreListener(this,getRecyclerView());
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), 1, 6,
                R.color.bg_divider_v));
        showShortToast2(R.string.v_record);
    }


    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int viewId = view.getId();
        // The record is remembered for any child click, before the view id is checked, so that
        // onActivityResult can copy its JSON.
        selectedMessage = this.adapter.getItem(position);
        switch (viewId) {
            case R.id.more: {
                // The picker is built once, on the first tap, and reused after that with its
                // single option and listener.
                if (picker == null) {
                    picker = OptionPicker.create(getActivity());
                    picker.addOption(0, R.string.card_message_list_source_fmt);
                    picker.setOnOptionSelectedListener(this);
                }
                picker.show();
            } break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the fragment is detached are ignored. Non-OK results go
        // straight to the base class.
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 300:
                if (data != null) {
                    // The chooser returns group ids under "selected_ids". A null or empty list
                    // sends nothing and shows no progress.
                    ArrayList<String> groupIds = data.getStringArrayListExtra("selected_ids");
                    if (Utility.isNotEmpty(groupIds)) {
                        showLoadingRes(R.string.submitting_data);
                        Message message = new Message();
                        message.setType("128002");
                        message.setRefId(MessageManager.randomId());
                        Utility.fillSenderInfo(message);
                        fillSenderInfo(message);
                        message.setMsgJson(selectedMessage.getMsgJson());
                        // The first chosen id becomes the primary group and the whole list is kept
                        // too. Example: ["g1","g2"] give groupId g1 and groupIds [g1, g2].
                        message.setGroupId(groupIds.get(0));
                        message.setGroupIds(groupIds);

                        // The save reports back to this fragment as its listener while the
                        // submitting progress dialog stays open.
                        MessageManager.getInstance(getAppContext()).saveMessage(message, getCurrentUserId(), this);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


}
