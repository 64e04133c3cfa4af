/*
 * Shows the practice questions chosen by id, with a fixed title and the chapter name as subtitle.
 * onCreate takes the ids from the arguments and closes the screen when there are none.
 * onActivityCreated starts a loader that fetches those questions for the current user, and
 * onLoadFinished puts them in the adapter bound in onViewCreated. Tapping a question opens its
 * detail screen with the question as JSON, and the loader is destroyed along with the view.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.QuestionsByIdLoader;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("PreviewPraxisListFragment")
public class PreviewPraxisListFragment extends BaseFragment implements View.OnClickListener, PraxisView.ItemActionListener,
    LoaderManager.LoaderCallbacks<ArrayList<Question>> {

    private PraxisAdapter mAdapter;
    private String chapterName;
    private ListView mListView;
    private ArrayList<String> selectedIds;
    /**
     * The only loader id handled in the callbacks; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_ID_QUESTIONS = 1;
    /**
     * Kept in a field so the same loader instance is reused when the loader is created again.
     */
    private QuestionsByIdLoader loader;

    private PraxisAdapter getAdapter() {
        if (null == mAdapter) {
            // Created once on first use and shared by onViewCreated and onLoadFinished.
            mAdapter = new PraxisAdapter(getActivity(), false, true,false, this, null);
        }
        return mAdapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    public void onItemClick4(Question info, int position) {
        // Null questions are ignored. Otherwise the question travels as JSON with its list
        // position, and putDisplayUncorrect is set to true on the detail intent.
        if (info == null) {
            return;
        }
        String json = info.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), json, position);
        PraxisQuestionDetail.putDisplayUncorrect(intent,true);
        startActivity(intent);
    }

    @Override
    public void onItemDelete(Question course) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader calls onCreateLoader only when no loader with this id is active; otherwise it
        // reuses that loader and redelivers its last result.
        getLoaderManager().initLoader(LOADER_ID_QUESTIONS, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        selectedIds = bundle.getStringArrayList("selected_ids_in");
        // With no ids there is nothing to load, so the screen closes and the remaining arguments
        // are not read. chapterName then stays null and the subtitle is empty.
        if (null == selectedIds || selectedIds.isEmpty()) {
            finishCurrent();
            return;
        }
        bundle.getString("chapter_id");
        chapterName = bundle.getString("chapter_name");
    }

    @Override
    public Loader<ArrayList<Question>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_QUESTIONS) {
            // The first call builds the loader for the current user and ids. Later calls, such as
            // after onDestroyView destroyed it, reuse the instance and mark its content changed so
            // it loads again.
            if (loader == null)
                loader = new QuestionsByIdLoader(getActivity(), getCurrentUserId(), selectedIds);
            else loader.onContentChanged();
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Question>> loader, ArrayList<Question> data) {
        int id = loader.getId();
        if (id == LOADER_ID_QUESTIONS) {
            PraxisAdapter adapter = getAdapter();
            // The loaded questions are handed to the adapter through setItems.
            adapter.setItems(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Question>> loader) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader here makes the next onActivityCreated go through onCreateLoader
        // again.
        getLoaderManager().destroyLoader(LOADER_ID_QUESTIONS);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(PreviewPraxisListFragment.this, R.string.praxis_action_detail);
        UIAction.setSubTitleText(PreviewPraxisListFragment.this, StringUtils.nullToEmpty(chapterName));
        // Clicks on the back button reach onClick, which calls onBackPressed.
        UIAction.setLeftImageButton(view, R.drawable.ic_back, PreviewPraxisListFragment.this);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(getAdapter());
    }
}
