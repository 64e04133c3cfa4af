/*
 * Shows the questions of a paper passed as text in the arguments, and opens a detail screen for a
 * tapped question. onCreate reads the optional title and error-count flag, and onViewCreated sets
 * the title and attaches the adapter. onActivityCreated then parses the paper and fills that same
 * adapter, closing the screen when the text is empty or cannot be parsed. The adapter is built
 * once by getPraxisAdapter, so showErrorCount must already be read when it is first called.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("PraxisListDetailFragment")
public class PraxisListDetailFragment extends BaseListFragment implements PraxisView.ItemActionListener {


    private String title;
    private PushContent praxisPaper;
    private PraxisAdapter praxisAdapter;
    private boolean showErrorCount;
    /**
     * Built lazily so onViewCreated and onActivityCreated share one instance; showErrorCount is
     * fixed at creation.
     */
    private PraxisAdapter getPraxisAdapter() {
        if (praxisAdapter == null) {
            praxisAdapter = new PraxisAdapter(getActivity(), showErrorCount, true, false, this, null);
        }
        return praxisAdapter;
    }


    private String getTitleText() {
        // Falls back to R.string.recite_detail when no title was given.
        return StringUtils.isEmpty(title) ? getString(R.string.recite_detail) : title;
    }

    @Override
    public void onItemClick4(Question question, int position) {
        if (question == null) {
            return;
        }
        // The question is passed as JSON together with its list position, and putDisplayUncorrect
        // is set to true on the intent.
        String json = question.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), json, position);
        PraxisQuestionDetail.putDisplayUncorrect(intent,true);
        startActivity(intent);
    }

    @Override
    public void onItemDelete(Question question) {

    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle data = getArguments();
        // Requires an arguments bundle, because getArguments() is not null-checked here or in
        // onCreate.
        String dataContent = data.getString("text");
        if (StringUtils.isEmpty(dataContent)) {
            finishCurrent();
            return;
        }

        praxisPaper = PushContent.parse(dataContent);
        if (praxisPaper == null) {
            finishCurrent();
            return;
        }
        List<Question> questions = praxisPaper.getQuestions();
        PraxisAdapter praxisAdapter = getPraxisAdapter();
        praxisAdapter.setItems(questions);
        praxisAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Absent keys leave title null and showErrorCount false.
        if (data.containsKey("title")){
            title = data.getString("title");
        }
        if (data.containsKey("show_error_count")){
            showErrorCount = data.getBoolean("show_error_count",false);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this,getTitleText());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        listView.setAdapter(getPraxisAdapter());
    }
}
