/*
 * Displays one exercise question in analysis mode, together with its correct answer and
 * explanation; the question is parsed from the "text" argument. onCreate parses the arguments and
 * closes the screen when the text is empty or cannot be parsed. onViewCreated finds the views and
 * inflates every ViewStub the layout contains. onActivityCreated then binds the question into
 * PraxisView and decides which extra views show, based on the question type and on which answer
 * fields are filled. Types "16" and "17" fill a pair of match or sort views (content and answer),
 * type "13" with a logo shows a single image, and type "12" changes the answer caption.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.adapter.PraxisSortAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 显示试题详细信息。
 */
@FragmentName("PraxisQuestionDetailFragment")
public class PraxisQuestionDetailFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Argument key for the boolean that is passed to PraxisView.setIsTeacher.
     */
    public static String IS_TEACHER_KEY = "IS_TEACHER";

    // 题的详细信息
    private Question praxis;

    private PraxisView praxisView;

    private MGWebView  rightAnswerWeb;                  // 正确答案详细

    private MGWebView  answerWeb;                       // 答案解析

    private View rightAnswerView;

    private View answerView;

    private TextView answerTip;

    // 在列表中的位置
    private int position;

    // 是否只显示[错误]的试题
    private boolean dispUncorrect;
    private boolean fromVc;
    /**
     * Read from the arguments and passed to PraxisView.setIsTeacher before binding.
     */
    private boolean isTeacher;

    private ViewStub singleImageStub;
    private PraxisSingleImageView singleImageView;

    // 连连看-选项
    private ViewStub  matchViewStub;
    private PraxisMatchView matchView;

    // 连连看-内容
    private ViewStub  matchContentStub;
    private PraxisMatchView matchContentView;

    // 排序-选项
    private ViewStub sortViewStub;
    private RecyclerView sortView;

    // 排序-内容
    private ViewStub sortContentStub;
    private RecyclerView sortContentView;

    /**
     * Orders options by their sort value for the answer copy of a sort question. If either sort
     * value is null, the two items compare as equal.
     */
    class AnswerComparator implements Comparator<AnswerItem> {

        @Override
        public int compare(AnswerItem lhs, AnswerItem rhs) {
            if (lhs.getSort() == null || rhs.getSort() == null) {
                return 0;
            }
            return lhs.getSort().compareTo(rhs.getSort());
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.praxis_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.praxis_answer_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        praxisView = (PraxisView) view.findViewById(R.id.praxis_view);
        UIAction.setBackgroundKeepPadding(praxisView, R.drawable.bg_pref_item_divider_none);
        rightAnswerWeb = (MGWebView) view.findViewById(R.id.right_answer);
        answerWeb = (MGWebView) view.findViewById(R.id.answer_web_view);
        rightAnswerView = view.findViewById(R.id.right_answer_view);
        answerView = view.findViewById(R.id.answer_view);
        answerTip = (TextView) view.findViewById(R.id.answer_tip);

        singleImageStub = (ViewStub) view.findViewById(R.id.single_image_stub);
        // A stub that is absent from the layout leaves its view null, and the binding code checks
        // for that before using it.
        if (singleImageView == null && singleImageStub != null) {
            singleImageView = (PraxisSingleImageView) singleImageStub.inflate();
        }

        matchViewStub = (ViewStub) view.findViewById(R.id.match_view_stub);
        if (matchView == null && matchViewStub != null) {
            View v = matchViewStub.inflate();
            // The inflated layout is searched for match_view, so the field holds the inner
            // PraxisMatchView and not the stub's root.
            matchView = (PraxisMatchView) v.findViewById(R.id.match_view);
        }

        matchContentStub = (ViewStub) view.findViewById(R.id.match_view_content_stub);
        if (matchContentView == null && matchContentStub != null) {
            View v = matchContentStub.inflate();
            // Both match layouts use the match_view id, so searching within each inflated root
            // keeps the two views apart.
            matchContentView = (PraxisMatchView) v.findViewById(R.id.match_view);
        }

        sortContentStub = (ViewStub) view.findViewById(R.id.text_sort_view_content_stub);
        if (sortContentView == null && sortContentStub != null) {
            View v = sortContentStub.inflate();
            // text_sort_view is likewise looked up inside each inflated root separately.
            sortContentView = (RecyclerView) v.findViewById(R.id.text_sort_view);
        }

        sortViewStub = (ViewStub) view.findViewById(R.id.text_sort_view_stub);
        if (sortView == null && sortViewStub != null) {
            View v = sortViewStub.inflate();
            sortView = (RecyclerView) v.findViewById(R.id.text_sort_view);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
		// The arguments bundle must be set. Missing or empty text, or text that Question.parse
		// cannot turn into a question, closes the screen and leaves praxis null, which
		// onActivityCreated checks.
		String praxisStr = bundle.getString("text");
		if (StringUtils.isNullOrEmpty(praxisStr)) {
			finishCurrent();
			return;
		}
		Question praxis = Question.parse(praxisStr);
		if (praxis == null) {
			finishCurrent();
			return;
		}
		this.praxis = praxis;
        // Defaults to 0 when absent and is passed to bindQuestion.
        position = bundle.getInt("position");
        dispUncorrect = bundle.getBoolean("disp_uncorrect", false);
        fromVc = bundle.getBoolean("from_vc", false);
        isTeacher = bundle.getBoolean(IS_TEACHER_KEY, false);
        if (fromVc) {
            String parentId = bundle.getString("parent_id");
            String groupNumber = bundle.getString("group_number");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is bound when onCreate rejected the arguments.
        if (praxis == null) {
            return;
        }

        praxisView.setJoinFlag(true);
        praxisView.setIsTeacher(isTeacher);
        praxisView.setDisplayUncorrect(dispUncorrect);
        praxisView.setAnalysis(true);
        // 显示内容
        praxisView.bindQuestion(position, praxis, false, false, false, null, null, null, -1);
        String praxisType = praxis.getType();
        // The answer section is handled when there is answer text or the type is "13", "16" or
        // "17". Those three types can fill the section through their own views even with no answer
        // text.
        if (!StringUtils.isNullOrEmpty(praxis.getRightAnswer()) || "13".equals(praxisType) || "16".equals(praxisType) || "17".equals(praxisType)) {
            // Visibility is set here only when the answer text is empty or the type is one of the
            // three. A plain type that has answer text keeps the layout's own visibility for
            // rightAnswerView.
            if (StringUtils.isNullOrEmpty(praxis.getRightAnswer()) || "13".equals(praxisType) || "16".equals(praxisType) || "17".equals(praxisType))
                rightAnswerView.setVisibility(View.VISIBLE);

            // Empty answer text hides the web view. Otherwise the HTML is loaded together with
            // Constants.PRAXIS_CLASS_PATH.
            if (StringUtils.isNullOrEmpty(praxis.getRightAnswer()))
                rightAnswerWeb.setVisibility(View.GONE);
            else {
                rightAnswerWeb.setVisibility(View.VISIBLE);
				Utility.loadHtml(rightAnswerWeb, praxis.getRightAnswer(), Constants.PRAXIS_CLASS_PATH);
            }

            // 连连线
            if ("16".equals(praxisType)) {
                // The content view is bound without analysis and the answer view with it. For any
                // other type, both match views are hidden.
                bindMatchView(matchContentView, false);
                bindMatchView(matchView, true);
            } else {
                if (matchView != null) {
                    matchView.setVisibility(View.GONE);
                }
                if (matchContentView != null) {
                    matchContentView.setVisibility(View.GONE);
                }
            }

            // 排序题
            if ("17".equals(praxisType)) {
                // The content view keeps the options in their given order, while the answer view
                // sorts them by sort value first. Content is set up first, so it receives the list
                // before that sort runs.
                setupSortView(sortContentView, false);
                setupSortView(sortView, true);
            } else {
                if (sortView != null) {
                    sortView.setVisibility(View.GONE);
                }
                if (sortContentView != null) {
                    sortContentView.setVisibility(View.GONE);
                }
            }

            if (singleImageView != null) {
                // Type "13" also needs a logo; without one the single image view stays hidden.
                if ("13".equals(praxisType) && !StringUtils.isNullOrEmpty(praxis.getNormalLogo())) {
                    singleImageView.setVisibility(View.VISIBLE);
                    singleImageView.setData(praxis, null, true, true);
                } else {
                    singleImageView.setVisibility(View.GONE);
                }
            }

        } else {
            // With no answer text and none of the special types, the whole answer section is
            // hidden.
            rightAnswerView.setVisibility(View.GONE);
        }
        // The explanation section shows only when the question has explain text.
        if (StringUtils.isNullOrEmpty(praxis.getExplain()))
            answerView.setVisibility(View.GONE);
        else {
            answerView.setVisibility(View.VISIBLE);
			Utility.loadHtml(this.answerWeb, praxis.getExplain(), Constants.PRAXIS_CLASS_PATH);
        }

        // Type "12" uses a different caption for the answer label.
        if ("12".equals(praxisType))
            answerTip.setText(R.string.praxis_right_answer_text);
        else
            answerTip.setText(R.string.praxis_right_answer);

    }

    /**
     * Binds the options to a vertical list. It does nothing when the view is missing or there are
     * no options.
     */
    private void setupSortView(RecyclerView view, boolean isAnswer) {
        if (view == null) {
            return;
        }
        List<AnswerItem> answers = praxis.getOptions();
        if (answers == null || answers.isEmpty()) {
            return;
        }
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (isAnswer) {
            // Sorts the list returned by getOptions() itself, which the adapter below then
            // receives.
            Collections.sort(answers, new AnswerComparator());
        }
        PraxisSortAdapter sortAdapter = new PraxisSortAdapter(answers);
        view.setAdapter(sortAdapter);
    }

    /**
     * Binds the question to a match view and turns analysis on for the answer view only. If praxis
     * is null, the view is hidden.
     */
    private void bindMatchView(PraxisMatchView view, boolean isAnswer) {
        if (view == null) {
            return;
        }

        int visibility = View.VISIBLE;
        if (praxis != null) {
            if (isAnswer) {
                view.setAnalysis(isAnswer);
            }
            view.bindData(praxis, String.valueOf(praxis.getId()));
        } else {
            visibility = View.GONE;
        }
        view.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Only the back button in the title bar is handled, and it acts like the system back key.
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls release on the question view when the view hierarchy is torn down.
        if (praxisView != null) {
            praxisView.release();
        }
    }
}
