/*
 * Lets the user build an ordered list of questions and hand it back as JSON. When the activity is
 * created, it asks CategoryRequestManager for categories. The response adds one footer row per
 * category below the list and attaches QuestionAdapter, which shows the questions already chosen.
 * Tapping a footer opens the editor for that category's type under request code 1, and tapping a
 * question reopens its editor under code 2. onActivityResult then appends or replaces the returned
 * item. The confirm button returns the whole list in the "text" extra, while the back button calls
 * finishCurrent instead.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireOptionView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectQuestionFragment")
public class CategorySelectFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listView;

    private QuestionAdapter adapter;

    /**
     * Questions chosen so far, in display order; adapter rows 0 to size-1 map to these indexes. It
     * stays null until an argument or the first editor result supplies items.
     */
    private ArrayList<QuestionInfo.QuestionItem> selectedItems;

    private List<CategoryResp.Category> categories;

    /**
     * Index of the question being edited under request code 2, or -1 when none; it is reset once
     * the replacement is stored.
     */
    private int selectedIndex = -1;

    /**
     * Builds the launch intent; text is the JSON list of already chosen questions, under the same
     * "text" key that onCreate reads from its arguments.
     */
    public static Intent newIntent(Context context, String text) {
        Class cls = CategorySelectFragment.class;
        Intent intent = NormalActivity.createIntent(context, cls);
        intent.putExtra("text", text);
        return intent;
    }

    /**
     * Appends one footer row per category and tags each with its Category so onItemClick can read
     * it back, then attaches the adapter if none is set yet. setCategories runs before setAdapter
     * because ListView reads the adapter's view type count when the adapter is attached.
     */
    private void bindCategories(List<CategoryResp.Category> categories) {
        if (Utility.isNotEmpty(categories)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (CategoryResp.Category category : categories) {
                View v = inflater.inflate(R.layout.pref_item_key_a, listView, false);
                v.setTag(category);
                UIAction.setKeyLabel(v, category.getName());

                listView.addFooterView(v);
            }
        }
        // Only the first call attaches the adapter; a later call still adds footers but leaves the
        // adapter's categories as they were.
        if (listView.getAdapter() == null) {
            adapter.setCategories(categories);
            adapter.setItems(selectedItems);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Returns the chosen questions to the caller as a Gson JSON array in the "text" extra; a null
     * or empty list sends a null text rather than an empty array.
     */
    private void popFragment() {
        String text = null;
        if (Utility.isNotEmpty(selectedItems)) {
            text = GsonUtil.getGson().toJson(selectedItems);
        }

        Intent intent = new Intent();
        intent.putExtra("text", text);
        setResultAndFinish(intent);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // The request can finish after the fragment is detached, so the response is dropped then.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 1280: {
                CategoryResp resp = (CategoryResp) response.getData();
                // Code 1 marks success. Footers are built only for a non-empty list, so an empty
                // success leaves the list with no adapter and no category rows.
                if (resp != null && resp.getCode() == 1) {
                    categories = resp.getCategorys();
                    if (categories != null && !categories.isEmpty()) {
                        bindCategories(categories);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity());
        // The response to this request, with this fragment as listener, arrives in handleResponse.
        requestManager.getCategoryNewListByVersion(getCurrentUserId(), 0L, "173", true, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // A cancelled editor goes to the base handling and leaves the list unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
            case 2: {
                // Missing data, empty text or unparseable JSON each end the call without touching
                // the list or selectedIndex.
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                QuestionInfo.QuestionItem item = QuestionInfo.QuestionItem.fromJson(text);
                if (item == null) {
                    return;
                }
                // If nothing was chosen before, the adapter still holds the null list from
                // bindCategories, so the new list is handed to it before the first add.
                if (selectedItems == null) {
                    selectedItems = new ArrayList<QuestionInfo.QuestionItem>();
                    adapter.setItems(selectedItems);
                }
                // 1 adds a new question, 2 replaces the one being edited
                if (1 == requestCode) {
                    selectedItems.add(item);
                } else {
                    // A replace with no recorded index is ignored.
                    if (selectedIndex != -1) {
                        selectedItems.set(selectedIndex, item);
                        selectedIndex = -1;
                    }
                }
                adapter.notifyDataSetChanged();
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_right_img_btn:
                popFragment();
                break;
            case R.id.title_left_img_btn:
                finishCurrent();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        if (argument != null) {
            String text = argument.getString("text");
            if (StringUtils.isNotEmpty(text)) {
                // Restores an earlier selection passed in as a JSON array; without it,
                // selectedItems stays null until an editor returns.
                selectedItems = (ArrayList<QuestionInfo.QuestionItem>) Utility.parseArrayList(text, QuestionInfo.QuestionItem.class);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        String type = null;
        String title = null;
        int requestCode = 1;
        String questionJson = null;

        // Adapter rows come first and footer rows after them, so a position below the question
        // count is a chosen question. Example: with two questions, positions 0 and 1 edit them and
        // position 2 is the first category footer.
        if (selectedItems != null && position < selectedItems.size()) {
            selectedIndex = position;
            requestCode = 2;
            // Editing passes the question's JSON so the editor opens prefilled; a new question
            // passes null.
            QuestionInfo.QuestionItem item = adapter.getItem(position);
            type = item.getType();
            questionJson = item.toJson();
            title = item.getTitle();
        } else {
            CategoryResp.Category item = (CategoryResp.Category) view.getTag();
            type = item.getValue();
            title = item.getName();
        }

        // The type string picks the editor. Types "1" and "2" share the option editor and pass
        // their type along, and "11" also receives the title and the number 20. Any other type
        // shows a toast and starts nothing.
        switch (type) {
            case "1":
                intent = NormalActivity.createOptionQuestionIntent(getActivity(), "1", questionJson);
                break;
            case "2":
                intent = NormalActivity.createOptionQuestionIntent(getActivity(), "2", questionJson);
                break;
            case "3":
                intent = NormalActivity.createEssayQuestionIntent(getActivity(), questionJson);
                break;
            case "4":
                intent = NormalActivity.createType4QuestionIntent(getActivity(), questionJson);
                break;
            case "5":
                intent = NormalActivity.createScoreQuestionIntent(getActivity(), questionJson);
                break;
            case "11":
                intent = NormalActivity.createTitledQuestionIntent(getActivity(), questionJson, title, 20);
                break;
            default:
                showShortToast(R.string.publish_unsupported_temporary);
                return;
        }

        // The result comes back in onActivityResult under code 1 for a new question or code 2 for
        // an edit.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_enter_question);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        view.findViewById(R.id.empty_view);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The adapter is created here but attached only once categories arrive in bindCategories,
        // so the list shows nothing until then.
        adapter = new QuestionAdapter(getActivity());
    }

    /**
     * Renders the chosen questions with one of three layouts picked by question type, keeping a
     * holder in each row's tag.
     */
    public static class QuestionAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        /**
         * Categories from the server; their order fixes the view type numbers and their count the
         * number of view types.
         */
        private List<CategoryResp.Category> categories;

        public QuestionAdapter(Context context) {
            super(context);
        }

        /**
         * Binds the media part every layout shares; position is the 1-based number shown for the
         * question.
         */
        private void bindItem(QuestionInfo.QuestionItem item, EssayHolder holder, int position) {
            holder.mediaView.bindQuestion(item, position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            QuestionInfo.QuestionItem item = getItem(position);
            // The layout follows the question's own type number. Types with no case here fall
            // through and return convertView unchanged.
            String type = item.getType();
            switch (type) {
                case "1":
                case "2": {
                    OptionHolder holder = null;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_single_item, parent, false);
                        holder = new OptionHolder();
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.optionView = (QuestionnaireOptionView) convertView.findViewById(R.id.options_view);
                        convertView.setTag(holder);
                    } else {
                        // The cast depends on getItemViewType keeping rows of different categories
                        // apart, so a recycled view here was built by this same branch.
                        holder = (OptionHolder) convertView.getTag();
                    }
                    // position + 1 is the number shown, so the first row reads as question 1.
                    bindItem(item, holder, position + 1);
                    holder.optionView.setOptionInfos(item.getOptions());
                }
                break;
                case "3":
                case "4":
                case "11": {
                    EssayHolder holder = null;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_essay_item, parent, false);
                        holder = new EssayHolder();
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (EssayHolder) convertView.getTag();
                    }
                    bindItem(item, holder, position + 1);
                }
                break;
                case "5": {
                    MediaScoreHolder holder = null;
                    if (convertView == null) {
                        holder = new MediaScoreHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_score_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.gridView = (MemberGridExtGridView) convertView.findViewById(R.id.grid);
                        holder.gridView.setInScrollContainer(true);
                        convertView.setTag(holder);
                    } else {
                        holder = (MediaScoreHolder) convertView.getTag();
                    }
                    bindItem(item, holder, position + 1);
                    List<QuestionInfo.QuestionOption> options = item.getOptions();
                    if (options != null && !options.isEmpty()) {
                        // The first option's start value sets how many score cells appear,
                        // labelled from 1. Example: a start value of 5 gives cells 1 to 5.
                        int num = options.get(0).getStartValue();
                        // A new grid adapter is built on every bind, so a recycled row never keeps
                        // the previous question's count.
                        ScoreGridAdapter adapter = new ScoreGridAdapter(num);
                        holder.gridView.setVisibility(View.VISIBLE);
                        holder.gridView.setMembers(adapter);
                        holder.gridView.refresh();
                    } else {
                        // With no options the grid is hidden.
                        holder.gridView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            QuestionInfo.QuestionItem item = getItem(position);
            // The view type is the index of the category whose value matches the question's type.
            if (categories != null && item.getType() != null) {
                for (int i = 0; i < categories.size(); i++) {
                    if (item.getType().equals(categories.get(i).getValue())) {
                        return i;
                    }
                }
            }
            // A type with no matching category, or any type before categories are set, is reported
            // as IGNORE_ITEM_VIEW_TYPE, which ListView does not recycle.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns indexes below this count; the count is 0 before
            // setCategories.
            return categories == null ? 0 : categories.size();
        }

        public void setCategories(List<CategoryResp.Category> categories) {
            this.categories = categories;
        }

        /**
         * Holds the media view every layout has; the two subclasses add the option view and the
         * score grid, so bindItem accepts all three holders.
         */
        public static class EssayHolder {
            QuestionnaireMediaView mediaView;
        }

        public static class OptionHolder extends EssayHolder {
            QuestionnaireOptionView optionView;
        }

        public static class MediaScoreHolder extends EssayHolder {
            MemberGridExtGridView gridView;
        }
    }

    /**
     * Grid adapter showing count numbered cells; each item is simply its position.
     */
    private static class ScoreGridAdapter extends MemberGridAdapter {

        int count;

        public ScoreGridAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int i) {
            ScoreHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.score_item, parent, false);
                holder = new ScoreHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.score_text);
                convertView.setTag(holder);
            } else {
                holder = (ScoreHolder) convertView.getTag();
            }
            // Cells are labelled from 1, so index i shows i + 1.
            holder.textView.setText(String.valueOf(i + 1));
            return convertView;
        }

        private class ScoreHolder {
            TextView textView;
        }
    }
}
