/*
 * Shows one CRM contact of a group as name, job, mobile, email and avatar rows, and either creates
 * a new contact or edits an existing one. An empty relation_id argument means add mode; otherwise
 * the contact arrives as JSON and edit mode applies. Views are looked up in onViewCreated and
 * filled in onActivityCreated, so that order must hold. Each row opens an editor activity under
 * request codes 1 to 4, and its result is written back to the view and, in edit mode, to
 * relationInfo. Saves, deletions and avatar changes all go through CrmManager.updateRelationList
 * and come back to handleResponse as request 3844.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.PhoneNumberActionHelper;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CRMClientContactInfoFragment")
public class ClientContactInfoFragment extends BaseFragment implements View.OnClickListener,
		OptionPicker.OnOptionSelectedListener, View.OnLongClickListener,
		ImagePicker.PickCallback,ImagePicker.ResultCallback {

	private String groupNumber;
	private String relationId;

	/**
	 * The contact being edited, parsed from the json_string argument; it stays null in add mode,
	 * which is how several methods tell the modes apart.
	 */
	private GroupRelationInfo relationInfo;
	/**
	 * True when relation_id is non-empty; set once in onCreate.
	 */
	private boolean isEditMode;
	/**
	 * Only set in edit mode: true when ContentQueries.GroupMember.isManager returns true for the
	 * current user, which enables editing, the more menu and deletion; false leaves every row
	 * read-only.
	 */
	private boolean isLocalRecord;

	private ImagePicker avatarPicker;
	private TextView nameView;
	private TextView jobView;
	private TextView mobileView;
	private TextView emailView;
	private ImageView avatarView;
	private View mobileItem;

	/**
	 * Avatar path received in onResult; in add mode it is kept here and sent with the new contact
	 * when the ok button is pressed.
	 */
	private String avatarUrl;

	/**
	 * Server ids of the job and mail meta entries, taken from relationInfo in onActivityCreated or
	 * from editor results through updateMeta; null means no entry is known and the editor is
	 * opened without an id.
	 */
	private Long jobId,mobileId,mailId;

	/**
	 * The remove/cancel menu and the phone action helper are created lazily and released in
	 * onDestroyView.
	 */
	private OptionPicker actionMenu;
	private PhoneNumberActionHelper textCopier;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args=getArguments();
		// Without arguments every field keeps its default, which means add mode with a null group
		// number.
		if (args==null){
			return;
		}
		groupNumber=args.getString("group_number");
		relationId=args.getString("relation_id");

		isEditMode=!StringUtil.isEmpty(relationId);
		if (isEditMode){
			String value=args.getString("json_string");
			if (!StringUtil.isEmpty(value)){
				relationInfo=GroupRelationInfo.fromJson(value);
			}
			// Edit mode cannot work without the contact data, so a missing or unparsable JSON
			// string closes the screen.
			if (relationInfo==null){
				finishCurrent();
			}
		}
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.crm_client_contact_info,container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userId=getCurrentUserId();
		// Editing rights are decided before the views are wired, because they choose between
		// read-only rows and editable ones.
		if (isEditMode){
			isLocalRecord= ContentQueries.GroupMember.isManager(getActivity(),groupNumber,userId,userId);
		}
		View v=getView();
		if (v!=null){
			if (isEditMode){
				// Read-only rows: arrows are hidden and values take the arrow's right margin; no
				// edit click listeners are bound, so only the mobile row, bound in onViewCreated,
				// reacts to taps.
				if (!isLocalRecord){
					View item=v.findViewById(R.id.avatar_item);
					item.findViewById(R.id.arrow).setVisibility(View.GONE);
					ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams) v.findViewById(R.id.avatar).getLayoutParams();
					lp.rightMargin=getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);

					setupPrefItem(v.findViewById(R.id.name));
					setupPrefItem(v.findViewById(R.id.job));
					setupPrefItem(v.findViewById(R.id.mobile_num));
					setupPrefItem(v.findViewById(R.id.email));
				}else {
					// An editable existing contact gets a more button, which opens the remove menu
					// through finishActivity instead of saving.
					UIAction.setRightImageButton(v,R.drawable.ic_more,this);
					bindEditClicks(v);
				}
			}else {
				// Add mode gets an ok button, which submits the new contact in onClick.
				bindEditClicks(v);
				UIAction.setRightImageButton(v,R.drawable.ic_ok,this);
			}
		}
		// Add mode stops here and leaves the rows empty.
		if (relationInfo==null){
			return;
		}
		nameView.setText(StringUtil.emptyIfNull(relationInfo.getName()));

		mobileView.setText(StringUtil.emptyIfNull(relationInfo.getMobile()));

		// In read-only mode the mobile row only takes taps when there is a number to copy.
		if (isEditMode&&!isLocalRecord){
			mobileItem.setClickable(mobileView.length()>0);
		}

		ImageLoaderUtils.displayAvatar(avatarView,relationInfo.getAvatar());

		// Only m_job and m_mail entries are read; the number comes from getMobile instead. If two
		// entries share a type, the later one sets both the text and the id.
		List<MetaData> metaDataList=relationInfo.getMetaDatas();
		if (metaDataList!=null&&!metaDataList.isEmpty()){
			for (MetaData m:metaDataList){
				String metaType=m.getMetaType();
				TextView value;
				if ("m_job".equals(metaType)){
					jobId=m.getId();
					value=jobView;
				}else if ("m_mail".equals(metaType)){
					mailId=m.getId();
					value=emailView;
				}else {
					continue;
				}
				value.setText(StringUtil.emptyIfNull(m.getObj()));
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setLeftImageButton(view,R.drawable.ic_back,this);

		View nameItem=view.findViewById(R.id.name);
		TextView key=(TextView) nameItem.findViewById(R.id.key);
		key.setText(R.string.crm_client_contact_info_name);
		nameView=(TextView) nameItem.findViewById(R.id.value);

		View jobItem =view.findViewById(R.id.job);
		key=(TextView) jobItem.findViewById(R.id.key);
		key.setText(R.string.crm_client_contact_info_job);
		jobView=(TextView) jobItem.findViewById(R.id.value);

		// The mobile row gets its click and long-click listeners in every mode, because a tap
		// either edits or copies depending on the mode; the other rows are bound in
		// bindEditClicks.
		mobileItem =view.findViewById(R.id.mobile_num);
		mobileItem.setOnClickListener(this);
		mobileItem.setOnLongClickListener(this);
		key=(TextView) mobileItem.findViewById(R.id.key);
		key.setText(R.string.crm_client_contact_info_mobile_num);
		mobileView=(TextView) mobileItem.findViewById(R.id.value);

		View emailItem=view.findViewById(R.id.email);
		key=(TextView) emailItem.findViewById(R.id.key);
		key.setText(R.string.crm_client_contact_info_email);
		emailView=(TextView) emailItem.findViewById(R.id.value);
		UIAction.setBackgroundKeepPadding(emailItem,R.drawable.bg_pref_item_divider_none);

		avatarView=(ImageView) view.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);

		if (isEditMode){
			UIAction.setTitleRes(this,R.string.crm_client_contact_info_title);
		}else {
			UIAction.setTitleRes(this,R.string.crm_client_contact_info_add_title);
			// A new contact starts with the default avatar, since onActivityCreated fills nothing
			// in add mode.
			avatarView.setImageResource(R.drawable.ic_avatar_def_2);
		}
	}

	@Override
	public void onClick(View v) {

		int id=v.getId();
		if (id==R.id.title_left_img_btn){
			getActivity().onBackPressed();
		}else if (id==R.id.title_right_img_btn){
			// In edit mode this button exists only for editable contacts and opens the remove
			// menu.
			if (isEditMode){
				finishActivity();
			}else {
				// The name is the only required field; if it is empty the save stops with a toast.
				String etName=nameView.getText().toString();
				if (etName.length()<1){
					showShortToast(R.string.crm_client_contact_info_err_empty_name);
					return;
				}
				GroupRelationInfo relationInfo1=new GroupRelationInfo();
				relationInfo1.setName(etName);
				relationInfo1.setAvatar(avatarUrl);
				relationInfo1.setGroupId(groupNumber);
				relationInfo1.setUserType("5");

				// Meta entries are added only for non-empty fields, in the order mobile, mail,
				// job, and the list stays null if all three are empty. For example, a filled-in
				// job alone gives a single m_job entry.
				List<MetaData> metaDataList=null;

				String value=mobileView.getText().toString();
				if (!StringUtil.isEmpty(value)){
					metaDataList=new ArrayList<>();
					MetaData metaData=new MetaData();
					metaData.setMetaType("m_mobile");
					metaData.setObj(value);
					metaDataList.add(metaData);
				}

				value=emailView.getText().toString();
				if (!StringUtil.isEmpty(value)){
					if (metaDataList==null){
						metaDataList=new ArrayList<>();
					}
					MetaData metaData=new MetaData();
					metaData.setMetaType("m_mail");
					metaData.setObj(value);
					metaDataList.add(metaData);
				}

				value=jobView.getText().toString();
				if (!StringUtil.isEmpty(value)){
					if (metaDataList==null){
						metaDataList=new ArrayList<>();
					}
					MetaData metaData=new MetaData();
					metaData.setMetaType("m_job");
					metaData.setObj(value);
					metaDataList.add(metaData);
				}

				relationInfo1.setMetaDatas(metaDataList);
				ArrayList<GroupRelationInfo> list=new ArrayList<>();
				list.add(relationInfo1);

				// The answer comes back to handleResponse as request 3844 through a listener that
				// holds this fragment weakly.
				ensureHandler();
				showLoadingWithId(R.string.submitting_data,false);
				CrmManager manager=new CrmManager(getActivity().getApplicationContext());
				manager.updateRelationList(list,groupNumber,getCurrentUserId(),new WeakRefResponseListener(this));
			}
		}else {
			Intent intent;
			String hint;
			// Each editable row builds its editor the same way: add mode uses a plain
			// EditSingleText screen, edit mode an editCrmContactField screen with the group, the
			// contact and, for meta rows, the meta id or null. Its last argument, 0 to 3, follows
			// the order name, job, mobile, email, and request codes 1 to 4 route the result in
			// onActivityResult.
			if (id==R.id.name){
				hint=getStringWithArg(R.string.hint_input_what,R.string.crm_client_contact_info_name);
				if (!isEditMode){
					intent=EditSingleText.newIntent(getActivity());
				}else {
					intent=NormalActivity.editCrmContactField(getActivity(),groupNumber,relationId,null,0);
				}
				EditSingleText.putTextExtras(intent,getString(R.string.crm_client_contact_info_name),nameView.getText().toString(),
				hint,0,hint,1,false,16);
				startActivityForResult(intent,1);
			}else if (id==R.id.job){
				if (!isEditMode){
					intent=EditSingleText.newIntent(getActivity());
				}else {
					intent=NormalActivity.editCrmContactField(getActivity(),groupNumber,relationId,jobId!=null?String.valueOf(jobId):null,1);
				}
				EditSingleText.putTextExtras(intent,getString(R.string.crm_client_contact_info_job),jobView.getText().toString(),
						getStringWithArg(R.string.hint_input_what,R.string.crm_client_contact_info_job),
						0,null,1,false,16);

				startActivityForResult(intent,2);
			}else if (id==R.id.mobile_num){
				// A read-only contact's number cannot be edited, so a tap offers the copy actions
				// instead.
				if (isEditMode&&!isLocalRecord){
					copyMobileNum();
				}else {
					if (!isEditMode){
						intent=EditSingleText.newIntent(getActivity());
					}else {
						intent=NormalActivity.editCrmContactField(getActivity(),groupNumber,relationId,mobileId!=null?String.valueOf(mobileId):null,2);
					}
					EditSingleText.putTextExtras(intent,getString(R.string.crm_client_contact_info_mobile_num),mobileView.getText().toString(),
							getStringWithArg(R.string.hint_input_what,R.string.crm_client_contact_info_mobile_num),
							0,null,1,false,32);
					startActivityForResult(intent,3);
				}
			}else if (id==R.id.email){
				if (!isEditMode){
					intent=EditSingleText.newIntent(getActivity());
				}else {
					intent=NormalActivity.editCrmContactField(getActivity(),groupNumber,relationId,mailId!=null?String.valueOf(mailId):null,3);
				}
				EditSingleText.putTextExtras(intent,getString(R.string.crm_client_contact_info_email),emailView.getText().toString(),
						getStringWithArg(R.string.hint_input_what,R.string.crm_client_contact_info_email),
						0,null,1,false,32);
				startActivityForResult(intent,4);
			}else if (id==R.id.avatar_item){
				// Avatar picking needs the SD card; if the card is unavailable the tap does
				// nothing here.
				if (!Utility.checkSdcardAvailable((Context) getActivity())){
					return;
				}
				popFragment().showSheet();
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press is consumed only when there is a number to copy; otherwise it passes on.
		if (mobileView.length()>0){
			copyMobileNum();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()){
			return;
		}
		// these request codes belong to the avatar picker
		if (requestCode==7001||
				requestCode==7002||requestCode==7003){
			popFragment().onActivityResult(requestCode,resultCode,data);
		}else if (resultCode==Activity.RESULT_OK){
			String text;
			switch (requestCode){
				default:
					super.onActivityResult(requestCode,resultCode,data);
					break;
				case 1:
					// In edit mode the new name also goes into relationInfo; in add mode only the
					// view holds it, and onClick reads it from there when saving.
					text = data.getStringExtra("text");
					nameView.setText(StringUtil.emptyIfNull(text));
					if (relationInfo!=null){
						relationInfo.setName(text);
					}
					break;
				case 2:
					text = data.getStringExtra("text");
					jobView.setText(text);
					// The returned id replaces jobId, so later edits of this row address the
					// stored entry.
					jobId=updateMeta(data,text,jobId,"m_job");
					break;
				case 3:
					text = data.getStringExtra("text");
					mobileView.setText(text);

					if (isEditMode&&!isLocalRecord){
						mobileItem.setClickable(mobileView.length()>0);
					}

					if (relationInfo!=null){
						relationInfo.setMobile(text);
					}
					break;
				case 4:
					text = data.getStringExtra("text");
					emailView.setText(text);
					mailId=updateMeta(data,text,mailId,"m_mail");
					break;
			}
		}else {
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing the menu, picker and phone helper stops them from outliving the view; nulling
		// them lets the lazy getters create fresh ones for a new view.
		if (actionMenu !=null){
			actionMenu.dismiss();
			actionMenu =null;
		}
		if (avatarPicker!=null){
			avatarPicker.cancel();
			avatarPicker=null;
		}
		if (textCopier!=null){
			textCopier.dismissActionSheet();
			textCopier=null;
		}
	}

	@Override
	protected void handleResponse(final Response response) {
		if (!isAdded()){
			return;
		}
		Request request=response.getRequestInfo();
		switch (request.getRequestId()){
			default:
				super.handleResponse(response);
				break;
			// 3844 answers every updateRelationList call made here: add, delete and avatar update.
			case 3844:
				BaseResp resp=(ClientResp) response.getData();
				if (resp!=null&&resp.getCode()==1){
					// A new contact was created, so the screen closes with a result.
					if (!isEditMode){
						setResultAndFinish(null);
					}else {
						// The request's own payload tells which update this was; its first
						// relation is the one this fragment sent.
						CrmManager.CrmFilterParams params=(CrmManager.CrmFilterParams) request.getData();
						GroupRelationInfo info=params.getRelations().get(0);
						// A deletion is announced through the local broadcast, which the contact
						// list listens for, and then the screen closes.
						if ("d".equals(info.getAction())){
							CrmManager.sendLocalBroadcast(getActivity(),new Intent("cn.soldalix.classtree.action.CRM_CONTACT_DATA_CHANGED"));
							finishCurrent();
						}else {
							// Otherwise this was an avatar update; the view changes only when the
							// sent relation carried an avatar.
							String avatar=info.getAvatar();
							if (avatar!=null){
								ImageLoaderUtils.displayAvatar(avatarView,avatar);
								CrmManager.sendLocalBroadcast(getActivity(),new Intent("cn.soldalix.classtree.action.CRM_CONTACT_DATA_CHANGED"));
							}
							dismissProgress();
						}
					}
				}else {
					dismissProgress();
					UIAction.showResponseMessage(this,getActivity(),response,0);
				}
				break;
		}
	}

	@Override
	public void onPicked(ImagePicker picker, String path) {
		// The picked image goes back to the picker to be checked and uploaded under an uploading
		// message; the picker was built with this fragment as its result callback.
		picker.checkImage(path,R.string.uploading_avatar,false);
	}

	@Override
	public void onPermissionsDenied(int request, List<String> perms) {
		super.onPermissionsDenied(request, perms);
		popFragment().onPermissionsGranted(request,perms);
	}

	@Override
	public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
		// Item 0 is remove; cancel (item 1) just lets the menu close. Only the id and action "d"
		// are sent.
		if (picker== actionMenu &&item.getId()==0){
			ArrayList<GroupRelationInfo> relationInfos=new ArrayList<>(1);
			GroupRelationInfo relationInfo1=new GroupRelationInfo();
			relationInfo1.setId(relationInfo.getId());
			relationInfo1.setAction("d");
			relationInfos.add(relationInfo1);

			ensureHandler();
			showLoadingWithId(R.string.submitting_data,false);
			CrmManager manager=new CrmManager(getActivity().getApplicationContext());
			manager.updateRelationList(relationInfos,groupNumber,getCurrentUserId(),new WeakRefResponseListener(this));
		}
	}

	@Override
	public void onResult(ImagePicker picker, String path, Response response) {
		// An empty path means no uploaded image came back, so the response's message is shown
		// instead.
		if (StringUtil.isEmpty(path)){
			dismissProgress();
			UIAction.showResponseMessage(this,getActivity(),response,0);
			return;
		}
		avatarUrl=path;
		// Edit mode saves the avatar at once with a relation holding only the id and the new
		// avatar; the view updates and progress is dismissed when 3844 returns. Add mode only
		// shows a preview.
		if (isEditMode){
			ArrayList<GroupRelationInfo> relationInfos=new ArrayList<>(1);
			GroupRelationInfo relationInfo1=new GroupRelationInfo();
			relationInfo1.setId(relationInfo.getId());
			relationInfo1.setAvatar(avatarUrl);
			relationInfos.add(relationInfo1);

			CrmManager manager=new CrmManager(getActivity().getApplicationContext());
			manager.updateRelationList(relationInfos,groupNumber,getCurrentUserId(),new WeakRefResponseListener(this));
		}else {
			ImageLoaderUtils.displayAvatar(avatarView,avatarUrl);
			dismissProgress();
		}
	}

	/**
	 * If the edit screen returns the saved entry as json_string, it is appended to a copy of the
	 * contact's meta list and its id is returned (as jobId or mailId), so the next edit addresses
	 * that entry instead of creating another. Otherwise, when the id is already known, the text of
	 * every entry of metaType is replaced in place.
	 */
	private Long updateMeta(Intent data,String text,Long id,String metaType){
		if (data.hasExtra("json_string")&&relationInfo!=null){
			MetaData metaData=MetaData.fromJsonString(data.getStringExtra("json_string"));
			if (metaData!=null){
				id=metaData.getId();
				List<MetaData> values=relationInfo.getMetaDatas();
				// A new list is built and set back, so the list object returned by getMetaDatas is
				// not extended itself.
				List<MetaData> arr=new ArrayList<>();
				if (values!=null&&!values.isEmpty()){
					arr.addAll(values);
				}
				arr.add(metaData);
				relationInfo.setMetaDatas(arr);
			}
		}else if (id !=null&& relationInfo !=null){
			List<MetaData> values= relationInfo.getMetaDatas();
			if (values!=null&&!values.isEmpty()){
				for (MetaData m:values){
					if (metaType.equals(m.getMetaType())){
						m.setObj(text);
					}
				}
			}
		}
		return id;
	}

	/**
	 * Used for read-only rows: it hides the arrow and gives the value the arrow's right margin.
	 */
	private void setupPrefItem(View item){
		item.findViewById(R.id.arrow).setVisibility(View.GONE);
		TextView value=(TextView) item.findViewById(R.id.value);
		ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams) value.getLayoutParams();
		lp.rightMargin=getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);
	}

	private void bindEditClicks(View v){
		v.findViewById(R.id.avatar_item).setOnClickListener(this);
		v.findViewById(R.id.name).setOnClickListener(this);
		v.findViewById(R.id.job).setOnClickListener(this);
		v.findViewById(R.id.email).setOnClickListener(this);
	}

	private void finishActivity(){
		// Tapping the button again while the menu is showing does nothing.
		if (actionMenu !=null&& actionMenu.isShowing()){
			return;
		}
		if (actionMenu ==null){
			actionMenu =new OptionPicker(getActivity());
			actionMenu.setOnOptionSelectedListener(this);
			actionMenu.addItem(0,R.string.remove_title);
			actionMenu.addItem(1,R.string.cancel);
		}
		actionMenu.show();
	}

	/**
	 * Returns the single lazily created avatar picker, with this fragment passed as all three of
	 * its callback arguments.
	 */
	private ImagePicker popFragment(){
		if (avatarPicker==null){
			avatarPicker=new ImagePicker(getActivity(),this,this,this);
		}
		return avatarPicker;
	}

	/**
	 * Shows the phone actions for the number currently displayed.
	 */
	private void copyMobileNum(){
		if (textCopier==null){
			textCopier=new PhoneNumberActionHelper();
		}
		textCopier.show(mobileView.getText().toString(),getActivity());
	}
}
