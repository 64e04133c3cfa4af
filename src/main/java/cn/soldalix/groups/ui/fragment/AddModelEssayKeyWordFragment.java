/*
 * Lets the user build a list of keyword tags for a model essay. Tags fetched from the server
 * appear as toggleable chips in allTagView, typed text drives a paged search whose results fill
 * listView, and every chosen keyword becomes a chip in addTagView. addKeyword and removeKeyword
 * keep three things in step: selectedItems, whose positions match the children of addTagView;
 * selectedTags, the plain strings handed back; and the selected state of the allTagView chips,
 * whose positions match allTags. The starting selection arrives as a JSON string list under the
 * argument "text", and the confirm button returns the current list under the same key.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;
import cn.soldalix.groups.ui.view.keywordview.KeywordItem;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

/**
 * 功 能: 添加范文关键词
 */
@FragmentName("AddModelEssayKeyWordFragment")
public class AddModelEssayKeyWordFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MGSwipeRefreshListView.RefreshListener {

    /**
     * Server tag list after empty-entry removal and de-duplication; position j matches child j of
     * allTagView, which the add and remove paths rely on when they toggle chips by index.
     */
    private List<String> allTags;
    private ScrollView scrollView;
    private View rootView;
    private FlowLayout allTagView;
    private FlowLayout addTagView;
    private EditText editText;
    private MGSwipeRefreshListView listView;
    /**
     * One entry per chip in addTagView, in the same order, so removeKeyword can drop the chip and
     * the item at the same index. Created in onViewCreated and nulled in onDestroyView.
     */
    private ArrayList<KeywordItem> selectedItems;
    private WordListAdapter wordAdapter;
    /**
     * Query and paging position of the last search, reused by onLoadMore for the next page; cursor
     * is "" for a fresh search and null after clearResults.
     */
    private String keyword;
    private String cursor;
    private MessageManager messageManager;
    /**
     * The in-flight search call, cancelled before each new search, in clearResults and in
     * onDestroyView.
     */
    private Call<SearchResultResp> request;
    /**
     * Keywords returned to the caller; seeded from the "text" argument and null until then or
     * until addKeyword creates it.
     */
    private List<String> selectedTags;
    /**
     * Height tracking for the chip area: baseHeight is the root height when the first chip is
     * added, and maxHeight, fixed once from the first positive growth, caps the scroll view.
     */
    private int baseHeight;
    private int maxHeight;
    private int extraHeight;
    private boolean maxHeightSet;
    /**
     * Search results bound to wordAdapter; emptied when the query is cleared and replaced when a
     * first page arrives.
     */
    private ArrayList<String> results;

