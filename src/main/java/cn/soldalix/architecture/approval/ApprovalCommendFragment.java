/*
 * Screen where the current user decides on an approval message, using a single-choice list of
 * options (agree "4", next-step person "6", disagree "5"). Footer views below the list hold an
 * optional hand-drawn signature and a remark of up to 200 characters. Choosing option "6" opens
 * the member picker, and its result fills selectedApprovers and the label shown on that row. On
 * confirm, a drawn signature is first saved as a PNG and uploaded; the upload response (request
 * 768) stores the file id and calls submitApproval, which otherwise runs directly. submitApproval
 * marks the pending message read, then either sends a batch relation message to the picked
 * approvers or updates the message with the chosen status; a response with request id 1027 closes
 * the screen.
 */
package cn.soldalix.architecture.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BitmapUtil;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CanvasView;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@FragmentName("ApprovalCommendFragment")
public class ApprovalCommendFragment extends BaseListFragment<CategoryResp.Category> {

    @SimpleAutowire("group_id")
    String mGroupId;

    @SimpleAutowire("group_number")
    String mGroupNumer;

    @SimpleAutowire("group_name")
    String mGroupName;

    @SimpleAutowire("msg_id")
    String mMsgId;

    @SimpleAutowire("message_type")
    String mMessageType;

    /**
     * Ids passed to the picker as "filter_ids" for message type 1248.
     */
    @SimpleAutowire("self_appraisal")
    ArrayList<String> filterIds;

