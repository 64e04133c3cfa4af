/*
 * Response with a list of tags, each a Topic holding one topic string, plus a ts value with no
 * accessor.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TopicResp extends BaseResp {
    private List<Topic> taggings;
    private Long ts;

    public List<Topic> getTaggings() {
        return taggings;
    }

    public class Topic extends BaseData {
        private String topic;

        public String getTopic() {
            return topic;
        }
    }
}
