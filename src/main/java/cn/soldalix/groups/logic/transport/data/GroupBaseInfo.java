/*
 * Minimal group identity shared by subclasses such as GroupInfo: a numeric id, a string groupId
 * and a name.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.NullSafe;

public class GroupBaseInfo extends BaseData{
    private Long id;
    private String groupId;
    private String name;

    public void setId(Long id) {
        this.id=id;
    }

    public void setGroupId(String groupId) {
        this.groupId=groupId;
    }

    /**
     * Assigns the same field as setGroupId.
     */
    public void setGroupIdCopy(String groupId) {
        this.groupId=groupId;
    }

    public String getGroupId(){
        return this.groupId;
    }

    public void setName(String name){
        this.name=name;
    }

    public Long getId() {
        return this.id;
    }

    /**
     * Text form of id, obtained through NullSafe.longOrZero. toString is called on that helper's
     * result, so the helper must not return null.
     */
    public String getIdText() {
        return NullSafe.longOrZero(id).toString();
    }

    public String getName() {
        return this.name;
    }
}
