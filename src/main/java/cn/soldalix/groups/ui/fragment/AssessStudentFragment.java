/*
 * Shows a list of assessment questions about a student, lets the user score them or write
 * comments, and sends the answers back through GrowRecordLogic. onViewCreated sets up the adapter,
 * score picker and teacher-comment footer, then requests the questions. handleResponse flattens
 * the reply into items, which AssessAdapter renders with a row layout per question type. Row
 * widgets, the picker, the option dialog and the text editor all write straight into the shared
 * AssessItem objects, with selectedItem marking the row that a picker or editor result belongs to.
 * submitAssess validates those objects and posts trimmed copies, and a successful reply finishes
 * the screen with a result. The finished flag and mode 1 each switch off parts of the editing.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.transport.data.EvaluateQuestions;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.TextPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@FragmentName("AssessStudentFragment")
public class AssessStudentFragment extends PrefListFragment implements PickerBase.PickerEventListener {

    /**
     * Value text of the teacher-comment footer row, switched between the waiting and appraised
     * strings as the comment state changes.
     */
    private TextView footerValue;
    private String fromUserId;
    private String msgId;
    private String subTitle;
    private String gradeId;
    private String groupNumber;
    /**
     * Flattened list of questions, with each parent followed by its children; it is null until the
     * load reply arrives, and submitAssess returns at once while it is null or empty.
     */
    private LinkedList<EvaluateQuestions.AssessItem> items;
    /**
     * Read from the "text" argument, so it is 0 when the caller leaves it out; mode 1 with
     * finished false makes every row read-only.
     */
    private Integer mode;
    /**
     * Row last tapped in onItemClick; the score picker, the option dialog and request code 1 all
     * write their results into this item.
     */
    private EvaluateQuestions.AssessItem selectedItem;
    private TextPicker scorePicker;
    private OptionPicker optionDialog;
    /**
     * Option label to stored value for the tapped row, used by showOptionDialog to fill the
     * dialog.
     */
    private Map<String, String> scoreOptions;
    private boolean finished;
    private AssessAdapter adapter;
    private View footerItem;
    /**
     * Teacher comment sent with the submission; it comes from the load reply or is created on the
     * first footer tap.
     */
    private EvaluateQuestions.AssessItem teacherComment;

    @Override
    protected int finishActivity() {
        return R.layout.assess_student;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must not be null here; missing string keys leave the matching field null,
        // and a missing "finished" reads as false.
        msgId = args.getString("msg_id");
        fromUserId = args.getString("messaeg_from_user_id");
        subTitle = args.getString("sub_title");
        groupNumber = args.getString("group_number");
        finished = args.getBoolean("finished");
        mode = args.getInt("text");
        gradeId = args.getString("grade_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, subTitle);
        // The submit button only appears while the assessment is editable, so onClick can reach
        // submitAssess only in that state.
        if (!finished && !(mode == 1)) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        // With no grade id given, the current user's id is sent in its place for the question
        // request.
        if (StringUtils.isEmpty(gradeId)) gradeId = getCurrentUserId();
        adapter = new AssessAdapter(getActivity());
        listView.setAdapter(adapter);

        scorePicker = (TextPicker) view.findViewById(R.id.score_picker);
        scorePicker.setPickerEventListener(this);

        // Prepares the response handler before the request is issued, as submitAssess also does,
        // so the reply can reach handleResponse.
        ensureHandler();
        new GrowRecordLogic(getActivity().getApplicationContext()).getEvaluateQuestions(msgId, fromUserId, groupNumber, "1196", gradeId, new WeakRefResponseListener(this));
        addFooterViews();
    }
    /**
     * Adds a section divider and then the teacher-comment row below the list; the row stays hidden
     * until a non-empty question list loads.
     */
    private void addFooterViews() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View footer = inflater.inflate(R.layout.list_section_item, listView, false);
        listView.addFooterView(footer, listView, false);
        View item = inflater.inflate(R.layout.evaluate_stage_footer_view, listView, false);
        footerItem = item.findViewById(R.id.item);
        // Footer taps go to onClick, which tells them apart by the R.id.item id.
        footerItem.setOnClickListener(this);
        footerItem.setVisibility(View.GONE);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.student_assess_edit_teacher_comment);
        footerValue = (TextView) item.findViewById(R.id.value);
        footerValue.setHint(getString(R.string.grow_evaluate_state_wait));
        UIAction.setBackgroundKeepPadding(footerItem, R.drawable.bg_pref_item_divider_none);
        listView.addFooterView(item, listView, false);
    }

    /**
     * Renders each AssessItem by the row type taken from its type string; most rows are only
     * displays, while number and rating rows edit their item in place.
     */
    private class AssessAdapter extends BaseListAdapter2<EvaluateQuestions.AssessItem> {

        private final LayoutInflater inflater;

        public AssessAdapter(Context context) {
            super(context);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Matches the range 0 to 8 that getItemViewType can return, so the list keeps a separate
         * recycle pool for each one.
         */
        @Override
        public int getViewTypeCount() {
            return 9;
        }

        /**
         * Rows without a type are section headers and are not clickable, so onItemClick only sees
         * question rows.
         */
        @Override
        public boolean isEnabled(int position) {
            EvaluateQuestions.AssessItem item = getItem(position);
            return item.getType() != null;
        }

        // Items without a type are section headers (view type 0)
        @Override
        public int getItemViewType(int position) {
            EvaluateQuestions.AssessItem item = getItem(position);
            String type = item.getType();
            if (type == null) return 0;
            if (String.valueOf(3).equals(type)) return 3;
            if (String.valueOf(5).equals(type)) return 5;
            if (String.valueOf(1).equals(type)) return 1;
            if (String.valueOf(2).equals(type)) return 2;
            if (String.valueOf(4).equals(type)) return 4;
            if (String.valueOf(6).equals(type)) return 6;
            if (String.valueOf(7).equals(type)) return 7;
            return 8;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView always comes from the same view type, so the holder class
            // stored in its tag matches the one used in each case.
            int type = getItemViewType(position);
            View view = convertView;
            final EvaluateQuestions.AssessItem item = getItem(position);
            String key;
            String assessTips;
            switch (type) {
                case 0: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_section_item, parent, false);
                        GridItemViews.SectionHolder h = new GridItemViews.SectionHolder();
                        h.initViews(view);
                        view.setTag(h);
                    }
                    GridItemViews.SectionHolder h = (GridItemViews.SectionHolder) view.getTag();
                    h.title.setText(StringUtils.nullToEmpty(item.getName()));

                    break;
                }
                // Type 5 is a free-text appraisal; it shows only whether a comment exists, and
                // only when read-only. Editing opens a separate screen from onItemClick.
                case 5: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.pref_item_a, parent, false);
                        GridItemViews.ItemViewHolder2 holder = new GridItemViews.ItemViewHolder2();
                        holder.initViews(view);
                        // The weights let the label take the spare width while the value keeps its
                        // own width at the right.
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.key.getLayoutParams();
                        lp1.weight = 1.0f;
                        holder.key.setLayoutParams(lp1);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.value.getLayoutParams();
                        lp2.weight = 0.0f;
                        holder.value.setLayoutParams(lp2);
                        view.setTag(holder);
                        holder.value.setHint(R.string.grow_evaluate_state_wait);
                    }
                    GridItemViews.ItemViewHolder2 holder = (GridItemViews.ItemViewHolder2) view.getTag();
                    holder.key.setText(StringUtils.nullToEmpty(item.getName()));
                    assessTips = item.getAppraisalComment();
                    if (finished || mode == 1) {
                        holder.value.setText(StringUtils.isEmpty(assessTips) ? R.string.teacher_appraisal_wait_appraisal : R.string.teacher_appraisal_appraisaled);
                    }
                    break;
                }
                case 1:
                case 2: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.pref_item_a, parent, false);
                        GridItemViews.ItemViewHolder2 holder = new GridItemViews.ItemViewHolder2();
                        holder.initViews(view);
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.key.getLayoutParams();
                        lp1.weight = 1.0f;
                        holder.key.setLayoutParams(lp1);

                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.value.getLayoutParams();
                        lp2.weight = 0.0f;
                        holder.value.setLayoutParams(lp2);
                        view.setTag(holder);
                        holder.value.setHint(R.string.grow_evaluate_state_wait);
                    }
                    GridItemViews.ItemViewHolder2 holder = (GridItemViews.ItemViewHolder2) view.getTag();
                    holder.key.setText(StringUtils.nullToEmpty(item.getName()));
                    assessTips = item.getScore();
                    // A missing score shows the waiting text; otherwise the score is put into the
                    // measurement format string.
                    String percentScore = StringUtils.isEmpty(assessTips) ? getString(R.string.teacher_appraisal_wait_appraisal) : getString(R.string.publish_subject_measurement_value, assessTips);
                    holder.value.setText(percentScore);
                    break;
                }
                case 4:
                case 7:
                case 8: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.pref_item_a, parent, false);
                        GridItemViews.ItemViewHolder2 holder = new GridItemViews.ItemViewHolder2();
                        holder.initViews(view);
                        view.setTag(holder);
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.key.getLayoutParams();
                        lp1.weight = 1.0f;
                        holder.key.setLayoutParams(lp1);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.value.getLayoutParams();
                        lp2.weight = 0.0f;
                        holder.value.setLayoutParams(lp2);
                        holder.value.setHint(R.string.grow_evaluate_state_wait);
                    }
                    GridItemViews.ItemViewHolder2 holder = (GridItemViews.ItemViewHolder2) view.getTag();
                    holder.key.setText(StringUtils.nullToEmpty(item.getName()));
                    assessTips = item.getScore();
                    // When the item carries a score list, its value is shown through the
                    // measurement format; otherwise the stored score is mapped back to an option
                    // label.
                    if (item.getScores() != null) {
                        assessTips = getString(R.string.publish_subject_measurement_value, assessTips);
                        holder.value.setText(StringUtils.nullToEmpty(assessTips));
                        break;
                    }
                    Map<String, String> map = item.getUnitScore();
                    if (map == null) {
                        break;
                    }

                    // Show the option whose value matches the first character of the score
                    for (Map.Entry<String, String> entry: map.entrySet()) {
                        String v = entry.getValue();
                        if (assessTips != null
                                && v.equals(assessTips.substring(0, 1))) {
                            key = entry.getKey();
                            holder.value.setText(StringUtils.nullToEmpty(key));
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.pref_item_edit_text_a, parent, false);
                        EditItemHolder holder = new EditItemHolder();
                        holder.input = (EditText) view.findViewById(R.id.value);
                        holder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        holder.key = (TextView) view.findViewById(R.id.key);
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.key.getLayoutParams();
                        lp1.weight = 1.0f;
                        holder.key.setLayoutParams(lp1);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.input.getLayoutParams();
                        lp2.weight = 0.0f;
                        holder.input.setLayoutParams(lp2);
                        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                        holder.arrow.setVisibility(View.GONE);
                        view.setTag(holder);
                    }
                    EditItemHolder holder = (EditItemHolder) view.getTag();
                    // The watcher is replaced before setText so that the text set for this item,
                    // and later edits, write into this item rather than into the one the recycled
                    // view showed before.
                    if (holder.watcher != null) {
                        holder.input.removeTextChangedListener(holder.watcher);
                    }
                    holder.watcher = new ItemTextWatcher(item);
                    holder.input.addTextChangedListener(holder.watcher);
                    holder.key.setText(StringUtils.nullToEmpty(item.getName()));
                    List<String> r = item.getScores();
                    // The first entry of the score list is read as the integer maximum, so a list
                    // ["100"] with unit text U gives the max-value hint followed by U.
                    if (Utility.isNotEmpty(r)) {
                        int maxValue = Integer.parseInt(r.get(0));
                        String key1 = item.getUnit();
                        key = getString(R.string.teacher_appraisal_max_value, maxValue) + key1;
                        holder.input.setHint(key);
                    }
                    key = item.getScore();
                    holder.input.setText(StringUtils.nullToEmpty(key));
                    // When read-only, an empty score is shown as the waiting text and the field is
                    // locked.
                    if (finished || mode == 1) {
                        key = StringUtils.isEmpty(key) ? getString(R.string.teacher_appraisal_wait_appraisal) : StringUtils.nullToEmpty(key);
                        holder.input.setText(key);
                        holder.input.setEnabled(false);
                        holder.input.setFocusable(false);
                    }
                    break;
                }
                case 3: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.item_rating, parent, false);
                        RatingItemHolder holder = new RatingItemHolder();
                        View icon = view.findViewById(R.id.icon);
                        icon.setVisibility(View.GONE);
                        holder.key = (TextView) view.findViewById(R.id.key);
                        holder.ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.key.getLayoutParams();
                        lp1.weight = 1.0f;
                        holder.key.setLayoutParams(lp1);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.ratingBar.getLayoutParams();
                        lp2.weight = 0.0f;
                        holder.ratingBar.setLayoutParams(lp2);
                        view.setTag(holder);
                    }

                    final RatingItemHolder holder = (RatingItemHolder) view.getTag();
                    holder.key.setText(StringUtils.nullToEmpty(item.getName()));
                    // The rating is set while the previous binding's listener is still attached;
                    // that call reports fromUser false, so the old item is left unchanged.
                    holder.ratingBar.setRating(StringUtils.isEmpty(item.getScore()) ? 0.0f : Float.parseFloat(item.getScore()));
                    holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            // Only user drags are stored, as the string form of the float, for
                            // example "3.5".
                            if (fromUser) {
                                item.setScore(String.valueOf(rating));
                            }
                        }
                    });
                    if (finished || mode == 1) {
                        holder.ratingBar.setEnabled(false);
                        holder.ratingBar.setFocusable(false);
                    }
                    break;
                }
            }
            return view;
        }
    }

    /**
     * Holds the number-input row's views along with its current watcher, so the watcher can be
     * detached when the view is reused.
     */
    class EditItemHolder {
        TextView key;
        EditText input;
        ImageView arrow;
        ItemTextWatcher watcher;
    }

    class RatingItemHolder {
        TextView key;
        RatingBar ratingBar;
    }

    /**
     * Copies each text change in a number-input row into the score of the item that row was bound
     * to.
     */
    private class ItemTextWatcher extends SimpleTextWatcher {
        private EvaluateQuestions.AssessItem item;

        public ItemTextWatcher(EvaluateQuestions.AssessItem item) {
            this.item = item;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (item != null && s != null) {
                item.setScore(s.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the reusable option dialog here keeps it from outliving the fragment.
        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }
    }

    /**
     * First checks every row and stops at the first problem with a toast; only then builds and
     * sends the submission, so nothing is sent while any required score is missing.
     */
    private void submitAssess() {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (EvaluateQuestions.AssessItem i: items) {
            String category = i.getType();
            String value = i.getScore();
            // Types 4, 1, 2, 6 and 3 need a score; types 5 and 7 and the headers may be left
            // blank.
            boolean scoreNeed = category != null
                    && (category.equals(String.valueOf(4))
                    || category.equals(String.valueOf(1))
                    || category.equals(String.valueOf(2))
                    || category.equals(String.valueOf(6))
                    || category.equals(String.valueOf(3)));
            if (scoreNeed) {
                if (StringUtils.isEmpty(value)) {
                    showShortToast(R.string.add_evaluate_input_score);
                    return;
                } else if (category.equals(String.valueOf(6))) {
                    // Numeric score must lie between 0 and the item's maximum
                    String maxScore = i.getScores().get(0);
                    // Example: with score list ["100"], the value "120" or "-1" raises the range
                    // toast, while "99.5" passes because the value is parsed as a double.
                    double valueD = Double.parseDouble(value);
                    if (valueD < 0 || valueD > Integer.parseInt(maxScore)) {
                        showShortToast(R.string.add_evaluate_input_right_score);
                        return;
                    }}
            }
        }

        // Copies each question row with only its ids and answer, leaving out names and option
        // data; headers are skipped.
        LinkedList<EvaluateQuestions.AssessItem> results = new LinkedList<EvaluateQuestions.AssessItem>();
        for (EvaluateQuestions.AssessItem i: items) {
            String category = i.getType();
            if (category == null) {
                continue;
            }
            EvaluateQuestions.AssessItem item = new EvaluateQuestions.AssessItem();
            item.setId(i.getId());
            item.firstLevelId = i.firstLevelId;
            item.secondLevelId = i.secondLevelId;
            // A type 5 row with an empty comment is left out of the submission entirely, while
            // other types are always sent, even with a null score.
            if (category.equals(String.valueOf(5))) {
                String value = i.getAppraisalComment();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                item.setAppraisalComment(value);
            }else {
                String value = i.getScore();
                item.setScore(value);
            }
            results.add(item);

        }

        EvaluateQuestions data = new EvaluateQuestions();
        data.setQuestions(results);
        // The teacher comment is attached only once it has text, so an object created by a footer
        // tap and then left unedited is not sent.
        if (teacherComment != null && teacherComment.getAppraisalComment() != null) {
            data.setTeacherComment(teacherComment);
        }

        // Shows a loading indicator that the user cannot cancel while the reply is pending.
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        new GrowRecordLogic(getActivity().getApplicationContext()).addEvaluateQuestions(msgId, fromUserId, getCurrentUserId(), data, new WeakRefResponseListener(this));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In mode 1 with finished false, every tap is ignored; in mode 1 with finished true, the
        // comment editors can still be opened.
        if (mode == 1 && !finished) {
            return;
        }
        selectedItem = (EvaluateQuestions.AssessItem) parent.getItemAtPosition(position);
        String category = selectedItem.getType();
        if (category == null) {
            return;
        }

        // Type 5 opens the big-text editor with request code 1; onActivityResult stores the
        // returned text in selectedItem.
        if (String.valueOf(5).equals(category)) {
            startActivityForResult(EditBigTextFragment.newIntent(getActivity(),
                    finished ? getString(R.string.student_assess_edit_hint) : getString(R.string.group_time_table_edit), getString(R.string.student_assess_edit_hint),
                    selectedItem.getAppraisalComment(), R.string.student_assess_edit_hint_toast, finished), 1);
        } else if (String.valueOf(1).equals(category)
                || String.valueOf(2).equals(category)
                || String.valueOf(7).equals(category)
                || String.valueOf(4).equals(category)) {
            // Score choices can't be changed once the assessment is finished.
            if (finished) {
                return;
            }

            List<String> values = selectedItem.getScores();
            // Items without a score list choose from labelled options; the score picker is closed
            // first so that the picker and the dialog are never open together.
            if (values == null || values.isEmpty()) {
                scoreOptions = selectedItem.getUnitScore();
                if (scoreOptions == null) {
                    return;
                }
                if (scorePicker != null) {
                    if (scorePicker.isPickerShowing()) {
                        scorePicker.hidePicker();
                    }
                }
                showOptionDialog();
            } else {

                selectedItem.getUnit();
                // Items with a score list use the inline picker, whose choice comes back through
                // onConfirm.
                scorePicker.setList(values);
                scorePicker.showPicker();
            }
        }
    }

    @Override
    public void onCancel() {
        if (scorePicker.isPickerShowing()) {
            scorePicker.hidePicker();
        }
    }

    /**
     * Stores the picked score on the row tapped last and redraws so that the new value shows.
     */
    @Override
    public void onConfirm() {
        if (scorePicker.isPickerShowing()) {
            scorePicker.hidePicker();
        }
        String score = scorePicker.getScore();
        selectedItem.setScore(score);
        adapter.notifyDataSetChanged();
    }

    private void showOptionDialog() {
        // The dialog is built once and reused; its listener reads selectedItem when an option is
        // chosen, so it always writes to the row tapped most recently.
        if (optionDialog == null) {
            optionDialog = new OptionPicker(getActivity());
            optionDialog.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    String value = (String) item.getValue();
                    selectedItem.setScore(value);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // Clearing first keeps options from the previously tapped row from piling up in the
        // dialog.
        optionDialog.clear();

        for (Map.Entry<String, String> entry : scoreOptions.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            int order = 0;
            optionDialog.addItem(order, key, value);
        }

        // Cancel uses id -1 and carries no value string.
        optionDialog.addResItem(-1, R.string.cancel);
        optionDialog.show();
    }

    @Override
    protected void handleResponse(Response response) {
        // The reply can arrive after the fragment is detached, when its views and getString must
        // not be used.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // 9994: questions loaded, 9995: assessment submitted
        if (requestId == 9994) {
            EvaluateQuestions data = (EvaluateQuestions) response.getData();
            if (data != null && data.getCode() == 1) {
                List<EvaluateQuestions.AssessItem> list = data.getQuestions();
                if (list == null) {
                    return;
                }
                // Each parent is followed by its children, so parents P1(C1, C2) and P2(C3) give
                // P1, C1, C2, P2, C3.
                items = new LinkedList<EvaluateQuestions.AssessItem>();
                for (EvaluateQuestions.AssessItem d : list) {
                    items.add(d);
                    items.addAll(d.getChilds());
                }
                if (!items.isEmpty()) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    UIAction.setTitleText(this, data.getTitle());
                    // The footer is shown only when questions exist, so an empty reply keeps the
                    // teacher-comment row hidden.
                    footerItem.setVisibility(View.VISIBLE);
                }
                EvaluateQuestions.AssessItem item = data.getTeacherComment();
                if (item != null) {
                    teacherComment = item;
                    footerValue.setText(R.string.teacher_appraisal_appraisaled);
                }
                // A finished assessment with no teacher comment gets a footer that can't be
                // clicked and shows the waiting text.
                if (finished && item == null) {
                    footerItem.setClickable(false);
                    footerValue.setText(R.string.teacher_appraisal_wait_appraisal);
                }
                if (!finished && mode == 1 && item == null) {
                    footerValue.setText(R.string.teacher_appraisal_wait_appraisal);
                }
            } else {
                UIAction.showResponseMessage(AssessStudentFragment.this, getActivity(), response, 0);
            }
        } else {
            if (requestId == 9995) {
                EvaluateQuestions data = (EvaluateQuestions) response.getData();
                // On success, the screen finishes with a result; the "text" extra is added only
                // when the reply's isWrite is "1".
                if (data != null && data.getCode() == 1) {
                    Intent intent = new Intent();
                    String isWrite = data.getIsWrite();
                    if ("1".equals(isWrite)) {
                        intent.putExtra("text", data.getIsWrite());
                    }
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(AssessStudentFragment.this, getActivity(), response, 0);
                    // A failed submission returns here, so only successful submissions and other
                    // request ids reach the base handler.
                    return;
                }
            }
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    String text = data.getStringExtra("text");
                    // Request code 1 comes only from type 5 rows, so selectedItem is the row that
                    // opened the editor; a missing extra stores null.
                    selectedItem.setAppraisalComment(text);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    text = data.getStringExtra("text");
                    if (text != null) {
                        // Request code 2 comes only from onClick, which creates teacherComment
                        // before it launches the editor, so the object exists here.
                        teacherComment.setAppraisalComment(text);
                        footerValue.setText(R.string.teacher_appraisal_appraisaled);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // The footer editor opens unless the screen is in mode 1 with finished false, the same
            // state that onItemClick treats as read-only.
            if (finished || mode != 1) {
                if (teacherComment == null) {
                    teacherComment = new EvaluateQuestions.AssessItem();
                }
                startActivityForResult(EditBigTextFragment.newIntent(getActivity(), finished ? getString(R.string.grow_evaluate_comment_hint) : getString(R.string.group_time_table_edit), getString(R.string.student_assess_edit_hint),
                        teacherComment.getAppraisalComment(), R.string.student_assess_edit_hint_toast, finished), 2);

            }
        } else if (id == R.id.title_right_img_btn) {
            // This button is only added while the assessment is editable.
            submitAssess();
        } else {
            super.onClick(v);
        }
    }
}
