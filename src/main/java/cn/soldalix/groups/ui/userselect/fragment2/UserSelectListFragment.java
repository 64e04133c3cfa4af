/*
 * Base page that lists users in a RecyclerView with a search bar, an optional select-all header
 * and optional voice input. The owner supplies users through setUsers or refreshUsers. Searching
 * shows a filtered copy in the adapter while the stored list stays whole, and clearing the search
 * restores it. Taps on user rows and on the select-all header go to the handlers kept in
 * BaseSelectFragment. Views are built in onViewCreated, voice input is set up in onActivityCreated
 * when the arguments enable it, and the recognizer is released in onDestroyView.
 */
package cn.soldalix.groups.ui.userselect.fragment2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.ui.userselect.UserListAdapter;
import cn.soldalix.groups.ui.userselect.listener.ItemClickHandler;
import cn.soldalix.groups.ui.userselect.util.SelectionUtils;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.groups.utils.SectionIndex;
import cn.soldalix.groups.utils.SpeechHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableRelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.util.ArrayList;
import java.util.List;

public abstract class UserSelectListFragment extends BaseSelectFragment implements SearchBar.SearchListener, BaseQuickAdapter.OnItemClickListener {


    private RecyclerView recyclerView;

    public UserListAdapter adapter;

    private SearchBar searchBar;

    /**
     * 全选  非必选
     */
    private CheckableRelativeLayout selectAllLayout;

    private boolean showValue;

    private TextView selectAllText;

    private LoadingDialog loadingDialog;

    private boolean voiceInputEnabled;

    private View rootView;

    /**
     * The full, unfiltered list; search results go only to the adapter, so this stays the source
     * for select-all, check state and clearing the search.
     */
    public List<GroupRelationInfo> userList;

    private View voiceInputView;

    @Override
    protected int popFragment() {
        // onViewCreated expects this layout to contain the recycle_view and search_bar ids.
        return R.layout.user_select_list_fragment;
    }


