/*
 * Share-publishing screen on TemplateFragment: it supplies the publish_share_fragment layout, and
 * its empty onPrepareMessage adds nothing to the message.
 */
package cn.soldalix.groups.ui.fragment;

import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PublishShareFragment")
public class PublishShareFragment extends TemplateFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_share_fragment;
    }

    @Override
    protected void onPrepareMessage(@NonNull Message message) {

    }

}
