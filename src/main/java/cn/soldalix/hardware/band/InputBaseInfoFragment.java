/*
 * Collects a user's name, sex, birthday, height, weight and school before a device is bound, then
 * hands the data on as JSON to ConnectVBandFragment. onCreate reads the launch flags and
 * onViewCreated builds the rows and the date picker. onActivityCreated prefills the form from the
 * JSON argument, then requests the user's server data, which fills the form only if no JSON data
 * was parsed. Sex and birthday are sent to the server as soon as they are picked; height and
 * weight come back from an editor screen, and school from SelectBandSchoolFragment, through
 * onActivityResult. The next-step button checks the form, writes it into baseInfoRequest and
 * starts the next screen.
 */
package cn.soldalix.hardware.band;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.EditStudentHeightOrWeightFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 填写基本信息
 */
@FragmentName("InputBaseInfoFragment")
public class InputBaseInfoFragment extends TitleBarFragment implements OptionPicker.OnOptionSelectedListener, PickerBase.PickerEventListener {
    @SimpleAutowire("userId")
    protected String mUserId;
    @SimpleAutowire("text")
    private String mJson;
    @SimpleAutowire("school_id")
    private String mSchoolId;
    protected TextView nameView;
    protected TextView sexView;
    protected TextView birthdayView;
    protected TextView heightView;
    protected TextView weightView;
    /**
     * The user parsed from mJson. When non-null it stops later server data from overwriting the
     * form, and on next step it is reused and filled from the form.
     */
    private BandRequest.BandUser baseInfoRequest;
    private OptionPicker sexPicker;
    private DatePicker datePicker;
    /**
     * 0 means unset and shows an empty sex row; a value equal to Constants.OrderState.FIRST shows
     * the male label, and any other value the female label.
     */
    private int sex;
    private boolean fromEverySport;
    private boolean cancelBleConnect;
    /**
     * Candidate schools, taken from the json_string argument or from the prefilled user, and
     * passed to SelectBandSchoolFragment for picking.
     */
    private List<GroupRelationInfo.School> schools;
    private String schoolsJson;
    private TextView schoolView;
    private GroupRelationInfo.School selectedSchool;
    private boolean fromVBadge;
    private String isStudentPushScreen;
    private String actionType;

    protected Date birthDate;
    protected TextView sectionTitleView;

    /**
     * Only sex, birthday, height and weight must be non-blank; the name is not checked.
     */
    private boolean isInputComplete() {
        if (StringUtil.isEmpty(sexView.getText().toString().trim()) || StringUtil.isEmpty(birthdayView.getText().toString().trim()) || StringUtil.isEmpty(heightView.getText().toString().trim()) || StringUtil.isEmpty(weightView.getText().toString().trim())) {
            return false;
        }
        return true;
    }

    private String getBindDeviceTitle() {
        // Action type "13" picks the badge name, "14" the jumping rope name, and any other value,
        // null included, the band name for the title.
        if ("13".equals(actionType)) {
            return getStringWithArg(R.string.bind_device_fmt, R.string.device_badge);
        } else if ("14".equals(actionType)) {
            return getStringWithArg(R.string.bind_device_fmt, R.string.connect_jumping_rope_title);
        }
        return getStringWithArg(R.string.bind_device_fmt, R.string.device_band);
    }

    public static Intent newIntent(Context context, String json, String schoolId, String userId, String actionType) {
        Intent i = TitleBarFragment.newNormalIntent(context, InputBaseInfoFragment.class);
        ArgumentInjector.injectIntent(i, InputBaseInfoFragment.class, json, schoolId, userId, actionType);
        return i;
    }

