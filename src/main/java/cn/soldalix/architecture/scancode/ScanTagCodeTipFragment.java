/*
 * Confirms a book scanned earlier, passed in as JSON under "text", and sends it to a group as a
 * message. The user picks a screen in a separate selection screen; its id is kept in selectedValue
 * and its name is shown in valueView. The confirm button then fills in the book's school id from
 * the locally stored group's parent id, adds the chosen screen id and publishes the message.
 * Message type "115006" sends the book as a one-element list with source type "2", and any other
 * type sends a single object with source type "3"; the title switches on the same type. The screen
 * closes once the reply with request id 1026 does not carry a failure code.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("ScanTagCodeTipFragment")
public class ScanTagCodeTipFragment extends TitleBarFragment implements View.OnClickListener {

    private String scanText;
    /**
     * Used only for the local group lookup that yields the school id.
     */
    private String groupId;
    /**
     * Used as the message's group id and as the parameter of the screen picker.
     */
    private String groupNumber;
    private String messageType;
    private TextView valueView;
    /**
     * Screen id chosen in the picker; it stays null until the user picks one, and is sent as it
     * is.
     */
    private String selectedValue;

    @Override
    protected int popFragment() {
        return R.layout.scan_tag_code_tip;
    }

    @Override
    protected void onResponseError(Response response) {
        super.onResponseError(response);
        dismissProgress();
    }

    @Override
    protected void handleResponse(Response response) {
        // Only replies with request id 1026 are handled here; all others go to the base class.
        if (response.getRequestInfo().getRequestId() != 1026) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            // A null body or code 1 closes the screen; any other code keeps the screen open, so
            // the user can submit again.
            BaseResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() != 1) {
                return;
            }
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {

            if (StringUtil.isEmpty(scanText)) {
                return;
            }

            Message message = new Message();
            message.setType(messageType);
            // The message's group id is the group number, not groupId.
            message.setGroupId(groupNumber);

            message.setRefId(MessageManager.randomId());
            Utility.fillSenderInfo(message);
            // The avatar field is filled with the department name and the name field with the role
            // name.
            message.setFromUserAvatar(UserInfo.getInstance().getDepartmentName());
            message.setFromUserName(UserInfo.getInstance().getRoleName());

            BookData.Book book = BookData.Book.parseJson(scanText);
            if (book == null) {
                return;
            }

            // The group's parent id becomes the book's school id; with no matching group, or no
            // parent id, nothing is sent. Long.parseLong throws on a non-numeric id.
            ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
            if (groupInfo == null || StringUtil.isEmpty(groupInfo.getPId())) {
                return;
            }
            book.setSchoolId(Long.parseLong(groupInfo.getPId()));
            book.setVscreenId(selectedValue);

            String json;
            // The book's id from the scan is cleared before it is serialised.
            book.setId(null);
            if ("115006".equals(messageType)) {
                book.setSourceType("2");
                List<BookData.Book> bookList = CollectionFactory.newList(1);
                bookList.add(book);
                json = GsonUtil.getGson().toJson(bookList);
            } else {
                book.setSourceType("3");
                json = book.toJsonString();
            }
            message.setMsgJson(json);

            // This progress dialog is dismissed in handleResponse or onResponseError.
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessageWithFlag(message, getCurrentUserId(), false, getWeakListener());
        } else if (id == R.id.value) {
            // The picker returns the chosen screen as JSON under "text"; a blank or unparsable
            // result keeps the previous choice.
            startActivityWithCallback(NormalActivity.createSelectIntent(getActivity(), groupNumber), 0, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    if (StringUtil.isBlank(text)) {
                        return;
                    }
                    BookData.VScreen vScreen = GsonUtil.getGson().fromJson(text, BookData.VScreen.class);
                    if (vScreen == null) {
                        return;
                    }

                    selectedValue = vScreen.getVscreenId();
                    valueView.setText(vScreen.getName());
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        scanText = data.getString("text");
        // Returning early leaves the group fields null while the screen closes.
        if (StringUtil.isEmpty(scanText)) {
            finishCurrent();
            return;
        }

        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        messageType = data.getString("message_type");
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        UIAction.setLeftImageButton(v, R.drawable.ic_back, this);
        UIAction.setRightImageButton(v, R.drawable.ic_ok, this);

        // "115006" selects the warehousing title, and every other type the book title, matching
        // the source type chosen on confirm.
        UIAction.setTitleRes(this, "115006".equals(messageType) ? R.string.warehousing_title : R.string.alms_book_title);
        valueView = (TextView) v.findViewById(R.id.value);

        valueView.setOnClickListener(this);
    }
}