    /**
     * Inflates one chip per allTags entry, in order, so chip j stays aligned with allTags.get(j).
     * Chips whose text is already in selectedTags start selected, which covers keywords
     * preselected before the tag list arrived.
     */
    private void renderAllTags() {
        if (allTags != null && !allTags.isEmpty()) {
            for (int i = 0; i < allTags.size(); i++) {
                final TextView tagView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.key_word_tag_item_view,
                        allTagView, false);
                tagView.setText(allTags.get(i));
                if (selectedTags != null && !selectedTags.isEmpty() && selectedTags.contains(allTags.get(i))) {
                    tagView.setSelected(true);
                }
                final int index = i;
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flip first, then disarm any added chip; the new state decides add or
                        // remove. addKeyword gets false and this chip's index, so a later
                        // removeKeyword unselects exactly this chip.
                        tagView.setSelected(!tagView.isSelected());
                        deselectAll();
                        if (tagView.isSelected()) {
                            boolean added = addKeyword(allTags.get(index), false, index);
                            tagView.setSelected(added);
                        } else {
                            removeKeyword(allTags.get(index));
                        }
                    }
                });

                allTagView.addView(tagView);
            }
        }
    }

    /**
     * Lets the scroll view wrap its content until the measured root height reaches maxHeight; from
     * then on it is pinned at maxHeight and scrolled to the bottom so the newest chip stays in
     * view. A maxHeight of 0 means no cap has been learned yet, so content always wraps.
     */
    private void updateScrollHeight(int measuredHeight) {
        if (scrollView == null) {
            return;
        }

        if (maxHeight == 0 || measuredHeight < maxHeight) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
            scrollView.setLayoutParams(params);
            // Posted so the scroll runs after a layout pass has applied the new params.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * If the keyword already has an item, that item is updated and no chip is added; otherwise a
     * new item and chip are appended. When fromAllTags is true, matching allTagView chips are
     * found and selected by text because no index is known; when false, tagViewIndex names the
     * chip. Always returns true.
     */
    private boolean addKeyword(String keyword, boolean fromAllTags, int tagViewIndex) {
        int i = indexOfKeyword(keyword);
        if (i >= 0) {
            KeywordItem item = selectedItems.get(i);
            item.fromAllTags = false;
            item.tagIndex = i;
            return true;
        }

        // The new chip is inserted at this index, equal to the item's position, which keeps
        // selectedItems and addTagView aligned.
        int index = selectedItems.size();
        KeywordItem item = new KeywordItem();
        item.text = keyword;
        item.fromAllTags = fromAllTags;
        item.tagIndex = tagViewIndex;
        selectedItems.add(item);

        if (fromAllTags) {
            if (allTags != null && !allTags.isEmpty()) {
                for (int j = 0; j < allTags.size(); j++) {
                    if (StringUtils.isEqual(allTags.get(j), keyword)) {
                        allTagView.getChildAt(j).setSelected(true);
                    }
                }
            }
        }

        // selectedTags is null when no argument was given; the contains check keeps it free of
        // duplicates.
        if (selectedTags == null) {
            selectedTags = new ArrayList<>();
        }
        if (!selectedTags.contains(keyword)) {
            selectedTags.add(keyword);
        }

        final TextView tagView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.key_word_tag_add_item,
                addTagView, false);
        item.tagView = tagView;
        tagView.setText(keyword);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tagView.isSelected()) {
                    deselectAll();
                    CharSequence text = tagView.getText();
                    // The appended marker shows the chip is armed; deselectAll restores the plain
                    // text, and a second tap on an armed chip removes the keyword.
                    text = String.valueOf(text) + "  X";
                    tagView.setText(text);
                    tagView.setSelected(true);
                } else {
                    removeKeyword(keyword);
                }
            }
        });
        addTagView.addView(tagView, index);

        // Measured height comes from the last layout pass, so at the first chip baseHeight is the
        // root height without that chip. Example: baseHeight 600 and a later add measures 680, so
        // extraHeight is 80 and maxHeight becomes 600 + 2 * 80 = 760. Until a cap is set, emptying
        // the list and adding again re-reads baseHeight.
        if (maxHeight <= 0) {
            if (index == 0) {
                baseHeight = rootView.getMeasuredHeight();
            }
            extraHeight = rootView.getMeasuredHeight() - baseHeight;
            if (!maxHeightSet && extraHeight > 0) {
                maxHeight = baseHeight + 2 * extraHeight;
                maxHeightSet = true;
            }
        }

        updateScrollHeight(rootView.getMeasuredHeight());
        return true;
    }

    /**
     * Finds the first item with this exact text, removes the chip at the same index, drops it from
     * selectedItems and selectedTags, and unselects the related allTagView chip: by stored
     * tagIndex when fromAllTags is false, by text match otherwise. Does nothing when no item
     * matches; keyword must be non-null.
     */
    private void removeKeyword(String keyword) {
        int size = selectedItems.size();
        for (int i = 0; i < size; i++) {
            KeywordItem item = selectedItems.get(i);
            if (keyword.equals(item.text)) {
                addTagView.removeViewAt(i);
                selectedItems.remove(i);
                selectedTags.remove(keyword);
                if (!item.fromAllTags) {
                    if (allTags != null && !allTags.isEmpty()) {
                        // getChildAt returns null for an index outside the children, which this
                        // check skips.
                        if (allTagView != null && allTagView.getChildAt(item.tagIndex) != null) {
                            allTagView.getChildAt(item.tagIndex).setSelected(false);
                        }
                    }
                } else {
                    if (allTags != null && !allTags.isEmpty()) {
                        for (int j = 0; j < allTags.size(); j++) {
                            if (StringUtils.isEqual(allTags.get(j), item.text)) {
                                allTagView.getChildAt(j).setSelected(false);
                            }
                        }
                    }
                }

                updateScrollHeight(rootView.getMeasuredHeight());
                return;
            }
        }
    }

    /**
     * Linear, case-sensitive scan of selectedItems by text; returns -1 when absent.
     */
    private int indexOfKeyword(String keyword) {
        int size = selectedItems.size();
        for (int i = 0; i < size; i++) {
            KeywordItem item = selectedItems.get(i);
            if (keyword.equals(item.text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Limits input by a weighted length: characters below 128 count 1 and all others count 2,
     * measured over the whole text against maxLength. The limit is in these units, so the toast
     * reports maxLength/2, the number of two-unit characters that fit.
     */
    private class KeywordLengthFilter implements InputFilter {

        private int asciiLimit = 128;
        private int maxLength;

        public KeywordLengthFilter(int max) {
            this.maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // First pass weighs the existing text and stops once the budget is exceeded; if it
            // already is, the prefix of dest before the character that crossed the limit is
            // returned in place of the input.
            int count = 0;
            int i = 0;
            for (; count <= maxLength && i < dest.length(); i++) {
                if (dest.charAt(i) < asciiLimit) {
                    count++;
                } else {
                    count = count + 2;
                }
            }
            if (count > maxLength) {
                return dest.subSequence(0, i - 1);
            }

            // Second pass adds input characters until the budget is crossed and drops the one that
            // crossed it. Example with 20: existing text weighs 18 and the input is "xyz"; x gives
            // 19, y 20, z 21, the loop ends at i = 3, i-- makes it 2, and "xy" is kept with a
            // toast.
            for (i = 0; count <= maxLength && i < source.length(); i++) {
                if (source.charAt(i) < asciiLimit) {
                    count++;

                } else {
                    count = count + 2;
                }
            }
            if (count > maxLength) {
                showShortToast(getString(R.string.input_limit_tip, maxLength/2));
                i--;
            }

            return source.subSequence(0, i);
        }
    }

    /**
     * Cancels any call still running, stores keyword for onLoadMore and starts a search from
     * cursor; the reply comes back through handleResponse.
     */
    private void requestSearch(String keyword, String cursor) {
        if (messageManager == null) {
            messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        if (null != request) {
            request.cancel();
        }
        this.keyword = keyword;
        ensureHandler();
        request = messageManager.getModelEssayTagLists2(getCurrentUserId(), keyword, cursor,
                new WeakRefResponseListener(this));
    }

    /**
     * A fresh search passes an empty cursor, while onLoadMore passes the stored one.
     */
    private void searchKeyword(String text) {
        if (null != request) {
            request.cancel();
        }
        requestSearch(text, "");
    }

    private WordListAdapter getWordAdapter() {
        if (wordAdapter == null) {
            wordAdapter = new WordListAdapter(getActivity());
        }
        return wordAdapter;
    }

    /**
     * Resets the search state: forgets the cursor, cancels the call, turns load-more off, empties
     * results and hides the list. Runs when the trimmed input becomes empty.
     */
    private void clearResults() {
        cursor = null;
        if (null != request) {
            request.cancel();
        }
        listView.resetLoadMore();
        listView.setCanLoadMore(false);
        if (results != null) {
            results.clear();
        }
        BaseListAdapter2<String> adapter = getWordAdapter();
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
    }

    /**
     * Disarms every added chip, restoring its text without the X marker.
     */
    private void deselectAll() {
        for (KeywordItem item : selectedItems) {
            item.tagView.setSelected(false);
            item.tagView.setText(item.text);
        }
    }


    /**
     * 加载所有的标签
     */
    private void loadAllTags() {
        ensureHandler();
        MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        // Empty keyword and cursor; the reply is handled in handleResponse, which replaces allTags
        // and renders the chips.
        messageManager.searchModelEssayTags(getCurrentUserId(), "", "", new WeakRefResponseListener(this));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_model_essay_key_word_view, container, false);
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        requestSearch(keyword, cursor);
    }

    /**
     * Ignores replies once the fragment is detached. One request id carries the full tag list and
     * another the search pages; other ids go to the base class. Only replies with code 1 are
     * applied.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        if (requestId == 1067) {

            SearchResultResp resp = (SearchResultResp) response.getData();
            if (resp != null && (resp.getCode() == 1)) {
                allTags = resp.getKeyWords();
                if (allTags == null || allTags.isEmpty()) {
                    return;
                }
                // List.remove(Object) drops only the first empty entry; the set then removes
                // duplicates while keeping first-seen order, e.g. [a, b, a] becomes [a, b].
                allTags.remove("");
                Set<String> set = new HashSet<>();
                List<String> newList = new ArrayList<>();
                for (String string : allTags) {
                    if (set.add(string)) {
                        newList.add(string);
                    }
                }
                allTags.clear();
                allTags.addAll(newList);
                renderAllTags();
            }

        } else if(requestId == 1069) {

            SearchResultResp resp = (SearchResultResp) response.getData();
            if (resp != null && (resp.getCode() == 1)) {

                // The list is shown as soon as a successful page arrives, even an empty one.
                listView.setVisibility(View.VISIBLE);
                List<String> newList = resp.getKeyWords();
                // An empty page ends paging; on the first page it also empties the old results so
                // a query with no matches shows an empty list.
                if (newList == null || newList.isEmpty()) {
                    listView.setNoMore("");
                    listView.setLoadMoreVisible(false);
                    if (r.getPage() == 0 && results != null) {
                        results.clear();
                        getWordAdapter().notifyDataSetChanged();
                    }
                    return;
                }
                // The page reported by the server becomes the cursor for the next onLoadMore.
                if (resp.getCurrentPage() != null) {
                    cursor = String.valueOf(resp.getCurrentPage());
                }

                listView.resetLoadMore();
                // Fewer than 20 items marks the last page and turns load-more off; a full page of
                // 20 keeps it on. Page 0 replaces results, later pages append.
                if (newList.size() < 20) {
                    listView.setCanLoadMore(false);
                    listView.setNoMore(null);
                } else {
                    listView.setCanLoadMore(true);
                }
                if (results == null) {
                    results = new ArrayList<>();
                }
                if (r.getPage() == 0) {
                    results.clear();
                }
                results.addAll(newList);
                BaseListAdapter2<String> adapter = getWordAdapter();
                adapter.setItems(results);
                adapter.notifyDataSetChanged();

            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Pull-to-refresh is turned off in onViewCreated, so nothing is done here.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAllTags();
        // Posted so it runs after the pending layout, giving rootView a measured height when
        // addKeyword reads it for the height cap.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (selectedTags != null && !selectedTags.isEmpty()) {
                    for (int i = 0; i < selectedTags.size(); i++) {
                        if (!StringUtils.isEmpty(selectedTags.get(i))) {
                            // Matched against allTags by text, since allTags may not be loaded yet.
                            addKeyword(selectedTags.get(i), true, -1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.title_right_img_btn:
                // Serialises selectedTags as a JSON array under "text", the same key and format
                // onCreate reads, so the caller can pass it back in.
                Gson gson = new Gson();
                String json = gson.toJson(selectedTags);
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("text", json);
                setResultAndFinish(intent);
                break;

            case R.id.root_view:
                // A tap on the background first disarms any armed chip, then commits the trimmed
                // input as a keyword if it is new. Clearing the field afterwards also clears the
                // search list through the text watcher.
                if (addTagView != null) {
                    int childCount = addTagView.getChildCount();
                    if (childCount > 0) {
                        for (int index = 0; index < childCount; index++) {
                            View view = addTagView.getChildAt(index);
                            if (view != null) {
                                if (view.isSelected()) {
                                    deselectAll();
                                }
                            }
                        }
                    }
                }
                String key = editText.getEditableText().toString().trim();
                if (key.length() > 0) {
                    if (indexOfKeyword(key) < 0) {
                        addKeyword(key, true, -1);
                    }
                    editText.setText("");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; a JSON list of strings under "text" becomes the initial
        // selectedTags, which onActivityCreated turns into chips.
        String string = getArguments().getString("text");
        if (!StringUtils.isEmpty(string)) {
            Gson g = new Gson();
            selectedTags = g.fromJson(string, new TypeToken<List<String>>() {
            }.getType());
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending call and drops the lists and cursor; onViewCreated recreates
        // selectedItems and results, but selectedTags is dropped too.
        super.onDestroyView();
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (selectedTags != null) {
            selectedTags.clear();
            selectedTags = null;
        }
        if (results != null) {
            results.clear();
            results = null;
        }
        cursor = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME Done action commits the trimmed text like a background tap, without the disarm
        // step, and returns true to consume it; other actions return false.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                String key = editText.getEditableText().toString().trim();
                if (key.length() > 0) {
                    if (indexOfKeyword(key) < 0) {
                        addKeyword(key, true, -1);
                    }
                    editText.setText("");
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adds the tapped search result; addKeyword leaves an existing keyword in place. Clearing
        // the input then hides the list through clearResults.
        String keyword = (String) parent.getItemAtPosition(position);
        if (StringUtils.isEmpty(keyword)) {
            return;
        }
        addKeyword(keyword, true, -1);
        editText.setText("");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.publish_model_essay_key_word);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        rootView = view.findViewById(R.id.root_view);
        rootView.setOnClickListener(this);


        allTagView = (FlowLayout) view.findViewById(R.id.all_tag_view);
        addTagView = (FlowLayout) view.findViewById(R.id.add_tag_view);
        editText = (EditText) view.findViewById(R.id.add_edit);
        // Budget of 20 units: 20 ASCII characters or 10 two-unit characters.
        editText.setFilters(new InputFilter[]{new KeywordLengthFilter(20)});
        editText.setOnEditorActionListener(this);
        // Each change starts a new search for the trimmed text; an empty field clears and hides
        // the list instead.
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (text.trim().length() < 1) {
                    clearResults();
                    return;
                }
                searchKeyword(text);
            }
        });

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        // Refresh stays off, and load-more stays off until handleResponse sees a full page.
        listView.setCanRefresh(false);
        listView.setCanLoadMore(false);
        listView.setNoMore("");
        listView.setLoadMoreVisible(false);

        listView.setOnRefreshListener(this);
        if (listView.getFooterLoadingView() != null) {
            UIAction.setBackgroundKeepPadding(listView.getFooterLoadingView(), R.drawable.bg_pref_item_drak_divider);
        }

        if (results == null) {
            results = new ArrayList<>();
        }
        // The adapter is bound to results here; the list stays hidden until a search reply
        // arrives.
        WordListAdapter adapter = getWordAdapter();
        adapter.setItems(results);
        listView.setAdapter(adapter);
        if (results.isEmpty()) {
            listView.setVisibility(View.GONE);
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Renders search results as rows; each row keeps its views in a ViewHolder stored as the
     * view's tag, so recycled rows skip findViewById.
     */
    private class WordListAdapter extends BaseListAdapter2<String> {

        public WordListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = getInflater().inflate(R.layout.pref_item, parent, false);
                holder.itemView = convertView.findViewById(R.id.item);
                holder.keyText = (TextView) convertView.findViewById(R.id.key);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String key = getItem(position);

            holder.keyText.setText(StringUtils.toDisplayText(key));

            UIAction.setBackgroundKeepPadding(holder.itemView, R.drawable.bg_pref_item_drak_divider);
            return convertView;
        }

        class ViewHolder {

            TextView keyText;
            View itemView;

        }
    }

}
