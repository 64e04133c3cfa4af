/*
 * Lets the user pick questions from a chapter's question list, filtered by question type,
 * difficulty and source, and returns the chosen ids to the calling activity. Filter choices come
 * from category popups or a separate filter screen, are saved per user and group through
 * UserPrefsCache, and every change calls popFragment, which requests the first page again with
 * needReload set. Server replies arrive in onResponse: request 1280 fills the type and difficulty
 * category lists, and request 4352 fills or extends praxisList and sets the load-more state.
 * Selection is a list of id strings toggled by list taps or by the detail screen's result, and
 * updateSelectButton keeps the title buttons in step with it. onViewCreated must run before
 * onActivityCreated, because the latter writes into views the former binds.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.QuestionLoader;
import cn.soldalix.groups.logic.transport.data.CategoryInfoResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.ScrollHelper;
import cn.soldalix.groups.utils.AnimatorEndListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectPraxisListFragment")
public class SelectPraxisListFragment extends BaseFragment implements View.OnClickListener,
		MGSwipeRefreshListView.RefreshListener,
		PraxisView.ItemActionListener,LoaderManager.LoaderCallbacks<ArrayList<Question>>,
		AdapterView.OnItemClickListener,PraxisView.SelectListener,
		OptionPicker.OnOptionSelectedListener,
		ScrollHelper.ListScrollListener,View.OnTouchListener{
	//已选择的ids
	private ArrayList<String> selectedIds;
	//题目 列表
	private ArrayList<Question> praxisList;
	//题目列表
	private MGSwipeRefreshListView listView;
	//题目适配器
	private PraxisAdapter praxisAdapter;
	//章节id
	private String chapterId;
	/**
	 * Sent with every list request and shown as the subtitle.
	 */
	private String chapterName;
	/**
	 * Scopes the saved source type and saved filters; when fromVc is set, the filter key becomes
	 * groupNumber followed by "1073".
	 */
	private String groupNumber;
	//能够加载更多
	private Integer moreFlag;
	//是否是从个人空间进入的
	private boolean isMySelf = false;
	//题库来源：全部题库_8、通用题库_1、学校题库_2、个人题库_3
	private String praxisType;

	//课程题目的加载请求
	private PraxisRequestService dataService;
	//总数
	private Integer totalCount;
	/**
	 * Created once for loader id 1 and then reused; later onCreateLoader calls only mark its
	 * content as changed.
	 */
	private QuestionLoader praxisLoader;

	/**
	 * Visible when any question is selected or when the source type is not "3"; its label carries
	 * the selection count.
	 */
	private Button selectButton;

	/**
	 * Visible only when nothing is selected and the source type is "3"; it opens the add-question
	 * screen.
	 */
	private ImageButton addButton;

	private TextView typeText;
	/**
	 * Comma-joined category values for filter key "41", sent as a request parameter; null means no
	 * type filter.
	 */
	private String typeValue;
	/**
	 * Comma-joined category values for filter key "43", sent the same way as typeValue.
	 */
	private String easyValue;
	/**动画Views*/
	private View searchView;

	/**
	 * Built on first use and reused; onDestroyView cancels both animators and drops them.
	 */
	private ObjectAnimator fadeInAnimator;
	private ObjectAnimator fadeOutAnimator;

	/**
	 * Taken from the "praxis_fold" argument and passed unchanged to every list request.
	 */
	private boolean praxisFold;


