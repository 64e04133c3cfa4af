/*
 * Edits the list of clock-in questions held in memory and hands it back to the caller. onCreate
 * reads the "json" argument, onActivityCreated parses it into questions and requests the category
 * list, and handleResponse stores those categories for the picker. The footer row opens a picker
 * whose choice launches a blank question editor, and addContentFromResult appends the result.
 * Tapping a listed question opens its editor, and updateContentFromResult replaces or removes it
 * at selectedPosition. The questions list is shared by the adapter and both result handlers, and
 * confirming returns it through setResultObject.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.MenuPickerDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Description :打卡内容
 */
@FragmentName("SelectClockContentFragment")
public class ClockContentFragment extends PrefListFragment {
    /**
     * Renders the questions; both result handlers push the updated list into it with setItems and
     * notifyDataSetChanged.
     */
    private QuestionnaireAdapter adapter;
    /**
     * Built on first use from the categories present at that moment, then reused; closed in
     * onDestroy.
     */
    private MenuPickerDialog categoryPicker;
    /**
     * Filled by the response with request id 1280; while it is null or empty the add row does
     * nothing.
     */
    private ArrayList<CategoryResp.Category> categories;
    /**
     * Backing list for the adapter and the value returned on confirm; stays null when no argument
     * JSON was parsed and nothing has been added yet.
     */
    private List<QuestionInfo.QuestionItem> questions;
    /**
     * Compared with the picker item ids, which are the category values parsed as integers.
     */
    private static final int TYPE_CODE_1 = Integer.parseInt("1");
    private static final int TYPE_CODE_2 = Integer.parseInt("2");
    private static final int TYPE_CODE_3 = Integer.parseInt("3");
    private static final int TYPE_CODE_5 = Integer.parseInt("5");
    private static final int TYPE_CODE_4 = Integer.parseInt("4");
    /**
     * Index into questions of the row last tapped, read by updateContentFromResult when the editor
     * returns.
     */
    private int selectedPosition;
    /**
     * Raw question-list JSON from the "json" argument, parsed in onActivityCreated once the
     * adapter exists.
     */
    private String json;
    /**
     * Receives results from editors opened for an existing question.
     */
    private BaseFragment.ResultCallback editResultListener = new ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            updateContentFromResult(data);
        }
    };
    /**
     * Receives results from editors opened for a new question.
     */
    private BaseFragment.ResultCallback addResultListener = new ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            addContentFromResult(data);
        }
    };

    private void showCategoryPicker() {
        // Returns silently until the category response has arrived with at least one category.
        if (Utility.isEmpty((Collection<?>) categories)) {
            return;
        }
        if (categoryPicker == null) {
            categoryPicker = MenuPickerDialog.create(getActivity());
            for (CategoryResp.Category category : categories) {
                // Each category value must be an integer string, or Integer.parseInt throws; that
                // number becomes the item id passed to openContentEditor.
                categoryPicker.addItem(Integer.parseInt(category.getValue()), category.getName());
            }
            categoryPicker.setOnItemSelectedListener(new MenuPickerDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuPickerDialog picker, MenuPickerDialog.MenuItem data) {
                    int typeCode = data.getId();
                    openContentEditor(typeCode);
                }
            });
        }
        categoryPicker.show();
    }

    /**
     * Maps a picked id to a blank editor: 1 and 2 open the choice editor with that type string, 3
     * the essay editor, 5 the score editor and 4 the data-collection editor; any other id returns
     * without opening anything.
     */
    private void openContentEditor(int typeCode) {
        Intent intent;
        if (typeCode == TYPE_CODE_1) {
            intent = NormalActivity.createChoiceQuestionIntent(getActivity(), "1", null);
            // Choice, essay and score editors get show_image_icon=false; the data-collection
            // editor gets no such extra.
            hideImageIcon(intent);
        }  else if (typeCode == TYPE_CODE_2) {
            intent = NormalActivity.createChoiceQuestionIntent(getActivity(), "2", null);
            hideImageIcon(intent);
        } else if (typeCode == TYPE_CODE_3) {
            intent = NormalActivity.createEssayQuestionIntent(getActivity(), (String) null);
            hideImageIcon(intent);
        } else if (typeCode == TYPE_CODE_5) {
            intent = NormalActivity.createScoreQuestionIntent(getActivity(), (String) null);
            hideImageIcon(intent);
        } else if (typeCode == TYPE_CODE_4) {
            intent = ClockDataCollectionFragment.newIntent(getActivity(), null);
        } else {
            return;
        }
        // The result comes back to addResultListener, which appends the new question.
        startActivityWithCallback(intent, 16386, addResultListener);
    }

    /**
     * The string passed as sendType is stored under "json", the key onCreate reads and
     * onActivityCreated parses as the initial question list.
     */
    public static Intent createIntent(Context context, String sendType) {
        return NormalActivityIntents.createIntent(context, ClockContentFragment.class)
                .putExtra("json", sendType);
    }


    /**
     * Returns without change when the editor sent no data, an empty "text" extra, or JSON that
     * QuestionItem.fromJson does not turn into an item.
     */
    private void addContentFromResult(Intent data) {
        if (data == null) {
            return;
        }
        String jsonStr = data.getStringExtra("text");
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }
        QuestionInfo.QuestionItem info = QuestionInfo.QuestionItem.fromJson(jsonStr);
        if (null == info) {
            return;
        }
        // Created on the first add when no initial list was parsed, so the adapter and the confirm
        // result share this one list.
        if (questions == null) {
            questions = new ArrayList<>();
        }
        questions.add(info);
        adapter.setItems(questions);
        adapter.notifyDataSetChanged();

    }

    private void updateContentFromResult(Intent data) {
        if (data == null) {
            return;
        }
        // A deleted flag removes the tapped question; otherwise the returned JSON replaces it in
        // place.
        boolean noData = data.getBooleanExtra("IS_DELETED", false);
        if (noData) {
            questions.remove(selectedPosition);
        } else {
            String jsonStr = data.getStringExtra("text");
            if (StringUtils.isEmpty(jsonStr)) {
                return;
            }
            QuestionInfo.QuestionItem info = QuestionInfo.QuestionItem.fromJson(jsonStr);
            if (null == info) {
                return;
            }
            // Removing and inserting at the same index keeps the order; editing the second row
            // removes index 1 and puts the new item back at index 1.
            questions.remove(selectedPosition);
            questions.add(selectedPosition, info);
            adapter.setItems(questions);
        }
        adapter.notifyDataSetChanged();
    }

    private void hideImageIcon(Intent it) {
        it.putExtra("show_image_icon", false);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on header rows give a negative index and are ignored.
        if (parent instanceof ListView) {
            int headCount = ((ListView) parent).getHeaderViewsCount();
            int index = position - headCount;
            if (index < 0) {
                return;
            }
        }
        // Subtracting one matches the single header added in onViewCreated: list position 1
        // becomes questions index 0.
        selectedPosition = position - 1;
        QuestionInfo.QuestionItem item = (QuestionInfo.QuestionItem) parent.getItemAtPosition(position);
        // Rows with no item, such as the footer added without data, return here.
        if (item == null) {
            return;
        }
        Intent intent = null;
        String type = item.getType();
        // Existing data-collection items are recognised by type "10", while the picker uses id 4
        // for a new one; unknown types open nothing.
        if ("1".equals(type) || "2".equals(type)) { // 1:单选 2:多选
            intent = NormalActivity.createChoiceQuestionIntent(getActivity(), type, item.toJson());
            hideImageIcon(intent);
        } else if ("3".equals(type)) { // 3:文字题
            intent = NormalActivity.createEssayQuestionIntent(getActivity(), item.toJson());
            hideImageIcon(intent);
        } else if ("5".equals(type)) { // 5, 计分题
            intent = NormalActivity.createScoreQuestionIntent(getActivity(), item.toJson());
            hideImageIcon(intent);
        }  else if ("10".equals(type)) { // 10, 数据采集
            intent = ClockDataCollectionFragment.newIntent(getActivity(), item.toJson());
        } else {
            return;
        }

        // The editor receives the item's current JSON and reports back to editResultListener.
        startActivityWithCallback(intent, 36867, editResultListener);
    }
    @Override
    protected void handleResponse(Response response) {
        // Only request id 1280 is treated as the category list; every other response goes to the
        // base class.
        if (response.getRequestInfo().getRequestId() != 1280) {
            super.handleResponse(response);
        } else {
            dismissProgress();

            Object object = response.getData();
            //把请求结果转换为实体类
            CategoryResp categoryResp = (CategoryResp) object;
            // A null payload leaves categories unchanged, so the picker stays unavailable.
            if (null == categoryResp) {
                return;
            }
            categories = categoryResp.getCategories();
        }

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        adapter = new QuestionnaireAdapter(getActivity());
        listView.setAdapter(adapter);
        // 添加预留的选项
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The footer row gets id custom_id, which onClick uses to open the category picker.
        View addView = inflater.inflate(R.layout.pref_item, listView, false);
        UIAction.bindRightAlignedClickItem(addView, R.id.item, R.string.add_clock_content, this);
        addView.setId(R.id.custom_id);
        listView.addFooterView(addView);
        View headerView = inflater.inflate(R.layout.list_section_item, listView, false);
        UIAction.setSectionTitleRes(headerView, R.string.add_clock_hint);
        listView.addHeaderView(headerView);
        UIAction.setTitleRes(this, R.string.clock_content);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The category response arrives later in handleResponse, so tapping the add row before
        // then does nothing.
        new CategoryRequestManager(getAppContext())
                .getCategoryListDefault(getCurrentUserId(),
                        0L,
                        "274",
                        getWeakListener());

        // An absent or empty argument leaves questions null until the first add.
        if (StringUtils.isNotEmpty(json)) {

            questions = Utility.parseArrayList(json, QuestionInfo.QuestionItem.class);
            if (Utility.isNotEmpty(questions)) {
                adapter.setItems(questions);
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected boolean isItemClickEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return -1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stores the string; parsing waits for onActivityCreated because the adapter is
        // created in onViewCreated.
        json = getArguments().getString("json");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.custom_id) {
            showCategoryPicker();

        } else if (id == R.id.title_right_img_btn) {
            // Confirming with no questions shows a hint instead of returning an empty result.
            if (Utility.isEmpty((Collection<?>) questions)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.clock_content));
            } else {
                setResultObject(questions);
            }
        }else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the picker dialog if it was ever created.
        if (categoryPicker != null) {
            categoryPicker.dismiss();
        }
    }

}
