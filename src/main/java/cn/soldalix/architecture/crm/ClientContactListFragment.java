/*
 * Lists the CRM contacts of one group by reusing GroupMembersFragment, with
 * CrmManager.getContactList as the data source and a cache key taken from the CRM contacts table
 * for the current user and group. Request 3842 hands the contacts to updateMembers, and each
 * contact's job is copied into its subject for display. Tapping a contact opens its detail screen
 * with the contact as JSON, and the add button opens the add screen. The list reloads after a
 * successful add (request code 2) and whenever the CRM_CONTACT_DATA_CHANGED local broadcast
 * arrives.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CRMClientContactListFragment")
public class ClientContactListFragment extends GroupMembersFragment {

	/**
	 * Group whose contacts are shown, read from the group_number argument.
	 */
	private String groupNumber7;
	private BroadcastReceiver receiver;

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.crm_client_contact_list,container,false);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args=getArguments();
		if (args==null){
			return;
		}
		groupNumber7=args.getString("group_number");
	}

	@Override
	protected void loadMembers(long timestamp) {
		CrmManager manager=new CrmManager(getActivity().getApplicationContext());
		manager.getContactList(groupNumber7,getCurrentUserId(),new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()){
			return;
		}
		Request request=response.getRequestInfo();
		switch (request.getRequestId()){
			default:
				super.handleResponse(response);
				break;
			case 3842:
				GroupResp resp= (GroupResp) response.getData();
				// Code 1 means success: a non-empty relation list is copied into a new list, and a
				// missing or empty one is passed on as null.
				if (resp!=null&&resp.getCode()==1){
					List<GroupRelationInfo> relations=resp.getRelations();
					if (relations!=null&&!relations.isEmpty()){
						ArrayList<GroupRelationInfo> members=new ArrayList<>();
						members.addAll(relations);
						updateMembers(members);
					}else {
						updateMembers((List<GroupRelationInfo>) null);
					}
				}else {
					UIAction.showResponseMessage(this,getActivity(),response,0);
				}
				break;
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this,R.string.crm_client_info_contacts);
		UIAction.setRightImageButton(view,R.drawable.ic_add,this);
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GroupRelationInfo relationInfo=(GroupRelationInfo) parent.getItemAtPosition(position);
		if (relationInfo==null){
			return;
		}
		Long relationId=relationInfo.getId();
		// The view screen receives the id as a string, so contacts without an id are skipped.
		if (relationId==null){
			return;
		}
		startActivity(NormalActivity.viewCrmContact(getActivity(),groupNumber7,String.valueOf(relationId),relationInfo.toJson()));
	}

	@Override
	protected void updateTitle(String title) {
		UIAction.setSubTitleText(this, StringUtil.emptyIfNull(title));
	}

	@Override
	public void onClick(View v) {
		int i=v.getId();
		if (i==R.id.title_right_img_btn){
			Intent intent=NormalActivity.addCrmContact(getActivity(),groupNumber7);
			startActivityForResult(intent,2);
		}else {
			super.onClick(v);
		}
	}

	@Override
	protected void addListHeaders() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroyView, which gives each view lifetime one
		// receiver.
		receiver=new ContactChangeReceiver();
		CrmManager.registerLocalReceiver(getActivity(),receiver,new IntentFilter("cn.soldalix.classtree.action.CRM_CONTACT_DATA_CHANGED"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()){
			return;
		}
		if (resultCode!= Activity.RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode){
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			// Request code 2 is the add screen started from onClick.
			case 2:
				loadMembers(0);
				break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (receiver!=null){
			CrmManager.unregisterLocalReceiver(getActivity(),receiver);
			receiver=null;
		}
	}

	@Override
	protected String buildMembersCacheKey() {
		return CrmManager.getContactsTableName(getCurrentUserId(),groupNumber7);
	}

	@Override
	protected List<GroupRelationInfo> excludeSelected(List<GroupRelationInfo> members) {
		// Null or empty input returns null. Each contact's m_job value becomes its subject; with
		// several m_job entries the last one wins, so jobs A then B leave B.
		super.excludeSelected(members);
		if (members==null||members.isEmpty()){
			return null;
		}
		for (GroupRelationInfo m:members){
			if (m==null){
				continue;
			}
			List<MetaData> metaDataList=m.getMetaDatas();
			if (metaDataList==null||metaDataList.isEmpty()){
				continue;
			}
			for (MetaData n:metaDataList){
				String metaType=n.getMetaType();
				if ("m_job".equals(metaType)){
					m.setSubject(n.getObj());
				}
			}
		}
		return members;
	}

	private class ContactChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the fragment is detached are ignored; otherwise the
			// whole list is fetched again.
			if (!isAdded()){
				return;
			}
			loadMembers(0);
		}
	}
}
