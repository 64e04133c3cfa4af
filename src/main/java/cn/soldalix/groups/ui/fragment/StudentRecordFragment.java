/*
 * Shows one contact's student profile and archive, and lets the user edit it when the role allows.
 * onCreate reads the contact, role, school and archive ids from the arguments and derives the
 * editable flag. onViewCreated binds the views and registers a local broadcast receiver.
 * onActivityCreated then runs popFragment, which wires the rows, shows any cached profile and
 * requests a fresh one. Server replies reach onResponse, keyed by request id. Picker choices and
 * the done button send changes through submitRecord. Results from the edit screens either update a
 * row directly or trigger a reload. The shared fields studentInfo, studentRecord, sexValue,
 * isStayValue and birthDate carry state between these paths.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.student_records.SelectStudenPositionFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.PersonalArchive;
import cn.soldalix.groups.logic.transport.data.UserProfileData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 学生档案
 */
@FragmentName("StudentRecordFragment")
public class StudentRecordFragment extends BaseFragment implements View.OnClickListener, PickerBase.PickerEventListener,
		OptionPicker.OnOptionSelectedListener, Handler.Callback {
	/**
	 * Raw role argument; init compares it with the string form of Constants.ToggleFlag.ENABLED to
	 * set editable.
	 */
	private String role;
	/**
	 * Date last taken from the server birthday or from the date picker; the done button formats it
	 * and compares it with birthday to detect a change.
	 */
	private Date birthDate;
	/**
	 * Birthday string exactly as the server sent it, kept for the unchanged check in onClick.
	 */
	private String birthday;
	/**
	 * Current ID card text, replaced by edit results with request code 1 and compared with the
	 * server value on the done button.
	 */
	private String idCard;
	private String contactName;
	/**
	 * True only when role matches the enabled flag; popFragment reads it to decide whether rows
	 * show arrows and take clicks.
	 */
	private boolean editable;
	private String contactId;
	private String schoolId;
	/**
	 * Last non-empty text returned for the target or interest screens.
	 */
	private String extraText;
	/**
	 * Archive id from the arguments; it is passed to every load and edit screen and also forms
	 * part of the cache file name.
	 */
	private String archiveId;

	/**
	 * Both option pickers are created lazily on first use and then reused.
	 */
	private OptionPicker sexPopup;
	private OptionPicker yesNoPopup;
	private DatePickerBase datePicker;
	/**
	 * Non-null only while registered, so register and unregister are each safe to call twice.
	 */
	private UIAction.CommonReceiver modifyReceiver;

	/**
	 * Zero means no value chosen; submitRecord omits a zero field and the done button refuses to
	 * submit it.
	 */
	private int sexValue;
	/**
	 * 1 for yes and 2 for no, following the mapping in onOptionSelected; 0 means not chosen.
	 */
	private int isStayValue;
	private TextView nameText;
	private TextView nationText;
	private TextView registrationText;
	private TextView idCardText;
	private TextView sexText;
	private TextView isStayText;
	private TextView birthdayText;
	private TextView shoeText;
	private TextView heightText;
	private TextView weightText;
	private TextView weightIndexText;
	private TextView coatSizeText;
	private TextView trousersSizeText;
	private TextView interestSpecialtyText;
	private TextView targetText;
	private TextView schoolJobText;
	private TextView classJobText;
	private LinearLayout archiveLayout;

	/**
	 * Last user record bound from a successful response, or null if that response had no user; the
	 * done button and several row handlers return early while it is null.
	 */
	private CategorySubmitReq.CategoryItemReq studentInfo;
	/**
	 * Archive parsed from studentInfo; it is replaced only when a later archive string parses, so
	 * an empty archive keeps the previous value.
	 */
	private PersonalArchive studentRecord;


	/**
	 * 显示性别选择弹出窗口
	 */
	private void showSexPicker() {
		if (sexPopup == null) {
			sexPopup = new OptionPicker(getActivity());
			sexPopup.setOnOptionSelectedListener(this);
			// Item ids 0 and 1 are translated into Constants.OrderState values in
			// onOptionSelected, not stored directly.
			sexPopup.addItem(0, R.string.sex_man);
			sexPopup.addItem(1, R.string.sex_woman);
		}
		sexPopup.show();
	}

	/**
	 * 显示是否住读选择弹出窗口
	 */
	private void showYesNoPicker() {
		if (yesNoPopup == null) {
			yesNoPopup = new OptionPicker(getActivity());
			yesNoPopup.setOnOptionSelectedListener(this);
			// Option id 0 becomes isStayValue 1 and id 1 becomes 2, so the value 0 can keep
			// meaning "unset".
			yesNoPopup.addItem(0, R.string.yes);
			yesNoPopup.addItem(1, R.string.no);
		}
		yesNoPopup.show();
	}

	private void unregisterModifyReceiver() {
		if (modifyReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(modifyReceiver);
			// Clearing the field lets a later registerModifyReceiver register again after the view
			// is recreated.
			modifyReceiver = null;
		}
	}


	/**
	 * 提交学生信息
	 */
	private void submitRecord(int sexValue, int isStayValue, Date birthDate) {
		CategorySubmitReq request = new CategorySubmitReq();
		CategorySubmitReq.CategoryItemReq studentInfo = new CategorySubmitReq.CategoryItemReq();
		// contactId is non-empty after onCreate, but it must also be numeric, or Long.parseLong
		// throws NumberFormatException.
		studentInfo.setId(Long.parseLong(contactId));

		// 性别
		if (sexValue != 0) {
			studentInfo.setSex(String.valueOf(sexValue));
		}

		// 是否住读
		if (isStayValue != 0) {
			studentInfo.setIsStay(isStayValue);
		}

		// 出生日期
		if (birthDate != null) {
			studentInfo.setBirthDay(TimeFormatUtil.formatDate(getActivity(), birthDate));
		}
		studentInfo.setType("1");
		request.setUser(studentInfo);
		// The dialog is not cancelable; onResponse dismisses it when a reply with request id 10
		// arrives.
		showProgressDialog(R.string.submitting_data, false);
		ensureHandler();
		// The reply comes back through onResponse via a weak-reference listener, which is why
		// onResponse first checks isAdded.
		new UserManager(getActivity()).sendRegisterWithText(request, getCurrentUserId(),  new WeakRefResponseListener(this));
	}

	private void bindStudentInfo(UserProfileData response) {
		// The field is overwritten even with null, so a response without a user disables the done
		// button and the rows that need studentInfo.
		studentInfo = response.getUser();
		if (studentInfo == null) {
			return;
		}
		// 显示联系人名称
		//noinspection ConstantConditions
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(studentInfo.getName()));
		contactName = studentInfo.getName();
		nameText.setText(StringUtils.nullToEmpty(contactName));
		// 身份证
		idCard = studentInfo.getIdcard();
		idCardText.setText(StringUtils.nullToEmpty(idCard));
		// 民族
		nationText.setText(StringUtils.nullToEmpty(studentInfo.getNational()));
		// 户籍
		registrationText.setText(StringUtils.nullToEmpty(studentInfo.getRegistration()));
		// 性别
		sexValue = studentInfo.getSex() == null ? 0 : Integer.parseInt(studentInfo.getSex());
		// 是否住读
		isStayValue = studentInfo.getIsStay() == null ? 0 : studentInfo.getIsStay();
		// Only the two known sex values change the text; any other value leaves the previous label
		// in place.
		if (Constants.OrderState.FIRST.intValue() == sexValue) {
			sexText.setText(getString(R.string.sex_man));
		} else if (Constants.OrderState.SECOND.intValue() == sexValue) {
			sexText.setText(getString(R.string.sex_woman));
		}

		if (1 == isStayValue) {
			isStayText.setText(getString(R.string.yes));
		} else if (2 == isStayValue) {
			isStayText.setText(getString(R.string.no));
		}

		// 出生日期
		birthday = studentInfo.getBirthDay();
		// With no stored birthday, the picker opens on today but birthDate keeps its old value. An
		// unparseable date falls back the same way.
		if (StringUtils.isEmpty(birthday)) {
			datePicker.setDate(new Date());
		} else {
			Date date = TimeFormatUtil.parseDate(getActivity(), birthday);
			if (date != null) {
				birthDate = date;
				datePicker.setDate(birthDate);
				birthdayText.setText(TimeFormatUtil.formatDate(getActivity(), birthDate));
			} else {
				datePicker.setDate(new Date());
			}
		}

		// Recomputes the BMI row from the height and weight texts each time data is bound.
		finishActivity();

		String archive = studentInfo.getArchive();
		// An empty archive string returns early, leaving every archive row and studentRecord as
		// they were before.
		if (StringUtils.isEmpty(archive)) {
			return;
		}

		// When the string is present but does not parse, the archive rows are cleared and
		// studentRecord keeps its old value.
		PersonalArchive studentRecord = PersonalArchive.parseJson(archive);
		if (studentRecord == null) {
			shoeText.setText("");
			coatSizeText.setText("");
			trousersSizeText.setText("");
			interestSpecialtyText.setText("");
			targetText.setText("");
			classJobText.setText("");
			schoolJobText.setText("");

			return;
		}

		this.studentRecord = studentRecord;

		// 鞋码
		CategoryResp.Category category =  this.studentRecord.getShoeSize();
		if (category != null) {
			shoeText.setText(StringUtils.nullToEmpty(category.getName()));
		} else {
			shoeText.setText("");
		}

		// 目标
		targetText.setText(StringUtils.nullToEmpty(studentRecord.getPersonalGoal()));

		// 上衣码
		category = studentRecord.getUniformUpSize();
		if (category != null) {
			coatSizeText.setText(StringUtils.nullToEmpty(category.getName()));
		} else {
			coatSizeText.setText("");
		}

		category = studentRecord.getUniformDownSize();
		if (category != null) {
			trousersSizeText.setText(StringUtils.nullToEmpty(category.getName()));
		} else {
			trousersSizeText.setText("");
		}

		// Hobbies whose status is "d" are dropped, and the filtered list is written back to the
		// record. The JSON later sent to the interest screen therefore excludes them.
		List<CategoryResp.Category> hobbies = studentRecord.getHobbies();
		if (hobbies != null && !hobbies.isEmpty()) {
			List<CategoryResp.Category> hobbiesNew = new ArrayList<>();
			for (CategoryResp.Category c : hobbies) {
				if ("d".equals(c.getStatus())) {
					continue;
				}

				hobbiesNew.add(c);
			}
			studentRecord.setHobbies(hobbiesNew);

			if (!hobbiesNew.isEmpty()) {
				// One remaining hobby shows its name; several show the count through
				// grow_record_item_fmt. For example, three hobbies with one marked "d" leave two,
				// so the format string receives 2.
				int c = hobbiesNew.size();
				if (c == 1) {
					interestSpecialtyText.setText(StringUtils.nullToEmpty(hobbiesNew.get(0).getName()));
				} else {
					interestSpecialtyText.setText(getString(R.string.grow_record_item_fmt, c));
				}
			} else {
				interestSpecialtyText.setText("");
			}

		} else {
			interestSpecialtyText.setText("");
		}

		List<CategoryResp.Category> classJob = studentRecord.getClassPost();
		classJobText.setText(joinCategoryNames(classJob));

		List<CategoryResp.Category> schoolJob = studentRecord.getSchoolPost();
		schoolJobText.setText(joinCategoryNames(schoolJob));
	}

	/**
	 * Joins the names of entries whose status is not "d" with commas. For example, names A (status
	 * "d"), B and C give "B,C". A null or empty list gives "".
	 */
	private String joinCategoryNames(List<CategoryResp.Category> categories) {
		if (categories == null || categories.isEmpty()) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (CategoryResp.Category c : categories) {
			if ("d".equals(c.getStatus())) {
				continue;
			}
			result.append(c.getName());
			result.append(",");
		}

		// Removes the trailing comma added after the last kept name; if every entry was skipped,
		// the builder is empty and stays "".
		if (result.length() > 1) {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Called from onCreate and again after a successful 2056 reply, so a role change is
		// reflected before popFragment runs.
		editable = String.valueOf(Constants.ToggleFlag.ENABLED).equals(role);
	}

	/**
	 * 显示数据
	 */
	private void popFragment() {
		// Returns quietly when the view is gone, for example when a late 2056 reply arrives after
		// the view was destroyed.
		View view = getView();
		if (view == null) {
			return;
		}

		// 设置默认内容
		if (!editable) {// 不可编辑
			view.findViewById(R.id.name_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.nation_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.registration_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.card_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.birthday_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.sex_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.stay_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.weight_index_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.shoe_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.coat_size_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.trousers_size_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.interest_specialty_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.target_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.school_job_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.class_job_arrow).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.student_name_layout).setOnClickListener(this);
			view.findViewById(R.id.student_nation_layout).setOnClickListener(this);
			view.findViewById(R.id.registration_layout).setOnClickListener(this);
			view.findViewById(R.id.student_id_card_layout).setOnClickListener(this);
			view.findViewById(R.id.birthday_layout).setOnClickListener(this);
			view.findViewById(R.id.sex_layout).setOnClickListener(this);
			view.findViewById(R.id.is_stay_layout).setOnClickListener(this);
			view.findViewById(R.id.weight_index_layout).setOnClickListener(this);
			view.findViewById(R.id.shoe_layout).setOnClickListener(this);
			view.findViewById(R.id.coat_size_layout).setOnClickListener(this);
			view.findViewById(R.id.trousers_size_layout).setOnClickListener(this);
			view.findViewById(R.id.interest_specialty_layout).setOnClickListener(this);
			view.findViewById(R.id.target_layout).setOnClickListener(this);
			view.findViewById(R.id.school_job_layout).setOnClickListener(this);
			view.findViewById(R.id.class_job_layout).setOnClickListener(this);

			view.findViewById(R.id.name_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.nation_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.registration_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.card_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.birthday_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.sex_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.stay_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.weight_index_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.shoe_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.coat_size_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.trousers_size_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.interest_specialty_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.target_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.school_job_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.class_job_arrow).setVisibility(View.VISIBLE);

			// The archive section appears only in edit mode and only when an archive id was
			// supplied.
			if (StringUtils.isNotEmpty(archiveId)) {
				archiveLayout.setVisibility(View.VISIBLE);
			}
		}

		// 身高、体重的点击
		view.findViewById(R.id.height_layout).setOnClickListener(this);
		view.findViewById(R.id.weight_layout).setOnClickListener(this);

		// The cache file name combines owner, contact and archive ids. A cached copy is shown only
		// when its code is 1, giving content before the network reply.
		final String ownerId = getCurrentUserId();
		final String file = UserManager.userInfoFileName(ownerId, contactId, archiveId);
		UserProfileData response = Utility.readCacheFile(getActivity(), ownerId, file, UserProfileData.class);
		// 缓存不为空
		if (response != null && response.getCode() == 1) {
			bindStudentInfo(response);
		}

		// A fresh request is always sent, even when the cache was bound; its reply rebinds through
		// onResponse.
		loadRecord();
	}

	/**
	 * 根据身高、体重计算并显示BMI
	 */
	private void finishActivity() {
		// Computes and shows the BMI; the result is blank when either height or weight text is
		// empty.
		String heightStr = heightText.getText().toString();
		String weightStr = weightText.getText().toString();
		if (StringUtils.isEmpty(heightStr) || StringUtils.isEmpty(weightStr)) {
			weightIndexText.setText("");
			return;
		}

		// 计算BMI
		double weightFloat = Float.parseFloat(weightStr);
		double heightFloat = Double.parseDouble(heightStr) / 100;
		// Worked example: 160 cm and 50 kg give 50 / 1.6² = 50 / 2.56 ≈ 19.53. "#.#" formats this
		// as 19.5, which falls in the 18.5–25 band.
		double d = weightFloat / Math.pow(heightFloat, 2);
		DecimalFormat df = new DecimalFormat("#.#");

		String result;

		// The warning colour is the default; only the 18.5–25 band switches to the normal
		// secondary colour.
		weightIndexText.setTextColor(getResources().getColor(R.color.text_warn));

		if (d < 18.5) {
			result = getString(R.string.student_weight_1);

		} else if (d >= 18.5 && d < 25) {
			result = getString(R.string.student_weight_2);
			weightIndexText.setTextColor(getResources().getColor(R.color.second_text_color));

		} else if (d >= 25 && d < 30) {
			result = getString(R.string.student_weight_3);

		} else if (d >= 30 && d < 35) {
			result = getString(R.string.student_weight_4);

		} else if (d >= 35 && d < 40) {
			result = getString(R.string.student_weight_5);

		} else {
			result = getString(R.string.student_weight_6);
		}

		// The final text combines the one-decimal BMI with the category label through
		// student_weight_fmt.
		result = getString(R.string.student_weight_fmt, df.format(d), result);
		weightIndexText.setText(result);
	}

	private void registerModifyReceiver() {
		// The receiver gets this fragment as a Handler.Callback and message code 1, the case that
		// handleMessage turns into loadRecord.
		if (modifyReceiver == null) {
			modifyReceiver = new UIAction.CommonReceiver(this, new Handler(this),
					1, "cn.soldalix.classtree.action.MODIFY_INFO");
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.soldalix.classtree.action.MODIFY_INFO");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(modifyReceiver, intentFilter);
		}
	}

	private void loadRecord() {
		ensureHandler();
		// Uses the application context and this fragment's weak listener; the reply is handled in
		// onResponse like the initial load.
		new UserManager(getActivity().getApplicationContext()).getUserInfo2(
				getCurrentUserId(), contactId, archiveId, new WeakRefResponseListener(this));
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.student_record, container, false);
	}

	@Override
	public void onConfirm() {
		// Date picker confirm: hides the picker and, if a date was picked, submits only the
		// birthday, sending 0 for sex and boarding so those fields are omitted.
		if (datePicker == null) {
			return;
		}
		datePicker.hide();
		Date pickerDate = datePicker.getDate();
		if (pickerDate == null) {
			return;
		}
		birthDate = pickerDate;
		submitRecord(0, 0, birthDate);
	}

	@Override
	public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
		// The picker instance tells which popup fired. Each choice updates the shared field and
		// immediately submits just that field.
		if (picker == sexPopup) {
			int index = item.getId();
			if (index == 0) {
				sexValue = Constants.OrderState.FIRST;
			} else if (index == 1) {
				sexValue = Constants.OrderState.SECOND;
			}
			submitRecord(sexValue, 0, null);

		} else if (picker == yesNoPopup) {
			int index = item.getId();
			if (index == 0) {
				isStayValue = 1;

			} else if (index == 1) {
				isStayValue = 2;
			}
			submitRecord(0, isStayValue, null);
		}
	}


	@Override
	public void onResponse(Response response) {
		// Network replies can arrive after the fragment is detached, so nothing is touched unless
		// it is still added.
		if (!isAdded()) {
			return;
		}

		switch (response.getRequestInfo().getRequestId()) {

			// On success nothing is refreshed here; on failure the server message is shown.
			case 10:// 提交学生信息
				dismissProgress();
				BaseResp baseResp = (BaseResp) response.getData();
				if (baseResp != null && baseResp.getCode() == 1) {

				} else {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				}
				break;

			// A successful profile reply is bound like the cached one; the progress dialog is not
			// dismissed in this case.
			case 12:// 查看联系人的学生信息
				UserProfileData userProfileData = (UserProfileData) response.getData();
				if (userProfileData != null && userProfileData.getCode() == 1) {
					bindStudentInfo(userProfileData);
				} else {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				}
				break;


			// On success, editable is recomputed and popFragment rebuilds the rows and reloads the
			// profile.
			case 2056:
				dismissProgress();
				GroupResp baseNonMemberResp = (GroupResp) response.getData();

				if (baseNonMemberResp != null && baseNonMemberResp.getCode() == 1) {
					init();
					popFragment();
				} else if (baseNonMemberResp != null) { // 状态码为14，该联系人不存在
					int errorCode = baseNonMemberResp.getCode();
					String errorMsg = baseNonMemberResp.getMsg();
					// A non-success code shows a message only when it is 14; an empty server
					// message is replaced with the local "person not found" string.
					if (14 == errorCode) {
						if (StringUtils.isEmpty(errorMsg)) {
							errorMsg = getString(R.string.person_info_un_existed);
						}
						showMessage(errorMsg);
					}
				} else {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				}

				break;


			// Only failures are reported; a successful reply changes nothing on screen.
			case 2055:
				dismissProgress();
				GroupResp baseNonMemResp = (GroupResp) response.getData();
				if (baseNonMemResp != null && baseNonMemResp.getCode() == 1) {

				} else {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				}
				break;

			default:
				super.onResponse(response);
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false in every case leaves the message unconsumed.
		if (!isAdded()) {
			return false;
		}
		switch (msg.what) {
			// Message 1 comes from the modify-info broadcast receiver and reloads the profile from
			// the server.
			case 1:
				// 更新档案
				loadRecord();
				break;
			default:
				break;
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onViewCreated, so all TextViews and the date picker are bound before
		// popFragment reads them.
		popFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}

		// Cancelled or failed results go to the base class and change nothing here.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
			case 1://学生身份证
				if (data == null) {
					return;
				}
				// The edited ID card value is kept in idCard, so the done button sees it as a
				// change from the server value.
				idCard = data.getStringExtra("text");
				//noinspection ConstantConditions
				idCardText.setText(idCard);
				break;

			case 6://学生户籍
				if (data == null) {
					return;
				}
				String registration = data.getStringExtra("text");
				//noinspection ConstantConditions
				registrationText.setText(registration);
				break;

			case 7:// 学生目标
			case 10:// 我的兴趣特长
				if (data == null) {
					return;
				}

				// An empty text is ignored. Request code 10 writes to the interest row and 7 to
				// the target row.
				extraText = data.getStringExtra("text");
				if (StringUtils.isEmpty(extraText)) {
					return;
				}

				(requestCode == 10 ? interestSpecialtyText : targetText).setText(extraText);
				break;

			case 2:
			case 3:
			case 4:// 鞋码
			case 8:// 上衣码
			case 9:// 裤子码
			case 13:// 学生民族
				// These codes request a fresh profile, then fall through into the name case. That
				// case applies a non-empty "text" extra to the name row.
				ensureHandler();
				new UserManager(getActivity()).getUserInfo2(
						getCurrentUserId(), contactId, archiveId, new WeakRefResponseListener(this));
				// 刷新后继续按姓名处理
			case 5:// 学生姓名
				// Reached directly for request code 5 and by fall-through from the refresh codes
				// above.
				if (data == null) {
					return;
				}

				contactName = data.getStringExtra("text");
				//noinspection ConstantConditions
				if (StringUtils.isEmpty(contactName)) {
					return;
				}

				nameText.setText(contactName);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCancel() {
		if (datePicker == null) {
			return;
		}
		datePicker.hide();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The date picker is shown only for the birthday row; any other click hides it first.
		if (id == R.id.birthday_layout) {
			if (datePicker != null) {
				datePicker.show();
			}
		} else {
			if (datePicker != null) {
				datePicker.hide();
			}
		}

		if (id == R.id.title_left_img_btn) {
			Intent intent = new Intent();
			setResultAndFinish(intent);
		} else if (id == R.id.title_right_img_btn) {// 右上角完成按钮

			// Done button: nothing happens until a profile has been bound.
			if (studentInfo == null) {
				return;
			}

			String date = null;
			if (birthDate != null) {
				date = TimeFormatUtil.formatDate(getActivity(), birthDate);
			}

			// If ID card, sex, boarding and birthday all equal the server values, the screen
			// closes without submitting.
			if (StringUtils.isEqual(idCard, studentInfo.getIdcard())
					&& StringUtils.isEqual(String.valueOf(sexValue), studentInfo.getSex())
					&& (isStayValue == studentInfo.getIsStay().intValue())
					&& StringUtils.isEqual(date, birthday)) {
				finishCurrent();
				return;
			}

			// Otherwise all three required values must be set; the checks run in order birthday,
			// sex, boarding, and the first missing one shows its toast.
			if (StringUtils.isEmpty(date)) {
				showShortToast(R.string.please_input_birth);
				return;

			} else if (sexValue == 0) {
				showShortToast(R.string.please_input_sex);
				return;

			} else if (isStayValue == 0) {
				showShortToast(R.string.please_input_stay);
				return;

			} else {
				submitRecord(sexValue, isStayValue, birthDate);
				return;
			}

		} else if (id == R.id.student_name_layout) {// 学生
			if (studentInfo == null) {
				return;
			}

			// The name editor is started without a result code, so this fragment does not read its
			// result directly.
			Intent intent = NormalActivity.getEditNameIntent(getActivity(), contactId);
			intent.putExtra("IS_EDIT", true);
			EditSingleText.putTextExtras(intent, getString(R.string.user_base_info_modify_name_title),
					contactName, getString(R.string.user_base_info_name_hint), R.string.user_base_info_name_hint,
					getString(R.string.user_base_info_name_hint), 1, true, EditUserNameFragment.MAX_LENGTH);
			startActivity(intent);

		} else if (id == R.id.registration_layout) {// 户籍
			if (studentInfo == null) {
				return;
			}
			Intent intent = NormalActivity.getEditRegistrationIntent(getActivity(), contactId);
			// Registration edits return with request code 6, which onActivityResult writes
			// straight into the registration row.
			EditSingleText.putTextExtras(intent, getString(R.string.student_registration_num),
					studentInfo != null ? studentInfo.getRegistration() : "", getString(R.string.please_input_student_registration_num),
					R.string.please_input_student_registration_num,
					getString(R.string.please_input_student_registration_num), 1, false, 32);
			startActivityForResult(intent, 6);

		} else if (id == R.id.student_nation_layout) {// 民族

			if (studentInfo == null) {
				return;
			}
			// Nation selection returns with code 13, which triggers a profile reload.
			Intent intent = NormalActivity.getSelectNationIntent(getActivity(), null,
					StringUtils.nullToEmpty(studentInfo.getNational()), "89", contactId, contactName, 1);
			startActivityForResult(intent, 13);

		} else if (id == R.id.sex_layout) {// 性别
			showSexPicker();
		} else if (id == R.id.is_stay_layout) {// 住读
			showYesNoPicker();
		} else if (id == R.id.student_id_card_layout) {// 身份证
			Intent intent = NormalActivity.getEditIdCardIntent(getActivity(), contactId);
			EditSingleText.putTextExtras(intent, getString(R.string.student_id_card),
					idCard, getString(R.string.please_input_student_id_card),
					R.string.please_input_student_id_card,
					getString(R.string.please_input_student_id_card), 1, false, 18);
			startActivity(intent);

		} else if (id == R.id.weight_layout) {// 体重

		} else if (id == R.id.height_layout) {// 身高

		} else if (id == R.id.shoe_layout) {// 鞋码
			// Shoe, coat and trousers rows all send the current category's categoryId, name and
			// id, using "" for missing values. Their request codes 4, 8 and 9 then trigger a
			// reload.
			CategoryResp.Category shoeSize = null;
			if (studentRecord != null) {
				shoeSize = studentRecord.getShoeSize();
			}

			String id1 = "";
			String name = "";
			String categoryId = "";
			if (shoeSize != null) {
				id1 = shoeSize.getCategoryId() == null ? "" :
						String.valueOf(shoeSize.getCategoryId());
				name = shoeSize.getName();
				categoryId = shoeSize.getId() == null ? "" :
						String.valueOf(shoeSize.getId());
			}

			Intent intent = NormalActivity.getSelectCategoryIntent(getActivity(), id1,
					name, false, R.string.student_info_shoe, "90", contactId, contactName, 3,
					categoryId, archiveId);
			startActivityForResult(intent, 4);

		} else if (id == R.id.coat_size_layout) {// 上衣码
			CategoryResp.Category coatSize = null;
			if (studentRecord != null) {
				coatSize = studentRecord.getUniformUpSize();
			}

			String id1 = "";
			String name = "";
			String categoryId = "";
			if (coatSize != null) {
				id1 = coatSize.getCategoryId() == null ? "" :
						String.valueOf(coatSize.getCategoryId());
				name = coatSize.getName();
				categoryId = coatSize.getId() == null ? "" :
						String.valueOf(coatSize.getId());
			}

			// Coat and trousers share the "91" argument and differ only by the 1 and 2 passed
			// after contactName.
			Intent intent = NormalActivity.getSelectCategoryIntent(getActivity(), id1,
					name, false, R.string.student_coat_size, "91", contactId, contactName, 1,
					categoryId, archiveId);
			startActivityForResult(intent, 8);

		} else if (id == R.id.trousers_size_layout) {// 裤子码
			CategoryResp.Category trousersSize = null;
			if (studentRecord != null) {
				trousersSize = studentRecord.getUniformDownSize();
			}

			String id1 = "";
			String name = "";
			String categoryId = "";
			if (trousersSize != null) {
				id1 = trousersSize.getCategoryId() == null ? "" :
						String.valueOf(trousersSize.getCategoryId());
				name = trousersSize.getName();
				categoryId = trousersSize.getId() == null ? "" :
						String.valueOf(trousersSize.getId());
			}

			Intent intent = NormalActivity.getSelectCategoryIntent(getActivity(), id1,
					name, false, R.string.student_trousers_size, "91", contactId, contactName, 2,
					categoryId, archiveId);
			startActivityForResult(intent, 9);

		} else if (id == R.id.interest_specialty_layout) {// 我的兴趣特长
			// The interest screen receives the whole archive as JSON, with "d"-status hobbies
			// already removed in bindStudentInfo, or "" when there is no archive.
			String record = studentRecord != null ? studentRecord.toJsonString() : "";
			Intent intent = NormalActivity.getInterestSpecialtyIntent(getActivity(), contactId, contactName,
					record, archiveId);
			startActivityForResult(intent, 10);

		} else if (id == R.id.target_layout) {// 学生目标

			// The target editor is seeded with the archive's personal goal; a non-empty returned
			// text is shown under request code 7.
			String target = studentRecord != null ? studentRecord.getPersonalGoal() : "";
			Intent intent = NormalActivity.getEditTargetIntent(getActivity(), contactId, archiveId);
			EditSingleText.putTextExtras(intent, getString(R.string.student_target),
					target, getString(R.string.please_input_student_target),
					R.string.please_input_student_target,
					getString(R.string.please_input_student_target), 8, true, 1000);
			startActivityForResult(intent, 7);

		} else if (id == R.id.class_job_layout) {// 班级管理职位
			// Posts are passed as Gson JSON only when the list is non-empty, otherwise null. Class
			// posts pass 2 and school posts pass 1 to the same screen.
			String classPosts = null;
			if (studentRecord != null) {
				List<CategoryResp.Category> categories = studentRecord.getClassPost();
				if (Utility.isNotEmpty((Collection<?>) categories)) {
					classPosts = GsonUtil.getGson().toJson(categories);
				}
			}

			Intent intent = SelectStudenPositionFragment.newIntent(getActivity(),
					schoolId, 2,
					contactId, contactName, archiveId,
					classPosts);
			startActivity(intent);
		} else if (id == R.id.school_job_layout) {// 学校管理职位

			String schoolPosts = null;
			if (studentRecord != null) {
				List<CategoryResp.Category> categories = studentRecord.getSchoolPost();
				if (Utility.isNotEmpty((Collection<?>) categories)) {
					schoolPosts = GsonUtil.getGson().toJson(categories);
				}
			}

			Intent intent = SelectStudenPositionFragment.newIntent(getActivity(),
					schoolId, 1,
					contactId, contactName, archiveId,
					schoolPosts);
			startActivity(intent);
		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		// The arguments bundle must be present, since getString is called on it directly.
		contactId = bundle.getString("contact_id");
		contactName = bundle.getString("contact_name");
		role = bundle.getString("role");
		archiveId = bundle.getString("ArchiveId");
		// Without a contact id the fragment closes at once; schoolId stays unread and init does
		// not run.
		if (StringUtils.isEmpty(contactId)) {
			finishCurrent();
			return;
		}
		schoolId = bundle.getString("school_id");
		init();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onViewCreated, so each view lifetime has at most one
		// receiver.
		unregisterModifyReceiver();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this, R.string.student_record);
		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

		//noinspection ConstantConditions
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(contactName));

		nameText = (TextView) view.findViewById(R.id.student_name);
		nationText = (TextView) view.findViewById(R.id.student_nation);
		registrationText = (TextView) view.findViewById(R.id.registration);
		idCardText = (TextView) view.findViewById(R.id.student_id_card);
		// The ID card row shows an "optional" hint when it has no text.
		idCardText.setHint(getString(R.string.hint_optional));
		birthdayText = (TextView) view.findViewById(R.id.birthday);
		sexText = (TextView) view.findViewById(R.id.sex);
		isStayText = (TextView) view.findViewById(R.id.is_stay);
		datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
		datePicker.setPickerEventListener(this);
		// Future dates cannot be picked, so a confirmed birthday is never after today.
		datePicker.setSelectFutureEnabled(false);

		heightText = (TextView) view.findViewById(R.id.height);
		weightText = (TextView) view.findViewById(R.id.weight);
		weightIndexText = (TextView) view.findViewById(R.id.weight_index);
		shoeText = (TextView) view.findViewById(R.id.shoe);
		coatSizeText = (TextView) view.findViewById(R.id.coat_size);
		trousersSizeText = (TextView) view.findViewById(R.id.trousers_size);
		interestSpecialtyText = (TextView) view.findViewById(R.id.interest_specialty);
		targetText = (TextView) view.findViewById(R.id.target);
		schoolJobText = (TextView) view.findViewById(R.id.school_job);
		classJobText = (TextView) view.findViewById(R.id.class_job);
		// After these views are bound, the modify-info receiver is registered so external edits
		// reload the profile.
		archiveLayout = (LinearLayout) view.findViewById(R.id.archive_layout);
		// 注册更新用户信息的广播接收器
		registerModifyReceiver();
	}

}