    /**
     * Signature pad; its drawing decides whether confirm uploads first, and it is released in
     * onDestroyView.
     */
    private CanvasView signCanvas;
    private FaceEditText reasonEdit;
    /**
     * Holds the canvas and its clear button; it stays hidden unless the 9745 sign-setting response
     * sets signFlag "1".
     */
    private View canvasContainer;
    /**
     * File id returned by the signature upload; set only in the 768 response and attached as photo
     * media.
     */
    private String uploadedUrl;
    private File imageFile;
    /**
     * Label for the "6" row: the single approver's name, or a count text when there are several.
     */
    private String selectedNames;
    private List<GroupRelationInfo> selectedApprovers;
    /**
     * Option currently checked; it starts as the first option and changes on each item tap.
     */
    private CategoryResp.Category selectedCategory;

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName,
            String msgId, String messageType, ArrayList<String> filterIds, Class clazz) {
        Intent intent = TitleBarFragment.newNormalIntent(context, clazz);
        // Fills the fields marked @SimpleAutowire from these values; clazz is the host class for
        // the title-bar intent.
        ArgumentInjector.injectIntent(intent, ApprovalCommendFragment.class, groupId, groupNumber, groupName,
                filterIds, msgId, messageType);
        return intent;
    }

    private void showMemberPicker() {
        // The current user is passed in the picker's selected-id list.
        ArrayList<String> selectedIds = new ArrayList<>();
        selectedIds.add(getCurrentUserId());
        Intent intent = GroupMembers.
                newPickerIntent(getActivity(), mGroupId, mGroupNumer, mGroupName,
                        true,
                        null, selectedIds);
        // Type 1050 limits the picker to user type "2", while type 1248 passes filterIds instead.
        if ("1050".equals(mMessageType)) {
            ArrayList<String> filterParents = new ArrayList<>(1);
            filterParents.add("2");
            GroupMembers.putShowUserTypes(intent, filterParents);
        } else if ("1248".equals(mMessageType)) {
            intent.putExtra("filter_ids",filterIds);
        }
        startActivityWithCallback(intent, 222, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                String returnData = data.getStringExtra("text");
                if (StringUtils.isEmpty(returnData)) {
                    return;
                }
                selectedApprovers = Utility.parseArrayList(returnData, GroupRelationInfo.class);
                if (Utility.isEmpty(selectedApprovers)) {
                    return;
                }
                // One pick shows that member's name; with more than one, the count format is used,
                // so 3 picks show group_info_count_fmt filled with 3.
                int count = selectedApprovers.size();
                selectedNames = selectedApprovers.get(0).getName();
                if (count > 1) {
                    selectedNames = getString(R.string.group_info_count_fmt, count);
                }
                adapter.notifyDataSetChanged();
                // Ids are cleared on each picked row after the list refresh, so these rows are
                // sent without an id.
                for (GroupRelationInfo info : selectedApprovers) {
                    info.setId((Long) null);
                }
            }
        });
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder,item);
        holder.setText(R.id.key, item.getCategoryName());
        CheckableLinearLayout view = (CheckableLinearLayout) holder.getView(R.id.group);
        view.setCheckableChild((Checkable) holder.getView(R.id.checkbox));
        view.setBackground(getResources().getDrawable(R.drawable.bg_pref_item_divider_none));
        // The check mark follows isSelect == 1, and the value column shows selectedNames only on
        // the "6" row once names exist.
        view.setChecked(item.getIsSelect() == 1);
        holder.setText(R.id.value, "6".equals(item.getStatus()) && StringUtils.isNotEmpty(selectedNames) ?
                selectedNames : "");
    }
    public CategoryResp.Category createCategory(int resId, String status) {
        // Every option starts unchecked; selection is set later through isSelect.
        CategoryResp.Category category = new CategoryResp.Category();
        category.setIsSelect(0);

        category.setCategoryName(getString(resId));
        category.setStatus(status);
        return category;
    }

    /**
     * Reached either directly from confirm or after a successful signature upload; uploadedUrl and
     * imageFile are set only on the upload path.
     */
    private void submitApproval() {
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);

        {
            //先将待办消息改为已读
            ContentQueries.WaitMessageStatusUpdater.
                    updateWaitStatus(getActivity(), MessageManager.getGroupUri(mGroupNumer), mGroupNumer,
                            mMsgId, getCurrentUserId());
        }

        // For option "6", the picked approvers are sent together with the optional uploaded file
        // id and local file.
        if("6".equals(selectedCategory.getStatus())) {
            //选择下一步执行人
            MessageManager.getInstance(getActivity()).
                    sendBatchRelationMessage(mGroupNumer, mMsgId, getCurrentUserId(),
                            selectedApprovers, mMessageType, 1, uploadedUrl, imageFile,
                            getWeakListener(),MessageManager.buildMessageUri(mGroupNumer));
        } else { //正常审批
            final Message message = new Message();
            try {
                // A msgId that is not a number ends the submission here without sending anything.
                message.setId(Long.parseLong(mMsgId));
            } catch (NumberFormatException e) {
                return;
            }
            String remark = reasonEdit.getText().toString();
            if (StringUtils.isNotEmpty(remark)) {
                message.setRemark(remark);
            }
            message.setGroupId(mGroupNumer);
            // The signature is attached as photo media using the uploaded file id, the local
            // file's name and its size in bytes.
            if (StringUtils.isNotEmpty(uploadedUrl)) {
                ArrayList<Media> medias = new ArrayList<>();
                message.setMedias(medias);
                Media media = new Media();
                media.setType("photo");
                media.setFileId(uploadedUrl);
                media.setFileName(imageFile.getName());
                media.setSize(String.valueOf(imageFile.length()));
                media.setFlag("1");
                medias.add(media);
            }
            // Each update gets a fresh ref id from MessageManager.randomId.
            message.setRefId(MessageManager.randomId());
            message.setType(mMessageType);
            Utility.fillSenderInfo(message);

            String status = selectedCategory.getStatus();
            message.setStatus(status);
            //添加executor标识
            if("8".equals(status) || "10".equals(status)) {
                // Statuses "8" and "10" are not among the options built here, but addOptions can
                // be overridden to add them; for those statuses the current user is listed in
                // toUsers as executor.
                List<PraiseInfo> toUsers = new ArrayList<>();
                PraiseInfo info = new PraiseInfo();
                info.setUserId(Long.parseLong(getCurrentUserId()));
                info.setType("executor");
                toUsers.add(info);
                message.setToUsers(toUsers);
            }
                MessageManager.getInstance(getActivity()).
                        updateGroupMessage4(message, getCurrentUserId(),
                                1, new WeakRefResponseListener(this),
                                MessageManager.buildMessageUri(mGroupNumer));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.approval_start_agree);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    /**
     * Entries appear in the order they are added, and the first becomes the default; message type
     * 1310 leaves out the next-step option.
     */
    protected void addOptions(List<CategoryResp.Category> options) {
        options.add(createCategory(R.string.approval_agree, "4"));
        if (!"1310".equals(mMessageType)) {
            options.add(createCategory(R.string.approval_next_step_person, "6"));
        }
        options.add(createCategory(R.string.approval_disagree, "5"));
    }

    /**
     * Enforces single choice by clearing every option and then checking the one at position.
     */
    public void selectCategory(int position, List<CategoryResp.Category> items) {
        if (Utility.isEmpty(items)) {
            return;
        }
        for (CategoryResp.Category item : items) {
            item.setIsSelect(0);
        }
        items.get(position).setIsSelect(1);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<CategoryResp.Category> categories = CollectionFactory.newList();
        addOptions(categories);

        // The first option is preselected, so confirm has an option even without a tap.
        selectedCategory = categories.get(0);
        selectedCategory.setIsSelect(1);

        adapter.setNewData(categories);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Footers appear in the order added: a spacer of dp_10 height, then the signature canvas
        // (hidden for now), then the remark editor.
        View view = inflater.inflate(R.layout.list_section_item, recyclerView, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (null != layoutParams) {
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.dp_10);
        }
        adapter.addFooterView(view);
        // 电子签名
        canvasContainer = inflater.inflate(R.layout.canvas_view, recyclerView, false);
        canvasContainer.findViewById(R.id.clear_canvas).setOnClickListener(this);
        signCanvas = (CanvasView) canvasContainer.findViewById(R.id.canvas_view);
        adapter.addFooterView(canvasContainer);
        canvasContainer.setVisibility(View.GONE);
        // 审批意见
        view = inflater.inflate(R.layout.publish_message_text, recyclerView, false);
        adapter.addFooterView(view);
        reasonEdit = (FaceEditText) view.findViewById(R.id.text);
        reasonEdit.setHint(R.string.leave_reason_hint);
        reasonEdit.setMaxLength(200);
        reasonEdit.setBackgroundColor(getResources().getColor(R.color.white));

        // 获取审批人的电子签名设置
        if ("1248".equals(mMessageType) || "1001".equals(mMessageType) || "1235".equals(mMessageType)) {
            String groupId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), mGroupNumer);
            ensureHandler();
            showLoadingRes(R.string.loading_data);
            new ApprovalLogic(getAppContext()).getApproveSignSetting(mMessageType, groupId, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 768 is the upload result; only code 1 with a non-empty file id counts as success and
            // continues to submitApproval, and anything else shows a toast.
            case 768: {
                FileResp resp = (FileResp) response.getData();
                boolean success = false;
                if (resp != null) {
                    if (resp.getCode() == 1) {
                        FileResp.FileInfo fileInfo = resp.getFile();
                        if (null != fileInfo && (!StringUtils.isEmpty(fileInfo.getId()))) {
                            success = true;
                            uploadedUrl = fileInfo.getId();
                            submitApproval();
                        }
                    }
                }
                if (!success) {
                    showShortToast(R.string.action_failed);
                }
            }
            break;
            case 1027:
                dismissProgress();
                finishCurrent();
                break;
            // 9745 carries the sign setting, where signFlag "1" on the first metadata entry shows
            // the canvas.
            case 9745:
                dismissProgress();
                ApprovalResp resp = (ApprovalResp) response.getData();
                if (resp != null) {
                    List<ApprovalMetaData> metaDatas = resp.getMetaDatas();
                    if (Utility.isNotEmpty(metaDatas)) {
                        if ("1".equals(metaDatas.get(0).getSignFlag())) {
                            canvasContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        signCanvas.release();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden on entry, and the window pans rather than resizes when it
        // opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        // Option "6" cannot be confirmed before approvers are picked.
        if ("6".equals(selectedCategory.getStatus()) && Utility.isEmpty(selectedApprovers)) {
            showShortToast(R.string.please_selected_approval_person);
            return;
        }
        if (signCanvas.hasDrawing()) {
            showLoadingWithId(R.string.submitting_data, true);
            // Named by the current time in milliseconds plus ".png"; the same name is passed as
            // both name arguments of the upload.
            String name = System.currentTimeMillis() + ".png";
            imageFile = BitmapUtil.saveBitmapAsPng(signCanvas.getBitmap(), name);
            if (imageFile.exists()) {
                ensureHandler();
                FileTransferManager.getInstance(getAppContext()).upload(imageFile.getPath(), name, name,
                        null, new WeakRefResponseListener(this));
            }
        } else {
            submitApproval();
        }
    }

    @Override
    public void onClick(View v) {
        // The canvas clear button is handled here; other clicks go to the parent.
        if (v.getId() == R.id.clear_canvas) {
            signCanvas.clear();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        if (category == null) {
            return;
        }
        // Each tap on option "6" reopens the picker, even when approvers were already chosen.
        selectedCategory = category;
        selectCategory(position, this.adapter.getData());
        if("6".equals(category.getStatus())) {
            showMemberPicker();
        }
    }
}
