/*
 * Holds a list of GroupRelationInfo entries behind a setter only; it does not extend BaseResp.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 班级关联  返回对象实体类<br>
 * <p>
 */

public class GroupRelationList {
    private List<GroupRelationInfo> relations;

    public void setRelations(List<GroupRelationInfo> relations){
        this.relations=relations;
    }
}
