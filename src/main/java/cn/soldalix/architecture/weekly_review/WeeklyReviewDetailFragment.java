/*
 * Detail version of the weekly review publishing screen that loads an existing review by msgId
 * instead of a fresh rating. loadRating is left empty. onActivityCreated sets classId to msgId,
 * hides the count row for non-teachers, shows a loading message and calls setCategory, which
 * ignores its argument and queries profiles by msgId. onRatingLoaded then fills the period fields
 * and the period row from the returned summary.
 */
package cn.soldalix.architecture.weekly_review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.OblaNoData;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

@FragmentName("WeeklyReviewDetailFragment")
public class WeeklyReviewDetailFragment extends PublishWeeklyReviewFragment {

  @SimpleAutowire("msg_id")
  String msgId;

  public static Intent newIntent(Context context, String msgId) {
    Intent intent = NormalActivityIntents.createIntent(context, WeeklyReviewDetailFragment.class);
    ArgumentInjector.injectIntent(intent, WeeklyReviewDetailFragment.class, msgId);
    return intent;
  }

  @Override
  protected void addPeriodView() {
    // The period row's text is right-aligned, and its value is set later in onRatingLoaded.
    periodView = UIAction.bindRequiredValueItem(addHeader(R.layout.pref_item), R.id.item, R.string.smart_terminal_vscreen_periods, null, false);
    periodView.setGravity(Gravity.RIGHT);
  }

  @Override
  protected void loadRating() {

  }

  @Override
  protected void onRatingLoaded(OblaNoData.RatingSummary ratingSummary) {
    super.onRatingLoaded(ratingSummary);
    // Each date string is parsed once per format. Month-day text is used for display, and compact
    // day text goes into startDate and endDate, while startTime and endTime keep the raw strings.
    String startStr = TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseDate(getActivity(), ratingSummary.startDate));
    String endStr = TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseDate(getActivity(), ratingSummary.endDate));
    startTime = ratingSummary.startDate;
    endTime = ratingSummary.endDate;
    startDate = TimeFormatUtil.formatCompactDay(TimeFormatUtil.parseDate(getActivity(), ratingSummary.startDate));
    endDate = TimeFormatUtil.formatCompactDay(TimeFormatUtil.parseDate(getActivity(), ratingSummary.endDate));
    periodView.setText(getString(R.string.scap_asse_type, startStr, endStr));
  }

  @Override
  protected void setCategory(CategoryResp.Category category) {
    // The category argument is unused, and the query depends only on msgId.
    new CategoryRequestManager(getAppContext()).queryProfiles(msgId, (String) null, (String) null, (String) null, getWeakListener());
  }

  @Override
  protected void onRightImageClicked(View v, int id) {
    // Does not call the base handler. Empty reviewsByStudent only shows a hint. Otherwise it submits
    // with argument 0.
    if (!Utility.isMapNotEmpty(reviewsByStudent)) {
      showShortToast(R.string.weekly_review_empty_hint);
      return;
    }
    submitRating(0);
  }

  @Override
  protected void onEvaluationIntent(Intent intent) {
    super.onEvaluationIntent(intent);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // classId must hold msgId before setCategory below issues the query.
    classId = msgId;
    if (!isTeacher) {
      countView.setVisibility(View.GONE);
    }
    showLoadingRes(R.string.please_wait);
    setCategory(null);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    showShortToast2(R.string.weekly_review_title);
  }
}
