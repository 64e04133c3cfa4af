/*
 * Shows evaluation items with their scores, decoded from a JSON array passed under the text
 * argument. onCreate stores the raw string, onViewCreated attaches the adapter, and
 * onActivityCreated parses the string with Gson and hands the items to the adapter. Without a
 * string the fragment finishes itself. Each row shows an item's name and its formatted score, with
 * the arrow hidden.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Extends PrefListFragment, which supplies the listView that onViewCreated attaches the adapter
 * to.
 */
@FragmentName("TemplateEvaResultFragment")
public class TemplateEvaResultFragment extends PrefListFragment implements View.OnClickListener {

	private ScoreAdapter adapter;
	private String jsonData;


	private ScoreAdapter getAdapter() {
		if (adapter == null) {
			adapter = new ScoreAdapter(getActivity());
		}

		return adapter;
	}

	private void showItems(List<TemplateData.Template.TemplateMetaData> items) {
		ScoreAdapter adapter = getAdapter();
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An empty or missing text argument closes the fragment before any parsing is tried.
		if (StringUtils.isEmpty(jsonData)){
			finishCurrent();
			return;
		}
		List<TemplateData.Template.TemplateMetaData> metaData = new Gson().fromJson(jsonData
				,new TypeToken<List<TemplateData.Template.TemplateMetaData>>(){}.getType());
		// A null or empty parsed list is never passed to the adapter.
		if (metaData != null && !metaData.isEmpty()){
			showItems(metaData);
		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle.containsKey("text")) {
			jsonData = bundle.getString("text");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this,R.string.evaluation_subjects);
		listView.setAdapter(getAdapter());


	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onClick(View v) {
		int id = v.getId();
		// The right title button closes the fragment; every other click goes to the parent's
		// handler.
		if (id == R.id.title_right_img_btn) {
			finishCurrent();
		} else {
			super.onClick(v);
		}
	}


	private class ScoreAdapter extends DividerListAdapter {

		private LayoutInflater inflater;

		/**
		 * Dividers are turned off for the whole list.
		 */
		public ScoreAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			setDividersEnabled(false);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, int type) {

			// getItemViewType always returns 1, so every row takes this branch.
			switch (type) {
				case 1: {
					ScoreViewHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
						holder = new ScoreViewHolder();
						holder.titleView = (TextView) convertView.findViewById(R.id.key);
						holder.scoreView = (TextView) convertView.findViewById(R.id.value);
						holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
						convertView.setTag(holder);
					} else {
						holder = (ScoreViewHolder) convertView.getTag();
					}
					TemplateData.Template.TemplateMetaData item = (TemplateData.Template.TemplateMetaData) getItem(position);
					if (item != null) {
						holder.titleView.setText(StringUtils.nullToEmpty(item.getName()));
						// The score, or an empty string when it is null, is formatted into the
						// evaluation_results_score string.
						holder.scoreView.setText(getString(R.string.evaluation_results_score,
								StringUtils.nullToEmpty(item.getScore())));
						holder.arrowView.setVisibility(View.GONE);
					}
					break;
				}
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {

			return 1;
		}

		public class ScoreViewHolder {
			TextView titleView;
			TextView scoreView;
			ImageView arrowView;
		}
	}

}
