/*
 * Publishes a reading assignment for one book, with a due date and an optional comment. The book
 * card is filled from the JSON in the "text" argument, while submission sends only the id from the
 * "book_id" argument. The date row opens an inline date picker. Confirming a date from today
 * onward stores the end of that day, and showing the keyboard closes the picker. The OK button
 * builds a Message and hands it to MessageManager. A success code of 1 in the response sets a
 * result and finishes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;

/**
 * 发布阅读作业
 */
@FragmentName("PublishReadTaskFragment")
public class PublishReadTaskFragment extends BaseFragment implements View.OnClickListener, PickerBase.PickerEventListener, KeyboardCallback {

    private String groupNumber;
    private String messageType;
    /**
     * Parsed as a long at submission and sent as the only book field.
     */
    private String bookId;
    /**
     * Book JSON used only to fill the book card in onActivityCreated.
     */
    private String initialText;
    private BookData.Book bookInfo;

    private DatePicker datePicker;
    /**
     * Starts as the current time in onViewCreated. Each accepted pick replaces it with the end of
     * the picked day.
     */
    private Date selectedDate;
    private TextView dateText;
    private FaceEditText contentEdit;

    private ImageView bookIcon;
    private TextView bookName;
    private TextView bookContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        args.getString("group_id");
        groupNumber = args.getString("group_number");
        args.getString("group_name");
        args.getString("group_type");
        messageType = args.getString("message_type");
        bookId = args.getString("book_id");
        initialText = args.getString("text");
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_read_task, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View dateItem = view.findViewById(R.id.read_task_date_item);
        dateItem.setOnClickListener(this);
        UIAction.setKeyTextRes(dateItem, R.string.publish_read_task_date);
        dateText = (TextView) dateItem.findViewById(R.id.value);
        UIAction.setValueHintRes(dateItem, R.string.hint_should);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(PublishReadTaskFragment.this, R.string.publish_read_task_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        contentEdit = (FaceEditText) view.findViewById(R.id.text);
        contentEdit.setHint(R.string.publish_read_task_hint);

        // The due date defaults to now, so it can be submitted without opening the picker.
        selectedDate = new Date();
        dateText.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);

        bookIcon = (ImageView) view.findViewById(R.id.icon);
        bookName = (TextView) view.findViewById(R.id.book_name);
        bookContent = (TextView) view.findViewById(R.id.book_content);

        DetectKeyboardRelativeLayout rl = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        rl.setCallback(this);
        // Keyboard detection during measure is turned off only on KitKat and later with a
        // translucent status bar where shouldAdjustNotch holds. Every other case turns it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                AppConfig2.translucentStatus && shouldAdjustNotch()) {
            //不做处理
        } else {
            rl.setDetectOnMeasure(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click closes the picker first, so it never stays open behind a back press or a
        // submit.
        datePicker.hide();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.read_task_date_item) {
            // The picker opens on the current due date.
            datePicker.setDate(selectedDate);
            datePicker.show();
        } else if (id == R.id.title_right_img_btn) {
            // The right button submits the assignment.
            popFragment();
        }
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public boolean isKeyboardListening() {
        return true;
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // Dates earlier than today's start are rejected. For example, yesterday is refused with a
        // toast while the picker stays open, and any time today is accepted.
        if (date.before(TimeFormatUtil.getStartOfDay(new Date()))) {
            showShortToast(R.string.publish_read_before_now_date);
            return;
        }
        // Stored as the end of the picked day, so a due date of today lasts all day.
        selectedDate = TimeFormatUtil.getEndOfDay(date);
        dateText.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        datePicker.hide();
    }

    @Override
    public void onLayoutChanged(boolean scrolling, int h, int m, int s, int valueWidth) {

    }

    @Override
    public boolean onKeyboardHidden(int event) {
        return false;
    }

    @Override
    public void onKeyboardShown(int type) {
        // Showing the keyboard closes the date picker so the two do not overlap.
        datePicker.handleDismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no book JSON, or JSON that fails to parse, the book card keeps its layout defaults.
        if (StringUtils.isEmpty(initialText)) {
            return;
        }

        bookInfo = BookData.Book.parseJson(initialText);
        if (bookInfo == null) {
            return;
        }

        // Missing name or content shows as empty text instead of null.
        ImageLoaderUtils.displayReadDefault(bookIcon, bookInfo.getLogo());
        bookName.setText(StringUtils.nullToEmpty(bookInfo.getBookName()));
        bookContent.setText(StringUtils.nullToEmpty(bookInfo.getContent()));
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026:
                // Dismisses the loading indicator. On code 1 it sets an empty result intent and
                // finishes, otherwise it shows the server message and stays on the form.
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    private void popFragment() {
        // The comment is trimmed, and a blank comment leaves the message content unset.
        String comment = contentEdit.getText().toString().trim();

        Message message = new Message();
        if (!StringUtils.isEmpty(comment)) {
            message.setContent(comment);
        }
        // The due date travels in the extension field as a GMT date-time string.
        message.setExtension(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));

        Utility.fillSenderInfo(message);

        // Each submission gets a new random reference id.
        message.setRefId(MessageManager.randomId());
        message.setType(messageType);

        message.setGroupId(groupNumber);
        // 首先创建BookData对象
        BookData apk = new BookData();
        // Only the book id goes into the message JSON; the parsed book details are for display
        // only.
        BookData.Book b = new BookData.Book();
        b.setId(Long.parseLong(bookId));
        apk.setBook(b);

        message.setMsgJson(apk.toJsonString());
        Utility.fillUserInfo(getActivity(), message,groupNumber,getCurrentUserId());
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(PublishReadTaskFragment.this));
    }
}
