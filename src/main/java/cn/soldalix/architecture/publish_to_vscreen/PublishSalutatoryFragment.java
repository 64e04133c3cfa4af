/*
 * Reuses the text-message publishing screen unchanged except for its title, which comes from the
 * salutatory title string.
 */
package cn.soldalix.architecture.publish_to_vscreen;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.PublishTextMessageFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Publish 贺词
 */
@FragmentName("PublishSalutatoryFragment")
public class PublishSalutatoryFragment extends PublishTextMessageFragment {


    @Override
    protected int getTitleResId() {
        return R.string.salutatory_title;
    }

}
