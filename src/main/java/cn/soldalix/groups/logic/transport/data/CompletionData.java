/*
 * Response for completion status: an overall rate as a number and as text, a process text, a
 * completion flag and a list of members. Every value is read-only through getters after Gson fills
 * it.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CompletionData extends BaseResp {

    private Float completionRate;
    private List<CompletionMember> datas;
    /**
     * An Integer flag, so null when absent; the member entries carry their own field of the same
     * name.
     */
    private Integer isCompletion;
    private String completionRateText;
    private String processText;

    public Float getCompletionRate() {
        return completionRate;
    }

    public String getCompletionRateText() {
        return completionRateText;
    }

    public List<CompletionMember> getDatas() {
        return datas;
    }

    public Integer getIsCompletion() {
        return isCompletion;
    }

    public String getProcessText() {
        return processText;
    }

    /**
     * One member's entry; only userId, name, avatar and extension are exposed, while rank and the
     * member's completion flag stay inside.
     */
    public class CompletionMember {

        private Long userId;
        private String name;
        private String avatar;
        private String rank;
        private String extension;
        private Integer isCompletion;

        public String getAvatar() {
            return avatar;
        }

        public String getExtension() {
            return extension;
        }

        public String getName() {
            return name;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