    /**
     * 用传入的手环用户数据填充表单
     *
     * @param baseInfoRequest 手环用户数据
     */
    private void onSingleSelected(BandRequest.BandUser baseInfoRequest) {
        nameView.setText(StringUtil.nullToEmpty(baseInfoRequest.name));
        // A missing sex defaults to 1 here, whereas fillUserData leaves it at 0 (unset).
        Integer sex = baseInfoRequest.sex;
        if (sex == null) {
            sex = 1;
        }
        this.sex = sex;
        sexView.setText(sex == 0 ? "" : getString(Constants.OrderState.FIRST.intValue() == sex ? R.string.sex_man : R.string.sex_woman));
        String birthDay = baseInfoRequest.birthDay;
        if (!StringUtil.isEmpty(birthDay)) {
            birthDate = TimeFormatUtil.parseDate(getActivity(), birthDay);
            // A value longer than 12 characters is cut to its first 11, so a 19-character
            // date-time keeps only its leading part; values of 12 or fewer characters are shown
            // whole.
            birthdayView.setText(birthDay.length() > 12 ? birthDay.substring(0, 11) : birthDay);
        }

        heightView.setText(StringUtil.nullToEmpty(baseInfoRequest.height == null ? "" : baseInfoRequest.height + getString(R.string.unit_of_length)));
        weightView.setText(StringUtil.nullToEmpty(baseInfoRequest.weight == null ? "" : baseInfoRequest.weight + getString(R.string.unit_of_weight)));
        // Replaces any schools parsed from the json_string argument, even with null, before the
        // school row is decided.
        schools = baseInfoRequest.schools;
        if (Utility.isNotEmpty((Collection) schools)) {
            if (schools.size() == 1) { // 只有一个学校时隐藏学校选项
                View view = getView();
                view.findViewById(R.id.item_school).setVisibility(View.GONE);

            } else {
                GroupRelationInfo.School s = schools.get(0);
                schoolView.setText(s.name);
            }
            // The first school becomes the submitted school whether or not the row is shown; a
            // later pick in onActivityResult replaces it.
            mSchoolId = String.valueOf(schools.get(0).id);
        }
    }

    /**
     * Fills the form from server user data with the same display rules as onSingleSelected, except
     * that a missing sex stays 0 (unset) and the schools come from the field, not from the data.
     */
    private void fillUserData(UserBaseInfoResp.UserBaseData baseInfo) {
        nameView.setText(StringUtil.nullToEmpty(baseInfo.getName()));
        Integer sex = baseInfo.sex;
        if (sex == null) {
            sex = 0;
        }
        this.sex = sex;
        sexView.setText(sex == 0 ? "" : getString(Constants.OrderState.FIRST.intValue() == sex ? R.string.sex_man : R.string.sex_woman));
        String birthDay = baseInfo.birthDay;
        if (!StringUtil.isEmpty(birthDay)) {
            birthDate = TimeFormatUtil.parseDate(getActivity(), birthDay);
            birthdayView.setText(birthDay.length() > 12 ? birthDay.substring(0, 11) : birthDay);
        }
        heightView.setText(StringUtil.nullToEmpty(baseInfo.height == null ? "" : baseInfo.height + getString(R.string.unit_of_length)));
        weightView.setText(StringUtil.nullToEmpty(baseInfo.weight == null ? "" : baseInfo.weight + getString(R.string.unit_of_weight)));

        if (Utility.isNotEmpty((Collection) schools)) {
            if (schools.size() == 1) { // 只有一个学校时隐藏学校选项
                View view = getView();
                view.findViewById(R.id.item_school).setVisibility(View.GONE);

            } else {
                GroupRelationInfo.School s = schools.get(0);
                schoolView.setText(s.name);
            }
            mSchoolId = String.valueOf(schools.get(0).id);
        }
    }

