/*
 * Screen for publishing an expenditure: the user picks a category, a start date, an optional end
 * date, a city and an amount, then chooses from an option popup that triggers sending. Categories
 * come back from a selection activity as JSON and are cached per user, group and message type, and
 * onActivityCreated restores the cached one. The category's extension decides both whether the
 * end-date row is shown and whether an end date goes into the message. clearGridDeleteMode
 * validates the fields before the popup opens, and buildMessage packs them into ActivityData JSON.
 * After a successful send response, the current city text is stored back into the category and
 * cached again, so the next visit restores it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.List;

@FragmentName("PublishExpenditureFragment")
public class PublishExpenditureFragment extends BaseContentFragment implements
        PickerBase.PickerListener, OptionPicker.OnOptionSelectedListener {

    private TextView categoryValueView;

    /**
     * Shown or hidden by bindCategory depending on the category extension.
     */
    private View endTimeItem;

    private TextView startTimeView;
    private TextView cityView;
    private EditText amountEdit;
    private TextView endTimeView;

    /**
     * One picker serves both dates; pickingStartTime tells onConfirm which field to write.
     */
    private DatePickerBase datePicker;

    private Date startTime;
    private Date endTime;
    private RegionData.Area region;
    /** 是否正在选择开始日期 */
    private boolean pickingStartTime;

    /**
     * Null until chosen or restored; hasContent and clearGridDeleteMode treat null as not chosen,
     * while buildMessage dereferences it directly, so it must be set before a message is built.
     */
    private CategoryResp.Category category;

    private OptionPicker optionPopup;

    /**
     * 设置类别
     *
     * @param item 类别以条目显示
     */
    private void bindCategory(CategoryResp.Category item) {
        category = item;
        String extension = category.getExtension();
        // Visible only when the extension is non-empty and differs from
        // String.valueOf(Constants.ToggleFlag.DISABLED); an empty extension hides the row.
        endTimeItem.setVisibility(!StringUtils.isEmpty(extension)
                && !String.valueOf(Constants.ToggleFlag.DISABLED).equals(extension) ?
                View.VISIBLE : View.GONE);
        if(cityView!=null) {
            // The category's value holds the last city saved by onRequestResponse, so restoring a
            // category also restores its city.
            cityView.setText(StringUtils.emptyIfNull(category.getValue()));
        }
        categoryValueView.setText(StringUtils.emptyIfNull(item.getName()));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_expenditure;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.expenditure_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.expenditure_empty_hint;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_expenditure_title;
    }

    @Override
    protected boolean hasContent() {
        // Any one of a chosen category, a start date, a non-blank amount or base content counts as
        // content.
        return category != null || startTime != null || !StringUtils.isEmpty(amountEdit.getText().toString().trim()) || super.hasContent();
    }

    @Override
    protected Message buildMessage(boolean anonymity) {
        Message msgCmd = super.buildMessage(anonymity);
        if (msgCmd == null) {
            return null;
        }
        // onConfirm already rejects an end before the start, but the start can be changed after
        // the end is set, so the pair is checked again here.
        if (endTime != null && endTime.before(startTime)) {
            showShortToast(R.string.meeting_start_before_end_toast);
            return null;
        }
        msgCmd.setType("1111");
        msgCmd.setCategoryId(category.getId());
        msgCmd.setCategoryName(category.getName());
        String address = cityView.getText().toString().trim();

        ActivityData data = new ActivityData();
        // The address is set only when the city text is non-blank.
        if (!StringUtils.isEmpty(address)) {
            data.setAddress(address);
        }
        // parseDouble throws on empty text; the send path reaches here only after
        // clearGridDeleteMode has required a non-empty amount, and the text watcher turns a bare
        // "." into "0.", which parses as 0.0.
        data.setApplyAmount(Double.parseDouble(amountEdit.getText().toString().trim()));
        data.setWipedStartDate(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
        // The end date is sent only when the extension equals ENABLED, even if an end date was
        // picked.
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(category.getExtension())) {
            data.setWipedEndDate(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
        }
        msgCmd.setMsgJson(data.toJson());
        // Each built message gets a fresh random reference id.
        msgCmd.setRefId(MessageManager.randomId());
        return msgCmd;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        resetVoiceInput();
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(ContentQueries.GroupMember.getLatestName(getActivity(),
                groupNumber, getCurrentUserId(), getCurrentUserId())));

        // The lookup is keyed by user, group and message type; null means nothing was saved, so
        // the fields stay blank.
        CategoryResp.Category cachedCategory = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType());
        if (cachedCategory == null) {
            return;
        }
        // 设置小类别
        bindCategory(cachedCategory);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 306:
                    // The category picker returns the category as JSON in the "text" extra; blank
                    // or unparsable data leaves the current category unchanged.
                    String value = data.getStringExtra("text");
                    if (StringUtils.isEmpty(value)) {
                        return;
                    }
                    CategoryResp.Category category = CategoryResp.Category.fromJson(value);
                    if(category==null){
                        return;
                    }
                    // 设置小类别
                    bindCategory(category);

                    // Cached so the next opening of this screen restores it.
                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), category);
                    break;
                case 4097:
                    String city = data.getStringExtra("text");
                    if (StringUtils.isEmpty(city)) {
                        return;
                    }
                    String provinceName = data.getStringExtra("provice_name");
                    region = RegionData.Area.parse(city);
                    // Unparsable region text clears the city field.
                    if (region == null) {
                        cityView.setText("");
                        return;
                    }
                    String cityName = StringUtils.emptyIfNull(region.getArea());
                    if (region != null) {
                        // Avoids repeating the province: if the area name already contains the
                        // province name it is shown alone, otherwise the province is prefixed,
                        // e.g. province "P" with area "Q" shows "PQ".
                        if (StringUtils.isEmpty(provinceName) || cityName.contains(provinceName)) {
                            cityView.setText(cityName);
                        } else {
                            cityView.setText(provinceName + cityName);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Request codes other than these, and results that are cancelled or carry no data, go
            // to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // A null date keeps the picker open and changes nothing.
        if (date == null) {
            return;
        }
        if (pickingStartTime) {
            // A future start date is rejected with a toast, and the picker stays open for
            // correction.
            if (date.after(new Date())) {
                showShortToast(getStringWithArg(R.string.time_fmt_toast, R.string.meeting_start_time));
                return;
            }
            datePicker.hide();
            startTime = date;
            startTimeView.setText(TimeFormatUtil.formatDate(getActivity(), startTime));
        } else {
            // onClick opens the picker for the end date only when a start exists, so these checks
            // normally apply: the end must be neither in the future nor before the start.
            if (startTime != null) {
                if (date.after(new Date())) {
                    showShortToast(getStringWithArg(R.string.time_fmt_toast, R.string.meeting_end_time));
                    return;
                }
                if (date.before(startTime)) {
                    showShortToast(R.string.meeting_end_before_start_toast);
                    return;
                }
            }
            datePicker.hide();
            endTime = date;
            endTimeView.setText(TimeFormatUtil.formatDate(getActivity(), endTime));
        }
    }

    /**
     * Id of the last chosen popup option; a non-zero value makes onRequestResponse call
     * onMessageDone after a successful send.
     */
    private int pendingOptionAction;

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == optionPopup) {
            int action = item.getId();
            switch (action) {
                // Options 0 and 1 both send; option 2 matches no case and does nothing here.
                case 0:
                case 1:
                    doSend();
                    pendingOptionAction = item.getId();
                    break;
            }
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // Request id 1026 is the send response handled here; other ids go to the base class.
            case 1026:
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                // A missing response or a code other than 1 counts as failure, and the server
                // message is shown.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                if (pendingOptionAction != 0) {
                    List<Message> messages = resp.getMessages();
                    // The first returned message, or null if the list is empty, is handed to
                    // onMessageDone.
                    Message m = Utility.isNotEmpty(messages) ? messages.get(0) : null;
                    onMessageDone(m);
                }
                if (category != null) {
                    // The city currently shown is saved into the category so bindCategory can
                    // refill it later.
                    category.setValue(cityView.getText().toString().trim());
                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), category);
                }
                break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    @Override
    public void onKeyboardShown(int softKeyboardVisibleHeight) {
        super.onKeyboardShown(softKeyboardVisibleHeight);
        // Closes the date picker when the soft keyboard appears.
        datePicker.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both date rows break out of the switch to reach the shared datePicker.show at the
            // end; every other case returns before it.
            case R.id.start_time_item:
                pickingStartTime = true;
                break;

            case R.id.end_time_item:
                pickingStartTime = false;
                // An end date cannot be picked before a start date exists, and the picker is not
                // shown.
                if (startTime == null) {
                    showShortToast(R.string.meeting_start_time_toast);
                    return;
                }
                // Preloads the picker with the existing end date, or with the start date when no
                // end is set.
                Date time = endTime;
                if (time == null) {
                    time = startTime;
                }
                datePicker.setDate(time);
                break;

            case R.id.category_type_view: {
                Intent intent = NormalActivity.getCategorySelectIntent(getActivity(), groupNumber);
                startActivityForResult(intent, 306);
                return;
            }
            case R.id.city_item: {
                Intent intent = NormalActivity.getRegionSelectIntent(getActivity(), "1", null, getString(R.string.select_province));
                intent.putExtra("message_type", messageType);
                startActivityForResult(intent, 4097);
                return;
            }

            case R.id.title_right_img_btn:
                // The popup opens only after every required field passes validation.
                if (!clearGridDeleteMode()) {
                    return;
                }

                // Built once and reused; onDestroyView dismisses it and drops the reference.
                if (optionPopup == null) {
                    optionPopup = new OptionPicker(getActivity());
                    optionPopup.setOnOptionSelectedListener(this);
                    optionPopup.addOption(0, R.string.publish_expenditure_increased);
                    optionPopup.addOption(1, R.string.submit);
                    optionPopup.addOption(2, R.string.cancel);
                }
                optionPopup.show();
                return;
            default:
                super.onClick(v);
                return;
        }
        datePicker.show();
    }

    private boolean clearGridDeleteMode() {
        // Checks fields in order — category, start date, then the end date if the extension equals
        // ENABLED, then the amount — and the first missing one gets a toast. Example: with a
        // category and start set, extension ENABLED and no end date, hintRes becomes
        // meeting_end_time and false is returned.
        int hintRes;
        if (category == null) {
            hintRes = R.string.trad_type;
        } else if (startTime == null) {
            hintRes = R.string.meeting_start_time;
        } else if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(category.getExtension())) {
            if (endTime == null) {
                hintRes = R.string.meeting_end_time;
            } else if (!StringUtils.isEmpty(amountEdit.getText().toString().trim())) {
                return true;
            } else {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contract_amount));
                return false;
            }
        } else {
            if (!StringUtils.isEmpty(amountEdit.getText().toString().trim())) {
                return true;
            } else {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contract_amount));
                return false;
            }
        }
        // Reached only when hintRes was set, i.e. a selection field is missing; a missing amount
        // returns earlier with its own input toast.
        showShortToast(getStringWithArg(R.string.please_select_fmt_toast, hintRes));
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        args.getString("time");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (optionPopup != null) {
            // Cleared so that a recreated view builds a new popup for its activity.
            optionPopup.dismiss();
            optionPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //第一项
        View categoryItem = view.findViewById(R.id.category_type_view);
        categoryItem.setOnClickListener(this);
        // Each row layout reuses the same key and value ids, so every lookup is scoped to its row
        // view.
        TextView key = (TextView) categoryItem.findViewById(R.id.key);
        key.setText(R.string.trad_type);
        categoryValueView = (TextView) categoryItem.findViewById(R.id.value);
        categoryValueView.setHint(R.string.hint_should);

        //第二项
        View startTimeItem = view.findViewById(R.id.start_time_item);
        startTimeItem.setOnClickListener(this);
        key = (TextView) startTimeItem.findViewById(R.id.key);
        key.setText(R.string.meeting_start_time);
        startTimeView = (TextView) startTimeItem.findViewById(R.id.value);
        startTimeView.setHint(R.string.hint_should);

        //第三项
        endTimeItem = view.findViewById(R.id.end_time_item);
        endTimeItem.setOnClickListener(this);
        key = (TextView) endTimeItem.findViewById(R.id.key);
        key.setText(R.string.meeting_end_time);
        endTimeView = (TextView) endTimeItem.findViewById(R.id.value);
        endTimeView.setHint(R.string.hint_should);

        //第四项

        amountEdit = (EditText) view.findViewById(R.id.amount);
        amountEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Keeps at most two decimals by cutting the text two characters after the
                    // point, e.g. "12.345" becomes "12.34", with the cursor moved to the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        amountEdit.setText(s);
                        amountEdit.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the point.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    amountEdit.setText(s);
                    amountEdit.setSelection(2);
                }

                // A leading zero is dropped unless a point follows it, e.g. "05" becomes "5" while
                // "0.5" stays; each setText call triggers this watcher again on the new text.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        s = s.toString().substring(1);
                        amountEdit.setText(s);
                        amountEdit.setSelection(amountEdit.getText().length());
                    }
                }
            }
        });
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // The picker starts at the current time until a date row preloads it.
        datePicker.setDate(new Date());
        View v = view.findViewById(R.id.city_item);
        key = (TextView) v.findViewById(R.id.key);
        key.setText(R.string.publish_expenditure_city);
        v.setOnClickListener(this);
        cityView = (TextView) v.findViewById(R.id.value);
        cityView.setHint(R.string.hint_should);
    }

}
