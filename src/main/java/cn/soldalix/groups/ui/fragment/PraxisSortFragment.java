/*
 * Lets the user arrange the options of a sort question in a drag grid and submits the chosen
 * order. onCreate parses the Question from the "text" argument and finishes at once if the text is
 * missing, cannot be parsed or has no options. onActivityCreated fills the adapter, shuffling the
 * options first when "is_add_enable" is set; that same flag enables dragging. Each drag reorders
 * praxisList in onItemMove. The confirm button submits the question with that order, and a
 * successful response 4368 with a merge logo returns the question JSON as the result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DragGridAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.DragGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@FragmentName("PraxisSortFragment")
public class PraxisSortFragment extends BaseFragment implements View.OnClickListener, DragGridView.OnChangeListener{

	//排序题
	private Question sortData;

	/**
	 * The list the adapter shows and the order that is submitted; onItemMove reorders it in place.
	 */
	private List<AnswerItem> praxisList;

	/**
	 * From "is_add_enable"; it both enables dragging and triggers the initial shuffle.
	 */
	private boolean allowAdd = false;

	private DragGridAdapter adapter;

	private DragGridView gridView;

	@Override
	protected boolean isNormalActivity() {
		return false;
	}

	@Nullable
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.drop_grid_view_item, container, false);
	}

	/**
	 * 拿一个随机数
	 */
	private int randomIndex(int total){
		// total must be positive. Math.random is in [0, 1), so for total 4 a draw of 0.73 gives 2;
		// the recursive retry covers any value outside the range.
		int i = (int)(Math.random()*total);
		if(i >= 0 && i < total){
			return i;
		}else{
			return randomIndex(total);
		}
	}

	/**
	 * 在源集合中随机拿一条数据，添加的新集合中，直至把源集合中的数据全部随机拿出来
	 */
	private void shuffleInto(List<AnswerItem> list, List<AnswerItem> shuffleList){
		// Example: [a, b, c] with draws 1 then 0 removes b, then a, then appends the last item c,
		// giving [b, a, c]. The source list ends empty, null items are removed without being
		// added, and recursion depth equals the list size.
		if(list != null && !list.isEmpty()){
			List<AnswerItem> newShuffleList = shuffleList;
			if(newShuffleList == null){
				newShuffleList = new ArrayList<AnswerItem>();
			}
			int total = list.size();
			if(total == 1){
				newShuffleList.add(list.get(0));
				return ;
			}else{
				AnswerItem data = list.remove(randomIndex(total));
				if(data == null){
					shuffleInto(list, newShuffleList);
				}else{
					newShuffleList.add(data);
					shuffleInto(list, newShuffleList);
				}
			}
		}
	}

	private DragGridAdapter getAdapter(){
		if (this.adapter == null){
			String direction = sortData.getDirection();
			// The adapter is built once; direction "1" selects its horizontal mode.
			this.adapter = new DragGridAdapter(getActivity(), "1".equals(direction));
		}
		return this.adapter;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setTitleRes(this, R.string.praxis_sort_title);

		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        this.gridView = (DragGridView) view.findViewById(R.id.grid);

        // allowAdd is already set here because onCreate runs before onViewCreated.
        gridView.setMoveEnable(allowAdd);

		gridView.setDragResponseMS(50);

        gridView.setOnChangeListener(this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null only when onCreate finished early, so nothing is bound.
		if(sortData == null){
			return;
		}
		List<AnswerItem> sortedList = sortData.getOptions();
		if(adapter == null){
			adapter = getAdapter();
		}
		adapter.setDisplayMode(sortData.getMediaType());
		if(allowAdd){//排序题  需要打乱原有顺序
			List<AnswerItem> shuffleList  = new ArrayList<AnswerItem>();
			// shuffleInto empties sortedList, so only shuffleList holds the items afterwards.
			shuffleInto(sortedList, shuffleList);
			this.adapter.setItems(shuffleList);
			praxisList = shuffleList;
		}else{
			this.adapter.setItems(sortedList);
			praxisList = sortedList;
		}

		boolean isHorizontalDirection = "1".equals(sortData.getDirection());
		
		GridView adGrid = isHorizontalDirection ? gridView : gridView;
		// Example: horizontal with 4 options gives 4 columns in a single row; vertical, or an
		// empty list, gives one column.
		int adGridColumnCount = ((isHorizontalDirection && (praxisList != null && praxisList.size() > 0)) ? praxisList.size() : 1);
		adGrid.setNumColumns(adGridColumnCount);
		adGrid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getArguments();
		String jsonObject = data.getString("text");
		if(StringUtils.isEmpty(jsonObject)){
			finishCurrent();
			return;
		}

		sortData = Question.parse(jsonObject);
		if(sortData == null){
			finishCurrent();
			return;
		}

		List<AnswerItem> dataList = sortData.getOptions();
		if(dataList == null || dataList.isEmpty()){
			finishCurrent();
			return;
		}

		allowAdd = data.getBoolean("is_add_enable", false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.title_left_img_btn){
			getActivity().onBackPressed();
		}else if(id == R.id.title_right_img_btn){
			if(sortData == null){
				return;
			}
			if(praxisList != null && !praxisList.isEmpty()){
				// The user's current order replaces the options, and any earlier merge logo is
				// cleared before submitting.
				sortData.setOptions(praxisList);
				sortData.setMergeLogo(null);
				PraxisSubmitBody praxisSubmit = new PraxisSubmitBody();
				PushContent pushContent = new PushContent();
				List<Question> questionList = new ArrayList<Question>();
				questionList.add(sortData);
				pushContent.setQuestions(questionList);
				praxisSubmit.setPraxis(pushContent);
				// The loading indicator stays up until response 4368 dismisses it.
				showLoadingWithId(R.string.submitting_data, false);
				ensureHandler();
				PraxisRequestService prasiRequestService = new PraxisRequestService(getActivity().getApplicationContext());
				prasiRequestService.getSubmitImage(getCurrentUserId(), praxisSubmit, new WeakRefResponseListener(this));
			}


		}
	}

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		int requestId = response.getRequestInfo().getRequestId();
		if(requestId == 4368){
			dismissProgress();
			MessageResp resp = (MessageResp) response.getData();
			if (resp == null || resp.getCode() != 1) {
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				return;
			}

			String mergeLogo = resp.getMergeLogo();
			// A successful response without a merge logo ends here, with no result and no message.
			if(StringUtils.isEmpty(mergeLogo)){
				return;
			}
			sortData.setMergeLogo(mergeLogo);
			Intent intent = new Intent();
			intent.putExtra("text", sortData.toJson());
			setResultAndFinish(intent);
		} else {
			super.onResponse(response);
		}
	}

	@Override
	public void onItemMove(int start, int end) {
		if(start < end){

			for (int i = start; i < end; i++) {
				Collections.swap(praxisList, i, i+1);
			}

		}else if(start > end){

			for (int i = start; i > end; i--) {
				Collections.swap(praxisList, i, i-1);
			}

		}
		getAdapter().notifyDataSetChanged();
	}
}
