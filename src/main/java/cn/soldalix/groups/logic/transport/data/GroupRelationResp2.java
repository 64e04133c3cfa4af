/*
 * Response holding group relations, a Message and a category list. It has getters only, so the
 * fields come from deserialization, and each getter returns null when the key was absent.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 群组关系请求应答 <code>GroupRelationResp2</code>
 */
public class GroupRelationResp2 extends BaseResp {
    private List<GroupRelationInfo> relations;
    private Message message;
    private List<CategoryResp.Category> categorys;
    public List<CategoryResp.Category> getCategorys() {
        return categorys;
    }

    public Message getMessage() {
        return message;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }
}
