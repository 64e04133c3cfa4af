/*
 * Models a category tree in a response: a root with a name and a list of CategoryNode children,
 * each node carrying its parent id and name, display fields and a checked flag. CategoryGroup is a
 * separate static shape that takes node-like fields through setters, holds a list of nodes and
 * turns itself into JSON. Apart from the checked flag, nodes have no setters, so their values come
 * from deserialization.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class CategoryTreeResp extends BaseResp {
    public CategoryRoot getCategory() {
        return category;
    }

    private CategoryRoot category;


    /**
     * Non-static inner class, so each instance belongs to an enclosing CategoryTreeResp; its name
     * field has no accessor.
     */
    public class CategoryRoot {
        public List<CategoryNode> getChilds() {
            return childs;
        }

        private List<CategoryNode> childs;
        private String name;
    }

    /**
     * A node holds no list of its own children, so the hierarchy is expressed only through
     * parentId and parentName.
     */
    public class CategoryNode {
        private long parentId;
        private String parentName;
        private String name;
        private int sort;
        private String type;
        private String status;
        private int userId;
        private String createTime;
        private boolean isChecked;
        private int msgCount;
        private String groupId;
        private String remark;
        private String logo;
        private long id;
        private String value;
        private String modifyTime;
        private String pinyin;
        private String extension;

        public long getId() {
            return id;
        }
        /**
         * The only setter on a node, letting the checked state change after the node has been
         * deserialized.
         */
        public void setChecked(boolean isChecked){
            this.isChecked = isChecked;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public long getParentId() {
            return parentId;
        }

        public String getParentName() {
            return parentName;
        }

        public String getValue() {
            return value;
        }

        public boolean isChecked() {
            return isChecked;
        }



    }


    /**
     * Static, so it can be created without an enclosing response; fields such as sort, type,
     * status and msgCount have no setters and keep their defaults unless filled by reflection.
     */
    public static class  CategoryGroup {

        private long parentId;
        private String parentName;
        private String name;
        private int sort;
        private String type;
        private String status;
        private int userId;
        private int msgCount;

        private String logo;
        private String groupId;
        private long id;
        private String value;
        private String pinyin;

        private List<CategoryNode> datas;

        /**
         * Serializes every field, private ones included, through the Gson from GsonUtil; unlike
         * the other toJsonString methods in this package it catches nothing, so a failure reaches
         * the caller.
         */
        public String toJsonString(){
            return GsonUtil.getGson().toJson(this);
        }
        public CategoryGroup(){

        }

        public void setDatas(List<CategoryNode> datas) {
            this.datas = datas;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
