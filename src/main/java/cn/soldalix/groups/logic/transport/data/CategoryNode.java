/*
 * Models one node of a category tree, with its children in childs, for a multi-type list adapter
 * that asks each item for its type.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;

public class CategoryNode implements MultiItemEntity{
    private String createTime;

    private int id;

    private String modifyTime;

    private String name;

    private int msgCount;

    private String pinyin;

    private int parentId;

    private String parentName;

    /**
     * Returns this so the parent name can be set inline while a list is being built.
     */
    public CategoryNode setParentName(String parentName){
        this.parentName = parentName;
        return this;
    }

    private int userId;

    private ArrayList<CategoryNode> childs;

    private int sort;

    private String status;

    private String type;

    public ArrayList<CategoryNode> getChilds() {
        return childs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Top-level nodes report type 0; their parentId is 0, which is also the default when the key
     * is absent. Any other parentId, such as 5, reports type 1, so the adapter can give children a
     * different layout.
     */
    @Override
    public int getItemType() {
        return parentId == 0 ? 0 : 1;
    }

    public int getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }
}
