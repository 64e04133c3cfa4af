/*
 * Configures the shared template publishing screen for recitation messages by supplying its
 * empty-content error text, input hint, layout and title resources.
 */
package cn.soldalix.groups.ui.fragment;

import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 背诵消息发布.
 */
@FragmentName("PublishReciteMessageFragment")
public class PublishReciteMessageFragment extends TemplateFragment {

    @Override
    protected int getEmptyContentErrorRes() {
        // The recitation content string is reused as the error shown when content is empty.
        return R.string.new_recite_content;
    }

    @Override
    protected int getHintRes() {
        return R.string.new_recite_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_recite_message;
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_recite_title;
    }

    @Override
    protected void submitMessage(@NonNull Message message) {

    }
}
