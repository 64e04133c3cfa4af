/*
 * Shows a list of rating records and lets the user rate each one in the mode that ratingType
 * names. In "star" mode the user drags a RatingBar in the row. "self" opens a dialog of child
 * categories. "score" opens a number picker capped by the record's rule maximum. "point" hands off
 * to a subclass. Any other value shows an inline levels bar. onCreate reads the arguments and
 * onViewCreated binds the list, picker and footer. onActivityCreated then normalises ratingType,
 * which this class only reads, so a subclass must assign it first. showList fills the adapter, and
 * each edit path stores rating, score and isDelete and ends in submitRating.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.RatingChildsBar;
import cn.soldalix.groups.ui.view.RatingLevelsBar;
import cn.soldalix.groups.ui.view.picker.OblaNoScorePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Base for the rating screens; subclasses supply titles, point handling, remark viewing and
 * finishActivity, and call showList with the items to display.
 */
public abstract class RatingBaseFragment extends BaseFragment implements PickerBase.PickerListener,
        View.OnClickListener, Selectable, AdapterView.OnItemClickListener, RatingBar.OnRatingBarChangeListener,
        RatingLevelsBar.RatingLevelsCallback {

    /**
     * Score for the next submission, written by the star bar, the levels bar and the score picker,
     * and read by prepareRating.
     */
    protected float score;
    protected String groupNumber;
    protected String categoryId;
    protected String categoryName;
    protected String parentId;
    private String extensionJson;
    protected ListView listView;
    protected RatingAdapter adapter;
    protected View addRemarkView;
    protected String ratingType;
    /**
     * Comes from the "ratingNumber" argument; stays 0 when that key is absent, in which case the
     * adapter falls back to five stars.
     */
    protected int maxStars;
    /**
     * Set only for a "self:" type: false when extensionJson is exactly "1", true otherwise; it
     * decides both the dialog's selection mode and how stored ratingJson is split.
     */
    protected boolean multiSelect;
    /**
     * Record currently being edited; every submit path builds its request from it, so it must be
     * set before submitRating runs.
     */
    protected RatingRecord rating;
    protected Dialog childsDialog;
    protected TextView childsTitle;
    protected RatingChildsBar childsBar;
    private Dialog ratingDialog;
    private TextView ratingDialogTitle;
    protected RatingLevelsBar levelsBar;
    /**
     * Assigned only by the star and levels callbacks; prepareRating reads whatever value it last
     * held.
     */
    private boolean isDelete;
    protected OblaNoScorePicker scorePicker;
    /**
     * Created lazily on the first submit with the application context and reused afterwards.
     */
    private GroupEvaluateManager ratingSubmitter;

    /**
     * Row views cached as the tag of each inflated rating row, so recycled rows skip the
     * findViewById calls.
     */
    protected class ViewHolder {
        TextView key;
        TextView value;
        ImageView arrow;
        TextView score;

        RatingBar ratingBar;
        RatingLevelsBar levelsBar;
        RatingChildsBar childsBar;
    }

    /**
     * Renders two row kinds: Category items as section headers (type 0) and RatingRecord items as
     * rating rows (type 1).
     */
    public class RatingAdapter extends DividerListAdapter {

        private LayoutInflater mInflater;

        private Context mContext;

        /**
         * Copied at construction; because showList builds the adapter only once, later changes to
         * the fragment's ratingType or maxStars do not reach it.
         */
        private String ratingType;

        private int maxStars;

        private RatingBar.OnRatingBarChangeListener ratingChangeListener;

        private RatingLevelsBar.RatingLevelsCallback levelsListener;

        public RatingAdapter(Context context, String ratingType, int maxStars) {
            this.mContext = context;
            this.ratingType = ratingType;
            this.mInflater = LayoutInflater.from(context);
            this.maxStars = maxStars;
        }

        public void setRatingChangeListener(RatingBar.OnRatingBarChangeListener ratingChangeListener) {
            this.ratingChangeListener = ratingChangeListener;
        }

        public void setLevelsListener(RatingLevelsBar.RatingLevelsCallback levelsListener) {
            this.levelsListener = levelsListener;
        }

        @Override
        public int getItemViewType(int position) {
            // Anything that is not a Category, null included, is treated as a rating row.
            Object o = getItem(position);
            if (o instanceof CategoryResp.Category) {
                return 0;
            }
            return 1;
        }

        @Override
        protected int getDividerRes(int position, boolean grouped) {
            // The last row gets the divider-less background; every other row uses the base
            // adapter's choice.
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : super.getDividerRes(position, grouped);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            // Section header: the title is the category name, or empty when the item or its name
            // is null.
            if (type == 0) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_section_item, parent, false);
                }
                View v = convertView;
                CategoryResp.Category category = (CategoryResp.Category) getItem(position);
                TextView tv = (TextView) v.findViewById(R.id.section_title);
                String title = category != null ? StringUtils.nullToEmpty(category.getName()) : "";
                tv.setText(title);
                return v;
            } else {
                // title: key, value(desc), rating, rating icon
                ViewHolder vh;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_rating_bar, parent, false);
                    vh = new ViewHolder();
                    convertView.setTag(vh);
                    vh.key = (TextView) convertView.findViewById(R.id.key);
                    vh.value = (TextView) convertView.findViewById(R.id.value);
                    vh.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
                    vh.levelsBar = (RatingLevelsBar) convertView.findViewById(R.id.levels);
                    vh.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                    vh.childsBar = (RatingChildsBar) convertView.findViewById(R.id.childs);
                    // The row's child bar is display-only: it shows just the selected children and
                    // ignores taps; editing happens in the dialog bar.
                    vh.childsBar.setItemLayoutResId(R.layout.rating_childs_bar_display_item);
                    vh.childsBar.setShowOnlySelected(true);
                    vh.childsBar.setItemClickable(false);
                    vh.score = (TextView) convertView.findViewById(R.id.score);
                    // The listener and star count are set only when the row is inflated, so
                    // recycled rows keep them; a maxStars of 0 or less becomes 5 in the adapter
                    // for good.
                    if ("star".equals(ratingType)) {
                        vh.ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
                        if (maxStars <= 0) {
                            maxStars = 5;
                        }
                        vh.ratingBar.setNumStars(maxStars);
                    }
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                RatingRecord r = (RatingRecord) getItem(position);
                // A null item returns the view unchanged, so a recycled row keeps its previous
                // contents.
                if (r == null) {
                    return convertView;
                }
                String key = getRatingTitle(r);
                vh.key.setText(StringUtils.nullToEmpty(key));
                RatingRecord.RatingItem rr = r.rating;
                boolean isRatingNone = rr == null;
                if (!isRatingNone) {
                    String name = rr.name;
                    String createTime = rr.createTime;
                    // If createTime cannot be parsed, time stays null and the person line shows
                    // the name with an empty time.
                    Date date = TimeFormatUtil.parseGmtTime(mContext, createTime);
                    String time = null;
                    if (date != null) {
                        time = TimeFormatUtil.formatHourMinute(mContext, date);
                    }
                    vh.value.setVisibility(View.VISIBLE);
                    vh.value.setText(getString(R.string.rating_person_fmt, StringUtils.nullToEmpty(name),
                            StringUtils.nullToEmpty(time)));
                } else {
                    vh.value.setVisibility(View.GONE);
                }

                if ("star".equals(ratingType)) {
                    vh.ratingBar.setVisibility(View.VISIBLE);
                    float starNumber = 0;
                    if (!isRatingNone) {
                        starNumber = rr.getScoreValue();
                        // Stored scores above maxStars are shown as maxStars stars.
                        starNumber = (starNumber > maxStars ? maxStars : starNumber);
                    }
                    vh.ratingBar.setRating(starNumber);
                    // The tag lets onRatingChanged find which record the dragged bar belongs to.
                    vh.ratingBar.setTag(r);
                    vh.childsBar.setVisibility(View.GONE);
                    vh.levelsBar.setVisibility(View.GONE);
                    vh.score.setVisibility(View.GONE);
                } else if ("self".equals(ratingType)) {
                    vh.childsBar.setVisibility(View.VISIBLE);
                    // This call also marks the stored children as selected on the record's own
                    // child objects, and showChildsDialog later copies those flags.
                    List<CategoryResp.Category> childs = getSelectedCategories(r);
                    if (Utility.isNotEmpty((Collection<?>) childs)) {
                        vh.childsBar.setChilds(childs);
                    } else {
                        vh.childsBar.setVisibility(View.GONE);
                    }

                    vh.ratingBar.setVisibility(View.GONE);
                    vh.levelsBar.setVisibility(View.GONE);
                    vh.score.setVisibility(View.GONE);
                    // 备注
                    if (vh.childsBar.getChildCount() >= 1 && vh.childsBar.getChildAt(0).getVisibility() == View.VISIBLE) {
                        // The arrow appears only when the first child of the display bar is hidden
                        // or the bar has no children.
                        vh.arrow.setVisibility(View.GONE);
                    } else {
                        vh.arrow.setVisibility(View.VISIBLE);
                    }
                    // The self, score and point branches return here so that the arrow hiding at
                    // the end of the method does not override them.
                    return convertView;
                } else if ("score".equals(ratingType)) {
                    vh.ratingBar.setVisibility(View.GONE);
                    vh.childsBar.setVisibility(View.GONE);
                    vh.levelsBar.setVisibility(View.GONE);
                    vh.score.setVisibility(View.VISIBLE);
                    vh.arrow.setVisibility(View.VISIBLE);
                    if (!isRatingNone) {
                        Float score = rr.getScoreValue();
                        // A stored score of 8.5 is passed as a Float argument to the
                        // ratting_score_fmt format string.
                        vh.score.setText(mContext.getString(R.string.ratting_score_fmt, score));
                    } else {
                        // With no stored rating, the class_rating_point_add string appears in
                        // place of a number.
                        vh.score.setText(R.string.class_rating_point_add);
                    }
                    return convertView;
                } else if ("point".equals(ratingType)) {
                    vh.ratingBar.setVisibility(View.GONE);
                    vh.childsBar.setVisibility(View.GONE);
                    vh.levelsBar.setVisibility(View.GONE);
                    vh.score.setVisibility(View.VISIBLE);
                    vh.arrow.setVisibility(View.VISIBLE);
                    if (!isRatingNone) {
                        Float score = rr.getScoreValue();
                        vh.score.setText(mContext.getString(R.string.ratting_score_fmt, score));
                    } else {
                        vh.score.setText(R.string.class_rating_point_add);
                    }
                    return convertView;
                } else {
                    // Default branch for any other type, null included: an inline levels bar whose
                    // taps go to onLevelRatingChanged through levelsListener.
                    vh.levelsBar.setVisibility(View.VISIBLE);
                    vh.levelsBar.setCallback(levelsListener);

                    vh.arrow.setVisibility(View.GONE);
                    // A record without a stored rating shows level 0.
                    vh.levelsBar.setRating(isRatingNone ? 0 : rr.getScoreValue());
                    vh.levelsBar.setTag(r);

                    vh.ratingBar.setVisibility(View.GONE);
                    vh.childsBar.setVisibility(View.GONE);
                    vh.score.setVisibility(View.GONE);
                }

                // Only the star and default branches reach this line, so both always end with the
                // arrow hidden.
                vh.arrow.setVisibility(View.GONE);
                return convertView;
            }
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {
        // Inflates the class_rating layout; onViewCreated looks up the list, picker and footer
        // inside it.
        return inflater.inflate(R.layout.class_rating, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, since every read below goes through this bundle with no null
        // check.
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        categoryId = arg.getString("category_id");
        categoryName = arg.getString("category_name");
        parentId = arg.getString("parent_id");
        extensionJson = arg.getString("extension_json");
        // Examples: "7" gives 7, and "" or "abc" give 5. "-3" is stored as -3, which the adapter
        // turns into 5. If the key is missing, this block is skipped and maxStars stays 0.
        if (arg.containsKey("ratingNumber")) {
            String maxStars = arg.getString("ratingNumber");
            boolean validMaxStars = false;
            if (!StringUtils.isEmpty(maxStars)) {
                try {
                    this.maxStars = Integer.parseInt(maxStars);
                    validMaxStars = true;
                } catch (NumberFormatException e) {
                // ignore
                }
            }
            if (!validMaxStars) {
                this.maxStars = 5; // default
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A type such as "self:x" becomes "self" and "point:x" becomes "point", so the later
        // equality checks and the adapter see only the short form.
        if (ratingType != null) {
            if (ratingType.startsWith("self:")) {
                multiSelect = !"1".equals(extensionJson);
                ratingType = "self";
            } else if (ratingType.startsWith("point:")) {
                ratingType = "point";
            }
        }
        // Only these three modes open an editor from a row tap; star and default rows are edited
        // inline through their own bars.
        if ("self".equals(ratingType)
                || "score".equals(ratingType)
                || "point".equals(ratingType)) {
            listView.setOnItemClickListener(this);
        }
        // addRemarkView is assigned in onViewCreated, which runs before this callback, so it is
        // non-null here.
        if ("point".equals(ratingType)) {
            addRemarkView.setVisibility(View.GONE);
        } else {
            addRemarkView.setVisibility(View.VISIBLE);
            addRemarkView.setOnClickListener(this);
            final TextView key = (TextView) addRemarkView.findViewById(R.id.key);
            key.setText(R.string.class_rating_add_remark);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) addRemarkView.getLayoutParams();
            p.topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
            UIAction.setBackgroundKeepPadding(addRemarkView, R.drawable.bg_pref_item_divider_none);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.list);
        scorePicker = (OblaNoScorePicker) view.findViewById(R.id.score_picker);
        // The picker's range starts at 0; its end is set per record in showScorePicker.
        scorePicker.setStart(0);
        scorePicker.setPickerEventListener(this);

        final View footerView = view.findViewById(R.id.footer);
        // The footer must be detached from its layout parent before addFooterView, because a view
        // can have only one parent.
        ViewGroup parent = (ViewGroup) footerView.getParent();
        parent.removeView(footerView);
        AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(p);
        // Passing null data and false makes the footer unselectable, and getItemAtPosition returns
        // null for it, which onItemClick then ignores.
        listView.addFooterView(footerView, null, false);
        UIAction.addListFooterSpace(listView);

        addRemarkView = footerView.findViewById(R.id.add_remark);
        final View view_remarks = footerView.findViewById(R.id.view_remarks);
        view_remarks.setOnClickListener(this);
        final TextView key = (TextView) view_remarks.findViewById(R.id.key);
        key.setText(R.string.class_rating_view_remarks);
        ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams) view_remarks.getLayoutParams();
        p2.topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        UIAction.setBackgroundKeepPadding(view_remarks, R.drawable.bg_pref_item_divider_none);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Positions count header views, so anything below the header count is a header.
            int headersCount = listView.getHeaderViewsCount();
            if ((position - headersCount) < 0) {
                // 点击头部项无效
                return;
            }
        }

        // A null item, such as from the footer, stops here without changing the mode.
        rating = (RatingRecord) parent.getItemAtPosition(position);
        if (rating == null) {
            return;
        }
        if ("self".equals(ratingType)) {
            showChildsDialog();
        } else if ("score".equals(ratingType)) {
            showScorePicker(position);
        } else if ("point".equals(ratingType)) {
            dismissPicker();
            onPointClick(rating);
        } else {
            showRatingDialog();
        }
    }

    private void dismissPicker() {
        if (scorePicker != null) {
            scorePicker.hide();
        }
    }

    protected abstract void onPointClick(RatingRecord rating);

    /**
     * Does nothing when the record has no children. The dialog is built once and reused, so
     * multiSelect is applied only the first time. Its OK button closes it and forwards the click
     * to onClick, whose R.id.ok branch submits.
     */
    protected synchronized void showChildsDialog() {

        List<CategoryResp.Category> cats = rating.getChilds();
        if (Utility.isEmpty((Collection<?>) cats)) {
            return;
        }

        if (childsDialog == null) {
            childsDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_childs_dialog, null);
            childsTitle = (TextView) view.findViewById(R.id.title);
            childsBar = (RatingChildsBar) view.findViewById(R.id.childs);
            childsBar.setMultiSelect(multiSelect);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null) {
                        if (childsDialog.isShowing()) {
                            childsDialog.dismiss();
                        }
                    }
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null) {
                        if (childsDialog.isShowing()) {
                            childsDialog.dismiss();
                        }
                    }
                    RatingBaseFragment.this.onClick(v);
                }
            });
            childsDialog.setContentView(view);
        }
        childsTitle.setText(StringUtils.nullToEmpty(getRatingTitle(rating)));
        // The children are copied so that toggles in the dialog leave the record's own list
        // untouched; fillChildRating later reads the copies back from childsBar. For example, a
        // child with id 4 and isSelect 1 is shown as selected.
        List<CategoryResp.Category> old = new ArrayList<CategoryResp.Category>(cats.size());
        for (CategoryResp.Category c : cats) {
            CategoryResp.Category nc = new CategoryResp.Category();
            nc.setId(c.getId());
            nc.setName(c.getName());
            nc.setIsSelect(c.getIsSelect());
            nc.setExtension(c.getExtension());
            old.add(nc);
        }
        childsBar.setChilds(old);
        childsDialog.show();
    }

    /**
     * Built once and reused. The title and starting level come from the current record, and OK
     * closes the dialog and submits through onClick using the current score and isDelete.
     */
    private synchronized void showRatingDialog() {
        if (ratingDialog == null) {
            ratingDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_rank_dialog, null);
            ratingDialogTitle = (TextView) view.findViewById(R.id.title);
            levelsBar = (RatingLevelsBar) view.findViewById(R.id.levels);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ratingDialog != null) {
                        if (ratingDialog.isShowing()) {
                            ratingDialog.dismiss();
                        }
                    }
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ratingDialog != null) {
                        if (ratingDialog.isShowing()) {
                            ratingDialog.dismiss();
                        }
                    }
                    RatingBaseFragment.this.onClick(v);
                }
            });
            ratingDialog.setContentView(view);
        }
        ratingDialogTitle.setText(StringUtils.nullToEmpty(getRatingTitle(rating)));
        levelsBar.setRating(rating.getScoreValue());
        ratingDialog.show();
    }

    protected abstract String getRatingTitle(RatingRecord record);

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // setRating during row binding also fires this listener, with fromUser false; returning
        // early keeps list binding from sending requests.
        if (!fromUser) {
            return;
        }
        RatingRecord r = (RatingRecord) ratingBar.getTag();
        if (r == null) {
            return;
        }
        this.rating = r;
        this.score = rating;
        // Dragging to 0 stars marks the rating for deletion, so the request carries isDelete "1"
        // and no score.
        isDelete = 0 == rating;
        submitRating();
    }

    @Override
    public void onLevelRatingChanged(RatingLevelsBar ratingLevelsBar, int index, float rating) {
        // The tag was set by getItemView when the row was bound.
        RatingRecord r = (RatingRecord) ratingLevelsBar.getTag();
        if (r == null) {
            return;
        }
        this.rating = r;
        boolean isDelete;
        // With no stored rating, the chosen level is saved. Picking the level already stored
        // deletes it, which works as a toggle. Any other level replaces it. On delete, score is
        // set to the tapped level.
        if (this.rating.rating == null) {
            this.score = rating;
            isDelete = false;

        } else {
            if (this.rating.rating == null || this.rating.rating.score.floatValue() == rating) {
                isDelete = true;
                this.score = rating;
            } else {
                isDelete = false;
                this.score = rating;
            }
        }
        this.isDelete = isDelete;
        submitRating();
    }

    @Override
    public void onConfirm() {
        // A score is submitted only when a record was chosen and the picker is open; the picker is
        // hidden in every case.
        if (rating != null && scorePicker.isShowing()) {
            score = scorePicker.getScore();
            submitRating();
        }
        scorePicker.hide();
    }

    @Override
    public void onCancel() {
        scorePicker.hide();
    }

    /**
     * The initial value is clamped to 0..end. With end 10, a stored 12 becomes 10, -2 becomes 0,
     * and 7.8 truncates to 7. With no stored score, the picker opens at end.
     */
    protected synchronized void showScorePicker(final int position) {
        scorePicker.setTitleText(StringUtils.nullToEmpty(getRatingTitle(rating)));
        Integer pop = popFragment();
        int end = pop;
        scorePicker.setEnd(end);
        int score;
        Float ps = rating.getScore();
        if (ps != null) {
            score = ps.intValue();
            if (score <= end) {
                score = (score < 0 ? 0 : score);
            } else {
                score = end;
            }
        } else {
            score = end;
        }
        // 显示分数选择器
        scorePicker.setScore(score);
        scorePicker.show();

        // After 50 ms, a row at or below the last visible one is scrolled so its top sits one row
        // height above the list's bottom. The isAdded check skips this when the fragment has been
        // detached in the meantime.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && position >= listView.getLastVisiblePosition()) {
                    listView.setSelectionFromTop(position, listView.getMeasuredHeight()
                            - listView.getChildAt(0).getMeasuredHeight());
                }
            }
        }, 50);
    }

    /**
     * Gives the picker's upper bound from the record's rule maximum; subclasses may override it to
     * use another limit.
     */
    protected Integer popFragment() {
        return rating.rule.maxScore;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses close an open picker first and are consumed; otherwise they pass to the
        // caller.
        if (scorePicker.isShowing()) {
            scorePicker.hide();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            finishCurrent();
        } else if (viewId == R.id.ok) {
            submitRating();
        } else if (viewId == R.id.add_remark) {
            dismissPicker();
            finishActivity();
        } else if (viewId == R.id.view_remarks) {
            dismissPicker();
            onViewRemarks();
        }
    }

    protected abstract void onViewRemarks();

    protected abstract void finishActivity();

    /**
     * Returns false when prepareRating rejects the score and nothing is sent. The self mode always
     * sends, either a selection or a delete. The response is delivered to this fragment through
     * the listener passed below.
     */
    protected boolean submitRating() {
        RatingResp resp = new RatingResp();
        if ("self".equals(ratingType)) {
            fillChildRating(resp);
        } else {
            if (prepareRating(resp)) {
                return false;
            }
        }

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        if (ratingSubmitter == null) {
            ratingSubmitter = new GroupEvaluateManager(getActivity().getApplicationContext());
        }

        ratingSubmitter.saveGroupEvaluates(resp, 0, new WeakRefResponseListener(this));
        return true;
    }

    /**
     * Returns true to mean "do not submit". Score mode rejects values below 0, star, point and
     * rank accept any value, and any other type rejects 0 or less.
     */
    private boolean prepareRating(RatingResp resp) {
        float score;
        if ("star".equals(ratingType)) {
            score = this.score;
        } else if ("score".equals(ratingType)) {
            score = this.score;
            if (score < 0) {
                return true;
            }
        } else if ("point".equals(ratingType) || "rank".equals(ratingType)) {
            score = this.score;
        } else {
            score = this.score;
            if (score <= 0) {
                // 不传递不提交
                return true;
            }
        }
        RatingRecord record = rating;
        RatingRecord r = new RatingRecord();
        Long id;
        String name;
        String groupNumber;
        String parentId;
        // With a category_id argument, the request uses that id, the category name and the
        // parent_id argument, with the group taken from the record. Without it, the id, name and
        // parent come from the record, and the group comes from the group_number argument.
        if (categoryId != null) {
            id = Long.valueOf(this.categoryId);
            name = categoryName;
            groupNumber = record.getGroupId();
            parentId = this.parentId;
        } else {
            id = record.id;
            name = record.getName();
            groupNumber = this.groupNumber;
            parentId = String.valueOf(record.getParentId());
        }
        r.id = id;
        r.setName(name);
        r.setGroupId(groupNumber);
        // Parent ids from the record go through String.valueOf and are parsed back here, so both
        // sources end up as a Long.
        r.parentId = Long.valueOf(parentId);
        r.method = ratingType;
        r.userId = this.getCurrentUserId();
        // A delete request carries isDelete "1" and leaves the score unset.
        if (isDelete) {
            r.isDelete = "1";
        } else {
            r.setScore(Float.valueOf(score));
        }
        resp.groupRating = r;
        return false;
    }

    /**
     * Reads the selection from the dialog's childsBar, so showChildsDialog must have run first.
     * Each selected child's extension must be an integer string. Example: ids 4 and 9 with
     * extensions "2" and "3" give ratingJson "4,9" and score 5.
     */
    protected void fillChildRating(RatingResp resp) {
        RatingRecord r = rating;
        RatingRecord nr = new RatingRecord();
        resp.groupRating = nr;
        nr.setName(r.getName());
        nr.id = r.id;
        nr.setGroupId(groupNumber);
        nr.userId = this.getCurrentUserId();
        nr.parentId = r.getParentId();
        nr.method = ratingType;
        List<CategoryResp.Category> childs = childsBar.getChilds();
        StringBuilder sb = new StringBuilder();
        BigDecimal score = new BigDecimal(0);
        for (CategoryResp.Category c : childs) {
            Long cid = c.getId();
            // Children without an id are skipped and add nothing to the score.
            if (cid == null) {
                continue;
            }
            Integer isSelect = c.getIsSelect();
            if (isSelect != null && isSelect == 1) {
                sb.append(cid).append(",");
                score = score.add(new BigDecimal(Integer.parseInt(c.getExtension())));

            }
        }
        // If nothing is selected, the request becomes a delete with no score or ratingJson.
        if (sb.length() < 1) {
            nr.isDelete = "1";
            return;
        }
        nr.setScore(Float.valueOf(score.floatValue()));


        // Drops the trailing comma that the loop leaves after the last id.
        sb.deleteCharAt(sb.length() - 1);
        nr.ratingJson = sb.toString();
    }

    /**
     * Returns null when there is no stored rating, its ratingJson is empty, or the record has no
     * children. Otherwise it returns the matching children in ratingJson order, and an id listed
     * twice is returned twice.
     */
    protected List<CategoryResp.Category> getSelectedCategories(RatingRecord r) {
        RatingRecord.RatingItem item = r.rating;
        if (item == null || StringUtils.isEmpty(item.ratingJson)) {
            return null;
        }
        String[] ids;
        if (multiSelect) {
            ids = item.ratingJson.split(",");
        } else {
            // In single-select mode the whole ratingJson is one id, even if it contains commas.
            ids = new String[]{item.ratingJson};
        }
        List<CategoryResp.Category> childs = r.getChilds();
        List<CategoryResp.Category> result = new ArrayList<CategoryResp.Category>();
        if (Utility.isNotEmpty((Collection<?>) childs)) {
            for (String id : ids) {
                for (CategoryResp.Category c : childs) {
                    if (id.equals(String.valueOf(c.getId()))) {
                        // Sets the flag on the record's own child object, which is how
                        // showChildsDialog opens with the stored choices selected.
                        c.setIsSelect(1);
                        result.add(c);
                    }
                }
            }
            return result;
        }
        return null;
    }

    protected void showList(List items) {
        // The first call builds the adapter from the ratingType and maxStars values at that
        // moment; later calls only replace the items and refresh.
        if (adapter == null) {
            adapter = new RatingAdapter(getActivity(), ratingType, maxStars);
            adapter.setLevelsListener(this);
            if ("star".equals(ratingType)) {
                // Only star rows forward bar drags to this fragment; the levels listener is set in
                // every mode.
                adapter.setRatingChangeListener(this);
            }
            adapter.setItems(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both dialogs are dismissed with the view so neither stays on screen after the view is
        // gone.
        if (childsDialog != null) {
            if (childsDialog.isShowing()) {
                childsDialog.dismiss();
            }
        }

        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
        }
    }
}