    /**
     * Saves sex and/or birthday right away; a null argument leaves that field out of the request.
     * A user id that does not parse as a long is skipped silently and the request is still sent,
     * with a loading dialog shown meanwhile.
     */
    private void submitBaseInfo(Integer sex, Date birthDate) {
        CategorySubmitReq submitReq = new CategorySubmitReq();

        CategorySubmitReq.CategoryItemReq userInfo = new CategorySubmitReq.CategoryItemReq();
        try {
            userInfo.setUserId(Long.valueOf(mUserId));
        } catch (Exception ignored) {
        }
        if (sex != null) {
            userInfo.setSex(String.valueOf(sex));
        }
        if (birthDate != null) {
            userInfo.setBirthDay(TimeFormatUtil.formatGmtDateTime(getActivity(), this.birthDate));
        }
        userInfo.setType("1");
        submitReq.addItem(userInfo);

        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        new UserManager(getActivity()).sendRegisterWithText(submitReq, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Runs when the date picker is confirmed: it shows and stores the chosen date, then submits it
     * with sex null so only the birthday is sent. Nothing happens if the picker was never set up
     * or yields no date.
     */
    @Override
    public void onConfirm() {
        PickerBase picker = datePicker;
        if (picker == null) {
            return;
        }
        picker.hide();
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        birthdayView.setText(TimeFormatUtil.formatDate(getActivity(), date));
        birthDate = date;
        submitBaseInfo(null, birthDate);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == sexPicker) {
            sex = item.getId();
            submitBaseInfo(sex, birthDate);
            CharSequence text = item.getText();
            sexView.setText(text);
        }
    }

    @Override
    protected void onLeftButtonClicked(View view, int type) {
        super.onLeftButtonClicked(view, type);
    }

    @Override
    protected void handleResponse(Response response) {
        Object o;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 10:
                dismissProgress();
                o = response.getData();
                BaseResp baseResp = (BaseResp) o;
                if (baseResp != null && baseResp.getCode() == 1) {
                    return;
                }
                break;
            case 20:
                o = response.getData();
                UserBaseInfoResp resp = ((UserBaseInfoResp) o);
                if (resp != null && resp.getCode() == 1) {
                    UserBaseInfoResp.UserBaseData baseInfo = resp.getUser();
                    if (baseInfo == null) {
                        return;
                    }
                    if (baseInfoRequest == null) {
                        fillUserData(baseInfo);
                    }
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;

        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);


    }

    /**
     * True only for the literal texts "0" and "0.0", so the editor opens empty instead of showing
     * a zero; "0.00" is not matched.
     */
    public boolean isZeroValue(String value) {
        if ("0".equals(value) || "0.0".equals(value)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtil.isNotEmpty(schoolsJson)) {
            schools = Utility.parseArrayList(schoolsJson, GroupRelationInfo.School.class);
        }
        // Gson returns null for a null or empty mJson, which skips the prefill.
        baseInfoRequest = GsonUtil.getGson().fromJson(mJson, BandRequest.BandUser.class);
        if (baseInfoRequest != null) {
            onSingleSelected(baseInfoRequest);
        }

        ensureHandler();
        requestUserInfo();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            String text;
            TextView textView = null;
            switch (requestCode) {
                case 1:
                case 2:
                    text = data.getStringExtra("text");
                    if (StringUtil.isEmpty(text)) {
                        return;
                    }
                    if (requestCode == 1) {
                        textView = heightView;
                        text = text + getString(R.string.unit_of_length);
                    } else {
                        textView = weightView;
                        text = text + getString(R.string.unit_of_weight);
                    }
                    break;
                case 3:
                    selectedSchool = (GroupRelationInfo.School) data.getSerializableExtra("select_school");
                    if (selectedSchool == null) {
                        return;
                    }
                    mSchoolId = String.valueOf(selectedSchool.id);
                    textView = schoolView;
                    text = selectedSchool.name;
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }
            textView.setText(text);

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
        int viewId = v.getId();
        // Any open date picker is closed first, whichever row was tapped.
        if (datePicker.isShowing()) {
            datePicker.hide();
        }
        if (viewId == R.id.item_sex) {
            // The sex picker is created on first use and kept for later taps.
            if (sexPicker == null) {
                sexPicker = Utility.createOptionPicker(getActivity(), this);
            }
            sexPicker.show();

        } else if (viewId == R.id.item_birthday) {
            datePicker.show();

        } else if (viewId == R.id.item_height) {
            String unit = getString(R.string.unit_of_length);
            // The unit suffix is stripped before editing because onActivityResult appends it
            // again; request code 1 marks a height result.
            String text = heightView.getText().toString().replace(unit, "");
            if (isZeroValue(text)) {
                text = "";
            }
            Intent i = EditStudentHeightOrWeightFragment.newIntent(getActivity(), mUserId, text, R.string.unit_of_length, getStringWithArg(R.string.hint_input_what, R.string.band_height), 1, 3);
            startActivityForResult(i, 1);

        } else if (viewId == R.id.item_weight) {
            String unit = getString(R.string.unit_of_weight);
            // The same stripping applies as for height, with request code 2 marking a weight
            // result.
            String text = weightView.getText().toString().replace(unit, "");
            if (isZeroValue(text)) {
                text = "";
            }
            Intent i = EditStudentHeightOrWeightFragment.newIntent(getActivity(), mUserId, text, R.string.unit_of_weight, getStringWithArg(R.string.hint_input_what, R.string.band_weight), 2, 3);
            startActivityForResult(i, 2);

        } else if (viewId == R.id.title_right_btn) {
            if (!isInputComplete()) {
                showShortToast(R.string.input_base_info_toast);
                return;
            }
            // 创建网络请求数据
            if (baseInfoRequest == null) {
                baseInfoRequest = new BandRequest.BandUser();
            }
            // Reuses the prefilled object, so fields not on the form, such as schools, are still
            // in the JSON passed on.
            baseInfoRequest.name = UIAction.getTrimmedText(nameView);
            baseInfoRequest.sex = sex;
            baseInfoRequest.birthDay = UIAction.getTrimmedText(birthdayView);
            String heightStr = UIAction.getTrimmedText(heightView);
            heightStr = heightStr.replace(getString(R.string.unit_of_length), "");
            // Parsing through Double accepts a decimal such as "165.5" and truncates it to 165.
            baseInfoRequest.height = Double.valueOf(heightStr).intValue();
            String weightStr = UIAction.getTrimmedText(weightView);
            weightStr = weightStr.replace(getString(R.string.unit_of_weight), "");
            baseInfoRequest.weight = Double.valueOf(weightStr).intValue();
            mJson = GsonUtil.getGson().toJson(baseInfoRequest);
            // The flags read in onCreate are forwarded under the same keys, and finishCurrent is
            // called after the next screen is started.
            final Intent intent = ConnectVBandFragment.newIntent(getActivity(), mUserId, mSchoolId, null, mJson, isStudentPushScreen);
            intent.putExtra("cancle_ble_connect", cancelBleConnect);
            intent.putExtra("extra_from_every_sport", fromEverySport);
            intent.putExtra("from_vbadge", fromVBadge);
            intent.putExtra("action_type", actionType);
            startActivity(intent);

            finishCurrent();

        } else if (viewId == R.id.item_school) {
            // The picker opens only when there are schools to choose from; its result comes back
            // under request code 3.
            if (Utility.isNotEmpty((Collection) schools)) {
                SelectBandSchoolFragment.start(this, 3, (ArrayList) schools);
            }

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing key defaults to cancelling the BLE connection and to false for the other
        // flags; json_string holds the school list parsed in onActivityCreated.
        cancelBleConnect = arguments.getBoolean("cancle_ble_connect", true);
        fromEverySport = arguments.getBoolean("extra_from_every_sport", false);
        schoolsJson = arguments.getString("json_string");
        fromVBadge = arguments.getBoolean("from_vbadge", false);
        isStudentPushScreen = arguments.getString("is_student_push_screen");
        actionType = arguments.getString("action_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getBindDeviceTitle());
        UIAction.setRightTitleButton(view, R.string.next_step, this);

        // 个人信息
        nameView = findBarText(R.id.item_name, R.string.student_name);
        sexView = setupTextView(R.id.item_sex, R.string.student_sex, false);
        birthdayView = setupTextView(R.id.item_birthday, R.string.band_birthday, false);
        heightView = setupTextView(R.id.item_height, R.string.band_height, false);
        weightView = setupTextView(R.id.item_weight, R.string.band_weight, false);
        // The school row is optional in the layout, so schoolView stays null when it is absent.
        if (view.findViewById(R.id.item_school) != null) {
            schoolView = setupTextView(R.id.item_school, R.string.school, false);
        }

        // The date picker starts at the current date and does not allow future dates.
        datePicker = (DatePicker) findViewInRoot(R.id.date_picker);
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(false);

        sectionTitleView = (TextView) findViewInRoot(R.id.section_title);
        sectionTitleView.setText(R.string.band_base_info);
        sectionTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected int popFragment() {
        return R.layout.connect_band;
    }

    /**
     * Protected so that subclasses can replace how the user's server data is fetched.
     */
    protected void requestUserInfo() {
        new UserManager(getActivity()).getUserData2(mUserId, new WeakRefResponseListener(this));
    }
}
