/*
 * Lets the user choose which course items of a category are enabled for a group and submits that
 * choice. onActivityCreated shows any cached list at once and then requests a fresh one; both go
 * through showCourseData, which gives the same item list to the adapter and to the items field.
 * Taps change ToggleState values on those items in place, and the adapter draws type "2" items as
 * section headers and the rest as check rows. The title bar's confirm button sends the ids of
 * enabled items, and a successful submit finishes with an empty result Intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ReadInfoSettingFragment")
public class ReadInfoSettingFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Both come from the arguments in onCreate and key the cache file, the load request and the
	 * submit body; categoryId must parse as a long when submitting.
	 */
	private String categoryId;
	private String groupNumber;

	private SettingAdapter adapter;
	/**
	 * The same list instance the adapter displays, so changes made here appear after
	 * notifyDataSetChanged; null until the first data arrives.
	 */
	private List<ReadCourseResp.CourseItem> items;

	private SettingAdapter getSettingAdapter() {
		if (adapter == null) {
			adapter = new SettingAdapter(getActivity());
		}
		return adapter;
	}

	// 设置默认选项的状态
	private void applyDefaultStates() {
		// Type "2" headers are skipped. Type "1" items become ENABLED and every other item
		// DISABLED, so choosing a type "1" item clears any individual picks.
		for (ReadCourseResp.CourseItem courseItem : items) {
			String courseItemType = courseItem.getType();
			if ("2".equals(courseItemType)) {
				continue;
			}
			courseItem.setState("1".equals(courseItemType) ? Constants.ToggleState.ENABLED : Constants.ToggleState.DISABLED);
		}
	}

	private void onSingleSelected(ReadCourseResp.CourseItem courseItem) {
		// A null state counts as not enabled and flips to ENABLED. Afterwards every type "1" item
		// is disabled, so an individual pick switches the type "1" choice off.
		courseItem.setState((courseItem.getState() != null && Constants.ToggleState.ENABLED.equals(courseItem.getState())) ? Constants.ToggleState.DISABLED : Constants.ToggleState.ENABLED);
		for (ReadCourseResp.CourseItem item : items) {
			String courseItemType = item.getType();
			if ("2".equals(courseItemType)) {
				continue;
			}
			if ("1".equals(courseItemType)) {
				item.setState(Constants.ToggleState.DISABLED);
			}
		}
	}



	private void showCourseData(ReadCourseResp response) {
		// Called for both cached and fresh data, so a later reply replaces the list and any taps
		// made on the earlier one.
		SettingAdapter adapter = getSettingAdapter();
		adapter.setItems(response.getItems());
		adapter.notifyDataSetChanged();
		items = response.getItems();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onRequestResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		final int requestId = response.getRequestInfo().getRequestId();
		switch (requestId) {
		case 7684:
			ReadCourseResp resp = (ReadCourseResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				showCourseData(resp);
				return;
			}
			break;
		case 7683:
			dismissProgress();
			ReadCourseResp resps = (ReadCourseResp) response.getData();
			if (resps != null && resps.getCode() == 1) {
				setResultAndFinish(new Intent());
				return;
			}
			break;
		default:
			super.onRequestResponse(response);
			return;
		}
		UIAction.showResponseMessage(this, getActivity(), response, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(getSettingAdapter());
		String userId = getCurrentUserId();

		// 显示缓存数据
		final String fileKey = ReadCourseService.buildFileKey(userId, "read_course_week", null, groupNumber, categoryId);
		// The key uses the same user, group number, category and "read_course_week" name as the
		// load below; a cached list is shown only when its code is 1.
		ReadCourseResp cacheData = Utility.readCacheFile(getActivity(), userId, fileKey, ReadCourseResp.class);
		if (cacheData != null && cacheData.getCode() == 1) {
			showCourseData(cacheData);
		}

		ensureHandler();
		ReadCourseService service = new ReadCourseService(getActivity().getApplicationContext());
		service.loadReadCourseWeekList(userId, groupNumber, categoryId, "read_course_week",true, new WeakRefResponseListener(this));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id != R.id.title_right_img_btn) {
			super.onClick(v);
			return;
		}
		if (items == null || items.isEmpty()) {
			return;
		}
		// Ids of ENABLED items that have an id are joined with commas, then the trailing comma is
		// dropped; e.g. enabled ids 3 and 7 give "3,7", and with nothing enabled the body carries
		// "0".
		List<String> seleId = new ArrayList<>();
		for (ReadCourseResp.CourseItem courseItem : items) {
			if (courseItem.getState() != null && Constants.ToggleState.ENABLED.equals(courseItem.getState()) && courseItem.getId() != null) {
				seleId.add(String.valueOf(courseItem.getId()));
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!seleId.isEmpty()) {
			for (String str : seleId) {
				sb.append(str);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}

		ReadCourseResp.CourseSubmitBody body = new ReadCourseResp.CourseSubmitBody();
		body.setGroupNumber(groupNumber);
		// Long.parseLong throws NumberFormatException if category_id is missing or not numeric.
		body.setCategoryId(Long.valueOf(Long.parseLong(categoryId)));
		body.setCourseIds(sb.length() > 0 ? sb.toString() : "0");
		ReadCourseResp resp = new ReadCourseResp();
		resp.setSubmitBody(body);

		ensureHandler();
		// This progress is dismissed in the 7683 branch of onRequestResponse.
		showLoadingWithId(R.string.submitting_data, false);
		ReadCourseService service = new ReadCourseService(getActivity().getApplicationContext());
		service.setReadCourseWeek(getCurrentUserId(), resp, new WeakRefResponseListener(this));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, since they are dereferenced directly.
		Bundle data = getArguments();
		categoryId = data.getString("category_id");
		data.getString("category_name");
		groupNumber = data.getString("group_number");
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (parent instanceof ListView) {
			int index = position - ((ListView) parent).getHeaderViewsCount();
			if (index < 0) {
				return;
			}
		}
		ReadCourseResp.CourseItem item = (ReadCourseResp.CourseItem) parent.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		if ("1".equals(item.getType())) {
			applyDefaultStates();
		} else {
			onSingleSelected(item);
		}
		getSettingAdapter().notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this, R.string.read_seeting_period);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(getSettingAdapter());
	}

	/**
	 * Two row kinds keyed by getItemViewType: 0 for type "2" items drawn as section titles, and 1
	 * for all others drawn as check rows whose box mirrors the ENABLED state.
	 */
	private class SettingAdapter extends DividerListAdapter {

		private LayoutInflater inflater;

		public SettingAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			super.setDividersEnabled(false);
		}

		@Override
		public int getItemViewType(int position) {
			ReadCourseResp.CourseItem item = (ReadCourseResp.CourseItem) getItem(position);
			if ("2".equals(item.getType())) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getItemView(int position, View view, ViewGroup parent, int type) {
			View result = view;
			ReadCourseResp.CourseItem item = null;
			switch (type) {
			case 0: {
				GridItemViews.SectionViewHolder holder;
				// Recycled rows reuse the holder kept in the tag; the view type keeps section and
				// check rows from being handed each other's views.
				if (view == null) {
					result = inflater.inflate(R.layout.list_section_item, parent, false);
					holder = new GridItemViews.SectionViewHolder();
					holder.bind(result);
					result.setTag(holder);
				} else {
					holder = (GridItemViews.SectionViewHolder) view.getTag();
				}
				item = (ReadCourseResp.CourseItem) getItem(position);
				holder.title.setText(StringUtils.emptyIfNull(item.getName()));
				return result;
			}
			case 1:
				GridItemViews.CategoryViewHolder holder;
				if (view == null) {
					result = inflater.inflate(R.layout.select_list_item, parent, false);
					holder = new GridItemViews.CategoryViewHolder();
					holder.group = result.findViewById(R.id.group);
					holder.checkBox = (CheckBox) result.findViewById(R.id.checkbox);
					holder.text = (TextView) result.findViewById(R.id.text);
					((CheckBoxView.CheckableChild) holder.group).setCheckableChild(holder.checkBox);
					result.setTag(holder);
				} else {
					holder = (GridItemViews.CategoryViewHolder) view.getTag();
				}
				item = (ReadCourseResp.CourseItem) getItem(position);
				if (item == null) {
					return result;
				}
				// Both branches set the box, so a recycled row never keeps a previous item's
				// check.
				if (item.getState() != null && Constants.ToggleState.ENABLED.equals(item.getState())) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				holder.text.setText(StringUtils.emptyIfNull(item.getName()));
				return result;
			default:
				break;
			}
			return result;
		}
	}
}
