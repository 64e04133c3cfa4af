/*
 * Screen where a teacher or a parent rates a student's weekly review item by item and adds a
 * comment. The rating profile comes either from a JSON argument or from a request whose response
 * arrives in handleResponse, and populateList flattens it into the adapter. Option clicks mark the
 * choice for the current role and record the category in selectedItems, and the footer rows open a
 * text editor for each comment. The confirm button checks how many rows were rated, writes the
 * role's comment into the profile and returns the whole profile as JSON.
 */
package cn.soldalix.architecture.weekly_review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.OblaNoData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.fragment.EditBigTextFragment;
import cn.soldalix.groups.ui.view.WeeklyReviewOptionView;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("InputEvaluationFragment")
public class InputEvaluationFragment extends SectionAndContentFragment<OblaNoData.RatingCategory>
    implements WeeklyReviewOptionView.OptionClickListener<OblaNoData.RatingOption> {

  /**
   * Keyed by category id, so clicking several options of one category counts it only once. It is
   * created in onActivityCreated.
   */
  private Map<Long, OblaNoData.RatingCategory> selectedItems;
  /**
   * Number of child rows in the flattened list, set by populateList. Submission compares the size
   * of selectedItems against it.
   */
  private int childCount;
  /**
   * Chooses which option flag (teacherSelected or parentSelected) and which comment this user
   * edits.
   */
  private boolean isTeacher;
  private String teacherComment;
  private String parentComment;
  private TextView teacherCommentView;
  private TextView parentCommentView;
  private OblaNoData.RatingProfile profile;
  /**
   * Set once in onActivityCreated from the current role's comment. When true, submission skips the
   * rated-count check.
   */
  private boolean commentFilled;
  @SimpleAutowire("json")
  String json;
  @SimpleAutowire("msg_id")
  String msgId;
  @SimpleAutowire("startDate")
  String startDate;
  @SimpleAutowire("endDate")
  String endDate;
  @SimpleAutowire("userId")
  Long userId;
  @SimpleAutowire("category_name")
  String terminalName;
  @SimpleAutowire("userName")
  String userName;

  @Override
  protected boolean hasSubTitle() {
    return true;
  }

  @Override
  protected int getItemLayout() {
    return R.layout.weekly_review_item;
  }


  @Override
  public void onOptionClick(View optionView, View itemView, List<OblaNoData.RatingOption> optionList, OblaNoData.RatingOption option) {
    // Clears the current role's flag on every option in the row first, so at most one option per
    // row stays selected for that role.
    for (OblaNoData.RatingOption o : optionList) {
      if (isTeacher) {
        o.teacherSelected = false;
      } else {
        o.parentSelected = false;
      }
    }

    // If option is one of optionList, its flag was just cleared, so this toggle sets it to true
    // rather than turning it off.
    if (isTeacher) {
      option.teacherSelected = !option.teacherSelected;
    } else {
      option.parentSelected = !option.parentSelected;
    }
    // The tag is the row's category, set in convertItem.
    OblaNoData.RatingCategory category = (OblaNoData.RatingCategory) optionView.getTag();
    if (category != null && !selectedItems.containsKey(category.id)) {
      selectedItems.put(category.id, category);
    }
    // A full refresh redraws every row's options with the new flags.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void convertItem(BaseRVHolderWrapper holder, OblaNoData.RatingCategory item) {
    super.convertItem(holder, item);
    holder.setText(R.id.desc, item.name);
    ImageLoader.displayImage(getActivity(), item.logo, (ImageView) holder.getView(R.id.cover), R.drawable.white);
    // The listener, tag and options are set on every bind, so a reused holder reports the item it
    // now shows.
    WeeklyReviewOptionView optionView = holder.getView(R.id.option_container);
    optionView.setOptionClickListener(this);
    optionView.setTag(item);
    optionView.setOptions(item.options);
  }

  @Override
  public void onContentItemClick(BaseRVHolderWrapper holder, OblaNoData.RatingCategory item) {
    super.onContentItemClick(holder, item);
    holder.setText(R.id.section_title, StringUtils.nullToEmpty(item.name));
  }

  @Override
  protected void handleResponse(Response resp) {
    // 1339: weekly rating items request
    if (resp.getRequestInfo().getRequestId() != 1339) {
      super.handleResponse(resp);
      return;
    }
    // Progress is dismissed before the null check, so a response without a profile leaves the list
    // as it was.
    dismissProgress();
    profile = ((OblaNoData) resp.getData()).profile;
    if (profile == null) {
      return;
    }
    populateList();
  }

  // Flattens each category followed by its children into one list
  private void populateList() {
    List<OblaNoData.RatingCategory> categoryList = profile.items;
    // An empty or null item list returns early and leaves childCount and the adapter untouched.
    if (Utility.isEmpty((Collection) categoryList)) {
      return;
    }
    childCount = 0;
    List<OblaNoData.RatingCategory> sectionList = new ArrayList<>();
    for (OblaNoData.RatingCategory category : categoryList) {
      // Only top-level categories get itemType 1, and children keep the type they arrived with.
      // For example, categories with 3 and 2 children give 7 rows and a childCount of 5.
      category.itemType = 1;
      sectionList.add(category);
      if (Utility.isNotEmpty((Collection) category.children)) {
        sectionList.addAll(category.children);
        childCount += category.children.size();
      }
    }
    adapter.setNewData(sectionList);
  }

  @Override
  protected void onRightImageClicked(View v, int id) {
    super.onRightImageClicked(v, id);
    // There is nothing to submit until a profile has been loaded.
    if (profile == null) {
      return;
    }
    // For example, a childCount of 5 with 3 categories recorded shows the hint with 2 remaining.
    if (selectedItems.size() != childCount
        && !commentFilled) {
      showShortToast(getString(R.string.weekly_review_submit_hint, (childCount - selectedItems.size())));
      return;
    }
    // Stops when validateInput returns true for the current role's comment, passing the label of
    // the matching row.
    if (validateInput(isTeacher ? teacherComment : parentComment, 0,
        isTeacher ? R.string.student_assess_edit_teacher_comment : R.string.weekly_review_parent_comment)) {
      return;
    }

    if (isTeacher) {
      profile.teacherReview = teacherComment;
    } else {
      profile.parentReview = parentComment;
    }
    // The result holds the profile's own category objects, so the option flags set in
    // onOptionClick are serialized with it.
    setResultText(GsonUtil.getGson().toJson(profile));
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    Intent intent;
    int requestCode;
    BaseFragment.ResultCallback callback;
    // Each branch fills in intent, requestCode and callback, and the single call at the end
    // launches the editor.
    if (R.id.custom_id == id) {
      String title = getString(R.string.student_assess_edit_teacher_comment);
      String hint = getStringWithArg(R.string.hint_input_what, R.string.student_assess_edit_teacher_comment);
      // The final flag is !isTeacher here and isTeacher in the parent branch.
      intent = EditBigTextFragment.newIntent(getActivity(), title, hint, teacherComment, R.string.grow_evaluate_comment_toast, !isTeacher);
      requestCode = 36866;
      callback = new ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
          // The callback stores the returned text and updates the row's status label.
          // commentFilled keeps the value set in onActivityCreated.
          teacherComment = Utility.getTextExtra(data);
          setCommentState(teacherCommentView, teacherComment);
        }
      };
    } else if (R.id.item == id) {
      String hint = getStringWithArg(R.string.hint_input_what, R.string.weekly_review_parent_comment);
      String title = getString(R.string.weekly_review_parent_comment);
      intent = EditBigTextFragment.newIntent(getActivity(), title, hint, parentComment, R.string.grow_evaluate_comment_toast, isTeacher);
      requestCode = 4108;
      callback = new ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
          parentComment = Utility.getTextExtra(data);
          setCommentState(parentCommentView, parentComment);
        }
      };
    } else {
      super.onClick(v);
      return;
    }
    startActivityWithCallback(intent, requestCode, callback);
  }

  private void setCommentState(TextView v, String comment) {
    // Non-empty text shows the done label, and null or empty text shows the waiting label.
    v.setText(StringUtils.isNotEmpty(comment) ? R.string.teacher_appraisal_appraisaled : R.string.grow_evaluate_state_wait);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The role comes from the latest stored member type for the current user in the current group.
    isTeacher = CommCheck.isTypeTwo2(
        ContentQueries.GroupMember.getLatestUserType(getActivity(),
            GroupSessionFacade.getGroupNumber(),
            getCurrentUserId(),
            getCurrentUserId()));
    // There are three sources, tried in order: a JSON profile, a request by msgId, or a request by
    // group and date range. Both requests answer through handleResponse.
    if (StringUtils.isNotEmpty(json)) {
      profile = GsonUtil.getGson().fromJson(json, OblaNoData.RatingProfile.class);
      populateList();
      // Comments in the JSON profile replace the ones read from the arguments in onCreate, even
      // when they are null.
      teacherComment = profile.teacherReview;
      parentComment = profile.parentReview;
    } else if (StringUtils.isNotEmpty(msgId)) {
      new CategoryRequestManager(getAppContext()).queryWeeklyRattingItems(userId, msgId, null, null, null, getWeakListener());
    } else {
      new CategoryRequestManager(getAppContext()).queryWeeklyRattingItems(
          userId, null, GroupSessionFacade.getGroupNumber(),
          startDate, endDate, getWeakListener());
    }
    selectedItems = new HashMap<>(10);
    // The comment views were built in onViewCreated, which runs before this callback.
    setCommentState(teacherCommentView, teacherComment);
    setCommentState(parentCommentView, parentComment);
    commentFilled = StringUtils.isNotEmpty(isTeacher ? teacherComment : parentComment);
  }

  public static Intent newIntent(Context context, Long userId,
                                 String json, String msgId,
                                 String startDate, String endDate,
                                 String terminalName, String userName) {
    // Builds an intent that hosts this fragment and passes the seven values through
    // ArgumentInjector.
    Intent intent = NormalActivityIntents.createIntent(context, InputEvaluationFragment.class);
    ArgumentInjector.injectIntent(intent, InputEvaluationFragment.class, userId, json, msgId, startDate, endDate, terminalName, userName);
    return intent;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // The initial comments come from these argument keys, and onActivityCreated overwrites them
    // when a JSON profile is given.
    teacherComment = bundle.getString("category_type");
    parentComment = bundle.getString("area_name");
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    showShortToast2(R.string.weekly_review_title);
    setSubTitleText(StringUtils.nullToEmpty(userName));
    UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    // The header row shows terminalName against the periods label.
    View titleView = addHeader(R.layout.pref_item);
    TextView periodView = UIAction.bindRightAlignedItem(titleView, R.id.item, R.string.smart_terminal_vscreen_periods);
    periodView.setText(terminalName);
    // A spacer footer, with its height set to the dp_10 dimension, separates the list from the
    // comment rows.
    addFooter(R.layout.list_section_item).getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dp_10);
    View teacherView = addFooter(R.layout.pref_item_a);
    teacherView.setOnClickListener(this);
    teacherCommentView = UIAction.bindRightAlignedItem(teacherView, R.id.item, R.string.student_assess_edit_teacher_comment);
    teacherCommentView.setText(R.string.grow_evaluate_state_wait);
    // onClick matches this id to open the teacher comment editor.
    teacherView.setId(R.id.custom_id);
    View parentView = addFooter(R.layout.pref_item_a);
    parentView.setOnClickListener(this);
    parentCommentView = UIAction.bindRightAlignedItem(parentView, R.id.item, R.string.weekly_review_parent_comment);
    parentCommentView.setText(R.string.grow_evaluate_state_wait);
  }
}
