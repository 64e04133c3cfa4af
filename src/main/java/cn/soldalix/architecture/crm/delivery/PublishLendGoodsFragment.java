/*
 * Lets a group member compose and send a request to borrow goods: the borrower, the goods with
 * quantities, a receiving address, up to five recipients, a shipper and a return date. onCreate
 * reads the group and message type from the arguments, and onViewCreated binds each row to this
 * click listener. onActivityCreated prefills the borrower, restores cached recipients and shows
 * cached borrowing status before asking the server for it. Each row opens a picker with its own
 * request code, and onActivityResult stores what comes back in the fields. buildMessage then
 * checks those fields in a fixed order and packs them into a Message whose extension is a
 * ProductOperation JSON.
 */
package cn.soldalix.architecture.crm.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProductOperation;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息发布
 */
@FragmentName("PublishLendGoodsFragment")
public class PublishLendGoodsFragment extends BaseContentFragment implements View.OnClickListener,
		PickerBase.PickerEventListener {

	private String groupId4;

	/**
	 * Group number from the arguments, used in cache keys, picker intents and the built message.
	 */
	private String groupNumber9;

	private String groupName7;

	/**
	 * Message type from the arguments; together with user and group number it keys the recipient
	 * cache and the CRM cache file.
	 */
	private String messageType8;

	private TextView lendStatusView;//已借入

	private TextView lendUserView;//借入人

	private TextView goodsView;//我要借的商品

	private TextView toPersonView;//接受人

	private TextView consignerView;//发货人

	private TextView remandDateView;//归还时间

	private DateHourPicker datePicker;

	/**
	 * Set only by onConfirm; stays null until a date is confirmed, and buildMessage refuses to
	 * send while it is null.
	 */
	private Date selectedDate;//选中的时间

	private GroupRelationInfo executor;//发货人

	/**
	 * Null means no recipient chosen. It may be restored from the preferences cache, replaced by
	 * onPersonsLoaded, or cleared by an empty picker result.
	 */
	private List<GroupRelationInfo> toList;//接收人列表

	private GroupRelationInfo lendUser;//借入人

	/**
	 * Subset of borrowedGoods with a use count above zero; only this list goes into the message.
	 */
	private List<ContractDetail.ContractProduct> selectedGoods;//选中的商品

	/**
	 * Full list last returned by the goods picker, zero-quantity entries included; it is sent back
	 * to that picker when it reopens.
	 */
	private List<ContractDetail.ContractProduct> borrowedGoods;//我要借的商品

	private String addressJson;//json格式的地址信息

	private BaseAlertDialog pendingDialog;

	private DeliveryOrder.DeliveryAddress receiveAddress;//收货地址相关信息

	private TextView addressView;//收货信息

	private View hasBorrowedView;//已借商品

	private View arrowView;//已借商品箭头

	/**
	 * Passed as the name argument to every CRM screen this fragment opens.
	 */
	private String lendUserName;//借入人

	/**
	 * Filled only by a successful 3864 response and handed to the borrowed-goods screen as JSON.
	 */
	private List<ContractDetail.ContractProduct> borrowedList;//已借商品

	/**
	 * 获取空内容错误提示语
	 */
	@Override
	protected int getEmptyContentErrorRes() {
		return R.string.publish_lend_hint;
	}

	@Override
	protected int getHintRes() {
		return R.string.publish_lend_good_declare;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.publish_lend_goods;
	}

	@Override
	protected boolean hasContent() {
		// True if any choice or typed text exists. A recipient restored from cache alone makes it
		// true, so Back then asks before discarding. The borrower row is left out because
		// onActivityCreated prefills it.
		return (toList != null ||
				executor != null ||
				selectedDate != null ||
				!StringUtil.isEmpty(goodsView.getText().toString().trim()) ||
				!StringUtil.isEmpty(toPersonView.getText().toString().trim()) ||
				!StringUtil.isEmpty(addressView.getText().toString().trim()) ||
				StringUtil.isNotEmpty(getMessageText())||
				!StringUtil.isEmpty(consignerView.getText().toString().trim()));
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
	public void onConfirm() {
		// A null date leaves the picker open and the previous selection unchanged.
		Date date = datePicker.getDate();
		if (date == null) {
			return;
		}
		selectedDate = date;
		remandDateView.setText(TimeFormatUtil.formatDate(getActivity(),selectedDate));
		datePicker.hide();
	}

	@Override
	public void onKeyboardShown(int keyboardHeight) {
		super.onKeyboardShown(keyboardHeight);
		// Closes the date picker whenever the soft keyboard appears.
		if (datePicker != null) datePicker.dismiss();
	}

	@Override
	protected void onRequestResponse(Response response) {
		// Views are touched below, so responses arriving after the fragment is detached are
		// dropped.
		if (!isAdded()) {
			return;
		}

		switch (response.getRequestInfo().getRequestId()) {
			// On success, recipients are cached for the next compose and the screen closes; any
			// other outcome breaks out to the error toast at the end.
			case 1026: {
				dismissProgress();
				MessageResp resp = (MessageResp) response.getData();
				if(resp != null && resp.getCode() == 1){
					//缓存接收人
					UserPrefsCache.saveApproveToUser(getActivity(), getCurrentUserId(), groupNumber9, messageType8, GsonUtil.getGson().toJson(toList));
					setResultAndFinish(new Intent());
					return;
				}
			}
			break;
			case 3864: {
				ContractDetail resp = (ContractDetail) response.getData();
				if(resp != null && resp.getCode() == 1){
					borrowedList = resp.getInborrowList();
					// The borrowed-goods row is clickable, with its arrow shown, only when the
					// list is non-empty.
					if(Utility.isNotEmpty(borrowedList)){
						arrowView.setVisibility(View.VISIBLE);
						hasBorrowedView.setOnClickListener(this);
						hasBorrowedView.setEnabled(true);
					}else{
						hasBorrowedView.setEnabled(false);
						arrowView.setVisibility(View.GONE);
					}
					// The status text is replaced only when the server sends one, so an empty
					// value keeps whatever is shown.
					if(StringUtil.isNotEmpty(resp.getInBorrow())){
						lendStatusView.setText(resp.getInBorrow());
					}
					return;
				}
			}
			break;
			// Other request ids go to the base class and return, so no toast is shown here for
			// them.
			default: {
				super.onRequestResponse(response);
			}
			return;
		}
		UIAction.showResponseMessage(this, getActivity(), response, 0);
	}

	@Override
	public void onPersonsLoaded(@NonNull List<GroupRelationInfo> persons) {
		super.onPersonsLoaded(persons);
		// Members with a null level are skipped. Level 1 replaces the recipients with a
		// one-element list (the last such member wins) and level 2 becomes the shipper.
		for (GroupRelationInfo info : persons) {
			if (info.level == null) {
				continue;
			}
			switch (info.level) {
				case 1:
					toList = new ArrayList<>(1);
					toList.add(info);
					toPersonView.setText(info.getName());
					break;
				case 2:
					executor = info;
					consignerView.setText(StringUtil.nullToEmpty(executor.getName()));
					break;
			}
		}
	}

	@Override
	protected Message buildMessage(boolean showErrorToast) {
		// Checks run in the order below and the first gap picks the toast. Borrower and goods use
		// the "input what" format, the rest "please select". Example: borrower and goods set but
		// no address gives please_select_fmt_toast with the receiving-info label.
		int format = R.string.please_select_fmt_toast;
		int res = 0;
		// Validates the borrower row's text rather than lendUser; case 9 clears that text whenever
		// lendUser becomes null.
		if (StringUtil.isEmpty(lendUserView.getText().toString())) {
			format = R.string.hint_input_what;
			res = R.string.publish_lend_user;
		} else if(selectedGoods == null || selectedGoods.isEmpty()){
			format = R.string.hint_input_what;
			res = R.string.publish_lends_goods_title;
		}else if(receiveAddress == null){
			res = R.string.publish_lends_goods_goods_receiving_info;
		}else if(toList == null || toList.isEmpty()){
			res = R.string.publish_approval_person;
		}else if(executor == null){
			res = R.string.consigner;
		}else if(selectedDate == null){
			res = R.string.lend_remand_date;
		}
		else {
			// Reached only when every required field is present.
			Message message = super.buildMessage(true);
			Utility.fillSenderInfo(message);
			Utility.fillUserInfo(getActivity(), message, groupNumber9, getCurrentUserId());
			message.setLocalId(MessageManager.randomId());
			message.setMessageType(messageType8);
			message.setGroupNumber(groupNumber9);
			message.setSubType("3");
			// Each recipient becomes a "to" entry and the shipper is appended last as "executor";
			// two recipients give a list of three.
			List<PraiseInfo> list = new ArrayList<>();
			for (GroupRelationInfo info : toList) {
				PraiseInfo pInfo = new PraiseInfo();
				pInfo.setType("to");
				pInfo.setName(info.getName());
				pInfo.setPersonId(info.getUserId());
				pInfo.setAvatar(info.getAvatar());
				pInfo.setMobileNum(info.getMobile());
				list.add(pInfo);
			}
			PraiseInfo pInfo = new PraiseInfo();
			pInfo.setType("executor");
			pInfo.setName(executor.getName());
			pInfo.setPersonId(executor.getUserId());
			pInfo.setAvatar(executor.getAvatar());
			pInfo.setMobileNum(executor.getMobile());
			list.add(pInfo);
			message.setPersonList(list);
			ProductOperation operation = new ProductOperation();
			ProductOperation.OperationDetail detail = new ProductOperation.OperationDetail();
			detail.setProducts(selectedGoods);
			detail.setExpress(receiveAddress);
			// The return date is cut to the start of its day before GMT formatting, matching the
			// picker's disabled hour column.
			detail.setReturnDate(TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.getStartOfDay(selectedDate)));
			// Borrower id and name go into the detail only when a borrower object exists.
			if(lendUser != null){
				detail.setUserId(lendUser.getUserId());
				detail.setUsername(lendUser.getName());
			}
			operation.setBorrow(detail);
			message.setExtension(operation.toJson());
			return message;
		}

		// Shown for whichever check failed; the null return means no message is sent.
		showShortToast(getStringWithArg(format, res));
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userId = getCurrentUserId();
		// If the current user has a member record in this group, they become the default borrower.
		ContentQueries.GroupMember relation = ContentQueries.GroupMember.queryMember(getActivity(), getGroupNumber(),
				userId, userId);
		if (relation != null) {
			lendUserName = relation.getName();
			lendUserView.setText(lendUserName);
			lendUser = new GroupRelationInfo();
			lendUser.setName(lendUserName);
			lendUser.setUserId(userId);
			lendUser.setAvatar(relation.getAvatar());
			lendUser.setMobile(relation.getMobileNum());
		}

		//获取缓存的接收人
		toList = Utility.parseArrayList(UserPrefsCache.loadApproveToUser(getActivity(), getCurrentUserId(), groupNumber9, messageType8), GroupRelationInfo.class);
		if (toList != null) {
			int size = toList.size();
			if (size == 1) {
				toPersonView.setText(toList.get(0).getName());
			} else {
				toPersonView.setText(getString(R.string.publish_notice_members_fmt, size));
			}
		}

		//获取已借商品信息
		String s = CrmManager.buildCrmFileKey(userId,groupNumber9,messageType8,null,null,null,null);
		ContractDetail contractDetail = Utility.readCacheFile(getActivity(),userId,s,ContractDetail.class);
		if(contractDetail != null && contractDetail.getCode() == 1){
			String strInborrowActiveRate = contractDetail.getActiveRate();
			lendStatusView.setText(strInborrowActiveRate);
		}

		// The handler is ensured before each getInborrow call; the result comes back through
		// onRequestResponse.
		ensureHandler();
		new CrmManager(getActivity().getApplicationContext()).getInborrow(userId, groupNumber9, messageType8, new WeakRefResponseListener(this));
		loadData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}
		// Cancelled or empty results go to the base class untouched.
		if (resultCode != Activity.RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			//我要借的商品
			case 1: {
				String str = data.getStringExtra("text");
				// Example: use counts 2, 0 and 3 leave two products in selectedGoods and show a
				// total of 5. Each kept product gets its id and name copied into productId and
				// productName.
				borrowedGoods = Utility.parseArrayList(str,ContractDetail.ContractProduct.class);
				// An empty pick returns early; selectedGoods and the goods text keep their earlier
				// values.
				if(Utility.isEmpty(borrowedGoods)){
					return;
				}
				selectedGoods = new ArrayList<>();
				//筛选出数据
				for(ContractDetail.ContractProduct product:borrowedGoods){
					if(product.getUseNum() != null && product.getUseNum() > 0){
						product.setProductId(product.getId());
						product.setProductName(product.getName());
						selectedGoods.add(product);
					}
				}

				if(Utility.isEmpty(selectedGoods)){
					return;
				}

				//统计商品数量
				int count = 0;
				for(ContractDetail.ContractProduct product:selectedGoods){
					if(product.getUseNum() != null){
						count += product.getUseNum();
					}
				}
				goodsView.setText(getString(R.string.num_product_hint, count));
				return;
			}
			//发货人
			case 7: {
				String str = data.getStringExtra("text");
				if (StringUtil.isEmpty(str)) {
					return;
				}
				// Unparseable or empty shipper JSON leaves the current shipper unchanged.
				GroupRelationInfo relationInfo = GroupRelationInfo.fromJson(str);
				if (relationInfo == null) {
					return;
				}
				executor = relationInfo;
				consignerView.setText(StringUtil.nullToEmpty(executor.getName()));
			}
			break;
			//收货地址
			case 3: {
				// The raw JSON is stored even if parsing fails; only a parsed address updates
				// receiveAddress's row text.
				addressJson = data.getStringExtra("text");
				receiveAddress = DeliveryOrder.DeliveryAddress.fromString(addressJson);
				if(receiveAddress == null){
					return;
				}
				addressView.setText(receiveAddress.getName());
			}
			break;
			//接收人
			case 5: {
				String s = data.getStringExtra("text");
				// An empty result clears the recipients; a JSON parse failure is logged and also
				// ends with an empty row.
				if (StringUtil.isEmpty(s)) {
					toPersonView.setText("");
					toList = null;
					return;
				}
				Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
				}.getType();
				ArrayList<GroupRelationInfo> list = null;
				try {
					list = GsonUtil.getGson().fromJson(s, type);
				} catch (Exception e) {
					FileLogger.errorWithThrowable("PublishLendGoodsFragment", " fromJson error", e);
				}
				toList = list;
				if (toList == null || toList.isEmpty()) {
					toPersonView.setText("");
					return;
				}
				int size = toList.size();
				if (size == 1) {
					toPersonView.setText(toList.get(0).getName());
				} else {
					toPersonView.setText(getString(R.string.publish_notice_members_fmt, size));
				}
			}
			break;
			case 9: {
				if (data == null) {
					return;
				}
				String s = data.getStringExtra("text");
				if (StringUtil.isEmpty(s)) {
					return;
				}
				// A new borrower clears the status and refetches that user's borrowed goods.
				lendUser = GroupRelationInfo.fromJson(s);
				if(lendUser == null){
					lendUserView.setText("");
					return;
				}
				//获取借入的商品和借入状态
				lendStatusView.setText("");
				ensureHandler();
				new CrmManager(getActivity().getApplicationContext()).getInborrow(lendUser.getUserId(), groupNumber9, messageType8, new WeakRefResponseListener(this));
				lendUserName = lendUser.getName();
				lendUserView.setText(StringUtil.nullToEmpty(lendUser.getName()));
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 隐藏日期选择器
	 */
	@Override
	public void onCancel() {
		if (datePicker != null) {
			datePicker.hide();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any click first hides a visible date picker.
		if (datePicker != null && datePicker.getVisibility() == View.VISIBLE) {
			datePicker.hide();
		}
		if (id == R.id.item_lend_user) {
			// The current borrower is passed so the picker shows them preselected.
			ArrayList<String> selectedList = null;
			if (lendUser != null) {
				selectedList = new ArrayList<>();
				selectedList.add(String.valueOf(lendUser.getUserId()));
			}
			Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(),
					getGroupNumber(), getGroupName(), false, null, selectedList);
			GroupMembers.putSelectType(intent, 0);
			GroupMembers.putTitle(intent, getString(R.string.select_lend_user));
			startActivityForResult(intent, 9);
		}else if (id == R.id.item_has_borrowed) {
			//已借商品
			Intent intent = NormalActivity.newCrmIntent(getActivity(), lendUserName,
					groupNumber9, 3, messageType8);
			intent.putExtra("text", GsonUtil.getGson().toJson(borrowedList));
			startActivity(intent);
			return;
		}
		else if (id == R.id.item_want_borrow_goods) {
			//我要借的商品
			Intent intent = NormalActivity.newCrmIntent(getActivity(), lendUserName,
					groupNumber9, 1, messageType8);
			// Returns the earlier full list so previous quantities can be shown again.
			intent.putExtra("text", GsonUtil.getGson().toJson(borrowedGoods));
			startActivityForResult(intent, 1);
		}
		else if (id == R.id.item_receive_address) {
			//收货地址
			Intent intent = NormalActivity.newCrmIntent(getActivity(), lendUserName,
					groupNumber9, 2, messageType8);
			// The current address goes to the editor only when one is set.
			String json = receiveAddress != null ? GsonUtil.getGson().toJson(receiveAddress) : null;
			if (!StringUtil.isEmpty(json)) {
				NormalActivity.putText(intent, json);
			}
			startActivityForResult(intent, 3);
		}
		else if (id == R.id.consigner_item) {
			//发货人
			ArrayList<String> selectedList = new ArrayList<>();
			if (executor != null) {
				selectedList.add(executor.getUserId());
			}
			Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId4,
					groupNumber9, groupName7, false, null, selectedList);
			GroupMembers.putSelectType(intent, 1);
			GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
			startActivityForResult(intent, 7);
		}
		else if (id == R.id.lend_remand_date_item) {
			if (datePicker == null) {
				return;
			}
			datePicker.show();
		}
		else if (id == R.id.to_person) {
			//接收人
			ArrayList<String> selectedList = null;
			if (toList != null) {
				selectedList = new ArrayList<>();
				for (GroupRelationInfo info : toList) {
					selectedList.add(info.getUserId());
				}
			}
			Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId4,
					groupNumber9, groupName7, true, selectedList, null);
			GroupMembers.putSelectType(intent, 1);
			GroupMembers.setIncludeSelf(intent, false);
			GroupMembers.putShowGroupInfo(intent, false);
			GroupMembers.putTitle(intent, getActivity().getString(R.string.select_reserve_person));
			intent.putExtra("multi_select", true);
			GroupMembers.putMaxCount(intent, 5, R.string.publish_approval_person_limit_tip);
			startActivityForResult(intent, 5);
		}
		else if (id == R.id.title_left_img_btn) {
			// With unsaved input, Back shows a discard dialog instead of leaving.
			if (hasContent()) {
				pendingDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
				pendingDialog.show();
			} else {
				getActivity().onBackPressed();
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be present; all four keys are read from them.
		Bundle args = getArguments();
		groupNumber9 = args.getString("group_number");
		groupId4 = args.getString("group_id");
		groupName7 = args.getString("group_name");
		messageType8 = args.getString("message_type");

		// The soft keyboard starts hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resetVoiceInput();
		VPublishMessageBarView bar = messageBar;
		if (bar != null) {
			bar.setFileVisibility(View.VISIBLE);
		}

		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		UIAction.setTitleRes(this, R.string.lend_goods_title);

		datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
		// Defaults to today, with hours disabled so only a date is picked.
		datePicker.setDate(new Date());
		datePicker.setPickerEventListener(this);
		datePicker.setHourEnabled(false);
		// Each required row uses this fragment as its click listener; the returned TextView shows
		// the chosen value.
		lendUserView = UIAction.bindRequiredValueItem(view, R.id.item_lend_user, R.string.publish_lend_user, this,false);
		goodsView = UIAction.bindRequiredValueItem(view, R.id.item_want_borrow_goods, R.string.publish_lends_goods_title, this,false);
		addressView = UIAction.bindRequiredValueItem(view, R.id.item_receive_address, R.string.publish_lends_goods_goods_receiving_info, this,false);
		toPersonView = UIAction.bindRequiredValueItem(view, R.id.to_person, R.string.publish_approval_person, this,false);
		consignerView = UIAction.bindRequiredValueItem(view, R.id.consigner_item,R.string.consigner,this,false);
		remandDateView = UIAction.bindRequiredValueItem(view, R.id.lend_remand_date_item,R.string.lend_remand_date,this,false);
		// Reuses the generic row layout; its value child shows the borrowing status and its arrow
		// stays hidden until a response brings a non-empty list.
		hasBorrowedView = view.findViewById(R.id.item_has_borrowed);
		hasBorrowedView.setOnClickListener(this);
		UIAction.setKeyTextRes(hasBorrowedView, R.string.lends_goods_the_debit);
		lendStatusView = (TextView)hasBorrowedView.findViewById(R.id.value);
		arrowView = hasBorrowedView.findViewById(R.id.arrow);
		arrowView.setVisibility(View.GONE);
	}

	@Override
	protected boolean shouldSkipLocalCheck() {
		return true;
	}

}