//选项卡相关信息 start ~
	private TextView typeValueView;

	/**
	 * Shows the joined names of the chosen difficulty categories; clicking it opens the "43"
	 * popup.
	 */
	private TextView easyValueView;

	//选项卡对应类别
	private CategoryInfoResponse categoryFilter;

	// 题目类型和难易度
	private ArrayList<CategoryResp.Category> typeCategories;
	/**
	 * Categories of type "44" found by splitCategories; the "43" popup lists them, while
	 * typeCategories (type "42") feed the "41" popup.
	 */
	private ArrayList<CategoryResp.Category> easyCategories;

	/**
	 * Set by showCategoryPopup and read by applyCategory to decide which filter the picked item
	 * fills; if it is empty, applyCategory does nothing.
	 */
	private String currentFilterKey;

	/**
	 * Built once, then cleared and refilled each time it is shown.
	 */
	private OptionPicker categoryPopup;

	//是否需要更新
	private boolean needReload = true;
	//是否从vc进入
	private boolean fromVc;

	// 题目来源
	private View resourceLibView;
	private TextView resourceLibValue;
	private View resourceLibArrow;
	/**
	 * Built once on first use; its items keep their ids until onDestroyView drops it.
	 */
	private OptionPicker resourcePopup;

	/**
	 * Built lazily from the application context rather than the activity.
	 */
	private PraxisRequestService getDataService() {
		if(dataService == null) {
			dataService = new PraxisRequestService(getActivity().getApplicationContext());
		}
		return dataService;
	}

	/**
	 * Example: with two ids selected, the add button hides and the select button reads the count
	 * format with 2. With no selection, source type "3" shows only the add button, and any other
	 * type shows the select button with its plain title.
	 */
	private void updateSelectButton() {
		if (selectedIds != null && !selectedIds.isEmpty()) {
			addButton.setVisibility(View.GONE);
			selectButton.setVisibility(View.VISIBLE);
			selectButton.setText(getString(R.string.select_count_title_fmt, selectedIds.size()));
		} else {
			if("3".equals(praxisType)){
				// 仅"个人题库"增加添加按钮
				addButton.setVisibility(View.VISIBLE);
				selectButton.setVisibility(View.GONE);
			} else {
				addButton.setVisibility(View.GONE);
				selectButton.setVisibility(View.VISIBLE);
				selectButton.setText(getString(R.string.select_count_title));
			}
		}
	}


	/**
	 * Unknown type values leave the title text unchanged. Whatever the type, it is saved under key
	 * "1047" for this user and group, so this runs on startup as well as on each source change.
	 */
	private void updateResourceTitle() {
		if ("8".equals(praxisType))
			resourceLibValue.setText(R.string.all_praxis_resource_title);
		else if ("1".equals(praxisType))
			resourceLibValue.setText(R.string.common_praxis_resource_title);
		else if ("2".equals(praxisType))
			resourceLibValue.setText(R.string.school_praxis_resource_title);
		else if ("3".equals(praxisType))
			resourceLibValue.setText(R.string.my_praxis_resource_title);

		UserPrefsCache.saveResourceLibValue(getActivity(), getCurrentUserId(), groupNumber, "1047", praxisType);
	}

	/**
	 * Option ids 0 to 3 carry the four source types; id 5 is cancel, which falls into the default
	 * branch of onOptionSelected and changes nothing.
	 */
	private void showResourcePopup() {
		if (resourcePopup != null && resourcePopup.isShowing()) {
			return;
		}

		if (resourcePopup == null) {
			resourcePopup = new OptionPicker(getActivity());
			resourcePopup.setOnOptionSelectedListener(this);

			resourcePopup.addItem(0, getString(R.string.all_praxis_resource_title), "8");
			resourcePopup.addItem(1, getString(R.string.common_praxis_resource_title), "1");
			resourcePopup.addItem(2, getString(R.string.school_praxis_resource_title), "2");
			resourcePopup.addItem(3, getString(R.string.my_praxis_resource_title), "3");
			resourcePopup.addTextItem(5, getString(R.string.cancel));
		}

		resourcePopup.show();
	}


	@Override
	public void onOptionSelected(OptionPicker p, OptionPicker.OptionItem o) {
		// Id 100 is the cancel item added by showCategoryPopup; every other item carries its
		// Category as data.
		if (p == categoryPopup) {
			if (o.getId() != 100) {
				if (!(o.getData() instanceof CategoryResp.Category)) {
					return;
				}

				CategoryResp.Category selectedCate = (CategoryResp.Category) o.getData();
				if (selectedCate == null) {
					return;
				}

				applyCategory(selectedCate);
			}
		} else if (resourcePopup == p) {
			// Maps the option id back to a source type. For example, id 2 sets "2", then the title
			// is updated and saved, and the first page is reloaded.
			int optionId = o.getId();
			switch (optionId) {
				case 0:
					praxisType = "8";
					break;

				case 1:
					praxisType = "1";
					break;

				case 2:
					praxisType = "2";
					break;

				case 3:
					praxisType = "3";
					break;

				default:
					return;
			}

			updateResourceTitle();
			popFragment();
		}
	}


	/**
	 * Records a single picked category for the current filter key, shows it, saves the whole
	 * filter set, and reloads the first page.
	 */
	private void applyCategory(CategoryResp.Category c) {
		if (StringUtils.isEmpty(currentFilterKey)) {
			return;
		}

		// Example: key "41" with a category whose value is v sets typeValue to v, so the next
		// request filters by that type.
		if ("41".equals(currentFilterKey)) {
			typeValue = c.getValue();
			typeValueView.setText(StringUtils.emptyIfNull(c.getName()));

		} else if ("43".equals(currentFilterKey)) {
			easyValue = c.getValue();
			easyValueView.setText(StringUtils.emptyIfNull(c.getName()));
		}

		if (categoryFilter == null) {
			categoryFilter = new CategoryInfoResponse();
		}

		List<CategoryInfoResponse.CategoryInfo> infos = categoryFilter.getInfos();
		CategoryInfoResponse.CategoryInfo foundInfo = null;
		if (infos == null || infos.isEmpty()) {
			infos = new ArrayList<CategoryInfoResponse.CategoryInfo>();
		} else {
			// There is no break, so if several infos share the key, the last one is updated.
			for (CategoryInfoResponse.CategoryInfo i : infos) {
				if (StringUtils.isEqual(i.getType(), currentFilterKey)) {
					foundInfo = i;
				}
			}
		}

		// The first pick for a key adds a new info entry, and the list is stored back so that a
		// freshly created list is kept.
		if (foundInfo == null) {
			foundInfo = new CategoryInfoResponse.CategoryInfo();
			foundInfo.setType(currentFilterKey);
			infos.add(foundInfo);
			categoryFilter.setInfos(infos);
		}

		// 只保留所选项
		List<CategoryResp.Category> categories = new ArrayList<CategoryResp.Category>();
		// A popup pick is single choice, so it replaces any categories chosen earlier for this
		// key, including several chosen on the filter screen.
		categories.add(c);
		foundInfo.setCategories(categories);


		// Uses the same key format that onActivityCreated loads with; in the user's own space, the
		// user id also scopes the saved filter.
		String topTradeId = fromVc ? groupNumber + "1073" : groupNumber;

		UserPrefsCache.savePraxisCategory(getActivity(), getCurrentUserId(), topTradeId,
				isMySelf ? getCurrentUserId() : "", categoryFilter);

		// Makes the first-page reply replace praxisList instead of appending to it.
		needReload = true;
		popFragment();
	}

