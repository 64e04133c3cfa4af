/*
 * Collects one contract repayment entry (client, contract, amount, payer, optional plan date and
 * remark) and sends it as a group message. onClick opens pickers with request codes 1, 2 and 3,
 * and onActivityResult parses the JSON each picker returns in its "text" extra into the client,
 * contract and person fields. submit() checks those fields in order, wraps them in a
 * BackpayRequest carried by a message of type "1081", and saves it through MessageManager.
 * handleResponse closes the screen once request 1026 reports code 1. An optional "text" argument
 * pre-fills the contract, and back navigation asks for confirmation while anything has been
 * entered.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BackpayRequest;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 新建合同回款
 */
@FragmentName("PublishBackPayFragment")
public class PublishBackPayFragment extends TitleBarFragment implements View.OnClickListener,
		Selectable, KeyboardCallback {

	@SimpleAutowire("group_number")
	private String mGroupNumber;
	/**
	 * Optional JSON with "contractId", "name" and "totalAmount" keys, read by fillContractFromJson
	 * to preselect a contract.
	 */
	@SimpleAutowire("text")
	private String mJson;
	@SimpleAutowire("group_id")
    private String mGroupId;
	@SimpleAutowire("group_name")
	private String mGroupName;

	private TextView clientView;
	private TextView contractView;
	private EditText amountEdit;
	private TextView personView;
	private FaceEditText remarkEdit;
	private TextView planView;
	/**
	 * Set by the picker results; submit() requires client, contract and person to be non-null.
	 */
	private CrmClientInfoResp.ClientInfo client;
	private ContractResponse.ContractSummary contract;
	private GroupRelationInfo person;
	/**
	 * Stays null until the date picker is confirmed, and delivery date is only sent when it is
	 * set.
	 */
	public Date selectedDate;
	private DatePicker datePicker;
	/**
	 * Kept so onDestroyView can dismiss the cancel-edit dialog that onBackPressed opens.
	 */
	private MessageDialog dialog;
	private DetectKeyboardRelativeLayout keyboardLayout;

	/**
	 * Any selection or non-blank amount or remark counts as input; the plan date alone does not.
	 */
	private boolean hasInput() {
		return client != null
				|| contract != null
				|| person != null
				|| !StringUtils.isEmpty(amountEdit.getText().toString().trim())
				|| !StringUtils.isEmpty(remarkEdit.getText().toString().trim());
	}

	/**
	 * Runs from onActivityCreated, after onViewCreated has bound contractView, so the text can be
	 * shown at once. Does nothing when mJson is null or empty.
	 */
	private void fillContractFromJson() {
		if (StringUtils.isEmpty(mJson)) {
			return;
		}
		JsonObject jsonObject = JsonUtil.parseJson(mJson).getAsJsonObject();
		Long contractId = JsonUtil.getElement(jsonObject, "contractId").getAsLong();
		String contractName = JsonUtil.getElement(jsonObject, "name").getAsString();
		Double totalAmount = JsonUtil.getElement(jsonObject, "totalAmount").getAsDouble();

		contract = new ContractResponse.ContractSummary();
		contract.id = contractId;
		contract.name = contractName;
		contract.setAmount(totalAmount);
		// The extension is the formatted total, shown right after the contract name in the row,
		// the same way a picked contract is shown.
		contract.extension = getString(R.string.crm_totalAmout, totalAmount);

		contractView.setText(contract.name + contract.extension);
	}

	/**
	 * Builds an intent that opens this fragment in a normal container, with the values passed
	 * through ArgumentInjector.
	 */
	public static Intent newIntent(Context context, String groupId, String groupNumber, String text,
								   String groupType, String groupName, String repeat) {
		Intent intent = TitleBarFragment.newNormalIntent(context, PublishBackPayFragment.class);
		ArgumentInjector.injectIntent(intent, PublishBackPayFragment.class, groupId, groupNumber, groupType, text, groupName, repeat);
		return intent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fillContractFromJson();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results can arrive after the fragment is detached, and touching views then would fail,
		// so they are ignored.
		if (!isAdded()) {
			return;
		}
		// Only non-OK results go to the base class; handled OK results end here without calling
		// super.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			case 1: /*客户*/
				// Each case drops the result when there is no data, the "text" extra is empty, or
				// parsing returns null, so an earlier selection stays in place.
				if (data == null) {
					return;
				}
				String dataStr = data.getStringExtra("text");
				if (StringUtils.isEmpty(dataStr)) {
					return;
				}
				CrmClientInfoResp.ClientInfo client = CrmClientInfoResp.ClientInfo.fromJson3(dataStr);
				if (client == null) {
					return;
				}
				// A contract belongs to its client, so choosing a different client drops it.
				if (this.client != null
						&& !String.valueOf(this.client.getId()).equals(String.valueOf(client.getId()))) {
					contract = null;
					contractView.setText("");
				}
				this.client = client;
				clientView.setText(StringUtils.nullToEmpty(client.getName()));
				break;
			case 2: /*合同*/
				if (data == null) {
					return;
				}
				String string = data.getStringExtra("text");
				if (StringUtils.isEmpty(string)) {
					return;
				}
				ContractResponse.ContractSummary contract = ContractResponse.ContractSummary.parse(string);
				if (contract == null) {
					return;
				}
				this.contract = contract;
				contractView.setText(contract.getName() + contract.getExtension());
				break;
			// The payer is the single "to" recipient of the message built in submit().
			case 3: /*回款人*/
				if (data == null) {
					return;
				}
				String string1 = data.getStringExtra("text");
				if (StringUtils.isEmpty(string1)) {
					return;
				}
				GroupRelationInfo person = GroupRelationInfo.fromJson(string1);
				if (person == null) {
					return;
				}
				this.person = person;
				personView.setText(StringUtils.nullToEmpty(person.getName()));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_img_btn:
				getActivity().onBackPressed();
				break;
			case R.id.crm_client_item:
				Intent intent = NormalActivity.newClientIntent(getActivity(), mGroupNumber, mGroupName);
				startActivityForResult(intent, 1);
				break;
			// The contract picker is filtered by the chosen client, so a client must be picked
			// first.
			case R.id.crm_contract_item:
				if (client == null) {
					showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
					return;
				}
				startActivityForResult(NormalActivity.newContractIntent(getActivity(), String.valueOf(client.getId()),
						mGroupNumber, client.getName(), null), 2);
				break;
			case R.id.crm_back_pay_person_item:
				// Passes the current payer's user id so the member picker can mark it. Null scopes
				// means nothing is preselected.
				ArrayList<String> scopes = null;
				if (person != null) {
					scopes = new ArrayList<>();
					scopes.add(person.getUserId());
				}
				Intent fIntent = GroupMembers.newPickerIntent(getActivity(), mGroupId, mGroupNumber, mGroupName, false, null, scopes);
				GroupMembers.putSelectType(fIntent, 9);
				startActivityForResult(fIntent, 3);
				break;
			case R.id.crm_project_plan_item:
				datePicker.show();
				break;
			case R.id.title_right_img_btn:
				submit();
				break;
			case R.id.content: /*留言*/
				showRemarkKeyboard();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * Stops at the first missing field in the order client, contract, amount, payer, and shows one
	 * toast for it. The remark and plan date are optional.
	 */
	public void submit() {
		if (client == null) {
			showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
			return;
		}
		if (contract == null) {
			showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_contract_title));
			return;
		}
		if (StringUtils.isEmpty(amountEdit.getText().toString().trim())) {
			showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_back_pay_contract_amount));
			return;
		}
		if (person == null) {
			showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_person_to));
			return;
		}

		BackpayRequest backpayRequest = new BackpayRequest();
		BackpayRequest.BackpayDetail backpayDetail = new BackpayRequest.BackpayDetail();
		backpayDetail.setClientId(client.getId());
		backpayDetail.setContractId(contract.getId());
		if (selectedDate != null) {
			backpayDetail.deliveryDate = TimeFormatUtil.formatDate(getActivity(), selectedDate);
		}
		// Total amount comes from the contract, whether it was picked or came from the JSON
		// argument.
		backpayDetail.setTotalAmount(contract.getAmount() != null ? contract.getAmount() : null);
		// The amount text is parsed after trimming. Input is limited by the DecimalInputWatcher
		// attached in onViewCreated.
		backpayDetail.setReceivableAmount(Double.parseDouble(amountEdit.getText().toString().trim()));

		backpayRequest.setBackpay(backpayDetail);

		final Message message = new Message();
		Utility.fillSenderInfo(message);
		message.setType("1081");
		message.setGroupId(mGroupNumber);
		// Each submission gets a fresh random ref id.
		message.setRefId(MessageManager.randomId());
		message.setMsgJson(backpayRequest.toJson());

		// A blank remark leaves the message content unset instead of sending an empty string.
		String s = remarkEdit.getText().toString().trim();
		if (!StringUtils.isEmpty(s)) {
			message.setContent(s);
		}

		List<PraiseInfo> toUserInfos = new ArrayList<PraiseInfo>();
		PraiseInfo toUserInfo = new PraiseInfo();
		toUserInfo.setUserId(person.getUserIdLong());
		toUserInfo.setType("to");
		toUserInfo.setUserType(person.getUserType());
		toUserInfo.setAvatar(person.getAvatar());
		toUserInfo.setName(person.getName());
		toUserInfos.add(toUserInfo);
		message.setToUsers(toUserInfos);

		// Sender details were filled earlier; this adds group and current-user details before
		// saving.
		Utility.fillUserInfo(getActivity(), message, mGroupNumber, getCurrentUserId());

		// The loading indicator is shown before the request. The result comes back to
		// handleResponse through a weak listener, so the listener does not keep the fragment
		// alive.
		showLoadingWithId(R.string.submitting_data, false);
		ensureHandler();
		MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(message,
				getCurrentUserId(), new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		// For request 1026 a missing response or a code other than 1 shows the server message and
		// returns without calling super. Success finishes with an empty OK result and still passes
		// the response to super.
		if (requestId == 1026) { /*发送消息*/
			MessageResp resp = (MessageResp) response.getData();
			if (resp == null || resp.getCode() != 1) {
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				return;
			}
			setResultAndFinish(new Intent());
		}
		super.handleResponse(response);
	}

	@Override
	protected int popFragment() {
		// Layout resource inflated for this screen.
		return R.layout.publish_back_pay;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the group values from the arguments bundle directly, alongside the @SimpleAutowire
		// fields.
		Bundle args = getArguments();
		mGroupId = args.getString("group_id");
		mGroupNumber = args.getString("group_number");
		String groupType = args.getString("group_type");
		mGroupName = args.getString("group_name");
		String repeat = args.getString("message_type");
		//输入法状态——默认隐藏
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press while the cancel-edit dialog decides. With no
		// input, false lets normal back handling close the screen.
		if (hasInput()) {
			dialog = UIAction.createCancelEditDialogFor(getActivity(), this);
			dialog.show();
			return true;
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this, R.string.crm_back_pay_add_title);
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(mGroupName));
		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

		clientView = UIAction.bindRequiredValueItem(view, R.id.crm_client_item, R.string.publish_sign_client, this, false);
		contractView = UIAction.bindRequiredValueItem(view, R.id.crm_contract_item, R.string.crm_back_pay_contract_title, this, false);
		personView = UIAction.bindRequiredValueItem(view, R.id.crm_back_pay_person_item, R.string.crm_back_pay_person_to, this, false);


		amountEdit = (EditText) view.findViewById(R.id.back_amount);
		amountEdit.addTextChangedListener(new Utility.DecimalInputWatcher(amountEdit));

		remarkEdit = (FaceEditText) view.findViewById(R.id.text); /*留言*/
		remarkEdit.setHint(R.string.crm_back_pay_remark);
		view.findViewById(R.id.content).setOnClickListener(this);

		// The picker opens on today, allows future dates, and is reset after both confirm and
		// cancel so it does not keep a half-chosen state.
		planView = UIAction.bindRequiredValueItem(view, R.id.crm_project_plan_item, R.string.crm_contract_plan, this, false);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker_ymd);
		datePicker.reset();
		datePicker.setDate(new Date());
		datePicker.setSelectFutureEnabled(true);
		datePicker.setPickerEventListener(new PickerBase.PickerEventListener() {
			@Override
			public void onConfirm() {
				selectedDate = datePicker.getDate();
				planView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
				datePicker.reset();
			}

			@Override
			public void onCancel() {
				datePicker.reset();
			}
		});

		// Registers this fragment for keyboard events, so onKeyboardShown can close the date
		// picker when the soft keyboard appears.
		keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
		keyboardLayout.setCallback(this);
	}

	/**
	 * Always false: this screen has no extra panel or menu items to handle.
	 */
	public boolean isPanelShowing() {
		return false;
	}

	public boolean onMenuItemSelected(int itemId) {
		return false;
	}

	@Override
	public void onKeyboardShown(int id) {
		if (datePicker != null) {
			datePicker.dismiss();
		}
	}

	@Override
	public void onLayoutChanged(boolean active, int l, int t, int r, int b) {

	}

	/**
	 * Focus is requested first because showSoftInput works on the focused view. SHOW_IMPLICIT asks
	 * for the keyboard without forcing it.
	 */
	protected void showRemarkKeyboard() {
		if (remarkEdit != null) {
			if (!remarkEdit.isFocused()) {
				remarkEdit.requestFocus();
			}
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(remarkEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
}
