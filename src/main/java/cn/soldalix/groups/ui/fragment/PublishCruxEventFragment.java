/*
 * Publishes a crux event message of type "1190" through TemplateFragment, where the user must also
 * pick a group member and a date besides the text. onViewCreated wires the person and date rows,
 * sets the date to today and configures the inline DateHourPicker for whole days. buildMessage
 * checks both selections, lets the superclass build the base message, then stores the member id,
 * the typed content and the end of the chosen day as JSON and notifies that member. The member
 * comes back from the GroupMembers picker under request code 306.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContentMessage;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;

/**
 * 发布要点事件
 */

@FragmentName("PublishCruxEventFragment")
public class PublishCruxEventFragment extends TemplateFragment implements PickerBase.PickerListener {
    
    private TextView personView;
    private TextView dateView;
    /**
     * Inline picker from the layout, opened by the date row and closed by onConfirm, onCancel or
     * the soft keyboard appearing.
     */
    private DateHourPicker datePicker;
    
    /**
     * Null until a member is picked; buildMessage refuses to build while it is null.
     */
    private GroupRelationInfo selectedRelation;
    /**
     * Set to the current time in onViewCreated, and onConfirm never stores null, so after view
     * creation the date check in buildMessage passes.
     */
    private Date selectedDate;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_crux_event;
    }

    @Override
    protected String getMessageType() {
        return "1190";
    }
    
    @Override
    protected int getTitleRes() {
        return R.string.publish_crux_event_title;
    }
    
    @Override
    protected int getHintRes() {
        return R.string.crux_content_hint;
    }
    
    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.crux_content_empty_toast;
    }
    
    @Override
    protected boolean hasContent() {
        // Because selectedDate is set when the view is created, this returns true from then on
        // even if no text is typed.
        return selectedRelation != null || selectedDate != null || super.hasContent();
    }
    
    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The null check covers keyboard events that arrive before onViewCreated assigns the
        // picker.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }
    
    @Override
    protected void submitMessage(@NonNull Message message) {
        // Does not send anything; it only puts the JSON content, when present, back into the
        // editor.
        final String appMsg = message.getMsgJson();
        if (StringUtils.isNotEmpty(appMsg)) {
            ContentMessage msgJson = GsonUtil.getGson().fromJson(appMsg, ContentMessage.class);
            getEditor().setText(StringUtils.nullToEmpty(msgJson.getContent()));
        }
        
    }

    /**
     * 建立消息实例
     *
     * @param needValidate 是否需要校验
     * @return 消息实例
     */
    @Override
    protected Message buildMessage(boolean needValidate) {
        
        // The person is checked first: with neither selected, only the person error is shown.
        int errorRes = selectedRelation == null ? R.string.crux_person_title
                : selectedDate == null ? R.string.crux_date_title : 0;
        if (errorRes != 0) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, errorRes));
            return null;
        }
        Message m = super.buildMessage(needValidate);
        if (m == null) {
            return null;
        }
        
        ContentMessage msgJson = new ContentMessage();
        // The user id string must be numeric, or Long.parseLong throws NumberFormatException.
        msgJson.setUserId(Long.parseLong(selectedRelation.getUserId()));
        msgJson.setContent(m.getContent());
        // The date is sent as the end of the chosen day in GMT format, so a deadline covers the
        // whole selected day.
        msgJson.setSdate(TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.getEndOfDay(selectedDate)));
        m.setMsgJson(msgJson.toJsonString());
        
        // The typed text is already saved in the JSON above, so replacing the visible content with
        // a mention of the member loses nothing; this order matters.
        if (needValidate) {
            m.setContent(MentionUtils.buildMentionMarkup(selectedRelation.getName(), selectedRelation.getUserId(), true));
        }
        
        // Only the selected member is in the notify list.
        ArrayList<String> list = new ArrayList<String>();
        list.add(selectedRelation.getUserId());
        m.setNotify(list);

        return m;
    }
    
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.person_item) {
            Intent intent = GroupMembers.newPickerIntent(getActivity(),
                    groupNumber, groupId, groupName, false, null, null);
            // Select type 13 and the title configure the member picker, and the result comes back
            // under 306.
            GroupMembers.putSelectType(intent, 13);
            GroupMembers.putDefaultShow(intent, 0);
            GroupMembers.putTitle(intent, getString(R.string.crux_person_title));
            startActivityForResult(intent, 306);
        }else if (id == R.id.end_time_item) {
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, since the views may be
        // gone.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The picker returns the member as JSON in "text"; empty or unparsable data leaves
                // the current selection unchanged.
                case 306: {
                    if (data == null) {
                        return;
                    }
                    String category = data.getStringExtra("text");
                    if (StringUtils.isEmpty(category)) {
                        return;
                    }
                    GroupRelationInfo relationInfo = GroupRelationInfo.fromJson(category);
                    if (relationInfo == null) {
                        return;
                    }
                    selectedRelation = relationInfo;
                    personView.setText(StringUtils.nullToEmpty(selectedRelation.getName()));
                    return;
                }
            }
        }

        // Cancelled results and other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The options area of the shared layout is hidden for this message type.
        view.findViewById(R.id.options).setVisibility(View.GONE);
        
        View v = view.findViewById(R.id.person_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.crux_person_title);
        personView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);
        
        v = view.findViewById(R.id.end_time_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.crux_date_title);
        dateView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);
        selectedDate = new Date();
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // Hours are disabled, so only a day is picked, and future days are allowed.
        datePicker.setHourEnabled(false);
        datePicker.setPickerEventListener(this);
        datePicker.setSelectCommingDate(false);
        datePicker.setSelectFutureEnabled(true);
        datePicker.setDate(selectedDate);

    }
    
    @Override
    public void onConfirm() {
        
        // A null date keeps the previous selection and leaves the picker open.
        final Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        selectedDate = date;
        datePicker.hide();
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
    }
    
    @Override
    public void onCancel() {
        // Hides the picker only if it is showing, so repeated cancels are harmless.
        if (datePicker.isShowing()) {
            datePicker.hide();
        }
    }

}
