/*
 * Publishes an enrollment message. It takes its title, layout, hint and empty-content error from
 * the resource getters and adds a required title field on top of the content that
 * BaseContentFragment handles. hasContent counts text in either field, and buildMessage refuses to
 * build without a title and otherwise sets the title on the parent's message.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PublishEnterFragment")
public class PublishEnrollFragment extends BaseContentFragment {

    private EditText titleEdit;

    @Override
    protected int getTitleRes() {
        return R.string.new_enroll_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_enroll;
    }

    @Override
    protected int getHintRes() {
        return R.string.enroll_content_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.please_enroll_content_toast;
    }

    @Override
    protected boolean hasContent() {
        // True when the trimmed title is non-empty or the parent reports content; titleEdit is
        // read here without the null check that buildMessage does.
        return !StringUtils.isEmpty(titleEdit.getText().toString().trim()) || super.hasContent();
    }

    @Override
    protected Message buildMessage(boolean create) {
        // Before onViewCreated has run there is no title field, so no message is built.
        if (titleEdit == null) {
            return null;
        }
        String text = titleEdit.getText().toString().trim();
        // A title of only spaces trims to empty, so it shows a toast and returns null.
        if (StringUtils.isEmpty(text)) {
            showShortToast(R.string.please_enroll_title_toast);
            return null;
        }
        // The parent's null result, from its own checks, is passed straight through.
        Message msg = super.buildMessage(create);
        if (msg == null) {
            return null;
        }
        msg.setTitle(text);
        return msg;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.input_line), R.drawable.bg_input_line_divider);
        // The title field exists only after this line, and both hasContent and buildMessage depend
        // on it.
        titleEdit = (EditText) view.findViewById(R.id.notice_title);
        titleEdit.setHint(R.string.enroll_title_hint);
    }
}