// ~ 选项卡相关信息 end


	private PraxisAdapter getPraxisAdapter() {
		// Created once with the current selection. The teacher flag is set only when a group is
		// known and the latest user type there is "2".
		if (praxisAdapter == null) {
			praxisAdapter = new PraxisAdapter(getActivity(), true, true,false,this,this);
			praxisAdapter.setSelectedIds(selectedIds);
			if (!StringUtils.isEmpty(groupNumber)) {
				String userType = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
				praxisAdapter.setTeacher("2".equals(userType));
			}
		}
		return praxisAdapter;
	}


	@Override
	public void onItemDelete(Question granted) {

	}

	/**
	 * Opens the question detail, telling it whether this question is already selected and at which
	 * position. A RESULT_OK reply with request code 40962 toggles the returned id in
	 * onActivityResult.
	 */
	@Override
	public void onItemClick4(Question question, int position) {
		if (question == null) {
			return;
		}
		if (question.getId() == null) {
			return;
		}
		String questionId = String.valueOf(question.getId());
		if (StringUtils.isEmpty(questionId)) {
			return;
		}
		boolean selected = selectedIds != null && selectedIds.contains(questionId);
		Intent intent = NormalActivity.createPraxisDetailIntent(getActivity(), questionId, selected, position);
		intent.putExtra("text", question.getContent());
		startActivityForResult(intent, 40962);
	}

	/**
	 * Adopts the id list handed over by the item view as the selection, and then refreshes the
	 * adapter and the buttons.
	 */
	@Override
	public void onSelectChanged(ArrayList<String> ids) {
		selectedIds = ids;
		getPraxisAdapter().setSelectedIds(selectedIds);
		updateSelectButton();
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_praxis_list, container, false);
	}


	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		switch (requestId) {
			case 1280:
				CategoryResp categoryResp = (CategoryResp) response.getData();
				// Only code 1 counts as success; otherwise the message is shown and the cached
				// category lists stay as they are.
				if (categoryResp == null || categoryResp.getCode() != 1) {
					UIAction.showResponseMessage(SelectPraxisListFragment.this, getActivity(), response, 0);
					return;
				}

				splitCategories(categoryResp.getCategories());
				break;

			case 4352:
			{//试题列表
				PraxisListResp r = (PraxisListResp) response.getData();
				// Runs before the outcome is checked, so it applies on both the failure and the
				// success paths.
				listView.resetLoadMore();

				if (r == null || r.getCode() != 1) {
					UIAction.showResponseMessage(this, getActivity(), response, 0);

					// After a failed page, load-more stays off until popFragment succeeds.
					listView.setCanLoadMore(false);
					return;
				}

				List<Question> questionList = r.getQuestions();
				if (praxisList == null) {
					praxisList = new ArrayList<Question>();
				}
				// Set by popFragment, and cleared here, so a first-page reply replaces the list
				// while later load-more replies append to it.
				if (needReload){
					praxisList.clear();
					needReload=false;
				}

				// Treats a page of fewer than 20 questions as the last page. Example: 12 questions
				// turn load-more off, and exactly 20 turn it on.
				if (questionList == null || questionList.isEmpty() || questionList.size() < 20) {
					listView.setCanLoadMore(false);
					listView.setNoMore(null);
				} else {
					listView.setCanLoadMore(true);
				}

				if (questionList != null && !questionList.isEmpty()) {
					praxisList.addAll(questionList);
				}

				// Kept so that loadPraxisPage can send it with the next page request; a missing
				// count becomes 0.
				totalCount = r.getCount() == null ? 0 : r.getCount().intValue();
				moreFlag = r.getHasNextPage();
				// The && binds first, so this reads as "DISABLED or null". The result overrides
				// the size check above: a short page with a hasNextPage value other than DISABLED
				// still enables load-more.
				if (moreFlag != null && moreFlag.equals(Constants.ToggleFlag.DISABLED) || moreFlag == null) {
					listView.setCanLoadMore(false);
					listView.setNoMore(null);
				} else {
					listView.setCanLoadMore(true);
				}

				// 列表变化, 更新适配器
				PraxisAdapter adapter = getPraxisAdapter();
				adapter.setItems(praxisList);

				adapter.setSelectedIds(selectedIds);
				adapter.notifyDataSetChanged();
				updateSelectButton();

				break;
			}
		}
	}



	/**
	 * Refresh is switched off in onViewCreated; if it does fire, it reloads the first page.
	 */
	@Override
		public void onRefresh(MGSwipeRefreshListView refreshView) {
			popFragment();
		}

	@Override
		public void onLoadMore(MGSwipeRefreshListView refreshView) {
			// Uses the last loaded question's id as the paging cursor; an empty list triggers no
			// request.
			if (praxisList != null && !praxisList.isEmpty()) {
				Question last = praxisList.get(praxisList.size() - 1);
				if (last == null) {
					return;
				}
				loadPraxisPage(String.valueOf(last.getId()));
			}
		}

		/**
		 * 加载更多数据
		 */
		protected void loadPraxisPage(String lostQuestionId) {
			ensureHandler();
			// Direction "up" with the cursor fetches the next page. The user id is sent as owner
			// only for source type "3"; needReload is false here, so the reply is appended.
			getDataService().getPraxisList(fromVc, praxisFold, totalCount, getCurrentUserId(), chapterId, chapterName, lostQuestionId, "up",
					"3".equals(praxisType) ? getCurrentUserId() : "", typeValue,easyValue,praxisType,needReload,
					new WeakRefResponseListener(this));
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		praxisType = UserPrefsCache.loadResourceLibValue(getActivity(), getCurrentUserId(), groupNumber, "1047");
		updateResourceTitle();

		String topTradeId = fromVc ? groupNumber + "1073" : groupNumber;
		//获取本地的categories
		CategoryInfoResponse infoResp = UserPrefsCache.loadPraxisCategory(getActivity(), getCurrentUserId(),
				topTradeId, isMySelf ? getCurrentUserId() : "");
		// Also calls popFragment, which triggers the initial list request.
		applyCategoryConfig(infoResp);

		long lastSequence = 0;
		//本地的categories
		StringBuilder topTradeIdBuilder = new StringBuilder();
		// The cache key is "42_44", with "_1073" appended when fromVc is set; the same key is used
		// for the request below.
		topTradeIdBuilder.append("42")
				.append("_")
				.append("44");
		if (fromVc) {
			topTradeIdBuilder.append("_")
					.append("1073");
		}
		String filterName = CategoryRequestManager.buildFileName(getCurrentUserId(), null, null, topTradeIdBuilder.toString(), null, null, null, null);
		CategoryResp response = Utility.readCacheFile(getActivity(), getCurrentUserId(), filterName, CategoryResp.class);
		boolean isValid = false;
		// A cached reply with code 1 fills the category lists at once and gives the sequence to
		// send.
		if (response != null && response.getCode() == 1) {
			isValid = true;
			if (response.getSequence() != null) {
				lastSequence = response.getSequence();
			}
			splitCategories(response.getCategories());
		}

		// If either category list is missing, the cache cannot back both popups, so it is treated
		// as invalid.
		if (typeCategories == null || typeCategories.isEmpty()
				|| easyCategories == null || easyCategories.isEmpty()) {
			isValid = false;
		}

		// Sequence 0 asks for the full category list instead of changes since the cached sequence.
		if (!isValid) {
			lastSequence = 0;
		}
		//获取categories
		CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
		ensureHandler();
		requestManager.getPraxisCategoryLists(fromVc, getCurrentUserId(),lastSequence, topTradeIdBuilder.toString(),
			new WeakRefResponseListener(this));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK goes to the superclass unhandled.
		if (!isAdded()) {
			return;
		}
		if (Activity.RESULT_OK != resultCode) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
			case 40962: {
				if (data == null) {
					return;
				}

				// Same toggle as a list tap: an id already present is removed, otherwise it is
				// added.
				String id = data.getStringExtra("question_id");
				if (selectedIds == null) {
					selectedIds = new ArrayList<String>();
				}

				// 如果已存在删除此 id, 否则添加此 id
				if (selectedIds.contains(id)) {
					selectedIds.remove(id);
				} else {
					selectedIds.add(id);
				}

				PraxisAdapter adapter = getPraxisAdapter();
				adapter.setSelectedIds(selectedIds);

				adapter.notifyDataSetChanged();
				updateSelectButton();
				break;
			}

			case 40963: {
				if (data == null) {
					return;
				}

				// The filter screen returns its chosen categories as JSON under "text"; an empty
				// value keeps the current filters.
				String categoriesJson = data.getStringExtra("text");
				if (StringUtils.isEmpty(categoriesJson)) {
					return;
				}

				categoryFilter = CategoryInfoResponse.parse(categoriesJson);
				applyCategoryConfig(categoryFilter);
				break;
			}
		}
	}

	/**
	 * Resets both filters, then rebuilds them from each info's categories. Example: type "41" with
	 * values a and b and names X and Y gives typeValue "a,b" and the text "X、Y". Categories with
	 * an empty value add no value but still add their name. Ends by reloading the first page.
	 */
	protected void applyCategoryConfig(CategoryInfoResponse infoResponse) {
		categoryFilter = infoResponse;
		typeValue = null;
		easyValue = null;
		typeValueView.setText("");
		easyValueView.setText("");
		List<CategoryInfoResponse.CategoryInfo> infos = categoryFilter != null ? categoryFilter.getInfos() : null;
		if (infos != null && !infos.isEmpty()) {
			for (CategoryInfoResponse.CategoryInfo i : infos) {
				String type = i.getType();
				List<CategoryResp.Category> categories = i.getCategories();
				if (categories == null || categories.isEmpty()) {
					continue;
				}

				StringBuilder valuesBuilder = new StringBuilder();
				StringBuilder nameBuilder = new StringBuilder();
				for (CategoryResp.Category c : categories) {
					if (!StringUtils.isEmpty(c.getValue())) {
						valuesBuilder.append(c.getValue())
								.append(",");
					}
					nameBuilder.append(c.getName()).append("、");
				}
				// Drops the trailing separator left by the loop.
				if (valuesBuilder.length() > 0) {
					valuesBuilder.deleteCharAt(valuesBuilder.length() - 1);
				}
				if (nameBuilder.length() > 0) {
					nameBuilder.deleteCharAt(nameBuilder.length() - 1);
				}

				if ("41".equals(type)) {
					typeValue = valuesBuilder.toString();
					typeValueView.setText(nameBuilder.toString());

				} else if ("43".equals(type)) {
					easyValue = valuesBuilder.toString();
					easyValueView.setText(nameBuilder.toString());
				}
			}
		} else {
			typeValue = null;
			easyValue = null;
		}
		needReload = true;
		popFragment();
	}

		@Override
		public void onClick(View view) {
			// Title-bar, filter and popup clicks all arrive here; several views in one row share a
			// case so the whole row opens the same popup.
			int id = view.getId();
			switch (id){
				//返回
				case R.id.title_left_img_btn:
					getActivity().onBackPressed();
					break;
				case R.id.select_praxis:
				case R.id.title_right_btn:
					// Nothing is returned while the selection is empty; otherwise the ids go back
					// as "selected_ids_out" and the activity finishes.
					if (selectedIds == null || selectedIds.isEmpty()) {
						return;
					}
					Intent result = new Intent();
					result.putExtra("selected_ids_out", selectedIds);
					setResultAndFinish(result);
					break;
				//筛选条件
				case R.id.search_item:
					// The filter screen answers with request code 40963, handled in
					// onActivityResult.
					startActivityForResult(NormalActivity.
							createPraxisFilterIntent(getActivity(), groupNumber, isMySelf), 40963);
					break;
				//添加试题
				case R.id.title_right_img_btn:
					startActivity(NormalActivity.createAddPraxisIntent(getActivity(),chapterId,chapterName));
					break;

				case R.id.praxis_type_view:
				case R.id.praxis_type_value:
				case R.id.praxis_type_arrow:
					showCategoryPopup("41");
					break;

				case R.id.praxis_easy_value:
				case R.id.praxis_easy_view:
				case R.id.praxis_easy_arrow:
					showCategoryPopup("43");
					break;

				case R.id.resource_lib_view:
				case R.id.resource_lib_value:
				case R.id.resource_lib_arrow:
					showResourcePopup();
					break;

			}
		}

		/**
		 * Expects arguments to be present. selectedIds always ends up non-null, which the toggle
		 * code relies on.
		 */
		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bundle = getArguments();
			chapterId = bundle.getString("chapter_id");
			chapterName = bundle.getString("chapter_name");
			if (bundle.containsKey("selected_ids_in")) {
				selectedIds = bundle.getStringArrayList("selected_ids_in");
			}

			if (bundle.containsKey("from_vc")) {
				fromVc = bundle.getBoolean("from_vc", false);
			}

			isMySelf = bundle.getBoolean("IS_MY_SELF");
			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			// Later replaced by the saved value in onViewCreated and onActivityCreated.
			praxisType = bundle.getString("type");
			groupNumber = bundle.getString("group_number");

			if (bundle.containsKey("praxis_fold")) {
				praxisFold = bundle.getBoolean("praxis_fold", false);
			}
		}

		/**
		 * The popup is cleared before the category check, so when a list is empty it is left empty
		 * and not shown. Items are numbered from 0, and cancel takes id 100.
		 */
		private void showCategoryPopup(String param) {
			currentFilterKey = param;
			if (categoryPopup == null) {
				categoryPopup = new OptionPicker(getActivity());
				categoryPopup.setOnOptionSelectedListener(this);
			} else {
				categoryPopup.clear();
			}

			int i = 0;
			if ("41".equals(currentFilterKey)) {
				if (typeCategories == null || typeCategories.isEmpty()) {
					return;
				}

				for (CategoryResp.Category c : typeCategories) {
					categoryPopup.addItem(i, c.getName(), c);
					i++;
				}
			}


			if ("43".equals(currentFilterKey)) {
				if (easyCategories == null || easyCategories.isEmpty()) {
					return;
				}

				for (CategoryResp.Category c : easyCategories) {
					categoryPopup.addItem(i, c.getName(), c);
					i++;
				}
			}

			categoryPopup.addResItem(100, R.string.cancel);
			if (!categoryPopup.isShowing()) {
				categoryPopup.show();
			}
		}

		/**
		 * An empty or null input keeps the previous lists. Otherwise both lists are rebuilt,
		 * keeping only types "42" and "44".
		 */
		private void splitCategories(List<CategoryResp.Category> categories) {
			if (categories == null || categories.isEmpty()) {
				return;
			}

			typeCategories = new ArrayList<CategoryResp.Category>();
			easyCategories = new ArrayList<CategoryResp.Category>();
			for (CategoryResp.Category c : categories) {
				String type = c.getType();
				if ("42".equals(type)) {
					typeCategories.add(c);
				} else if ("44".equals(type)) {
					easyCategories.add(c);
				}
			}
		}

		@Override
		public Loader<ArrayList<Question>> onCreateLoader(int id, Bundle args) {
			switch (id) {
				case 1:
					if (praxisLoader == null) {
						praxisLoader = new QuestionLoader(getActivity(),getCurrentUserId(),chapterId);
					}else{
						praxisLoader.onContentChanged();
					}
					return praxisLoader;
			}
			return null;
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<Question>> loader) {

		}

		@Override
		public void onLoadFinished(Loader<ArrayList<Question>> loader, ArrayList<Question> data) {
			if (loader.getId() == 1) {
                PraxisAdapter adapter = getPraxisAdapter();
				adapter.setItems(data);
				adapter.notifyDataSetChanged();
				praxisList = data;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps on header rows give positions below the header count and are ignored.
			if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
				return;
			}
			Question question = (Question) parent.getItemAtPosition(position);
			if (question == null) {
				return;
			}
			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			// 如果已存在删除此 id, 否则添加此 id
			String questionId = String.valueOf(question.getId());
			if (selectedIds.contains(questionId)) {
				selectedIds.remove(questionId);
			} else {
				selectedIds.add(questionId);
			}
			getPraxisAdapter().setSelectedIds(selectedIds);
			updateSelectButton();
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return false;
		}

		/**
		 * Shows the search bar when the list stops scrolling and fades it out while it scrolls.
		 */
		@Override
		public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount,
							  int totalItemCount, boolean scrolling) {
			// 根据滚动状态显示或隐藏搜索栏
			animateSearchView(!scrolling);
		}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		//加载本地的
		praxisType = UserPrefsCache.loadResourceLibValue(getActivity(), getCurrentUserId(), groupNumber, "1047");

          UIAction.setTitleRes(this, R.string.praxis_tab_title);
		  UIAction.setSubTitleText(this, StringUtils.emptyIfNull(chapterName));
          selectButton = UIAction.setRightTitleButton(view, R.string.select_count_title, this);
		  addButton = UIAction.setRightImageButton(view, R.drawable.ic_add, this);
		  // Hidden until updateSelectButton decides which button to show.
		  addButton.setVisibility(View.GONE);
