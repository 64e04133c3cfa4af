/*
 * Lays out a weighted TableLayout of text and score cells and collects the score edits made
 * through it. bindSummary fills the table from a pool response, while setEvaluateTittleInfo writes
 * a header row and bindItems appends one row per scored user. Tapping an editable score cell goes
 * through onClick and handleScoreType to a typed-score dialog, an option sheet or a star dialog,
 * chosen by scoreType. Each accepted choice updates the tapped cell and is recorded by addChange
 * into the list that getChangeList returns. scoreType is read both when cells are built and when
 * they are tapped, so cells bound before setScoreType get no score widget.
 */
package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;
import cn.soldalix.groups.logic.transport.data.WipePoolResp;
import cn.soldalix.groups.utils.PercentHelper;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenditureSummaryView extends LinearLayout implements View.OnClickListener {

    private TableLayout tableLayout;
    private Dialog evaluateDialog;
    private Dialog inputDialog;
    private EditText inputEdit;
    /**
     * Star bar inside the tapped cell, set in onClick; the star dialog copies its chosen rating
     * here.
     */
    private RatingBar scoreBar;
    /**
     * Star bar inside the current star dialog, replaced each time showRatingDialog builds a new
     * dialog.
     */
    private RatingBar ratingBar;
    private boolean isHomeWork;
    private String scoreType;
    private ActionSheet optionsView;
    private ArrayList<CategoryResp.Category> optionsCategory;
    /**
     * Users whose scores were edited, created lazily on the first change and null until then.
     */
    private List<MessageStatResp.ScoreUser> changeList;
    /**
     * Text view of the tapped cell, set in onClick, which the input dialog and option sheet
     * overwrite with the chosen value.
     */
    private TextView valueText;
    /**
     * User that the shared input dialog and option sheet apply to; their listeners are built only
     * once, so they read this field instead of the parameter of the first call.
     */
    private MessageStatResp.ScoreUser pendingScoreUser;

    public ExpenditureSummaryView(Context context) {
        super(context);
    }

    public ExpenditureSummaryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpenditureSummaryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stamps the chosen value and option id onto the user and appends it; typed and star scores
     * pass a null id. The list is not searched first, so a user edited twice is appended twice,
     * and a null user leaves the list unchanged apart from creating it.
     */
    private void addChange(String value, String optionId, MessageStatResp.ScoreUser scoreUser) {
        if (changeList == null) {
            changeList = new ArrayList<>();
        }
        if (scoreUser != null) {
            scoreUser.setSetScore(value);
            scoreUser.setScoreType(optionId);

            changeList.add(scoreUser);
        }
    }

    /**
     * Builds the option sheet on first use, giving each item an id equal to its index in
     * optionsCategory, so the click handler can look the category up by that id. If the list is
     * empty on first use, nothing is shown. Later calls to setOptionsCategory do not change the
     * items of a sheet that is already built.
     */
    private void showOptions(final MessageStatResp.ScoreUser scoreUser) {
        pendingScoreUser = scoreUser;
        if (optionsView == null) {
            if (Utility.isEmpty(optionsCategory)) {
                return;
            }

            optionsView = new ActionSheet(getContext());

            for (int i = 0; i < optionsCategory.size(); i++) {
                optionsView.addItem(i, optionsCategory.get(i).getName());
            }

            optionsView.setActionSheetListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem item) {
                    int optionId = item.getId();
                    CategoryResp.Category option = optionsCategory.get(optionId);

                    valueText.setText(option.getName());
                    addChange(option.getValue(), String.valueOf(option.getId()), pendingScoreUser);
                }
            });
        }

        optionsView.show();
    }

    /**
     * Picks the editor from scoreType: "0" opens the typed-score dialog, "1" the option sheet and
     * "2" the star dialog. Other values do nothing, and an empty type only shows a loading toast.
     */
    private void handleScoreType(MessageStatResp.ScoreUser scoreUser) {
        if (StringUtil.isEmpty(scoreType)) {
            ToastUtil.show(getContext(), R.string.loading_data);
            return;
        }
        switch (scoreType) {
            case "0":
                showInputDialog(scoreUser);
                break;
            case "1":
                showOptions(scoreUser);
                break;
            case "2":
                showRatingDialog(scoreUser);
                break;
            default:
                break;
        }
    }

    /**
     * Closes and drops only the star dialog; the input dialog and option sheet are kept for reuse.
     */
    public void dismissDialog() {
        if (evaluateDialog != null) {
            if (evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
            evaluateDialog = null;
        }
    }

    /**
     * Appends one score cell to the row. Only an enabled option cell is clickable, and it carries
     * the user plus its star bar or text view under separate tag keys so that onClick can find
     * them later. When scoreType is empty the cell stays blank.
     */
    public void addScoreItem(LayoutInflater inflater, TableRow row, MessageStatResp.ScoreUser scoreUser, boolean isOption, boolean isEnabled) {

        int cellMargin = getResources().getDimensionPixelOffset(R.dimen.cook_book_line);
        View cell = inflater.inflate(R.layout.summary_item_homework_score, this, false);

        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, cellMargin, cellMargin);
        params.weight = 1;
        row.addView(cell, params);

        if (isEnabled && isOption) {
            cell.setId(16);
            cell.setTag(117440512, scoreUser);
            cell.setOnClickListener(this);
        }

        if (StringUtil.isNotEmpty(scoreType)) {

            if ("2".equals(scoreType)) {

                RatingBar raingBar = (RatingBar) cell.findViewById(R.id.rating_bar);
                raingBar.setVisibility(View.VISIBLE);

                try {
                    int current;

                    // The star count comes from parentOptionName for an editable option cell (full
                    // stars when empty), from optionName for a read-only option cell, and from
                    // parentOptionName for the other column. For example, a read-only option cell
                    // whose optionName is "3" shows three stars.
                    if (isOption) {
                        cell.setTag(100663296, raingBar);
                        if (isEnabled) {
                            if (StringUtil.isEmpty(scoreUser.getParentOptionName())) {
                                current = raingBar.getNumStars();
                            } else {
                                current = Integer.valueOf(scoreUser.getParentOptionName());
                            }
                        } else {
                            current = Integer.valueOf(scoreUser.getOptionName());
                        }
                    } else {
                        current = Integer.valueOf(scoreUser.getParentOptionName());
                    }

                    raingBar.setRating(current);
                } catch (NumberFormatException e) {
                    raingBar.setRating(isEnabled ? raingBar.getNumStars() : 0f);
                }
            } else {
                TextView tv = (TextView) cell.findViewById(R.id.score_value);
                tv.setVisibility(View.VISIBLE);

                String value = "";
                // Text comes from the same sources as the stars, except that an editable option
                // cell with no parentOptionName stays empty instead of getting a default.
                if (isOption) {
                    cell.setTag(134217728, tv);

                    if (!isEnabled) {
                        value = scoreUser.getOptionName();
                    } else {
                        if (StringUtil.isNotEmpty(scoreUser.getParentOptionName())) {
                            value = scoreUser.getParentOptionName();
                        }
                    }
                } else {
                    value = scoreUser.getParentOptionName();
                }
                tv.setText(value);
            }
        }
    }

    /**
     * Rebuilds the table from the pool response. The whole view is hidden when the response is
     * null, its code is not 1, or it has no pools. A missing title is derived from the date as a
     * year and month, and the title row is skipped when hiddenTop is set.
     */
    public void bindSummary(WipePoolResp summary, String date, boolean hiddenTop) {
        tableLayout.removeAllViews();

        if (summary == null || summary.getCode() != 1) {
            setVisibility(View.GONE);
            return;
        }
        List<WipePoolResp.WipePool> items = summary.getPools();

        if (items == null || items.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        int cellMargin = getResources().getDimensionPixelOffset(R.dimen.cook_book_line);

        String title = summary.getTitle();
        if (StringUtil.isEmpty(title) && !StringUtil.isEmpty(date)) {
            Date d = TimeFormatUtil.parseGmtTime(getContext(), date);
            title = TimeFormatUtil.formatChineseYearMonth(getContext(), d);
        }

        if (!StringUtil.isEmpty(title) && !hiddenTop) {
            TableRow row = new TableRow(getContext());

            View cell = inflater.inflate(R.layout.expenditure_summary_item, this, false);
            UIAction.setBackgroundKeepPadding(cell, R.drawable.bg_item_pressed);
            int height = getResources().getDimensionPixelOffset(R.dimen.bg_pref_item_min_height);
            cell.setMinimumHeight(height);

            TextView title_value = (TextView) cell.findViewById(R.id.key);
            title_value.setText(title);

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, cellMargin);
            params.weight = 1;
            row.addView(cell, params);

            tableLayout.addView(row);
        }

        // Each pool gives a two-cell row holding the category name and then the wiped amount; only
        // the left cell has a right margin, and that margin draws the gap between the columns.
        for (WipePoolResp.WipePool item : items) {

            TableRow row = new TableRow(getContext());

            View cell = inflater.inflate(R.layout.expenditure_summary_item, this, false);
            TextView title_value = (TextView) cell.findViewById(R.id.key);
            title_value.setText(StringUtil.nullToEmpty(item.getCategoryName()));

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, cellMargin, cellMargin);
            params.weight = 1;
            row.addView(cell, params);

            cell = inflater.inflate(R.layout.expenditure_summary_item, this, false);
            title_value = (TextView) cell.findViewById(R.id.key);
            title_value.setText(String.valueOf(item.getWipedAmount()));

            params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, cellMargin);
            params.weight = 1;
            row.addView(cell, params);

            tableLayout.addView(row);
        }
    }

    /**
     * Builds the typed-score dialog once and reuses it, clearing the field on each show. Pressing
     * OK with an empty field returns early and keeps the dialog open, while cancel only closes it.
     */
    public void showInputDialog(final MessageStatResp.ScoreUser scoreUser) {
        pendingScoreUser = scoreUser;
        if (inputDialog == null) {
            inputDialog = new Dialog(getContext(), R.style.dialog);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.evaluate_input_course, null);

            inputEdit = (EditText) view.findViewById(R.id.edit);

            PercentHelper.limitToPercent(inputEdit);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (R.id.cancel != v.getId()) {
                        String score = inputEdit.getText().toString();

                        if (StringUtil.isEmpty(score)) {
                            return;
                        }

                        valueText.setText(score);
                        addChange(score, null, pendingScoreUser);
                    }

                    inputDialog.dismiss();
                }
            };
            view.findViewById(R.id.ok).setOnClickListener(onClickListener);
            view.findViewById(R.id.cancel).setOnClickListener(onClickListener);

            Resources res = getContext().getResources();
            DisplayMetrics outMetrics = res.getDisplayMetrics();
            int dialogWidth = res.getDimensionPixelSize(R.dimen.options_dialog_width);
            // Caps the dialog at the screen width so that a wide dimension cannot push it off
            // screen.
            if (dialogWidth > outMetrics.widthPixels) {
                dialogWidth = outMetrics.widthPixels;
            }

            inputDialog.setContentView(view, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        inputEdit.setText("");
        inputDialog.show();
    }

    /**
     * Appends rows without clearing the table, so a header written by setEvaluateTittleInfo stays
     * on top. Each row holds the name, then a read-only score cell when value has more than two
     * entries, then the score cell, which is editable when isEditState is set. A null or empty
     * items list adds nothing.
     */
    public void bindItems(List<MessageStatResp.ScoreUser> items, List<String> value, boolean isEditState) {
        if (items == null || items.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        int cellMargin = getResources().getDimensionPixelOffset(R.dimen.cook_book_line);

        for (MessageStatResp.ScoreUser item : items) {

            TableRow row = new TableRow(getContext());

            View cell = inflater.inflate(R.layout.expenditure_summary_item, this, false);
            TextView title = (TextView) cell.findViewById(R.id.key);
            title.setSingleLine(true);
            title.setText(StringUtil.nullToEmpty(item.getName()));

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, cellMargin, cellMargin);
            params.weight = 1;
            row.addView(cell, params);

            if (value.size() > 2) {
                addScoreItem(inflater, row, item, false, false);
            }

            addScoreItem(inflater, row, item, true, isEditState);

            tableLayout.addView(row);
        }
    }

    /**
     * Builds a fresh star dialog on every call, with whole-star steps from 0 to 5. OK copies the
     * chosen stars to the tapped cell's bar and records the value PercentHelper.scaledValue gives
     * for that bar's star count and the chosen stars. Cancel is handled by onClick.
     */
    public void showRatingDialog(final MessageStatResp.ScoreUser scoreUser) {
        evaluateDialog = new Dialog(getContext(), R.style.dialog);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.evaluate_course, null);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingBar.setNumStars(5);
        ratingBar.setRating(0.0f);
        ratingBar.setStepSize(1f);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        View okView = view.findViewById(R.id.ok);
        okView.setTag(scoreUser);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingBar != null) {
                    // The cast drops any fraction, though the step size of 1 already keeps ratings
                    // whole.
                    int numStars = (int) ratingBar.getRating();
                    scoreBar.setRating(numStars);

                    addChange(String.valueOf(PercentHelper.scaledValue(scoreBar.getNumStars(), numStars)), null, scoreUser);

                    if (evaluateDialog != null && evaluateDialog.isShowing()) {
                        evaluateDialog.dismiss();
                    }
                }
            }
        });

        evaluateDialog.setContentView(view);
        evaluateDialog.show();
    }

    /**
     * Returns the live list rather than a copy, so callers see changes recorded later.
     */
    public List<MessageStatResp.ScoreUser> getChangeList() {
        return changeList;
    }

    /**
     * Score cells use id 16, and the tag lookups here must use the same keys as addScoreItem. The
     * cell's bar and text view are stored before handleScoreType runs so the dialog callbacks
     * update that cell. Star cells carry no text view and text cells carry no bar, so one of the
     * two fields is null after each tap.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == 16) {
            scoreBar = (RatingBar) v.getTag(100663296);
            valueText = (TextView) v.getTag(134217728);
            handleScoreType((MessageStatResp.ScoreUser) v.getTag(117440512));

        } else if (v.getId() == R.id.cancel) {
            if (evaluateDialog != null && evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
        }
    }

    /**
     * The table is found here, so the bind methods can run only after inflation; homework padding
     * requested earlier through setIsHomeWorkEva is applied now.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tableLayout = (TableLayout) findViewById(R.id.table_layout);

        if (isHomeWork) {
            tableLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Clears the table and writes a single header row with one cell per string; a null or empty
     * list leaves the table as it was.
     */
    public void setEvaluateTittleInfo(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        tableLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        int cellMargin = getResources().getDimensionPixelOffset(R.dimen.cook_book_line);

        TableRow row = new TableRow(getContext());

        for (String item : list) {
            View cell = inflater.inflate(R.layout.expenditure_summary_item, this, false);

            TextView title = (TextView) cell.findViewById(R.id.key);
            int height = (int) getResources().getDimension(R.dimen.bg_pref_item_min_height);
            cell.setMinimumHeight(height);
            cell.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
            title.setTextColor(getResources().getColor(R.color.second_text_color));
            title.setText(StringUtil.nullToEmpty(item));

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, cellMargin, cellMargin);
            params.weight = 1;
            row.addView(cell, params);
        }

        tableLayout.addView(row);
    }

    /**
     * Removes the table padding now if the table exists, or later in onFinishInflate, so either
     * order of calls works.
     */
    public void setIsHomeWorkEva(boolean isHomework) {
        this.isHomeWork = isHomework;
        if (isHomework && tableLayout != null) {
            tableLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Read on the first showOptions call, when the option sheet is built.
     */
    public void setOptionsCategory(ArrayList<CategoryResp.Category> options) {
        this.optionsCategory = options;
    }

    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }
}
