/*
 * Extends the resource library list with a multi-select mode, active when isSelected is set and
 * isSelectPpt is not. In that mode, taps on rows and on their more buttons toggle a message in two
 * parallel selection lists. The adapter highlights the selected ids, and the right title button
 * shows the count. The back arrow and the back key ask for confirmation while anything is
 * selected. The right title button calls popFragment, which either returns the selected messages
 * as Gson JSON under "text" or, in edit-class mode, passes them to showSubmitMenu. The resource
 * type is loaded from user prefs before the superclass's onActivityCreated runs.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CourseResourceLibMessageFragment")
public class CourseResourceLibMessageFragment extends ResourceLibMessageFragment implements Selectable {
    /**
     * Kept so that onDestroyView can dismiss a dialog that is still showing.
     */
    private MessageDialog selectDialog;
    private Button selectCountButton;
    /**
     * selectedItems and selectedIds change together in showMoreMenu: each selected message adds
     * its msgId string to one list and its detail to the other.
     */
    private List<MessageDetail> selectedItems;
    private ArrayList<String> selectedIds;

    @Override
    public boolean onBackPressed() {
        // Returns true to consume the back key while a selection exists, showing the cancel-edit
        // dialog; with nothing selected, normal back handling proceeds.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            selectDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            selectDialog.show();
            return true;
        }
        return false;
    }

    public static void setFlag(boolean isFlag) {

    }

    /**
     * Only refreshes the count label: with three ids selected, the formatted title receives 3;
     * with none, the plain title is restored.
     */
    private void submitResource() {
        if (selectedIds == null || selectedIds.isEmpty()) {
            selectCountButton.setText(R.string.select_count_title);
        } else {
            selectCountButton.setText(getString(R.string.select_count_title_fmt, selectedIds.size()));
        }
    }

    private void showMoreMenu(MessageDetail detail) {
        // When vcType is "2", a message whose media list is null cannot be selected, and a tip is
        // shown instead.
        if ("2".equals(vcType) &&
                detail.getMedias() == null) {
            showShortToast(R.string.vc_design_selecet_no_attachment_tip);
            return;
        }

        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
        if (selectedItems == null) {
            selectedItems = new ArrayList<MessageDetail>();
        }

        // Ids are compared as the string form of msgId, so a second tap on the same message
        // removes it; the detail is removed through its equals method.
        String id = String.valueOf(detail.getMsgId());
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            selectedItems.remove(detail);
        } else {
            selectedIds.add(id);
            selectedItems.add(detail);
        }
        ResourceCardAdapter adapter = getAdapter();
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();

        submitResource();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // type is set before the superclass's onActivityCreated, so the superclass reads the
        // stored resource-library value rather than its own.
        type = UserPrefsCache.loadResourceLibValue(getActivity(), getCurrentUserId(), groupNumber,
                "1072");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // In select mode only the back arrow, the more buttons and the right title button react;
        // other clicks do nothing.
        if (isSelected && !isSelectPpt) {
            if (id == R.id.title_left_img_btn) {
                if (selectedIds != null && !selectedIds.isEmpty()) {
                    selectDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                    selectDialog.show();
                } else {
                    getActivity().onBackPressed();
                }
            } else if (id == R.id.more) {
                // Each more button carries its row's MessageDetail as its view tag.
                MessageDetail detail = (MessageDetail) v.getTag();
                if (detail == null) {
                    return;
                }
                showMoreMenu(detail);
            } else if (id == R.id.title_right_btn) {
                // popFragment runs only with a non-empty selection, so an empty confirm does
                // nothing.
                if (selectedIds != null && !selectedIds.isEmpty()) {
                    popFragment();
                }
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view it was created for.
        if (selectDialog != null) {
            if (selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
            selectDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDetail detail = (MessageDetail) parent.getItemAtPosition(position);
        if (detail == null) {
            return;
        }
        if (isSelected && !isSelectPpt) {
            showMoreMenu(detail);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 隐藏资源库分类入口
        View typeSelect = view.findViewById(R.id.resource_type_select);
        typeSelect.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.course_resource_lib_message;
    }

    @Override
    protected void initTitle(View view) {
        UIAction.setTitleRes(this, isSelectPpt ? R.string.add_ppt_file : R.string.resource_tab_title);
        UIAction.setSubTitleText(this, chapterName);
        // The count button exists only in select mode; submitResource, which writes to it, is
        // reached only through showMoreMenu in that same mode.
        if (isSelected && !isSelectPpt) {
            selectCountButton = UIAction.setRightTitleButton(view, R.string.select_count_title, this);
        }
    }

    @Override
    protected void popFragment() {
        // PPT selection defers to the superclass. vcType "1" or "3" goes through sendToGroup;
        // vcType "2", or any non-empty media type, returns the selected details directly.
        if (isSelectPpt) {
            super.popFragment();
        } else if ("1".equals(vcType) || "3".equals(vcType)) {

            if (isSelected) {
                sendToGroup("1");
            }
        } else if ("2".equals(vcType) || !StringUtils.isEmpty(mediaType)) {
            if (selectedItems != null && !selectedItems.isEmpty()) {
                Intent intent = new Intent();

                for (MessageDetail detail : selectedItems) {
                    // Parsed content is cleared on each selected item before the list is
                    // serialized or handed to showSubmitMenu.
                    detail.setParsedContent((CharSequence) null);
                }
                if (isEditClass) {
                    showSubmitMenu(selectedItems);
                    return;
                }
                intent.putExtra("text", new Gson().toJson(selectedItems));
                setResultAndFinish(intent);
            }
        }
    }

    /**
     * With no selection this returns silently. In edit-class mode the details go to showSubmitMenu
     * unchanged; otherwise each gets status "1", its msgJson filled after that status is set and
     * its msgJsonObject cleared, before serialization.
     */
    protected void sendToGroup(String mediaType) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        if (isEditClass) {
            showSubmitMenu(selectedItems);
            return;
        }

        for (MessageDetail detail : selectedItems) {
            detail.setParsedContent((CharSequence) null);
            detail.setStatus("1");
            detail.setMsgJson(detail.toJsonString());
            detail.setMsgJsonObject((ActivityData) null);
        }
        Intent intent = new Intent();
        intent.putExtra("text", new Gson().toJson(selectedItems));
        setResultAndFinish(intent);
    }
}
