/*
 * Edits a group's list of server IP entries, each held as a category whose name and value follow
 * the text of one row's edit box. onActivityCreated requests the list, and response 1280 shows it
 * followed by one blank row; focusing the last row appends another blank row. Deleting a saved row
 * sends one edit with status "d", while the OK button sends the whole list minus blank unsaved
 * rows. Both answers are handled as response 1284, and the deleting flag, set just before each
 * request, tells them apart: a delete removes the row, a save closes the screen.
 */
package app.evrovex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@FragmentName("EvroVexBaseIpSettingFragmeng")
public class EvroVexIpSettingFragment extends BaseListFragment<CategoryResp.Category> implements View.OnFocusChangeListener {

    private CategoryRequestManager requestManager;
    private String groupNumber;
    private int queryType;
    /**
     * Row to drop when the delete answer arrives; it is the position captured at click time and is
     * not looked up again.
     */
    private int pendingPosition;
    /**
     * True while a single-row delete is in flight; handleResponse reads it for request 1284, and
     * onRightImageClicked resets it to false before a list save.
     */
    boolean deleting = false;

    /**
     * The blank row already carries the group and the category type, so once the user types into
     * it onRightImageClicked can send it as a new entry.
     */
    private void addEmptyCategory() {
        CategoryResp.Category category = new CategoryResp.Category();
        category.setGroupId(groupNumber);
        category.setType(getCategoryType());
        adapter.addData(category);
    }

    /**
     * These keys match the ones onViewCreated reads from its arguments; a missing queryType reads
     * as 0 there, which selects type "228".
     */
    public static final Intent newIntent(Context context, String groupNumber, int type) {
        Intent intent = TitleBarFragment.newNormalIntent(context, EvroVexIpSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("queryType", type);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_edit_del;
    }

    public void removeItem(int position) {
        adapter.remove(position);
    }

    /**
     * queryType 0 maps to "228" and any other value to "227"; the same string goes into the load
     * request, every new blank row and both edit requests, so all of them address one category
     * type.
     */
    public String getCategoryType() {
        return queryType == 0 ? "228" : "227";
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category category) {
        super.convertItem(holder, category);
        holder.addOnClickListener(R.id.del);
        EditText editText = holder.getView(R.id.edit);
        editText.setHint(R.string.please_input_new_ip);
        // The bound adapter position is stored under a keyed tag so onFocusChange can tell whether
        // this box belongs to the last row.
        editText.setTag(R.id.position, Integer.valueOf(holder.getAdapterPosition()));
        editText.setOnFocusChangeListener(this);
        // A row whose value is exactly "1" is read-only: its delete button is hidden and its edit
        // box disabled.
        boolean enable = !"1".equals(category.getValue());
        holder.setVisible(R.id.del, enable);
        editText.setEnabled(enable);
        // The view's untagged slot holds its watcher, so a recycled view reuses one watcher
        // instead of gaining another listener on every bind.
        CategoryTextWatcher textWatcher = (CategoryTextWatcher) editText.getTag();
        if (null == textWatcher) {
            textWatcher = new CategoryTextWatcher();
            editText.setTag(textWatcher);
            editText.addTextChangedListener(textWatcher);
        }
        // The watcher is detached during setText, so the change fired by setText lands on neither
        // this row's category nor the one the recycled view held before. It is rebound afterwards.
        textWatcher.setCategory(null);
        editText.setText(StringUtils.emptyIfNull(category.getName()));
        textWatcher.setCategory(category);
    }

    @Override
    protected void handleResponse(Response response) {
        super.handleResponse(response);
        // 1280 answers the list load; 1284 is handled for both delete and save, which the deleting
        // flag tells apart.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1280: {
                CategoryResp resp = (CategoryResp) response.getData();
                ArrayList<CategoryResp.Category> list = resp.getCategorys();
                adapter.setNewData(list);
                // A blank row follows the loaded entries, so there is somewhere to type a new IP
                // even when the loaded list is empty.
                addEmptyCategory();
                break;
            }
            case 1284: {
                dismissProgress();
                if (deleting) {
                    removeItem(pendingPosition);
                } else {
                    finishCurrent();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        deleting = false;
        ArrayList<CategoryResp.Category> list = (ArrayList) adapter.getData();
        if (Utility.isNotEmpty(list)) {
            Iterator<CategoryResp.Category> iterator = list.iterator();
            while (iterator.hasNext()) {
                CategoryResp.Category category = iterator.next();
                if (category.getId() == null && StringUtils.isEmpty(category.getName())) {
                    iterator.remove();
                }
            }
            // If nothing is left a toast asks for a valid IP and nothing is sent; a list that was
            // empty to begin with sends nothing and shows no toast.
            if (Utility.isNotEmpty(list)) {
                requestManager.editCategoryList(getCurrentUserId(), getCategoryType(), groupNumber, list, new WeakRefResponseListener(this));
            } else {
                showShortToast(R.string.please_effective_ip);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // onViewCreated runs before onActivityCreated in the fragment lifecycle, so groupNumber
        // and queryType are already read when these parameters are built.
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("groupId", groupNumber);
        requestParams.put("type", getCategoryType());
        requestManager = new CategoryRequestManager(getActivity());
        requestManager.getCategoryNewListByMap(requestParams, getCurrentUserId(), 0L, getCategoryType(), true, new WeakRefResponseListener(this));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            Object position = view.getTag(R.id.position);
            // Only the last row's focus adds a row: with three rows, focusing position 2 appends a
            // fourth, blank one.
            if (position != null && (Integer) position == adapter.getItemCount() - 1) {
                addEmptyCategory();
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        if (view.getId() == R.id.del) {
            CategoryResp.Category category = this.adapter.getItem(position);
            // A saved row (non-null id) is marked "d" and sent to the server, and it leaves the
            // list only when response 1284 comes back; an unsaved row is removed locally at once.
            if (category.getId() != null) {
                deleting = true;
                pendingPosition = position;
                category.setStatus("d");
                showLoadingRes(R.string.submitting_data);
                requestManager.editCategory(getCurrentUserId(), getCategoryType(), groupNumber, category, new WeakRefResponseListener(this));
            } else {
                removeItem(position);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        groupNumber = b.getString("group_number");
        queryType = b.getInt("queryType");
        // The toast names which IP is being edited: the local server's for queryType 0, the
        // server's otherwise.
        showShortToast2(queryType == 0 ? R.string.evrovex_local_server_ip : R.string.evrovex_server_ip);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    /**
     * Copies the typed text into both the name and the value of the category it is bound to; while
     * unbound (null) it ignores changes, which convertItem relies on during setText.
     */
    public class CategoryTextWatcher implements TextWatcher {

        private CategoryResp.Category category;

        public void setCategory(CategoryResp.Category category) {
            this.category = category;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != category) {
                category.setName(StringUtils.emptyIfNull(s.toString()));
                category.setValue(StringUtils.emptyIfNull(s.toString()));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
