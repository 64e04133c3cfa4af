/*
 * Lists people on an important task and presents each one as a detail row through DetailItem: the
 * icon comes from the avatar, the key from the name, and the value from progress and feedback
 * count.
 */
package cn.soldalix.groups.logic.transport.data;

import app.renmebex.RenmeBexDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AppResources;

import java.util.List;

/**
 * 重要任务
 */
public class CriticalMissionResp extends BaseResp {
    public List<CriticalMissionPerson> criticalMissionPersons;

    public static class CriticalMissionPerson implements RenmeBexDetailFragment.DetailItem {

        public String avatar;
        public Long categoryId;
        public Integer feedbackCount;
        public Long id;
        public Long msgId;
        public String name;
        public Integer progress;
        public Long userId;

        @Override
        public String getIcon() {
            return avatar;
        }

        @Override
        public String getKey() {
            return name;
        }

        /**
         * A null progress shows as 0%. Example: progress 40 and feedbackCount 3 give "40%，"
         * followed by the resource format string filled with 3. A null feedbackCount is passed to
         * the formatter unchanged.
         */
        @Override
        public String getValue() {
            String value = progress != null ? progress + "%，" : "0%，";
            return value + AppResources.getFormattedString(R.string.important_task_feedback_count_fmt, feedbackCount);
        }
    }
}
