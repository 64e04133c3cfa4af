/*
 * Posts or edits a notice-board message of type "1184" in a chosen column, with an optional
 * expiration date. The arguments decide the mode: with a category JSON in "text" or a message id
 * in "msg_id", isNewNotice stays true and the column is fixed from that JSON. In that mode doSend
 * posts an update for that id, and its reply (request id 1027) closes the screen and broadcasts
 * "refresh_list". With neither argument, the column is picked through request 471 and cached per
 * user and group, and sending is left to the base class. The expiration row and date picker feed
 * expirationDate, which buildMessage writes into the extension.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;

@FragmentName("PublishNoticeBoardFragment")
public class PublishNoticeBoardFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Selected column; its value decides whether the expiration row shows, and its extension holds
     * the last expiration date in GMT format.
     */
    private CategoryResp.Category category;

    private TextView columnView;
    private TextView expirationView;
    private View expirationItem;
    private DatePickerBase datePicker;
    private Date expirationDate;
    /**
     * msgId and contentJson are read from the arguments in onCreate; isNewNotice is fixed from
     * them in onViewCreated, before onActivityCreated reads it.
     */
    private String msgId;
    private String contentJson;
    private boolean isNewNotice = true;

    /**
     * Shows the expiration row only when the category value is exactly "2" and hides it otherwise;
     * it dereferences category, so each caller runs it after category is set.
     */
    private void clearGridDeleteMode() {
        String categoryValue = category.getValue();
        if (StringUtils.isEmpty(categoryValue) || !"2".equals(categoryValue)) {
            expirationItem.setVisibility(View.GONE);
        } else {
            expirationItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.notice_board_input_title_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.notice_board_input_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.notice_board;
    }

    @Override
    protected int getTitleRes() {
        // A message id in the arguments switches the title to the modify wording.
        if (!StringUtils.isEmpty(msgId)) {
            return R.string.notice_board_modify_title;
        }
        return R.string.notice_board_title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onConfirm() {
        // A date before now is rejected with a toast and the picker stays open. An accepted date
        // is shown, written into the category extension and cached, so reopening the screen
        // restores it.
        expirationDate = datePicker.getDate();
        if (expirationDate.before(new Date())) {
            showShortToast(R.string.notice_board_expiration_time_toast);
        } else {
            datePicker.hide();
            if (expirationView != null) {
                expirationView.setText(TimeFormatUtil.formatDate(getActivity(), expirationDate));
                category.setExtension(TimeFormatUtil.formatGmtDateTime(getActivity(), expirationDate));
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, "1184",
                        category);
            }
        }
    }

    @Override
    protected void doSend() {
        // In this mode msgId must hold a decimal number, or parseLong throws; the built message
        // takes it as its id and goes out through updateGroupMessage4 with update type 3 and a
        // weak-reference listener.
        if (isNewNotice) {
            Message message = buildMessage(true);
            if (message == null) {
                return;
            }
            message.setId(Long.parseLong(msgId));
            ensureHandler();
            // 更新
            showLoadingWithId(R.string.submitting_data, true);
            MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(
                    message, getCurrentUserId(), 3, new WeakRefResponseListener(this),
                    MessageManager.buildMessageUri(groupNumber));
        } else {
            super.doSend();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only request id 1027 is handled here. A response code other than 1 shows the response
        // message; success finishes the screen and, in the update mode, sends "refresh_list" as a
        // local broadcast.
        int id = response.getRequestInfo().getRequestId();
        if (id == 1027) {
            dismissProgress();

            BaseResp resp = (MessageResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this,getActivity(), response, 0);
            } else {
                finishCurrent();

                if (isNewNotice) {
                    Intent intent = new Intent();
                    intent.setAction("refresh_list");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    /**
     * Overrides the base setup with a no-op, so no recommend checkbox handling runs for this
     * screen.
     */
    @Override
    protected void setupRecommendCheckbox(View v) {

    }

    @Override
    protected Message buildMessage(boolean toList) {
        Message message = super.buildMessage(toList);
        // A non-empty column text is the check that a column was chosen.
        String column = columnView.getText().toString().trim();
        if (StringUtils.isEmpty(column)) {
            showShortToast(R.string.notice_board_select_column_title_toast);
            return null;
        }

        // When the expiration row is visible a date is also required, and it goes into the message
        // extension in GMT format.
        if (expirationItem.getVisibility() == View.VISIBLE) {
            if (expirationDate == null) {
                showShortToast(R.string.question_modify_select_time);
                return null;
            }
            message.setExtension(TimeFormatUtil.formatGmtDateTime(getActivity(), expirationDate));
        }

        message.setCategoryId(category.getId());
        message.setCategoryName(category.getName());
        // The type is fixed to "1184", the same key used for the category cache.
        message.setType("1184");
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (messageBar != null) {
            messageBar.setAtVisibility(View.GONE);
            messageBar.setRecordVisibility(View.GONE);
            messageBar.setVisualRangeVisibility(View.GONE);
            messageBar.setTagVisibility(View.GONE);
        }

        // In the argument-driven mode the column text comes from getCategoryName, while the editor
        // is filled with getName through the emoji span helper. Otherwise the cached column is
        // restored and its name is shown.
        if (isNewNotice) {
            CategoryResp.Category category = CategoryResp.Category.fromJson(contentJson);
            if (category == null) {
                return;
            }
            this.category = category;
            columnView.setText(StringUtils.nullToEmpty(this.category.getCategoryName()));

            String content;
            content = StringUtils.nullToEmpty(this.category.getName());
            CharSequence charSequence = EmojiSpanHelper.getInstance(getActivity()).toSpannable(content, 0, content.length());
            getEditor().setText(charSequence);
        } else {
            CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber,
                    "1184");
            if (category != null) {
                this.category = category;
                columnView.setText(this.category.getName());
            }
        }
        if (category == null) {
            return;
        }
        clearGridDeleteMode();
        // A stored extension sets expirationDate and forces the row visible, even when the
        // category value would hide it.
        String extension = category.getExtension();
        if (!StringUtils.isEmpty(extension)) {
            expirationDate = TimeFormatUtil.parseDate(getActivity(), extension);
            expirationView.setText(TimeFormatUtil.formatDate(getActivity(), expirationDate));
            expirationItem.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // A picked column is shown and cached under type "1184", and the expiration row is
                // re-evaluated for its value.
                case 471: {
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                    if (category == null) {
                        return;
                    }
                    this.category = category;
                    columnView.setText(StringUtils.nullToEmpty(this.category.getName()));

                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, "1184",
                            category);
                    clearGridDeleteMode();
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The column row has this listener only when isNewNotice is false, so this branch is not
        // reached in the argument-driven mode.
        if (id == R.id.column_item) {
            String headUrl = Utility.getMediaUrl(getActivity(), getCurrentUserId(), groupNumber);
            startActivityForResult(NormalActivity.createCategorySelectIntent(getActivity(), null, null, headUrl, false,
                    R.string.notice_board_select_column_title, "138"), 471);
        } else if (id == R.id.expiration_item) {
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to be set; without them the next line throws.
        Bundle args = getArguments();
        contentJson = args.getString("text");
        msgId = args.getString("msg_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decided here because onActivityCreated, which runs later, and the column row's
        // clickability both depend on it.
        if (StringUtils.isEmpty(contentJson) && StringUtils.isEmpty(msgId)) {
            isNewNotice = false;
        }
        View item = view.findViewById(R.id.column_item);
        if (!isNewNotice)
            item.setOnClickListener(this);
        else
            item.findViewById(R.id.arrow).setVisibility(View.GONE);
        UIAction.setKeyTextRes(item, R.string.main_right_menu_school_column);
        columnView = (TextView) item.findViewById(R.id.value);
        UIAction.setValueHintRes(item, R.string.hint_should);
        expirationItem = view.findViewById(R.id.expiration_item);
        expirationItem.setOnClickListener(this);
        UIAction.setKeyTextRes(expirationItem, R.string.publish_task_time);
        expirationView = (TextView) expirationItem.findViewById(R.id.value);
        UIAction.setValueHintRes(expirationItem, R.string.hint_should);
        // The row starts hidden until a category with value "2" or a stored extension shows it,
        // and the picker opens on the current date.
        expirationItem.setVisibility(View.GONE);
        datePicker = (DatePickerBase) view.findViewById(R.id.picker);
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }
}