//  加载搜索条件布局
		searchView = view.findViewById(R.id.search_view);
		typeText = (TextView) searchView.findViewById(R.id.praxis_type);
		TextView easyText = (TextView) searchView.findViewById(R.id.praxis_easy);
		typeText.setText(getString(R.string.praxis_un_limit));

		searchView.findViewById(R.id.search_item).setOnClickListener(this);
		listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
		listView.setCanRefresh(false);
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(this);
		listView.setCallPullUpWhileScrollTo(10);
		listView.setEmptyHeaderLayout(true);
		UIAction.setEmptyViewDefault(listView.getRefreshableView(), getActivity(), null);
		listView.setAdapter(getPraxisAdapter());

		view.findViewById(R.id.praxis_type_view).setOnClickListener(this);
		view.findViewById(R.id.praxis_easy_view).setOnClickListener(this);
		view.findViewById(R.id.praxis_type_arrow).setOnClickListener(this);

		typeValueView = (TextView) view.findViewById(R.id.praxis_type_value);
		typeValueView.setOnClickListener(this);
		easyValueView = (TextView) view.findViewById(R.id.praxis_easy_value);
		easyValueView.setOnClickListener(this);
		view.findViewById(R.id.praxis_easy_arrow).setOnClickListener(this);

		// Needs praxisType, which was just loaded, and both buttons, which were just bound.
		updateSelectButton();

		resourceLibView = view.findViewById(R.id.resource_lib_view);
		resourceLibView.setOnClickListener(this);

		resourceLibValue = (TextView) view.findViewById(R.id.resource_lib_value);
		resourceLibValue.setOnClickListener(this);

		resourceLibArrow = view.findViewById(R.id.resource_lib_arrow);
		resourceLibArrow.setOnClickListener(this);
		//隐藏题库来源选项
		resourceLibView.setVisibility(View.GONE);
	}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			LoaderManager manager = getLoaderManager();
			manager.destroyLoader(1);
			if (resourcePopup != null) {
				if (resourcePopup.isShowing()) {
					resourcePopup.dismiss();
				}
				resourcePopup = null;
			}

			if (categoryPopup != null) {
				if (categoryPopup.isShowing()) {
					categoryPopup.dismiss();
				}
				categoryPopup = null;
			}

			if (fadeOutAnimator != null) {
				fadeOutAnimator.cancel();
				fadeOutAnimator = null;
			}
			if (fadeInAnimator != null) {
				fadeInAnimator.cancel();
				fadeInAnimator = null;
			}
			searchView = null;
		}

		/**
		 * 重新加载第一页数据
		 */
		protected void popFragment() {
			// Requests the first page with no cursor, no total count and direction "down";
			// needReload makes the reply replace praxisList.
			needReload=true;
			ensureHandler();
			getDataService().getPraxisList(fromVc, praxisFold, null, getCurrentUserId(),
					chapterId, chapterName, null, "down", "3".equals(praxisType) ? getCurrentUserId() : "", typeValue,
					easyValue,praxisType,needReload, new WeakRefResponseListener(this));
		}

		/**
		 * 隐藏搜索的View
		 */
		protected void finishActivity() {
			// Runs when the fade-out ends and leaves the bar GONE, which both branches of
			// animateSearchView check.
			if (searchView != null) {
				searchView.clearAnimation();
				searchView.setVisibility(View.GONE);
			}
		}

		/**
		 * 显示搜索的View
		 */
		protected void showSearchView() {
			if (searchView != null) {
				// Restores full alpha, which the fade-out left at 0, before the fade-in runs
				// again.
				searchView.setAlpha(1.0f);
				searchView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 动画更新搜索View
		 *
		 * @param isShow 是否显示
		 */
		private void animateSearchView(boolean isShow) {
			// Showing cancels any fade-out and skips the fade if the bar is already visible.
			// Hiding skips if the bar is gone or a fade-out is already running. Each fade takes
			// 300 ms.
			if (isShow) {
				if (fadeOutAnimator != null) {
					fadeOutAnimator.cancel();
				}
				if (searchView.getVisibility() == View.VISIBLE) {
					return;
				}
				showSearchView();
				if (fadeInAnimator == null) {
					fadeInAnimator = ObjectAnimator.ofFloat(searchView, "alpha", 0.0f, 1.0f)
							.setDuration(300);
				}
				fadeInAnimator.start();
			} else {
				if (searchView.getVisibility() == View.GONE) {
					return;
				}
				if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) {
					return;
				}
				if (fadeOutAnimator == null) {
					fadeOutAnimator = ObjectAnimator.ofFloat(searchView, "alpha", 1.0f, 0.0f)
							.setDuration(300);
					/**
					 *  隐藏View
					 */
					fadeOutAnimator.addListener(new AnimatorEndListener() {
						// Hides the bar once it has faded out.
						@Override
						public void onAnimationEnd(Animator animation) {
							finishActivity();
						}
					});
				}
				fadeOutAnimator.start();
			}
		}

	}
