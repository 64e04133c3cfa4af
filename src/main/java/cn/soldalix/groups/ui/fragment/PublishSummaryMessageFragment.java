/*
 * Configures the base content editor for a summary message with its own hint, title and
 * empty-content error text.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PublishSummaryMessageFragment")
public class PublishSummaryMessageFragment extends BaseContentFragment {

    @Override
    protected int getHintRes() {
        return R.string.summary_content_hint;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_track_summary_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.summary_content_empty_toast;
    }
}
