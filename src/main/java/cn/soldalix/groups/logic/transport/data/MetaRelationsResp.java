/*
 * Pairs metadata entries with group relations; both are set through setters and have no getters
 * here.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MetaRelationsResp {

    private List<MetaData> metaDatas;
    private List<GroupRelationInfo> relations;

    public void setMetaDatas(List<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public void setRelations(List<GroupRelationInfo> relations) {
        this.relations = relations;
    }
}
