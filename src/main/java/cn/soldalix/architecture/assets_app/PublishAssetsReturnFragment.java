/*
 * Builds and sends an asset return form: on start it loads the current user's borrowed assets,
 * lists them as checkable rows and lets the user pick which ones to return, a return person and a
 * future return date. Changing the return person through the member picker reloads that person's
 * list, and each load clears the previous rows and selections. buildMessage checks all three
 * inputs, stamps the chosen return time and borrow id onto each selected asset and sends them as
 * JSON in the message extension. Rows, the selection list and the date picker share fragment
 * state, and the picker reports back through onConfirm and onCancel.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 发表资产归还单
 */
@FragmentName("PublishAssetsReturnFragment")
public class PublishAssetsReturnFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Shows the chosen return person's name and is also read by buildMessage as the required-field
     * check for that person.
     */
    private TextView returnPersonView;

    private TextView returnTimeView;

    private LinearLayout applyContainer;

    private String categoryType;

    private DatePicker datePicker;

    //归还日期
    private Date returnDate;

    /**
     * Starts as the current user in onActivityCreated and is replaced by the member picker result;
     * sent as the return's userId.
     */
    private String returnPersonId;

    private CategoryRequestManager assetsLoader;

    /**
     * Holds the same AssetBorrowInfo objects that are tagged on the rows; onClick toggles them in
     * and out, and each list load clears it.
     */
    private List<AssetBorrowInfo> selectedApplys = new ArrayList<>(20);

    /**
     * Computed from the current user and group in onActivityCreated and passed to the member
     * picker intent.
     */
    private String groupName4;

    public static Intent newIntent(Context context, String type) {
        return NormalActivityIntents.createIntent(context, PublishAssetsReturnFragment.class)
                .putExtra("category_type", type);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.assets_return_layout;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // Compared against the current instant, so any picked date earlier than now is refused and
        // the previous returnDate stays.
        if (date.before(new Date())) {
            showShortToast(R.string.time_before_now_toast);
        } else {
            returnDate = date;
            returnTimeView.setText(TimeFormatUtil.formatDate(getActivity(), returnDate));
            datePicker.hide();
        }
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // datePicker is only assigned in onViewCreated, so a keyboard event arriving earlier would
        // otherwise hit null.
        if(datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only responses with request id 1336 are handled here; every other response falls through
        // to the base class.
        if(requestId != 1336) {
            super.onRequestResponse(response);
        } else {
            // Closes the progress shown in onActivityCreated before the list is rebuilt.
            dismissProgress();
            AssetBorrowInfo publish = (AssetBorrowInfo) response.getData();
            List<AssetBorrowInfo> applys = publish.applys;
            if (applyContainer.getChildCount() > 0) {
                applyContainer.removeAllViews();
            }
            // Selections from a previous list are dropped, so a reload after changing the return
            // person starts with nothing selected.
            selectedApplys.clear();

            // An empty or missing list leaves the container empty and the selection cleared.
            if (Utility.isEmpty((Collection<?>) applys)) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (AssetBorrowInfo info : applys) {
                CheckableLinearLayout item = (CheckableLinearLayout) inflater.inflate(R.layout.pref_item_with_check, applyContainer, false);
                Checkable check = (Checkable) item.findViewById(R.id.checkbox);
                item.setCheckableChild(check);
                TextView key = (TextView) item.findViewById(R.id.key);
                key.setText(info.modelName);
                TextView value = (TextView) item.findViewById(R.id.value);
                value.setText(info.serialNumber);
                // The fragment handles row taps; onClick's R.id.group branch reads the tag set
                // next to flip the check and update selectedApplys.
                item.setOnClickListener(this);
                item.setTag(info);
                applyContainer.addView(item);
            }
        }
    }

    @Override
    protected Message buildMessage(boolean sendNow) {
        // validateInput returning true means a field failed, so the first missing value stops the
        // build and null is returned without a message.
        if (validateInput(returnPersonView.getText().toString(), 1, R.string.return_per)
                || validateInput(returnDate, 1, R.string.return_time)
                || validateInput(selectedApplys, 1, R.string.v_book_borrow)) {
            return null;
        }
        // The message is assembled field by field here rather than through the base buildMessage.
        Message message = new Message();
        // Kind 2 marks a return. Storage uses 1 and use uses 3, all under message type 130501.
        message.setMsgType(String.valueOf(2));
        message.setType(messageType);
        //设置群组的编号
        message.setGroupNumber(groupNumber);
        Utility.fillSenderInfo(message);
        message.setLocalId(MessageManager.randomId());
        AssetBorrowInfo returnInfo = new AssetBorrowInfo();
        //归还人id
        returnInfo.userId = returnPersonId;
        //归还时间
        String goTime = TimeFormatUtil.formatGmtDateTime(getActivity(), returnDate);
        // The selection list itself is attached, so the loop below writes the return time and
        // borrow id into the very objects tagged on the rows.
        returnInfo.applys = selectedApplys;
        for(AssetBorrowInfo info : returnInfo.applys) {
            //归还时间
            info.giveBackTime = goTime;
            //借用id
            info.borrowId = info.id;
        }
        //设置扩展字段
        message.setExtension(GsonUtil.getGson().toJson(returnInfo));
        // The extension JSON carries the return person's id and the selected assets, each with the
        // same GMT-formatted return time.
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupName4 = Utility.getMediaUrl(getActivity(), getCurrentUserId(), groupNumber);
        // The progress stays until the 1336 response reaches onRequestResponse.
        showProgress();
        assetsLoader = new CategoryRequestManager(getAppContext());
        assetsLoader.queryBorrowApplyList(getCurrentUserId(), groupNumber, getWeakListener());
        //确定归还人
        returnPersonView.setText(UserInfo.getInstance().getUserName());
        // Pre-fills the current user as the return person so the form is valid without opening the
        // picker.
        returnPersonId = getCurrentUserId();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.return_person_layout) {
            startActivityWithCallback(GroupMembersIntents.newGroupMembersIntent(getActivity(),
                    groupId, groupName4, groupName, false,
                    false, 22, null, null), 4108, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    // A result with no text leaves the current return person and list unchanged.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    GroupRelationInfo info = GroupRelationInfo.fromJson(text);
                    returnPersonView.setText(info.getName());
                    returnPersonId = info.getUserId();
                    // Reloads the borrowed list for the newly chosen person; its response clears
                    // existing rows and selections.
                    assetsLoader.queryBorrowApplyList(returnPersonId, groupNumber, getWeakListener());
                }
            });
        } else if (R.id.return_time_layout == id) {
            // Guards against calling show on a picker already on screen.
            if(!datePicker.isShowing()) {
                datePicker.show();
            }
        } else if (R.id.group == id) {
            CheckableLinearLayout item = (CheckableLinearLayout) v;
            // The check state and the selection list are flipped together, keeping them in step
            // for each row.
            item.setChecked(!item.isChecked());
            AssetBorrowInfo info = (AssetBorrowInfo) item.getTag();
            if(selectedApplys.contains(info)) {
                selectedApplys.remove(info);
            } else {
                selectedApplys.add(info);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Group fields come from the shared session rather than from the launching intent.
        groupId = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupType();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        // The same message type is used by all three asset forms. The kind (msgType) tells them apart.
        messageType = "130501";
        // Read from the key that newIntent puts on the intent; used to build the title in
        // onViewCreated.
        categoryType = bundle.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, String.format(getString(R.string.add_option_fmt), categoryType));
        UIAction.setSectionTitleRes(view, R.string.v_book_borrow);
        //归还人
        returnPersonView = UIAction.bindRequiredValueItem(view, R.id.return_person_layout, R.string.return_per, this, false);
        //归还日期
        returnTimeView = UIAction.bindRequiredValueItem(view, R.id.return_time_layout, R.string.return_time, this, false);
        //拿来归还资产列表
        applyContainer = (LinearLayout) view.findViewById(R.id.in_borrow_container);

        // The picker starts at now and hidden; onConfirm and onCancel arrive here through the
        // listener set on it.
        datePicker = (DatePicker) view.findViewById(R.id.picker);
        datePicker.setPickerEventListener(this);
        datePicker.setDate(new Date());
        datePicker.hide();
    }
}
