/*
 * Reply carrying one reminder setting with an id, school, app type, period and description, all as
 * public fields.
 */
package cn.soldalix.groups.logic.transport.data;

public class RemindPayload extends BaseResp {

    public RemindSet remindSets;

    public static class RemindSet {
        public Long id;
        public String schoolId;
        public String appType;
        public String period;
        public String description;
    }
}
