/*
 * Message composer for the principal mailbox that adds a required title field to
 * BaseContentFragment. buildMessage rejects an empty title with a toast before the base class
 * builds the message, then stores the title on the result. Content counts as present only after
 * the title field exists and the base check passes.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * Description: 校长信箱
 */

@FragmentName("PrincipalMailboxFragment")
public class PrincipalMailboxFragment extends BaseContentFragment {
    private EditText titleEdit;

    @Override
    protected boolean hasContent() {
        // Returns false before onViewCreated has set titleEdit, whatever the base class reports.
        return titleEdit != null && titleEdit.getText().toString() != null && super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getHintRes() {
        return R.string.principal_mail_box_content;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.principal_mail_box_content_empty;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.principal_mail_box_layout, container, false);
    }

    @Override
    protected Message buildMessage(boolean draft) {
        String title = titleEdit.getText().toString();
        // The title is checked first, so an empty title stops the build before any check in the
        // base class runs.
        if (StringUtils.isEmpty(title)) {
            showShortToast(getString(R.string.publish_school_dll_err_empty_title));
            return null;
        }
        Message message = super.buildMessage(draft);
        // A null from the base class means its own check failed, and that null is passed on
        // unchanged.
        if (message == null) {
            return null;
        }
        message.setTitle(title);
        return message;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.principal_mail_box_title));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        titleEdit = (EditText) view.findViewById(R.id.input_title);
        titleEdit.setHint(getString(R.string.questionnaire_title));
        // The title field takes initial focus when the view is created.
        titleEdit.requestFocus();
    }
}
