/*
 * A screen for confirming a delivery, where the user picks a date (day only), enters or scans a
 * logistics number, chooses one photo and writes text. onCreate reads the parent message id and
 * group number from the arguments, and onViewCreated binds the views and starts the date at today.
 * doSend calls buildMessage, which checks the inputs and builds a category "8" message with the
 * photo as media and the delivery details as JSON. uploadMedia and sendMessageToServer then send
 * it as an update to the parent message. onResponse treats request 1027 as the result and closes
 * the screen on code 1. The scanner (300) and the image selector (301) fill the number field and
 * the photo preview.
 */
package cn.soldalix.architecture.crm.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DeliveryInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageDisplayUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 确认发货
 */
@FragmentName("ConfirmDeliveryFragment")
public class ConfirmDeliveryFragment extends BaseContentFragment implements View.OnClickListener, PickerBase.PickerEventListener {

    /**
     * Fixed settings for the inherited editor: text is required and back asks for confirmation.
     */
    protected boolean isTextRequired() {
        return true;
    }

    protected boolean isConfirmOnBack() {
        return true;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_project_text_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_project_text_empty;
    }

    /**
     * Location and voice input are turned off for this screen.
     */
    protected boolean isLocationEnabled() {
        return false;
    }

    protected boolean isVoiceEnabled() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.confirm_delivery;
    }

    private TextView dateText;
    private TextView photoHintText;
    private ImageView photoImageView;
    private EditText logisticsNumberEdit;
    /**
     * Not null once onViewCreated has run; every picker callback and click uses it.
     */
    private DateHourPicker datePicker;
    /**
     * Null until the image selector first returns; each result replaces the whole list.
     */
    private List<Image> selectedImages;
    /**
     * Set to now in onViewCreated and changed only when the picker is confirmed.
     */
    private Date deliveryDate;
    /**
     * Parent message id from the arguments; buildMessage parses it with Long.parseLong, so it must
     * be numeric.
     */
    private String messageId;
    private String groupNumber8;

    /**
     * True (after a toast naming the missing photo) when fewer than min images are chosen.
     */
    private boolean isImageMissing(List<Image> images, int min, int nameRes) {
        // A null list counts as missing. With min 1, an empty list also fails.
        if (images == null || images.size() < min) {
            showShortToast(getStringWithArg(R.string.hint_input_what, nameRes));
            return true;
        }
        return false;
    }

    @Override
    public void onConfirm() {
        // The picked date is kept only on confirm; onCancel just hides the picker and leaves the
        // earlier date.
        deliveryDate = datePicker.getDate();
        dateText.setText(DateUtil.formatDisplayDate(getActivity(), deliveryDate));
        datePicker.hide();
    }

    @Override
    public void onKeyboardShown(int height) {
        super.onKeyboardShown(height);
        // Null-checked because the picker field is set only in onViewCreated.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onResponse(Response response) {
        // Results can arrive after the fragment is detached, and the views must not be touched
        // then.
        if (!isAdded()) {
            return;
        }

        // 1027: result of sending the delivery message
        if (response.getRequestInfo().getRequestId() != 1027) {
            super.onResponse(response);
            return;
        }
        dismissProgress();
        // A null body or any code other than 1 counts as failure and is reported from the
        // response. Success closes the screen.
        BaseResp r = (MessageResp) response.getData();
        if (r == null || r.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        finishCurrent();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.consigner_completed);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // messageBar is inherited and may be null.
        if (messageBar != null) {
            messageBar.setFileVisibility(View.VISIBLE);
        }

        // Both rows use this fragment as the click listener, so taps on item_date and photo reach
        // onClick.
        dateText = UIAction.bindRequiredValueItem(view, R.id.item_date, R.string.delivery_date, this, false);
        photoHintText = UIAction.bindRequiredValueItem(view, R.id.photo, R.string.delivery_photo, this, false);
        logisticsNumberEdit = (EditText) view.findViewById(R.id.logistics_number);
        photoImageView = (ImageView) view.findViewById(R.id.photo_img);
        view.findViewById(R.id.scan).setOnClickListener(this);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // Defaults to today. With hours disabled, only the day can be chosen.
        deliveryDate = new Date();
        datePicker.setDate(deliveryDate);
        datePicker.setHourEnabled(false);
        datePicker.setPickerEventListener(this);
        dateText.setText(DateUtil.formatDisplayDate(getActivity(), deliveryDate));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present and hold msg_id and group_number.
        Bundle args = getArguments();
        messageId = args.getString("msg_id");
        groupNumber8 = args.getString("group_number");

    }

    @Override
    protected void doSend() {
        // The message is built (and checked) on every send, so edits made before a resend are used.
        if ((pendingMessage = buildMessage(true)) == null) {
            return;
        }
        // The photo is uploaded first; the uploader hands the message on to sendMessageToServer.
        showProgress(R.string.submitting_data, false);
        uploadMedia();
    }

    @Override
    protected void sendMessageToServer() {
        // A key is set only when none exists. buildMessage already gives each built message a
        // fresh key.
        if (StringUtil.isEmpty(pendingMessage.getMessageKey())) {
            pendingMessage.setMessageKey(MessageManager.randomId());
        }
        // The message goes out as an update to the parent message's URI, and the result comes back
        // through this fragment's onResponse.
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(pendingMessage, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.getGroupMessageUri(messageId));
    }

    @Override
    protected Message buildMessage(boolean showPicker) {
        // The checks run in order: date, logistics number, photo, and text last. The first one
        // that fails shows a toast and returns null, so doSend stops. For example, a blank number
        // stops before the photo is checked.
        String logisticsNumber = logisticsNumberEdit.getText().toString().trim();
        if (StringUtil.isEmpty(deliveryDate.toString())) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.delivery_date));
            return null;
        }
        if (StringUtil.isEmpty(logisticsNumber)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.logistics_number));
            return null;
        }

        if (isImageMissing(selectedImages, 1, R.string.delivery_photo)) {
            return null;
        }
        // The base message may have no media list, so one is created before the photo is added.
        Message message = super.buildMessage(true);
        List<Media> medias = message.getMedias();
        if (medias == null) {
            medias = new ArrayList<>(1);
            message.setMedias(medias);
        }
        // Only the first selected image is used. If its file is gone, no media is added and the
        // message is still built. The media uses the local path as its file id, and its size is
        // the byte length as text, so 2048 bytes gives "2048".
        File file = new File(selectedImages.get(0).getLocalUri());
        if (file.exists()) {
            Media media = new Media();
            media.setType("photo");
            media.setLocalPath(file.getPath());
            media.setFileId(file.getPath());
            media.setFileName(file.getName());
            media.setSize(String.valueOf(file.length()));
            media.setFlag("1");
            // Inserted at index 0, ahead of any media the base message already holds.
            medias.add(0, media);
        }

        // Links the delivery to the parent message. A non-numeric msg_id throws here.
        message.setParentId(Long.parseLong(messageId));
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        message.setMessageKey(MessageManager.randomId());
        message.setGroupNumber(groupNumber8);
        message.setCategory("8");
        // The persons list holds a single entry marking the current user as executor, and that
        // user id must parse as a long.
        List<PraiseInfo> sessions = new ArrayList<>();
        PraiseInfo sessions1 = new PraiseInfo();
        sessions1.setUserId(Long.parseLong(getCurrentUserId()));
        sessions1.setType("executor");
        sessions.add(sessions1);
        message.setPersons(sessions);
        DeliveryInfo orderDetail = new DeliveryInfo();
        DeliveryInfo.Item content = new DeliveryInfo.Item();

        content.setLogisticsNumber(logisticsNumber);
        // The extension JSON carries the logistics number, the formatted delivery date and the
        // message text.
        String deliveryDateStr = DateUtil.formatDate(getActivity(), deliveryDate);
        content.setDeliveryDate(deliveryDateStr);
        // The text is checked only after the message is built, so empty text still discards it and
        // returns null.
        if (StringUtil.isNotEmpty(getMessageText())) {
            content.setContent(getMessageText());
            orderDetail.setItem(content);
            message.setExtension(orderDetail.toJson());
        } else {
            showShortToast(getEmptyContentErrorRes());
            return null;
        }

        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Results that are not OK, whatever the request code, go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // scanned logistics number
            case 300:
                // A scan with no text leaves the current number in place.
                if (data != null) {
                    String text = data.getStringExtra("text");
                    if (StringUtil.isNotEmpty(text)) {
                        logisticsNumberEdit.setText(text);
                    }
                }
                break;
            // selected delivery photo
            case 301:
                // Each result replaces the earlier selection, and paths whose files don't exist
                // are skipped. For example, two paths with one missing give a list of one.
                selectedImages = new ArrayList<>(1);
                String[] paths = data.getStringArrayExtra("selected_paths");
                for (String path : paths) {
                    if (!fileExists(path)) continue;
                    Image i = new Image();
                    i.setLocalUri(path);
                    selectedImages.add(i);
                }
                // The hint is hidden and the image view shown even when no path survived. The
                // preview is filled only when at least one image remains.
                photoHintText.setVisibility(View.INVISIBLE);
                photoImageView.setVisibility(View.VISIBLE);
                if (Utility.isNotEmpty((Collection) selectedImages)) {
                    Image i = selectedImages.get(0);
                    ImageDisplayUtil.displayLocal(photoImageView, i.getLocalUri());
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the date picker.
        PickerBase pb = datePicker;
        if (pb != null) {
            pb.hide();
        }
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.item_date) {
            datePicker.show();
        } else if (id == R.id.photo) {
            List<Image> is = selectedImages;
            List<String> paths = null;
            String[] selectedPaths = null;
            // Paths stay null when nothing is selected yet, so the selector gets a null array.
            if (is != null && is != null && !is.isEmpty()) {
                paths = new ArrayList<String>();
                for (Image i : is) {
                    paths.add(i.getLocalUri());
                }
            }
            if (paths != null && !paths.isEmpty()) {
                selectedPaths = paths.toArray(new String[paths.size()]);
            }
            Intent intent = SelectImages.createIntentWithPaths(getActivity(), selectedPaths);
            // Single choice, at most one image. The result comes back as request 301.
            SelectImages.setMultiSelect(intent, false);
            SelectImages.setMaxCount(intent, 1);
            startActivityForResult(intent, 301);
        } else if (id == R.id.scan) {
            // The scan result comes back as request 300 with the text in the "text" extra.
            Intent intent = NormalActivity.createScanIntent(getActivity());
            startActivityForResult(intent, 300);
        } else {
            // All other ids go to the superclass handler.
            super.onClick(v);
        }
    }
}
