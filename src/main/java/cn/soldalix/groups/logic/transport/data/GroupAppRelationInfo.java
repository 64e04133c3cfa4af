/*
 * Holds one application entry attached to a group: its name, logos for normal and pressed states,
 * card logos, display mode, ordering, admin flag and timestamps. Most values are only readable.
 * The id, groupId, displayMode and sort fields also have setters, so an entry can be built or
 * adjusted in code.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupAppRelationInfo extends BaseData {
    private Long id;
    private String name;
    private String groupId;
    /**
     * Numeric fields are boxed, so their getters return null for absent values, and unboxing such
     * a result throws NullPointerException.
     */
    private Integer displayMode;
    private String type;
    private String logo;
    private String pressLogo;
    private String createTime;
    private String modifyTime;
    private String hideClient;
    private String cardShowLogo;
    private String cardShowPressLogo;
    private Integer sort;
    private Integer isAdmin;
    private String recommend;
    private String status;

    /**
     * The only public field; it is read and written directly, with no accessor.
     */
    public Integer count;
    public void setDisplayMode(Integer displayMode) {this.displayMode=displayMode;}
    public void setId(Long id) {this.id=id;}
    public void setSort(Integer sort) {this.sort=sort;}
    public void setGroupId(String groupId) {this.groupId=groupId;}
    public String getStatus(){
        return status;
    }
    public String getCardShowLogo(){
        return this.cardShowLogo;
    }

    public String getCardShowPressLogo(){
        return this.cardShowPressLogo;
    }

    public String getCreateTime(){
        return this.createTime;
    }

    public Integer getDisplayMode(){
        return this.displayMode;
    }

    public Long getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public String getGroupId(){
        return this.groupId;
    }

    public String getHideClient(){
        return this.hideClient;
    }

    public Integer getIsAdmin(){
        return this.isAdmin;
    }

    public String getLogo(){
        return this.logo;
    }

    public String getModifyTime(){
        return this.modifyTime;
    }

    public String getPressLogo(){
        return this.pressLogo;
    }

    public String getRecommend(){
        return this.recommend;
    }

    public Integer getSort(){
        return this.sort;
    }

    public String getType(){
        return this.type;
    }
}