    private void initVoiceInput() {
        // The recognizer is prepared up front with an empty init callback, so its init result is
        // not acted on here.
        SpeechHelper.getInstance().getRecognizer(getActivity(), false, new InitListener() {
            @Override
            public void onInit(int code) {
            }
        });

        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setMessageRes(R.string.touch_blank_to_finish);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);
        // However the dialog is dismissed (a tap outside, back, or after a result), recognition
        // stops, so the dialog also serves as the stop control.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SpeechHelper.getInstance().stopRecognition();
            }
        });

        voiceInputView = searchBar.findViewById(R.id.voice_input);
        voiceInputView.setVisibility(View.VISIBLE);
        voiceInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press starts recognition; returning false leaves the event unconsumed
                // for the view's other touch handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }

                    SpeechHelper.getInstance().startRecognition(recognizerCallback);
                }
                return false;
            }
        });
    }

    /**
     * Recognizer callbacks; UI work from a result is posted with runOnUiThread.
     */
    private SpeechHelper.LoggingRecognizerListener recognizerCallback = new SpeechHelper.LoggingRecognizerListener() {
        @Override
        public void onError(SpeechError error) {
            super.onError(error);
        }

        @Override
        public void onResult(final RecognizerResult result, boolean isLast) {
            super.onResult(result, isLast);
            // appendResult returns the text gathered so far; once it is non-empty, it is delivered
            // to onVoiceResult and the dialog is dismissed, which also stops recognition.
            final String text = SpeechHelper.getInstance().appendResult(result);

            if (StringUtils.isEmpty(text)) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVoiceResult(result, text);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Hook for subclasses; the default ignores the recognized text.
     */
    protected void onVoiceResult(RecognizerResult result, String text) {

    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    public void setAllUnchecked() {
        if (selectAllLayout == null) {
            return;
        }
        selectAllLayout.setChecked(false);
        selectAllText.setText(R.string.select_all);
    }

    /**
     * position is an adapter position, which counts header rows.
     */
    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    public List<GroupRelationInfo> getUsers() {
        return userList;
    }

    protected void addSelectAllHeader() {
        // A null option, or a selection that is single or has any limit other than -1, gets no
        // header; selectAllLayout then stays null, which setAllChecked and setAllUnchecked check
        // for.
        if (getSelectOption() == null) {
            return;
        }
        if (getSelectOption().multipleSelect && getSelectOption().selectLimit == -1) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.seat_select_all_view, null);
            selectAllLayout = (CheckableRelativeLayout) view.findViewById(R.id.group);
            selectAllLayout.setCheckableChild((Checkable) view.findViewById(R.id.checkbox));
            // Clicks go to onClick, which matches the group id.
            selectAllLayout.setOnClickListener(this);
            selectAllText = (TextView) view.findViewById(R.id.text);
            adapter.addHeaderView(view);
        }
    }


    public boolean isSelectAllChecked() {
        // Requires the select-all header, since selectAllLayout is used without a null check.
        return selectAllLayout.isChecked();
    }


    public void setAllChecked() {
        if (selectAllLayout == null) {
            return;
        }
        selectAllLayout.setChecked(true);
        selectAllText.setText(R.string.un_select_all);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        if (adapter != null) {
            adapter.setNewData(userList);
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String constraint) {
        if (Utility.isNotEmpty(userList)) {
            List<GroupRelationInfo> data = new ArrayList<>();
            for (GroupRelationInfo item : userList) {
                String name = getItemName(item);
                // Case-insensitive substring match on getItemName, so "an" keeps "Anna" and "Dan";
                // items with an empty name never match, and an empty userList leaves the adapter
                // unchanged.
                if (StringUtils.isNotEmpty(name) && name.toLowerCase().contains(constraint.toLowerCase())) {
                    data.add(item);
                }
            }
            adapter.setNewData(data);

        }
    }

    protected String getItemName(GroupRelationInfo item) {
        return item.getName();
    }

    public void setUsers(List<GroupRelationInfo> userList) {
        // Before onViewCreated only the field is set; onViewCreated hands it to the new adapter.
        this.userList = userList;
        if (adapter != null) {
            adapter.setNewData(this.userList);
        }
    }

    public void refreshUsers(List<GroupRelationInfo> userList) {

        // Requires a non-null select option. The select-all state is set from showAll first, then
        // onUsersLoaded sees the new list, and only then does the adapter show it.
        if (getSelectOption().multipleSelect) {
            if (getSelectOption().showAll) {
                setAllChecked();
            } else {
                setAllUnchecked();
            }
        }

        onUsersLoaded(userList);

        setUsers(userList);
    }

    /**
     * 加载用户
     */
    public abstract void onUsersLoaded(List<GroupRelationInfo> userList);


    public void setShowValue(boolean showValue) {
        // The flag reaches the adapter only when onViewCreated creates it; here it just redraws
        // existing rows.
        this.showValue = showValue;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshItem(GroupRelationInfo groupRelationInfo) {
        // Matches by identity, not equals, and redraws every matching entry; the header count is
        // added because adapter positions include the select-all header, so data index 3 with one
        // header redraws position 4.
        if (Utility.isNotEmpty(adapter.getData())) {
            for (int i = 0; i < adapter.getData().size(); i++) {
                GroupRelationInfo item = adapter.getData().get(i);
                if (item == groupRelationInfo) {
                    notifyItemChanged(adapter.getHeaderLayoutCount() + i);
                }
            }
        }
    }

    public void addSectionIndexer(SectionIndex item) {
        int bgId;
        // Needs rootView and recyclerView from onViewCreated and a non-null select option; the
        // role types choose between two indexer backgrounds.
        if (SelectionUtils.useDefaultIndexer(getSelectOption().roleTypes)) {
            bgId = R.drawable.section_indexer;
        } else {
            bgId = R.drawable.section_indexer_class;
        }

        UIAction.setupRecyclerIndexer(rootView, R.id.indexer, bgId,
                SectionIndexerView.DEFAULT_SECTIONS, item, recyclerView).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so searchBar exists when initVoiceInput looks up the voice
        // button.
        if (voiceInputEnabled) {
            initVoiceInput();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.group) {
            // Checked goes to unchecked and reports the whole stored list through
            // onSelectionsChanged with true; unchecked goes to checked and reports it through
            // onSelectionsConfirmed. The full list is passed even while a search filter is shown,
            // and a select handler must be set.
            if (isSelectAllChecked()) {
                setAllUnchecked();
                getSelectHandler().onSelectionsChanged(getUsers(), true, this);
            } else {
                setAllChecked();
                getSelectHandler().onSelectionsConfirmed(getUsers(), this);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, voice input stays off.
        if (bundle == null) {
            return;
        }

        voiceInputEnabled = bundle.getBoolean("user_voice_input", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs whether or not voice input was enabled.
        SpeechHelper.getInstance().releaseRecognizer();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ItemClickHandler itemClickHandler = getItemClickHandler();
        // BaseQuickAdapter passes a data position here, so getItem uses it directly; section rows
        // of type 1 are ignored, and the header count is added before the handler gets it, giving
        // the adapter position that notifyItemChanged expects.
        GroupRelationInfo item = this.adapter.getItem(position);
        if (item == null) return;
        if (item.getItemType() == 1) {
            return;
        }
        if (itemClickHandler != null) {
            itemClickHandler.onItemSelected(item, this, adapter.getHeaderLayoutCount() + position);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        recyclerView = (RecyclerView) findViewInRoot(R.id.recycle_view);
        searchBar = (SearchBar) findViewInRoot(R.id.search_bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created without data; users set earlier are applied just below. The select option must
        // already be set, since the adapter keeps the value passed here.
        adapter = new UserListAdapter(null);
        adapter.setSelectOption(getSelectOption());
        adapter.setShowValue(showValue);
        if (userList != null) {
            adapter.setNewData(userList);
        }
        recyclerView.setAdapter(adapter);

        searchBar.setOnSearchListener(this);

        adapter.setOnItemClickListener(this);

        // Runs last because the header is added to the adapter created above.
        addSelectAllHeader();
    }

    @Override
    public void updateCheckState() {
        // Only rows of item type 0 whose user type is not "18" count. The first such unselected
        // row unchecks select-all and stops the loop; if none is found, the header ends checked.
        // An empty list leaves the header as it is, and without a header both calls return early.
        super.updateCheckState();
        if (Utility.isNotEmpty(userList)) {

            for (GroupRelationInfo item : userList) {
                if (!item.getIsSelect() && !"18".equals(item.getUserType()) && item.getItemType() == 0) {
                    setAllUnchecked();
                    return;
                }
                setAllChecked();
            }
        }
    }
}
