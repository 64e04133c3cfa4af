/*
 * Renders a vertical list of practice answer results: an optional summary row, optional headers
 * for two challenger teams, then one row per answer, with nested child rows under entries of user
 * type "18". setData rebuilds everything. It clears the views, rebuilds groupedAnswers and
 * answerGroupMap from each answer's challengerTeam, and inflates a row per answer according to its
 * question type. Every click goes to the single onClick, which picks a branch by view id and reads
 * the tags set at bind time (an answer, the response, a holder, or a child container) before
 * calling the registered listener. Team changes update the shared groupedAnswers and
 * answerGroupMap, which GroupStatisticsHolder.refreshStatistics reads to show member counts and
 * average rates. setOpenControlsEnabled, setFromVc and setIsChallengerMode must be called before
 * setData to affect the rows it builds.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 练习结果显示控件
 */
public class PraxisAnswerResultNewView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /* 公开开关 监听 */
    private ItemOpenListener itemListener;
    /* 显示全部 公开开关 监听 */
    private ShowAllListener allListener;
    /* 答案列表 */
    private List<AnswerStatsResp.AnswerItem> answers;
    /* 将答案按team分组 */
    private HashMap<Integer, List<AnswerStatsResp.AnswerItem>> groupedAnswers = new HashMap<>();
    /* 答案所属小组:map维护的好处是可以很快定位具体答案 */
    private HashMap<Long, Integer> answerGroupMap = new HashMap<>();
    /* 是否展示openView */
    private boolean showOpenFlag;
    /* 是否为挑战模式 */
    private boolean challengerMode;

    /**
     * Header holder for the MULTIPLE team; secondGroupView holds the header for every other team
     * key. Both are created lazily by addGroupView and reused across setData calls.
     */
    private GroupStatisticsHolder firstGroupView;
    private GroupStatisticsHolder secondGroupView;
    /**
     * Last response passed to setData. updateAnswerTeam re-renders from it, and the team open
     * toggle passes it to openGroupListener.
     */
    private AnswerStatsResp answerInfo;

    public void setOpenGroupPraxisAnswerListener(OpenGroupListener openGroupListener) {
        this.openGroupListener = openGroupListener;
    }

    /**
     * Without this listener, a click on a team header's open toggle does nothing, not even flip
     * its icon.
     */
    OpenGroupListener openGroupListener;

    public void setEvaluateClickListener(EvaluateClickListener evaluateListener) {
        this.evaluateListener = evaluateListener;
    }

    /**
     * Receives single-answer evaluation and whole-team evaluation clicks; both are skipped
     * silently when null.
     */
    EvaluateClickListener evaluateListener;

    /* 挑战小组变更监听 */
    public void setOperateTeamListener(OperateTeamListener operateTeamListener) {
        this.operateTeamListener = operateTeamListener;
    }

    /**
     * Called after a team selector click has moved an answer to its next team, with the full
     * answers list.
     */
    OperateTeamListener operateTeamListener;

    /**
     * 单选、判断控件集合
     */
    private ArrayList<PraxisAnswerSingleView> singleViews;

    /**
     * Passed to the media view of type "8" rows when they are built, so it must be set before
     * setData.
     */
    private boolean fromVc;

    /**
     * When false, open toggles and evaluate buttons are hidden and get no click listener; default
     * is enabled.
     */
    private boolean openControlsEnabled = true;

    public PraxisAnswerResultNewView(Context context) {
        super(context);
        // Seeds one list per team key so groupedAnswers.get never returns null for NONE, SINGLE or
        // MULTIPLE; updateGroupMembership, refreshStatistics and setData all index these lists
        // directly.
        groupedAnswers.put(Constants.SelectionMode.NONE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.SINGLE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.MULTIPLE, new ArrayList<AnswerStatsResp.AnswerItem>());
    }

    /**
     * Same seeding for the XML-inflation path; every constructor must do it, since the lists are
     * never created lazily.
     */
    public PraxisAnswerResultNewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        groupedAnswers.put(Constants.SelectionMode.NONE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.SINGLE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.MULTIPLE, new ArrayList<AnswerStatsResp.AnswerItem>());
    }


    public PraxisAnswerResultNewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        groupedAnswers.put(Constants.SelectionMode.NONE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.SINGLE, new ArrayList<AnswerStatsResp.AnswerItem>());
        groupedAnswers.put(Constants.SelectionMode.MULTIPLE, new ArrayList<AnswerStatsResp.AnswerItem>());
    }

    /**
     * Chooses the cached holder by team: MULTIPLE uses firstGroupView, anything else uses
     * secondGroupView. setData calls SINGLE first, so the SINGLE header (secondGroupView) appears
     * above the MULTIPLE header.
     */
    private void addGroupView(int groupType) {
        GroupStatisticsHolder groupStatisticsView;
        if (Constants.SelectionMode.MULTIPLE.intValue() == groupType) {
            if (firstGroupView == null) {
                firstGroupView = new GroupStatisticsHolder();
                firstGroupView.createView(groupType, this);
            }
            groupStatisticsView = firstGroupView;
        } else {
            if (secondGroupView == null) {
                secondGroupView = new GroupStatisticsHolder();
                secondGroupView.createView(groupType, this);
            }
            groupStatisticsView = secondGroupView;
        }
        // The cached root is re-added on each setData; this works because setData calls
        // removeAllViews first. Adding a root that still has a parent would throw
        // IllegalStateException.
        addView(groupStatisticsView.getRootView());

    }

    /**
     * Inner, not static, because it reads the outer groupedAnswers, openControlsEnabled and
     * context; one holder per team header.
     */
    public class GroupStatisticsHolder {

        public int getGroupType() {
            return groupType;
        }

        public int groupType;
        public View rootView;
        public ImageView selectIcon;
        public TextView personCountView;
        public TextView correctRateView;
        public ImageView openIcon;
        public View evaluateView;
        public LinearLayout childRoot;
        public View arrowView;

        /**
         * Inflates against this layout with attachToRoot false so LinearLayout params are produced
         * while addGroupView does the adding. SINGLE is styled red, every other key green.
         */
        public View createView(int groupType, View.OnClickListener listener) {
            this.groupType = groupType;
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.praxis_vc_answer_group_statistics, PraxisAnswerResultNewView.this, false);
            selectIcon = (ImageView) rootView.findViewById(R.id.group_select);
            personCountView = (TextView) rootView.findViewById(R.id.group_person_count);
            TextView timeView = (TextView) rootView.findViewById(R.id.time);
            openIcon = (ImageView) rootView.findViewById(R.id.is_open_group);
            evaluateView = rootView.findViewById(R.id.evaluate);
            childRoot = (LinearLayout) rootView.findViewById(R.id.child_root);
            arrowView = rootView.findViewById(R.id.arrow);
            correctRateView = (TextView) rootView.findViewById(R.id.correct_rate);

            if (groupType == Constants.SelectionMode.SINGLE.intValue()) {
                selectIcon.setImageResource(R.drawable.ico_vc_lib_group_red);
                personCountView.setTextColor(getResources().getColor(R.color.vc_paint_read_color));
            } else {
                selectIcon.setImageResource(R.drawable.ico_vc_lib_group_greed);
                personCountView.setTextColor(getResources().getColor(R.color.vc_paint_green_color));
            }
            // The arrow carries its own child container under R.id.tag; onClick's arrow branch
            // toggles that container's visibility.
            arrowView.setOnClickListener(listener);
            arrowView.setTag(R.id.tag, childRoot);
            // Read only when the holder is first created, so toggling the flag later does not
            // rewire an existing header; refreshStatistics still checks it before showing the
            // controls.
            if (openControlsEnabled) {
                openIcon.setOnClickListener(listener);
                // The holder itself is the tag; the is_open_group branch in onClick casts it back
                // to flip and report the state.
                openIcon.setTag(this);
                evaluateView.setOnClickListener(listener);
                // An Integer under R.id.tag tells onClick this is a team evaluation; row evaluate
                // buttons leave R.id.tag unset and carry the answer instead.
                evaluateView.setTag(R.id.tag, groupType);
            } else {
                openIcon.setVisibility(GONE);
                evaluateView.setVisibility(GONE);
            }
            return rootView;
        }

        public boolean isOpened() {
            return opened;
        }

        /**
         * Keeps the flag and the icon in step: opened shows vc_open, closed shows vc_shut_down.
         */
        public void setOpened(boolean opened) {
            this.opened = opened;

            openIcon.setImageResource(opened ? R.drawable.vc_open : R.drawable.vc_shut_down);
        }

        public boolean opened = false;

        public View getRootView() {
            return rootView;
        }

        /**
         * Recomputes the header from this team's live list in groupedAnswers, so call it after any
         * membership change. An entry of user type "18" counts as its number of children, or 0 if
         * it has none; any other entry counts as one.
         */
        public void refreshStatistics() {
            List<AnswerStatsResp.AnswerItem> currentAnswerList = groupedAnswers.get(groupType);
            int count = 0;
            for (AnswerStatsResp.AnswerItem answer : currentAnswerList) {
                if ("18".equals(answer.getUserType())) {
                    List<AnswerStatsResp.AnswerItem> children = answer.getChildren();
                    if (Utility.isNotEmpty(children)) {
                        count += children.size();
                    }
                } else {
                    count++;
                }
            }
            personCountView.setText(count + "人");
            // The running total is an int, so each compound add truncates the float sum. Example:
            // rates "80" and "65.5" give 80, then (int) 145.5 = 145; with count 2 the average is
            // 72, shown as "72%".
            int sumRate = 0;
            float rate;
            // Summing skips entries without a rightRate. A value that is not a number
            // makes Float.valueOf throw NumberFormatException.
            for (AnswerStatsResp.AnswerItem answer : currentAnswerList) {
                if (StringUtils.isNotEmpty(answer.rightRate)) {
                    rate = Float.valueOf(answer.rightRate);
                    sumRate += rate;
                } else {
                    continue;
                }
            }

            // Divides by the person count, not by how many entries had a rate, and uses integer
            // division; the zero check avoids ArithmeticException on an empty team.
            int average = count == 0 ? 0 : sumRate / count;

            correctRateView.setText(average + "%");
            // An empty team always hides its evaluate and open controls; a non-empty one shows
            // them only when openControlsEnabled.
            if (Utility.isEmpty(currentAnswerList)) {
                evaluateView.setVisibility(View.GONE);
                openIcon.setVisibility(View.GONE);
            } else {
                if (openControlsEnabled) {
                    evaluateView.setVisibility(View.VISIBLE);
                    openIcon.setVisibility(View.VISIBLE);
                }
                // The first entry's question type decides for the whole team; type "8" hides the
                // average.
                if ("8".equals(currentAnswerList.get(0).getQuestionType())) {
                    /*选题不需要平均正确率*/
                    correctRateView.setVisibility(GONE);
                } else {
                    correctRateView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Mirrors the cycle in onClick's group_select branch: null or NONE shows a transparent color
     * resource, SINGLE the red icon, and any other value the green icon.
     */
    private void setGroupIcon(ImageView selectView, AnswerStatsResp.AnswerItem item) {
        int res;
        Integer team = item.getChallengerTeam();
        if (team == null || Constants.SelectionMode.NONE.equals(team)) {
            res = R.color.transparent;
        } else if (Constants.SelectionMode.SINGLE.equals(team)) {
            res = R.drawable.ico_vc_lib_group_red;
        } else {
            res = R.drawable.ico_vc_lib_group_greed;
        }
        selectView.setImageResource(res);
    }

    /**
     * 单选、判断
     */
    private void addSelectAnswerView(AnswerStatsResp.AnswerItem answer, LinearLayout root
            , boolean isOpenFlag, String questionType, boolean child) {
        // Builds a row for question types "8", "6", "7" and "14" and appends it to root. It then
        // recurses into children with child set to true, so nested rows never get an open toggle
        // or arrow. Rows of user type "18" show their rightRate with "%" instead of options.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.praxis_vc_answer_select_view, this, false);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        ImageView correctView = (ImageView) view.findViewById(R.id.is_corrent);

        ImageView isOpenView = (ImageView) view.findViewById(R.id.is_open);
        if (!child && isOpenFlag) {
            isOpenView.setVisibility(View.VISIBLE);
        } else {
            isOpenView.setVisibility(View.GONE);
        }

        PraxisQuestionAnswerMediaView mediaView = (PraxisQuestionAnswerMediaView) view.findViewById(R.id.medias_view);
        // Binds team selector, arrow and evaluate first; these depend on user type, challengerMode
        // and openControlsEnabled, not on the text set below.
        bindItemControls(view, answer, isOpenFlag, child);
        nameView.setText(StringUtils.nullToEmpty(answer.getUserName()));
        timeView.setText(StringUtils.nullToEmpty(answer.getSpendTime()));
        if (!"18".equals(answer.getUserType())) {
            List<AnswerItem> options = answer.getOptions();
            if (options != null && !options.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Type "8" shows only the first option, through the media view.
                if ("8".equals(questionType)) {
                    AnswerItem value = options.get(0);
                    mediaView.setFromVc(fromVc);
                    mediaView.setDataInfo(value);
                } else {
                    if ("6".equals(questionType) || "7".equals(questionType) || "14".equals(questionType)) {
                        for (AnswerItem value : options) {
                            // Type "14" concatenates answer texts; "6" and "7" concatenate serial
                            // numbers with no separator, e.g. "A" and "C" become "AC".
                            String aviName = StringUtils.nullToEmpty("14".equals(questionType) ? value.getAnswerText() : value.getSerialNumber());
                            sb.append(aviName);
                        }
                        contentView.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.GONE);
                        contentView.setText(StringUtils.nullToEmpty(sb.toString()));
                    }
                }
            }

            if ("6".equals(questionType) || "7".equals(questionType) || "14".equals(questionType)) {
                // The right/wrong mark is shown only for types "6", "7" and "14"; other types hide
                // it.
                if (answer.getIsCorrent() == Constants.ToggleFlag.ENABLED.intValue()) {
                    correctView.setImageResource(R.drawable.ico_right);
                } else {
                    correctView.setImageResource(R.drawable.ico_wrong);
                }
                correctView.setVisibility(View.VISIBLE);
            } else {
                correctView.setVisibility(View.GONE);
            }
        } else {
            if (StringUtils.isNotEmpty(answer.rightRate)) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(answer.rightRate + "%");
            }
        }

        // An answer whose isOpen equals the string of ENABLED shows vc_shut_down, any other value
        // vc_open. The fill and summary rows use the same mapping.
        isOpenView.setImageResource(StringUtils.isEqual(answer.getIsOpen(), String.valueOf(Constants.ToggleFlag.ENABLED)) ? R.drawable.vc_shut_down : R.drawable.vc_open);
        // Only top-level rows get a working toggle; the answer tag is what onClick's is_open
        // branch hands to itemListener.
        if (isOpenFlag && !child && openControlsEnabled) {
            isOpenView.setVisibility(View.VISIBLE);
            isOpenView.setOnClickListener(this);
            isOpenView.setTag(answer);
        } else {
            isOpenView.setVisibility(View.GONE);
        }
        root.addView(view);

        // Children are inflated into this row's own child_root, the container the row's arrow
        // expands and collapses.
        List<AnswerStatsResp.AnswerItem> children = answer.getChildren();
        if (Utility.isNotEmpty(children)) {
            LinearLayout childRoot = (LinearLayout) view.findViewById(R.id.child_root);
            for (AnswerStatsResp.AnswerItem item : children) {
                addSelectAnswerView(item, childRoot, isOpenFlag, questionType, true);
            }
        }

    }

    /**
     * 填空
     */
    private void addFillAnswerView(AnswerStatsResp.AnswerItem answer, LinearLayout layout
            , boolean isOpenFlag, boolean child) {
        // Builds a row for question types "12" and "9" and recurses into children like the select
        // row. Each option becomes a horizontal pair of a right/wrong icon and a numbered text.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.praxis_answer_fill_new_view, this, false);
        LinearLayout valuesRoot = (LinearLayout) view.findViewById(R.id.values);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        // Despite its name, this variable is the is_open view and acts as the row's open toggle,
        // wired exactly like the select row's.
        ImageView correctView = (ImageView) view.findViewById(R.id.is_open);
        bindItemControls(view, answer, isOpenFlag, child);
        nameView.setText(StringUtils.nullToEmpty(answer.getUserName()));
        timeView.setText(StringUtils.nullToEmpty(answer.getSpendTime()));

        // Requires a non-null user type; the string literal is not the receiver here.
        if (!answer.getUserType().equals("18")) {
            List<AnswerItem> values = answer.getOptions();
            if (Utility.isNotEmpty(values)) {
                int index = 1;
                for (AnswerItem value : values) {
                    LinearLayout v = new LinearLayout(getContext());
                    v.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    addParams.gravity = Gravity.CENTER;
                    ImageView im = new ImageView(getContext());
                    im.setLayoutParams(addParams);
                    // A null isCorrent counts as wrong, as does any value other than ENABLED.
                    int res = (value.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(value.getIsCorrent()))
                            ? R.drawable.ico_right : R.drawable.ico_wrong;
                    im.setImageResource(res);
                    im.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.praxis_value_bottom), getResources().getDimensionPixelOffset(R.dimen.praxis_value_bottom));
                    v.addView(im);

                    TextView child1 = new TextView(getContext());
                    child1.setLayoutParams(addParams);
                    child1.setTextColor(getResources().getColor(R.color.share_cancel_color));
                    child1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_32));
                    v.addView(child1);
                    valuesRoot.addView(v);
                    // Bottom padding only separates entries when there is more than one option.
                    if (values.size() > 1) {
                        child1.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.praxis_value_bottom));
                    }
                    // Numbering starts at 1 and post-increments, so two options are formatted with
                    // 1 and then 2.
                    child1.setText(getResources().getString(R.string.praxis_completion_value_fmt, index++, StringUtils.nullToEmpty(value.getAnswerText())));
                }
            }
        } else {
            // Rows of user type "18" show their rate in group_accuracy instead of option lines.
            if (StringUtils.isNotEmpty(answer.rightRate)) {
                TextView correctRateView = (TextView) view.findViewById(R.id.group_accuracy);
                correctRateView.setText(answer.rightRate + "%");
            }
        }
        correctView.setImageResource(StringUtils.isEqual(answer.getIsOpen(), String.valueOf(Constants.ToggleFlag.ENABLED)) ? R.drawable.vc_shut_down : R.drawable.vc_open);
        if (isOpenFlag && !child && openControlsEnabled) {
            correctView.setVisibility(View.VISIBLE);
            correctView.setOnClickListener(this);
            correctView.setTag(answer);
        } else {
            correctView.setVisibility(View.GONE);
        }
        layout.addView(view);
        List<AnswerStatsResp.AnswerItem> children = answer.getChildren();
        if (Utility.isNotEmpty(children)) {
            LinearLayout childRoot = (LinearLayout) view.findViewById(R.id.child_root);
            for (AnswerStatsResp.AnswerItem item : children) {
                addFillAnswerView(item, childRoot, isOpenFlag, true);
            }
        }
    }

    /**
     * 汇总信息
     */
    private void addSummaryView(AnswerStatsResp resp, boolean isOpenFlag) {
        // Reuses the select row layout as a header showing total time, member count, an open-all
        // toggle and, for some types, the overall correct rate.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.praxis_vc_answer_select_view, this, false);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView correctRateView = (TextView) view.findViewById(R.id.correct_rate);
        ImageView correctView = (ImageView) view.findViewById(R.id.is_corrent);
        ImageView openView = (ImageView) view.findViewById(R.id.is_open_all);
        openView.setVisibility(isOpenFlag ? View.VISIBLE : View.GONE);
        boolean isOpenAll;
        // This local list shadows the answers field but holds the same response's answers.
        List<AnswerStatsResp.AnswerItem> answers = resp.getAnswers();
        // Open-all reads as on only if every answer has a non-null isOpenAll that differs from the
        // string of DISABLED. One null entry turns it off, and an empty or null list counts as all
        // open.
        if (answers != null && !answers.isEmpty()) {
            isOpenAll = true;
            for (AnswerStatsResp.AnswerItem answer : answers) {
                if (answer.getIsOpenAll() == null) {
                    isOpenAll = false;
                }
                if (answer.getIsOpenAll() != null && answer.getIsOpenAll().equals(String.valueOf(Constants.ToggleFlag.DISABLED))) {
                    isOpenAll = false;
                }
            }
        } else {
            isOpenAll = true;
        }
        openView.setImageResource(isOpenAll ? R.drawable.vc_shut_down : R.drawable.vc_open);
        // The response tag is what onClick's is_open_all branch passes to allListener.
        if (isOpenFlag && openControlsEnabled) {
            openView.setTag(resp);
            openView.setOnClickListener(this);
        } else {
            openView.setVisibility(View.GONE);
        }
        timeView.setText(StringUtils.nullToEmpty(resp.getSpendTime()));
        nameView.setText(getContext().getString(R.string.class_group_member_count_fmt, resp.getAnswerTotal()));

        String questionType = null;
        // The first answer's question type stands for the whole response.
        if (answers != null && !answers.isEmpty()) {
            AnswerStatsResp.AnswerItem answer = answers.get(0);
            if (answer != null) {
                questionType = answer.getQuestionType();
            }
        }
        // Types "6", "7", "14" and "9" always show the rate field; type "12" shows it only when a
        // rate is present. An empty rate leaves the field's layout text untouched.
        if (!StringUtils.isEmpty(questionType)) {
            if ("6".equals(questionType) || "7".equals(questionType) || "14".equals(questionType) || "9".equals(questionType)
                    || ("12".equals(questionType) && !StringUtils.isEmpty(resp.getCorrentRate()))) {
                correctRateView.setVisibility(View.VISIBLE);
                correctView.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(resp.getCorrentRate())) {
                    correctRateView.setText(StringUtils.nullToEmpty(resp.getCorrentRate()));
                }
            }
        }
        addView(view);
    }

    /**
     * Marks both team headers as opened after a single or open-all toggle. Both holders are
     * created together in setData, so checking the first covers the second.
     */
    public void refreshGroupViews() {
        if (firstGroupView != null) {
            firstGroupView.setOpened(true);
            secondGroupView.setOpened(true);
        }

    }

    /**
     * 绑定小组选择、展开箭头和评价控件
     */
    public void bindItemControls(View view, AnswerStatsResp.AnswerItem answer, boolean isOpenFlag, boolean child) {
        // The team selector appears only on rows not of user type "18", and only in challenger
        // mode. Its answer tag drives the group_select branch of onClick. The user type must be
        // non-null.
        ImageView selectView = (ImageView) view.findViewById(R.id.group_select);
        if (!answer.getUserType().equals("18") && challengerMode) {
            selectView.setVisibility(View.VISIBLE);
            setGroupIcon(selectView, answer);
            selectView.setTag(answer);
        } else {
            selectView.setVisibility(View.GONE);
        }
        View arrowView = view.findViewById(R.id.arrow);
        // Top-level rows of user type "18" expand through either the arrow or the whole row. The
        // row stores its child container under R.id.tag and its arrow under R.id.arrow so onClick
        // can rotate the arrow on a row click.
        if (!child && answer.getUserType().equals("18")) {
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setOnClickListener(this);
            arrowView.setTag(answer);
            arrowView.setTag(R.id.tag, view.findViewById(R.id.child_root));
            view.setOnClickListener(this);
            view.setTag(R.id.tag, view.findViewById(R.id.child_root));
            view.setTag(R.id.arrow, arrowView);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        View evaluateView = view.findViewById(R.id.evaluate);
        // Evaluate shows only for user types "18", "4" and "3" with both flags on. The early
        // return keeps it visible; every other path falls through and hides it.
        if (isOpenFlag && openControlsEnabled) {
            String userType = answer.getUserType();
            if ("18".equals(userType) || "4".equals(userType) || "3".equals(userType)) {
                evaluateView.setOnClickListener(this);
                evaluateView.setVisibility(View.VISIBLE);
                evaluateView.setTag(answer);
                return;
            }
        }
        evaluateView.setVisibility(View.GONE);
    }

    /**
     * 更新答案所属小组并重新绑定数据
     */
    public void updateAnswerTeam(AnswerStatsResp.AnswerItem item) {
        // Matches only top-level answers by userId, so a child inside a group entry is never
        // found. setData then clears and rebuilds both maps from each answer's challengerTeam, so
        // the rendered state follows the updated field.
        if (Utility.isNotEmpty(answers) && item != null) {
            for (AnswerStatsResp.AnswerItem answer : answers) {
                if (item.getUserId().equals(answer.getUserId())) {
                    updateGroupMembership(answer.challengerTeam, item, false);
                    answer.setChallengerTeam(item.getChallengerTeam());
                    updateGroupMembership(item.challengerTeam, item, true);
                    // Re-renders with the stored response, flags and listeners; header and
                    // selector visibility still follow the challengerMode field.
                    setData("", answerInfo, showOpenFlag, itemListener, allListener, false);
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A single handler for every clickable part of the list, branching on view id; each branch
        // relies on the tag set when that view was bound.
        int id = v.getId();
        // Forwards the row's answer to itemListener, then refreshes the headers; a missing tag or
        // listener ends the click.
        if (id == R.id.is_open || id == R.id.btn_open) {
            AnswerStatsResp.AnswerItem info = (AnswerStatsResp.AnswerItem) v.getTag();
            if (null == info) {
                return;
            }
            ItemOpenListener l = itemListener;
            if (null == l) {
                return;
            }
            l.onItemOpen(info);
            // 如果存在分组模式 材料开关变化此处做刷新
            refreshGroupViews();
        } else if (id == R.id.is_open_all) {
            AnswerStatsResp info = (AnswerStatsResp) v.getTag();
            if (null == info) {
                return;
            }
            ShowAllListener l = allListener;
            if (null == l) {
                return;
            }
            l.onShowAll(info);
            // 如果存在分组模式 材料开关变化此处做刷新
            refreshGroupViews();
        } else if (id == R.id.arrow || id == R.id.root) {
            LinearLayout childRoot = (LinearLayout) v.getTag(R.id.tag);
            float rotate = 90;
            boolean updateState = childRoot.getVisibility() == View.VISIBLE;
            childRoot.setVisibility(updateState ? View.GONE : View.VISIBLE);
            if (updateState) {
                rotate = 0;
            }
            View view = id == R.id.root ? (View) v.getTag(R.id.arrow) : v;
            ViewPropertyAnimator animator = view.animate();
            animator.rotation(rotate);
            animator.start();
        } else if (id == R.id.evaluate) {
            // An Integer under R.id.tag marks a team header's button and reports that team's live
            // list; otherwise the tag is the row's answer.
            Integer group = (Integer) v.getTag(R.id.tag);
            if (group == null) {
                if (evaluateListener != null) {
                    evaluateListener.onEvaluate((AnswerStatsResp.AnswerItem) v.getTag());
                }
            } else {
                if (evaluateListener != null) {
                    evaluateListener.onEvaluateGroup(groupedAnswers.get(group), group);
                }
            }

        } else if (id == R.id.group_select) {
            // Cycles the team null or NONE to SINGLE, SINGLE to MULTIPLE, and MULTIPLE to NONE.
            // Removal runs before adding because updateGroupMembership appends only when the user
            // has no map entry. Example: from SINGLE the item leaves the SINGLE list and map, then
            // joins the MULTIPLE list.
            AnswerStatsResp.AnswerItem item = (AnswerStatsResp.AnswerItem) v.getTag();
            Integer oldChallengerTeam = item.getChallengerTeam();
            Integer newChallengerTeam;
            if (oldChallengerTeam == null || Constants.SelectionMode.NONE.equals(oldChallengerTeam)) {
                newChallengerTeam = Constants.SelectionMode.SINGLE;
            } else if (Constants.SelectionMode.SINGLE.equals(oldChallengerTeam)) {
                newChallengerTeam = Constants.SelectionMode.MULTIPLE;
            } else {
                newChallengerTeam = Constants.SelectionMode.NONE;
            }
            if (oldChallengerTeam != null) {
                updateGroupMembership(oldChallengerTeam, item, false);
            }
            updateGroupMembership(newChallengerTeam, item, true);
            item.setChallengerTeam(newChallengerTeam);
            // Both headers are recounted because a move changes two teams at once.
            firstGroupView.refreshStatistics();
            secondGroupView.refreshStatistics();
            setGroupIcon(((ImageView) v), item);
            if (operateTeamListener != null) {
                operateTeamListener.onOperateTeam(answers, item);
            }
        } else if (id == R.id.is_open_group) {
            if (openGroupListener != null) {
                // Flips the clicked header, reports its team's live list with the new state, then
                // sets the other team's header to opened.
                GroupStatisticsHolder holder = (GroupStatisticsHolder) v.getTag();
                boolean opened = !holder.isOpened();
                holder.setOpened(opened);
                int groupType = holder.getGroupType();
                openGroupListener.onOpenGroupChanged(answerInfo, groupedAnswers.get(groupType)
                        , opened);
                if (groupType == Constants.SelectionMode.SINGLE.intValue()) {
                    firstGroupView.setOpened(true);
                } else if (groupType == Constants.SelectionMode.MULTIPLE.intValue()) {
                    secondGroupView.setOpened(true);
                }
            }

        }
    }

    /**
     * 将答案按小组分组
     *
     * @param groupType 小组类型
     * @param item      答案项
     * @param addFlag   true 加入小组，false 移出小组
     */
    public void updateGroupMembership(Integer groupType, AnswerStatsResp.AnswerItem item, boolean addFlag) {
        // Add appends only when the userId has no team recorded yet, then records the team, so a
        // user already mapped elsewhere must be removed first. groupType must be one of the three
        // seeded keys, or the list lookup returns null.
        if (addFlag) {
            List<AnswerStatsResp.AnswerItem> list = groupedAnswers.get(groupType);
            if (answerGroupMap.get(item.getUserId()) == null) {
                list.add(item);
            }
            answerGroupMap.put(item.getUserId(), groupType);

        } else {
            // Remove drops the map entry, treats a null team as NONE, and deletes only the first
            // list entry with the same userId.
            answerGroupMap.remove(item.getUserId());
            if (groupType == null) {
                groupType = Constants.SelectionMode.NONE;
            }
            List<AnswerStatsResp.AnswerItem> list = groupedAnswers.get(groupType);
            Iterator<AnswerStatsResp.AnswerItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                AnswerStatsResp.AnswerItem next = iterator.next();
                if (next.getUserId().equals(item.getUserId())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * 公开开关 监听
     */
    public interface ItemOpenListener {
        void onItemOpen(AnswerStatsResp.AnswerItem item);
    }

    /**
     * 显示全部开关变化 监听
     */
    public interface ShowAllListener {
        void onShowAll(AnswerStatsResp resp);
    }

    public interface EvaluateClickListener {
        void onEvaluate(AnswerStatsResp.AnswerItem answerItem);

        /**
         * groupAnswers is the live list from groupedAnswers, the same object this view keeps
         * editing; groupType is the key carried by the header's tag.
         */
        void onEvaluateGroup(List<AnswerStatsResp.AnswerItem> groupAnswers, Integer groupType);
    }

    public interface OpenGroupListener {

        void onOpenGroupChanged(AnswerStatsResp response, List<AnswerStatsResp.AnswerItem> answerList,
                                boolean isOpen);

    }

    public interface OperateTeamListener {

        /**
         * answerList is the full answers list of the current response, not just the changed team.
         */
        void onOperateTeam(List<AnswerStatsResp.AnswerItem> answerList, AnswerStatsResp.AnswerItem item);

    }

    /**
     * 设置小组绑定数据
     *
     * @param response     答案
     * @param isOpenFlag   开关
     * @param itemListener 公开开关监听器
     * @param allListener  一键公开开关监听器
     */
    public void setData(String title, AnswerStatsResp response
            , boolean isOpenFlag, ItemOpenListener itemListener
            , ShowAllListener allListener, boolean challengerMode) {
        // Listeners are replaced before the null check, so even a null response overwrites them.
        this.itemListener = itemListener;
        this.allListener = allListener;
        removeAllViews();

        // A null response hides the view and keeps the previous answerInfo and answers.
        if (response == null) {
            setVisibility(View.GONE);
            return;
        }
        answerInfo = response;
        setOrientation(VERTICAL);
        answers = response.getAnswers();
        if (answers != null && !answers.isEmpty()) {
            setVisibility(View.VISIBLE);
            showOpenFlag = isOpenFlag;
            // The summary and team headers appear only with the open flag. The headers also need
            // the challengerMode field, set by setIsChallengerMode.
            if (showOpenFlag) {
                addSummaryView(response, isOpenFlag);
                if (this.challengerMode) {
                    addGroupView(Constants.SelectionMode.SINGLE.intValue());
                    addGroupView(Constants.SelectionMode.MULTIPLE.intValue());


                }
            }
            // All lists and the map are cleared before membership is rebuilt, so each user enters
            // a team list once per render.
            groupedAnswers.get(Constants.SelectionMode.SINGLE).clear();
            groupedAnswers.get(Constants.SelectionMode.MULTIPLE).clear();
            groupedAnswers.get(Constants.SelectionMode.NONE).clear();
            answerGroupMap.clear();


            // Group entries of user type "18" contribute only their children to teams; other
            // answers contribute themselves. Answers with a null team join no list, not even NONE.
            for (AnswerStatsResp.AnswerItem answer : answers) {
                if ("18".equals(answer.getUserType())) {
                    List<AnswerStatsResp.AnswerItem> children = answer.getChildren();
                    if (Utility.isNotEmpty(children)) {
                        for (AnswerStatsResp.AnswerItem item : children) {
                            Integer challengerTeam = item.getChallengerTeam();
                            if (challengerTeam != null) {
                                updateGroupMembership(challengerTeam, item, true);
                            }
                        }
                    }
                } else {
                    Integer challengerTeam = answer.getChallengerTeam();
                    if (challengerTeam != null) {
                        updateGroupMembership(challengerTeam, answer, true);
                    }
                }
                // Question types outside these two sets get no row, yet still count toward team
                // membership above.
                String questionType = answer.getQuestionType();
                if ("12".equals(questionType) || "9".equals(questionType)) {
                    addFillAnswerView(answer, this, isOpenFlag, false);
                } else if ("8".equals(questionType) || "6".equals(questionType) || "7".equals(questionType) || "14".equals(questionType)) {
                    addSelectAnswerView(answer, this, isOpenFlag, questionType, false);
                }
            }
            // Runs after every answer has been placed so the counts and averages cover the full
            // response.
            if (showOpenFlag && this.challengerMode) {
                firstGroupView.refreshStatistics();

                secondGroupView.refreshStatistics();

            }

        } else {
            // A response with no answers hides the view entirely.
            setVisibility(View.GONE);
        }

    }

    /**
     * Takes effect on the next setData; team headers that already exist keep the wiring they were
     * created with.
     */
    public void setOpenControlsEnabled(boolean enabled) {
        openControlsEnabled = enabled;
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }

    /*老师是否开启挑战模式*/
    public void setIsChallengerMode(boolean isChallenger) {
        // Read by setData to add team headers and by bindItemControls to show row team selectors.
        this.challengerMode = isChallenger;
    }

    public void releaseSingleViews() {
        // Destroys each view's web view, then drops the list; does nothing when the list is null
        // or empty.
        if (singleViews != null && !singleViews.isEmpty()) {
            for (PraxisAnswerSingleView singleView : singleViews) {
                singleView.destroyWebView();
            }
            singleViews.clear();
            singleViews = null;
        }

    }

}
