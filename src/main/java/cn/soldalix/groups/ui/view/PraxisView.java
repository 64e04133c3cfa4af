/*
 * Renders one question from a Question object. Its HTML title goes into a cached web view, and the
 * view then shows, hides or lazily inflates one family of answer widgets for each question type
 * code. Callers set flags, listeners and the shared answer map through the setters first, then
 * call bindQuestion or bindIndexedQuestion, which read those fields at bind time. Type "15" fills
 * a list with nested PraxisView children through bindCompre, copying this view's configuration
 * into each child. Clicks on the selection row, error count, analysis rows, delete button and
 * answer toggle all go through onClick, which reads the Question stored as the clicked view's tag.
 * release destroys the cached web views.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.adapter.PraxisSortAdapter;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.NoDispatchSetPressedRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One onClick serves every child view that initViews or the bind methods register. Views are
 * looked up in onFinishInflate, so the class works only when inflated from a layout that holds the
 * ids it queries; several of those views are used later without null checks.
 */
public class PraxisView extends NoDispatchSetPressedRelativeLayout implements
		View.OnClickListener {

	/**
	 * Called after each selection toggle with the whole id list. That list is the instance handed
	 * to the bind method, or one created on the first click.
	 */
	public interface SelectListener {

		void onSelectChanged(ArrayList<String> selectedIds);
	}

	/**
	 * onItemClick4 receives the Question and the position stored as tags on the analysis views.
	 * onItemDelete receives the Question tagged on the delete button.
	 */
	public interface ItemActionListener {

		void onItemClick4(Question praxisStudentRelation, int position);

		void onItemDelete(Question praxisRelation);
	}

	/**
	 * The last question bound. The answer toggle in onClick flips its show-answer flag, and
	 * bindCompre sets it to the parent question of a composite.
	 */
	private Question currentItem;

	private SelectListener selectListener;

	/**
	 * Held by reference, so onClick's add and remove change the list the caller passed in.
	 */
	private ArrayList<String> selectedIds;

	private ItemActionListener itemListener;

	private ImageView deleteBtn;

	private ImageView openAnswerBtn;

	private View errorCountView;

	private TextView errorCountDesc;

	private View analysisItem;

	private View analysisErrorCountView;

	private TextView joinCountView;

	private PraxisOptionsView optionsView;

	private QuestionAnswerMediaView questionAnswerView;

	private QuestionAnswerMediaValueView questionAnswerValueView;

	private PraxisFillInputView fillInputView;

	private PraxisFillValueView fillValueView;

	private View praxisItemView;

	private PraxisSingleImageView singleImageView;

	private LinearLayout webContainer;

	private MGWebView webView;

	/**
	 * Keyed by question id, so binding the same question again reuses its web view without
	 * reloading the HTML. release clears this map and sets it to null.
	 */
	private HashMap<Long, MGWebView> webViewMap;

	private QuestionAnswerMediaValueView.ImageItemClickListener itemImgClickListener;

	/**
	 * Defaults to true; only bindQuestion applies it to the media answer view.
	 */
	private boolean showAudioView = true;

	/**
	 * Combined with isTeacher, it chooses between answer-input widgets and answer-value or score
	 * widgets in the bind methods.
	 */
	private boolean joinFlag;

	private PraxisScoreBar scoreBar;

	private PraxisScoreBar.ScoreListener scoreListener;

	private PraxisOptionsView.OptionSelectListener optionSelectListener;

	private PraxisOptionsView.AnswerDetailListener anserDetailListener;

	private QuestionAnswerMediaView.AnswerMediaListener answerListener;

	/**
	 * Keyed by question id as a string. It is shared with the options, fill, completion, media and
	 * match widgets and with the children in bindCompre; the completion input reads the first
	 * entry stored for its question.
	 */
	private HashMap<String, List<AnswerItem>> optionSelectMap;

	private boolean isTeacher;

	private boolean showLineAuto;

	private boolean correctEnable;

	private boolean fromVc;

	private TextView titleView;

	/**
	 * Each stub is inflated at most once; the inflated view is cached in its field and later binds
	 * only change its visibility. A ViewStub cannot be inflated a second time, which is why the
	 * cached field is checked first.
	 */
	private ViewStub questionAnswerStub;

	private ViewStub questionAnswerValueStub;

	private ViewStub scoreValueStub;

	private ViewStub correctStub;

	private PraxisCorrectView correctView;

	private PraxisCorrectView.ItemClickListener correctListener;

	private ViewStub completionInputStub;

	private ViewStub completionValueStub;

	private ViewStub fillInputStub;

	private ViewStub fillValueStub;

	private ViewStub singleImageStub;

	private ViewStub matchViewStub;

	private PraxisMatchView matchView;

	private PraxisMatchView.PraxisMatchListener matchListener;

	private ViewStub textSortStub;

	private RecyclerView textSortView;

	private PraxisSortAdapter sortAdapter;

	/**
	 * The drag helper now attached to textSortView. Each bindTextSort detaches it before attaching
	 * a new one.
	 */
	private ItemTouchHelper sortTouchHelper;

	private TextSortListener textSortListener;

	private boolean analysis;

	/**
	 * 是否显示拖动
	 */
	private boolean showDragView;

	/**
	 * Default -1 and the matching text are passed as-is to the fill and completion inputs and to
	 * composite children; setPosition replaces them before a bind.
	 */
	private int index = -1;

	private String indexText;

	private LinearLayout noScrollList;

	private boolean displayUncorrect; // 是否显示未批改提示

	private View unCorrectItem; // 未批改提示


	private CompletionInputView completionInputView;

	private CompletionInputValueView completionValueView;

	private CompletionInputView.CompletionInputListener completionInputListener;

	public interface TextSortListener {
		void onSortChanged(String id, List<AnswerItem> answerItem);
	}

	public PraxisView(Context context) {
		super(context);
	}

	public PraxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PraxisView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PraxisView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Shows the question's options as a reorderable list. With no RecyclerView or no question it
	 * does nothing, and with no options it hides the list. A fresh adapter is built on each call.
	 * When a TextSortListener is set, the method reports the starting order and installs a
	 * long-press drag helper; without one, any earlier helper is detached and dragging stays off.
	 */
	private void bindTextSort(final Question praxisRelation, final String praxisId) {
		if (textSortView == null || praxisRelation == null) {
			return;
		}
		final List<AnswerItem> items = praxisRelation.getOptions();
		if (items == null || items.isEmpty()) {
			textSortView.setVisibility(View.GONE);
			return;
		}

		textSortView.setVisibility(View.VISIBLE);
		textSortView.setLayoutManager(new LinearLayoutManager(getContext()));

		// This sorts the list returned by getOptions in place, so the question's own option order
		// is changed before it is shown.
		if (displayUncorrect) {
			Collections.sort(items, new TextComparator());
		}

		// The adapter is built for the list of each bind, then its drag and result modes are
		// updated and it is set.
		sortAdapter = new PraxisSortAdapter(items);
		sortAdapter.setDragMode(showDragView);
		sortAdapter.setShowResult(displayUncorrect);
		textSortView.setAdapter(sortAdapter);
		// Detaching first stops an earlier bind's helper, which captured the previous items list,
		// from still acting on this RecyclerView.
		if (sortTouchHelper != null) {
			sortTouchHelper.attachToRecyclerView(null);
			sortTouchHelper = null;
		}

		if (textSortListener != null) {
			// The starting order is reported with sort numbers from 1 that count only items with
			// an id. For example, [A, null, C] reports A as sort 1 and C as sort 2. Because items
			// is non-empty here, ids is always created, although it can stay empty.
			List<AnswerItem> ids = null;
			int i = 1;
			for (AnswerItem item : items) {
				if (ids == null) {
					ids = new ArrayList<AnswerItem>();
				}
				if (item == null || item.getId() == null) {
					continue;
				}
				AnswerItem item1 = new AnswerItem();
				item1.setId(item.getId());
				item1.setSort(i);
				ids.add(item1);
				i++;
			}
			textSortListener.onSortChanged(praxisId, ids);
			ItemTouchHelper itemTouchHelper = new
					ItemTouchHelper(new ItemTouchHelper.Callback() {
				@Override
				public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					// Only vertical drags are allowed. With zero swipe flags and swipe disabled, a
					// drag is the only gesture this helper handles.
					final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
					final int swipeFlags = 0;
					return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
				}

				@Override
				public boolean isItemViewSwipeEnabled() {
					return false;
				}

				@Override
				public boolean isLongPressDragEnabled() {
					return true;
				}

				// The helper calls onMove each time the dragged row passes a neighbour. A drag
				// from position 0 to 2 therefore arrives as a swap of 0 and 1, then a swap of 1
				// and 2, and items matches the screen after each step.
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
					// The swap and the notify are done here directly, so the helper is told the move
					// happened.
					Collections.swap(items, srcViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
					sortAdapter.notifyItemMoved(srcViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
					return true;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
					items.remove(viewHolder.getAdapterPosition());
					sortAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
				}

				@Override
				public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					if (textSortListener != null && !StringUtils.isEmpty(praxisId)) {
						int i = 1;
						for (AnswerItem item : items) {
							item.setId(item.getId());
							item.setSort(i);
							i++;
						}
						textSortListener.onSortChanged(praxisId, items);
					}
				}
			});
			itemTouchHelper.attachToRecyclerView(textSortView);
			sortTouchHelper = itemTouchHelper;
		}
	}

	/**
	 * Orders items by answer text in ascending order. If either text is empty it returns 0, and
	 * since Collections.sort is stable, such pairs keep their earlier relative order.
	 */
	class TextComparator implements Comparator<AnswerItem> {

		@Override
		public int compare(AnswerItem answerItem1, AnswerItem answerItem2) {
			if (!StringUtils.isEmpty(answerItem1.getAnswerText()) && !StringUtils.isEmpty(answerItem2.getAnswerText())) {
				return answerItem1.getAnswerText().compareTo(answerItem2.getAnswerText());
			}
			return 0;
		}
	}

	/**
	 * Runs only for type "15" with a child list present. It clears earlier children and inflates
	 * one praxis_new_view per non-null sub-question. Each child gets this view's listeners, flags
	 * and answer map, then is bound in composite mode with no error count, no delete and no select
	 * listener, so children show no selection row. A child's title combines number and its index;
	 * for example, number 2 and i 1 give "3.2".
	 */
	private void bindCompre(String type, int number, Question item,
			boolean clickable, boolean showErrorCount, boolean showDelete, ItemActionListener listener,
			SelectListener selectListener, ArrayList<String> selectedIds, int size) {
		if (noScrollList == null || !("15".equals(type))) {
			return;
		}
		if (item == null) {
			return;
		}
		currentItem = item;
		noScrollList.setVisibility(VISIBLE);
		noScrollList.removeAllViews();
		List<Question> qRelations = item.getQuestions();
		if (qRelations == null || qRelations.isEmpty()) {
			return;
		}
		for (int i = 0; i < qRelations.size(); i++) {
			Question r = qRelations.get(i);
			if (r == null) {
				continue;
			}
			// Inflated with this as parent but not attached; the view is added to noScrollList
			// after binding.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.praxis_new_view, this, false);
			int padding = getResources().getDimensionPixelOffset(R.dimen.praxis_compre_padding);
			view.setPadding(padding, padding, padding, padding);
			PraxisView v = (PraxisView)view.findViewById(R.id.praxis_view);
			v.setShowDragView(showDragView);
			v.setOptionSelectListener(optionSelectListener);
			v.setAnserDetailListener(anserDetailListener);
			v.setAnswerListener(answerListener);
			v.setSingleImageListener(singleImageListener);
			v.setOptionSelectMap(optionSelectMap);
			v.setJoinFlag(joinFlag);
			v.setIsTeacher(isTeacher);
			v.setCorrectListener(correctListener);
			v.setCompletionInputListener(completionInputListener);
			v.setDisplayUncorrect(displayUncorrect);
			v.setPraxisMatchListener(matchListener);
			v.setPraxisTextSorttListener(textSortListener);
			v.setShowLineAuto(showLineAuto);
			// Every child gets the same index and indexText as this view.
			v.setPosition(index, indexText);
			// Children report analysis clicks to this view's stored itemListener, not the listener
			// argument.
			v.bindIndexedQuestion(true, number, i, r, clickable, false, false, itemListener, null, selectedIds, size);
			noScrollList.addView(view);
		}
	}

	/**
	 * Called once from onFinishInflate. titleView, webContainer, optionsView, analysisItem,
	 * errorCountView, deleteBtn and unCorrectItem are later used without null checks, so the
	 * layout is expected to contain them; the click listener on errorCountView is also set here
	 * without a check.
	 */
	private void initViews() {
		webViewMap = new HashMap<Long, MGWebView>();
		noScrollList = (LinearLayout) findViewById(R.id.no_scroll_list);
		titleView = (TextView) findViewById(R.id.title);
		webContainer = (LinearLayout) findViewById(R.id.praxis_webview);
		optionsView = (PraxisOptionsView) findViewById(R.id.options_view);

		analysisErrorCountView = findViewById(R.id.analysis_error_count_view);
		analysisItem = findViewById(R.id.analysis_item);

		errorCountView = findViewById(R.id.error_count_view);
		errorCountView.setOnClickListener(this);
		errorCountDesc = (TextView) findViewById(R.id.error_count_desc);
		deleteBtn = (ImageView) findViewById(R.id.delete);

		praxisItemView = findViewById(R.id.praxis_item_view);

		questionAnswerStub = (ViewStub) findViewById(R.id.question_answer_stub);
		questionAnswerValueStub = (ViewStub) findViewById(R.id.question_answer_value_stub);
		scoreValueStub = (ViewStub) findViewById(R.id.score_value_stub);
		correctStub = (ViewStub) findViewById(R.id.correct_stub);
		completionInputStub = (ViewStub) findViewById(R.id.completion_input_stub);
		completionValueStub = (ViewStub) findViewById(R.id.completion_value_stub);
		fillInputStub = (ViewStub) findViewById(R.id.praxis_fill_input_stub);
		fillValueStub = (ViewStub) findViewById(R.id.praxis_fill_value_stub);
		matchViewStub = (ViewStub) findViewById(R.id.match_view_stub);
		textSortStub = (ViewStub) findViewById(R.id.text_sort_view_stub);
		if (praxisItemView != null) {
			praxisItemView.setOnClickListener(this);
		}
		unCorrectItem = findViewById(R.id.un_correct_item);
		singleImageStub = (ViewStub) findViewById(R.id.single_image_stub);
		joinCountView = (TextView) findViewById(R.id.join_count_view);

		openAnswerBtn = (ImageView) findViewById(R.id.open_answer_btn);
		if (openAnswerBtn != null) {
			openAnswerBtn.setOnClickListener(this);
		}
	}

	/**
	 * Hides and destroys every cached web view, then empties the map and sets it to null. The bind
	 * methods read webViewMap without a null check, so they are not to be called after release.
	 */
	public void release() {
		if (webViewMap != null) {
			Set<Map.Entry<Long, MGWebView>> entrySet = webViewMap.entrySet();
			for (Map.Entry<Long, MGWebView> e : entrySet) {
				MGWebView w = e.getValue();
				if (w != null) {
					w.setVisibility(View.GONE);
					w.destroy();
				}
			}
			webViewMap.clear();
		}
		webViewMap = null;

		if (optionsView != null) {
			optionsView.clearItemViews();
		}

		if (webView != null) {
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}

	private PraxisSingleImageView.ImageClickListener singleImageListener;

	/**
	 * Each case reads the Question stored as the clicked view's tag and returns early if the
	 * listener or tag is missing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.praxis_item_view:
			case R.id.error_count_view: {
				if (selectListener == null) {
					return;
				}
				Question praxisStudentRelation = (Question) v.getTag();
				if (praxisStudentRelation == null) {
					return;
				}
				// Selection is tracked by the id's string form. For example, with selectedIds
				// ["5"], tapping question 5 removes "5", clears this view's selected state and
				// reports an empty list.
				String id = String.valueOf(praxisStudentRelation.getId());
				if (selectedIds == null) {
					selectedIds = new ArrayList<String>();
				}
				if (selectedIds.contains(id)) {
					selectedIds.remove(id);
					setSelected(false);
				} else {
					selectedIds.add(id);
					setSelected(true);
				}
				selectListener.onSelectChanged(selectedIds);
				break;
			}

			// Flips the bound question's show-answer flag and swaps the icon to match. Option
			// types then update the proportion display with the second argument true, and type
			// "12" shows or hides the fill value view; for other types only the icon changes.
			case R.id.open_answer_btn: {
				if (currentItem != null) {
					String type = currentItem.getType();
					currentItem.setIsShowAnswer(!currentItem.isShowAnswer());
					openAnswerBtn.setImageResource(currentItem.isShowAnswer() ? R.drawable.icon_visible : R.drawable.icon_visible_press);
					if ("6".equals(type)
							|| "7".equals(type)
							|| "14".equals(type)) {
						if (optionsView != null) {
							optionsView.setProportionVisible(currentItem.isShowAnswer(), true);
						}
					} else if ("12".equals(type)) {
						if (fillValueView != null) {
							fillValueView.setVisibility(currentItem.isShowAnswer() ? View.VISIBLE : View.GONE);
						}
					}
				}
				break;
			}
			case R.id.analysis_item:
			case R.id.analysis_error_count_view: {
				if (itemListener == null) {
					return;
				}
				Question praxisStudentRelation = (Question) v.getTag();
				if (praxisStudentRelation == null) {
					return;
				}
				// The bind methods set this Integer tag whenever they register the click listener
				// on analysisItem or analysisErrorCountView. It is unboxed to an int here.
				Integer position = (Integer) v.getTag(R.id.tag_question_position);
				itemListener.onItemClick4(praxisStudentRelation, position);
				break;
			}

			case R.id.delete: {
				if (itemListener == null) {
					return;
				}
				Question praxisStudentRelation = (Question) v.getTag();
				if (praxisStudentRelation == null) {
					return;
				}
				itemListener.onItemDelete(praxisStudentRelation);
				break;
			}
		}
	}

	/**
	 * Binds a top-level question; item must be non-null, because it is read at once. number is
	 * zero-based and shown as number + 1, so 0 gives "1.", while a negative number gives an empty
	 * title. Every section below either configures its widget or hides it, because the same view
	 * may earlier have shown a question of a different type.
	 */
	public void bindQuestion(int number, Question item,
			boolean clickable, boolean showErrorCount, boolean showDelete, ItemActionListener listener,
			SelectListener selectListener, ArrayList<String> selectedIds, int size) {
		currentItem = item;
		if (openAnswerBtn != null) {
			// The answer toggle's icon is restored from the question's own flag, so toggled state
			// survives rebinding.
			openAnswerBtn.setImageResource(currentItem.isShowAnswer() ? R.drawable.icon_visible : R.drawable.icon_visible_press);
		}
		titleView.setText(number >= 0 ? (String.valueOf(number + 1) + ".") : "");
		this.itemListener = listener;
		this.selectedIds = selectedIds;

		// A cached web view is only re-added to the container; a new one is set up, loaded once
		// and stored under the question id.
		Long id = item.getId();
		webView = null;
		if (webViewMap.containsKey(id)) {
			webView = webViewMap.get(id);
		}
		if (webView == null) {
			webView = new MGWebView(getContext());
			Utility.setupWebView(webView, getContext());
			webView.setOnClickListener(this);
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The container holds only one web view at a time, so the removal drops the previous
			// question's view while it stays in the cache.
			webContainer.removeAllViews();
			webContainer.addView(webView);
			if (fromVc) {
				webContainer.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
				webView.setBackgroundColor(0);
			}
			// Turning focus off keeps the web content from taking focus when it is added.
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webViewMap.put(id, webView);

			String title = item.getTitle();
			// For type "18" with an empty title, the text falls back first to the explanation and
			// then to the first option's display content.
			if ("18".equals(item.getType()) && StringUtils.isEmpty(title)) {
				title = item.getExplain();
				if (StringUtils.isEmpty(title)) {
					List<AnswerItem> options = item.getOptions();
					if (options != null && !options.isEmpty()) {
						AnswerItem answerItem = options.get(0);
						if (answerItem != null) {
							title = answerItem.getDisplayContent();
						}
					}
				}
			}
			Utility.loadHtmlContent(webView, title);
		} else {
			webContainer.removeAllViews();
			webContainer.addView(webView);
		}
		unCorrectItem.setVisibility(GONE);

		// The selection row is visible only when a select listener is given, and it carries the
		// question as its tag for onClick.
		this.selectListener = selectListener;
		if (praxisItemView != null) {
			if (this.selectListener != null) {
				this.praxisItemView.setVisibility(VISIBLE);
				this.praxisItemView.setTag(item);
				this.setBackgroundResource(fromVc? R.drawable.pref_vc_praxis_view_full_diver : R.drawable.pref_praxis_full_diver);
			} else {
				this.praxisItemView.setVisibility(GONE);
				if (!fromVc) {
					setBackgroundResource(R.drawable.bg_pref_item_divider_none);
				} else {
					this.setBackgroundResource(R.drawable.bg_vc_pref_praxis_item_none_divider);
				}
			}
		}
		// 处理选项
		String type = item.getType();
		// Other types pass null options, so options from a previously bound question are cleared.
		if ("6".equals(type) || "7".equals(type) || "14".equals(type)) {
			optionsView.setOptionSelectListener(optionSelectListener);
			optionsView.setOptionSelectMap(optionSelectMap);
			optionsView.setAnserDetailListener(anserDetailListener);
			optionsView.setJoinFlag(joinFlag);
			optionsView.setIsTeacher(isTeacher);
			optionsView.setFromVc(fromVc);
			optionsView.setProportionVisible(currentItem.isShowAnswer(), false);
			optionsView.setOptions(item.getOptions(), item.getType());
		} else {
			optionsView.setOptions(null, item.getType());
		}

		// 处理回答区 -->media
		if ("8".equals(type) && answerListener != null && questionAnswerStub != null && !joinFlag) {
			if (questionAnswerView == null) {
				questionAnswerView = (QuestionAnswerMediaView) questionAnswerStub.inflate().findViewById(R.id.question_answer_media);
				if (fromVc) {
					questionAnswerView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
				}
			}
			questionAnswerView.setOptionsHasMap(optionSelectMap);
			questionAnswerView.setShowAudioView(showAudioView);
			questionAnswerView.bind(item, String.valueOf(item.getId()), item.getOptions(), answerListener,
					number, size);
			questionAnswerView.setVisibility(VISIBLE);
		} else if (questionAnswerView != null) {
			questionAnswerView.setVisibility(GONE);
		}

		// 处理回答区 -->media
		if (("8".equals(type) || "9".equals(type)) && joinFlag && !isTeacher) {
			if (questionAnswerValueView == null) {
				questionAnswerValueView = (QuestionAnswerMediaValueView) questionAnswerValueStub.inflate().findViewById(R.id.question_answer_media);
				if (fromVc) {
					if (questionAnswerValueView != null) {
						questionAnswerValueView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
					}
				}
				questionAnswerValueView.setItemImgClickListener(itemImgClickListener);
			}
			if (scoreBar == null) {
				scoreBar = (PraxisScoreBar) scoreValueStub.inflate().findViewById(R.id.praxis_score_bar);
				scoreBar.setFromVc(fromVc);
			}
			List<AnswerItem> options = item.getOptions();
			if (options == null || options.isEmpty()) {
				questionAnswerValueView.setVisibility(GONE);
				scoreBar.setVisibility(GONE);
			} else {
				questionAnswerValueView.setVisibility(VISIBLE);

				questionAnswerValueView.setFromVc(fromVc);
				questionAnswerValueView.setQuestionId(item.getId());
				questionAnswerValueView.setCorrectEnable(correctEnable);

				questionAnswerValueView.setDataInfo(options.get(0));
				unCorrectItem.setVisibility(GONE);
				if (options.get(0) == null || !String.valueOf(Constants.ToggleFlag.ENABLED).equals(options.get(0).getIsCorrecting())) {
					scoreBar.setScoreListener(scoreListener);
					if (!isTeacher && !correctEnable) {
						unCorrectItem.setVisibility(VISIBLE);
					}
				}
				scoreBar.setVisibility(VISIBLE);
				scoreBar.setDataInfo(options.get(0));

			}
			// For type "9" the answer body is handled by the completion section below, so only the
			// score bar remains here.
			if ("9".equals(type)) {
				questionAnswerValueView.setVisibility(GONE);
			}
		} else {
			if (questionAnswerValueView != null) {
				questionAnswerValueView.setVisibility(GONE);
			}
			if (scoreBar != null) {
				scoreBar.setVisibility(GONE);
			}
		}
		// Type "12" has three outcomes. The value view is used for a joined student or a teacher
		// with a detail listener, and is visible only while show-answer is on. The input view is
		// used for a student with a select listener. Otherwise both are hidden.
		if ("12".equals(type) && ((joinFlag && !isTeacher) || (isTeacher && anserDetailListener != null))) {
			if (fillInputView != null) {
				fillInputView.setVisibility(View.GONE);
			}
			List<AnswerItem> options = item.getOptions();
			if (options == null || options.isEmpty()) {
				if (fillValueView != null) {
					fillValueView.setVisibility(View.GONE);
				}
			} else {
				if (fillValueView == null) {
					fillValueView = (PraxisFillValueView) fillValueStub.inflate();
					fillValueView.setFromVc(fromVc);
				}
				fillValueView.setIsTeacher(isTeacher);
				fillValueView.setAnserDetailListener(anserDetailListener);
				fillValueView.setOptionValue(options);
				fillValueView.setVisibility(item.isShowAnswer() ? View.VISIBLE : View.GONE);
			}
		} else if ("12".equals(type) && (!isTeacher && optionSelectListener != null)) {
			if (fillValueView != null) {
				fillValueView.setVisibility(View.GONE);
			}
			List<AnswerItem> options = item.getOptions();
			if (options == null || options.isEmpty()) {
				if (fillInputView != null) {
					fillInputView.setVisibility(View.GONE);
				}
			} else {
				if (fillInputView == null) {
					fillInputView = (PraxisFillInputView) fillInputStub.inflate();
				}
				fillInputView.setOptionSelectListener(optionSelectListener);
				fillInputView.setOptionSelectMap(optionSelectMap);
				fillInputView.setData(options, index, indexText);
				fillInputView.setVisibility(View.VISIBLE);
			}
		} else {
			if (fillValueView != null) {
				fillValueView.setVisibility(View.GONE);
			}
			if (fillInputView != null) {
				fillInputView.setVisibility(View.GONE);
			}
		}

		// Type "9" shows the input when a completion listener is set, pre-filled from the first
		// entry in optionSelectMap for this question, with a null space count treated as 0.
		// Otherwise it shows the first option read-only. In that read-only branch, the
		// not-corrected hint is decided again from displayUncorrect, replacing the decision made
		// in the score section above.
		if ("9".equals(type)) {
			if (completionInputListener != null) {
				if (completionValueView != null) {
					completionValueView.setVisibility(View.GONE);
				}
				if (completionInputView == null && completionInputStub != null) {
					completionInputView = (CompletionInputView) completionInputStub.inflate();
				}
				if (completionInputView != null) {
					AnswerItem answerItem = null;
					if (optionSelectMap != null && optionSelectMap.containsKey(String.valueOf(item.getId()))) {
						answerItem = optionSelectMap.get(String.valueOf(item.getId())).get(0);
					}
					completionInputView.setVisibility(View.VISIBLE);
					completionInputView.setCompletionInputListener(completionInputListener);
					completionInputView.setOptionSelectListener(optionSelectListener);
					completionInputView.setCompletionData(answerItem, String.valueOf(item.getId()), item.getSpaceCount() == null ? 0 : item.getSpaceCount(),
							index, indexText);
				}
			} else {
				if (completionInputView != null) {
					completionInputView.setVisibility(View.GONE);
				}
				if (completionValueView == null && completionValueStub != null) {
					completionValueView = (CompletionInputValueView) completionValueStub.inflate();
				}
				if (completionValueView != null) {
					List<AnswerItem> options = item.getOptions();
					if (options == null || options.isEmpty()) {
						completionValueView.setVisibility(View.GONE);
					} else {
						completionValueView.setVisibility(View.VISIBLE);
						completionValueView.setDataInfo(options.get(0));
						if (displayUncorrect && !String.valueOf(Constants.ToggleFlag.ENABLED).equals(options.get(0).getIsCorrecting())) {
							unCorrectItem.setVisibility(VISIBLE);
						} else {
							unCorrectItem.setVisibility(GONE);
						}
					}
				}
			}
		} else {
			if (completionValueView != null) {
				completionValueView.setVisibility(View.GONE);
			}
			if (completionInputView != null) {
				completionInputView.setVisibility(View.GONE);
			}
		}

		// The single-image widget receives the question, role and join state; for any other type
		// an existing one is hidden.
		if ("13".equals(type)) {
			if (singleImageView == null && singleImageStub != null) {
				singleImageView = (PraxisSingleImageView) singleImageStub.inflate();
			}
			if (singleImageView != null) {
				singleImageView.setData(item, singleImageListener, isTeacher, joinFlag);
			}
		} else {
			if (singleImageView != null) {
				singleImageView.setVisibility(View.GONE);
			}
		}

		// The match view gets the analysis and auto-line flags as they stand at bind time.
		if ("16".equals(type)) {
			if (matchView == null && matchViewStub != null) {
				matchView = (PraxisMatchView) matchViewStub.inflate().findViewById(R.id.match_view);
			}
			if (matchView != null) {
				matchView.setVisibility(View.VISIBLE);
				matchView.setAnalysis(analysis);
				matchView.setShowLineAuto(showLineAuto);
				matchView.setPraxisMatchListener(matchListener);
				matchView.setOptionsMap(optionSelectMap);
				matchView.bindData(item, String.valueOf(item.getId()));
			}
		} else {
			if (matchView != null) {
				matchView.setVisibility(View.GONE);
			}
		}

		// The RecyclerView is found inside the inflated stub, then bindTextSort fills it.
		if ("17".equals(type)) {
			if (textSortView == null && textSortStub != null) {
				textSortView = (RecyclerView) textSortStub.inflate().findViewById(R.id.text_sort_view);
			}
			if (textSortView != null) {
				bindTextSort(item, String.valueOf(item.getId()));
			}
		} else {
			if (textSortView != null) {
				textSortView.setVisibility(View.GONE);
			}
		}

		// A composite hides the analysis error-count row and builds child views; any other type
		// hides the child list and restores that row.
		if ("15".equals(type)) {
			ViewUtil.hideIfVisible(analysisErrorCountView);
			bindCompre(type, number, item, clickable, showErrorCount, showDelete, listener, selectListener, selectedIds, size);
		} else {
			if (noScrollList != null) {
				noScrollList.setVisibility(GONE);
			}
			ViewUtil.setVisibleIfHidden(analysisErrorCountView);
		}

		// 批改
		if (("8".equals(type) || "13".equals(type)
				|| "17".equals(type) || "16".equals(type) || "9".equals(type)) && correctListener != null) {
			if (correctView == null && correctStub != null) {
				correctView = (PraxisCorrectView)correctStub.inflate();
				correctView.setFromVc(fromVc);
			}
			if (correctView != null) {
				correctView.setVisibility(VISIBLE);
				correctView.setData(String.valueOf(item.getId()), item, item.getDatas(), correctListener);
			}
		} else {
			if (correctView != null) {
				correctView.setVisibility(View.GONE);
			}
		}

		// analysisItem always carries the question, but it gets the position tag, the click
		// listener and visibility only when clickable and not a composite. The position tag is the
		// zero-based number.
		analysisItem.setTag(item);
		if (clickable && !"15".equals(type)) {
			if (analysisErrorCountView != null) {
				analysisErrorCountView.setTag(item);
				analysisErrorCountView.setTag(R.id.tag_question_position, number);
				analysisErrorCountView.setOnClickListener(this);
				UIAction.setBackgroundKeepPadding(analysisErrorCountView, fromVc ? R.drawable.bg_vc_pref_item_none_divider : R.drawable.bg_pref_item_divider_none);
			}
			analysisItem.setTag(R.id.tag_question_position, number);
			analysisItem.setVisibility(View.VISIBLE);
			analysisItem.setOnClickListener(this);
		} else {
			analysisItem.setVisibility(View.GONE);
		}

		// The error-count row shows use count, right rate and category name. The delete button is
		// tagged whenever the row is shown, but gets its click listener only when showDelete is
		// true.
		if (showErrorCount) {
			deleteBtn.setTag(item);
			errorCountView.setTag(item);
			errorCountView.setVisibility(VISIBLE);
			errorCountDesc.setText(getContext().getString(R.string.praxis_error_count,
					item.getUseCount(), String.valueOf(item.getRightRate()), StringUtils.ensureText(item.getCategoryName())));
			if (showDelete) {
				deleteBtn.setOnClickListener(this);
				deleteBtn.setVisibility(VISIBLE);
			} else {
				deleteBtn.setVisibility(GONE);
			}
		} else {
			errorCountView.setVisibility(GONE);
		}
		// When the question is neither clickable nor showing an error count, the analysis
		// error-count row is hidden as well.
		if (!showErrorCount && !clickable) {
			if (analysisErrorCountView != null) {
				analysisErrorCountView.setVisibility(GONE);
			}
		}
	}

	/**
	 * Stored for the next bind, which passes it to the fill and completion inputs.
	 */
	public void setPosition(int index, String indexText) {
		this.index = index;
		this.indexText = indexText;
	}

	/**
	 * Binds a sub-question or an indexed question. The title is number + 1, a dot, then
	 * indexedPosition + 1; for example, 2 and 0 give "3.1". Compared with bindQuestion: there is
	 * no type "18" fallback and no composite handling. The media input is not limited by joinFlag
	 * and is passed indexedPosition. The error count never shows in composite mode, and delete is
	 * always hidden.
	 */
	public void bindIndexedQuestion(boolean isCompreReading, int number, int indexedPosition, Question question,
			boolean clickable, boolean showErrorCount, boolean showDelete, ItemActionListener listener,
			SelectListener selectListener, ArrayList<String> selectedIds, int size) {
		currentItem = question;
		if (indexedPosition >= 0) {
			// A negative number with a non-negative index leaves whatever title the view already
			// had.
			if (number >= 0) {
				titleView.setText(
						(String.valueOf(number + 1) + ".") + String.valueOf(indexedPosition + 1));
			}
		} else {
			titleView.setText("");
		}
		Long id = question.getId();
		webView = null;
		if (webViewMap.containsKey(id)) {
			webView = webViewMap.get(id);
		}
		if (webView == null) {
			webView = new MGWebView(getContext());
			Utility.setupWebView(webView, getContext());
			webView.setOnClickListener(this);
			webView.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			webContainer.removeAllViews();
			webContainer.addView(webView);
			if (fromVc) {
				webContainer.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
				webView.setBackgroundColor(0);
			}
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webViewMap.put(id, webView);

			// Outside fromVc, the title is loaded through loadHtml with the praxis class path
			// instead of loadHtmlContent.
			if (fromVc) {
				Utility.loadHtmlContent(webView, question.getTitle());
			} else {
				Utility
						.loadHtml(webView, question.getTitle(), Constants.PRAXIS_CLASS_PATH);
			}
		} else {
			webContainer.removeAllViews();
			webContainer.addView(webView);
		}
		unCorrectItem.setVisibility(GONE);

		this.selectListener = selectListener;
		if (praxisItemView != null) {
			if (this.selectListener != null) {
				this.praxisItemView.setVisibility(VISIBLE);
				this.praxisItemView.setTag(question);
				this.setBackgroundResource(fromVc? R.drawable.pref_vc_praxis_view_full_diver : R.drawable.pref_praxis_full_diver);

			} else {
				this.praxisItemView.setVisibility(GONE);
				if (!fromVc) {
					this.setBackgroundResource(R.drawable.bg_pref_item_divider_none);
				} else {
					this.setBackgroundResource(R.drawable.bg_vc_pref_praxis_item_none_divider);
				}
			}
		}
		String type = question.getType();
		if ("16".equals(type)) {
			if (matchView == null && matchViewStub != null) {
				matchView = (PraxisMatchView) matchViewStub.inflate().findViewById(R.id.match_view);
			}
			if (matchView != null) {
				matchView.setVisibility(View.VISIBLE);
				matchView.setAnalysis(analysis);
				matchView.setShowLineAuto(showLineAuto);
				matchView.setPraxisMatchListener(matchListener);
				matchView.setOptionsMap(optionSelectMap);
				matchView.bindData(question, String.valueOf(question.getId()));
			}
		} else {
			if (matchView != null) {
				matchView.setVisibility(GONE);
			}
		}

		// 文字梳理
		if ("17".equals(type)) {
			if (textSortView == null && textSortStub != null) {
				textSortView = (RecyclerView) textSortStub.inflate().findViewById(R.id.text_sort_view);
			}
			if (textSortView != null) {
				bindTextSort(question, String.valueOf(question.getId()));
			}
		} else {
			if (textSortView != null) {
				textSortView.setVisibility(View.GONE);
			}
		}

		// 处理选项
		optionsView.setFromVc(fromVc);
		if ("6".equals(type) || "7".equals(type) || "14".equals(type)) {
			optionsView.setOptionSelectListener(optionSelectListener);
			optionsView.setOptionSelectMap(optionSelectMap);
			optionsView.setAnserDetailListener(anserDetailListener);
			optionsView.setJoinFlag(joinFlag);
			optionsView.setIsTeacher(isTeacher);
			optionsView.setProportionVisible(currentItem.isShowAnswer(), false);
			optionsView.setOptions(question.getOptions(), question.getType());
		} else {
			optionsView.setOptions(null, question.getType());
		}

		// 处理回答区 -->media
		if ("8".equals(type) && this.answerListener != null && questionAnswerStub != null) {
			if (questionAnswerView == null) {
				questionAnswerView = (QuestionAnswerMediaView) questionAnswerStub.inflate().findViewById(R.id.question_answer_media);
				if (fromVc) {
					questionAnswerView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
				}
			}
			questionAnswerView.setOptionsHasMap(optionSelectMap);
			questionAnswerView.bind(question, String.valueOf(question.getId()), question.getOptions(), answerListener,
					indexedPosition, size);
			questionAnswerView.setVisibility(VISIBLE);
		} else if (questionAnswerView != null) {
			questionAnswerView.setVisibility(GONE);
		}

		// 处理回答区 -->media
		if (("8".equals(type) || "9".equals(type)) && joinFlag && !isTeacher) {
			if (questionAnswerValueView == null) {
				questionAnswerValueView = (QuestionAnswerMediaValueView) questionAnswerValueStub.inflate().findViewById(R.id.question_answer_media);
				if (fromVc) {
					questionAnswerValueView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
				}
			}
			if (scoreBar == null) {
				scoreBar = (PraxisScoreBar) scoreValueStub.inflate().findViewById(R.id.praxis_score_bar);
				scoreBar.setFromVc(fromVc);
			}
			List<AnswerItem> options = question.getOptions();
			if (options == null || options.isEmpty()) {
				questionAnswerValueView.setVisibility(GONE);
				scoreBar.setVisibility(GONE);
			} else {
				AnswerItem answerItem = options.get(0);
				questionAnswerValueView.setVisibility(VISIBLE);
				questionAnswerValueView.setFromVc(fromVc);
				questionAnswerValueView.setQuestionId(question.getId());
				questionAnswerValueView.setCorrectEnable(correctEnable);
				questionAnswerValueView.setDataInfo(answerItem);
				unCorrectItem.setVisibility(GONE);
				if (answerItem == null || !String.valueOf(Constants.ToggleFlag.ENABLED).equals(answerItem.getIsCorrecting())) {
					scoreBar.setScoreListener(scoreListener);
					if (!isTeacher && !correctEnable) {
						unCorrectItem.setVisibility(VISIBLE);
					}
				}
				scoreBar.setVisibility(VISIBLE);
				scoreBar.setDataInfo(answerItem);
			}
			if ("9".equals(type)) {
				questionAnswerValueView.setVisibility(GONE);
			}
		} else {
			if (questionAnswerValueView != null) {
				questionAnswerValueView.setVisibility(GONE);
			}
			if (scoreBar != null) {
				scoreBar.setVisibility(GONE);
			}
		}

		// 批改
		if (("8".equals(type) || "13".equals(type)
				|| "17".equals(type) || "16".equals(type) || "9".equals(type)) && correctListener != null) {
			if (correctView == null && correctStub != null) {
				correctView = (PraxisCorrectView)correctStub.inflate();
				correctView.setFromVc(fromVc);
			}
			if (correctView != null) {
				correctView.setVisibility(VISIBLE);
				correctView.setData(String.valueOf(question.getId()), question, question.getDatas(), correctListener);
			}
		} else {
			if (correctView != null) {
				correctView.setVisibility(View.GONE);
			}
		}
		if ("12".equals(type) && ((joinFlag && !isTeacher) || (isTeacher && anserDetailListener != null))) {
			if (fillInputView != null) {
				fillInputView.setVisibility(View.GONE);
			}
			List<AnswerItem> options = question.getOptions();
			if (options == null || options.isEmpty()) {
				if (fillValueView != null) {
					fillValueView.setVisibility(View.GONE);
				}
			} else {
				if (fillValueView == null) {
					fillValueView = (PraxisFillValueView) fillValueStub.inflate();
				}
				fillValueView.setIsTeacher(isTeacher);
				fillValueView.setAnserDetailListener(anserDetailListener);

				fillValueView.setOptionValue(options);
				fillValueView.setVisibility(question.isShowAnswer() ? View.VISIBLE : View.GONE);
			}
		} else if ("12".equals(type) && (!isTeacher && optionSelectListener != null)) {
			if (fillValueView != null) {
				fillValueView.setVisibility(View.GONE);
			}
			List<AnswerItem> options = question.getOptions();
			if (options == null || options.isEmpty()) {
				if (fillInputView != null) {
					fillInputView.setVisibility(View.GONE);
				}
			} else {
				if (fillInputView == null) {
					fillInputView = (PraxisFillInputView) fillInputStub.inflate();
				}
				fillInputView.setOptionSelectListener(optionSelectListener);
				fillInputView.setOptionSelectMap(optionSelectMap);
				fillInputView.setData(options, index, indexText);
				fillInputView.setVisibility(View.VISIBLE);
			}
		} else {
			if (fillValueView != null) {
				fillValueView.setVisibility(View.GONE);
			}
			if (fillInputView != null) {
				fillInputView.setVisibility(View.GONE);
			}
		}

		if ("9".equals(type)) {
			if (completionInputListener != null) {
				if (completionValueView != null) {
					completionValueView.setVisibility(View.GONE);
				}
				if (completionInputView == null && completionInputStub != null) {
					completionInputView = (CompletionInputView) completionInputStub.inflate();
				}
				if (completionInputView != null) {
					AnswerItem answerItem = null;
					if (optionSelectMap != null && optionSelectMap.containsKey(String.valueOf(question.getId()))) {
						answerItem = optionSelectMap.get(String.valueOf(question.getId())).get(0);
					}
					completionInputView.setVisibility(View.VISIBLE);
					completionInputView.setCompletionInputListener(completionInputListener);
					completionInputView.setOptionSelectListener(optionSelectListener);
					completionInputView.setCompletionData(answerItem, String.valueOf(question.getId()), question.getSpaceCount() == null ? 0 : question.getSpaceCount(),
							index, indexText);
				}
			} else {
				if (completionInputView != null) {
					completionInputView.setVisibility(View.GONE);
				}
				if (completionValueView == null && completionValueStub != null) {
					completionValueView = (CompletionInputValueView) completionValueStub.inflate();
					// Only this path applies fromVc to a newly inflated completion value view.
					completionValueView.setFromVc(fromVc);
				}
				if (completionValueView != null) {
					List<AnswerItem> options = question.getOptions();
					if (options == null || options.isEmpty()) {
						completionValueView.setVisibility(View.GONE);
					} else {
						completionValueView.setVisibility(View.VISIBLE);
						completionValueView.setDataInfo(options.get(0));
						if (displayUncorrect && !String.valueOf(Constants.ToggleFlag.ENABLED).equals(options.get(0).getIsCorrecting())) {
							unCorrectItem.setVisibility(VISIBLE);
						} else {
							unCorrectItem.setVisibility(GONE);
						}
					}
				}
			}
		} else {
			if (completionValueView != null) {
				completionValueView.setVisibility(View.GONE);
			}
			if (completionInputView != null) {
				completionInputView.setVisibility(View.GONE);
			}
		}

		if ("13".equals(type)) {
			if (singleImageView == null && singleImageStub != null) {
				singleImageView = (PraxisSingleImageView) singleImageStub.inflate();
			}
			if (singleImageView != null) {
				singleImageView.setData(question, singleImageListener, isTeacher, joinFlag);
			}
		} else {
			if (singleImageView != null) {
				singleImageView.setVisibility(View.GONE);
			}
		}

		// These are read only when a click arrives, so assigning them late in the bind still takes
		// effect.
		this.itemListener = listener;
		this.selectedIds = selectedIds;

		analysisItem.setTag(question);
		// Here the position tag is indexedPosition, so onItemClick4 receives the sub-question's
		// index.
		if (clickable) {
			analysisItem.setTag(R.id.tag_question_position, indexedPosition);
			analysisItem.setVisibility(View.VISIBLE);
			analysisItem.setOnClickListener(this);
		} else {
			analysisItem.setVisibility(View.GONE);
		}

		if (showErrorCount && !isCompreReading) {
			deleteBtn.setTag(question);
			errorCountView.setTag(question);
			errorCountView.setVisibility(VISIBLE);
			errorCountDesc.setText(getContext().getString(R.string.praxis_error_count,
					question.getUseCount(), String.valueOf(question.getRightRate()), StringUtils.ensureText(question.getCategoryName())));
			deleteBtn.setVisibility(GONE);
			// The error-count row's background is replaced while its padding is kept.
			UIAction.setBackgroundKeepPadding(errorCountView, R.drawable.bg_pref_item_divider_none);
		} else {
			errorCountView.setVisibility(GONE);
		}
	}

	/**
	 * Read only at the next bind, when it is passed to the match view.
	 */
	public void setAnalysis(boolean analysis) {
		this.analysis = analysis;
	}

	public void setShowLineAuto(boolean showLineAuto) {
		this.showLineAuto = showLineAuto;
	}

	public void setPraxisMatchListener(PraxisMatchView.PraxisMatchListener matchListener) {
		this.matchListener = matchListener;
	}

	/**
	 * A non-null listener also enables drag reordering in bindTextSort and receives the starting
	 * order.
	 */
	public void setPraxisTextSorttListener(TextSortListener listener) {
		this.textSortListener = listener;
	}

	public void setAnswerListener(QuestionAnswerMediaView.AnswerMediaListener answerListener) {
		this.answerListener = answerListener;
	}

	public void setItemImgClickListener(QuestionAnswerMediaValueView.ImageItemClickListener itemImgClickListener) {
		this.itemImgClickListener = itemImgClickListener;
	}

	public void setAnserDetailListener(PraxisOptionsView.AnswerDetailListener anserDetailListener) {
		this.anserDetailListener = anserDetailListener;
	}

	public void setOptionSelectListener(PraxisOptionsView.OptionSelectListener optionSelectListener) {
		this.optionSelectListener = optionSelectListener;
	}

	/**
	 * Shared by reference with the widgets and children, so their changes show up in the caller's
	 * map.
	 */
	public void setOptionSelectMap(HashMap<String, List<AnswerItem>> optionSelectMap) {
		this.optionSelectMap = optionSelectMap;
	}

	public void setJoinFlag(boolean joinFlag) {
		this.joinFlag = joinFlag;
	}

	public void setIsTeacher(boolean isTeacher) {
		this.isTeacher = isTeacher;
	}

	public void setFromVc(boolean fromVc) {
		this.fromVc = fromVc;
	}

	public void setShowAudioView(boolean showAudioView) {
		this.showAudioView = showAudioView;
	}

	/**
	 * 设置是否显示拖动
	 */
	public void setShowDragView(boolean isShowDragView) {
		this.showDragView = isShowDragView;
	}

	public void setScoreListener(PraxisScoreBar.ScoreListener scoreListener) {
		this.scoreListener = scoreListener;
	}

	public void setCorrectListener(PraxisCorrectView.ItemClickListener correctListener) {
		this.correctListener = correctListener;
	}

	/**
	 * When true, the not-corrected hint is not shown in the score section for a student.
	 */
	public void setCorrectEnable(boolean correctEnable) {
		this.correctEnable = correctEnable;
	}

	public void setCompletionInputListener(CompletionInputView.CompletionInputListener listener) {
		this.completionInputListener = listener;
	}

	/**
	 * Also sorts text-sort options by answer text and makes the adapter show results.
	 */
	public void setDisplayUncorrect(boolean displayUncorrect) {
		this.displayUncorrect = displayUncorrect;
	}

	/**
	 * Children exist only after inflation finishes, so the view lookups happen here rather than in
	 * a constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	public void setSingleImageListener(PraxisSingleImageView.ImageClickListener singleImageListener) {
		this.singleImageListener = singleImageListener;
	}

	/**
	 * Makes the join count visible and formats it, treating a null count as 0; joinCountView is
	 * used without a null check.
	 */
	public void setJoinCount(Question question) {
		ViewUtil.setVisibleIfHidden(joinCountView);
		int count = (question.getJoinCount() == null ? 0 : question.getJoinCount());
		joinCountView.setText(getContext().getString(R.string.praxis_answer_fmt, count));
	}

	/**
	 * Shows or hides the answer toggle; a layout without the button is ignored.
	 */
	public void setPraxisAnswerControl(boolean visible) {
		if (openAnswerBtn != null) {
			openAnswerBtn.setVisibility(visible ? View.VISIBLE : View.GONE) ;
		}
	}
}
