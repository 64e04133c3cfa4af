/*
 * Shows the questions from a pushed payload with their answers, analysis and incorrect marks.
 * onCreate parses the "text" argument into PushContent. onViewCreated sets up the list adapter and
 * a section header. onActivityCreated puts the payload's title and questions into them. Tapping a
 * question opens its detail screen, and the practice button opens the praxis screen and finishes
 * the current activity.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PraxisMistakeAnswerResultFragment")
public class PraxisMistakeAnswerResultFragment extends BaseFragment implements View.OnClickListener, PraxisView.ItemActionListener {
    private Button praxisButton;
    private ListView listView;
    private PraxisAdapter adapter;
    private TextView sectionTitleView;

    /**
     * Null when there are no arguments or "text" is empty; refreshResult then leaves the header
     * title and the list unfilled.
     */
    private PushContent pushContent;


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.praxis_mistake_answer_result_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshResult();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String text = bundle.getString("text");
            if (!StringUtils.isEmpty(text)) {
                pushContent = PushContent.parse(text);
            }
        }
    }

    private void initViews(View view) {
        UIAction.setTitleRes(this, R.string.praxis_consolidation);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        praxisButton = (Button) view.findViewById(R.id.praxis_btn);
        praxisButton.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(finishActivity());
        popFragment();
    }

    /**
     * The header is inflated with listView as parent only for its layout params. Its title view is
     * kept so refreshResult can set the text later.
     */
    private void popFragment() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, listView, false);
        sectionTitleView = (TextView) view.findViewById(R.id.section_title);
        listView.addHeaderView(view);
    }

    /**
     * Builds the adapter once and turns on answers, analysis and incorrect marks for every row.
     */
    private PraxisAdapter finishActivity() {
        if (adapter == null) {
            adapter = new PraxisAdapter(getActivity(), false, true,false, this, null);
            adapter.setShowAnswer(true);
            adapter.setShowAnalysis(true);
            adapter.setDisplayUncorrect(true);
        }
        return adapter;
    }

    @Override
    public void onItemDelete(Question question) {
        //do nothing
    }

    @Override
    public void onItemClick4(Question question, int position) {
        // The tapped question is serialized to JSON and passed together with its position, and the
        // detail screen is also told to show incorrect marks.
        if (question == null) {
            return;
        }
        String content = question.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), content, position);
        PraxisQuestionDetail.putDisplayUncorrect(intent, true);
        startActivity(intent);
    }

    /**
     * Depends on initViews having set sectionTitleView and the adapter. That holds because
     * onViewCreated runs before onActivityCreated.
     */
    private void refreshResult() {
        if (pushContent != null) {
            sectionTitleView.setText(StringUtils.nullToEmpty(pushContent.getTitle()));
            adapter.setData(pushContent.getQuestions());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                return;
            case R.id.praxis_btn:
                startActivity(NormalActivity.createPraxisIntent(getActivity()));
                // The activity is finished so that going back from the praxis screen does not
                // return to this result.
                getActivity().finish();
                return;
        }
    }

}
