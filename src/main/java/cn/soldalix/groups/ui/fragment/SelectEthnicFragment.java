/*
 * Shows a searchable list of categories and saves the tapped one's name to a profile. The
 * superclass loads the categories and hands them to onCategoriesLoaded and applyCategories. This
 * class keeps the full list so the search bar can filter by name and restore it when cleared. A
 * tap builds one of two requests, chosen by the select_type argument. handleResponse then closes
 * the loading dialog and either finishes the screen on success or shows the server's message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp.Category;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq.CategoryItemReq;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp.StaffMember;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectEthnicFragment")
public class SelectEthnicFragment extends SelectCourseFragment implements SearchBar.OnSearchListener{


	protected SearchBar searchBar;
	/**
	 * Full, unfiltered list from the last load; searches filter a copy of it and clearing the
	 * search puts it back.
	 */
	private List<Category> categories;
	/**
	 * Set only in onViewCreated, so it is null until then; applyCategories checks for that.
	 */
	private View emptyView;
	private String contactName;
	private String contactId;
	/**
	 * 1 submits against contactId, 2 against the current user; any other value makes taps do
	 * nothing.
	 */
	private int selectType;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must be supplied; a missing select_type reads as 0, which disables submission.
		Bundle bundle = getArguments();
		selectType = bundle.getInt("select_type");
		contactId = bundle.getString("contact_id");
		contactName = bundle.getString("contact_name");
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.pref_sub_list_view;
	}

	@Override
	protected int getTitleRes() {
		return R.string.student_nation;
	}

	@Override
	protected boolean shouldShowFooter() {
		return false;
	}

	@Override
	protected boolean shouldSkipListBinding() {
		return true;
	}

	@Override
	protected void onListViewReady(ListView listView) {
		super.onListViewReady(listView);

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View v = layoutInflater.inflate(R.layout.search_bar, listView, false);
		searchBar = (SearchBar) v.findViewById(R.id.search_bar);
		searchBar.setOnSearchListener(this);
		// The header is added as non-selectable, but it still takes list position 0, so item
		// positions are shifted by one.
		listView.addHeaderView(v, null, false);
		UIAction.hideKeyboardOnScroll(listView, searchBar.getEditText());
		UIAction.hideKeyboardOnTouch(listView, searchBar.getEditText());
	}

	@Override
	public void onSearchCleared(SearchBar searchBar) {
		if (adapter == null) {
			return;
		}
		adapter.setData(categories);
		adapter.notifyDataSetChanged();

		// An empty or missing full list shows the empty view even after clearing.
		emptyView.setVisibility(categories == null || categories.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSearchTextChanged(SearchBar searchBar, String newText) {
		// With no categories or no adapter there is nothing to filter, so the list is left as it
		// is.
		if (categories == null || categories.isEmpty() || adapter == null) {
			return;
		}
		List<Category> l = new ArrayList<Category>();
		if (StringUtils.isEmpty(newText)) {
			// Empty text shows the full list object itself, not a filtered copy.
			l = categories;
		} else {
			for (Category category : categories) {
				// Case-sensitive substring match: "an" matches "Han" but not "HAN".
				if (category.getName().contains(newText)) {
					l.add(category);
				}
			}
		}
		adapter.setData(l);
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(l == null || l.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onCategoriesLoaded(List<Category> l) {
		super.onCategoriesLoaded(l);
		// Stored after the superclass has handled the list, so later searches filter the newest
		// data.
		categories = l;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		if (adapterView instanceof ListView) {
			int hc = ((ListView) adapterView).getHeaderViewsCount();
			// With the search bar as the only header, hc is 1, so a tap at position 0 is the
			// header and is ignored.
			if (position - hc < 0) {
				return;
			}
		}
		// Items with no id are ignored, so nothing is submitted for them.
		Category s = (Category) adapterView.getItemAtPosition(position);
		if (s != null && s.getId() != null) {
			// 上传选择到用户资料
			if (selectType == 1) {
				CategorySubmitReq csr = new CategorySubmitReq();
				CategoryItemReq categoryItemReq = new CategoryItemReq();

				// contactId must hold a decimal number; a null or non-numeric value throws
				// NumberFormatException here.
				categoryItemReq.setUserId(Long.valueOf(Long.parseLong(contactId)));
				categoryItemReq.setValue(s.getName());
				categoryItemReq.setType("1");
				csr.setUser(categoryItemReq);

				ensureHandler();
				showLoadingWithId(R.string.submitting_data,false);
				new UserManager(getActivity().getApplicationContext()).sendRegisterWithText(csr,getCurrentUserId(),new WeakRefResponseListener(this));
				return;
			} else if (selectType == 2) {
				StaffProfileResp staffProfileResp = new StaffProfileResp();
				List<StaffMember> staffMember = new ArrayList<>(1);
				StaffMember sm = new StaffMember();

				// Unlike type 1, this path writes the name against the signed-in user rather than
				// contactId.
				sm.setUserId(getCurrentUserId());
				sm.setValue(s.getName());
				staffMember.add(sm);
				staffProfileResp.setUsers(staffMember);

				ensureHandler();
				showLoadingWithId(R.string.submitting_data,false);
				new TeacherManager(getActivity().getApplicationContext()).modifyTeacher(staffProfileResp,new WeakRefResponseListener(this));

				return;
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A missing contact name shows as an empty subtitle instead of "null".
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(contactName));
		emptyView = view.findViewById(R.id.empty_view);
	}

	@Override
	protected void applyCategories(List<Category> l) {
		super.applyCategories(l);

		// The superclass can apply categories before onViewCreated has found the empty view.
		if (emptyView == null) {
			return;
		}

		emptyView.setVisibility(l == null || l.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void handleResponse(Response response) {
		// A reply can arrive after the fragment is detached, when getActivity() would be null.
		if (!isAdded()) {
			return;
		}
		final Request request = response.getRequestInfo();
		int requestId = request.getRequestId();
		// Only these two request ids are handled here; all other replies, such as list loading, go
		// to the superclass.
		if (requestId == 10 || requestId == 11012) {
			dismissProgress();
			BaseResp resp = (BaseResp) response.getData();
			// Code 1 counts as success; anything else keeps the screen open and shows the response
			// message.
			if (resp != null && resp.getCode() == 1) {
				if (request.getRequestId() == 11012) {
					Intent intent = new Intent();
					// Only request 11012 sends the in-process "refresh_list" broadcast before
					// closing.
					intent.setAction("refresh_list");
					LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
					mLocalBroadcastManager.sendBroadcast(intent);
				}
				finishCurrent();
			} else {
				UIAction.showResponseMessage(this,getActivity(),response,0);
			}
		} else {
			super.handleResponse(response);
		}
	}
}
