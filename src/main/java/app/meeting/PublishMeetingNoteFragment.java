/*
 * Supplies the meeting-note title, input hint and empty-content error strings to the plan-log
 * publishing screen it extends, leaving the publishing behaviour itself to that base screen.
 */
package app.meeting;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.PublishPlanLogFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PublishMeetingNoteFragment")
public class PublishMeetingNoteFragment extends PublishPlanLogFragment {
    @Override
    protected int getTitleRes() {
        return R.string.meeting_note_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.summary_content_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.summary_content_empty_toast;
    }

    /**
     * Resolves the overridden title resource to text, so the title string and the resource id
     * cannot disagree.
     */
    @Override
    protected String getTitle() {
        return getString(getTitleRes());
    }
}
